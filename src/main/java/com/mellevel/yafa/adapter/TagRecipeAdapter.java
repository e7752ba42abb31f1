/*
 * Shows the recipes of one tag in a RecyclerView, fetched 40 at a time through RecipeRequest in
 * the chosen SortType order, which starts as MostLiked. The list always has at least one row: a
 * big loading row while the first page is pending, an empty row, or an error row. Otherwise it
 * shows one row per recipe, plus a footer loading row while the server reports more. loadRecipes
 * is called from the constructor, from setSortType after paging is reset, and from a scroll
 * listener added on attach; each reply appends its recipes and notifies the new rows. Clicking a
 * recipe row starts RecipeActivity with that recipe's id under "RecipeId".
 */
package com.mellevel.yafa.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.RecipeActivity;
import com.mellevel.yafa.enums.SortType;
import com.mellevel.yafa.jsonModel.input.PagedResult;
import com.mellevel.yafa.jsonModel.input.RecipeSum;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.network.VolleySingleton;
import com.mellevel.yafa.severRequest.RecipeRequest;
import com.mellevel.yafa.util.SkippedList;
import com.mellevel.yafa.view.CustomFontTextView;
import com.mellevel.yafa.view.EndlessRecyclerViewScrollListener;

public class TagRecipeAdapter extends RecyclerView.Adapter<TagRecipeAdapter.ViewHolder> {
    private final RecipeRequest recipeRequest;
    private final ImageLoader imageLoader;
    /**
     * Holds only recipes, never the footer or status rows, and is read by adapter position through
     * getSkipped.
     */
    private final SkippedList<RecipeSum> recipes;
    private final Context context;
    private final int tagId;
    private final int pageSize;
    /**
     * Set from each page's isMoreItems. While true, getItemCount adds a footer row and the scroll
     * listener may request another page.
     */
    private boolean hasMoreItems;
    private SortType sortType;
    /**
     * The 1-based page sent with the next request. It advances only when a page comes back with
     * results.
     */
    private int page;
    /**
     * Tells the empty row (type 4) from the big loading row (type 3) once a reply has arrived with
     * no recipes.
     */
    private boolean hasLoaded;
    /**
     * The last position bound, of any view type. Rows further down than this get an entry
     * animation.
     */
    private int lastBoundPosition;
    /**
     * The id of the first recipe on page 1, sent with every later request. It is null until page 1
     * arrives and again after a sort change.
     */
    private Integer firstRecipeId;
    /**
     * When non-null, the whole list renders as the single error row. Only setSortType clears it.
     */
    private RefinedError error;

    public TagRecipeAdapter(int tagId, Context context) {
        this.context = context;
        pageSize = 40;
        this.tagId = tagId;
        page = 1;
        hasLoaded = false;
        recipeRequest = new RecipeRequest();
        imageLoader = VolleySingleton.getInstance().getImageLoader();
        recipes = new SkippedList<>();
        sortType = SortType.MostLiked;
        loadRecipes();
    }

