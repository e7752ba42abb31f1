package com.mellevel.yafa.view;

import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing, in pixels, around and between the items of a vertical list or grid. Items that
 * span several columns (loading, empty and error rows) take the whole row. The optional end space
 * is added below the last item, so the list can scroll clear of a button or bar laid over its
 * bottom.
 */
public class GridSpaceDecoration extends RecyclerView.ItemDecoration {

    private final int horizontalSpacing;
    private final int verticalSpacing;
    private final int endSpace;

    public GridSpaceDecoration(int horizontalSpacing, int verticalSpacing) {
        this(horizontalSpacing, verticalSpacing, 0);
    }

    public GridSpaceDecoration(int horizontalSpacing, int verticalSpacing, int endSpace) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        this.endSpace = endSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        int spanCount = 1;
        int spanIndex = 0;
        int spanSize = 1;
        boolean firstRow = position == 0;
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            GridLayoutManager.SpanSizeLookup lookup = gridLayoutManager.getSpanSizeLookup();
            spanCount = gridLayoutManager.getSpanCount();
            spanIndex = lookup.getSpanIndex(position, spanCount);
            spanSize = lookup.getSpanSize(position);
            firstRow = lookup.getSpanGroupIndex(position, spanCount) == 0;
        }

        // Each column gets the same width: the edges get the full spacing and the gaps between
        // columns are shared by their neighbours. Span 0 is on the right in a right-to-left
        // layout.
        int startOffset = horizontalSpacing - spanIndex * horizontalSpacing / spanCount;
        int endOffset = (spanIndex + spanSize) * horizontalSpacing / spanCount;
        if (ViewCompat.getLayoutDirection(parent) == ViewCompat.LAYOUT_DIRECTION_RTL) {
            outRect.left = endOffset;
            outRect.right = startOffset;
        } else {
            outRect.left = startOffset;
            outRect.right = endOffset;
        }

        if (firstRow) {
            outRect.top = verticalSpacing;
        }
        outRect.bottom = verticalSpacing;

        if (position == state.getItemCount() - 1) {
            outRect.bottom += endSpace;
        }
    }
}
