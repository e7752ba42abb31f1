/*
 * A compat button whose font, Farsi text, compound drawables and opacities are set from the
 * CustomFontButton XML attributes. Every constructor calls applyAttributes after super. That
 * method first creates the font and opacity helpers bound to this view. Only when attributes are
 * present does it read and apply each value, then recycle the TypedArray. The public setters
 * forward to the same helpers, so they only work once construction has finished.
 */
package com.mellevel.yafa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mellevel.yafa.R;
import com.mellevel.yafa.enums.Font;
import com.mellevel.yafa.enums.Opacity;
import com.mellevel.yafa.util.CustomFontUtils;
import com.mellevel.yafa.util.CustomOpacityUtils;
import com.mellevel.yafa.util.NumberFormatUtil;

public class CustomFontButton extends AppCompatButton  {
    private CustomFontUtils fontUtils;
    private CustomOpacityUtils opacityUtils;

    /**
     * This overload passes the text through NumberFormatUtil.convertToPersian and calls setText
     * directly. The one-argument overload goes through the font helper instead.
     */
    public void setFarsiText(CharSequence text, TextView.BufferType type) {
        setText(NumberFormatUtil.convertToPersian(text), type);
    }

    public CustomFontButton(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public CustomFontButton(Context context, AttributeSet attrs, int defStyle) {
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
        // The helpers are created even when attrs is null, so the setters still work on buttons
        // built in code.
        fontUtils = new CustomFontUtils(this, context);
        opacityUtils = new CustomOpacityUtils(this, context);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontButton);

            // The stored integer is used as an index into Font.values(), with Roboto's ordinal as
            // the default. For example, 0 picks the first constant. A value outside the enum's
            // range throws ArrayIndexOutOfBoundsException.
            Font fontName = Font.values()[a.getInteger(R.styleable.CustomFontButton_font, Font.Roboto.ordinal())];
            fontUtils.applyCustomFont(fontName);

            // getString returns null when the attribute is absent, and the null is handed to the
            // helper as is.
            String farsiText = a.getString(R.styleable.CustomFontButton_farsiText);
            fontUtils.applyFarsiText(farsiText);

            Drawable drawableStart, drawableEnd, drawableBottom, drawableTop;

            // From Lollipop on, TypedArray.getDrawable resolves the drawable directly. On older
            // levels the resource ids are resolved through AppCompatResources, which can also load
            // vector drawables there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawableStart = a.getDrawable(R.styleable.CustomFontButton_drawableStart);
                drawableEnd = a.getDrawable(R.styleable.CustomFontButton_drawableEnd);
                drawableBottom = a.getDrawable(R.styleable.CustomFontButton_drawableBottom);
                drawableTop = a.getDrawable(R.styleable.CustomFontButton_drawableTop);
            } else {
                // -1 marks an absent attribute and becomes a null drawable, which leaves that side
                // empty.
                int drawableStartResId = a.getResourceId(R.styleable.CustomFontButton_drawableStart, -1);
                int drawableEndResId = a.getResourceId(R.styleable.CustomFontButton_drawableEnd, -1);
                int drawableBottomResId = a.getResourceId(R.styleable.CustomFontButton_drawableBottom, -1);
                int drawableTopResId = a.getResourceId(R.styleable.CustomFontButton_drawableTop, -1);

                drawableStart = drawableStartResId != -1 ? AppCompatResources.getDrawable(context, drawableStartResId) : null;
                drawableEnd = drawableEndResId != -1 ? AppCompatResources.getDrawable(context, drawableEndResId) : null;
                drawableBottom = drawableBottomResId != -1 ? AppCompatResources.getDrawable(context, drawableBottomResId) : null;
                drawableTop = drawableTopResId != -1 ? AppCompatResources.getDrawable(context, drawableTopResId) : null;
            }

            // This method's slots are left, top, right, bottom. Start therefore always fills the
            // left slot and end the right slot, whatever the layout direction.
            setCompoundDrawablesWithIntrinsicBounds(drawableStart, drawableTop, drawableEnd, drawableBottom);

            // Uses the same ordinal indexing as the font, with Opacity.Default's ordinal as the
            // fallback.
            Opacity textOpacity = Opacity.values()[a.getInteger(R.styleable.CustomFontButton_textOpacity, Opacity.Default.ordinal())];
            opacityUtils.applyTextOpacity(textOpacity);

            Opacity backgroundOpacity = Opacity.values()[a.getInteger(R.styleable.CustomFontButton_backgroundOpacity, Opacity.Default.ordinal())];
            opacityUtils.applyBackgroundOpacity(backgroundOpacity);

            // Recycling returns the TypedArray to the system, so it must come after the last read.
            a.recycle();
        }
    }
}
