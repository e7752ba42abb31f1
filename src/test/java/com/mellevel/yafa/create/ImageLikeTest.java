package com.mellevel.yafa.create;

import android.animation.ValueAnimator;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 26: liking and unliking an image from its detail dialog, opened from the home images tab.
 */
public class ImageLikeTest extends JobTestBase {

    private Account eater;
    private int imageId;

    private View openImage() throws Exception {
        return openImage(true);
    }

    /** The detail of cook's image, opened by eater from the images tab; loaded if asked. */
    private View openImage(boolean loaded) throws Exception {
        skipIntroAndHints();
        Account cook = signUp("09120000001", "cook");
        eater = signUp("09120000002", "eater");
        imageId = uploadImage(cook, postRecipe(cook, "قورمه سبزی", "ناهار", "ایرانی", "خورش"));
        signInApp(eater);
        // eater has pinned no tags, so home flashes its no-tags prompt until then; with animations
        // off (as in the phone's developer options) each flash ends at once.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale",
                ReflectionHelpers.ClassParameter.from(float.class, 0f));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView grid = showTab(home, R.id.tab_images, R.id.linear_new_image).findViewById(R.id.recycler_image_sums);
        waitFor("the image in the grid", () -> Phone.shownTexts(grid).contains("cook"));
        View tile = null;
        for (int i = 0; i < grid.getChildCount(); i++)
            if (grid.getChildAt(i).findViewById(R.id.txt_username) != null)
                tile = grid.getChildAt(i);
        // On a phone the dialog's first frame comes long before the server's answer, and the
        // dialog drops answers that come while it is not on screen. The local backend can answer
        // first, so the phone's requests are held until the dialog is on screen.
        RequestQueue requests = requestQueue();
        requests.stop();
        tap(tile);
        DialogFragment dialog = (DialogFragment) home.getFragmentManager().findFragmentByTag("ImageDetailDialog");
        waitFor("the dialog on screen", dialog::isVisible);
        View detail = dialog.getView();
        if (!loaded)
            return detail;
        requests.start();
        waitFor("the image detail", () -> Phone.shownTexts(detail).contains("قورمه سبزی"));
        // The likes row is below the picture; the user scrolls down to it.
        detail.scrollTo(0, ((ViewGroup) detail).getChildAt(0).getHeight());
        Phone.settle(20);
        return detail;
    }

    @Test
    public void likeAndUnlike() throws Exception {
        View detail = openImage();
        TextView likes = detail.findViewById(R.id.txt_likes);
        ImageView love = detail.findViewById(R.id.btn_img_love);
        Rect shown = new Rect();
        assertTrue("the heart is off the screen", love.getGlobalVisibleRect(shown) && shown.height() == love.getHeight());
        assertEquals("۰", likes.getText().toString());

        tap(love);
        assertEquals("۱", likes.getText().toString());
        assertEquals(R.drawable.ic_heart, shadowOf(love.getDrawable()).getCreatedFromResId());
        waitFor("the like on the server", () -> serverImage().get("Likes").getAsInt() == 1);
        assertTrue(serverImage().get("UserLiked").getAsBoolean());

        tap(love);
        assertEquals("۰", likes.getText().toString());
        assertEquals(R.drawable.ic_heart_white, shadowOf(love.getDrawable()).getCreatedFromResId());
        waitFor("the unlike on the server", () -> serverImage().get("Likes").getAsInt() == 0);
    }

    @Test
    public void failedLikeIsTakenBack() throws Exception {
        View detail = openImage();
        get(ACC + "Logout/?deviceId=null", eater.token);
        ImageView love = detail.findViewById(R.id.btn_img_love);

        tap(love);
        String forbidden = detail.getContext().getString(R.string.error_forbidden);
        waitFor("the error message", () -> forbidden.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("۰", ((TextView) detail.findViewById(R.id.txt_likes)).getText().toString());
        assertEquals(R.drawable.ic_heart_white, shadowOf(love.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void reportAnsweredAfterTheDialogClosed() throws Exception {
        View detail = openImage();
        tap(detail.findViewById(R.id.img_report));
        // The user confirms the report, then closes the dialog before the server answers.
        RequestQueue requests = requestQueue();
        requests.stop();
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        tap(detail.findViewById(R.id.img_dismiss_dialog));
        requests.start();
        waitFor("the report on the server", () -> serverImage().get("UserReported").getAsBoolean());
        Phone.settle(200);
    }

    @Test
    public void reportWaitsForTheDetail() throws Exception {
        View detail = openImage(false);
        tap(detail.findViewById(R.id.img_report));
        assertTrue(detail.isShown());
        requestQueue().start();
    }

    private JsonObject serverImage() {
        try {
            return new Gson().fromJson(get(REC + "RecipeImageApi/GetRecipeImageDetail?imageId=" + imageId, eater.token),
                    JsonObject.class);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
