/*
 * A ToggleButton with a custom font, separate Farsi texts for its on and off states, text and
 * background opacity, and optional text colours for the checked and unchecked states.
 * applyAttributes runs after super, creates the helpers and, when attributes exist, applies them.
 * It then colours the text for the state the button already has. Every state change goes through
 * the overridden setChecked. That method recolours the text before changing the state, and it
 * ignores changes once toggling has been disabled.
 */
package com.mellevel.yafa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mellevel.yafa.R;
import com.mellevel.yafa.enums.Font;
import com.mellevel.yafa.enums.Opacity;
import com.mellevel.yafa.util.CustomFontUtils;
import com.mellevel.yafa.util.CustomOpacityUtils;
import com.mellevel.yafa.util.NumberFormatUtil;

public class CustomFontToggleButton extends ToggleButton {
    private CustomFontUtils fontUtils;
    private CustomOpacityUtils opacityUtils;
    /**
     * 0 means no colour was given, and setChecked then leaves the text colour alone.
     */
    private int checkedTextColor;
    private int uncheckedTextColor;

    /**
     * Starts true, so the button toggles normally until setToggleEnabled(false) is called.
     */
    private boolean toggleEnabled = true;
    
    public CustomFontToggleButton(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public CustomFontToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public CustomFontToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    @Override
    public void toggle() {
        // Routes a click through the overridden setChecked, so the enable flag and the state
        // colours apply to taps as well.
        setChecked(!isChecked());
    }

    @Override
    public void setChecked(boolean checked) {
        // The super constructor calls setChecked with the XML state before the fields are set
        // (the helpers still null); that state is kept.
        if (toggleEnabled || fontUtils == null) {
            if (checked && checkedTextColor != 0)
                setTextColor(checkedTextColor);
            else if (!checked && uncheckedTextColor != 0)
                setTextColor(uncheckedTextColor);
            super.setChecked(checked);
        }
    }

    /**
     * Once the helpers exist, false makes setChecked ignore every call, programmatic ones
     * included, until it is set back to true.
     */
    public void setToggleEnabled(boolean enabled) {
        toggleEnabled = enabled;
    }

    /**
     * Converts with NumberFormatUtil.convertToPersian and sets the text directly.
     */
    public void setFarsiText(CharSequence text, TextView.BufferType type) {
        setText(NumberFormatUtil.convertToPersian(text), type);
    }

    public void setFont(Font fontName) {
        fontUtils.applyCustomFont(fontName);
    }

    /**
     * The on and off labels are set separately through the font helper, one for each checked
     * state.
     */
    public void setFarsiTextOn(CharSequence farsiTextOn) {
        fontUtils.applyFarsiTextOn(farsiTextOn);
    }

    public void setFarsiTextOff(CharSequence farsiTextOff) {
        fontUtils.applyFarsiTextOff(farsiTextOff);
    }

    public void setTextOpacity(Opacity textOpacity) {
        opacityUtils.applyTextOpacity(textOpacity);
    }

    public void setBackgroundOpacity(Opacity backgroundOpacity) {
        opacityUtils.applyBackgroundOpacity(backgroundOpacity);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        fontUtils = new CustomFontUtils(this, context);
        opacityUtils = new CustomOpacityUtils(this, context);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontToggleButton);

            // The integer attribute indexes Font.values(), defaulting to Roboto.
            Font fontName = Font.values()[a.getInteger(R.styleable.CustomFontToggleButton_font, Font.Roboto.ordinal())];
            fontUtils.applyCustomFont(fontName);

            String farsiTextOn = a.getString(R.styleable.CustomFontToggleButton_farsiTextOn);
            fontUtils.applyFarsiTextOn(farsiTextOn);

            String farsiTextOff = a.getString(R.styleable.CustomFontToggleButton_farsiTextOff);
            fontUtils.applyFarsiTextOff(farsiTextOff);

            Opacity textOpacity = Opacity.values()[a.getInteger(R.styleable.CustomFontToggleButton_toggleButtonOpacity, Opacity.Default.ordinal())];
            opacityUtils.applyTextOpacity(textOpacity);

            Opacity backgroundOpacity = Opacity.values()[a.getInteger(R.styleable.CustomFontToggleButton_backgroundOpacity, Opacity.Default.ordinal())];
            opacityUtils.applyBackgroundOpacity(backgroundOpacity);

            // getColor returns 0 for an absent attribute, so a colour whose value is 0 is treated
            // as not set.
            checkedTextColor = a.getColor(R.styleable.CustomFontToggleButton_checkedTextColor, 0);
            uncheckedTextColor = a.getColor(R.styleable.CustomFontToggleButton_uncheckedTextColor, 0);
            // An absent colour attribute (0) keeps the text colour.
            if (isChecked() && checkedTextColor != 0)
                setTextColor(checkedTextColor);
            else if (!isChecked() && uncheckedTextColor != 0)
                setTextColor(uncheckedTextColor);
            // Recycled after the colours are read and applied.
            a.recycle();
        }
    }    
}
