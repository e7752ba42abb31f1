/*
 * Each test creates its server data first, then goes offline and builds the screens so that their
 * first loads fail. It then waits for every no-connection error, goes back online, and taps each
 * screen's retry in turn, waiting for its content before moving on. The screens covered are the
 * four home pages, the search results, the recipe screen with its images and comments, the list of
 * users who liked a recipe, and both kinds of profile along with the tag choices list. The page
 * helper finds a home page's view through its fragment type.
 */
package com.mellevel.yafa.browse;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.AllTagsActivity;
import com.mellevel.yafa.activity.CommentsActivity;
import com.mellevel.yafa.activity.HomeActivity;
import com.mellevel.yafa.activity.ImagesActivity;
import com.mellevel.yafa.activity.LikedUsersActivity;
import com.mellevel.yafa.activity.OtherUserProfileActivity;
import com.mellevel.yafa.activity.OwnerProfileActivity;
import com.mellevel.yafa.activity.RecipeActivity;
import com.mellevel.yafa.activity.SearchActivity;
import com.mellevel.yafa.enums.EntityType;
import com.mellevel.yafa.fragment.HomeFavoriteTagsFragment;
import com.mellevel.yafa.fragment.HomeImagesFragment;
import com.mellevel.yafa.fragment.HomeRecipesFragment;
import com.mellevel.yafa.fragment.NotificationFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import host.Phone;

/**
 * Job 51: each list and screen of these jobs that offers a retry shows the error while the phone
 * is offline, and its retry loads it once the phone is back online.
 */
public class RetryTest extends JobTestBase {

    @Test
    public void homeListsRetryAfterAnError() throws Exception {
        skipIntroAndHints();
        Account cook = signUp("09120000001", "cook");
        int recipeId = postRecipe(cook, "قورمه سبزی", "ناهار");
        uploadImage(cook, recipeId);
        // Signed in, so the tags page loads its content instead of the not-signed-in error that
        // the signed-out favourite-tags test expects.
        signInApp(cook);

        // Going offline before the activity is built makes the very first load of each page fail.
        goOffline();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Each page's view is taken from its own fragment, so the error and retry found belong to
        // that page alone.
        View feed = page(home, HomeRecipesFragment.class);
        waitFor("the feed's error", () -> showsNoConnection(feed));
        goOnline();
        // goOnline has already run, so the reload this retry starts can reach the server.
        retry(feed);
        waitFor("the feed", () -> Phone.shownTexts(feed).contains("قورمه سبزی"));

        View images = page(home, HomeImagesFragment.class);
        // The phone is online from here on, so the error awaited next can only come from a load
        // made while it was offline. Showing the tab brings that error into view.
        showTab(home, R.id.tab_images, R.id.linear_new_image);
        waitFor("the images' error", () -> showsNoConnection(images));
        retry(images);
        waitFor("the image tile", () -> Phone.shownTexts(images).contains("cook"));

        View tags = page(home, HomeFavoriteTagsFragment.class);
        showTab(home, R.id.tab_tags, R.id.recycler_favorite_tags);
        waitFor("the tags' error", () -> showsNoConnection(tags));
        retry(tags);
        // With no tags pinned, the loaded page shows its empty-tags message.
        waitFor("the tags, none pinned yet",
                () -> Phone.shownTexts(tags).contains(home.getString(R.string.message_empty_tags)));

        View notifications = page(home, NotificationFragment.class);
        showTab(home, R.id.tab_notifications, R.id.notification_viewpager);
        waitFor("the notifications' error", () -> showsNoConnection(notifications));
        retry(notifications);
        waitFor("the notifications, none yet",
                () -> Phone.shownTexts(notifications).contains(home.getString(R.string.message_empty_notifications)));
    }

