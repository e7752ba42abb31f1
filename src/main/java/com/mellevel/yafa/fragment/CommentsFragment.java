/*
 * Shows the comment list of one entity and lets a signed-in user post a new comment or a reply to
 * an existing one. newInstance stores the entity id, entity type and post flag in the arguments
 * bundle, and onCreateView reads them back to build the CommentAdapter and the reply listener.
 * Tapping reply in the adapter fills the reply bar and sets replyToCommentId. onClick then sends a
 * CreateComment through CommentRequest, swapping the send button for a progress view until the
 * success or error callback restores it. replyToCommentId is shared state: it is set by the reply
 * listener, read when sending, and cleared after a successful post or when the reply bar is
 * closed.
 */
package com.mellevel.yafa.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.mellevel.yafa.R;
import com.mellevel.yafa.adapter.CommentAdapter;
import com.mellevel.yafa.enums.EntityType;
import com.mellevel.yafa.enums.LoginReason;
import com.mellevel.yafa.jsonModel.input.Comment;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.jsonModel.output.CreateComment;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.severRequest.CommentRequest;
import com.mellevel.yafa.util.UserValidationHelper;
import com.mellevel.yafa.view.CustomFontTextView;
import com.mellevel.yafa.view.SimpleDividerItemDecoration;

/**
 * this fragment showing list of comments for a particular entity ( recipe or image ).<br/>
 */
