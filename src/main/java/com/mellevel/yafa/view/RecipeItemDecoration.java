/*
 * Draws a divider in the gap below each item of a vertical RecyclerView except the last. The
 * constructor prepares the drawable and fixes its height. getItemOffsets reserves that height
 * below each item, and onDraw paints the divider into the reserved gap. Both apply the same
 * position rule, so dividers and gaps line up.
 */
package com.mellevel.yafa.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mellevel.yafa.enums.Opacity;
import com.mellevel.yafa.helper.OpacityValue;

/**
 * Draws a divider drawable, at the alpha of an Opacity level, below every item of a vertical list
 * but the last. The divider is as tall as the drawable, or one density-independent pixel when the
 * drawable has no height of its own.
 */
public class RecipeItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int dividerHeight;

    public RecipeItemDecoration(Context context, @DrawableRes int dividerResId, Opacity opacity) {
        // mutate() gives this decoration its own drawable state, so setAlpha does not change other
        // users of the same resource.
        divider = AppCompatResources.getDrawable(context, dividerResId).mutate();
        if (opacity != Opacity.Default) {
            divider.setAlpha(OpacityValue.getValue(context, opacity));
        }
        // For example, a density of 2.625 rounds to 3 pixels; the max keeps at least 1 pixel on
        // very low densities.
        dividerHeight = divider.getIntrinsicHeight() > 0
                ? divider.getIntrinsicHeight()
                : Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // With 10 items, positions 0 to 8 get the gap and position 9 gets none.
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.bottom = dividerHeight;
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // Uses the same rule as getItemOffsets, so a divider is drawn only where space was
            // reserved.
            if (position == RecyclerView.NO_POSITION || position >= state.getItemCount() - 1) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Adding translationY keeps the divider attached to its item while the item animates.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(left, top, right, top + dividerHeight);
            divider.draw(canvas);
        }
    }
}
