/*
 * Lists tags the user can pin, first the server's tag choices and then, as the user types, search
 * results, with a single status row for loading, empty or failed requests. The constructor starts
 * loadTagChoices at once. searchTags schedules searchRunnable one second later on a Handler and
 * cancels any earlier schedule, and reload cancels a pending search and fetches the choices again.
 * pinnedTagIds holds the ids pinned so far and outlives each list: the first non-empty response
 * seeds it from the server's pin flags, and each later one has its tags' flags rewritten to match
 * it. Tapping a tag flips its pin, moves its popularity by one and reports the number of pinned
 * ids to the OnTagSelectListener.
 */
package com.mellevel.yafa.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.mellevel.yafa.R;
import com.mellevel.yafa.enums.Opacity;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.jsonModel.input.Tag;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.severRequest.TagRequest;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomFontTextView;
import com.mellevel.yafa.view.CustomImageView;

import java.util.ArrayList;
import java.util.List;

public class TagAdapter extends RecyclerView.Adapter<TagAdapter.ViewHolder> {

    private final Context context;
    /**
     * Replaced by each choices or search response; while it is empty, getItemCount still returns 1
     * for the status row.
     */
    private final List<Tag> tags;
    private final TagRequest tagRequest;
    private final ErrorDescriptor errorDescriptor;
    /**
     * Built with the no-argument constructor, so searchRunnable runs on the looper of the thread
     * that created the adapter.
     */
    private final Handler handler = new Handler();
    /**
     * Reads searchQuery when it runs; since searchTags removes and reposts it on every call, that
     * is the last query typed.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            tagRequest.searchTags(searchQuery, new Response.Listener<List<Tag>>() {
                @Override
                public void onResponse(List<Tag> newItems) {
                    // Take the count before clearing: choices or an earlier search that arrived
                    // since searchTags may have filled tags again.
                    int currentItemCount = getItemCount();
                    tags.clear();
                    searchDone = true;
                    if (!newItems.isEmpty()) {
                        if (pinnedTagIds != null) {
                            // toggle pin option for not-pinned previously pinned tags
                            // while searching and directly pinned (searched) tags
                            for (Tag t : newItems) {
                                // Flips each tag whose pin flag disagrees with pinnedTagIds, so
                                // earlier pins survive a new list. Example: pinnedTagIds holds 7,
                                // and tag 7 comes back unpinned while tag 9 comes back pinned, so
                                // 7 becomes pinned and 9 unpinned.
                                if (pinnedTagIds.contains(t.getTagId()) && !t.isPinned() ||
                                        (!pinnedTagIds.contains(t.getTagId()) && t.isPinned())) {
                                    t.togglePin();
                                }
                            }
                        } else {
                            // The first non-empty response takes the pinned ids from the server's
                            // own flags; later responses are reconciled against them by the loop
                            // above.
                            pinnedTagIds = new ArrayList<>();
                            for (Tag t : newItems) {
                                if (t.isPinned()) {
                                    pinnedTagIds.add(t.getTagId());
                                }
                            }
                        }
                        tags.addAll(newItems);
                        // Row 0 is reused for the first tag; the old rows after it are removed
                        // and the new ones inserted.
                        notifyItemChanged(0);
                        // A count of 0 removes nothing. Example: 6 rows are shown and 2 tags
                        // arrive, so row 0 changes, rows 1 to 5 are removed and row 1 is inserted.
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
                    tags.clear();
                    error = e;
                    notifyItemChanged(0);
                    notifyItemRangeRemoved(1, currentItemCount - 1);
                }
            });
        }
    };
    private String searchQuery;
    /**
     * False until a search finishes or a short query is entered; getItemViewType checks it before
     * loaded, so while it is false an empty list shows the loading row.
     */
    private boolean searchDone;
    private OnTagSelectListener tagSelectListener;
    private RefinedError error;
    /**
     * Set when choices arrive or a search starts, and cleared by reload.
     */
    private boolean loaded;
    /**
     * Null until the first non-empty response. Tag rows exist only after such a response has set
     * it, so the click handler can use it, but getPinnedTagIds may still return null.
     */
    private List<Integer> pinnedTagIds;
    private final ViewHolder.TagItemEventListener itemEventListener;

