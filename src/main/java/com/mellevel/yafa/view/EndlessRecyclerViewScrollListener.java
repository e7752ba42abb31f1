package com.mellevel.yafa.view;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list's last visible item comes within a few items of the end of
 * the adapter. Works with LinearLayoutManager, reversed or not (the end of the adapter is then at
 * the top), and GridLayoutManager. After a request it waits until the item count grows before it
 * asks again; a smaller count (a reload) starts the paging over.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Items left after the last visible one at which the next page is asked for; multiplied by the
     * span count in a grid.
     */
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * True while waiting for the item count to grow, after a request or before the first page.
     */
    private boolean loading = true;
    private final LinearLayoutManager layoutManager;

    /**
     * layoutManager must be a LinearLayoutManager or a GridLayoutManager.
     */
    public EndlessRecyclerViewScrollListener(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = (LinearLayoutManager) layoutManager;
        if (layoutManager instanceof GridLayoutManager) {
            visibleThreshold *= ((GridLayoutManager) layoutManager).getSpanCount();
        }
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        // The list shrank, so it was reloaded: start again from the first page.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = true;
        }

        // The count grew, so the requested page has arrived.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }

        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
            loading = true;
        }
    }

    /**
     * Load the next page. page counts the requests since the start or the last reload, from 1;
     * totalItemsCount is the adapter's item count.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);
}
