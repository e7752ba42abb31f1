/*
 * Adjusts the alpha of single parts of one wrapped view: text colour, hint colour, compound
 * drawables, background and image drawable. Each method turns an Opacity or HintOpacity constant
 * into an alpha through OpacityValue and writes it into that part alone, so the view's own alpha
 * stays as it is. Methods that touch drawables mutate them first, outside the layout editor, so
 * other views that share the same drawable resource are not dimmed too.
 */
package com.mellevel.yafa.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mellevel.yafa.enums.HintOpacity;
import com.mellevel.yafa.enums.Opacity;
import com.mellevel.yafa.helper.OpacityValue;

public class CustomOpacityUtils {

    private final View view;

    private final Context context;

    public CustomOpacityUtils(View view, Context context) {
        this.view = view;
        this.context = context;
    }

    public void applyTextOpacity(final Opacity opacity) {
        if (!TextView.class.isAssignableFrom(view.getClass())) {
            Log.e("OpacityUtil", "Only TextViews can set text opacity");
            return;
        }
        final TextView textView = (TextView) view;

        // Keeps the current RGB and swaps only the alpha, so colour 0xFF336699 with value 128
        // becomes 0x80336699; setting a single int colour replaces any state-dependent colour list
        // with this one colour.
        int opacityValueFromEnum = OpacityValue.getValue(context, opacity);
        int textColor = textView.getCurrentTextColor();
        textView.setTextColor(Color.argb(
                opacityValueFromEnum,
                Color.red(textColor),
                Color.green(textColor),
                Color.blue(textColor)));
    }

    public void applyCompoundDrawableOpacity(final Opacity opacity) {
        if (!TextView.class.isAssignableFrom(view.getClass())) {
            Log.e("OpacityUtil", "Only TextViews can set compound drawable opacity");
            return;
        }
        final TextView textView = (TextView) view;

        // The array has four slots, for left, top, right and bottom, and empty slots are null and
        // skipped.
        Drawable[] drawables = textView.getCompoundDrawables();
        for (int i = 0; i < 4; i++) {
            Drawable drawable = drawables[i];
            if (drawable == null) {
                continue;
            }

            if (!view.isInEditMode()) {
                drawable.mutate();
            }

            int opacityValueFromEnum = OpacityValue.getValue(context, opacity);
            drawable.setAlpha(opacityValueFromEnum);
        }
        // Reassigns the same drawables so the view redraws them; setCompoundDrawables keeps the
        // bounds they already have.
        textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    public void applyHintTextOpacity(final HintOpacity hintOpacity) {
        if (!EditText.class.isAssignableFrom(view.getClass())) {
            Log.e("OpacityUtil", "Only EditText can set hint text opacity");
            return;
        }
        final EditText editText = (EditText) view;

        int opacityValueFromEnum = OpacityValue.getHintOpacityValue(context, hintOpacity);
        // Same alpha swap as applyTextOpacity, applied to the hint colour only.
        int textColor = editText.getCurrentHintTextColor();
        editText.setHintTextColor(Color.argb(
                opacityValueFromEnum,
                Color.red(textColor),
                Color.green(textColor),
                Color.blue(textColor)));
    }

    public void applyBackgroundOpacity(final Opacity opacity) {
        // Default means the background is left as inflated and no alpha is written.
        if (opacity == Opacity.Default) {
            return;
        }

        // Apply the opacity to the background drawable rather than the whole view
        final Drawable background = view.getBackground();

        if (background == null) {
            return;
        }

        if (!view.isInEditMode()) {
            background.mutate();
        }
        background.setAlpha(OpacityValue.getValue(context, opacity));

        // setBackground exists from API 16; older devices take the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }

    public void applyDrawableOpacity(final Opacity opacity) {
        // Unlike the text methods, this one does no type check: the view must be an
        // AppCompatImageView, or the cast below throws ClassCastException.
        if (opacity == Opacity.Default) {
            return;
        }

        // Apply the opacity to the image drawable rather than the whole view
        final AppCompatImageView appCompatImageView = ((AppCompatImageView) view);
        final Drawable drawable = appCompatImageView.getDrawable();

        if (drawable == null) {
            return;
        }

        if (!view.isInEditMode()) {
            drawable.mutate();
        }
        drawable.setAlpha(OpacityValue.getValue(context, opacity));

        appCompatImageView.setImageDrawable(drawable);
    }
}