    @Test
    public void searchRetriesTheQuery() throws Exception {
        skipIntroAndHints();
        postRecipe(signUp("09120000001", "cook"), "قورمه سبزی", "ناهار");

        goOffline();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.edt_search_query)).setText("قورمه");
        View results = search.findViewById(R.id.recycler_search_results);
        waitFor("the search's error", () -> showsNoConnection(results));
        goOnline();
        retry(results);
        waitFor("the result", () -> Phone.shownTexts(results).contains("قورمه سبزی"));
    }

    @Test
    public void recipeScreenItsImagesAndCommentsRetry() throws Exception {
        skipIntroAndHints();
        Account cook = signUp("09120000001", "cook");
        int recipeId = postRecipe(cook, "قورمه سبزی", "ناهار");
        uploadImage(cook, recipeId);

        goOffline();
        RecipeActivity recipe = Robolectric.buildActivity(RecipeActivity.class,
                new Intent().putExtra("RecipeId", recipeId)).setup().get();
        View screen = recipe.getWindow().getDecorView();
        ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class,
                new Intent().putExtra("recipeId", recipeId)).setup().get();
        View grid = images.findViewById(R.id.recycler_images);
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, new Intent()
                .putExtra("EntityId", recipeId).putExtra("EntityType", EntityType.Recipe)
                .putExtra("IsPostComment", false)).setup().get();
        View commentList = comments.findViewById(R.id.recycler_comments);
        // All three screens are built offline before any waiting, so all three first loads fail
        // and are awaited together.
        waitFor("the errors",
                () -> showsNoConnection(screen) && showsNoConnection(grid) && showsNoConnection(commentList));
        goOnline();
        // retry is given the whole decor view, so it taps the recipe screen's own retry.
        retry(screen);
        waitFor("the recipe", () -> Phone.shownTexts(screen).containsAll(Arrays.asList("قورمه سبزی", "cook")));
        retry(grid);
        // A shown picture view in the grid means the images loaded after the retry.
        waitFor("the picture", () -> findShown(grid, R.id.img_recipe_image) != null);
        retry(commentList);
        waitFor("the comments, none yet",
                () -> Phone.shownTexts(commentList).contains(comments.getString(R.string.message_empty_comment)));
    }

    @Test
    public void recipeLoversRetry() throws Exception {
        skipIntroAndHints();
        Account cook = signUp("09120000001", "cook");
        int recipeId = postRecipe(cook, "قورمه سبزی", "ناهار");
        Account lover = signUp("09120000002", "lover");
        get(REC + "RecipeApi/TriggerRecipeLike/?recipeId=" + recipeId, lover.token);
        signInApp(cook);

        goOffline();
        LikedUsersActivity lovers = Robolectric.buildActivity(LikedUsersActivity.class,
                new Intent().putExtra("recipeId", recipeId)).setup().get();
        View list = lovers.findViewById(R.id.recycler_followers);
        waitFor("the list's error", () -> showsNoConnection(list));
        goOnline();
        retry(list);
        waitFor("the lover", () -> Phone.shownTexts(list).contains("lover"));
    }

    @Test
    public void profilesAndTagChoicesRetry() throws Exception {
        skipIntroAndHints();
        Account chef = signUp("09120000001", "chef");
        postRecipe(chef, "قورمه سبزی", "ناهار");
        signInApp(signUp("09120000002", "viewer"));

        goOffline();
        OtherUserProfileActivity profile = Robolectric.buildActivity(OtherUserProfileActivity.class,
                new Intent().putExtra("userId", chef.userId)).setup().get();
        View profileScreen = profile.getWindow().getDecorView();
        // The own profile belongs to the signed-in account, which is why the viewer's name is
        // expected after its retry.
        OwnerProfileActivity own = Robolectric.buildActivity(OwnerProfileActivity.class).setup().get();
        View ownScreen = own.getWindow().getDecorView();
        AllTagsActivity tags = Robolectric.buildActivity(AllTagsActivity.class).setup().get();
        View tagList = tags.findViewById(R.id.recycler_tags);
        waitFor("the errors",
                () -> showsNoConnection(profileScreen) && showsNoConnection(ownScreen) && showsNoConnection(tagList));
        goOnline();
        retry(profileScreen);
        waitFor("the profile", () -> Phone.shownTexts(profileScreen).containsAll(Arrays.asList("chef", "قورمه سبزی")));
        retry(ownScreen);
        waitFor("the own profile", () -> Phone.shownTexts(ownScreen).contains("viewer"));
        retry(tagList);
        // The tag choices include the tag the posted recipe used.
        waitFor("the tag choices", () -> Phone.shownTexts(tagList).contains("ناهار"));
    }

    private static View page(HomeActivity home, Class<? extends Fragment> type) {
        // Returns the view of the first fragment of the given type in the home activity's fragment
        // manager. A fragment whose view is not yet created would give null.
        for (Fragment fragment : home.getFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return fragment.getView();
        throw new AssertionError("no " + type.getSimpleName());
    }
}