    public TagAdapter(Context context) {
        this.context = context;
        tags = new ArrayList<>();
        tagRequest = new TagRequest();
        errorDescriptor = new ErrorDescriptor(context);
        loaded = false;
        // Each holder this adapter creates gets this listener, so clicks reach the adapter that
        // shows the row.
        itemEventListener = new ViewHolder.TagItemEventListener() {

            @Override
            public void onItemClick(int pos) {
                Tag tag = tags.get(pos);
                if (tag.isPinned()) {
                    // The cast to Integer selects List.remove(Object), which removes the id itself
                    // rather than the element at that index.
                    pinnedTagIds.remove((Integer) tag.getTagId());
                    // Popularity moves with the pin, so the shown count includes this choice
                    // without a new request.
                    tag.decreasePopularity();
                } else {
                    pinnedTagIds.add(tag.getTagId());
                    tag.increasePopularity();
                }
                tag.togglePin();
                // Only this row is rebound; onBindViewHolder restyles it from the toggled flag.
                notifyItemChanged(pos);
                // Reports the new total of pinned ids, for example 3 after a third tag is pinned.
                tagSelectListener.onTagSelect(pinnedTagIds.size());
            }

            @Override
            public void onRetry() {
                reload();
            }
        };

        // first time we load
        loadTagChoices();
    }

