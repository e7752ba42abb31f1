/*
 * Exercises a recipe's comments screen against a live backend. recipeWithComments fills the shared
 * fields: cook's recipe, eater's top-level comment with its id in firstId, and cook's reply to it,
 * all posted straight to the API by postComment. Tests open CommentsActivity either through the
 * recipe screen with openComments, which also checks the extras that screen sends, or directly
 * with commentsOf. They then drive it with helpers: commentRow finds a visible row by its text,
 * chooseOption taps a row and picks from its options dialog, and answer confirms a follow-up
 * question. Results are checked on screen and on the server through serverComments and
 * serverComment.
 */
package com.mellevel.yafa.create;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.CommentsActivity;
import com.mellevel.yafa.activity.OtherUserProfileActivity;
import com.mellevel.yafa.activity.RecipeActivity;
import com.mellevel.yafa.enums.EntityType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 18 to 23: reading a recipe's comments, posting one, replying, copying and reporting a
 * comment, and opening a commenter's profile.
 */
public class CommentsTest extends JobTestBase {

    /**
     * Set by recipeWithComments and read by the helpers. anEarlierCommentListKeepsItsOwnRows
     * reassigns recipeId, after which postComment and serverComments act on the second recipe.
     */
    private Account cook;
    private Account eater;
    private int recipeId;
    /**
     * Id of eater's top-level comment; replies made by the tests must carry it as
     * ReplayedCommentId.
     */
    private int firstId;

    /** A recipe of "cook" with two comments, the second (by cook) replying to eater's first. */
    private void recipeWithComments() throws Exception {
        skipIntroAndHints();
        cook = signUp("09120000001", "cook");
        eater = signUp("09120000002", "eater");
        recipeId = postRecipe(cook, "قورمه سبزی", "ناهار", "ایرانی", "خورش");
        firstId = postComment(eater, "خیلی خوشمزه شد", null);
        // Posted after eater's comment, so this reply is the newer of the two.
        postComment(cook, "نوش جان", firstId);
    }

    /** Opens the recipe screen and taps the button (comments count or send comment) to reach the comments. */
    private CommentsActivity openComments(int button, boolean isPostComment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecipeActivity.class).putExtra("RecipeId", recipeId);
        RecipeActivity recipe = Robolectric.buildActivity(RecipeActivity.class, intent).setup().get();
        // The button is tapped only once the title shows, so the recipe screen has loaded first.
        waitFor("the recipe", () -> shown(recipe).contains("قورمه سبزی"));
        tap(recipe.findViewById(button));

