/*
 * Shows a user's recipe images in a RecyclerView, loaded 20 at a time through UserRequest. It uses
 * status rows for big loading (3), empty (4) and error with retry (5), image rows (0), and a
 * footer (2) while more remain. loadImages is called from the constructor, from a scroll listener
 * added on attach, and from retry. Page 1 fixes firstImageId, which anchors every later page. The
 * click listener is built once in the constructor and shared by all holders: an image click opens
 * ImageDetailDialogFragment and a retry resets paging and reloads.
 */
package com.mellevel.yafa.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.mellevel.yafa.R;
import com.mellevel.yafa.fragment.ImageDetailDialogFragment;
import com.mellevel.yafa.jsonModel.input.Image;
import com.mellevel.yafa.jsonModel.input.PagedResult;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.network.VolleySingleton;
import com.mellevel.yafa.severRequest.UserRequest;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomFontTextView;
import com.mellevel.yafa.view.CustomImageView;
import com.mellevel.yafa.view.EndlessRecyclerViewScrollListener;

import java.util.ArrayList;
import java.util.List;

public class UserImagesAdapter extends RecyclerView.Adapter<UserImagesAdapter.ViewHolder> {
    private final int pageSize;
    private final Activity activity;
    private final List<Image> images;
    private final UserRequest userRequest;
    private final ImageLoader imageLoader;
    private final ErrorDescriptor errorDescriptor;
    private final String userId;
    /**
     * Set from each page's isMoreItems. While true, a footer row is added and scrolling may load
     * the next page.
     */
    private boolean hasMoreItems;
    /**
     * The 1-based page of the next request, advanced only when a page has results.
     */
    private int page;
    /**
     * Lets an empty list show the empty row instead of the big loading row once a reply has
     * arrived.
     */
    private boolean hasLoaded;
    private Integer firstImageId;
    /**
     * When non-null, the list is one error row. Only onRetry clears it.
     */
    private RefinedError error;
    private final ViewHolder.OnImageClickListener clickListener;

