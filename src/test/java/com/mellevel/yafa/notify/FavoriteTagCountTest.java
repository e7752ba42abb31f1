/*
 * Drives the home screen through the pinned-tag count. With no pinned tags, home shows the no-tags
 * prompt, flashes it, and opens tag pinning on a click. With pinned tags, or when the count
 * request fails, home shows the rate icon instead. Each test signs an account up, signs the app in
 * through the base class, builds HomeActivity with Robolectric and then waits on what is visible.
 * One test reloads the count and then destroys home, checking that no flash runnable is still
 * queued on the main looper.
 */
package com.mellevel.yafa.notify;

import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.AllTagsActivity;
import com.mellevel.yafa.activity.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class FavoriteTagCountTest extends JobTestBase {

    /**
     * The no-tags prompt flashes for as long as it shows. Frames come only as the clock moves, as
     * from a display; otherwise the host runs each next frame at once and never gets idle.
     */
    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void noPinnedTagsFlashThePromptThatOpensTagPinning() throws Exception {
        skipIntroAndHints();
        signInApp(signUp("09120000001", "sara"));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View noTags = home.findViewById(R.id.img_no_tags);
        waitFor("the no-tags prompt", noTags::isShown);
        // The prompt and the rate icon exclude each other: while the prompt shows, the icon must
        // stay gone.
        assertEquals(View.GONE, home.findViewById(R.id.img_rate).getVisibility());
        // Alpha starts at fully opaque, so a value under 0.5 proves the flash animation has really
        // run under the paused, clock-driven frames.
        waitFor("the prompt to flash", () -> noTags.getAlpha() < 0.5f);

        noTags.performClick();
        // The click must start AllTagsActivity for a result, with
        // HomeActivity.PIN_TAGS_REQUEST_CODE as the request code.
        ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AllTagsActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(HomeActivity.PIN_TAGS_REQUEST_CODE, opened.requestCode);
    }

    @Test
    public void thePromptStopsFlashingWhenHomeIsClosed() throws Exception {
        skipIntroAndHints();
        signInApp(signUp("09120000001", "sara"));
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        View noTags = home.findViewById(R.id.img_no_tags);
        waitFor("the no-tags prompt", noTags::isShown);
        // A sign-in through home's dialog (after a sign-out) loads the count again.
        Object firstFlash = ReflectionHelpers.getField(home, "hintRunnable");
        home.onDismiss("SIGN_IN_FRAGMENT_TAG", 310);
        // The field holding a new object shows the reload has started its own flash, while the
        // first runnable may still be posted.
        waitFor("the count again", () -> ReflectionHelpers.getField(home, "hintRunnable") != firstFlash);
        // Lets the reloaded flash run and post itself for a second of clock, so there are queued
        // messages to inspect after home closes.
        Phone.settle(1000);

        // No flash is left waiting on the main thread once home is gone.
        controller.pause().stop().destroy();
        // Walks the looper's private message list by reflection, from mMessages through each next.
        // It fails if any waiting message carries a runnable of the flash's class, which covers
        // both the first and the reloaded flash.
        for (Message waiting = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
             waiting != null; waiting = ReflectionHelpers.getField(waiting, "next"))
            assertFalse(waiting.getCallback() != null && waiting.getCallback().getClass() == firstFlash.getClass());
    }

    @Test
    public void pinnedTagsShowTheRateIcon() throws Exception {
        skipIntroAndHints();
        Account sara = signUp("09120000001", "sara");
        JsonArray pinned = new JsonArray();
        // Keeps at most the first five TagIds the server offers as choices, so a pinned set exists
        // without naming any tag.
        for (JsonElement tag : new Gson().fromJson(get(REC + "TagApi/GetUserTagChoices", sara.token), JsonArray.class))
            if (pinned.size() < 5)
                pinned.add(tag.getAsJsonObject().get("TagId"));
        // The pins are saved before the app signs in, so home's first count already sees them.
        post(REC + "TagApi/SaveUserPinnedTags", "{\"PinnedTagIds\":" + pinned + "}", sara.token);
        signInApp(sara);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor("the rate icon", home.findViewById(R.id.img_rate)::isShown);
        assertEquals(View.GONE, home.findViewById(R.id.img_no_tags).getVisibility());
    }

    @Test
    public void countErrorShowsTheRateIconAndTheError() throws Exception {
        skipIntroAndHints();
        Account sara = signUp("09120000001", "sara");
        get(ACC + "Logout/?deviceId=null", sara.token);
        signInApp(sara);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor("the rate icon", home.findViewById(R.id.img_rate)::isShown);
        assertEquals(View.GONE, home.findViewById(R.id.img_no_tags).getVisibility());
        assertEquals(home.getString(R.string.error_forbidden), ShadowToast.getTextOfLatestToast());
    }
}
