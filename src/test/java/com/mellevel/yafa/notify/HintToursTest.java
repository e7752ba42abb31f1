/*
 * Checks the tap-target hint tours on the home, recipe and tag-recipes screens. A hint stays until
 * its target is tapped, the next hint of a tour follows, and once a tour is done, a fresh activity
 * shows no hint. tapHint waits for the TapTargetView laid over the decor view. It then sends a
 * down/up pair at the target's centre, mapped into the hint's own coordinates, and repeats the
 * pair until the hint has left its parent. shownHint finds that view among the decor's direct
 * children. Setup calls isFirstRun once and pauses the choreographer, so frames follow the clock.
 */
package com.mellevel.yafa.notify;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.HomeActivity;
import com.mellevel.yafa.activity.RecipeActivity;
import com.mellevel.yafa.activity.TagRecipesActivity;
import com.mellevel.yafa.helper.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import host.Phone;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class HintToursTest extends JobTestBase {

    /**
     * Past the first-run intro. Frames come only as the clock moves, as from a display; the
     * no-tags prompt flashes for ever, and the host would otherwise run each next frame at once.
     */
    @Before
    public void pastTheIntro() {
        // Called only for its effect; the returned value is ignored.
        SessionManager.getInstance().isFirstRun();
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void homeTourEndsByOfferingSignInToAGuest() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A guest's home tour is the user icon and then the search icon; after the last tap, the
        // sign-in dialog fragment must have been added.
        tapHint(home, home.findViewById(R.id.img_user));
        tapHint(home, home.findViewById(R.id.img_search));
        assertNotNull(home.getFragmentManager().findFragmentByTag("SIGN_IN_FRAGMENT_TAG"));

        // A second home, settled for a second, must show no hint, so the finished tour is
        // remembered beyond the activity that ran it.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Phone.settle(1000);
        assertNull(shownHint(again));
    }

    @Test
    public void noTagsHintShowsUntilItsTargetIsTapped() throws Exception {
        // Marks the hint stored under this id as shown before home opens, so the hint the test
        // then taps is the one on the no-tags prompt.
        SessionManager.getInstance().setHintShown("HINT45481");
        signInApp(signUp("09120000001", "sara"));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        tapHint(home, home.findViewById(R.id.img_no_tags));

        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The prompt is waited for first, because a hint on it could only open once it shows;
        // settling then gives a still-due hint time to appear.
        waitFor("the no-tags prompt", again.findViewById(R.id.img_no_tags)::isShown);
        Phone.settle(1000);
        assertNull(shownHint(again));
    }

    @Test
    public void recipeToursShowOneAfterTheOtherUntilFinished() throws Exception {
        Account cook = signUp("09120000001", "cook");
        // The returned recipe id goes to every RecipeActivity below as the int extra RecipeId.
        int recipeId = postRecipe(cook, "قورمه سبزی", "ناهار", "ایرانی");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), RecipeActivity.class)
                .putExtra("RecipeId", recipeId);

        // The first recipe tour is the like button and then the last tag chip in the tag flow
        // layout.
        RecipeActivity first = Robolectric.buildActivity(RecipeActivity.class, open).setup().get();
        tapHint(first, first.findViewById(R.id.fab_like));
        ViewGroup tags = first.findViewById(R.id.flow_layout_tags);
        tapHint(first, tags.getChildAt(tags.getChildCount() - 1));

        // A new activity carries on with the second tour: comments, likes, then images.
        RecipeActivity second = Robolectric.buildActivity(RecipeActivity.class, open).setup().get();
        tapHint(second, second.findViewById(R.id.linear_comment));
        tapHint(second, second.findViewById(R.id.linear_like));
        tapHint(second, second.findViewById(R.id.linear_image));

        // The author's name showing proves the recipe has loaded before the check that no third
        // tour opens.
        RecipeActivity third = Robolectric.buildActivity(RecipeActivity.class, open).setup().get();
        waitFor("the recipe", () -> Phone.shownTexts(third.getWindow().getDecorView()).contains("cook"));
        Phone.settle(1000);
        assertNull(shownHint(third));
    }

    @Test
    public void tagSortHintComesBackUntilItsTargetIsTapped() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), TagRecipesActivity.class)
                .putExtra("tagId", 1).putExtra("tagName", "ناهار");

        // Closing the activity without tapping the target must not count the sort hint as done, so
        // it is expected again below.
        TagRecipesActivity left = Robolectric.buildActivity(TagRecipesActivity.class, open).setup().get();
        waitFor("the sort hint", () -> shownHint(left) != null);
        left.finish();

        TagRecipesActivity back = Robolectric.buildActivity(TagRecipesActivity.class, open).setup().get();
        tapHint(back, back.findViewById(R.id.btn_img_sort));

        TagRecipesActivity again = Robolectric.buildActivity(TagRecipesActivity.class, open).setup().get();
        Phone.settle(1000);
        assertNull(shownHint(again));
    }

    /**
     * Waits for the hint to open and taps its target where the view under it shows, as a user
     * does, again while the hint is still opening and does not take taps.
     */
    private static void tapHint(Activity activity, View target) {
        waitFor("a hint", () -> shownHint(activity) != null);
        TapTargetView hint = shownHint(activity);
        waitFor("the hint to close", () -> {
            int[] targetAt = new int[2];
            int[] hintAt = new int[2];
            target.getLocationOnScreen(targetAt);
            hint.getLocationOnScreen(hintAt);
            // The target's centre is taken relative to the hint's screen position, because
            // dispatchTouchEvent reads coordinates in the receiving view's own frame.
            float x = targetAt[0] - hintAt[0] + target.getWidth() / 2f;
            float y = targetAt[1] - hintAt[1] + target.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            // A down and an up at one point 50 ms apart make a tap. The pair is sent again on each
            // poll while the hint is still opening and ignores taps.
            hint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            hint.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            // After each tap the clock moves 300 ms; the hint counts as closed once it is detached
            // from the window.
            Phone.settle(300);
            return hint.getParent() == null;
        });
    }

    /** The hint laid over the window, if one is open. */
    private static TapTargetView shownHint(Activity activity) {
        // Only the decor's direct children are searched, and a TapTargetView whose isVisible is
        // false is skipped.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i) instanceof TapTargetView && ((TapTargetView) decor.getChildAt(i)).isVisible())
                return (TapTargetView) decor.getChildAt(i);
        return null;
    }
}