    public UserImagesAdapter(final Activity activity, String userId) {
        this.activity = activity;
        images = new ArrayList<>();
        page = 1;
        hasLoaded = false;
        errorDescriptor = new ErrorDescriptor(activity);
        imageLoader = VolleySingleton.getInstance().getImageLoader();
        userRequest = new UserRequest();
        this.userId = userId;
        pageSize = 20;
        // Handed to each holder this adapter creates, so its holders act on this adapter's images.
        clickListener = new ViewHolder.OnImageClickListener() {
            @Override
            public void onImageClick(int index) {
               ImageDetailDialogFragment.newInstance(images.get(index).getImageId()).show(activity.getFragmentManager(), "ImageDetailDialog");
            }

            @Override
            public void onRetry() {
                // Taken before the reset, since getItemCount depends on error and images. Example:
                // from the error row the count is 1, so the removal range is empty and only row 0
                // changes, to the big loading row.
                int itemCount = getItemCount();
                images.clear();
                firstImageId = null;
                page = 1;
                hasMoreItems = false;
                hasLoaded = false;
                error = null;
                notifyItemChanged(0);
                notifyItemRangeRemoved(getItemCount(), itemCount - getItemCount());
                loadImages();
            }
        };
        loadImages();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Nothing is requested while the first page is pending, empty or failed, or when
                // the server has reported no more.
                if (!images.isEmpty() && hasMoreItems)
                    loadImages();
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // The error check comes first, so stale images are never shown beside it. Example: 20
        // images with more remaining give type 0 for positions 0 to 19 and type 2 for position 20.
        if (error != null)
            return 5;
        int imageCount = images.size();
        if (imageCount == 0 && hasLoaded)
            return 4;
        if (imageCount == 0)
            return 3;
        boolean isLoadingItem = hasMoreItems && position == images.size();
        return isLoadingItem ? 2 : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // Picks a layout for each code that getItemViewType returns.
        switch (viewType){
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_big_loading, parent, false);
                break;
            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_empty, parent, false);
                break;
            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_error, parent, false);
                break;
        }
        ViewHolder viewHolder = new ViewHolder(view, viewType);
        viewHolder.setOnItemClickListener(clickListener);
        return viewHolder;
    }

    private void loadImages() {
        userRequest.getRecipeImagesOfUser(userId, pageSize, page, firstImageId, new Response.Listener<PagedResult<Image>>() {
            @Override
            public void onResponse(PagedResult<Image> response) {
                hasLoaded = true;
                if (!response.getResults().isEmpty()) {
                    // Only page 1 sets firstImageId, which later requests use as their anchor.
                    if (page==1)
                        firstImageId=response.getResults().get(0).getImageId();
                    page++;
                    // The count is taken before addAll, so it includes the old footer or status
                    // row, which the first new image takes.
                    int pos = getItemCount();
                    images.addAll(response.getResults());
                    hasMoreItems = response.isMoreItems();
                    notifyItemChanged(pos - 1);
                    // Example: 20 images with a footer gives pos 21, and 20 new items with no more
                    // remaining give 40 rows: row 20 is rebound and 19 rows are inserted.
                    notifyItemRangeInserted(pos, getItemCount() - pos);
                } else
                    notifyItemChanged(0);
            }
        }, new ErrorListenerImpl.CustomErrorListener() {
            @Override
            public void onError(RefinedError error) {
                // The count is taken before the error is set, after which the list is one row,
                // bound as type 5 with the error text and a retry button.
                int itemCount = getItemCount();
                UserImagesAdapter.this.error = error;
                notifyItemChanged(0);
                // The images are kept, but getItemCount checks error first. Example: 20 images
                // plus a footer give itemCount 21; afterwards the count is 1, so rows 1 to 20 are
                // removed.
                notifyItemRangeRemoved(getItemCount(), itemCount - getItemCount());
            }
        });
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Image rows load a bitmap, the empty and error rows set their text, and footer and big
        // loading rows need no binding.
        if (holder.viewType == 0) {
            Image image = images.get(position);
            // Stops a request started for whatever image this recycled holder showed before.
            if (holder.imageRequest != null)
                holder.imageRequest.cancelRequest();
            holder.imageLoadingView.setVisibility(View.VISIBLE);
            holder.imageView.setVisibility(View.GONE);
            holder.imageRequest = imageLoader.get(
                    "http://app.recipes.example/WebApplication" + image.getImageUrl(),
                    new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // Volley reports a cache miss at once with a null bitmap, and the
                            // spinner stays up until the real reply arrives.
                            if (!isImmediate || response.getBitmap() != null) {
                                holder.imageLoadingView.setVisibility(View.GONE);
                                holder.imageView.setVisibility(View.VISIBLE);
                                holder.imageView.setImageBitmap(response.getBitmap());
                                // The padding from an earlier failure on this reused holder is
                                // cleared.
                                holder.imageView.setPadding(0, 0, 0, 0);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            holder.imageLoadingView.setVisibility(View.GONE);
                            holder.imageView.setVisibility(View.VISIBLE);
                            int spacing = activity.getResources().getDimensionPixelSize(R.dimen.spacing_large);
                            holder.imageView.setPadding(spacing, spacing, spacing, spacing);
                            holder.imageView.setImageResource(R.drawable.warning_sign);
                        }
                    }
            );
        } else if (holder.viewType == 4)
            holder.emptyText.setFarsiText(activity.getResources().getString(R.string.message_empty_user_images));
        else if (holder.viewType == 5)
            holder.errorText.setText(errorDescriptor.getNetError(error));

    }

    @Override
    public int getItemCount() {
        // When the list is empty or failed there is one status row. Otherwise there is one row per
        // image plus a footer while more remain.
        return images.isEmpty() || error != null ? 1 : hasMoreItems ? images.size() + 1 : images.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Set at creation and used both to choose which child views exist and how a click is
         * routed.
         */
        private final int viewType;
        private CustomImageView imageView;
        private ImageLoader.ImageContainer imageRequest;
        private View imageLoadingView;
        private OnImageClickListener clickListener;
        private CustomFontTextView errorText;
        private CustomFontButton retryButton;
        private CustomFontTextView emptyText;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            // Each type looks up only its own views, so the fields of other types stay null. The
            // loading types look up none.
            switch (viewType) {
                case 0:
                    itemView.setClickable(true);
                    itemView.setOnClickListener(this);
                    imageView = (CustomImageView) itemView.findViewById(R.id.img_recipe_image);
                    imageLoadingView = itemView.findViewById(R.id.view_image_loading);
                    break;
                case 4:
                    emptyText = (CustomFontTextView) itemView.findViewById(R.id.txt_empty);
                    break;
                case 5:
                    errorText = (CustomFontTextView) itemView.findViewById(R.id.txt_error);
                    retryButton = (CustomFontButton) itemView.findViewById(R.id.btn_retry);
                    // The retry button routes through onClick with viewType 5.
                    retryButton.setOnClickListener(this);
                    break;
            }

        }

        @Override
        public void onClick(View v) {
            switch (viewType) {
                case 0:
                    // getAdapterPosition is NO_POSITION for a row being removed or not yet laid
                    // out, which has no image to open.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION)
                        clickListener.onImageClick(getAdapterPosition());
                    break;
                case 5:
                    // Reaches onRetry in the adapter, which resets its paging and loads again.
                    clickListener.onRetry();
                    break;
            }

        }

        public void setOnItemClickListener(OnImageClickListener clickListener) {
            this.clickListener = clickListener;
        }

        private interface OnImageClickListener {
            void onImageClick(int index);

            void onRetry();
        }
    }
}
