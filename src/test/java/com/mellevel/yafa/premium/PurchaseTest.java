/*
 * Checks the purchase screen. It opens from Home's premium button and from the ad banners on the
 * recipe detail and the image detail dialog. On open it shows the promotion the backend serves,
 * and it shows an error when the backend is down. A market purchase that is unpaid, or not signed
 * with the app's key, leaves the user non-premium and leaves the screen open.
 */
package com.mellevel.yafa.premium;

import android.app.DialogFragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.HomeActivity;
import com.mellevel.yafa.activity.PurchaseActivity;
import com.mellevel.yafa.activity.RecipeActivity;
import com.mellevel.yafa.adapter.RecipeAdapter;
import com.mellevel.yafa.adapter.RecipeImageSumAdapter;
import com.mellevel.yafa.helper.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import host.Phone;
import market.StandInMarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 48, buy premium: the purchase screen opened from Home's premium button and from the ads'
 * remove-ads request, the backend's promotion on it, and the market's purchase, which leaves the
 * user non-premium.
 */
public class PurchaseTest extends JobTestBase {

    /** The promotion the backend replacement serves (its data.json). */
    private static final String PRICE = "۵۰۰۰ تومان";
    /**
     * In the first test the number of features is also the number of rows expected in the features
     * container.
     */
    private static final String[] FEATURES = {"حذف همه تبلیغات", "حمایت از ساخت نسخه‌های بعدی"};

