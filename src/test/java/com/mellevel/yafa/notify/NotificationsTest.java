/*
 * Drives the notifications tab of home against server data made through the base class's requests.
 * My tab lists a follow, a recipe like, an image like and a comment, each with links that open
 * what they name. The friends tab lists posts of followed users and grows on swipe-refresh.
 * Signed-out, empty and error replies each get their own row. Text is checked through
 * Phone.shownTexts and find, which accepts only text views shown with a visible rectangle. tapText
 * and swipeDown send hand-made touch events, onShownPage picks the pager page fully on screen, and
 * real drawing and view animations are on only for each test.
 */
package com.mellevel.yafa.notify;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.HomeActivity;
import com.mellevel.yafa.activity.OtherUserProfileActivity;
import com.mellevel.yafa.activity.RecipeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowView;

import java.util.Arrays;
import java.util.List;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Real text layout, so a tap on a word of a sentence lands on that word's link. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest extends JobTestBase {

    /** Right-to-left mark the app puts before each user name. */
    private static final String RLM = "\u200f";

    /**
     * The screen draws as a phone's does, frame by frame as the clock moves: the pager slides to
     * a tab and the refresh spinner settles as they draw, and an endless animation on the page
     * does not keep the host running frames at once for ever.
     */
    @Before
    public void drawLikeAPhone() {
        // Every test here starts past the intro and the hint tours, so no hint covers the rows
        // that are tapped.
        skipIntroAndHints();
        ShadowChoreographer.setPaused(true);
        ShadowView.setUseRealDrawTraversals(true);
        ShadowView.setUseRealViewAnimations(true);
    }

    /** The draw settings outlive the test in the host; they go back for the next test class. */
    @After
    public void drawAsBefore() {
        ShadowView.setUseRealDrawTraversals(false);
        ShadowView.setUseRealViewAnimations(false);
    }

    @Test
    public void myTabTellsEachActionAndItsLinksOpenWhatTheyName() throws Exception {
        Account me = signUp("09120000001", "me");
        Account sara = signUp("09120000002", "sara");
        int recipeId = postRecipe(me, "قورمه سبزی", "ناهار");
        // The image is uploaded on the recipe so the image-like row has a thumbnail and an image
        // id to open.
        int imageId = uploadImage(me, recipeId);
        get(ACC + "TriggerFollowUser/?selectedUserId=" + me.userId, sara.token);
        get(REC + "RecipeApi/TriggerRecipeLike/?recipeId=" + recipeId, sara.token);
        get(REC + "RecipeImageApi/TriggerRecipeImageLike/?imageId=" + imageId, sara.token);
        // The second account follows, likes the recipe, likes the image and then comments, in that
        // order, giving four notifications with the comment newest.
        post(REC + "CommentApi/createComment",
                "{\"Text\":\"عالی بود\",\"EntityId\":" + recipeId + ",\"EntityType\":\"Recipe\"}", sara.token);

        HomeActivity home = openNotifications(me);
        // Each sentence starts with RLM and the user name, matching the row's text exactly, since
        // find compares whole strings.
        String comment = RLM + "sara نظر جدیدی به قورمه سبزی داد";
        waitFor("my notifications", () -> shown(home).containsAll(Arrays.asList(comment,
                RLM + "sara قورمه سبزی را لایک کرد", RLM + "sara عکس شما را لایک کرد", "اعلان‌های من (۴)")));
        // The newest, the comment, is the top row on opening, with no scroll.
        RecyclerView list = (RecyclerView) onShownPage(home, R.id.recycler_your_notifications);
        // The top row is the child with the smallest top, because a RecyclerView's child order
        // need not match the order on screen.
        View top = list.getChildAt(0);
        for (int i = 1; i < list.getChildCount(); i++)
            if (list.getChildAt(i).getTop() < top.getTop())
                top = list.getChildAt(i);
        assertEquals(textView(home, comment).getParent(), top);

        // Tapping the recipe name inside the like sentence must start RecipeActivity with that
        // recipe's id.
        tapText(textView(home, RLM + "sara قورمه سبزی را لایک کرد"), "قورمه سبزی");
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(RecipeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(recipeId, opened.getIntExtra("RecipeId", 0));

        // The thumbnail sits in the same row as the sentence; its drawable must load before the
        // tap, which adds an ImageDetailDialog carrying the uploaded imageId.
        View imageRow = (View) textView(home, RLM + "sara عکس شما را لایک کرد").getParent();
        ImageView thumbnail = imageRow.findViewById(R.id.img_recipe_image);
        waitFor("the thumbnail", () -> thumbnail.getDrawable() != null);
        thumbnail.performClick();
        Phone.settle(100);
        Fragment detail = home.getFragmentManager().findFragmentByTag("ImageDetailDialog");
        assertEquals(imageId, detail.getArguments().getInt("imageId"));
        ((DialogFragment) detail).dismiss();
        // The dialog is dismissed and settled so later taps reach the list and not the dialog.
        Phone.settle(100);

        // The oldest, the follow, is last on the list; the user scrolls down to it.
        list.scrollToPosition(0);
        // Position 0 holds the oldest notification, shown at the bottom, so scrolling to it brings
        // the follow row into view.
        waitFor("the follow", () -> shown(home).contains(RLM + "sara شما را دنبال می کند"));
        tapText(textView(home, RLM + "sara شما را دنبال می کند"), "sara");
        opened = shadowOf(home).getNextStartedActivity();
        assertEquals(OtherUserProfileActivity.class.getName(), opened.getComponent().getClassName());
        // userId arrives as a string extra, unlike RecipeId, which is read as an int.
        assertEquals(sara.userId, opened.getStringExtra("userId"));
    }

    @Test
    public void friendsTabTellsTheirNewsAndSwipeRefreshBringsMore() throws Exception {
        Account me = signUp("09120000001", "me");
        Account sara = signUp("09120000002", "sara");
        get(ACC + "TriggerFollowUser/?selectedUserId=" + sara.userId, me.token);
        uploadImage(sara, postRecipe(sara, "کشک بادمجان", "شام"));

        HomeActivity home = openNotifications(me);
        waitFor("the notification tabs", () -> home.findViewById(R.id.notification_tabs) != null);
        TabLayout tabs = home.findViewById(R.id.notification_tabs);
        ((View) tabs.getTabAt(1).getCustomView().getParent()).performClick();
        // Also waits for a page to be fully on screen, since swipeDown needs the refresh layout of
        // the shown page.
        waitFor("friends' notifications", () -> shown(home).containsAll(Arrays.asList(
                RLM + "sara غذای کشک بادمجان را ارسال کرد", RLM + "sara عکس جدیدی را ارسال کرد", "دوستان (۲)"))
                && onShownPage(home, R.id.recycler_your_notifications) != null);

        // The recipe posted after loading shows only after the refresh. The count then reads one,
        // so only the new item is counted while the older recipe row stays.
        postRecipe(sara, "میرزا قاسمی", "شام");
        swipeDown(home);
        waitFor("the new recipe", () -> shown(home).containsAll(Arrays.asList(
                RLM + "sara غذای میرزا قاسمی را ارسال کرد", RLM + "sara غذای کشک بادمجان را ارسال کرد", "دوستان (۱)")));
    }

    @Test
    public void signedOutShowsTheErrorAndALoginButtonThatOffersSignIn() {
        // No account is signed in, so the tab shows the not-logged-in error with a login button.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tab_notifications).performClick();
        waitFor("the sign-in prompt", () -> shown(home).contains(home.getString(R.string.error_not_login_notifications)));

        textView(home, home.getString(R.string.label_login)).performClick();
        Phone.settle(100);
        assertNotNull(home.getFragmentManager().findFragmentByTag("SIGN_IN_FRAGMENT_TAG"));
    }

    @Test
    public void noNotificationsSaySoWithoutACount() throws Exception {
        HomeActivity home = openNotifications(signUp("09120000001", "me"));
        waitFor("the empty row", () -> shown(home).contains(home.getString(R.string.message_empty_notifications)));
        // The title must show without any count in brackets when the list is empty.
        assertTrue(shown(home).contains("اعلان‌های من"));
    }

    @Test
    public void anErrorReplyShowsItsTextAndARetryButton() throws Exception {
        Account me = signUp("09120000001", "me");
        get(ACC + "Logout/?deviceId=null", me.token);

        HomeActivity home = openNotifications(me);
        waitFor("the error row", () -> shown(home).containsAll(Arrays.asList(
                home.getString(R.string.error_forbidden), home.getString(R.string.label_retry))));
    }

    /** Opens the app signed in as the account and taps the notifications tab. */
    private static HomeActivity openNotifications(Account account) {
        signInApp(account);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tab_notifications).performClick();
        return home;
    }

    private static List<String> shown(Activity activity) {
        return Phone.shownTexts(activity.getWindow().getDecorView());
    }

    /** The text view on screen that shows the text. */
    private static TextView textView(Activity activity, String text) {
        TextView found = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no text view shows " + text, found);
        return found;
    }

    /**
     * Searches depth-first and returns the first match in child order. A text view counts only if
     * it is shown and has a visible rectangle, so copies on an off-screen page or in scrolled-out
     * rows are passed over.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())
                && ((TextView) view).getText().toString().equals(text))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Taps the text view where the part of its text shows, as a user taps a link. */
    private static void tapText(TextView view, String part) {
        int start = view.getText().toString().indexOf(part);
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(start);
        // The middle of the columns that show the part; in right-to-left text they are found by looking.
        int from = -1;
        int to = -1;
        // Probes every pixel column. A column counts when its offset lies strictly inside the
        // part; for a part at offsets 10 to 17, only offsets 11 to 17 count, which keeps the edge
        // columns of neighbouring characters out.
        for (int column = 0; column < view.getWidth(); column++) {
            int offset = layout.getOffsetForHorizontal(line, column);
            if (offset > start && offset < start + part.length()) {
                from = from < 0 ? column : from;
                to = column;
            }
        }
        // Layout coordinates leave out padding, so total padding is added back; x is the middle of
        // the first and last matching column, y the middle of the line.
        float x = view.getTotalPaddingLeft() + (from + to) / 2f;
        float y = view.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Phone.settle(50);
    }

    /** The view with this id on the notification page the user sees whole, null while a page slides. */
    private static View onShownPage(Activity activity, int id) {
        ViewGroup pager = activity.findViewById(R.id.notification_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View view = pager.getChildAt(i).findViewById(id);
            Rect shown = new Rect();
            // A page counts as shown only when the view's visible width equals its full width, so
            // while the pager slides, no page qualifies and null is returned.
            if (view != null && view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth())
                return view;
        }
        return null;
    }

    /** Pulls the shown notification list down, as a user swipes to refresh. */
    private static void swipeDown(Activity activity) {
        View refresh = onShownPage(activity, R.id.your_notifications_swipe_refresh_layout);
        float x = refresh.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Twenty moves of 30 px each drag from y 10 to y 610 over 200 ms, and the finger lifts at
        // 610, a pull long enough for the refresh the test then waits for.
        for (int step = 1; step <= 20; step++)
            refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, x, 10 + step * 30, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now + 220, MotionEvent.ACTION_UP, x, 610, 0));
    }
}
