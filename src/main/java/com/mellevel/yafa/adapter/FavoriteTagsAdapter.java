/*
 * Fetches the user's favorite tags once through TagRequest when built, and again on retry, and
 * shows them in a RecyclerView. While the list is empty a single placeholder stands at position 0.
 * The fields error and emptyResult decide whether that placeholder shows loading, empty or error,
 * and getItemViewType, getItemCount and the notify calls after each change must agree with them.
 * Tapping a tag opens TagRecipesActivity with its id and name, and the error row's retry button
 * clears state and loads again.
 */
package com.mellevel.yafa.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.TagRecipesActivity;
import com.mellevel.yafa.jsonModel.input.FavoriteTag;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.severRequest.TagRequest;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomFontTextView;
import com.mellevel.yafa.view.CustomView;

import java.util.ArrayList;
import java.util.List;

public class FavoriteTagsAdapter extends RecyclerView.Adapter<FavoriteTagsAdapter.ViewHolder> {
    /**
     * View type codes; TYPE_TAG is public, and the placeholder types are only used inside the
     * adapter.
     */
    public static final int TYPE_TAG = 0;

    private final static int TYPE_EMPTY = 1;
    private final static int TYPE_LOADING = 2;
    private final static int TYPE_ERROR = 3;

    private final Context context;
    private final List<FavoriteTag> tags;
    private final TagRequest tagRequest;
    private final ErrorDescriptor errorDescriptor;
    /**
     * Non-null after a failed load; every row then reports TYPE_ERROR until onRetry clears it.
     */
    private RefinedError error;
    /**
     * Set by any successful response; with no tags it turns the loading placeholder into the empty
     * one.
     */
    private boolean emptyResult = false;
    private final ViewHolder.TagClickListener callback;

    public FavoriteTagsAdapter(final Context context) {
        this.context = context;
        tagRequest = new TagRequest();
        errorDescriptor = new ErrorDescriptor(context);

        this.tags = new ArrayList<>();

        // Each ViewHolder gets this adapter's listener, so clicks reach the list they came from.
        callback = new ViewHolder.TagClickListener() {
            @Override
            public void onTagClick(int position) {
                Intent intent = new Intent(context, TagRecipesActivity.class);
                // The position indexes tags directly, since this list has no header row.
                intent.putExtra("tagId", tags.get(position).getTagId());
                intent.putExtra("tagName", tags.get(position).getName());
                context.startActivity(intent);
            }

            @Override
            public void onRetry() {
                // The count is read before clearing. After the clear the count is 1, so row 0
                // changes back to loading and any extra rows are removed: 5 tags cause rows 1 to 4
                // to be removed.
                int oldSize = getItemCount();
                tags.clear();
                emptyResult = false;
                error = null;
                notifyItemChanged(0);
                notifyItemRangeRemoved(getItemCount(), oldSize - getItemCount());
                loadTags();
            }
        };

        // The load starts after the callback exists, so holders created from the response already
        // have a listener.
        loadTags();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case TYPE_TAG:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favorite_tag, parent, false);
                break;
            case TYPE_EMPTY:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_empty, parent, false);
                break;
            case TYPE_LOADING:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_big_loading, parent, false);
                break;
            case TYPE_ERROR:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_error, parent, false);
                break;
            default:
                break;
        }
        return new ViewHolder(view, viewType, callback);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (holder.viewType == TYPE_TAG) {
            FavoriteTag tag = tags.get(position);

            holder.tagNameView.setFarsiText(tag.getName());
            holder.tagPopularityView.setFarsiText(String.valueOf(tag.getPopularity()));

            // The stored color has no leading '#', so "FF0000" becomes "#FF0000". A null color
            // falls back to black, and the color is set on every bind because holders are reused.
            if (tag.getColor() != null)
                holder.tagColorView.setBackgroundColor(Color.parseColor("#" + tag.getColor()));
            else
                holder.tagColorView.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
        } else if (holder.viewType == TYPE_EMPTY) {
            holder.emptyView.setFarsiText(context.getResources().getString(R.string.message_empty_tags));
        } else if (holder.viewType == TYPE_ERROR) {
            holder.errorView.setText(errorDescriptor.getNetError(error));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // An error outranks the empty and loading states.
        if (error != null) return TYPE_ERROR;
        if (tags.isEmpty() && emptyResult) return TYPE_EMPTY;
        if (tags.isEmpty()) return TYPE_LOADING;
        return TYPE_TAG;
    }

    @Override
    public int getItemCount() {
        // Any empty list gives one row, whichever of loading, empty or error it shows.
        if (tags.isEmpty()) return 1;
        return tags.size();
    }

    private void loadTags() {
        tagRequest.getFavoriteTags(new Response.Listener<List<FavoriteTag>>() {
            @Override
            public void onResponse(List<FavoriteTag> response) {
                emptyResult = true;
                // A non-empty response turns the placeholder at 0 into a tag and inserts the
                // rest of the growth after the old rows.
                if (!response.isEmpty()) {
                    // Example: 8 tags give oldCount 1 and a new count of 8, so row 0 changes from
                    // loading to a tag and rows 1 to 7 are inserted.
                    int oldCount = getItemCount();
                    tags.addAll(response);
                    notifyItemChanged(0);
                    notifyItemRangeInserted(oldCount, getItemCount() - oldCount);
                } else {
                    // Row 0 is bound again and now shows the empty message, since emptyResult was
                    // just set.
                    notifyItemChanged(0);
                }
            }
        }, new ErrorListenerImpl.CustomErrorListener() {
            @Override
            public void onError(RefinedError error) {
                // Row 0 turns into the error row; any rows the count loses are reported removed.
                int oldCount = getItemCount();
                // The adapter must be named here because the parameter has the same name as the
                // field.
                FavoriteTagsAdapter.this.error = error;
                notifyItemChanged(0);
                notifyItemRangeRemoved(getItemCount(), oldCount - getItemCount());
            }
        });
    }

    /**
     * Looks up only the views of its own type; the fields of other types stay null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final int viewType;
        private CustomFontTextView tagNameView;
        private CustomFontTextView tagPopularityView;
        private CustomView tagColorView;
        private CustomFontTextView emptyView;
        private CustomFontTextView errorView;
        private CustomFontButton retryButton;
        private final TagClickListener callback;

        public ViewHolder(View itemView, int viewType, TagClickListener callback) {
            super(itemView);
            this.viewType = viewType;
            this.callback = callback;
            switch (viewType) {
                case TYPE_TAG:
                    itemView.setOnClickListener(this);
                    tagNameView = itemView.findViewById(R.id.txt_tag_name);
                    tagPopularityView = itemView.findViewById(R.id.txt_tag_popularity);
                    tagColorView = itemView.findViewById(R.id.view_tag_color);
                    break;
                case TYPE_EMPTY:
                    emptyView = itemView.findViewById(R.id.txt_empty);
                    break;
                case TYPE_ERROR:
                    errorView = itemView.findViewById(R.id.txt_error);
                    retryButton = itemView.findViewById(R.id.btn_retry);
                    retryButton.setOnClickListener(this);
                default:
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            switch (viewType) {
                case TYPE_TAG:
                    // The position is read at tap time and handed to the adapter, which looks up
                    // the tag.
                    callback.onTagClick(getAdapterPosition());
                    break;
                case TYPE_ERROR:
                    callback.onRetry();
                    break;
                default:
                    break;
            }
        }

        /**
         * Carries taps from a holder back to the adapter that created it.
         */
        interface TagClickListener {
            void onTagClick(int position);

            void onRetry();
        }
    }
}