    /**
     * Only the billing executor is set here; each test that goes through Home calls
     * skipIntroAndHints itself, while promotionFailingShowsErrorText builds PurchaseActivity on
     * its own.
     */
    @Before
    public void runBillingWorkInline() {
        // IabHelper's market calls then finish while the main thread runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void premiumButtonShowsPromotionAndUnpaidPurchaseLeavesUserNonPremium() {
        skipIntroAndHints();
        StandInMarket.install(RuntimeEnvironment.getApplication());
        // The controller is kept so Home can be paused and resumed after the purchase.
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeController.get();

        PurchaseActivity purchase = openPurchaseFromPremiumButton(home);
        assertEquals(FEATURES.length, ((ViewGroup) purchase.findViewById(R.id.linear_features_container)).getChildCount());

        purchase.findViewById(R.id.btn_market_purchase).performClick();
        StandInMarket.answerPurchase(purchase);

        // Together with the two checks after it, this shows the purchase was not taken: the screen
        // is not finishing, no success toast appeared and premium is still off.
        assertFalse(purchase.isFinishing());
        assertNotEquals(purchase.getString(R.string.message_successful_purchase), ShadowToast.getTextOfLatestToast());
        assertFalse(SessionManager.getInstance().isPremium());
        // Back on Home, the premium state is applied again.
        homeController.pause().resume();
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_premium).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.img_logo).getVisibility());
    }

    @Test
    public void removeAdsRequestOnRecipeAndImageDetailOpensPurchase() throws Exception {
        skipIntroAndHints();
        // The signed-up cook posts one recipe and uploads an image to it, which gives the feed a
        // recipe row and the images tab one image.
        Account cook = signUp("09120000001", "cook");
        uploadImage(cook, postRecipe(cook, "قورمه سبزی", "ناهار"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // The recipe, from the feed: its first banner.
        RecyclerView feed = homeList(home, RecipeAdapter.class);
        waitFor("the feed", () -> feed.getAdapter().getItemCount() > 1);
        // Scrolls to the end so that the recipe's row is laid out; rowShowing searches only the
        // list's attached children.
        feed.scrollToPosition(feed.getAdapter().getItemCount() - 1);
        waitFor("the recipe in the feed", () -> Phone.shownTexts(feed).contains("قورمه سبزی"));
        rowShowing(feed, "قورمه سبزی").performClick();
        // The row's click started an intent on Home, and RecipeActivity is built from that intent.
        RecipeActivity recipe = Robolectric.buildActivity(RecipeActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The author's name "cook" appears once the detail has loaded.
        waitFor("the recipe detail", () -> Phone.shownTexts(recipe.getWindow().getDecorView()).contains("cook"));
        clickShownBanner(recipe.findViewById(R.id.banner_horizontal_1));
        assertStartsPurchase(shadowOf(recipe).getNextStartedActivity());

        // The image, from the images tab: the banner of its detail dialog.
        home.findViewById(R.id.tab_images).performClick();
        // Read after the images tab is tapped; homeList picks the grid by its adapter class,
        // because both lists share one view id.
        RecyclerView grid = homeList(home, RecipeImageSumAdapter.class);
        // Waits until exactly one cell is laid out and holds its image view.
        waitFor("the trending image", () -> grid.getChildCount() == 1
                && grid.getChildAt(0).findViewById(R.id.img_recipe_image) != null);
        grid.getChildAt(0).performClick();
        waitFor("the image detail", () -> home.getFragmentManager().findFragmentByTag("ImageDetailDialog") != null);
        DialogFragment detail = (DialogFragment) home.getFragmentManager().findFragmentByTag("ImageDetailDialog");
        clickShownBanner(detail.getDialog().findViewById(R.id.banner_horizontal_1));
        // The dialog belongs to Home's fragment manager, so the purchase screen it opens is read
        // from Home's shadow.
        assertStartsPurchase(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void promotionFailingShowsErrorText() {
        // Stopping the backend before PurchaseActivity is built makes its promotion request fail;
        // no start intent is needed here.
        backend.stop();
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();

        waitFor("the error", () -> purchase.findViewById(R.id.linear_error).getVisibility() == View.VISIBLE);
        // The error container must show the no-connection text and nothing else.
        assertEquals(Arrays.asList(purchase.getString(R.string.error_no_connection)),
                Phone.shownTexts(purchase.findViewById(R.id.linear_error)));
        assertEquals(View.GONE, purchase.findViewById(R.id.scroll_promotion).getVisibility());
        // When the error shows, neither the promotion nor the loading view is visible.
        assertEquals(View.GONE, purchase.findViewById(R.id.frame_loading).getVisibility());
    }

    @Test
    public void purchaseNotSignedWithAppKeyLeavesUserNonPremium() {
        skipIntroAndHints();
        StandInMarket.install(RuntimeEnvironment.getApplication());
        // The market reports the item owned and its purchase screen returns a purchase, neither
        // signed with the app's key.
        StandInMarket.setPaid(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The stored key shows that the owned-items check has finished; its outcome is read on the
        // next line and is expected to be non-premium.
        waitFor("the market's owned items to be checked", () -> RuntimeEnvironment.getApplication()
                .getSharedPreferences("yafa_shared_Pref", 0).contains("KEY_IS_PREMIUM"));
        assertFalse(SessionManager.getInstance().isPremium());

        PurchaseActivity purchase = openPurchaseFromPremiumButton(home);
        purchase.findViewById(R.id.btn_market_purchase).performClick();
        StandInMarket.answerPurchase(purchase);
        // Time for a purchase report to the backend, had one been sent.
        Phone.settle(1000);

        assertFalse(purchase.isFinishing());
        assertFalse(SessionManager.getInstance().isPremium());
        assertNotEquals(purchase.getString(R.string.message_successful_purchase), ShadowToast.getTextOfLatestToast());
    }

    /** Taps Home's premium button and waits on the purchase screen for the promotion. */
    private PurchaseActivity openPurchaseFromPremiumButton(HomeActivity home) {
        // Tapping the premium button must start the purchase screen; that screen is then built
        // from the started intent.
        home.findViewById(R.id.btn_premium).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertStartsPurchase(opened);
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, opened).setup().get();
        // The price appearing means the promotion has loaded, and the next line requires every
        // feature text to be shown as well.
        waitFor("the promotion", () -> Phone.shownTexts(purchase.getWindow().getDecorView()).contains(PRICE));
        assertTrue(Phone.shownTexts(purchase.getWindow().getDecorView()).containsAll(Arrays.asList(FEATURES)));
        return purchase;
    }

    private static void assertStartsPurchase(Intent started) {
        // Compares only the target class; any extras on the intent are not checked.
        assertEquals(PurchaseActivity.class.getName(), started.getComponent().getClassName());
    }

    /** Taps the ad banner, which must be on show. */
    private static void clickShownBanner(View banner) {
        // Fails if the banner is hidden, so a click on an ad that is not on show cannot pass the
        // test.
        assertTrue(banner.isShown());
        banner.performClick();
    }

    /** The list of Home's page whose adapter is of the class. */
    private static RecyclerView homeList(HomeActivity home, Class<?> adapterClass) {
        ViewGroup pager = home.findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Every page of the pager is searched under the same list id, and the page whose list
            // has an adapter of the given class wins; if none matches, the error names that
            // adapter class.
            RecyclerView list = pager.getChildAt(i).findViewById(R.id.recycler_image_sums);
            if (list != null && adapterClass.isInstance(list.getAdapter()))
                return list;
        }
        throw new AssertionError("no list with a " + adapterClass.getSimpleName());
    }

    /** The row of the list that shows the text. */
    private static View rowShowing(RecyclerView list, String text) {
        // Returns the first attached row whose shown texts include the text; rows not laid out are
        // not searched.
        for (int i = 0; i < list.getChildCount(); i++)
            if (Phone.shownTexts(list.getChildAt(i)).contains(text))
                return list.getChildAt(i);
        throw new AssertionError("no row shows " + text);
    }
}
