package com.mellevel.yafa.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mellevel.yafa.enums.Opacity;
import com.mellevel.yafa.helper.OpacityValue;

/**
 * A thin divider line between the items of a vertical list, in the middle of an optional gap of
 * spacing pixels. In a reversed list the line is drawn above each item, between it and the item
 * after it in the adapter.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint;
    private final int dividerHeight;
    private final int spacing;

    public SimpleDividerItemDecoration(Context context) {
        this(context, 0);
    }

    public SimpleDividerItemDecoration(Context context, int spacing) {
        this.spacing = spacing;
        // One density-independent pixel, at least one pixel.
        dividerHeight = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAlpha(OpacityValue.getValue(context, Opacity.DarkDivider));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // No gap after the last item.
        if (position == RecyclerView.NO_POSITION || position == state.getItemCount() - 1) {
            return;
        }
        if (isReversed(parent)) {
            outRect.top = spacing + dividerHeight;
        } else {
            outRect.bottom = spacing + dividerHeight;
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        boolean reversed = isReversed(parent);

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position == state.getItemCount() - 1) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The gap is above the item in a reversed list and below it otherwise.
            int gapTop = reversed
                    ? child.getTop() - params.topMargin - (spacing + dividerHeight)
                    : child.getBottom() + params.bottomMargin;
            int top = gapTop + Math.round(child.getTranslationY()) + spacing / 2;
            canvas.drawRect(left, top, right, top + dividerHeight, paint);
        }
    }

    private static boolean isReversed(RecyclerView parent) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        return layoutManager instanceof LinearLayoutManager
                && ((LinearLayoutManager) layoutManager).getReverseLayout();
    }
}
