package com.mellevel.yafa.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.mellevel.yafa.R;
import com.mellevel.yafa.enums.Opacity;
import com.mellevel.yafa.util.CustomOpacityUtils;

/**
 * A plain view (dividers, colour bars) whose background alpha can be set by Opacity level, in
 * code or with the backgroundOpacity attribute.
 */
public class CustomView extends View {
    private CustomOpacityUtils opacityUtils;

    public CustomView(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public CustomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
    }

    /**
     * Applies to the current background, so call it after the background is set.
     */
    public void setBackgroundOpacity(Opacity backgroundOpacity) {
        opacityUtils.applyBackgroundOpacity(backgroundOpacity);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        opacityUtils = new CustomOpacityUtils(this, context);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{R.attr.backgroundOpacity});
            // Read as an ordinal, like the other custom views.
            Opacity backgroundOpacity = Opacity.values()[a.getInteger(0, Opacity.Default.ordinal())];
            opacityUtils.applyBackgroundOpacity(backgroundOpacity);
            a.recycle();
        }
    }
}
