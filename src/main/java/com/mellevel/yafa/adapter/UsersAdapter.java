/*
 * Shows a paged list of users in a RecyclerView, fetched 50 at a time through UserRequest from one
 * of three sources chosen by UserListType: a user's followers, a user's followings, or the users
 * who liked a recipe. The adapter is itself the Volley response and error listener for every page
 * request. loadPage only picks the request, while onResponse and onError update the users list,
 * the paging state and the rows. Row kinds follow the same state rules as a placeholder, loading,
 * empty and error scheme, with type 0 for a user row. Each user row also has a follow toggle that
 * changes state locally first and is undone if the server call fails.
 */
package com.mellevel.yafa.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.OtherUserProfileActivity;
import com.mellevel.yafa.helper.SessionManager;
import com.mellevel.yafa.jsonModel.input.PagedResult;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.jsonModel.input.UserSum;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.network.VolleySingleton;
import com.mellevel.yafa.severRequest.UserRequest;
import com.mellevel.yafa.view.CompatCircleImageView;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomFontTextView;
import com.mellevel.yafa.view.CustomFontToggleButton;
import com.mellevel.yafa.view.EndlessRecyclerViewScrollListener;

import java.util.ArrayList;
import java.util.List;

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.ViewHolder>
        implements Response.Listener<PagedResult<UserSum>>, ErrorListenerImpl.CustomErrorListener {
    private final ErrorDescriptor errorDescriptor;
    private Context context;
    private final int pageSize;
    private final UserListType listType;
    /**
     * Read only for the liked list, while userId is read only for the Followers and Followings
     * lists.
     */
    private int recipeId;
    private final ImageLoader imageLoader;
    private final UserRequest request;
    /**
     * Read once at construction; any row whose user has this id hides the follow toggle.
     */
    private final String currentUserId;
    private List<UserSum> users;
    private int page;
    private boolean loaded;
    private boolean hasMore;
    /**
     * Id of the first user on page 1, passed with every later page request; it is null before then
     * and again after a retry.
     */
    private String firstUserId;
    private String userId;
    private RefinedError error;

    /**
     * Shared setup only. Each public constructor sets the id its list type needs before calling
     * loadPage, because the request reads that id.
     */
    private UsersAdapter(UserListType listType, Context context) {
        this.listType = listType;
        this.context = context;
        users = new ArrayList<>();
        page = 1;
        errorDescriptor = new ErrorDescriptor(context);
        imageLoader = VolleySingleton.getInstance().getImageLoader();
        request = new UserRequest();
        currentUserId = SessionManager.getInstance().getUserId();
        pageSize = 50;
    }

    public UsersAdapter(UserListType listType, Context context, String userId) {
        this(listType, context);
        this.userId = userId;
        loadPage();
    }

    /**
     * Always builds the liked list for the given recipe.
     */
    public UsersAdapter(Context context, int recipeId) {
        this(UserListType.liked, context);
        this.recipeId = recipeId;
        loadPage();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Nothing more is fetched while the list is empty (first page pending, empty or
                // failed) or the last reply said there is no more.
                if (!users.isEmpty() && hasMore)
                    loadPage();
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_user, parent, false);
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
        // Each holder gets its own listener object, but every one of them acts on this adapter's
        // users list and request.
        viewHolder.setOnItemClickListener(new UserClickListener() {
            @Override
            public void onItemClick(int position) {
                UserSum user = users.get(position);
                Intent intent = new Intent(context, OtherUserProfileActivity.class);
                intent.putExtra("userId", user.getUserId());
                context.startActivity(intent);
            }

            @Override
            public void onFollowClick(final int position) {
                final UserSum user = users.get(position);
                // The flag flips before the server answers, so success needs no further work. On
                // error it is flipped back, the row is rebound to undo the toggle's look, and the
                // error text is shown in a toast.
                user.toggleFollow();
                request.TriggerFollow(user.getUserId(), new EmptyResponseImpl.OnEmptyResponseListener() {
                    @Override
                    public void onEmptyResponse() {

                    }
                }, new ErrorListenerImpl.CustomErrorListener() {
                    @Override
                    public void onError(RefinedError errorDetail) {
                        user.toggleFollow();
                        notifyItemChanged(position);
                        Toast.makeText(context, errorDescriptor.getNetError(errorDetail), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onRetry() {
                // Reachable only from the error row, which is then the single row; after the
                // reset, row 0 rebinds as the big loading placeholder and the removed range is
                // empty.
                int previousSize = getItemCount();
                users.clear();
                firstUserId = null;
                page = 1;
                hasMore = false;
                loaded = false;
                error = null;
                notifyItemChanged(0);
                notifyItemRangeRemoved(getItemCount(), previousSize - getItemCount());
                loadPage();
            }
        });
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, 50 users with more to come give 51 rows: rows 0 to 49 are type 0 and row 50
        // is the type 2 loading row.
        if (error != null)
            return 5;
        else {
            final int listSize = users.size();
            if (listSize == 0 && loaded)
                return 4;
            else if (listSize == 0)
                return 3;
            else if (hasMore && position == users.size())
                return 2;
            else
                return 0;
        }

    }

    private void loadPage() {
        // Each branch passes this adapter as both listeners, so replies for every list type land
        // in onResponse or onError.
        switch (listType) {
            case Followers:
                request.getFollowersOfUser(userId, pageSize, page, firstUserId, this, this);
                break;
            case Followings:
                request.getFollowingsOfUser(userId, pageSize, page, firstUserId, this, this);
                break;
            case liked:
                request.getLoversOfRecipe(recipeId, pageSize, page, firstUserId, this, this);
                break;
        }
    }

    @Override
    public void onError(RefinedError errorDetail) {
        // Read before the error is set, because getItemCount falls to the one error row then.
        int previousSize = getItemCount();
        error = errorDetail;
        // For example, 51 rows become one: row 0 rebinds as the error and rows 1 to 50 are
        // removed.
        notifyItemChanged(0);
        notifyItemRangeRemoved(getItemCount(), previousSize - getItemCount());
    }

    @Override
    public void onResponse(PagedResult<UserSum> response) {
        // Set even on an empty reply, so an empty list shows the type 4 message instead of the
        // loading placeholder.
        loaded = true;
        if (!response.getResults().isEmpty()) {
            if (page == 1)
                firstUserId = response.getResults().get(0).getUserId();
            page++;
            // Counted before addAll, so it includes the placeholder or loading row, which the
            // first new user reuses.
            int previousSize = getItemCount();
            users.addAll(response.getResults());
            hasMore = response.isMoreItems();
            // For example, page 1 with 50 users and more to come gives a previousSize of 1 and a
            // count of 51, so row 0 changes and rows 1 to 50 are inserted. Page 2 with 30 users
            // and nothing further gives a previousSize of 51 and a count of 80, so row 50 changes
            // and rows 51 to 79 are inserted.
            notifyItemChanged(previousSize - 1);
            notifyItemRangeInserted(previousSize, getItemCount() - previousSize);
        } else {
            // An empty reply keeps page and hasMore unchanged and only rebinds row 0, which turns
            // an empty list's placeholder into the empty message.
            notifyItemChanged(0);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (holder.viewType == 0) {
            final UserSum user = users.get(position);
            final String imageUrl;
            // Cancelled before either branch, so a recycled holder never receives the avatar of
            // the user it showed before.
            if (holder.imageRequest != null)
                holder.imageRequest.cancelRequest();
            if (user.getUserImageUrl() != null) {
                holder.imageLoadingView.setVisibility(View.VISIBLE);
                holder.avatar.setVisibility(View.GONE);
                imageUrl = "http://app.recipes.example/RecipesWebApplication" + user.getUserImageUrl();
                holder.imageRequest = imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // Skips Volley's first immediate call with a null bitmap for an uncached
                        // image, keeping the loading view up until the real result.
                        if (!isImmediate || response.getBitmap() != null) {
                            holder.imageLoadingView.setVisibility(View.GONE);
                            holder.avatar.setVisibility(View.VISIBLE);
                            holder.avatar.setImageBitmap(response.getBitmap());
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        holder.imageLoadingView.setVisibility(View.GONE);
                        holder.avatar.setVisibility(View.VISIBLE);
                        holder.avatar.setImageResource(R.drawable.round_warning_sign);
                    }
                });
            } else {
                // With no image url no request is made, and the gray profile placeholder is shown
                // straight away.
                holder.imageLoadingView.setVisibility(View.GONE);
                holder.avatar.setVisibility(View.VISIBLE);
                holder.avatar.setImageResource(R.drawable.gray_profile_user);
            }
            holder.username.setText(user.getUsername());

            // The signed-in user's own row hides the toggle, so nobody is offered a follow of
            // themself.
            if (currentUserId.equals(user.getUserId()))
                holder.followToggle.setVisibility(View.GONE);
            else {
                // setChecked runs only when the state differs, and the toggle is shown again
                // because a recycled holder may have hidden it for the signed-in user's row.
                if (user.isDoesUserFollow() != holder.followToggle.isChecked())
                    holder.followToggle.setChecked(user.isDoesUserFollow());
                if (holder.followToggle.getVisibility() == View.GONE)
                    holder.followToggle.setVisibility(View.VISIBLE);
            }
        } else if (holder.viewType == 5) {
            holder.errorText.setText(errorDescriptor.getNetError(error));
        }
    }

    @Override
    public int getItemCount() {
        // One row for the placeholder, empty message or error; otherwise one row per user, plus a
        // trailing loading row while hasMore is set.
        if (users.isEmpty() || error != null)
            return 1;
        else
            return hasMore ? users.size() + 1 : users.size();
    }

    /**
     * Picks which request loadPage sends; liked lists the users who liked a recipe.
     */
    public enum UserListType {
        Followers,
        Followings,
        liked
    }

    private interface UserClickListener {
        void onItemClick(int position);

        void onFollowClick(int position);

        void onRetry();
    }

    /**
     * Not static, so each holder belongs to one adapter instance. Only user rows and error rows
     * handle clicks: the whole row and its follow toggle for type 0, and only the retry button for
     * type 5.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final int viewType;
        private UserClickListener listener;
        private CompatCircleImageView avatar;
        private CustomFontTextView username;
        private View imageLoadingView;
        private CustomFontToggleButton followToggle;
        private CustomFontTextView errorText;
        private CustomFontButton retryButton;
        private ImageLoader.ImageContainer imageRequest;

        private ViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            if (viewType == 0) {
                itemView.setClickable(true);
                itemView.setOnClickListener(this);
                avatar = (CompatCircleImageView) itemView.findViewById(R.id.img_user_picture);
                username = (CustomFontTextView) itemView.findViewById(R.id.txt_username);
                followToggle = (CustomFontToggleButton) itemView.findViewById(R.id.btn_toggle_follow);
                followToggle.setOnClickListener(this);
                imageLoadingView = itemView.findViewById(R.id.view_image_loading);
            } else if (viewType == 5) {
                errorText = (CustomFontTextView) itemView.findViewById(R.id.txt_error);
                retryButton = (CustomFontButton) itemView.findViewById(R.id.btn_retry);
                retryButton.setOnClickListener(this);
            }
        }

        public void setOnItemClickListener(UserClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            //noinspection SwitchIntDef
            switch (viewType) {
                case 0:
                    // A row that is being removed or not yet laid out has no position to act on.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION)
                        break;
                    // The row and the toggle both call this method, so the view id tells a follow
                    // tap from a row tap.
                    if (v.getId() == R.id.btn_toggle_follow)
                        listener.onFollowClick(getAdapterPosition());
                    else
                        listener.onItemClick(getAdapterPosition());
                    break;
                case 5:
                    // For an error row only the retry button gets here, because that row's
                    // itemView is not given this listener.
                    listener.onRetry();
                    break;
            }
        }
    }

}
