/*
 * Shows recipe search results in a RecyclerView, with a single status row standing in for loading,
 * no results or a failed request. getResults resets the list and, for queries longer than one
 * character, schedules searchRunnable on a Handler one second later. It first cancels any earlier
 * schedule, so only the last query typed within that second is sent. The search callbacks replace
 * the items and report the changes to the RecyclerView, while getItemCount and getItemViewType
 * derive row count and row type from the shared fields items, searchDone, error and idle. A click
 * on a result row hands the recipe id to the registered listener, and the retry button reruns the
 * last query.
 */
package com.mellevel.yafa.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.mellevel.yafa.R;
import com.mellevel.yafa.jsonModel.input.GenericModel;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.severRequest.RecipeRequest;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

public class RecipeSearchAdapter extends RecyclerView.Adapter<RecipeSearchAdapter.ViewHolder> {

    private final Context context;
    private final List<GenericModel> items;
    /**
     * Called directly on every result-row click, so it has to be set before any result can be
     * clicked.
     */
    private OnRecipeItemClickListener itemClickListener;

    private final ErrorDescriptor errorDescriptor;
    private final RecipeRequest recipeRequest;
    /**
     * Set by a failed search and cleared by getResults; while it is non-null, getItemViewType
     * reports the error type for every row.
     */
    private RefinedError error;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the adapter, and searchRunnable runs on that thread.
     */
    private final Handler searchHandler = new Handler();
    private String searchQuery;
    /**
     * False while a search is scheduled or in flight, true once it has answered or when the query
     * was too short to send; this is what separates the no-results row from the loading row.
     */
    private boolean searchDone = false;
    /**
     * Reads searchQuery when it runs, not when it was posted; since getResults removes and reposts
     * it on every call, that is the latest query.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            recipeRequest.search(searchQuery, new Response.Listener<List<GenericModel>>() {
                @Override
                public void onResponse(List<GenericModel> newItems) {
                    // Clear the items and set searchDone before notifying. With no results,
                    // getItemViewType then gives row 0 the empty type instead of the loading type.
                    // The count is taken first, since the response to an earlier query may have
                    // filled the items after getResults cleared them.
                    int currentItemCount = getItemCount();
                    items.clear();
                    searchDone = true;
                    if (!newItems.isEmpty()) {
                        items.addAll(newItems);
                        // Row 0 is reused for the first result; the old rows after it are removed
                        // and the new ones inserted.
                        notifyItemChanged(0);
                        // A count of 0 removes nothing. Example: 5 rows are shown and 3 results
                        // arrive, so row 0 changes, rows 1 to 4 are removed, then rows 1 and 2 are
                        // inserted.
                        notifyItemRangeRemoved(1, currentItemCount - 1);
                        notifyItemRangeInserted(1, getItemCount() - 1);
                    } else {
                        notifyItemChanged(0);
                        notifyItemRangeRemoved(1, currentItemCount - 1);
                    }
                }
            }, new ErrorListenerImpl.CustomErrorListener() {
                @Override
                public void onError(RefinedError e) {
                    // Every row is drawn as the error, so the list collapses to one error row.
                    int currentItemCount = getItemCount();
                    items.clear();
                    error = e;
                    notifyItemChanged(0);
                    notifyItemRangeRemoved(1, currentItemCount - 1);
                }
            });
        }
    };
    /**
     * True until the first getResults call; until then getItemCount is 0, so the list shows no row
     * at all, not even the status row.
     */
    private boolean idle = true;
    private final ViewHolder.ItemEventListener itemEventListener;

    public RecipeSearchAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        errorDescriptor = new ErrorDescriptor(context);
        recipeRequest = new RecipeRequest();

