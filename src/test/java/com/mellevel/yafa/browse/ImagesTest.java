package com.mellevel.yafa.browse;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.ImagesActivity;
import com.mellevel.yafa.activity.OtherUserProfileActivity;
import com.mellevel.yafa.activity.RecipeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.Arrays;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ImagesTest extends JobTestBase {

    @Test
    public void recipeImagesOpenTheDetailWhichOpensItsRecipeAndUploader() throws Exception {
        skipIntroAndHints();
        Account cook = signUp("09120000001", "cook");
        Account photographer = signUp("09120000002", "photographer");
        int recipeId = postRecipe(cook, "قورمه سبزی", "ناهار");
        uploadImage(photographer, recipeId);
        signInApp(signUp("09120000003", "viewer"));

        RecipeActivity recipe = Robolectric.buildActivity(RecipeActivity.class,
                new Intent().putExtra("RecipeId", recipeId)).setup().get();
        waitFor("the recipe", () -> Phone.shownTexts(recipe.getWindow().getDecorView()).contains("۱ عکس"));
        recipe.findViewById(R.id.linear_image).performClick();
        Intent opened = shadowOf(recipe).getNextStartedActivity();
        assertEquals(ImagesActivity.class.getName(), opened.getComponent().getClassName());
        ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class, opened).setup().get();

        RecyclerView grid = images.findViewById(R.id.recycler_images);
        // The uploaded picture is 1 x 1 pixel.
        waitFor("the recipe's picture", () -> {
            // Until the page arrives, the only row is the loading row, which has no picture.
            ImageView picture = grid.getChildCount() == 1 ? grid.getChildAt(0).findViewById(R.id.img_recipe_image) : null;
            return picture != null && picture.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 1;
        });

        DialogFragment detail = tapForDialog(images, grid.getChildAt(0), "ImageDetailDialog");
        waitFor("the image detail",
                () -> Phone.shownTexts(detail.getView()).containsAll(Arrays.asList("photographer", "قورمه سبزی")));
        detail.getView().findViewById(R.id.txt_recipe_name).performClick();
        Intent recipeIntent = shadowOf(images).getNextStartedActivity();
        assertEquals(RecipeActivity.class.getName(), recipeIntent.getComponent().getClassName());
        assertEquals(recipeId, recipeIntent.getExtras().getInt("RecipeId"));
        detail.getView().findViewById(R.id.txt_username).performClick();
        Intent profileIntent = shadowOf(images).getNextStartedActivity();
        assertEquals(OtherUserProfileActivity.class.getName(), profileIntent.getComponent().getClassName());
        assertEquals(photographer.userId, profileIntent.getStringExtra("userId"));
    }

    @Test
    public void aFailedPageLeavesOneErrorRowAndRetryReloadsTheGrid() throws Exception {
        skipIntroAndHints();
        Account cook = signUp("09120000001", "cook");
        int recipeId = postRecipe(cook, "قورمه سبزی", "ناهار");
        for (int i = 0; i < 41; i++)
            uploadImage(cook, recipeId);

        ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class,
                new Intent().putExtra("recipeId", recipeId)).setup().get();
        // 40 pictures and the loading row.
        HomeFeedTest.nextPageFailsThenRetry(images.findViewById(R.id.recycler_images), 41, this::goOnline);
    }

    /**
     * Taps a view that shows a dialog fragment, and lays the dialog's window out at once. A phone
     * lays a new window out before it hands the main thread a network reply; Robolectric does it
     * on its own clock, which lets a quick reply reach the dialog before its window is attached,
     * and the dialog drops such a reply.
     */
    private static DialogFragment tapForDialog(Activity activity, View view, String tag) throws Exception {
        view.performClick();
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // The window's root (ViewRootImpl) is the parent of its decor view.
        Object root = dialog.getDialog().getWindow().getDecorView().getParent();
        Method traversal = root.getClass().getDeclaredMethod("doTraversal");
        traversal.setAccessible(true);
        traversal.invoke(root);
        return dialog;
    }
}
