/*
 * Feeds a RecyclerView with trending recipe image summaries fetched page by page. The constructor
 * requests page 1 and installs a click listener that every ViewHolder shares through a static
 * field: an image click opens ImageDetailDialogFragment with that image's id, and the error row's
 * retry calls reloadItems. A scroll listener added on attach asks for further pages while the
 * server reports more. getItemViewType and getItemCount derive the rows from images, hasMoreItems,
 * initialLoadDone and lastError, so each callback changes that state and then notifies ranges
 * worked out from a count taken before the change.
 */
package com.mellevel.yafa.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.mellevel.yafa.R;
import com.mellevel.yafa.fragment.ImageDetailDialogFragment;
import com.mellevel.yafa.helper.TimePeriodCalculator;
import com.mellevel.yafa.jsonModel.input.PagedResult;
import com.mellevel.yafa.jsonModel.input.RecipeImageSum;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.network.VolleySingleton;
import com.mellevel.yafa.severRequest.RecipeImageRequest;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomFontTextView;
import com.mellevel.yafa.view.EndlessRecyclerViewScrollListener;

import java.util.ArrayList;
import java.util.List;

public class RecipeImageSumAdapter extends RecyclerView.Adapter<RecipeImageSumAdapter.ViewHolder> {
    /**
     * View type of an image row; the other types are plain numbers listed above getItemViewType.
     */
    public static final int TYPE_IMAGE = 0;
    private final Activity activity;
    private final int pageSize;
    private final ImageLoader imageLoader;
    private final RecipeImageRequest recipeImageRequest;
    private final ErrorDescriptor errorDescriptor;
    /**
     * Loaded image summaries; with no header rows, list index and adapter position coincide.
     */
    private final List<RecipeImageSum> images;
    /**
     * Id of the first image on page 1, passed with each later page request; null until then and
     * again after reloadItems.
     */
    private Integer anchorImageId;
    private boolean hasMoreItems;
    /**
     * False shows the big loading row for an empty list; true after any successful response shows
     * the empty row instead.
     */
    private boolean initialLoadDone;
    private int pageNumber;
    /**
     * Non-null after a failed page request; while set, the list is one error row until reloadItems
     * clears it.
     */
    private RefinedError lastError;

    public RecipeImageSumAdapter(final Activity context) {
        activity = context;
        pageSize = 30;
        pageNumber = 1;
        initialLoadDone = false;
        recipeImageRequest = new RecipeImageRequest();
        errorDescriptor = new ErrorDescriptor(activity);
        imageLoader = VolleySingleton.getInstance().getImageLoader();
        images = new ArrayList<>();

        loadImages();

        ViewHolder.setOnItemClickListener(new ViewHolder.OnItemClickListener() {
            @Override
            public void onImageClick(int pos) {
                FragmentManager fm = context.getFragmentManager();
                // pos indexes images directly because image rows begin at position 0.
                ImageDetailDialogFragment fragment = ImageDetailDialogFragment.newInstance(images.get(pos).getImageId());
                fragment.show(fm, "ImageDetailDialog");
            }

            @Override
            public void onRetryClick() {
                reloadItems();
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Page and count arguments are ignored; the empty check leaves the first page to
                // the constructor or reloadItems, and fetching stops when the server reports no
                // more.
                if (!images.isEmpty() && hasMoreItems)
                    loadImages();
            }
        });
    }

