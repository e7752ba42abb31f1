/*
 * An EditText counterpart of the custom button. It also applies a Farsi hint, a hint opacity, a
 * compound-drawable opacity and optional live digit replacement. The constructors call
 * applyAttributes, which builds the font and opacity helpers and then reads the CustomFontEditText
 * attributes. When persianDigit is true it attaches a TextWatcher that rewrites a newly typed
 * Latin digit in place. The watcher uses the updatingText flag to ignore its own rewrite. Setters
 * forward to the same helpers after construction.
 */
package com.mellevel.yafa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mellevel.yafa.R;
import com.mellevel.yafa.enums.Font;
import com.mellevel.yafa.enums.HintOpacity;
import com.mellevel.yafa.enums.Opacity;
import com.mellevel.yafa.util.CustomFontUtils;
import com.mellevel.yafa.util.CustomOpacityUtils;
import com.mellevel.yafa.util.NumberFormatUtil;

public class CustomFontEditText extends AppCompatEditText {
    private CustomFontUtils fontUtils;
    private CustomOpacityUtils opacityUtils;
    // Set while the digit watcher rewrites the text, so its own change is ignored
    boolean updatingText;

    /**
     * Converts through NumberFormatUtil.convertToPersian and calls setText directly, skipping the
     * font helper that the one-argument overload uses.
     */
    public void setFarsiText(CharSequence text, TextView.BufferType type) {
        setText(NumberFormatUtil.convertToPersian(text), type);
    }

    public CustomFontEditText(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public CustomFontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public CustomFontEditText(Context context, AttributeSet attrs, int defStyle) {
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

    public void setHintTextOpacity(HintOpacity hintTextOpacity) {
        opacityUtils.applyHintTextOpacity(hintTextOpacity);
    }

    public void setBackgroundOpacity(Opacity backgroundOpacity) {
        opacityUtils.applyBackgroundOpacity(backgroundOpacity);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        // The helpers exist before any attribute is read, and they exist even without attributes,
        // so the public setters never see null helpers.
        fontUtils = new CustomFontUtils(this, context);
        opacityUtils = new CustomOpacityUtils(this, context);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontEditText);

            Font fontName = Font.values()[a.getInteger(R.styleable.CustomFontEditText_font, Font.Roboto.ordinal())];
            fontUtils.applyCustomFont(fontName);

            String farsiText = a.getString(R.styleable.CustomFontEditText_farsiText);
            fontUtils.applyFarsiText(farsiText);

            String farsiHint = a.getString(R.styleable.CustomFontEditText_farsiHint);
            fontUtils.applyFarsiHint(farsiHint);

            // The watcher is attached only when persianDigit is true. By default digits are left
            // as typed.
            if (a.getBoolean(R.styleable.CustomFontEditText_persianDigit, false)) {
                // Replaces each typed Latin digit with its Persian counterpart
                addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // setText below calls this listener again, synchronously, for the whole
                        // new text. The flag makes that nested call do nothing.
                        if (!updatingText) {
                            // Only a change that inserted exactly one character is handled, such
                            // as a single key press. Pasting "123" gives count 3 and is left
                            // unchanged.
                            if (count == 1) {
                                final char c = s.charAt(start);
                                // c - '0' indexes farsiNums, e.g. '7' maps to farsiNums[7].
                                if (c >= '0' && c <= '9') {
                                    StringBuilder builder = new StringBuilder(s);
                                    builder.setCharAt(start, NumberFormatUtil.farsiNums[c - '0']);
                                    // The cursor is saved before setText, which moves it, and
                                    // restored afterwards. The length is unchanged, so the saved
                                    // offset stays valid. For example, typing '5' at offset 3
                                    // leaves the cursor at 4, and it is put back at 4.
                                    int sel = CustomFontEditText.this.getSelectionStart();
                                    updatingText = true;
                                    CustomFontEditText.this.setText(builder);
                                    updatingText = false;
                                    CustomFontEditText.this.setSelection(sel);
                                }
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }

            Drawable drawableStart, drawableEnd, drawableBottom, drawableTop;

            // Uses the same API-level split as the other custom views, with the editTextDrawable
            // attributes. Absent ids (-1) become null drawables.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawableStart = a.getDrawable(R.styleable.CustomFontEditText_editTextDrawableStart);
                drawableEnd = a.getDrawable(R.styleable.CustomFontEditText_editTextDrawableEnd);
                drawableBottom = a.getDrawable(R.styleable.CustomFontEditText_editTextDrawableBottom);
                drawableTop = a.getDrawable(R.styleable.CustomFontEditText_editTextDrawableTop);
            } else {
                int drawableStartResId = a.getResourceId(R.styleable.CustomFontEditText_editTextDrawableStart, -1);
                int drawableEndResId = a.getResourceId(R.styleable.CustomFontEditText_editTextDrawableEnd, -1);
                int drawableBottomResId = a.getResourceId(R.styleable.CustomFontEditText_editTextDrawableBottom, -1);
                int drawableTopResId = a.getResourceId(R.styleable.CustomFontEditText_editTextDrawableTop, -1);

                drawableStart = drawableStartResId != -1 ? AppCompatResources.getDrawable(context, drawableStartResId) : null;
                drawableEnd = drawableEndResId != -1 ? AppCompatResources.getDrawable(context, drawableEndResId) : null;
                drawableBottom = drawableBottomResId != -1 ? AppCompatResources.getDrawable(context, drawableBottomResId) : null;
                drawableTop = drawableTopResId != -1 ? AppCompatResources.getDrawable(context, drawableTopResId) : null;
            }

            // The slots are left, top, right, bottom, so start goes on the left and end goes on
            // the right.
            setCompoundDrawablesWithIntrinsicBounds(drawableStart, drawableTop, drawableEnd, drawableBottom);

            // Runs after the drawables above are set, so those are the drawables in place when the
            // helper is called.
            Opacity compoundDrawableOpacity = Opacity.values()[a.getInteger(R.styleable.CustomFontEditText_compoundDrawableOpacity, Opacity.Default.ordinal())];
            opacityUtils.applyCompoundDrawableOpacity(compoundDrawableOpacity);

            Opacity textOpacity = Opacity.values()[a.getInteger(R.styleable.CustomFontEditText_editTextOpacity, Opacity.Default.ordinal())];
            opacityUtils.applyTextOpacity(textOpacity);

            // Hint opacity uses its own HintOpacity enum, indexed by ordinal and defaulting to
            // NormalHint.
            HintOpacity hintOpacity = HintOpacity.values()[a.getInteger(R.styleable.CustomFontEditText_hintOpacity, HintOpacity.NormalHint.ordinal())];
            opacityUtils.applyHintTextOpacity(hintOpacity);

            Opacity backgroundOpacity = Opacity.values()[a.getInteger(R.styleable.CustomFontEditText_backgroundOpacity, Opacity.Default.ordinal())];
            opacityUtils.applyBackgroundOpacity(backgroundOpacity);

            // Recycled only after every attribute, including persianDigit, has been read.
            a.recycle();
        }
    }
}
