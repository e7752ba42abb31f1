/*
 * Fetches the notification list in one request, with no paging, and shows each notification as a
 * sentence built from its action, with a bold user name that opens that user's profile. The recipe
 * actions also make the recipe name open RecipeActivity. The image actions use a layout with the
 * entity's picture, and tapping that picture opens ImageDetailDialogFragment. While the list is
 * empty, a single row shows loading, empty or, after an error, the error text with a retry button
 * that calls reloadItems. Each successful response also reports its number of unread notifications
 * to an optional listener.
 */
package com.mellevel.yafa.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.OtherUserProfileActivity;
import com.mellevel.yafa.activity.RecipeActivity;
import com.mellevel.yafa.enums.UserAction;
import com.mellevel.yafa.fragment.ImageDetailDialogFragment;
import com.mellevel.yafa.jsonModel.input.NotificationJson;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.network.VolleySingleton;
import com.mellevel.yafa.severRequest.UserRequest;
import com.mellevel.yafa.view.CompatCircleImageView;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomFontTextView;
import com.mellevel.yafa.view.CustomImageView;

import java.util.ArrayList;
import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    final Activity activity;
    /**
     * Passed unchanged to getNotifications on every load.
     */
    private final boolean friendsNotifications;
    /**
     * Set by a successful response and cleared by reloadItems; with an empty list it picks the
     * empty row over the loading row.
     */
    private boolean loaded;
    private final ErrorDescriptor errorDescriptor;
    private final List<NotificationJson> notifications;
    private final ImageLoader imageLoader;
    private final UserRequest userRequest;
    /**
     * When set, the list collapses to the error row until reloadItems clears it.
     */
    private RefinedError error;
    /**
     * Optional; while it is null, unread counts are not computed.
     */
    private UnreadNotificationListener unreadListener;

    public NotificationAdapter(final Activity context, boolean friendsNotifications) {

        this.activity = context;
        this.friendsNotifications = friendsNotifications;
        loaded = false;
        userRequest = new UserRequest();
        errorDescriptor = new ErrorDescriptor(context);
        notifications = new ArrayList<>();
        imageLoader = VolleySingleton.getInstance().getImageLoader();
        // The request starts here, so an unread listener must be set before the response is
        // delivered if it is to receive that response's count.
        loadNotifications();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;

        // Types 0 and 1 are notification rows; 2 is the big loading row, 3 the empty row and 4 the
        // error row, numbered differently from the placeholder types in ImageAdapter.
        switch (viewType) {
            case VIEW_TYPE_TEXT:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recipe_notification, parent, false);
                break;
            case VIEW_TYPE_IMAGE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_notification, parent, false);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_big_loading, parent, false);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_empty, parent, false);
                break;
            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_error, parent, false);
                break;
        }

        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        if (holder.viewType == VIEW_TYPE_TEXT || holder.viewType == VIEW_TYPE_IMAGE) {

            // Only notification rows get here, and the count is then one row per notification, so
            // position indexes the list directly.
            final NotificationJson notification = notifications.get(position);
            Spannable spannable = null;
            // Right-to-left mark keeps the user name in the Persian reading order
            String name = "\u200f" + notification.getUsername() + " ";

            // Cancels the picture load still running for this holder's previous row, so that
            // bitmap cannot land here.
            if (holder.userPictureRequest != null) {
                holder.userPictureRequest.cancelRequest();
            }
            // A notification without a user picture URL gets the default gray profile drawable and
            // sends no request.
            if (notification.getUserPictureUrl() != null) {
                holder.loadingView.setVisibility(View.VISIBLE);
                holder.userPicture.setVisibility(View.GONE);
                final String userPictureUrl = "http://app.example/WebApplication" + notification.getUserPictureUrl();
                holder.userPictureRequest = imageLoader.get(userPictureUrl, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // The immediate call with a null bitmap for an uncached picture is
                        // skipped, so the loading view stays until the real response.
                        if (!isImmediate || response.getBitmap() != null) {
                            holder.loadingView.setVisibility(View.GONE);
                            holder.userPicture.setVisibility(View.VISIBLE);
                            holder.userPicture.setImageBitmap(response.getBitmap());
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        holder.loadingView.setVisibility(View.GONE);
                        holder.userPicture.setVisibility(View.VISIBLE);
                        holder.userPicture.setImageResource(R.drawable.round_warning_sign);
                    }
                });
            } else {
                holder.loadingView.setVisibility(View.GONE);
                holder.userPicture.setVisibility(View.VISIBLE);
                holder.userPicture.setImageResource(R.drawable.gray_profile_user);
            }

            // Each case builds the sentence for its action, and the three recipe actions also link
            // the recipe name.
            switch (notification.getUserAction()) {
                case LikeRecipe:
                case NewRecipeComment:
                case NewRecipe:
                    if (notification.getUserAction() == UserAction.LikeRecipe) {
                        spannable = new SpannableString((name + notification.getEntityName() + " را لایک کرد"));
                    } else if (notification.getUserAction() == UserAction.NewRecipe) {
                        spannable = new SpannableString(name + "غذای " + notification.getEntityName() + " را ارسال کرد");
                    } else {
                        spannable = new SpannableString(name + "نظر جدیدی به " + notification.getEntityName() + " داد");
                    }
                    final String entityName = notification.getEntityName();
                    // The span covers the first occurrence of the recipe name in the sentence;
                    // tapping it opens RecipeActivity with the entity id under "RecipeId".
                    int nameStartIndex = spannable.toString().indexOf(entityName);
                    final View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, RecipeActivity.class);
                            intent.putExtra("RecipeId", notification.getEntityId());
                            activity.startActivity(intent);
                        }
                    };
                    spannable.setSpan(new ClickableSpan() {
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            // Only the color is set and super is not called, so the recipe name is
                            // drawn blue without the default link underline.
                            ds.setColor(ContextCompat.getColor(activity, R.color.blue_foreground));
                        }

                        @Override
                        public void onClick(View widget) {
                            clickListener.onClick(widget);
                        }
                    }, nameStartIndex, nameStartIndex + entityName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                // These actions only reach VIEW_TYPE_IMAGE holders, the only holders with
                // recipeImage, because getItemViewType sends them to its default branch.
                case LikeImage:
                case NewImage:
                    if (notification.getUserAction() == UserAction.LikeImage) {
                        spannable = new SpannableString(name + "عکس شما را لایک کرد");
                    } else if (notification.getUserAction() == UserAction.NewImage) {
                        spannable = new SpannableString(name + "عکس جدیدی را ارسال کرد");
                    }
                    final String url = "http://app.example/WebApplication" + notification.getEntityPictureUrl();
                    // A failed load leaves recipeImage as it was, and the immediate null-bitmap
                    // call for an uncached picture is skipped.
                    imageLoader.get(url, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            if (!isImmediate || response.getBitmap() != null) {
                                holder.recipeImage.setImageBitmap(response.getBitmap());
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
                    break;
                case Follow:
                    spannable = new SpannableString(name + "شما را دنبال می کند");
                    break;
            }

            // Actions without a sentence here, such as UnlikeRecipe or Unfollow, leave spannable
            // null; their text is cleared so a recycled holder shows nothing of its previous row.
            if (spannable != null) {
                // The empty updateDrawState keeps the user name in the text's own color with no
                // underline; the bold span below marks it instead.
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                    }

                    @Override
                    public void onClick(View widget) {
                        Intent intent = new Intent(activity, OtherUserProfileActivity.class);
                        intent.putExtra("userId", notification.getUserId());
                        activity.startActivity(intent);
                    }
                };
                // name starts with the right-to-left mark, so the user name is found at index 1;
                // for a 5-character name the spans cover indexes 1 to 6.
                int startIndex = spannable.toString().indexOf(notification.getUsername());
                int endIndex = startIndex + notification.getUsername().length();
                spannable.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.textView.setText(spannable);
                // Without LinkMovementMethod, the TextView would not pass taps on to the
                // ClickableSpans.
                holder.textView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                holder.textView.setText(null);
            }
        } else if(holder.viewType == 3){
            // The empty row's text comes from a string resource and is set through setFarsiText.
            holder.emptyText.setFarsiText(activity.getResources().getString(R.string.message_empty_notifications));
        } else if(holder.viewType == 4){
            // The error row takes its message from the current error.
            holder.errorText.setText(errorDescriptor.getNetError(error));
        }
    }

    @Override
    public int getItemCount() {
        // Never zero: an empty list or an error occupies one row for the loading, empty or error
        // view.
        return notifications.isEmpty() || error != null ? 1 : notifications.size();
    }

    @Override
    public int getItemViewType(int position) {

        // The order matters: an error hides everything, then an empty list shows the empty row
        // once loaded and the loading row before that.
        if(error != null){
            return 4;
        }
        if(notifications.isEmpty() && loaded){
            return 3;
        }
        if(notifications.isEmpty()){
            return 2;
        }

        NotificationJson notification = notifications.get(position);
        // Actions listed here use the text layout; every other action, including LikeImage and
        // NewImage, uses the image layout.
        switch (notification.getUserAction()) {
            case LikeRecipe:
            case NewRecipeComment:
            case NewRecipe:
            case Follow:
            case UnlikeRecipe:
            case Unfollow:
            case AddReport:
                return VIEW_TYPE_TEXT;
            default:
                return VIEW_TYPE_IMAGE;
        }
    }

    /**
     * An inner class rather than a static one, so clicks can reach the adapter's activity and
     * notifications. Each holder finds only the views its type needs and leaves the rest null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CustomFontTextView textView;
        private CompatCircleImageView userPicture;
        private CustomImageView recipeImage;
        /**
         * Load for the user picture currently bound to this holder, cancelled when the holder is
         * bound again.
         */
        private ImageLoader.ImageContainer userPictureRequest;
        private final int viewType;
        private View loadingView;
        private CustomFontTextView errorText, emptyText;
        private CustomFontButton retryButton;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;
            switch (viewType) {
                case VIEW_TYPE_TEXT:
                    textView = (CustomFontTextView) itemView.findViewById(R.id.txt_notification_text);
                    userPicture = (CompatCircleImageView) itemView.findViewById(R.id.img_user_picture);
                    loadingView = itemView.findViewById(R.id.view_image_loading);
                    // In text rows, only the user picture is clickable.
                    userPicture.setOnClickListener(this);
                    break;
                case VIEW_TYPE_IMAGE:
                    textView = (CustomFontTextView) itemView.findViewById(R.id.txt_notification_text);
                    userPicture = (CompatCircleImageView) itemView.findViewById(R.id.img_user_picture);
                    recipeImage = (CustomImageView) itemView.findViewById(R.id.img_recipe_image);
                    loadingView = itemView.findViewById(R.id.view_image_loading);
                    recipeImage.setOnClickListener(this);
                    userPicture.setOnClickListener(this);
                    break;
                case 3:
                    emptyText = (CustomFontTextView) itemView.findViewById(R.id.txt_empty);
                    break;
                case 4:
                    errorText = (CustomFontTextView) itemView.findViewById(R.id.txt_error);
                    retryButton = (CustomFontButton) itemView.findViewById(R.id.btn_retry);
                    retryButton.setOnClickListener(this);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            switch (viewType) {
                case VIEW_TYPE_TEXT:
                case VIEW_TYPE_IMAGE:
                    // Both taps look up the notification at the holder's current adapter position:
                    // the user picture opens that user's profile, and the entity image opens the
                    // image detail dialog with the entity id.
                    if (v.getId() == R.id.img_user_picture) {
                        Intent intent = new Intent(activity, OtherUserProfileActivity.class);
                        intent.putExtra("userId", notifications.get(getAdapterPosition()).getUserId());
                        activity.startActivity(intent);
                    } else if (v.getId() == R.id.img_recipe_image) {
                        ImageDetailDialogFragment dialogFragment = ImageDetailDialogFragment.newInstance(notifications.get(getAdapterPosition()).getEntityId());
                        dialogFragment.show(activity.getFragmentManager(), "ImageDetailDialog");
                    }
                    break;
                case 4:
                    // Retry on the error row reloads the whole list.
                    reloadItems();
                    break;
            }
        }
    }

    private void loadNotifications() {

        userRequest.getNotifications(friendsNotifications, new Response.Listener<List<NotificationJson>>() {
            @Override
            public void onResponse(List<NotificationJson> response) {

                // Set first so that, for an empty response, the change below turns row 0 from the
                // loading row into the empty row.
                loaded = true;
                if (!response.isEmpty()) {
                    // Counted before addAll. With an empty list it is 1, so 10 new notifications
                    // change row 0 and insert 9 rows at position 0.
                    int oldCount = getItemCount();
                    notifications.addAll(response);
                    // Row 0 turns from the loading row into a notification and the growth is
                    // inserted before it, so that row ends up last and the reversed list keeps
                    // its newest rows at the top.
                    notifyItemChanged(0);
                    notifyItemRangeInserted(0, getItemCount() - oldCount);
                } else {
                    notifyItemChanged(0);
                }
                // The count covers only this response's notifications and is reported even when it
                // is 0.
                if (unreadListener != null) {
                    int count = 0;
                    for (NotificationJson notification : response) {
                        if(!notification.isRead()){
                            count++;
                        }
                    }
                    unreadListener.OnUnreadNotificationReceived(count);
                }
            }
        }, new ErrorListenerImpl.CustomErrorListener() {
            @Override
            public void onError(RefinedError errorDetail) {
                // Row 0 turns into the error row and any notifications after it are hidden; they
                // stay in the list until a reload clears it.
                int oldCount = getItemCount();
                error = errorDetail;
                notifyItemChanged(0);
                notifyItemRangeRemoved(getItemCount(), oldCount - getItemCount());
            }
        });
    }

    public void reloadItems() {

        // Counted before clearing, since the empty list then counts as one row: 12 rows become 1,
        // so the 11 rows from row 1 onward are removed.
        int itemCount = getItemCount();
        notifications.clear();
        error = null;
        loaded = false;
        // Row 0 turns into the loading row and the rows after it are removed.
        notifyItemChanged(0);
        notifyItemRangeRemoved(getItemCount(), itemCount - getItemCount());
        // Starts a new request; loaded stays false until it answers, so row 0 shows the big
        // loading row meanwhile.
        loadNotifications();
    }

    /**
     * Replaces any earlier listener; passing null stops the unread reports.
     */
    public void setUnreadNotificationListener(UnreadNotificationListener listener) {
        this.unreadListener = listener;
    }

    /**
     * Receives the number of unread notifications in each successful response.
     */
    public interface UnreadNotificationListener {
        void OnUnreadNotificationReceived(int count);
    }

    /**
     * Row types for notifications; the placeholder types use the literals 2 to 4.
     */
    private static final int VIEW_TYPE_TEXT = 0;
    private static final int VIEW_TYPE_IMAGE = 1;
}