        // Each holder this adapter creates gets this listener, so clicks reach the adapter that
        // shows the row.
        itemEventListener = new ViewHolder.ItemEventListener() {
            @Override
            public void onItemClick(int position) {
                // The position comes from the holder's getAdapterPosition, and only result rows
                // call this, which exist only while items is filled.
                itemClickListener.onRecipeItem(items.get(position).getId());
            }

            @Override
            public void onRetry() {
                // Goes through getResults, so a retry shows the loading row and waits the same
                // one-second delay before the request is sent.
                getResults(searchQuery);
            }
        };
    }

    public void setOnRecipeItemClickListener(OnRecipeItemClickListener listener) {
        itemClickListener = listener;
    }


    /**
     * View types: 0 is a result, 1 loading, 2 no results, 3 error; they must match the values
     * getItemViewType returns.
     */
    @Override
    public RecipeSearchAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        switch (viewType) {
            case 0:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_search_recipe, parent, false);
                break;
            case 1:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_big_loading, parent, false);
                break;
            case 2:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_list_empty, parent, false);
                break;
            case 3:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_list_error, parent, false);
                break;
        }
        ViewHolder holder = new ViewHolder(v, viewType);
        holder.setOnItemClickListener(itemEventListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (holder.viewType == 0) {
            holder.recipeNameView.setText(items.get(position).getName());
        } else if (holder.viewType == 2) {
            holder.emptyView.setFarsiText(
                    context.getResources().getString(R.string.message_empty_search_result));
        } else if (holder.viewType == 3) {
            // Uses the error stored by the last failed search; getItemViewType returns 3 only
            // while that error is non-null.
            holder.errorView.setText(errorDescriptor.getNetError(error));
        }
    }

    @Override
    public int getItemCount() {
        if (idle) {
            return 0;
        } else if (items.isEmpty()) {
            // we need this item to either show loading or empty or error
            return 1;
        } else {
            return items.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // An error outranks everything else, so row 0, then the only row, shows the error even if
        // items were loaded earlier.
        if (error != null) {
            return 3;
        } else if (items.isEmpty() && searchDone) {
            return 2;
        } else if (items.isEmpty()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Looks up only the views of its own row type; only result rows and the error row's retry
     * button respond to clicks, both through the shared ItemEventListener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ItemEventListener listener;
        private final int viewType;
        CustomFontTextView recipeNameView;
        private CustomFontButton retryButton;
        private CustomFontTextView emptyView;
        private CustomFontTextView errorView;

        public void setOnItemClickListener(ItemEventListener l) {
            listener = l;
        }

        public ViewHolder(View v, int viewType) {
            super(v);
            this.viewType = viewType;
            switch (viewType) {
                case 0:
                    v.setClickable(true);
                    v.setOnClickListener(this);
                    recipeNameView = (CustomFontTextView) v.findViewById(R.id.txt_recipe_result);
                    break;
                case 2:
                    emptyView = (CustomFontTextView) v.findViewById(R.id.txt_empty);
                    break;
                case 3:
                    errorView = (CustomFontTextView) v.findViewById(R.id.txt_error);
                    retryButton = (CustomFontButton) v.findViewById(R.id.btn_retry);
                    retryButton.setOnClickListener(this);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            switch (viewType) {
                case 0:
                    // getAdapterPosition gives the row's current position in the adapter, which is
                    // what onItemClick uses to index items.
                    listener.onItemClick(getAdapterPosition());
                    break;
                case 3:
                    listener.onRetry();
                    break;
            }
        }

        interface ItemEventListener {
            void onItemClick(int position);

            void onRetry();
        }
    }

    public void getResults(String query) {
        searchHandler.removeCallbacks(searchRunnable);
        searchQuery = query;
        // Queries of 0 or 1 character send no request, and searchDone becomes true at once, so the
        // status row shows no results. Example: "a" shows the empty row, while "ab" shows loading
        // and is sent a second later if nothing else is typed.
        if (searchQuery.length() > 1) {
            searchDone = false;
            searchHandler.postDelayed(searchRunnable, 1000);
        } else {
            searchDone = true;
        }
        // Cleared so the status row redrawn by the notifications below shows loading or empty
        // instead of the previous error.
        error = null;
        int currentItemCount = getItemCount();
        items.clear();
        // From here on getItemCount returns 1. Coming from idle the status row is new, so it is
        // inserted; otherwise row 0 changes and the rows after it are removed.
        idle = false;
        if (currentItemCount == 0) {
            notifyItemInserted(0);
        } else {
            notifyItemChanged(0);
            notifyItemRangeRemoved(1, currentItemCount - 1);
        }
    }

    public interface OnRecipeItemClickListener {

        void onRecipeItem(int recipeId);
    }
}
