/*
 * Wraps one view and applies IRANSansMobile font faces and Persian-digit text to it. The typeface
 * path runs from applyCustomFont through getTypeFace to TypefaceCache, which loads each asset file
 * once and then reuses it. The text, hint and toggle on/off setters pass their input through
 * NumberFormatUtil.convertToPersian before setting it. Each instance method first checks the
 * wrapped view's type with checkTextView or checkToggleButton; on a mismatch it logs an error and
 * returns without changing the view.
 */
package com.mellevel.yafa.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mellevel.yafa.enums.Font;

public class CustomFontUtils {

    private final View view;
    private final Context context;

    public CustomFontUtils(View view, Context context) {
        this.view = view;
        this.context = context;
    }

    public void applyCustomFont(final Font fontEnum) {
        // The typeface is resolved before the view check, so a view that is not a TextView still
        // causes an asset load into the cache.
        final Typeface typeFace = getTypeFace(context, fontEnum);

        if (checkTextView()) return;
        final TextView textView = ((TextView) view);
        textView.setTypeface(typeFace);

    }

    public void applyFarsiText(CharSequence text) {
        if (checkTextView()) return;

        final TextView textView = ((TextView) view);
        if (text != null) {
            // Only ASCII digits change, so "Page 12" becomes "Page ۱۲"; a null text leaves the
            // current text in place rather than clearing it.
            textView.setText(NumberFormatUtil.convertToPersian(text));
        }
    }

    /**
     * Returns true when the caller must stop, meaning the view is neither a TextView nor a
     * subclass of one; EditText and Button both pass.
     */
    private boolean checkTextView() {
        boolean dontContinue = false;
        if (!TextView.class.isAssignableFrom(view.getClass())) {
            Log.e("OpacityUtil", "Only TextViews can set text opacity");
            dontContinue = true;
        }
        return dontContinue;
    }

    /**
     * Same stop-flag contract as checkTextView, but it requires a ToggleButton, since only that
     * class has on and off labels.
     */
    private boolean checkToggleButton() {
        boolean dontContinue = false;
        if (!ToggleButton.class.isAssignableFrom(view.getClass())) {
            Log.e("OpacityUtil", "Only Toggle buttons can set text on");
            dontContinue = true;
        }
        return dontContinue;
    }

    public void applyFarsiTextOn(CharSequence text) {
        if (checkToggleButton()) return;

        final ToggleButton toggleButton = ((ToggleButton) view);
        if (text != null) {
            toggleButton.setTextOn(NumberFormatUtil.convertToPersian(text));
        }
    }

    public void applyFarsiTextOff(CharSequence text) {
        if (checkToggleButton()) return;

        final ToggleButton toggleButton = ((ToggleButton) view);
        if (text != null) {
            toggleButton.setTextOff(NumberFormatUtil.convertToPersian(text));
        }
    }

    public void applyFarsiHint(CharSequence text) {
        if (checkTextView()) return;

        final TextView textView = ((TextView) view);
        if (text != null) {
            textView.setHint(NumberFormatUtil.convertToPersian(text));
        }
    }

    /**
     * Maps each font constant to its asset path; any constant without a case here leaves the
     * result null, and a null fontEnum throws NullPointerException from the switch.
     */
    public static Typeface getTypeFace(Context context, Font fontEnum) {
        Typeface typeface = null;

        switch (fontEnum) {
            case IRANSansMobile:
                typeface = TypefaceCache.loadTypeface("fonts/IRANSansMobile.ttf", context);
                break;
            case IRANSansMobile_Light:
                typeface = TypefaceCache.loadTypeface("fonts/IRANSansMobile_Light.ttf", context);
                break;
            case IRANSansMobile_UltraLight:
                typeface = TypefaceCache.loadTypeface("fonts/IRANSansMobile_UltraLight.ttf", context);
                break;
            case IRANSansMobile_Medium:
                typeface = TypefaceCache.loadTypeface("fonts/IRANSansMobile_Medium.ttf", context);
                break;
            case IRANSansMobile_Bold:
                typeface = TypefaceCache.loadTypeface("fonts/IRANSansMobile_Bold.ttf", context);
                break;
        }
        return typeface;
    }

    /**
     * True exactly for the five IRANSansMobile constants, which are the same ones getTypeFace can
     * load.
     */
    public boolean isFarsiFont(final Font fontEnum) {
        boolean isFarsi = false;

        switch (fontEnum) {
            case IRANSansMobile:
            case IRANSansMobile_Light:
            case IRANSansMobile_UltraLight:
            case IRANSansMobile_Medium:
            case IRANSansMobile_Bold:
                isFarsi = true;
                break;
            default:
                isFarsi = false;
                break;
        }
        return isFarsi;
    }
}