    /**
     * View types: 0 a tag, 1 empty, 2 loading, 3 error, matching the values getItemViewType
     * returns.
     */
    @Override
    public TagAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        switch (viewType) {
            case 0:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_tag, parent, false);
                break;
            case 1:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_list_empty, parent, false);
                break;
            case 2:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_big_loading, parent, false);
                break;
            case 3:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_list_error, parent, false);
                break;
        }
        ViewHolder holder = new ViewHolder(v, viewType);
        // Assigned directly, since the enclosing adapter can reach the nested holder's private
        // field.
        holder.listener = itemEventListener;
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (holder.viewType == 0) {
            Tag tag = tags.get(position);
            holder.tagNameView.setFarsiText(tag.getName());
            // The popularity number is shown followed by a fixed word.
            String popularity = String.valueOf(tag.getPopularity()) + " نفر";
            holder.popularityView.setFarsiText(popularity);
            // set view style according to whether this tag is pinned or not
            if (tag.isPinned()) {
                ((CardView) holder.itemView).setCardBackgroundColor(
                        ContextCompat.getColor(context, R.color.green));
                holder.tagNameView.setTextColor(
                        ContextCompat.getColor(context, R.color.white_foreground));
                holder.popularityView.setTextColor(
                        ContextCompat.getColor(context, R.color.white_foreground));
                holder.popularityView.setTextOpacity(Opacity.Default);
                holder.checkFrameView.setImageResource(R.drawable.check);

            } else {
                ((CardView) holder.itemView).setCardBackgroundColor(
                        ContextCompat.getColor(context, R.color.white_foreground));
                holder.tagNameView.setTextColor(
                        ContextCompat.getColor(context, R.color.black));
                holder.tagNameView.setTextOpacity(Opacity.DarkPrimary);
                holder.popularityView.setTextColor(
                        ContextCompat.getColor(context, R.color.black));
                holder.popularityView.setTextOpacity(Opacity.DarkPrimary);
                // This branch sets the same card background, text colours and check image as the
                // pinned branch, since a recycled holder may last have shown a pinned tag.
                holder.checkFrameView.setImageResource(R.drawable.empty_frame);
            }
        } else if (holder.viewType == 1) {
            holder.emptyView.setFarsiText(
                    context.getResources().getString(R.string.message_empty_tags));
        } else if (holder.viewType == 3) {
            // Uses the error stored by the last failed choices or search request.
            holder.errorView.setText(errorDescriptor.getNetError(error));
        }
    }

    @Override
    public int getItemCount() {
        // Never 0: an empty list still has one row for loading, empty or error.
        return tags.isEmpty() ? 1 : tags.size();
    }

    private void loadTagChoices() {
        // Runs on construction and on each reload; unlike a search, it is not delayed by the
        // Handler.
        tagRequest.getTagChoices(new Response.Listener<List<Tag>>() {
            @Override
            public void onResponse(List<Tag> newItems) {
                // loaded becomes true only once choices arrive. Until then an empty list
                // is shown as loading rather than empty.
                loaded = true;
                if (!newItems.isEmpty()) {
                    if (pinnedTagIds != null) {
                        // toggle pin option for not-pinned previously pinned tags
                        // while searching and directly pinned (searched) tags
                        for (Tag t : newItems) {
                            if (pinnedTagIds.contains(t.getTagId()) && !t.isPinned() ||
                                    (!pinnedTagIds.contains(t.getTagId()) && t.isPinned())) {
                                t.togglePin();
                            }
                        }
                    } else {
                        pinnedTagIds = new ArrayList<>();
                        for (Tag t : newItems) {
                            if (t.isPinned()) {
                                pinnedTagIds.add(t.getTagId());
                            }
                        }
                    }
                    // The count is taken before addAll. With no tags yet, row 0 is the status row
                    // and is reused for the first tag.
                    int currentItemCount = getItemCount();
                    tags.addAll(newItems);
                    notifyItemChanged(0);
                    // Insertion starts after the rows already counted. Example: tags is empty, so
                    // the count is 1, and 4 choices arrive; row 0 changes and rows 1 to 3 are
                    // inserted. If tags already holds rows, the choices are appended after them.
                    notifyItemRangeInserted(currentItemCount, getItemCount() - currentItemCount);
                } else {
                    // No choices: only the status row is redrawn, with whatever type
                    // getItemViewType now gives.
                    notifyItemChanged(0);
                }
                // Fires on every successful load so the host can show the current pin count, which
                // is 0 while no non-empty response has set pinnedTagIds. It requires the listener
                // to be set before the response arrives.
                tagSelectListener.onTagSelect(pinnedTagIds == null ? 0 : pinnedTagIds.size());
            }
        }, new ErrorListenerImpl.CustomErrorListener() {
            @Override
            public void onError(RefinedError e) {
                // Every row is drawn as the error, so the list collapses to one error row.
                int currentItemCount = getItemCount();
                tags.clear();
                error = e;
                notifyItemChanged(0);
                notifyItemRangeRemoved(1, currentItemCount - 1);
            }
        });
    }

    /**
     * Every call drops the current rows at once and shows the status row. Queries of 0 or 1
     * character send nothing and set searchDone, so that row shows empty. Example: "a" shows the
     * empty row, while "ab" shows loading until the search answers.
     */
    public void searchTags(String query) {
        handler.removeCallbacks(searchRunnable);
        searchQuery = query;
        if (searchQuery.length() > 1) {
            searchDone = false;
            handler.postDelayed(searchRunnable, 1000);
        } else {
            searchDone = true;
        }
        error = null;
        int currentItemCount = getItemCount();
        tags.clear();
        // Set here so that a finished search with no hits can show the empty row even if the
        // choices never arrived.
        loaded = true;
        notifyItemChanged(0);
        notifyItemRangeRemoved(1, currentItemCount - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Precedence is error, then loading while no search has finished, then empty once loaded,
        // then tag. The default 2 covers an empty list with searchDone true and loaded false,
        // which is shown as loading.
        int type = 2;
        if (error != null) {
            type = 3;
        } else if (tags.isEmpty() && !searchDone) {
            type = 2;
        } else if (tags.isEmpty() && loaded) {
            type = 1;
        } else if (!tags.isEmpty()) {
            type = 0;
        }
        return type;
    }

    public List<Integer> getPinnedTagIds() {
        // Returns the field itself, not a copy, so later pins and unpins show up in it; it is null
        // before the first non-empty response.
        return pinnedTagIds;
    }

    public void setOnTagSelectListener(OnTagSelectListener listener) {
        tagSelectListener = listener;
    }

    /**
     * Cancels a pending search and shows the loading row before fetching the choices again. With
     * loaded false, an empty list gets type 2 whatever searchDone holds.
     */
    public void reload() {
        handler.removeCallbacks(searchRunnable);
        int currentItemCount = getItemCount();
        tags.clear();
        loaded = false;
        error = null;
        notifyItemChanged(0);
        notifyItemRangeRemoved(1, currentItemCount - 1);
        loadTagChoices();
    }

    public interface OnTagSelectListener {
        void onTagSelect(int numberOfSelectedTags);
    }

    /**
     * Finds only the views of its own row type; tag rows and the error row's retry button forward
     * clicks to the shared TagItemEventListener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private TagItemEventListener listener;
        private final int viewType;
        private CustomFontTextView tagNameView;
        private CustomFontTextView popularityView;
        private CustomImageView checkFrameView;
        private CustomFontButton retryButton;
        private CustomFontTextView emptyView;
        private CustomFontTextView errorView;

        public ViewHolder(View v, int viewType) {
            super(v);
            this.viewType = viewType;
            switch (viewType) {
                case 0:
                    v.setClickable(true);
                    v.setOnClickListener(this);
                    tagNameView = (CustomFontTextView) v.findViewById(R.id.txt_tag_name);
                    popularityView = (CustomFontTextView) v.findViewById(R.id.txt_tag_popularity);
                    checkFrameView = (CustomImageView) v.findViewById(R.id.img_check_frame);
                    break;
                case 1:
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
                    // getAdapterPosition is the row's current adapter position, which onItemClick
                    // uses to index tags.
                    listener.onItemClick(getAdapterPosition());
                    break;
                case 3:
                    listener.onRetry();
                    break;
            }
        }

        private interface TagItemEventListener {
            void onItemClick(int pos);

            void onRetry();
        }
    }
}
