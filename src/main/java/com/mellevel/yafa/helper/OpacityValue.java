package com.mellevel.yafa.helper;

import android.content.Context;

import com.mellevel.yafa.enums.HintOpacity;
import com.mellevel.yafa.enums.Opacity;

/**
 * Alpha values (0 to 255) of the named opacity levels. Dark levels are for black text and lines
 * on light backgrounds, light levels for white ones on dark backgrounds.
 */
public class OpacityValue {

    /**
     * Alpha of an Opacity level. Default and NoOpacity leave the colour fully opaque.
     */
    public static int getValue(Context context, Opacity opacity) {
        switch (opacity) {
            case DarkPrimary:
                return percent(87);
            case DarkSecondary:
                return percent(54);
            case DarkHint:
                return percent(38);
            case DarkDivider:
                return percent(12);
            case LightSecondary:
                return percent(70);
            case LightHint:
                return percent(50);
            case LightDivider:
                return percent(12);
            case Default:
            case NoOpacity:
            default:
                return 255;
        }
    }

    /**
     * Alpha of a hint level; SoftHint is fainter than the normal hint.
     */
    public static int getHintOpacityValue(Context context, HintOpacity hintOpacity) {
        switch (hintOpacity) {
            case SoftHint:
                return percent(26);
            case NormalHint:
            default:
                return percent(38);
        }
    }

    /**
     * Percentage of full opacity as an alpha value, e.g. 54 gives 138.
     */
    private static int percent(int percent) {
        return Math.round(percent * 255 / 100f);
    }
}
