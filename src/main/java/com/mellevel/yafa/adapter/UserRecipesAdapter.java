/*
 * Shows one user's recipes in a RecyclerView, fetching them from the server 20 at a time through
 * UserRequest and appending each page to the recipes list as it arrives. The constructor requests
 * page 1 at once. The scroll listener added on attach then requests each next page while the last
 * reply said more items exist. Which kind of row appears is derived from shared state (the list,
 * responded, hasMore and error), so getItemViewType and getItemCount must agree with it, and every
 * change to that state is followed by matching notify calls. A failed request collapses the list
 * to one error row, whose retry resets all paging state and starts again from page 1.
 */
package com.mellevel.yafa.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.RecipeActivity;
import com.mellevel.yafa.jsonModel.input.PagedResult;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.jsonModel.input.UserRecipe;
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

public class UserRecipesAdapter extends RecyclerView.Adapter<UserRecipesAdapter.ViewHolder> {
    private final ImageLoader imageLoader;
    private final int pageSize;
    private final List<UserRecipe> recipes;
    private final Context context;
    private final String userId;
    private final UserRequest request;
    private final ErrorDescriptor errorDescriptor;
    /**
     * Pages count from 1, and page is advanced only when a reply brings results, so after an empty
     * or failed reply the same page is asked for next time.
     */
    private int page;
    private boolean responded;
    private boolean hasMore;
    /**
     * Id of the first recipe on page 1, sent with every later page request; it is null until page
     * 1 arrives and again after a retry.
     */
    private Integer firstRecipeId;
    private RefinedError error;
    /**
     * Position of the row bound last, used only to decide whether a bind is moving down the list
     * and so should animate.
     */
    private int lastPosition;
    private final ViewHolder.RecipeClickListener clickListener;

    public UserRecipesAdapter(Context context, String userId) {
        this.context = context;
        pageSize = 20;
        page = 1;
        this.userId = userId;
        request = new UserRequest();
        responded = false;
        errorDescriptor = new ErrorDescriptor(context);
        imageLoader = VolleySingleton.getInstance().getImageLoader();
        recipes = new ArrayList<>();

        // Handed to each holder this adapter creates, so its holders act on this adapter's list.
        clickListener = new ViewHolder.RecipeClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(context, RecipeActivity.class);
                Bundle bundle = new Bundle();
                // The position comes from the holder after it checks for NO_POSITION, and the
                // recipe id goes to RecipeActivity under the key RecipeId.
                bundle.putInt("RecipeId", recipes.get(position).getRecipeId());
                intent.putExtras(bundle);
                context.startActivity(intent);
            }

