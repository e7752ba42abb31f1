/*
 * Drives a RecyclerView feed that fetches recipe summaries page by page and shows a row of special
 * tags, fetched once in the constructor, ahead of them. The constructor starts both requests and
 * installs a click listener that every ViewHolder shares through a static field. The scroll
 * listener added on attach asks for further pages while the server reports more. getItemViewType
 * and getItemCount derive every row from shared state (recipes, specialTags, hasMoreItems,
 * initialLoadDone and lastError). Each network callback therefore changes that state first and
 * then notifies ranges worked out from a count taken before the change; reloadItems resets the
 * state and is also what the error row's retry button calls.
 */
package com.mellevel.yafa.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.RecipeActivity;
import com.mellevel.yafa.helper.TimePeriodCalculator;
import com.mellevel.yafa.jsonModel.input.PagedResult;
import com.mellevel.yafa.jsonModel.input.RecipeSum;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.jsonModel.input.SpecialTag;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.network.VolleySingleton;
import com.mellevel.yafa.severRequest.RecipeRequest;
import com.mellevel.yafa.severRequest.TagRequest;
import com.mellevel.yafa.util.SkippedList;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomFontTextView;
import com.mellevel.yafa.view.EndlessRecyclerViewScrollListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged recipe feed shown after a row of special tags. Adapter positions run tags first, then
 * recipes, then an optional loading row; a single placeholder row (first load or empty) stands
 * in when nothing is loaded, and a single error row after an error.
 */
public class RecipeAdapter extends RecyclerView.Adapter<RecipeAdapter.ViewHolder> {
    /**
     * Used to start RecipeActivity, to build the ErrorDescriptor and to read the error padding
     * dimension.
     */
    private final Activity activity;
    private final int pageSize;
    private final RecipeRequest recipeRequest;
    private final ErrorDescriptor errorDescriptor;
    private final ImageLoader imageLoader;
    /**
     * Recipe summaries in load order; its skip number is set to the tag count when tags arrive,
     * and recipe rows and recipe clicks read it by adapter position through getSkipped.
     */
    private final SkippedList<RecipeSum> recipes;
    /**
     * Next page to request; it starts at 1 and advances only after a non-empty page.
     */
    private int pageNumber;
    /**
     * Id of the first recipe on page 1, passed with each later page request; null until a
     * non-empty first page and again after reloadItems.
     */
    private Integer anchorRecipeId;
    /**
     * Copied from the server's isMoreItems; while true, getItemCount adds a trailing loading row
     * and the scroll listener may fetch.
     */
    private boolean hasMoreItems;
    private List<SpecialTag> specialTags = new ArrayList<>();
    /**
     * Chooses between the two placeholders for an empty list: false gives the big loading row, and
     * true after any successful response gives the empty row.
     */
    private boolean initialLoadDone;
    /**
     * Non-null after a failed page request; it overrides all other state, so the list is a single
     * error row until reloadItems clears it.
     */
    private RefinedError lastError;
    /**
     * Position bound most recently, compared in onBindViewHolder to decide whether a recipe row
     * bounces in.
     */
    private int lastBoundPosition;

