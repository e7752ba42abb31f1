/*
 * Tests the images tab of the home screen against a live backend. One test uploads an image from a
 * second account and checks that its tile appears and that a tap shows the image detail dialog
 * with that image's id. The other uploads 31 images and hands the grid to
 * HomeFeedTest.nextPageFailsThenRetry to check a failed next page and a retry.
 */
package com.mellevel.yafa.browse;

import android.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TrendingImagesTest extends JobTestBase {

    @Test
    public void imagesTabShowsPostedImageAndTapOpensItsDetail() throws Exception {
        skipIntroAndHints();
        Account cook = signUp("09120000001", "cook");
        Account photographer = signUp("09120000002", "photographer");
        int recipeId = postRecipe(cook, "قورمه سبزی", "ناهار");
        int imageId = uploadImage(photographer, recipeId);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View page = showTab(home, R.id.tab_images, R.id.linear_new_image);
        RecyclerView grid = page.findViewById(R.id.recycler_image_sums);
        // The tile is recognised by the uploader's name, which only the separate photographer
        // account makes distinct from cook.
        waitFor("the image tile", () -> Phone.shownTexts(grid).contains("photographer"));

        grid.getChildAt(0).performClick();
        // A short settle lets the dialog transaction started by the tap run before the fragment is
        // looked up by its tag.
        Phone.settle(100);
        DialogFragment detail = (DialogFragment) home.getFragmentManager().findFragmentByTag("ImageDetailDialog");
        assertTrue(detail.getDialog().isShowing());
        assertEquals(imageId, detail.getArguments().getInt("imageId"));
    }

    @Test
    public void aFailedPageLeavesOneErrorRowAndRetryReloadsTheGrid() throws Exception {
        skipIntroAndHints();
        Account cook = signUp("09120000001", "cook");
        int recipeId = postRecipe(cook, "قورمه سبزی", "ناهار");
        for (int i = 0; i < 31; i++)
            uploadImage(cook, recipeId);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View page = showTab(home, R.id.tab_images, R.id.linear_new_image);
        // 30 tiles and the loading row.
        HomeFeedTest.nextPageFailsThenRetry(page.findViewById(R.id.recycler_image_sums), 31, this::goOnline);
    }
}
