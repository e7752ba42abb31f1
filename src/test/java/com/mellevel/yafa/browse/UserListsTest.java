/*
 * Tests the lists of users reached from a recipe and from a profile, against a live backend.
 * openRecipeLoversListOf51 sets up 51 likers and a signed-in viewer, opens the likers list from
 * the recipe screen and returns it once page 1 shows. Two tests scroll that list, one reaching
 * page 2 and one failing it offline and retrying. Another test checks that a signed-out tap on the
 * likes asks for sign-in and starts nothing. The last opens a profile's followers and followings
 * and follows a follower to their profile.
 */
package com.mellevel.yafa.browse;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.FollowerUsersActivity;
import com.mellevel.yafa.activity.FollowingUsersActivity;
import com.mellevel.yafa.activity.LikedUsersActivity;
import com.mellevel.yafa.activity.OtherUserProfileActivity;
import com.mellevel.yafa.activity.RecipeActivity;
import com.mellevel.yafa.fragment.SignInFragmentDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UserListsTest extends JobTestBase {

    @Test
    public void recipeLoversListLoadsPage2WhenScrolled() throws Exception {
        RecyclerView list = openRecipeLoversListOf51();

        // The user keeps scrolling down; near the end of page 1 the next page is asked for.
        waitFor("the first lover, on page 2", () -> {
            // Each poll scrolls another 500 px and then looks for lover1, who liked first and so
            // sits last, on page 2.
            list.scrollBy(0, 500);
            return Phone.shownTexts(list).contains("lover1");
        });
    }

    @Test
    public void recipeLoversPage2ErrorShowsOneRetryRowThatReloadsTheList() throws Exception {
        RecyclerView list = openRecipeLoversListOf51();
        // Going offline only after page 1 has loaded makes just the page-2 request fail.
        goOffline();
        waitFor("page 2's error", () -> {
            list.scrollBy(0, 500);
            return showsNoConnection(list);
        });
        // Once the removed rows have animated away, the error row alone is left.
        Phone.settle(1000);
        // One child left: the error row, with every page-1 row removed.
        assertEquals(1, list.getChildCount());
        goOnline();
        // After retry the list loads again from page 1, so the latest lover appears before page 2
        // is scrolled to once more.
        retry(list);
        waitFor("the latest lover", () -> Phone.shownTexts(list).contains("lover51"));
        waitFor("the first lover, on page 2", () -> {
            list.scrollBy(0, 500);
            return Phone.shownTexts(list).contains("lover1");
        });
    }

    /** Opens the lovers of a recipe from the recipe screen, once the first page is shown. */
    private RecyclerView openRecipeLoversListOf51() throws Exception {
        skipIntroAndHints();
        Account cook = signUp("09120000000", "cook");
        int recipeId = postRecipe(cook, "قورمه سبزی", "ناهار");
        // 51 lovers, one more than a page of 50; the first to like comes last in the list.
        for (int i = 1; i <= 51; i++) {
            // %07d pads i to seven digits, so i = 1 gives the suffix 0000001; starting at 1 keeps
            // every liker's number apart from cook's and viewer's.
            Account lover = signUp(String.format("0912%07d", i), "lover" + i);
            get(REC + "RecipeApi/TriggerRecipeLike/?recipeId=" + recipeId, lover.token);
        }
        // A signed-in viewer is needed here; signedOutTapOnTheLikesAsksToSignInFirst shows that
        // without one the tap asks for sign-in instead of opening the list.
        signInApp(signUp("09130000000", "viewer"));

        RecipeActivity recipe = Robolectric.buildActivity(RecipeActivity.class,
                new Intent().putExtra("RecipeId", recipeId)).setup().get();
        // The count is shown in Persian digits; waiting for 51 ensures every like is counted
        // before the list is opened.
        waitFor("the recipe", () -> Phone.shownTexts(recipe.getWindow().getDecorView()).contains("۵۱ لایک"));
        recipe.findViewById(R.id.linear_like).performClick();
        Intent opened = shadowOf(recipe).getNextStartedActivity();
        assertEquals(LikedUsersActivity.class.getName(), opened.getComponent().getClassName());
        LikedUsersActivity lovers = Robolectric.buildActivity(LikedUsersActivity.class, opened).setup().get();
        RecyclerView list = lovers.findViewById(R.id.recycler_followers);
        waitFor("the latest lover", () -> Phone.shownTexts(list).contains("lover51"));
        return list;
    }

    @Test
    public void signedOutTapOnTheLikesAsksToSignInFirst() throws Exception {
        skipIntroAndHints();
        int recipeId = postRecipe(signUp("09120000001", "cook"), "قورمه سبزی", "ناهار");

        RecipeActivity recipe = Robolectric.buildActivity(RecipeActivity.class,
                new Intent().putExtra("RecipeId", recipeId)).setup().get();
        waitFor("the recipe", () -> Phone.shownTexts(recipe.getWindow().getDecorView()).contains("cook"));
        recipe.findViewById(R.id.linear_like).performClick();
        Phone.settle(100);
        // Nothing is started; instead a SignInFragmentDialog is added under the tag checked below.
        assertNull(shadowOf(recipe).getNextStartedActivity());
        assertTrue(recipe.getFragmentManager().findFragmentByTag("SIGN_IN_FRAGMENT_TAG") instanceof SignInFragmentDialog);
    }

    @Test
    public void followersAndFollowingsOfAProfileOpenTheirProfiles() throws Exception {
        skipIntroAndHints();
        Account chef = signUp("09120000001", "chef");
        Account fan = signUp("09120000002", "fan");
        Account idol = signUp("09120000003", "idol");
        get(ACC + "TriggerFollowUser/?selectedUserId=" + chef.userId, fan.token);
        get(ACC + "TriggerFollowUser/?selectedUserId=" + idol.userId, chef.token);
        signInApp(signUp("09120000004", "viewer"));

        OtherUserProfileActivity profile = Robolectric.buildActivity(OtherUserProfileActivity.class,
                new Intent().putExtra("userId", chef.userId)).setup().get();
        waitFor("the profile", () -> Phone.shownTexts(profile.getWindow().getDecorView()).contains("chef"));

        profile.findViewById(R.id.linear_followers).performClick();
        Intent opened = shadowOf(profile).getNextStartedActivity();
        assertEquals(FollowerUsersActivity.class.getName(), opened.getComponent().getClassName());
        FollowerUsersActivity followers = Robolectric.buildActivity(FollowerUsersActivity.class, opened).setup().get();
        RecyclerView followerList = followers.findViewById(R.id.recycler_followers);
        waitFor("the follower", () -> Phone.shownTexts(followerList).contains("fan"));
        assertTrue(Phone.shownTexts(followers.getWindow().getDecorView())
                .contains(followers.getString(R.string.label_other_followers_activity_title)));
        followerList.getChildAt(0).performClick();
        Intent fanProfile = shadowOf(followers).getNextStartedActivity();
        assertEquals(OtherUserProfileActivity.class.getName(), fanProfile.getComponent().getClassName());
        // userId travels as a string extra, unlike the int RecipeId used on the recipe screen.
        assertEquals(fan.userId, fanProfile.getStringExtra("userId"));

        profile.findViewById(R.id.linear_followings).performClick();
        // getNextStartedActivity removes intents from the queue as it returns them, so the
        // followers intent taken earlier is not returned again.
        opened = shadowOf(profile).getNextStartedActivity();
        assertEquals(FollowingUsersActivity.class.getName(), opened.getComponent().getClassName());
        FollowingUsersActivity followings = Robolectric.buildActivity(FollowingUsersActivity.class, opened).setup().get();
        RecyclerView followingList = followings.findViewById(R.id.recycler_followers);
        waitFor("the followed user", () -> Phone.shownTexts(followingList).contains("idol"));
    }
}