    public void setSortType(SortType sortType) {
        // Choosing the current order again does nothing, so no reload is made.
        if (sortType != this.sortType) {
            // Take the count before clearing, since getItemCount reads recipes. Paging restarts
            // from the big-loading row, so row 0 changes and the rows after it are removed.
            int currentItemCount = getItemCount();
            firstRecipeId = null;
            page = 1;
            recipes.clear();
            hasMoreItems = false;
            hasLoaded = false;
            error = null;
            this.sortType = sortType;
            notifyItemChanged(0);
            // Example: 40 recipes plus a footer give 41 rows, so rows 1 to 40 are removed and only
            // row 0, now the big loading row, stays.
            notifyItemRangeRemoved(1, currentItemCount - 1);
            loadRecipes();
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The page arguments of onLoadMore are ignored, and the adapter's own page field drives
        // the request. An empty list means the first page is pending, empty or failed, so nothing
        // more is asked for.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!recipes.isEmpty() && hasMoreItems)
                    loadRecipes();
            }
        });
    }

    @Override
    public TagRecipeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each holder gets this adapter's listener, so its clicks open this adapter's recipes.
        final ViewHolder.OnItemClickListener listener = new ViewHolder.OnItemClickListener() {
            @Override
            public void onRecipeClick(int index) {
                Intent recipeDetail = new Intent(context, RecipeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("RecipeId", recipes.getSkipped(index).getRecipeId());
                recipeDetail.putExtras(bundle);
                context.startActivity(recipeDetail);
            }
        };
        View view = null;
        // The codes match getItemViewType: 1 recipe, 2 footer loading, 3 big loading, 4 empty, 5
        // error.
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_recipe, parent, false);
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
        // The holder looks up its child views and takes clicks only for type 1.
        ViewHolder holder = new ViewHolder(view, viewType);
        holder.setOnItemClickListener(listener);
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // The order of checks matters: an error outranks everything, and an empty list shows
        // either the empty row or the big loading row. Example: 40 recipes with more remaining
        // give type 1 for positions 0 to 39 and type 2 for position 40.
        if (error != null)
            return 5;
        if (recipes.isEmpty() && hasLoaded)
            return 4;
        if (recipes.isEmpty())
            return 3;
        boolean isLoadingItem = hasMoreItems && position == recipes.size();
        return isLoadingItem ? 2 : 1;
    }

    @Override
    public void onBindViewHolder(final TagRecipeAdapter.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // Only recipe rows bind data. Status and footer rows show their layouts as inflated.
        if (holder.viewType == 1) {
            RecipeSum recipe = recipes.getSkipped(position);
            holder.nameText.setFarsiText(recipe.getRecipeName());
            holder.userText.setFarsiText(recipe.getUsername());
            holder.likesText.setFarsiText(String.valueOf(recipe.getLikes()));
            // A recycled holder may still have a request for the recipe it showed before.
            // Cancelling it keeps that old bitmap from landing on this row.
            if (holder.imageRequest != null)
                holder.imageRequest.cancelRequest();

            if (recipe.getRecipeImageUrl() != null) {
                holder.viewImageLoading.setVisibility(View.VISIBLE);
                holder.imageView.setVisibility(View.GONE);
                // The image is fetched through the shared Volley ImageLoader, which can answer
                // from its cache.
                holder.imageRequest = imageLoader.get(
                        "http://app.recipes.example/WebApplication" + recipe.getRecipeImageUrl(),
                        new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                // Volley calls onResponse at once with isImmediate true and a null
                                // bitmap when the image is not cached. In that case the spinner is
                                // left showing until the real response arrives.
                                if (!isImmediate || response.getBitmap() != null) {
                                    holder.viewImageLoading.setVisibility(View.GONE);
                                    holder.imageView.setVisibility(View.VISIBLE);
                                    // The error branch pads the view, and the holder may be
                                    // reused, so the padding is reset here.
                                    holder.imageView.setPadding(0, 0, 0, 0);
                                    holder.imageView.setImageBitmap(response.getBitmap());
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                holder.viewImageLoading.setVisibility(View.GONE);
                                holder.imageView.setVisibility(View.VISIBLE);
                                int spacing = context.getResources().getDimensionPixelSize(R.dimen.spacing_large);
                                holder.imageView.setPadding(spacing, spacing, spacing, spacing);
                                holder.imageView.setImageResource(R.drawable.warning_sign);
                            }
                        }
                );
            } else {
                holder.viewImageLoading.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageView.setImageResource(R.drawable.food);
            }
            // The animation plays only when binding moves down the list, and never for rows 0 and
            // 1. Example: binding 5 right after 4 plays BounceInRight, and binding 6 after that
            // plays BounceInLeft.
            if (position > lastBoundPosition && position > 1) {
                if (position % 2 == 0)
                    YoYo.with(Techniques.BounceInLeft).duration(800).playOn(holder.itemView);
                else
                    YoYo.with(Techniques.BounceInRight).duration(800).playOn(holder.itemView);
            }
        }
        lastBoundPosition = position;
    }

    @Override
    public void onViewDetachedFromWindow(final TagRecipeAdapter.ViewHolder holder) {
        holder.itemView.clearAnimation();
    }

    @Override
    public int getItemCount() {
        if (recipes.isEmpty())
            return 1;
        else
            return hasMoreItems ? recipes.size() + 1 : recipes.size();
    }

    private void loadRecipes() {
        // A reply for an order the user has since left is dropped, since setSortType has already
        // restarted paging for the new one.
        final SortType requestSortType = sortType;
        // Sends the tag, order, page size, page and anchor id, so later pages are tied to the list
        // that page 1 began.
        recipeRequest.getRecipesOfTag(tagId, sortType, pageSize, page, firstRecipeId,
                new Response.Listener<PagedResult<RecipeSum>>() {
                    @Override
                    public void onResponse(PagedResult<RecipeSum> response) {
                        if (requestSortType != sortType)
                            return;
                        Log.d("VOLLEY", "LOAD");
                        hasLoaded = true;
                        if (!response.getResults().isEmpty()) {
                            if (page == 1)
                                firstRecipeId = response.getResults().get(0).getRecipeId();
                            page++;
                            // The count is captured before addAll. Its last row is the old footer
                            // when one existed, or the single status row when the list was empty.
                            int pos = getItemCount();
                            recipes.addAll(response.getResults());
                            hasMoreItems = response.isMoreItems();
                            // That last row now holds a recipe, so it is rebound.
                            notifyItemChanged(pos - 1);
                            // Example: with 40 recipes on screen plus a footer, pos is 41, and 40
                            // new items with more remaining insert 40 rows.
                            notifyItemRangeInserted(pos, getItemCount() - pos);
                        } else
                            notifyItemChanged(0);
                    }
                }, new ErrorListenerImpl.CustomErrorListener() {
                    @Override
                    public void onError(RefinedError error) {
                        if (requestSortType != sortType)
                            return;
                        // Every row renders as type 5 from getItemViewType, so the list collapses
                        // to the one error row: row 0 changes and the rows after it are removed.
                        int currentItemCount = getItemCount();
                        recipes.clear();
                        TagRecipeAdapter.this.error = error;
                        notifyItemChanged(0);
                        notifyItemRangeRemoved(1, currentItemCount - 1);
                    }
                });
    }


    /**
     * Keeps the view type it was created with. Only type 1 fills its text, image and loading
     * fields, so for other types they stay null.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final int viewType;
        private CustomFontTextView nameText;
        private CustomFontTextView userText;
        private CustomFontTextView likesText;
        private ImageView imageView;
        private OnItemClickListener clickListener;
        /**
         * The Volley request behind the current image, kept so that the next bind can cancel it.
         */
        private ImageLoader.ImageContainer imageRequest;
        public View viewImageLoading;

        ViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            switch (viewType) {
                case 1:
                    nameText = (CustomFontTextView) itemView.findViewById(R.id.txt_recipe_name);
                    userText = (CustomFontTextView) itemView.findViewById(R.id.txt_username);
                    likesText = (CustomFontTextView) itemView.findViewById(R.id.txt_likes);
                    imageView = (ImageView) itemView.findViewById(R.id.img_recipe_image);
                    viewImageLoading = itemView.findViewById(R.id.view_image_loading);
                    itemView.setClickable(true);
                    itemView.setOnClickListener(this);
                    break;
            }
        }

        public interface OnItemClickListener {
            void onRecipeClick(int index);
        }

        public void setOnItemClickListener(OnItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View v) {
            switch (viewType) {
                case 1:
                    // Passes the holder's current adapter position, which the listener turns into
                    // a recipe through getSkipped.
                    clickListener.onRecipeClick(getAdapterPosition());
            }
        }
    }
}
