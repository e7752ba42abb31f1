/*
 * Tests another user's profile screen, whose pager holds a recipes page and an images page built
 * by fragments. Tapping a recipe starts the recipe screen with its id, and tapping an image shows
 * the image detail dialog with the image's id. A second profile opened on top must leave the first
 * profile's taps pointing at the first user's content. A failed later page on either tab must
 * collapse to one retry row that reloads the tab. The tests find the images page through the
 * activity's fragments, switch to it by tapping its tab and stepping the pager by hand, and poll
 * with waitFor while the server's replies arrive.
 */
package com.mellevel.yafa.browse;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.OtherUserProfileActivity;
import com.mellevel.yafa.activity.RecipeActivity;
import com.mellevel.yafa.fragment.UserImagesFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTabsTest extends JobTestBase {

    @Test
    public void profileTabsShowTheUsersRecipesAndImages() throws Exception {
        skipIntroAndHints();
        Account chef = signUp("09120000001", "chef");
        int recipeId = postRecipe(chef, "قورمه سبزی", "ناهار");
        int imageId = uploadImage(chef, recipeId);
        signInApp(signUp("09120000002", "viewer"));

        OtherUserProfileActivity profile = Robolectric.buildActivity(OtherUserProfileActivity.class,
                new Intent().putExtra("userId", chef.userId)).setup().get();
        // The tabs come with the loaded profile; the recipes tab is the one open at first.
        waitFor("the user's recipe",
                () -> Phone.shownTexts(profile.getWindow().getDecorView()).contains("قورمه سبزی"));
        // The recipes page is the one open at first, so its list has laid-out children, and the
        // first child is the only recipe.
        RecyclerView recipes = profile.findViewById(R.id.recycler_user_recipes);
        recipes.getChildAt(0).performClick();
        Intent opened = shadowOf(profile).getNextStartedActivity();
        assertEquals(RecipeActivity.class.getName(), opened.getComponent().getClassName());
        // The RecipeId extra must be the id the server gave the posted recipe.
        assertEquals(recipeId, opened.getExtras().getInt("RecipeId"));

        // The images page fragment exists before its tab is tapped, so its view can be fetched now
        // and its list checked after the switch.
        View imagesPage = imagesPage(profile);
        TabLayout tabs = profile.findViewById(R.id.tabs_user);
        // The tab at index 0 is the one whose page is the images page.
        tapTab(tabs.getTabAt(0).view, profile.findViewById(R.id.viewpager), imagesPage);
        RecyclerView images = imagesPage.findViewById(R.id.recycler_user_images);
        // The uploaded picture is 1 x 1 pixel.
        // Until the page comes, the one row is the loading row, which has no picture.
        waitFor("the user's image", () -> {
            // A single row whose drawable is a 1-pixel-wide bitmap tells the uploaded picture
            // apart from the loading row or a placeholder.
            ImageView picture = images.getChildCount() == 1 ? images.getChildAt(0).findViewById(R.id.img_recipe_image) : null;
            return picture != null && picture.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 1;
        });
        images.getChildAt(0).performClick();
        // Settling lets the fragment transaction that adds the dialog run before the dialog is
        // looked up by its tag.
        Phone.settle(100);
        DialogFragment detail = (DialogFragment) profile.getFragmentManager().findFragmentByTag("ImageDetailDialog");
        assertTrue(detail.getDialog().isShowing());
        // The dialog's imageId argument must be the id that uploadImage returned.
        assertEquals(imageId, detail.getArguments().getInt("imageId"));
    }

    @Test
    public void aProfileOpenedLaterLeavesTheTapsOfTheFirstToIt() throws Exception {
        skipIntroAndHints();
        Account chef = signUp("09120000001", "chef");
        int recipeId = postRecipe(chef, "قورمه سبزی", "ناهار");
        int imageId = uploadImage(chef, recipeId);
        Account baker = signUp("09120000002", "baker");
        // The second account gets both a recipe and an image, so its profile has content on both
        // pages to load.
        uploadImage(baker, postRecipe(baker, "کیک", "شام"));
        signInApp(signUp("09120000003", "viewer"));

        OtherUserProfileActivity profile = Robolectric.buildActivity(OtherUserProfileActivity.class,
                new Intent().putExtra("userId", chef.userId)).setup().get();
        waitFor("the user's recipe",
                () -> Phone.shownTexts(profile.getWindow().getDecorView()).contains("قورمه سبزی"));
        View imagesPage = imagesPage(profile);
        RecyclerView images = imagesPage.findViewById(R.id.recycler_user_images);
        // Waiting for an image row makes sure the first profile's images loaded before the second
        // profile is opened.
        waitFor("the user's image", () -> images.getChildCount() > 0 && images.getChildAt(0).findViewById(R.id.img_recipe_image) != null);
        // The user opens another profile, say from a follower list, and comes back.
        OtherUserProfileActivity other = Robolectric.buildActivity(OtherUserProfileActivity.class,
                new Intent().putExtra("userId", baker.userId)).setup().get();
        waitFor("the other profile", () -> Phone.shownTexts(other.getWindow().getDecorView()).contains("کیک"));

        RecyclerView recipes = profile.findViewById(R.id.recycler_user_recipes);
        recipes.getChildAt(0).performClick();
        // The first profile must still start its own user's recipe, not the recipe of the profile
        // opened later.
        assertEquals(recipeId, shadowOf(profile).getNextStartedActivity().getExtras().getInt("RecipeId"));
        TabLayout tabs = profile.findViewById(R.id.tabs_user);
        tapTab(tabs.getTabAt(0).view, profile.findViewById(R.id.viewpager), imagesPage);
        images.getChildAt(0).performClick();
        Phone.settle(100);
        DialogFragment detail = (DialogFragment) profile.getFragmentManager().findFragmentByTag("ImageDetailDialog");
        // Its image tap must likewise give the first user's image id.
        assertEquals(imageId, detail.getArguments().getInt("imageId"));
    }

    @Test
    public void aFailedLaterPageShowsOneRetryRowThatReloadsTheTab() throws Exception {
        skipIntroAndHints();
        Account chef = signUp("09120000001", "chef");
        // 21 recipes and 21 images, a page of 20 and one more; the first posted comes last.
        int recipeId = postRecipe(chef, "آش رشته", "ناهار");
        for (int i = 0; i < 20; i++)
            postRecipe(chef, "قورمه سبزی", "ناهار");
        // All 21 images go on the same recipe; only their number matters for paging.
        for (int i = 0; i < 21; i++)
            uploadImage(chef, recipeId);
        signInApp(signUp("09120000002", "viewer"));

        OtherUserProfileActivity profile = Robolectric.buildActivity(OtherUserProfileActivity.class,
                new Intent().putExtra("userId", chef.userId)).setup().get();
        // The recipes list appears only after the profile has loaded, so it is awaited before
        // being read.
        waitFor("the recipes tab", () -> profile.findViewById(R.id.recycler_user_recipes) != null);
        RecyclerView recipes = profile.findViewById(R.id.recycler_user_recipes);
        waitFor("page 1", () -> Phone.shownTexts(recipes).contains("قورمه سبزی"));
        failNextPageAndRetry(recipes);
        // The retry loads page one again.
        waitFor("page 1 again", () -> Phone.shownTexts(recipes).contains("قورمه سبزی"));
        // Scrolls until the last laid-out child is at adapter position 20, the 21st row, and shows
        // the oldest recipe's name. This proves page 2 was appended after the retry.
        waitFor("the first recipe, on page 2", () -> {
            recipes.scrollBy(0, 500);
            View last = recipes.getChildAt(recipes.getChildCount() - 1);
            return recipes.getChildAdapterPosition(last) == 20 && last.findViewById(R.id.txt_recipe_name) != null
                    && ((TextView) last.findViewById(R.id.txt_recipe_name)).getText().toString().equals("آش رشته");
        });

        View imagesPage = imagesPage(profile);
        TabLayout tabs = profile.findViewById(R.id.tabs_user);
        tapTab(tabs.getTabAt(0).view, profile.findViewById(R.id.viewpager), imagesPage);
        RecyclerView images = imagesPage.findViewById(R.id.recycler_user_images);
        waitFor("page 1", () -> images.getChildCount() > 0 && images.getChildAt(0).findViewById(R.id.img_recipe_image) != null);
        failNextPageAndRetry(images);
        waitFor("the first image, on page 2", () -> {
            images.scrollBy(0, 500);
            View last = images.getChildAt(images.getChildCount() - 1);
            // Position 20 holding an image view means page 2's single image arrived.
            return images.getChildAdapterPosition(last) == 20 && last.findViewById(R.id.img_recipe_image) != null;
        });
    }

    /**
     * Offline, scrolls the list to its end, where the next page fails: one row shows the error and
     * its retry in the list's place. Back online, taps the retry.
     */
    private void failNextPageAndRetry(RecyclerView list) throws Exception {
        // Going offline first makes the next page's request fail when the scroll reaches the end.
        goOffline();
        waitFor("the next page's error", () -> {
            // Scrolls 500 pixels on each poll until a shown retry button appears.
            list.scrollBy(0, 500);
            return findShown(list, R.id.btn_retry) != null;
        });
        // The retry row replaces every row of the first page.
        assertEquals(1, list.getAdapter().getItemCount());
        // Back online before the tap, or the reload would fail again.
        goOnline();
        retry(list);
    }

    private static View imagesPage(OtherUserProfileActivity profile) {
        // Looks only in this profile's own fragment manager, so another open profile's images page
        // is never returned. It returns the view of the first UserImagesFragment found.
        for (Fragment fragment : profile.getFragmentManager().getFragments())
            if (fragment instanceof UserImagesFragment)
                return fragment.getView();
        throw new AssertionError("no images page");
    }

    /**
     * Taps a tab. Robolectric draws no frames, so the pager's smooth scroll to the tab's page is
     * stepped here as each drawn frame would step it.
     */
    private static void tapTab(View tab, ViewPager pager, View page) {
        // The click starts the pager's smooth scroll toward the page, but no frame will ever
        // advance it here.
        tab.performClick();
        waitFor("the page to come into view", () -> {
            // Each poll steps the scroller once, as a frame would. The page is in view when the
            // pager's scroll x equals the page's left edge.
            pager.computeScroll();
            return pager.getScrollX() == page.getLeft();
        });
    }
}
