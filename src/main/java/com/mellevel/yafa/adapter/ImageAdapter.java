/*
 * Pages one recipe's images from the server into a RecyclerView, 40 per request, and maps the
 * adapter's state onto rows. loadImages sends the current page and, after the first page, the id
 * of the first image received. Its success listener appends the results, advances the page and
 * records whether more exist, while its error listener collapses the list to one error row.
 * getItemCount and getItemViewType both read the same fields, so each state change is followed by
 * notify calls based on the row count taken before the change. A scroll listener asks for further
 * pages, and the error row's retry resets everything and starts again from page 1.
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
import com.mellevel.yafa.severRequest.RecipeImageRequest;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomFontTextView;
import com.mellevel.yafa.view.CustomImageView;
import com.mellevel.yafa.view.EndlessRecyclerViewScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one recipe's images in pages of 40, with a single placeholder row (loading or empty)
 * whenever the list is empty, a single error row after an error, and a trailing loading row while
 * more pages exist.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

    /**
     * Images received so far, in arrival order; the image row at position i shows images.get(i).
     */
    private final List<Image> images;
    private final Activity activity;
    private final ErrorDescriptor errorDescriptor;
    private final ImageLoader imageLoader;
    private final int pageSize;
    /**
     * Next page to request. It starts at 1 and only a non-empty response advances it, so a request
     * that returns nothing leaves it unchanged.
     */
    private int page;
    /**
     * moreItemsAvailable adds the trailing loading row and allows loading on scroll;
     * responseReceived tells the empty row from the first big loading row while images is empty.
     */
    private boolean moreItemsAvailable, responseReceived;
    private final int recipeId;
    private final RecipeImageRequest recipeImageRequest;
    /**
     * Id of the first image of page 1, sent with every later request; null before that response
     * and again after a retry.
     */
    private Integer firstImageId;
    /**
     * When set, the whole list collapses to the error row; only a retry clears it.
     */
    private RefinedError error;

    public ImageAdapter(final Activity context, int recipeId) {
        activity = context;
        images = new ArrayList<>();
        page = 1;
        responseReceived = false;
        errorDescriptor = new ErrorDescriptor(context);
        imageLoader = VolleySingleton.getInstance().getImageLoader();
        recipeImageRequest = new RecipeImageRequest();
        this.recipeId = recipeId;
        pageSize = 40;
        // The listener goes into a static field of ViewHolder, so it serves every holder of that
        // class, including holders created for another ImageAdapter, and the adapter constructed
        // last supplies it.
        ViewHolder.setOnItemClickListener(new ViewHolder.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // position is the holder's adapter position, and the image row at that position
                // shows images.get(position), so its id opens the detail dialog.
                ImageDetailDialogFragment dialogFragment = ImageDetailDialogFragment.newInstance(images.get(position).getImageId());
                dialogFragment.show(context.getFragmentManager(), "ImageDetailDialog");
            }

            @Override
            public void onRetry() {
                // Taken before the reset because afterwards the count drops to 1; with 41 rows, 40
                // rows are removed starting at row 1.
                int itemCount = getItemCount();
                images.clear();
                firstImageId = null;
                page = 1;
                moreItemsAvailable = false;
                responseReceived = false;
                error = null;
                // Row 0 changes type (to the big loading row) and the rest are removed.
                notifyItemChanged(0);
                notifyItemRangeRemoved(getItemCount(), itemCount - getItemCount());
                loadImages();
            }
        });
        // The first page is requested as soon as the adapter exists, before it is attached to any
        // RecyclerView.
        loadImages();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The callback's own page and count arguments are ignored; the adapter's page field
        // decides what is fetched.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                // An empty list means the first response is pending or came back empty, so
                // scrolling requests nothing then.
                if (!images.isEmpty() && moreItemsAvailable)
                    loadImages();
            }
        });
    }

    @Override
    public int getItemViewType(int position) {

        // Error wins over every other state and is shown only in row 0, since getItemCount returns
        // 1 while there is an error.
        if (error != null) {
            return 5;
        } else {
            // Types 3 and 4 only occur with an empty list, where getItemCount gives one row. Type
            // 2 only occurs one past the last image: with 40 images and more pending, rows 0 to 39
            // are images and row 40 is the loading row.
            int size = images.size();
            if (size == 0 && responseReceived)
                return 4;
            else if (size == 0)
                return 3;
            else if (moreItemsAvailable && position == images.size())
                return 2;
            else
                return TYPE_IMAGE;
        }
    }

    @Override
    public ImageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // Each type that getItemViewType returns gets its own layout; TYPE_IMAGE is 0 and the
        // placeholder types are the literals 2 to 5.
        switch (viewType) {
            case TYPE_IMAGE:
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
        return new ViewHolder(view, viewType);
    }

    private void loadImages() {

        // firstImageId is null for page 1 and afterwards holds the first image of page 1 for every
        // later page.
        recipeImageRequest.getImagesOfRecipe(recipeId, pageSize, page, firstImageId,
                new Response.Listener<PagedResult<Image>>() {
                    @Override
                    public void onResponse(PagedResult<Image> response) {

                        responseReceived = true;
                        if (!response.getResults().isEmpty()) {
                            // Only the first page fixes firstImageId; later pages reuse it.
                            if (page == 1) {
                                firstImageId = response.getResults().get(0).getImageId();
                            }
                            // On the first page getItemCount below is 1 (the big loading row);
                            // with 40 results and more pending, row 0 is changed and rows 1 to 40
                            // are inserted, row 40 being the new loading row.
                            page++;
                            // Taken before addAll: with 40 images plus a loading row, size is 41.
                            int size = getItemCount();
                            images.addAll(response.getResults());
                            // Must be set before the notify calls, because getItemCount and
                            // getItemViewType read it to decide whether a loading row follows the
                            // images.
                            moreItemsAvailable = response.isMoreItems();
                            // The old last row (the big loading row on the first page, else the
                            // loading row) now shows an image.
                            notifyItemChanged(size - 1);
                            // With size 41, 40 new results and more pending, rows 41 to 80 are
                            // inserted.
                            notifyItemRangeInserted(size, getItemCount() - size);
                        } else {
                            // With no images yet, this rebinds row 0, which is now the empty row
                            // because responseReceived is true.
                            notifyItemChanged(0);
                        }
                    }
                }, new ErrorListenerImpl.CustomErrorListener() {
                    @Override
                    public void onError(RefinedError errorDetail) {
                        // Counted before error is set, because setting it forces the count to 1.
                        int itemCount = getItemCount();
                        error = errorDetail;
                        // The error leaves one row: row 0 shows it and the rows after it are
                        // removed. The images stay in the list until a retry clears them.
                        notifyItemChanged(0);
                        notifyItemRangeRemoved(getItemCount(), itemCount - getItemCount());
                    }
                });
    }

    @Override
    public void onBindViewHolder(final ImageAdapter.ViewHolder holder, int position) {
        if (holder.viewType == TYPE_IMAGE) {
            final Image image = images.get(position);

            // A recycled holder may still have a load running for its previous image; cancelling
            // it keeps that image out of this row.
            if (holder.imageRequest != null) {
                holder.imageRequest.cancelRequest();
            }
            // The loading view stays visible until the bitmap arrives.
            holder.loadingView.setVisibility(View.VISIBLE);
            holder.imageView.setVisibility(View.GONE);
            final String url = "http://app.example/WebApplication" + image.getImageUrl();
            // The container is kept on the holder so the next bind can cancel it.
            holder.imageRequest = imageLoader.get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley's ImageLoader calls onResponse at once with isImmediate true and a
                    // null bitmap when the image is not cached; that call is skipped so the
                    // loading view stays until the real response.
                    if (!isImmediate || response.getBitmap() != null) {
                        holder.loadingView.setVisibility(View.GONE);
                        holder.imageView.setVisibility(View.VISIBLE);
                        holder.imageView.setImageBitmap(response.getBitmap());
                        // Clears any padding that an earlier failed load left on this recycled
                        // view.
                        holder.imageView.setPadding(0, 0, 0, 0);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    holder.loadingView.setVisibility(View.GONE);
                    holder.imageView.setVisibility(View.VISIBLE);
                    // A failed load shows the warning drawable, inset on every side by the large
                    // spacing.
                    int padding = activity.getResources().getDimensionPixelSize(R.dimen.spacing_large);
                    holder.imageView.setPadding(padding, padding, padding, padding);
                    holder.imageView.setImageResource(R.drawable.warning_sign);
                }
            });
        } else if (holder.viewType == 5) {
            // The error row takes its message from the current error.
            holder.errorText.setText(errorDescriptor.getNetError(error));
        }
    }

    @Override
    public int getItemCount() {

        // Never zero: an empty list still occupies one row for the loading or empty view, and an
        // error leaves one row for the error view.
        if (images.isEmpty() || error != null)
            return 1;
        else if (moreItemsAvailable)
            return images.size() + 1;

        // With more pages pending, one loading row follows the images (40 images give 41 rows);
        // without more pages, the rows are exactly the images.
        return images.size();
    }

    /**
     * Finds only the views its type needs: image rows get the picture and loading views, error
     * rows get the text and retry button, and the other types leave every view field null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private CustomImageView imageView;
        private View loadingView;
        private CustomFontButton retryButton;
        private CustomFontTextView errorText;
        /**
         * Load for the image currently bound to this holder, cancelled when the holder is bound
         * again.
         */
        private ImageLoader.ImageContainer imageRequest;
        /**
         * Static, so one listener is shared by all holders.
         */
        private static OnItemClickListener onItemClickListener;
        private final int viewType;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            switch (viewType) {
                case TYPE_IMAGE:
                    itemView.setClickable(true);
                    itemView.setOnClickListener(this);
                    imageView = (CustomImageView) itemView.findViewById(R.id.img_recipe_image);
                    loadingView = itemView.findViewById(R.id.view_image_loading);
                    break;
                case 5:
                    errorText = (CustomFontTextView) itemView.findViewById(R.id.txt_error);
                    retryButton = (CustomFontButton) itemView.findViewById(R.id.btn_retry);
                    retryButton.setOnClickListener(this);
                    break;
            }
        }

        public static void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            ViewHolder.onItemClickListener = onItemClickListener;
        }

        @Override
        public void onClick(View v) {
            // Only image rows and the error row react: an image row reports its adapter position,
            // and the error row asks for a retry.
            switch (viewType) {
                case TYPE_IMAGE:
                    onItemClickListener.onItemClick(getAdapterPosition());
                    break;
                case 5:
                    onItemClickListener.onRetry();
                    break;
            }
        }

        private interface OnItemClickListener {
            void onItemClick(int position);

            void onRetry();
        }
    }

    /**
     * View type for image rows; the placeholder types use the literals 2 to 5.
     */
    public static final int TYPE_IMAGE = 0;
}
