package com.mellevel.yafa.browse;

import android.app.DialogFragment;
import android.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.HomeActivity;
import com.mellevel.yafa.fragment.HomeImagesFragment;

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
        View page = imagesPage(home);
        tapTab(home, R.id.tab_images, page);
        RecyclerView grid = page.findViewById(R.id.recycler_image_sums);
        waitFor("the image tile", () -> Phone.shownTexts(grid).contains("photographer"));

        grid.getChildAt(0).performClick();
        Phone.settle(100);
        DialogFragment detail = (DialogFragment) home.getFragmentManager().findFragmentByTag("ImageDetailDialog");
        assertTrue(detail.getDialog().isShowing());
        assertEquals(imageId, detail.getArguments().getInt("imageId"));
    }

    private static View imagesPage(HomeActivity home) {
        for (Fragment fragment : home.getFragmentManager().getFragments())
            if (fragment instanceof HomeImagesFragment)
                return fragment.getView();
        throw new AssertionError("no images tab");
    }

    /**
     * Taps a tab of the bottom bar. Robolectric draws no frames, so the pager's smooth scroll to
     * the tab's page is stepped here as each drawn frame would step it.
     */
    private static void tapTab(HomeActivity home, int tabId, View page) {
        home.findViewById(tabId).performClick();
        ViewPager pager = home.findViewById(R.id.viewpager);
        waitFor("the page to come into view", () -> {
            pager.computeScroll();
            return pager.getScrollX() == page.getLeft();
        });
    }
}
