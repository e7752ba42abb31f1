/*
 * A compat TextView whose font, Farsi text, compound drawables and opacities are set from the
 * CustomFontTextView XML attributes. Each constructor calls applyAttributes, which stores the
 * context and creates the font and opacity helpers. When attributes are present it then applies
 * each value and recycles the TypedArray. The stored context is also used by
 * setCompatCompoundDrawables to resolve drawable ids at run time. Other setters forward to the
 * helpers.
 */
package com.mellevel.yafa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mellevel.yafa.R;
import com.mellevel.yafa.enums.Font;
import com.mellevel.yafa.enums.Opacity;
import com.mellevel.yafa.util.CustomFontUtils;
import com.mellevel.yafa.util.CustomOpacityUtils;
import com.mellevel.yafa.util.NumberFormatUtil;

public class CustomFontTextView extends AppCompatTextView {
    private CustomFontUtils fontUtils;
    private CustomOpacityUtils opacityUtils;
    /**
     * Set at the start of applyAttributes and used only by setCompatCompoundDrawables.
     */
    private Context context;

    /**
     * Converts with NumberFormatUtil.convertToPersian before setText, unlike the one-argument
     * overload, which goes through the font helper.
     */
    public void setFarsiText(CharSequence text, TextView.BufferType type) {
        setText(NumberFormatUtil.convertToPersian(text), type);
    }

    /**
     * Takes resource ids in start, top, end, bottom order, where -1 leaves that side empty. It
     * resolves them through AppCompatResources on every API level. For example, passing
     * (R.drawable.x, -1, -1, -1) shows a drawable on the left only.
     */
    public void setCompatCompoundDrawables(@DrawableRes int startDrawableResId, @DrawableRes int topDrawableResId, @DrawableRes int endDrawableResId, @DrawableRes int bottomDrawableResId) {

        Drawable drawableStart, drawableEnd, drawableBottom, drawableTop;


        drawableStart = startDrawableResId != -1 ? AppCompatResources.getDrawable(context, startDrawableResId) : null;
        drawableEnd = endDrawableResId != -1 ? AppCompatResources.getDrawable(context, endDrawableResId) : null;
        drawableBottom = bottomDrawableResId != -1 ? AppCompatResources.getDrawable(context, bottomDrawableResId) : null;
        drawableTop = topDrawableResId != -1 ? AppCompatResources.getDrawable(context, topDrawableResId) : null;


        // The target slots are left, top, right, bottom, so start lands on the left.
        setCompoundDrawablesWithIntrinsicBounds(drawableStart, drawableTop, drawableEnd, drawableBottom);

    }

    public CustomFontTextView(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    public void setFont(Font fontName) {
        fontUtils.applyCustomFont(fontName);
    }

    public void setFarsiText(CharSequence farsiText) {
        fontUtils.applyFarsiText(farsiText);
    }

    public void setTextOpacity(Opacity textOpacity) {
        opacityUtils.applyTextOpacity(textOpacity);
    }

    public void setBackgroundOpacity(Opacity backgroundOpacity) {
        opacityUtils.applyBackgroundOpacity(backgroundOpacity);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        // Stored first, so setCompatCompoundDrawables also works for views built in code without
        // attributes.
        this.context = context;

        fontUtils = new CustomFontUtils(this, context);
        opacityUtils = new CustomOpacityUtils(this, context);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);

            // The font attribute is an index into Font.values(), defaulting to Roboto. An
            // out-of-range value throws ArrayIndexOutOfBoundsException.
            Font fontName = Font.values()[a.getInteger(R.styleable.CustomFontTextView_font, Font.Roboto.ordinal())];
            fontUtils.applyCustomFont(fontName);

            String farsiText = a.getString(R.styleable.CustomFontTextView_farsiText);
            fontUtils.applyFarsiText(farsiText);

            Drawable drawableStart, drawableEnd, drawableBottom, drawableTop;

            // From Lollipop on, the TypedArray resolves drawables itself. Below it, ids are read
            // with -1 as the absent marker and loaded through AppCompatResources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawableStart = a.getDrawable(R.styleable.CustomFontTextView_textViewDrawableStart);
                drawableEnd = a.getDrawable(R.styleable.CustomFontTextView_textViewDrawableEnd);
                drawableBottom = a.getDrawable(R.styleable.CustomFontTextView_textViewDrawableBottom);
                drawableTop = a.getDrawable(R.styleable.CustomFontTextView_textViewDrawableTop);
            } else {
                int drawableStartResId = a.getResourceId(R.styleable.CustomFontTextView_textViewDrawableStart, -1);
                int drawableEndResId = a.getResourceId(R.styleable.CustomFontTextView_textViewDrawableEnd, -1);
                int drawableBottomResId = a.getResourceId(R.styleable.CustomFontTextView_textViewDrawableBottom, -1);
                int drawableTopResId = a.getResourceId(R.styleable.CustomFontTextView_textViewDrawableTop, -1);

                drawableStart = drawableStartResId != -1 ? AppCompatResources.getDrawable(context, drawableStartResId) : null;
                drawableEnd = drawableEndResId != -1 ? AppCompatResources.getDrawable(context, drawableEndResId) : null;
                drawableBottom = drawableBottomResId != -1 ? AppCompatResources.getDrawable(context, drawableBottomResId) : null;
                drawableTop = drawableTopResId != -1 ? AppCompatResources.getDrawable(context, drawableTopResId) : null;
            }

            setCompoundDrawablesWithIntrinsicBounds(drawableStart, drawableTop, drawableEnd, drawableBottom);

            // Applied after setCompoundDrawablesWithIntrinsicBounds, so the helper runs with the
            // drawables just set.
            Opacity compoundDrawableOpacity = Opacity.values()[a.getInteger(R.styleable.CustomFontTextView_compoundDrawableOpacity, Opacity.Default.ordinal())];
            opacityUtils.applyCompoundDrawableOpacity(compoundDrawableOpacity);

            Opacity textOpacity = Opacity.values()[a.getInteger(R.styleable.CustomFontTextView_textViewOpacity, Opacity.Default.ordinal())];
            opacityUtils.applyTextOpacity(textOpacity);

            Opacity backgroundOpacity = Opacity.values()[a.getInteger(R.styleable.CustomFontTextView_backgroundOpacity, Opacity.Default.ordinal())];
            opacityUtils.applyBackgroundOpacity(backgroundOpacity);

            // Returns the TypedArray once the last attribute has been read.
            a.recycle();
        }
    }
}