public class CommentsFragment extends Fragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    private CommentAdapter adapter;
    private ImageView sendButton;
    private EditText commentInput;
    private RelativeLayout repliedCommentLayout;
    private CustomFontTextView repliedCommentText;
    private CustomFontTextView repliedUsername;
    private ImageView replyCloseButton;
    private CommentRequest commentRequest;
    private EntityType entityType;
    /**
     * Read from the arguments in onCreateView and sent with every comment, so it must match the
     * entity whose comments the adapter loads.
     */
    private int entityId;
    private ErrorDescriptor errorDescriptor;
    /**
     * Shown in place of sendButton while a post is pending, so the send button cannot be tapped
     * again until a callback brings it back.
     */
    private View sendingView;

    /**
     * creates a new instance of this fragment
     *
     * @param entityId      this is id of recipe or image which need to get comment.
     * @param entityType    type of entity, a recipe or an image.
     * @param isPostComment when user request for posting comments. this value must true, otherwise must be false.
     * @return new instance of this fragment.
     */
    public static CommentsFragment newInstance(int entityId, EntityType entityType, boolean isPostComment) {

        // These keys must match the ones read in onCreateView. Keeping the values in the arguments
        // lets them survive when the system recreates the fragment.
        Bundle bundle = new Bundle();
        bundle.putInt("EntityId", entityId);
        // The enum is stored as a Serializable, so onCreateView reads it back with get and a cast.
        bundle.putSerializable("EntityType", entityType);
        bundle.putBoolean("IsPostComment", isPostComment);

        CommentsFragment fragment = new CommentsFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_comments, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_comments);
        sendButton = (ImageView) rootView.findViewById(R.id.btn_img_send);
        commentInput = (EditText) rootView.findViewById(R.id.edt_comment);
        repliedCommentText = (CustomFontTextView) rootView.findViewById(R.id.txt_replayed_comment);
        repliedUsername = (CustomFontTextView) rootView.findViewById(R.id.txt_replayed_username);
        repliedCommentLayout = (RelativeLayout) rootView.findViewById(R.id.relative_replayed_comment);
        replyCloseButton = (ImageView) rootView.findViewById(R.id.img_btn_replay_close);
        sendingView = rootView.findViewById(R.id.view_comment_sending);
        errorDescriptor=new ErrorDescriptor(getActivity());
        Bundle bundle = getArguments();
        entityId = bundle.getInt("EntityId");
        entityType = (EntityType) bundle.get("EntityType");
        boolean isPostComment = bundle.getBoolean("IsPostComment");

        adapter = new CommentAdapter(getActivity(), entityType, entityId, false);

        commentRequest = new CommentRequest();

        adapter.setOnReplayClickListener(new CommentAdapter.OnReplayClickListener() {
            @Override
            public void onReplayClick(int commentId, String commentText, String username) {

                repliedCommentLayout.setVisibility(View.VISIBLE);
                repliedCommentText.setFarsiText(commentText);
                repliedUsername.setFarsiText(username);
                // This id stays set until a post succeeds or the close button is tapped, so every
                // send in between is posted as a reply to this comment.
                replyToCommentId = commentId;
            }
        });

        // The fragment opens with the input focused only when it was created for posting.
        if (isPostComment)
            commentInput.requestFocus();

        sendButton.setOnClickListener(this);
        replyCloseButton.setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // With reverse layout, items fill from the bottom of the list, so position 0 sits at the
        // bottom.
        layoutManager.setReverseLayout(true);

        recyclerView.setLayoutManager(layoutManager);
        final int spacing = getResources().getDimensionPixelSize(R.dimen.spacing_normal);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity(), spacing));
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    /**
     * Null means the next post is a plain comment. Although declared after onCreateView, the field
     * is set to null when the fragment is constructed.
     */
    private Integer replyToCommentId = null;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_img_send:

                // Sending requires a signed-in user; the check uses LoginReason.Comment as the
                // sign-in reason.
                if (UserValidationHelper.isValid(getActivity(), LoginReason.Comment))
                {
                    sendButton.setVisibility(View.GONE);
                    sendingView.setVisibility(View.VISIBLE);

                    CreateComment comment = new CreateComment();
                    // The text is sent as typed. Empty input is not checked here.
                    comment.setText(commentInput.getText().toString());
                    comment.setEntityId(entityId);
                    comment.setEntityType(entityType);
                    // Stays null for a plain comment.
                    comment.setReplayedCommentId(replyToCommentId);

                    commentRequest.postComment(comment, new Response.Listener<Comment>() {
                        @Override
                        public void onResponse(Comment comment) {
                            // The response can arrive after the fragment is hidden or detached.
                            // Returning early keeps the views and getActivity from being used
                            // then.
                            if (!isAdded() || !isVisible())
                                return;

                            repliedCommentLayout.setVisibility(View.GONE);

                            sendButton.setVisibility(View.VISIBLE);
                            sendingView.setVisibility(View.GONE);

                            adapter.addNewComment(comment);

                            // These fields are set after addNewComment, and they are read from the
                            // reply views only when this was a reply.
                            if (replyToCommentId != null) {
                                comment.setReplayedCommentText(repliedCommentText.getText().toString());
                                comment.setReplayedUsername(repliedUsername.getText().toString());
                            }

                            Toast.makeText(getActivity(), getString(R.string.message_successful_comment_post), Toast.LENGTH_LONG).show();

                            // Clearing the reply target together with the reply bar hidden above
                            // makes the next post a plain comment.
                            replyToCommentId=null;
                            commentInput.setText("");

                            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            // The keyboard is hidden through the input's window token after a
                            // successful post.
                            imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                        }
                    } , new ErrorListenerImpl.CustomErrorListener() {
                        @Override
                        public void onError(RefinedError errorDetail) {
                            // Uses the same guard as the success path, because the error can also
                            // arrive after the fragment has left the screen.
                            if (!isAdded() || !isVisible())
                                return;

                            sendButton.setVisibility(View.VISIBLE);
                            sendingView.setVisibility(View.GONE);
                            // The reply bar, its reply target and the typed text stay, so sending
                            // again posts the same reply.
                            Toast.makeText(getActivity(),errorDescriptor.getNetError(errorDetail),Toast.LENGTH_LONG).show();}
                    });

                }
                break;
            // Closing drops only the reply target. The typed text stays and is sent as a plain
            // comment.
            case R.id.img_btn_replay_close:
                repliedCommentLayout.setVisibility(View.GONE);
                replyToCommentId=null;
                break;
        }
    }
}