        Intent opened = shadowOf(recipe).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(recipeId, opened.getExtras().getInt("EntityId"));
        // Both buttons start the same screen; only IsPostComment differs, true for the send button
        // and false for the comment count.
        assertEquals(isPostComment, opened.getExtras().getBoolean("IsPostComment"));
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, opened).setup().get();
        waitFor("the comments", () -> commentRow(comments, "خیلی خوشمزه شد") != null);
        return comments;
    }

    @Test
    public void readCommentsNewestAtTheBottomWithTheirReplies() throws Exception {
        recipeWithComments();
        CommentsActivity comments = openComments(R.id.linear_comment, false);

        View first = commentRow(comments, "خیلی خوشمزه شد");
        View reply = commentRow(comments, "نوش جان");
        // Newest at the bottom: the reply was posted later, so it lies lower than the comment it
        // answers.
        assertTrue(reply.getTop() > first.getTop());
        // A right-to-left mark is put before the username and before the text; this prefix is why
        // commentRow matches rows by their ending.
        assertEquals("\u200Feater \u200Fخیلی خوشمزه شد", text(first, R.id.txt_comment_text));
        // A top-level comment hides the quoted line, while the reply shows its parent's text
        // there.
        assertEquals(View.GONE, first.findViewById(R.id.txt_replayed_comment_text).getVisibility());
        assertEquals("خیلی خوشمزه شد", text(reply, R.id.txt_replayed_comment_text));
    }

    @Test
    public void turningThePhoneKeepsOneCommentList() throws Exception {
        recipeWithComments();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class)
                .putExtra("EntityId", recipeId).putExtra("EntityType", EntityType.Recipe);
        ActivityController<CommentsActivity> controller = Robolectric.buildActivity(CommentsActivity.class, open).setup();
        waitFor("the comments", () -> commentRow(controller.get(), "خیلی خوشمزه شد") != null);

        // recreate acts like turning the phone. The root must still hold a single child
        // afterwards, not a second comment list stacked on the first.
        controller.recreate();
        CommentsActivity turned = controller.get();
        waitFor("the comments again", () -> commentRow(turned, "خیلی خوشمزه شد") != null);
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.comment_root)).getChildCount());
    }

    @Test
    public void postAComment() throws Exception {
        recipeWithComments();
        signInApp(eater);
        CommentsActivity comments = openComments(R.id.btn_send_comment, true);
        TextView input = comments.findViewById(R.id.edt_comment);
        // Opening the screen from the send button gives the input focus straight away.
        assertTrue(input.isFocused());

        input.setText("دفعه بعد با لیمو عمانی");
        tap(comments.findViewById(R.id.btn_img_send));
        waitFor("the posted comment", () -> commentRow(comments, "دفعه بعد با لیمو عمانی") != null);
        assertEquals(comments.getString(R.string.message_successful_comment_post), ShadowToast.getTextOfLatestToast());
        // The input is cleared after a successful post; failedPostKeepsTheTextToSendAgain checks
        // that it is kept after a failure.
        assertEquals("", input.getText().toString());
        // serverComments lists newest first, so index 0 is the comment just posted.
        JsonObject posted = serverComments().get(0).getAsJsonObject();
        assertEquals("دفعه بعد با لیمو عمانی", posted.get("Text").getAsString());
        assertEquals("eater", posted.get("Username").getAsString());
        // A top-level comment has a JSON null here, matching what postComment sends when repliedId
        // is null.
        assertTrue(posted.get("ReplayedCommentId").isJsonNull());
    }

    @Test
    public void signedOutUserIsAskedToSignInToComment() throws Exception {
        recipeWithComments();
        CommentsActivity comments = openComments(R.id.linear_comment, false);
        ((TextView) comments.findViewById(R.id.edt_comment)).setText("به به");
        tap(comments.findViewById(R.id.btn_img_send));

        Fragment signIn = comments.getFragmentManager().findFragmentByTag("SIGN_IN_FRAGMENT_TAG");
        assertNotNull(signIn);
        assertEquals(comments.getString(R.string.label_login_header_comment),
                ((TextView) signIn.getView().findViewById(R.id.txt_login_header)).getText().toString());
        // Still two comments: the tap only asked for sign-in and sent nothing.
        assertEquals(2, serverComments().size());
    }

    @Test
    public void failedPostKeepsTheTextToSendAgain() throws Exception {
        recipeWithComments();
        signInApp(eater);
        CommentsActivity comments = openComments(R.id.btn_send_comment, true);
        get(ACC + "Logout/?deviceId=null", eater.token);
        TextView input = comments.findViewById(R.id.edt_comment);
        input.setText("به به");
        tap(comments.findViewById(R.id.btn_img_send));

        String forbidden = comments.getString(R.string.error_forbidden);
        waitFor("the error message", () -> forbidden.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("به به", input.getText().toString());
        // The send button is visible again, so the kept text can be sent once more.
        assertTrue(comments.findViewById(R.id.btn_img_send).isShown());
        assertEquals(2, serverComments().size());
    }

    @Test
    public void replyToAComment() throws Exception {
        recipeWithComments();
        signInApp(cook);
        CommentsActivity comments = openComments(R.id.linear_comment, false);
        View replyBar = comments.findViewById(R.id.relative_replayed_comment);

        // A reply started and closed again leaves the next comment top-level.
        chooseOption(comments, "نوش جان", 0);
        assertTrue(replyBar.isShown());
        tap(comments.findViewById(R.id.img_btn_replay_close));
        assertFalse(replyBar.isShown());

        chooseOption(comments, "خیلی خوشمزه شد", 0);
        assertTrue(replyBar.isShown());
        assertEquals("eater", text(replyBar, R.id.txt_replayed_username));
        assertEquals("خیلی خوشمزه شد", text(replyBar, R.id.txt_replayed_comment));
        ((TextView) comments.findViewById(R.id.edt_comment)).setText("با برنج ایرانی");
        tap(comments.findViewById(R.id.btn_img_send));

        waitFor("the reply", () -> commentRow(comments, "با برنج ایرانی") != null);
        // The reply bar closes once the reply has been sent.
        assertFalse(replyBar.isShown());
        assertEquals("خیلی خوشمزه شد", text(commentRow(comments, "با برنج ایرانی"), R.id.txt_replayed_comment_text));
        // The server stores the reply against eater's comment.
        assertEquals(firstId, serverComments().get(0).getAsJsonObject().get("ReplayedCommentId").getAsInt());
    }

    @Test
    public void failedReplyIsSentAgainAsAReply() throws Exception {
        recipeWithComments();
        signInApp(cook);
        CommentsActivity comments = openComments(R.id.linear_comment, false);
        chooseOption(comments, "خیلی خوشمزه شد", 0);
        ((TextView) comments.findViewById(R.id.edt_comment)).setText("با برنج ایرانی");
        get(ACC + "Logout/?deviceId=null", cook.token);
        tap(comments.findViewById(R.id.btn_img_send));
        String forbidden = comments.getString(R.string.error_forbidden);
        waitFor("the error message", () -> forbidden.equals(ShadowToast.getTextOfLatestToast()));
        // The reply bar stays open after the failure, keeping the reply target for the resend.
        assertTrue(comments.findViewById(R.id.relative_replayed_comment).isShown());

        // Signed in again, the user sends the reply still shown once more.
        cook = signUp(cook.phone, null);
        cook.username = "cook";
        signInApp(cook);
        tap(comments.findViewById(R.id.btn_img_send));
        waitFor("the reply", () -> commentRow(comments, "با برنج ایرانی") != null);
        assertEquals(firstId, serverComments().get(0).getAsJsonObject().get("ReplayedCommentId").getAsInt());
    }

    @Test
    public void copyAComment() throws Exception {
        recipeWithComments();
        CommentsActivity comments = openComments(R.id.linear_comment, false);
        // Option 1 puts the comment's own text, without the username, on the clipboard.
        chooseOption(comments, "خیلی خوشمزه شد", 1);

        ClipboardManager clipboard = (ClipboardManager) comments.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("خیلی خوشمزه شد", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void reportACommentAndCancelTheReport() throws Exception {
        recipeWithComments();
        signInApp(cook);
        CommentsActivity comments = openComments(R.id.linear_comment, false);

        // Option 2 reports the comment and first asks for confirmation.
        chooseOption(comments, "خیلی خوشمزه شد", 2);
        answer(comments.getString(R.string.label_ask_to_report_comment), DialogInterface.BUTTON_POSITIVE);
        waitFor("the report", () -> comments.getString(R.string.message_successful_report).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(serverComment(firstId).get("UserReported").getAsBoolean());

        // A reported comment offers to cancel the report instead.
        String cancel = comments.getResources().getStringArray(R.array.reported_comment_options)[2];
        assertEquals(cancel, chooseOption(comments, "خیلی خوشمزه شد", 2));
        answer(comments.getString(R.string.label_ask_to_cancel_report), DialogInterface.BUTTON_POSITIVE);
        waitFor("the cancelled report",
                () -> comments.getString(R.string.message_successful_cancel_report).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(serverComment(firstId).get("UserReported").getAsBoolean());
    }

    @Test
    public void commentersNameOpensTheirProfile() throws Exception {
        recipeWithComments();
        signInApp(cook);
        CommentsActivity comments = openComments(R.id.linear_comment, false);
        TextView text = commentRow(comments, "خیلی خوشمزه شد").findViewById(R.id.txt_comment_text);
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // The username at the start of the text is the only clickable span, and it must cover
        // exactly eater.
        assertEquals(1, links.length);
        assertEquals("eater", spanned.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString());
        links[0].onClick(text);

        Intent opened = shadowOf(comments).getNextStartedActivity();
        assertEquals(OtherUserProfileActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(eater.userId, opened.getStringExtra("userId"));
    }

    @Test
    public void aFailedOlderPageLeavesOneErrorRowAndRetryReloads() throws Exception {
        recipeWithComments();
        // With the two comments already there, this makes 25 comments, more than one page, so the
        // list has an older page to fetch.
        for (int i = 1; i <= 23; i++)
            postComment(cook, "نظر " + i, null);
        CommentsActivity comments = commentsOf(recipeId);
        RecyclerView list = comments.findViewById(R.id.recycler_comments);
        // The 23rd added comment is the newest, so seeing it shows that the first page has loaded.
        waitFor("the first page", () -> commentRow(comments, "نظر 23") != null);

        goOffline();
        // Scrolling to position 20 asks for older comments, which fail offline; the list must
        // shrink to the error row alone.
        list.scrollToPosition(20);
        waitFor("the error row alone", () -> showsNoConnection(list) && list.getChildCount() == 1);
        goOnline();
        retry(list);
        waitFor("the first page again", () -> commentRow(comments, "نظر 23") != null);
    }

    @Test
    public void anEarlierCommentListKeepsItsOwnRows() throws Exception {
        recipeWithComments();
        CommentsActivity first = commentsOf(recipeId);
        waitFor("the comments", () -> commentRow(first, "خیلی خوشمزه شد") != null);
        // From here on, recipeId points postComment and serverComments at the new recipe.
        recipeId = postRecipe(cook, "آش رشته", "شام");
        postComment(eater, "عالی", null);
        CommentsActivity second = commentsOf(recipeId);
        waitFor("the other recipe's comment", () -> commentRow(second, "عالی") != null);

        // Back on the first list, its row's options act on its own comment.
        chooseOption(first, "خیلی خوشمزه شد", 1);
        ClipboardManager clipboard = (ClipboardManager) first.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("خیلی خوشمزه شد", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Opens the comments of the recipe as the recipe screen does. */
    private static CommentsActivity commentsOf(int recipeId) {
        return Robolectric.buildActivity(CommentsActivity.class, new Intent().putExtra("EntityId", recipeId)
                .putExtra("EntityType", EntityType.Recipe).putExtra("IsPostComment", false)).setup().get();
    }

    /** Taps the comment's row and picks an item of its options; returns that item's text. */
    private static String chooseOption(CommentsActivity comments, String commentText, int option) {
        tap(commentRow(comments, commentText));
        // The options show as the latest AlertDialog; the item's text is read from the adapter
        // before the click.
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(options.isShowing());
        ListView items = options.getListView();
        String item = items.getAdapter().getItem(option).toString();
        // performItemClick with the child view, position and id runs the dialog's item listener as
        // a real tap would.
        items.performItemClick(items.getChildAt(option), option, items.getAdapter().getItemId(option));
        // A short settle lets the chosen action run before the caller checks its effect.
        Phone.settle(20);
        return item;
    }

    /** Checks the question of the confirmation dialog on screen and presses one of its buttons. */
    private static void answer(String question, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // android.R.id.message is the dialog's message view, which holds the question.
        assertEquals(question, text(dialog.getWindow().getDecorView(), android.R.id.message));
        tap(dialog.getButton(button));
    }

    /** The row on screen whose comment text ends with the text, or null. */
    private static View commentRow(CommentsActivity comments, String commentText) {
        RecyclerView list = comments.findViewById(R.id.recycler_comments);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.txt_comment_text);
            // Rows that are hidden or have no comment text view are skipped, and an ending match
            // ignores the username and marks in front. The first match in child order is returned.
            if (text != null && text.isShown() && text.getText().toString().endsWith(commentText))
                return list.getChildAt(i);
        }
        return null;
    }

    /** Posts a comment on the recipe as the account's app does; returns its id. */
    private int postComment(Account account, String text, Integer repliedId) throws IOException {
        JsonObject comment = new JsonObject();
        comment.addProperty("Text", text);
        comment.addProperty("EntityId", recipeId);
        comment.addProperty("EntityType", "Recipe");
        // With a null Integer, Gson's addProperty stores a JSON null, so the comment is sent as
        // top-level.
        comment.addProperty("ReplayedCommentId", repliedId);
        return new Gson().fromJson(post(REC + "CommentApi/createComment/", comment.toString(), account.token),
                JsonObject.class).get("CommentId").getAsInt();
    }

    /** The recipe's comments on the server, newest first, as cook sees them. */
    private JsonArray serverComments() throws IOException {
        // Only page 1 with a page size of 20 is read, so a comment further down is not found.
        return new Gson().fromJson(get(REC + "CommentApi/getComments/?pageSize=20&pageNumber=1&firstItemId=null&entityId="
                + recipeId + "&entityType=Recipe", cook.token), JsonObject.class).getAsJsonArray("Results");
    }

    private JsonObject serverComment(int commentId) throws IOException {
        // Each serverComments call sends a fresh request and reads the current state; if no
        // comment has the id, the test fails with an AssertionError.
        for (int i = 0; i < serverComments().size(); i++)
            if (serverComments().get(i).getAsJsonObject().get("CommentId").getAsInt() == commentId)
                return serverComments().get(i).getAsJsonObject();
        throw new AssertionError("no comment " + commentId);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static List<String> shown(Activity activity) {
        return Phone.shownTexts(activity.getWindow().getDecorView());
    }
}