            @Override
            public void onRetry() {
                // Retry is wired only to the error row, which is then the single row, so
                // previousSize is 1 and the removal below covers zero rows; after the reset, row 0
                // rebinds as the big loading placeholder (type 3) until loadPage answers.
                int previousSize = getItemCount();
                recipes.clear();
                firstRecipeId = null;
                page = 1;
                hasMore = false;
                responded = false;
                error = null;
                notifyItemChanged(0);
                notifyItemRangeRemoved(getItemCount(), previousSize - getItemCount());
                loadPage();
            }
        };

        loadPage();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // An empty list means the first page is still pending, came back empty or failed,
                // so only a non-empty list with hasMore set fetches the next page.
                if (!recipes.isEmpty() && hasMore)
                    loadPage();
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view;
        // getItemViewType returns only 1 to 5: recipe, trailing loading row, full-size loading
        // placeholder, empty message and error.
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_user_recipe, parent, false);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_loading, parent, false);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_big_loading, parent, false);
                break;
            case 4:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_list_empty, parent, false);
                break;
            case 5:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_list_error, parent, false);
                break;
            default:
                view = null;
        }
        ViewHolder viewHolder = new ViewHolder(view, viewType);
        // Every holder shares this one listener, which reads the adapter's current list at the
        // moment of the click.
        viewHolder.listener = clickListener;
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // An error outranks everything else, matching the single row getItemCount gives. For
        // example, 20 recipes with hasMore set give 21 rows: rows 0 to 19 are type 1 and row 20 is
        // type 2. An empty list is type 3 before any reply and type 4 after an empty one.
        if (error != null)
            return 5;
        else {
            final int listSize = recipes.size();
            if (listSize == 0 && responded)
                return 4;
            else if (listSize == 0)
                return 3;
            else if (hasMore && position == recipes.size())
                return 2;
            else
                return 1;
        }

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        if (holder.viewType == 1) {
            final UserRecipe recipe = recipes.get(position);
            holder.recipeName.setFarsiText(recipe.getRecipeName());
            holder.likes.setFarsiText(String.valueOf(recipe.getLikes()));
            final String imageUrl = "http://app.recipes.example/RecipesWebApplication" + recipe.getRecipeImageUrl();
            // A recycled holder may still have a request running for the recipe it showed before;
            // cancelling it keeps that late bitmap out of this row.
            if (holder.imageRequest != null)
                holder.imageRequest.cancelRequest();
            holder.imageLoadingView.setVisibility(View.VISIBLE);
            holder.recipeImage.setVisibility(View.GONE);
            holder.imageRequest = imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley's ImageLoader first answers with isImmediate true and a null bitmap
                    // when the image isn't cached. That call is skipped, so the loading view stays
                    // up until the real bitmap or an error arrives.
                    if (!isImmediate || response.getBitmap() != null) {
                        holder.imageLoadingView.setVisibility(View.GONE);
                        holder.recipeImage.setVisibility(View.VISIBLE);
                        holder.recipeImage.setImageBitmap(response.getBitmap());
                        // Clears any padding an earlier failed load left on this recycled view.
                        holder.recipeImage.setPadding(0, 0, 0, 0);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    holder.imageLoadingView.setVisibility(View.GONE);
                    holder.recipeImage.setVisibility(View.VISIBLE);
                    // The warning icon is inset by spacing_large on every side, so it sits smaller
                    // inside the image area.
                    int size = context.getResources().getDimensionPixelSize(R.dimen.spacing_large);
                    holder.recipeImage.setPadding(size, size, size, size);
                    holder.recipeImage.setImageResource(R.drawable.warning_sign);
                }
            });
        } else if (holder.viewType == 4) {
            holder.emptyText.setFarsiText(context.getResources().getString(R.string.message_empty_user_recipes));
        } else if (holder.viewType == 5) {
            holder.errorText.setText(errorDescriptor.getNetError(error));
        }

        // Only rows past the last bound one animate, which happens while scrolling down, and rows
        // 0 and 1 never animate. Even positions bounce in from the left and odd ones from the
        // right, so row 4 comes from the left and row 5 from the right.
        if (position > lastPosition && position > 1) {
            if (position % 2 == 0)
                YoYo.with(Techniques.BounceInLeft).duration(800).playOn(holder.itemView);
            else
                YoYo.with(Techniques.BounceInRight).duration(800).playOn(holder.itemView);
        }
        // Updated on every bind, including while scrolling up, so rows bound on the way up do not
        // animate.
        lastPosition = position;
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        // Stops a bounce that is still running when the row leaves the window, so it does not
        // carry over to the recycled view.
        holder.itemView.clearAnimation();
    }

    @Override
    public int getItemCount() {
        // Never 0: an empty list still holds one placeholder row, and an error shows in one row.
        if (recipes.isEmpty() || error != null)
            return 1;
        else
            return hasMore ? recipes.size() + 1 : recipes.size();
    }

    private void loadPage() {
        request.getRecipesOfUser(userId, pageSize, page, firstRecipeId, new Response.Listener<PagedResult<UserRecipe>>() {
            @Override
            public void onResponse(PagedResult<UserRecipe> response) {
                // Set on any reply, even an empty one, so an empty list turns from the type 3
                // placeholder into the type 4 empty row.
                responded = true;
                if (!response.getResults().isEmpty()) {
                    if (page == 1)
                        firstRecipeId = response.getResults().get(0).getRecipeId();
                    page++;
                    // For example, page 1 with 20 results and more to come gives a previousSize of
                    // 1 (the placeholder) and a new count of 21, so row 0 changes and rows 1 to 20
                    // are inserted. Page 2 with 20 more and nothing further gives a previousSize
                    // of 21 and a count of 40, so row 20 changes from loading row to recipe and
                    // rows 21 to 39 are inserted.
                    int previousSize = getItemCount();
                    recipes.addAll(response.getResults());
                    hasMore = response.isMoreItems();
                    // The placeholder or loading row is rebound as the first new recipe.
                    notifyItemChanged(previousSize - 1);
                    notifyItemRangeInserted(previousSize, getItemCount() - previousSize);
                } else {
                    // An empty reply adds nothing and leaves page and hasMore as they were;
                    // rebinding row 0 lets an empty list show its empty message.
                    notifyItemChanged(0);
                }
            }
        }, new ErrorListenerImpl.CustomErrorListener() {
            @Override
            public void onError(RefinedError errorDetail) {
                // Read before the error is set, because getItemCount falls to the one error row
                // then. Stored before notifying so that getItemViewType already reports type 5 for
                // row 0.
                int previousSize = getItemCount();
                error = errorDetail;
                notifyItemChanged(0);
                // For example, 21 rows before the error leave one row: row 0 rebinds as the error
                // and rows 1 to 20 are removed.
                notifyItemRangeRemoved(getItemCount(), previousSize - getItemCount());
            }
        });
    }

    /**
     * Looks up only the views its own row type has, so the other view fields stay null for that
     * holder; the adapter sets listener right after construction.
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RecipeClickListener listener;
        private final int viewType;
        private CustomFontTextView recipeName;
        private CustomFontTextView likes;
        private CustomImageView recipeImage;
        private View imageLoadingView;
        private CustomFontTextView errorText;
        private CustomFontTextView emptyText;
        private CustomFontButton retryButton;
        private ImageLoader.ImageContainer imageRequest;

        private ViewHolder(View itemView, int viewType) {
            super(itemView);
            // Every row type gets this click listener, so a tap anywhere on the error row retries,
            // just as its retry button does.
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
            this.viewType = viewType;
            switch (viewType) {
                case 1:
                    recipeName = (CustomFontTextView) itemView.findViewById(R.id.txt_recipe_name);
                    likes = (CustomFontTextView) itemView.findViewById(R.id.txt_likes);
                    recipeImage = (CustomImageView) itemView.findViewById(R.id.img_recipe_image);
                    imageLoadingView = itemView.findViewById(R.id.view_image_loading);
                    break;
                case 4:
                    emptyText = (CustomFontTextView) itemView.findViewById(R.id.txt_empty);
                    break;
                case 5:
                    errorText = (CustomFontTextView) itemView.findViewById(R.id.txt_error);
                    retryButton = (CustomFontButton) itemView.findViewById(R.id.btn_retry);
                    retryButton.setOnClickListener(this);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            //noinspection SwitchIntDef
            switch (viewType) {
                case 1:
                    // A row that is being removed or not yet laid out has no position to act on.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION)
                        listener.onItemClick(getAdapterPosition());
                    break;
                case 5:
                    listener.onRetry();
                    break;
            }
        }

        /**
         * Lets holders call back into the adapter: a recipe tap passes its adapter position, and a
         * tap on the error row or its button asks for a retry.
         */
        private interface RecipeClickListener {
            void onItemClick(int position);

            void onRetry();
        }
    }

}
