/*
 * Loads the comments of one entity page by page through CommentRequest and shows them in a
 * RecyclerView. Each request sends a page counter and a cursor id, which is taken from the first
 * result of page one. The flags errorDetail, emptyResult and moreItems decide both getItemCount
 * and getItemViewType, so every change to them is followed by notify calls that match the old and
 * new counts. View holders send taps back through one shared ClickCallback. It opens the
 * reply/copy/report dialog, scrolls to a replied comment, or resets all state for a retry, and a
 * scroll listener added on attach asks for later pages.
 */
package com.mellevel.yafa.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.OtherUserProfileActivity;
import com.mellevel.yafa.enums.EntityType;
import com.mellevel.yafa.enums.FlagType;
import com.mellevel.yafa.enums.LoginReason;
import com.mellevel.yafa.helper.TimePeriodCalculator;
import com.mellevel.yafa.jsonModel.input.Comment;
import com.mellevel.yafa.jsonModel.input.PagedResult;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.jsonModel.output.Flag;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.severRequest.CommentRequest;
import com.mellevel.yafa.severRequest.FlagRequest;
import com.mellevel.yafa.util.SkippedList;
import com.mellevel.yafa.util.UserValidationHelper;
import com.mellevel.yafa.view.ClickableMovementMethod;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomFontTextView;
import com.mellevel.yafa.view.EndlessRecyclerViewScrollListener;

