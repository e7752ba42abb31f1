/*
 * Tests the home recipe feed against the server. It covers opening a posted recipe, reaching
 * recipes past the first page of 40 by scrolling, a failed later page that collapses to a single
 * error row and reloads on retry, and pull-to-refresh picking up a recipe posted after the first
 * load. The feed's item count is the measure of what has loaded: six special tag rows come ahead
 * of the recipes, and a loading row follows a full page. nextPageFailsThenRetry is shared with
 * another list's test, which passes its own first-page count and its own way back online.
 */
package com.mellevel.yafa.browse;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.HomeActivity;
import com.mellevel.yafa.activity.RecipeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeFeedTest extends JobTestBase {

    @Test
    public void feedShowsPostedRecipeAndTapOpensIt() throws Exception {
        skipIntroAndHints();
        Account cook = signUp("09120000001", "cook");
        int recipeId = postRecipe(cook, "قورمه سبزی", "ناهار", "ایرانی");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView feed = home.findViewById(R.id.recycler_image_sums);
        // 7 is the six tag rows plus the one recipe. Compare 47 in the paging test, where a full
        // page of 40 also brings a loading row.
        waitFor("the feed to load", () -> feed.getAdapter().getItemCount() == 7);
        // Six special tag rows come first, beginning with the data file's first tag.
        List<String> top = Phone.shownTexts(feed);
        assertEquals("صبحانه", top.get(0));
        assertFalse(top.contains("قورمه سبزی"));
        // The user scrolls down to the recipe.
        feed.scrollToPosition(6);
        waitFor("the posted recipe in the feed",
                () -> Phone.shownTexts(home.getWindow().getDecorView()).contains("قورمه سبزی"));

        // Only recipe rows have a recipe name view, so the tag rows are passed over. With one
        // recipe, that recipe's row is the one clicked.
        View row = null;
        for (int i = 0; i < feed.getChildCount(); i++)
            if (feed.getChildAt(i).findViewById(R.id.txt_recipe_name) != null)
                row = feed.getChildAt(i);
        row.performClick();

        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(RecipeActivity.class.getName(), opened.getComponent().getClassName());
        // The extra must carry the same id the server returned from postRecipe.
        assertEquals(recipeId, opened.getExtras().getInt("RecipeId"));
        RecipeActivity recipe = Robolectric.buildActivity(RecipeActivity.class, opened).setup().get();
        waitFor("the recipe detail", () -> Phone.shownTexts(recipe.getWindow().getDecorView()).contains("cook"));
        assertTrue(Phone.shownTexts(recipe.getWindow().getDecorView()).containsAll(Arrays.asList("قورمه سبزی", "ناهار", "ایرانی")));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        skipIntroAndHints();
        Account cook = signUp("09120000001", "cook");
        // 41 recipes: one more than a page of 40, the oldest one last in the feed.
        postRecipe(cook, "کباب کوبیده", "شام");
        // These 40 are posted after the first recipe, so that one is the oldest and only arrives
        // with page 2.
        for (int i = 1; i <= 40; i++)
            postRecipe(cook, "خوراک " + i, "شام");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView feed = home.findViewById(R.id.recycler_image_sums);
        // Six tag rows, 40 recipes and the loading row.
        waitFor("the first page", () -> feed.getAdapter().getItemCount() == 47);

        // The user keeps scrolling down; near the end of page 1 the next page is asked for.
        waitFor("the oldest recipe, on page 2", () -> {
            // Scrolls 500 pixels on each poll. The oldest recipe's name can only appear once page
            // 2 has been requested and appended.
            feed.scrollBy(0, 500);
            return Phone.shownTexts(feed).contains("کباب کوبیده");
        });
    }

    @Test
    public void aFailedPageLeavesOneErrorRowAndRetryReloadsTheFeed() throws Exception {
        skipIntroAndHints();
        Account cook = signUp("09120000001", "cook");
        // 41 recipes fill the first page, so a next page is requested when the list reaches its
        // end.
        for (int i = 1; i <= 41; i++)
            postRecipe(cook, "خوراک " + i, "شام");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView feed = home.findViewById(R.id.recycler_image_sums);
        nextPageFailsThenRetry(feed, 47, this::goOnline);
        // After the retry the feed starts over from the top, with the first tag row first again.
        assertEquals("صبحانه", Phone.shownTexts(feed).get(0));
    }

    /**
     * With the list's first page of count rows shown, the phone drops off the network (its open
     * connections too) and the user scrolls to the end: the next page fails and one error row is
     * left. Back online, retry shows the first page again.
     */
    static void nextPageFailsThenRetry(RecyclerView list, int count, Runnable online) throws Exception {
        // count includes the loading row, so matching it means the first page arrived and another
        // page may follow.
        waitFor("the first page", () -> list.getAdapter().getItemCount() == count);
        goOffline();
        waitFor("the next page's error", () -> {
            // Jumping to the last row, the loading row, asks for the next page while offline. The
            // jump is repeated on every poll until the error shows.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return showsNoConnection(list);
        });
        // Lets any late updates run before the error and row count are checked.
        Phone.settle(200);
        assertEquals(Arrays.asList(list.getContext().getString(R.string.error_no_connection)), shownErrors(list));
        // The first page's rows are all dropped, leaving the single error row as the list's only
        // item.
        assertEquals(1, list.getAdapter().getItemCount());
        // online must run before retry, or the reload would fail again for lack of a connection.
        online.run();
        retry(list);
        // The retry reloads from page one, so the count returns to the first page's count, not to
        // page one plus page two.
        waitFor("the first page again", () -> list.getAdapter().getItemCount() == count);
        // No shown row is left with an error text.
        assertEquals(Arrays.asList(), shownErrors(list));
    }

    private static List<String> shownErrors(RecyclerView list) {
        List<String> errors = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row adds at most one text, the one from its own error view.
            View text = findShown(list.getChildAt(i), R.id.txt_error);
            if (text != null)
                errors.add(((TextView) text).getText().toString());
        }
        return errors;
    }

    @Test
    public void pullingDownReloadsTheFeed() throws Exception {
        skipIntroAndHints();
        Account cook = signUp("09120000001", "cook");
        postRecipe(cook, "قورمه سبزی", "ناهار");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView feed = home.findViewById(R.id.recycler_image_sums);
        waitFor("the feed to load", () -> feed.getAdapter().getItemCount() == 7);
        postRecipe(cook, "آش رشته", "شام");
        // After a second recipe is posted, the feed does not reload by itself: the count stays at
        // 7 after settling.
        Phone.settle(200);
        assertEquals(7, feed.getAdapter().getItemCount());

        pullDown(home.findViewById(R.id.image_swipe_refresh_layout));
        // 8 is the six tag rows plus both recipes.
        waitFor("the new recipe after the refresh", () -> feed.getAdapter().getItemCount() == 8);
        // The newer recipe is expected at position 6, first among the recipes and ahead of the one
        // posted earlier.
        feed.scrollToPosition(6);
        waitFor("the new recipe first among the recipes",
                () -> Phone.shownTexts(feed).contains("آش رشته"));
    }

    /**
     * A finger pulling the list down from near its top, far enough to refresh. Robolectric draws
     * no frames, so the end of the spinner's move, which a drawn frame tells the spinner view, is
     * told here.
     */
    private static void pullDown(SwipeRefreshLayout layout) throws Exception {
        // Every event shares this down time, and each event time is offset from it.
        long start = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // Y positions in pixels: the finger goes down at 40, near the top, then moves to 80, 200
        // and 400, a pull of 360 pixels.
        int[] ys = {40, 80, 200, 400};
        for (int i = 0; i < ys.length; i++) {
            // The first event puts the finger down and the rest move it, 20 ms apart.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(start, start + 20 * i, action, x, ys[i], 0);
            layout.dispatchTouchEvent(event);
            // obtain takes events from a shared pool, so each one is returned after dispatch.
            event.recycle();
        }
        // Lifting at y 400, 100 ms after the down, ends the gesture so the layout can judge
        // whether the pull went far enough.
        MotionEvent up = MotionEvent.obtain(start, start + 100, MotionEvent.ACTION_UP, x, 400, 0);
        layout.dispatchTouchEvent(up);
        up.recycle();
        // Lets the spinner's move animation run on the scheduler's clock before its end is
        // delivered.
        Phone.settle(500);
        // onAnimationEnd is protected on View, so it is reached by reflection with setAccessible.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        // Each ImageView child of the layout is treated as the spinner and is told its animation
        // ended.
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof ImageView)
                animationEnd.invoke(layout.getChildAt(i));
    }
}