    public RecipeAdapter(Activity activity) {
        this.activity = activity;
        pageSize = 40;
        pageNumber = 1;
        initialLoadDone = false;
        recipeRequest = new RecipeRequest();
        errorDescriptor = new ErrorDescriptor(this.activity);
        imageLoader = VolleySingleton.getInstance().getImageLoader();
        recipes = new SkippedList<>();
        // The listener lives in a static field of ViewHolder, so each new RecipeAdapter replaces
        // it for the holders of all instances.
        ViewHolder.setOnItemClickListener(new ViewHolder.OnItemClickListener() {
            @Override
            public void onRecipeClick(int pos) {
                Intent intent = new Intent(RecipeAdapter.this.activity, RecipeActivity.class);
                // pos is the holder's adapter position and goes through getSkipped, the same
                // lookup onBindViewHolder uses for recipe rows.
                intent.putExtra("RecipeId", recipes.getSkipped(pos).getRecipeId());
                RecipeAdapter.this.activity.startActivity(intent);
            }

            @Override
            public void onTagClick(int pos) {

            }

            @Override
            public void onRetryClick() {
                reloadItems();
            }
        });

        // Tags may arrive after recipes; the skip count is set only then. Each old row now shows
        // another item (tags come first), so all of them change and the rest are inserted after
        // them, which keeps the list's top, the first tag, in view.
        TagRequest tagRequest = new TagRequest();
        tagRequest.getSpecialTags(new Response.Listener<List<SpecialTag>>() {
            @Override
            public void onResponse(List<SpecialTag> response) {
                // E.g. 40 recipes with more pages and no tags give 41 rows; once 5 tags arrive the
                // count is 46, so rows 0 to 40 are changed and 5 rows are inserted at 41.
                int lastItemCount = getItemCount();
                specialTags = response;
                recipes.setSkipNum(response.size());
                notifyItemRangeChanged(0, lastItemCount);
                notifyItemRangeInserted(lastItemCount, getItemCount() - lastItemCount);
            }
        }, new ErrorListenerImpl.CustomErrorListener() {
            @Override
            public void onError(RefinedError error) {
            }
        });

        loadRecipes();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The page and count arguments are ignored; paging follows pageNumber. The empty
                // check keeps the first page to the constructor or reloadItems, and fetching stops
                // once the server reports no more items.
                if (!recipes.isEmpty() && hasMoreItems)
                    loadRecipes();
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        // Values follow the table above getItemViewType; ViewHolder looks up child views only for
        // types 0, 1 and 5.
        switch (viewType) {
            case 0:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_special_tag, parent, false);
                break;
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_recipe, parent, false);
                break;
            case 2:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
                break;
            case 3:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_big_loading, parent, false);
                break;
            case 4:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_empty, parent, false);
                break;
            case 5:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_error, parent, false);
                break;
        }

        return new ViewHolder(v, viewType);
    }

    // 0 special tag, 1 recipe, 2 loading more, 3 first load, 4 empty list, 5 error
    @Override
    public int getItemViewType(int position) {
        int type;
        // Checked first, so an error hides tags and recipes alike.
        if (lastError != null) {
            return 5;
        }

        int itemCount = recipes.size() + specialTags.size();
        // With nothing loaded, the single row is the empty row after a response and the big
        // loading row before one.
        if (itemCount == 0 && initialLoadDone)
            return 4;
        if (itemCount == 0)
            return 3;
        if (position < specialTags.size())
            type = 0;
        else {
            // E.g. 5 tags and 40 recipes with more pages: positions 0 to 4 are tags, 5 to 44
            // recipes and 45 the loading row.
            type = position == recipes.size() + specialTags.size() && hasMoreItems ? 2 : 1;
        }
        return type;
    }

    @Override
    public int getItemCount() {
        // E.g. 5 tags and 40 recipes with more pages give 46; no items, or an error, give 1.
        int count = recipes.size() + specialTags.size();
        // An error leaves the single error row.
        if (count == 0 || lastError != null)
            count = 1;
        else if (hasMoreItems)
            count++;

        return count;
    }

    /**
     * Resets paging to page 1 and refetches. The count is taken before clearing; row 0 is kept and
     * the rows past the new count are removed, or, after an error, the tag rows past row 0 are
     * inserted.
     */
    public void reloadItems() {
        int previousCount = getItemCount();
        recipes.clear();
        anchorRecipeId = null;
        pageNumber = 1;
        hasMoreItems = false;
        initialLoadDone = false;
        lastError = null;
        // With no error and initialLoadDone false, row 0 now binds as a tag or as the big loading
        // row.
        notifyItemChanged(0);
        // E.g. 46 rows and 5 tags before: the new count is 5, so rows 5 to 45 are removed. After
        // an error the old count is 1, and with 5 tags rows 1 to 4 are inserted.
        if (previousCount > getItemCount())
            notifyItemRangeRemoved(getItemCount(), previousCount - getItemCount());
        else
            notifyItemRangeInserted(previousCount, getItemCount() - previousCount);

        loadRecipes();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        if (holder.viewType == 1) {
            final RecipeSum recipe = recipes.getSkipped(position);
            // A recycled holder may still have a load pending for the recipe it showed before;
            // cancelling it stops that older image from landing on this row.
            if (holder.imageRequest != null)
                holder.imageRequest.cancelRequest();
            if (recipe.getRecipeImageUrl() != null) {
                // The loading view stands in for the image until a bitmap or an error arrives.
                holder.imageLoadingView.setVisibility(View.VISIBLE);
                holder.recipeImage.setVisibility(View.GONE);
                holder.imageRequest = imageLoader.get("http://app.recipes.example/RecipeWebApplication" + recipe.getRecipeImageUrl(), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // Volley's ImageLoader answers at once with isImmediate true; a null
                        // bitmap then means a cache miss with a second callback still to come, so
                        // the loading view stays.
                        if (isImmediate && response.getBitmap() == null)
                            return;

                        holder.imageLoadingView.setVisibility(View.GONE);
                        holder.recipeImage.setVisibility(View.VISIBLE);
                        holder.recipeImage.setImageBitmap(response.getBitmap());
                        // Resets the padding the error branch may have left on a recycled holder.
                        holder.recipeImage.setPadding(0, 0, 0, 0);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        holder.imageLoadingView.setVisibility(View.GONE);
                        holder.recipeImage.setVisibility(View.VISIBLE);
                        holder.recipeImage.setImageResource(R.drawable.warning_sign);
                        // The warning icon is inset by spacing_large on every side, unlike a
                        // loaded photo.
                        int margin = activity.getResources().getDimensionPixelSize(R.dimen.spacing_large);
                        holder.recipeImage.setPadding(margin, margin, margin, margin);
                    }
                });
            } else {
                // A recipe without an image URL shows the default food drawable and no loading
                // view.
                holder.imageLoadingView.setVisibility(View.GONE);
                holder.recipeImage.setVisibility(View.VISIBLE);
                holder.recipeImage.setImageResource(R.drawable.food);
            }

            holder.timeText.setFarsiText(TimePeriodCalculator.CalculatePeriod(recipe.getPostTime()));
            holder.recipeNameText.setFarsiText(recipe.getRecipeName());
            holder.usernameText.setFarsiText(recipe.getUsername());
            holder.likesText.setFarsiText(String.valueOf(recipe.getLikes()));
            // Joins the recipe's tags with the separator after each tag but the last, so three
            // tags give two separators and none at the end.
            String tags = "";
            for (int i = 0; i < recipe.getTags().size(); i++) {
                String tag = recipe.getTags().get(i);
                tags += i == recipe.getTags().size() - 1 ? tag : tag + "\u060c ";
            }
            holder.tagsText.setFarsiText(tags);
            // Bounces only rows bound past the previous bind, as when scrolling down, and never
            // positions 0 or 1; lastBoundPosition is updated below for every view type.
            if (position > lastBoundPosition && position > 1)
                YoYo.with(Techniques.BounceInUp).duration(500).playOn(holder.itemView);
        } else if (holder.viewType == 0) {
            // Tag rows fill positions below specialTags.size(), so the position indexes the tag
            // list directly.
            SpecialTag specialTag = specialTags.get(position);

            holder.tagNameText.setFarsiText(specialTag.getName());
            // NetworkImageView requests its image through the shared loader itself, so no
            // container is kept or cancelled here.
            holder.tagImage.setImageUrl("http://app.recipes.example/RecipeWebApplication" + specialTag.getPictureUrl(), imageLoader);
        } else if (holder.viewType == 5) {
            holder.errorText.setText(errorDescriptor.getNetError(lastError));
        }

        lastBoundPosition = position;
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        holder.itemView.clearAnimation();
    }

    private void loadRecipes() {
        // Requests the page at pageNumber with pageSize items and anchorRecipeId; both callbacks
        // change adapter state and then notify.
        recipeRequest.getRecipesSums(pageSize, pageNumber, anchorRecipeId, new Response.Listener<PagedResult<RecipeSum>>() {
            @Override
            public void onResponse(PagedResult<RecipeSum> response) {
                Log.d("VOLLEY", "LOAD");
                // Any successful response ends the first-load state, so an empty first page turns
                // row 0 into the empty row through the else branch below.
                initialLoadDone = true;
                if (!response.getResults().isEmpty()) {
                    // The anchor is taken only from page 1, and stays null if that page is empty.
                    if (pageNumber == 1)
                        anchorRecipeId = response.getResults().get(0).getRecipeId();
                    pageNumber++;
                    // Counted before adding: the old last row (loading row or placeholder) is
                    // reused and the insert starts right after it.
                    int lastItemCount = getItemCount();
                    recipes.addAll(response.getResults());
                    hasMoreItems = response.isMoreItems();
                    // E.g. 5 tags and 40 recipes with more pages: 46 rows with loading row 45; 40
                    // more give 86 rows, row 45 rebinds as a recipe and rows 46 to 85 are
                    // inserted.
                    notifyItemChanged(lastItemCount - 1);
                    notifyItemRangeInserted(lastItemCount, getItemCount() - lastItemCount);
                } else {
                    // An empty page adds nothing; row 0 rebinds so a list that is still empty
                    // moves from the big loading row to the empty row.
                    notifyItemChanged(0);
                }
            }
        }, new ErrorListenerImpl.CustomErrorListener() {
            @Override
            public void onError(RefinedError error) {
                // E.g. 46 rows before the error: row 0 becomes the error row and rows 1 to 45 are
                // removed.
                int lastItemCount = getItemCount();
                lastError = error;
                // Error leaves one row; row 0 shows it and all old rows after it are removed.
                notifyItemChanged(0);
                notifyItemRangeRemoved(getItemCount(), lastItemCount - getItemCount());
            }
        });
    }

    /**
     * Holds the child views of one row; only the fields for its viewType are looked up, and the
     * rest stay null.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Shared by all holders of this class and set in the RecipeAdapter constructor.
         */
        private static OnItemClickListener clickListener;
        private final int viewType;
        /**
         * Pending recipe-image load, kept so the next bind of this holder can cancel it.
         */
        ImageLoader.ImageContainer imageRequest;
        private CustomFontTextView tagsText;
        private CustomFontTextView recipeNameText;
        private CustomFontTextView usernameText;
        private CustomFontTextView likesText;
        private ImageView recipeImage;
        private View imageLoadingView;
        private CustomFontTextView timeText;
        private NetworkImageView tagImage;
        private CustomFontTextView tagNameText;
        private CustomFontTextView errorText;
        private CustomFontButton retryButton;

        ViewHolder(View v, int viewType) {
            super(v);
            this.viewType = viewType;
            switch (viewType) {
                case 0:
                    tagNameText = (CustomFontTextView) v.findViewById(R.id.txt_tag_name);
                    tagImage = (NetworkImageView) v.findViewById(R.id.img_net_tag_image);
                    break;
                case 1:
                    tagsText = (CustomFontTextView) v.findViewById(R.id.txt_recipe_tags);
                    recipeNameText = (CustomFontTextView) v.findViewById(R.id.txt_recipe_name);
                    usernameText = (CustomFontTextView) v.findViewById(R.id.txt_username);
                    likesText = (CustomFontTextView) v.findViewById(R.id.txt_likes);
                    recipeImage = (ImageView) v.findViewById(R.id.img_recipe_image);
                    imageLoadingView = v.findViewById(R.id.view_image_loading);
                    timeText = (CustomFontTextView) v.findViewById(R.id.txt_time);
                    // The whole recipe row is clickable; for errors, only the retry button
                    // registers this holder.
                    v.setOnClickListener(this);
                    break;
                case 5:
                    errorText = (CustomFontTextView) v.findViewById(R.id.txt_error);
                    retryButton = (CustomFontButton) v.findViewById(R.id.btn_retry);
                    retryButton.setOnClickListener(this);
                    break;
            }
        }

        public static void setOnItemClickListener(OnItemClickListener clickListener) {
            ViewHolder.clickListener = clickListener;
        }

        @Override
        public void onClick(View v) {
            switch (viewType) {
                case 0:
                    // Positions are read at click time, so a row that moved since binding reports
                    // its current adapter position.
                    clickListener.onTagClick(getAdapterPosition());
                    break;
                case 1:
                    clickListener.onRecipeClick(getAdapterPosition());
                    break;
                case 5:
                    clickListener.onRetryClick();
                    break;
            }
        }

        public interface OnItemClickListener {
            void onRecipeClick(int position);

            void onTagClick(int position);

            void onRetryClick();
        }
    }
}