/**
 * Paged list of comments for one entity, with an optional header slot at adapter position 0. Only
 * one row is shown while nothing is loaded or a load failed: big loading, empty or error, chosen by
 * getItemViewType. A "load more" row is appended while more pages exist.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {
    /**
     * Number of comments asked for in each request.
     */
    private final int pageSize = 20;
    private final Context context;
    /**
     * Loaded comments, read by adapter position through getSkipped; addNewComment puts new ones at
     * index 0.
     */
    private final SkippedList<Comment> comments;
    private final boolean hasHeader;
    private final int entityId;
    private final EntityType entityType;
    private final CommentRequest commentRequest;
    private final FlagRequest flagRequest;
    private final ErrorDescriptor errorDescriptor;
    /**
     * Page number sent with the next request; it starts at 1, grows only after a non-empty
     * response and goes back to 1 on retry.
     */
    private int page;
    /**
     * Id of the first comment of page 1, sent with every later request; null until that page
     * arrives and again after a retry.
     */
    private Integer cursorCommentId;
    /**
     * Copied from the last non-empty response; while true, getItemCount adds one loading row and
     * the scroll listener may ask for the next page.
     */
    private boolean moreItems;
    /**
     * Non-null after a failed load; it reduces the list to a single error row until onRetry clears
     * it.
     */
    private RefinedError errorDetail;
    private OnReplayClickListener replayClickListener;
    /**
     * Set in onAttachedToRecyclerView and used for smooth scrolling, so it stays null until the
     * adapter is attached.
     */
    private RecyclerView recyclerView;
    private final ViewHolder.ClickCallback callback;
    /**
     * Set by any successful response; with no comments loaded it turns the big loading row into
     * the empty row.
     */
    private boolean emptyResult = false;

    /**
     * Must be set before the user picks reply in the options dialog, because that choice calls
     * this listener directly.
     */
    public void setOnReplayClickListener(OnReplayClickListener onReplayClickListener) {
        this.replayClickListener = onReplayClickListener;
    }

    //add new comment
    public void addNewComment(Comment comment) {
        // With an empty list or an error the single placeholder row at 0 already exists, so it is
        // changed rather than inserted. Inserting here would leave the item count off by one.
        if (comments.isEmpty() || errorDetail != null) {
            comments.add(0, comment);
            notifyItemChanged(0);
        } else {
            comments.add(0, comment);
            notifyItemInserted(0);
        }
    }

    /**
     * Asks for the first page at once; the response comes back later through Volley's listener,
     * and the callback is only needed once holders are created.
     */
    public CommentAdapter(Context context, EntityType entityType, int entityId, boolean haveHeader) {
        this.context = context;
        this.comments = new SkippedList<>();
        this.hasHeader = haveHeader;
        // With a header, the list's skip number is set to 1 to match the header slot at adapter
        // position 0.
        if (haveHeader) comments.setSkipNum(1);
        this.entityId = entityId;
        this.entityType = entityType;

        this.commentRequest = new CommentRequest();
        this.flagRequest = new FlagRequest();
        this.errorDescriptor = new ErrorDescriptor(context);

        page = 1;
        loadComments();

        // Each ViewHolder gets this adapter's callback, so clicks reach the list they came from.
        callback = new ViewHolder.ClickCallback() {
            @Override
            public void onCommentOptionsClick(final int position) {
                //comment options dialogue
                final Comment comment = comments.getSkipped(position);

                // The switch below treats index 0 as reply, 1 as copy and 2 as report, so both
                // option arrays must keep that order.
                int dialogArrayRes = comment.isUserReported() ? R.array.reported_comment_options : R.array.comment_options;

                AlertDialog optionsDialogue = new AlertDialog.Builder(context)
                        .setItems(context.getResources().getStringArray(dialogArrayRes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0://replay
                                        replayClickListener.onReplayClick(comment.getCommentId(), comment.getText(), comment.getUsername());
                                        break;
                                    case 1://copy
                                        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                        // The clip label is shown to the user; only the comment
                                        // text is copied.
                                        ClipData clipData = ClipData.newPlainText("متن نظر", comment.getText());

                                        clipboardManager.setPrimaryClip(clipData);
                                        break;
                                    case 2://report
                                        //show confirmation message
                                        DialogInterface.OnClickListener onReportClick = new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    case DialogInterface.BUTTON_POSITIVE:
                                                        //report the comment
                                                        Flag flag = new Flag();
                                                        flag.setEntityId(comment.getCommentId());
                                                        flag.setEntityType(EntityType.Comment);
                                                        flag.setFlagType(FlagType.Inappropriate);
                                                        flagRequest.ReportObject(flag, new EmptyResponseImpl.OnEmptyResponseListener() {
                                                            @Override
                                                            public void onEmptyResponse() {
                                                                // Toggled only after the server answers, so the
                                                                // message shows the new state: a comment that was
                                                                // not reported becomes reported and gets the success
                                                                // message.
                                                                comment.toggleReport();
                                                                String message = comment.isUserReported() ? context.getString(R.string.message_successful_report)
                                                                        : context.getString(R.string.message_successful_cancel_report);
                                                                //show message accordingly
                                                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                                            }
                                                        }, new ErrorListenerImpl.CustomErrorListener() {
                                                            @Override
                                                            public void onError(RefinedError error) {
                                                                // On failure the comment's report state is left as
                                                                // it was and only the network error is shown.
                                                                Toast.makeText(context, errorDescriptor.getNetError(error), Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                                        break;
                                                    default://cancel
                                                        break;

                                                }
                                            }
                                        };
                                        // The wording follows the current state, so an already
                                        // reported comment asks whether to cancel the report.
                                        String message = comment.isUserReported() ? context.getString(R.string.label_ask_to_cancel_report)
                                                : context.getString(R.string.label_ask_to_report_comment);
                                        new AlertDialog.Builder(context)
                                                .setMessage(message)
                                                .setPositiveButton(context.getString(R.string.label_yes), onReportClick)
                                                .setNegativeButton(context.getString(R.string.label_no), onReportClick)
                                                .show();
                                        break;
                                }
                            }
                        })
                        .create();
                optionsDialogue.show();
            }

            @Override//scroll to the replayed comment
            public void onReplayedCommentClick(int position) {
                // Searches only the loaded comments for the replied-to id, so a comment on a page
                // not yet loaded is never found and the tap does nothing. With a header, index i
                // sits at adapter position i + 1.
                int replayedCommentId = comments.getSkipped(position).getReplayedCommentId();
                for (int i = 0; i < comments.size(); i++) {
                    if (comments.get(i).getCommentId() == replayedCommentId && haveHeader)
                        recyclerView.smoothScrollToPosition(i + 1);
                    else if (comments.get(i).getCommentId() == replayedCommentId)
                        recyclerView.smoothScrollToPosition(i);
                }
            }


            @Override
            public void onRetry() {
                // The count is read before clearing so the removed range can be worked out. For
                // example, 40 comments plus a loading row give 41; after the reset the count is 1,
                // so row 0 turns into big loading and rows 1 to 40 are removed. Tapped from the
                // error row the count is already 1, and nothing is removed.
                int currentSize = getItemCount();
                comments.clear();
                // Clearing the cursor lets the new first page set a fresh one.
                cursorCommentId = null;
                page = 1;
                moreItems = false;
                emptyResult = false;
                errorDetail = null;
                notifyItemChanged(0);
                notifyItemRangeRemoved(getItemCount(), currentSize - getItemCount());
                loadComments();
            }
        };
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        //extend endlessScrollListener
        this.recyclerView = recyclerView;
        // The listener ignores its own page argument and uses the adapter's page counter. It loads
        // only while comments exist and more pages remain, so the first page and retries come from
        // the constructor and onRetry.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!comments.isEmpty() && moreItems)
                    loadComments();
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // View type codes: 1 comment, 2 small loading row at the end, 3 big loading placeholder, 4
        // empty placeholder, 5 error placeholder.
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment, parent, false);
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
            default:
                break;
        }
        return new ViewHolder(view, viewType, callback);
    }

    @Override
    public int getItemViewType(int position) {
        //detect view type according to position
        if (errorDetail != null) return 5;
        int size = comments.size();
        if (size == 0 && emptyResult) return 4;
        if (size == 0) return 3;
        // The loading row follows the last comment and moves down one with a header: 20 comments
        // put it at 21 with a header and at 20 without.
        if (moreItems && hasHeader && position == comments.size() + 1)
            return 2;
        if (moreItems && !hasHeader && position == comments.size())
            return 2;
        return 1;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        //for rtl layout --> text-> "\u200F"
        if (holder.viewType == 1) { //it's a comment view
            //set the comment data to the view components
            final Comment comment = comments.getSkipped(position);

            //set username with bolded font type
            final SpannableString text = new SpannableString("\u200F" + comment.getUsername() + " \u200F" + comment.getText());
            //click listener for username
            View.OnClickListener onUserNameClicked = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //check login then go to user profile
                    if (UserValidationHelper.isValid((Activity) context, LoginReason.Follow)) {
                        Intent intent = new Intent(context, OtherUserProfileActivity.class);
                        intent.putExtra("userId", comment.getUserId());
                        context.startActivity(intent);
                    }
                }
            };

            final String userClickText = comment.getUsername();
            //set username bolded
            ClickableSpan userNameClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    onUserNameClicked.onClick(widget);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(ContextCompat.getColor(context, R.color.blue_foreground));
                }
            };
            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
            // The span is found with indexOf in the built string. The username comes right after
            // the leading mark, so a username "abc" gives start 1 and end 4.
            int userStart = text.toString().indexOf(userClickText);
            int userEnd = userStart + userClickText.length();
            text.setSpan(styleSpan, userStart, userEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(userNameClickableSpan, userStart, userEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The bold span and the clickable span cover the same range, so the whole username is
            // both bold and tappable.
            holder.commentTextView.setText(text);

            //set the replayed comment text
            if (comment.getReplayedCommentId() == null) {
                //hide the replayed comment view
                holder.replayedCommentView.setVisibility(View.GONE);
            } else {
                //show the replayed comment view and set the replayed comment text
                holder.replayedCommentView.setVisibility(View.VISIBLE);
                holder.replayedCommentView.setFarsiText(comment.getReplayedCommentText());
            }

            //set the time text
            holder.timeView.setFarsiText(TimePeriodCalculator.CalculatePeriod(comment.getPostTime()));

        } else if (holder.viewType == 4) {//for empty view
            // The empty row gets its fixed message each time it is bound.
            holder.emptyView.setFarsiText(context.getResources().getString(R.string.message_empty_comment));
        } else if (holder.viewType == 5) {//for error view
            // The error text is built from errorDetail, which is non-null whenever type 5 is
            // chosen.
            holder.errorView.setText(errorDescriptor.getNetError(errorDetail));
        }
    }

    @Override
    public int getItemCount() {
        // An empty list or an error yields one row, the loading, empty or error placeholder.
        if (comments.isEmpty() || errorDetail != null)
            return 1;
        if (moreItems) //+1 -> progress item
            return comments.size() + 1;
        return comments.size();
    }

    private void loadComments() {
        // The cursor is null on page 1 and holds the first comment's id of page 1 afterwards.
        commentRequest.getComments(pageSize, page, cursorCommentId, entityId, entityType, new Response.Listener<PagedResult<Comment>>() {
            @Override
            public void onResponse(PagedResult<Comment> response) {
                // Any successful response sets this; it only matters while no comments are loaded.
                emptyResult = true;
                if (!response.getResults().isEmpty()) {
                    //set the cursor comment id
                    if (page == 1)
                        cursorCommentId = response.getResults().get(0).getCommentId();
                    // The page grows only when results came back, so an empty page is asked for
                    // again on the next load.
                    page++;
                    // Read before addAll so the insert range starts right after the previous rows.
                    int oldCount = getItemCount();
                    comments.addAll(response.getResults());
                    moreItems = response.isMoreItems();
                    // The last old row, the placeholder or the loading row, now shows a comment;
                    // the rest of the growth is inserted after it.
                    notifyItemChanged(oldCount - 1);
                    // Example: the first page of 20 with more to come gives oldCount 1 and a new
                    // count of 21, so row 0 changes and rows 1 to 20 are inserted. A second page
                    // of 20 gives oldCount 21 and 41, so row 20 changes and rows 21 to 40 are
                    // inserted.
                    notifyItemRangeInserted(oldCount, getItemCount() - oldCount);
                } else {
                    // An empty page leaves moreItems unchanged; with no comments loaded, row 0 is
                    // bound again as the empty row because emptyResult is now true.
                    notifyItemChanged(0);
                }
            }
        }, new ErrorListenerImpl.CustomErrorListener() {
            @Override
            public void onError(RefinedError error) {
                // While comments remain, every row collapses into the single error row, because
                // getItemCount is 1 and getItemViewType returns 5 once errorDetail is set.
                int oldCount = getItemCount();
                errorDetail = error;
                notifyItemChanged(0);
                // Example: 20 comments plus a loading row give oldCount 21 and a new count of 1,
                // so rows 1 to 20 are removed.
                notifyItemRangeRemoved(getItemCount(), oldCount - getItemCount());
            }
        });
    }

    /**
     * Receives the id, text and username of the comment the user chose to reply to.
     */
    public interface OnReplayClickListener {
        void onReplayClick(int commentId, String commentText, String commentUserName);
    }

    /**
     * Looks up only the views of its own type; the fields of other types stay null, and
     * onBindViewHolder uses only those that match viewType.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final int viewType;
        private CustomFontTextView replayedCommentView;
        private CustomFontTextView commentTextView;
        private CustomFontTextView timeView;
        private CustomFontTextView emptyView;
        private CustomFontTextView errorView;
        private CustomFontButton retryButton;

        /**
         * The callback of the adapter that created this holder.
         */
        private final ClickCallback callback;

        private ViewHolder(final View itemView, int viewType, ClickCallback callback) {
            super(itemView);

            this.viewType = viewType;
            this.callback = callback;
            //set the click listener
            itemView.setClickable(true);
            switch (viewType) {
                case 1:
                    this.replayedCommentView = itemView.findViewById(R.id.txt_replayed_comment_text);
                    this.commentTextView = itemView.findViewById(R.id.txt_comment_text);
                    // ClickableMovementMethod is set for the username ClickableSpan, and the text
                    // view is made non-focusable, non-clickable and non-long-clickable.
                    commentTextView.setMovementMethod(ClickableMovementMethod.getInstance());
                    commentTextView.setFocusable(false);
                    commentTextView.setClickable(false);
                    commentTextView.setLongClickable(false);

                    this.timeView = itemView.findViewById(R.id.txt_time);
                    // The quote and the whole row share this listener, and onClick tells them
                    // apart by view id.
                    replayedCommentView.setOnClickListener(this);

                    itemView.setOnClickListener(this);
                    break;
                case 4:
                    emptyView = itemView.findViewById(R.id.txt_empty);
                    break;
                case 5:
                    errorView = itemView.findViewById(R.id.txt_error);
                    retryButton = itemView.findViewById(R.id.btn_retry);
                    retryButton.setOnClickListener(this);
                default:
                    break;

            }
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it already takes in rows added later, such as
            // those from addNewComment.
            if (viewType == 1)
                switch (v.getId()) {
                    case R.id.txt_replayed_comment_text:
                        callback.onReplayedCommentClick(getAdapterPosition());
                        break;
                    default:
                        // Any other view registered in a comment row, which is the row itself,
                        // opens the options dialog.
                        callback.onCommentOptionsClick(getAdapterPosition());

                }
            else if (viewType == 5)//error view holder
                callback.onRetry();
        }

        /**
         * Carries row taps from a holder to the adapter that created it, using the adapter
         * position or no argument for retry.
         */
        private interface ClickCallback {
            void onCommentOptionsClick(int position);

            void onReplayedCommentClick(int position);

            void onRetry();
        }
    }
}