    @Override
    public RecipeImageSumAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        // Values follow the table above getItemViewType; ViewHolder looks up child views only for
        // TYPE_IMAGE and 4.
        switch (viewType) {
            case TYPE_IMAGE:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_sum, parent, false);
                break;
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
                break;
            case 2:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_big_loading, parent, false);
                break;
            case 3:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_empty, parent, false);
                break;
            case 4:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_error, parent, false);
                break;
        }

        return new ViewHolder(v, viewType);
    }

    /**
     * Resets paging and refetches page 1; the count is read before clearing so every old row past
     * the placeholder's row 0 is reported removed.
     */
    public void reloadItems() {
        int previousCount = getItemCount();
        images.clear();
        anchorImageId = null;
        pageNumber = 1;
        hasMoreItems = false;
        initialLoadDone = false;
        lastError = null;
        notifyItemChanged(0);
        // E.g. 31 rows before: the count drops to 1, row 0 becomes the big loading row and rows 1
        // to 30 are removed; from a single placeholder the range is empty.
        notifyItemRangeRemoved(getItemCount(), previousCount - getItemCount());

        loadImages();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        if (holder.viewType == TYPE_IMAGE) {
            // Image rows come first, so the position indexes images directly.
            RecipeImageSum image = images.get(position);

            // A recycled holder may still have a load pending for its previous image; cancelling
            // keeps that image off this row.
            if (holder.imageRequest != null)
                holder.imageRequest.cancelRequest();
            if (image.getImageUrl() != null) {
                holder.imageLoadingView.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                holder.imageRequest = imageLoader.get("http://app.recipes.example/RecipeWebApplication" + image.getImageUrl(), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // Volley's ImageLoader answers at once with isImmediate true; a null
                        // bitmap then means a cache miss with a second callback to come, so the
                        // loading view stays.
                        if (isImmediate && response.getBitmap() == null)
                            return;

                        holder.imageLoadingView.setVisibility(View.GONE);
                        holder.imageView.setVisibility(View.VISIBLE);
                        holder.imageView.setImageBitmap(response.getBitmap());
                        // Clears the inset the error branch may have left on a recycled holder.
                        holder.imageView.setPadding(0, 0, 0, 0);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        holder.imageLoadingView.setVisibility(View.GONE);
                        holder.imageView.setVisibility(View.VISIBLE);
                        // The warning icon is inset by spacing_large on every side.
                        int margin = activity.getResources().getDimensionPixelSize(R.dimen.spacing_large);
                        holder.imageView.setPadding(margin, margin, margin, margin);
                        holder.imageView.setImageResource(R.drawable.warning_sign);
                    }
                });
            } else {
                // An image summary without a URL shows the default food drawable.
                holder.imageLoadingView.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageView.setImageResource(R.drawable.food);
            }
            holder.likesText.setFarsiText(String.valueOf(image.getLikes()));
            holder.timeText.setFarsiText(TimePeriodCalculator.CalculatePeriod(image.getPostTime()));
            holder.usernameText.setFarsiText(image.getUsername());
        } else if (holder.viewType == 4) {
            // Error rows show the text ErrorDescriptor gives for lastError.
            holder.errorText.setText(errorDescriptor.getNetError(lastError));
        }
    }

    private void loadImages() {
        // Requests the page at pageNumber with pageSize items and anchorImageId.
        recipeImageRequest.getTrendingRecipeImages(pageSize, pageNumber, anchorImageId, new Response.Listener<PagedResult<RecipeImageSum>>() {
            @Override
            public void onResponse(PagedResult<RecipeImageSum> response) {
                // Any successful response ends the first-load state, so an empty first page turns
                // row 0 into the empty row through the else branch.
                initialLoadDone = true;
                if (!response.getResults().isEmpty()) {
                    // The anchor comes from page 1 only, and stays null if that page is empty.
                    if (pageNumber == 1)
                        anchorImageId = response.getResults().get(0).getImageId();
                    pageNumber++;
                    // Counted before adding: the old last row (loading row or placeholder) is
                    // reused and the insert begins right after it.
                    int lastItemCount = getItemCount();
                    images.addAll(response.getResults());
                    hasMoreItems = response.isMoreItems();
                    // E.g. 30 images with more pages: 31 rows with loading row 30; 30 more give 61
                    // rows, row 30 rebinds as an image and rows 31 to 60 are inserted.
                    notifyItemChanged(lastItemCount - 1);
                    notifyItemRangeInserted(lastItemCount, getItemCount() - lastItemCount);
                } else {
                    // An empty page adds nothing; row 0 rebinds so an empty list moves from the
                    // big loading row to the empty row.
                    notifyItemChanged(0);
                }
            }
        }, new ErrorListenerImpl.CustomErrorListener() {
            @Override
            public void onError(RefinedError error) {
                // E.g. 61 rows before the error: the count becomes 1 and rows 1 to 60 are removed.
                int lastItemCount = getItemCount();
                lastError = error;
                notifyItemChanged(0);
                // With lastError set getItemCount is one, the error row; the rows after it are
                // removed.
                notifyItemRangeRemoved(getItemCount(), lastItemCount - getItemCount());
            }
        });
    }

    // 0 image, 1 loading more, 2 first load, 3 empty list, 4 error
    @Override
    public int getItemViewType(int position) {
        // Order matters: error beats empty, and empty beats any position check.
        if (lastError != null)
            return 4;
        if (images.isEmpty() && initialLoadDone)
            return 3;
        if (images.isEmpty())
            return 2;
        // The loading row sits just past the last image while more pages remain; e.g. 30 images
        // put it at position 30.
        if (hasMoreItems && position == images.size()) {
            return 1;
        }
        return TYPE_IMAGE;
    }

    @Override
    public int getItemCount() {
        // One placeholder row when empty or after an error, else images plus one loading row while
        // more pages remain, e.g. 30 images with more: 31.
        return images.isEmpty() || lastError != null ? 1 : hasMoreItems ? images.size() + 1 : images.size();
    }

    /**
     * Holds the child views of one row; only image rows and error rows look up views, and other
     * types keep null fields.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Pending image load, kept so the next bind of this holder can cancel it.
         */
        ImageLoader.ImageContainer imageRequest;
        private final int viewType;
        private CustomFontTextView usernameText;
        private CustomFontTextView timeText;
        private CustomFontTextView likesText;
        private ImageView imageView;
        private View imageLoadingView;
        private CustomFontTextView errorText;
        private CustomFontButton retryButton;
        /**
         * Shared by all holders of this class and replaced by each RecipeImageSumAdapter
         * constructor.
         */
        private static OnItemClickListener clickListener;

        public ViewHolder(View v, int viewType) {
            super(v);
            this.viewType = viewType;
            if (viewType == TYPE_IMAGE) {
                usernameText = (CustomFontTextView) v.findViewById(R.id.txt_username);
                timeText = (CustomFontTextView) v.findViewById(R.id.txt_time);
                likesText = (CustomFontTextView) v.findViewById(R.id.txt_likes);
                imageView = (ImageView) v.findViewById(R.id.img_recipe_image);
                imageLoadingView = v.findViewById(R.id.view_image_loading);
                // The whole image row opens the detail dialog; for errors, only the retry button
                // registers this holder.
                v.setClickable(true);
                v.setOnClickListener(this);
            } else if (viewType == 4) {
                errorText = (CustomFontTextView) v.findViewById(R.id.txt_error);
                retryButton = (CustomFontButton) v.findViewById(R.id.btn_retry);
                retryButton.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            switch (viewType) {
                case TYPE_IMAGE:
                    // The adapter position is read at click time and used as the index into
                    // images.
                    clickListener.onImageClick(getAdapterPosition());
                    break;
                case 4:
                    clickListener.onRetryClick();
                    break;
            }
        }

        public static void setOnItemClickListener(OnItemClickListener clickListener) {
            ViewHolder.clickListener = clickListener;
        }

        public interface OnItemClickListener {
            void onImageClick(int position);

            void onRetryClick();
        }
    }
}
