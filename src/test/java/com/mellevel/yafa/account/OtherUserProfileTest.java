/*
 * Drives another user's profile and a followers list as a signed-in fan would, against the backend
 * replacement. Each test signs up a cook and a fan through the backend, puts the fan in the app's
 * session, then builds each activity by hand from the intent the app starts. What the screen shows
 * is checked against the server's own GetOtherUserInfo answer, asked with the fan's token. The
 * profile field is set by openProfile, directly or through openFollowersOf, and text reads from
 * it, so one of those must run first.
 */
package com.mellevel.yafa.account;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.FollowerUsersActivity;
import com.mellevel.yafa.activity.OtherUserProfileActivity;
import com.mellevel.yafa.activity.OwnerProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 44-45: another user's profile, and following or unfollowing from it and from a row of a
 * user list.
 */
public class OtherUserProfileTest extends JobTestBase {

    private Account fan;
    private Account cook;
    private OtherUserProfileActivity profile;

    @Before
    public void signedInFanAndACook() throws Exception {
        // Paused, the choreographer hands out frames only as the clock moves, which the waits
        // below keep moving.
        ShadowChoreographer.setPaused(true);
        skipIntroAndHints();
        // Both users are made through the backend's endpoints before the app runs; only the fan is
        // signed in on this phone.
        cook = signUp("09120000031", "cook");
        fan = signUp("09120000032", "fan");
        signInApp(fan);
    }

    @Test
    public void profileShowsTheUserAndFollowsOrUnfollowsThem() throws Exception {
        openProfile(cook);
        assertEquals("cook", text(R.id.txt_username));
        // Counts are shown in Persian digits, so a cook with no followers shows ۰.
        assertEquals("۰", text(R.id.txt_followers));

        ToggleButton follow = profile.findViewById(R.id.btn_toggle_follow);
        // The count changes only after the server answers, so a wait, not an assertion, follows
        // the click.
        follow.performClick();
        waitFor("one follower", () -> "۱".equals(text(R.id.txt_followers)));
        assertTrue(follow.isChecked());
        // The server, asked as the fan, must agree with the checked toggle.
        assertTrue(otherUserInfo(cook, fan).get("DoesUserFollow").getAsBoolean());

        follow.performClick();
        waitFor("no follower", () -> "۰".equals(text(R.id.txt_followers)));
        assertFalse(otherUserInfo(cook, fan).get("DoesUserFollow").getAsBoolean());
    }

    @Test
    public void ownIdOpensTheOwnersProfile() {
        Intent own = new Intent(RuntimeEnvironment.getApplication(), OtherUserProfileActivity.class)
                .putExtra("userId", fan.userId);
        // No wait follows: the activity finishes during setup and only records the owner's profile
        // as its next started activity.
        profile = Robolectric.buildActivity(OtherUserProfileActivity.class, own).setup().get();

        assertTrue(profile.isFinishing());
        assertEquals(OwnerProfileActivity.class.getName(),
                shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowOfAUserListFollowsThatUser() throws Exception {
        // The critic follows the cook through the backend, so the cook's followers list has a
        // critic row the fan can follow from.
        Account critic = signUp("09120000033", "critic");
        get(ACC + "TriggerFollowUser/?selectedUserId=" + cook.userId, critic.token);
        RecyclerView followers = openFollowersOf(cook, "critic");

        ToggleButton follow = followToggleOf(followers, "critic");
        assertFalse(follow.isChecked());
        follow.performClick();

        // doesFollow(critic, fan) asks the server, as the fan, whether the fan follows the critic.
        waitFor("the follow to reach the server", () -> doesFollow(critic, fan));
        assertTrue(follow.isChecked());
    }

    @Test
    public void failedFollowIsReverted() throws Exception {
        Account critic = signUp("09120000034", "critic");
        get(ACC + "TriggerFollowUser/?selectedUserId=" + cook.userId, critic.token);
        // The followers list is opened from the profile, which stays in the profile field for the
        // steps below.
        RecyclerView followers = openFollowersOf(cook, "critic");
        // The fan's session ends elsewhere, so the next requests are refused.
        get(ACC + "Logout?deviceId=null", fan.token);
        String refused = profile.getString(R.string.error_forbidden);

        ToggleButton profileFollow = profile.findViewById(R.id.btn_toggle_follow);
        profileFollow.performClick();
        waitFor("the refusal toast", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // The profile's toggle ends unchecked and the count keeps the critic's one follow.
        assertFalse(profileFollow.isChecked());
        assertEquals("۱", text(R.id.txt_followers));

        // Cleared so the next wait sees the row's own toast, not the one the profile already
        // showed.
        ShadowToast.reset();
        ToggleButton rowFollow = followToggleOf(followers, "critic");
        rowFollow.performClick();
        // The row flips at once, before the server answers; the refusal flips it back later.
        assertTrue(rowFollow.isChecked());
        waitFor("the refusal toast", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // The toggle is looked up again on each try, so the check follows whichever row view shows
        // the critic at that moment.
        waitFor("the row to flip back", () -> followToggleOf(followers, "critic") != null
                && !followToggleOf(followers, "critic").isChecked());
    }

    /** Opens the user's profile, as a tap on their name or picture anywhere in the app does. */
    private void openProfile(Account user) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherUserProfileActivity.class)
                .putExtra("userId", user.userId);
        profile = Robolectric.buildActivity(OtherUserProfileActivity.class, intent).setup().get();
        waitFor("the profile", () -> profile.findViewById(R.id.txt_username).isShown());
    }

    /** Opens the user's profile, taps their followers and waits for the follower's row. */
    private RecyclerView openFollowersOf(Account user, String follower) {
        openProfile(user);
        profile.findViewById(R.id.linear_followers).performClick();
        // Robolectric only records the started intent; the followers activity is built from it, so
        // it gets the extras the profile put in.
        Intent opened = shadowOf(profile).getNextStartedActivity();
        assertEquals(FollowerUsersActivity.class.getName(), opened.getComponent().getClassName());
        FollowerUsersActivity list = Robolectric.buildActivity(FollowerUsersActivity.class, opened).setup().get();
        RecyclerView followers = list.findViewById(R.id.recycler_followers);
        // The row appears only once the list has loaded from the server and laid out.
        waitFor("the follower's row", () -> followToggleOf(followers, follower) != null);
        assertTrue(followToggleOf(followers, follower).isShown());
        return followers;
    }

    /** The follow toggle of the list's row of the user, or null while there is none. */
    private static ToggleButton followToggleOf(RecyclerView list, String username) {
        // Only rows laid out as children are searched, so null means the row is either not loaded
        // yet or not on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.txt_username);
            // contentEquals compares with the CharSequence the view holds, whether styled or not.
            if (name != null && username.contentEquals(name.getText()))
                return row.findViewById(R.id.btn_toggle_follow);
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    /** The user's profile as the viewer's app gets it from the server. */
    private JsonObject otherUserInfo(Account user, Account viewer) throws IOException {
        return new Gson().fromJson(get(ACC + "GetOtherUserInfo/?selectedUserId=" + user.userId, viewer.token),
                JsonObject.class);
    }

    private boolean doesFollow(Account user, Account viewer) {
        try {
            return otherUserInfo(user, viewer).get("DoesUserFollow").getAsBoolean();
        } catch (IOException e) {
            // BooleanSupplier cannot throw a checked exception, so a failed request ends the wait
            // as an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
