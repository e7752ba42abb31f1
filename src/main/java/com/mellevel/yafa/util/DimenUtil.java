package com.mellevel.yafa.util;

import android.content.Context;

public class DimenUtil {

    private final Context context;

    public DimenUtil(Context context) {
        this.context = context;
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 1.5 gives 15.5 and then 15.
     */
    public int dpToPx(int dp) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dp * scale + 0.5f);
    }
}
