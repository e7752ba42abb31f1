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
        RecyclerView recipes = profile.findViewById(R.id.recycler_user_recipes);
        recipes.getChildAt(0).performClick();
        Intent opened = shadowOf(profile).getNextStartedActivity();
        assertEquals(RecipeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(recipeId, opened.getExtras().getInt("RecipeId"));

        View imagesPage = null;
        for (Fragment fragment : profile.getFragmentManager().getFragments())
            if (fragment instanceof UserImagesFragment)
                imagesPage = fragment.getView();
        TabLayout tabs = profile.findViewById(R.id.tabs_user);
        tapTab(tabs.getTabAt(0).view, profile.findViewById(R.id.viewpager), imagesPage);
        RecyclerView images = imagesPage.findViewById(R.id.recycler_user_images);
        // The uploaded picture is 1 x 1 pixel.
        waitFor("the user's image", () -> images.getChildCount() == 1
                && ((ImageView) images.getChildAt(0).findViewById(R.id.img_recipe_image)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) images.getChildAt(0).findViewById(R.id.img_recipe_image)).getDrawable())
                        .getBitmap().getWidth() == 1);
        images.getChildAt(0).performClick();
        Phone.settle(100);
        DialogFragment detail = (DialogFragment) profile.getFragmentManager().findFragmentByTag("ImageDetailDialog");
        assertTrue(detail.getDialog().isShowing());
        assertEquals(imageId, detail.getArguments().getInt("imageId"));
    }

    /**
     * Taps a tab. Robolectric draws no frames, so the pager's smooth scroll to the tab's page is
     * stepped here as each drawn frame would step it.
     */
    private static void tapTab(View tab, ViewPager pager, View page) {
        tab.performClick();
        waitFor("the page to come into view", () -> {
            pager.computeScroll();
            return pager.getScrollX() == page.getLeft();
        });
    }
}
