/*
 * Tests the recipe screen with server data. One test checks the like, image and comment counts,
 * the cover picture, the ingredients and numbered steps reached by scrolling, and a tag chip that
 * starts the tag's recipe list. The other opens a recipe id the server lacks, which must show the
 * not-found error and hide the content.
 */
package com.mellevel.yafa.browse;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.RecipeActivity;
import com.mellevel.yafa.activity.TagRecipesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecipeDetailTest extends JobTestBase {

    @Test
    public void detailShowsTheRecipeAndATagChipOpensTheTagsRecipes() throws Exception {
        skipIntroAndHints();
        Account cook = signUp("09120000001", "cook");
        Account fan = signUp("09120000002", "fan");
        int recipeId = postRecipe(cook, "قورمه سبزی", "ناهار", "ایرانی");
        get(REC + "RecipeApi/TriggerRecipeLike/?recipeId=" + recipeId, fan.token);
        uploadImage(fan, recipeId);

        Intent intent = new Intent().putExtra("RecipeId", recipeId);
        RecipeActivity recipe = Robolectric.buildActivity(RecipeActivity.class, intent).setup().get();
        View screen = recipe.getWindow().getDecorView();
        // The cook's name shows once the recipe has loaded, so it serves as the signal to check
        // everything else.
        waitFor("the recipe", () -> Phone.shownTexts(screen).contains("cook"));
        assertTrue(Phone.shownTexts(screen).containsAll(Arrays.asList(
                "قورمه سبزی", "۱ لایک", "۱ عکس", "۰ نظر", "ناهار", "ایرانی")));
        // The posted cover is a 1 x 1 pixel picture.
        ImageView cover = recipe.findViewById(R.id.img_recipe_image);
        // Being shown and holding a 1-pixel-wide bitmap means the posted cover is displayed, not a
        // placeholder.
        waitFor("the cover picture", () -> cover.isShown() && cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 1);

        // The user scrolls down to the ingredients and the numbered steps.
        NestedScrollView scroll = recipe.findViewById(R.id.scroll_recipe);
        // Scrolling to the ingredient container's top brings the ingredients that postRecipe sent
        // into the view whose texts are read.
        scroll.scrollTo(0, recipe.findViewById(R.id.linear_ingredient_container).getTop());
        // Lets the scroll's layout pass run before the texts are read.
        Phone.settle(50);
        List<String> texts = Phone.shownTexts(scroll);
        // The texts list is the failure message, so a failed check shows what was on screen.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("برنج", "۲ پیمانه")));
        scroll.scrollTo(0, recipe.findViewById(R.id.linear_steps_container).getTop());
        Phone.settle(50);
        texts = Phone.shownTexts(scroll);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("۱", "برنج را بشویید")));

        ViewGroup chips = recipe.findViewById(R.id.flow_layout_tags);
        // Child 1 is the chip for the second tag given to postRecipe, as the next assertion
        // checks.
        chips.getChildAt(1).performClick();
        Intent opened = shadowOf(recipe).getNextStartedActivity();
        assertEquals(TagRecipesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("ایرانی", opened.getStringExtra("tagName"));
        TagRecipesActivity tagRecipes = Robolectric.buildActivity(TagRecipesActivity.class, opened).setup().get();
        waitFor("the tag's recipes", () -> Phone.shownTexts(tagRecipes.getWindow().getDecorView()).contains("قورمه سبزی"));
    }

    @Test
    public void aRecipeTheServerDoesNotHaveShowsNotFound() {
        skipIntroAndHints();
        // No recipe is posted in this test, so the server has nothing under this id.
        RecipeActivity recipe = Robolectric.buildActivity(RecipeActivity.class,
                new Intent().putExtra("RecipeId", 404)).setup().get();
        waitFor("the error", () -> Phone.shownTexts(recipe.getWindow().getDecorView())
                .contains(recipe.getString(R.string.error_not_found)));
        // The scroll view holding the recipe is gone, leaving only the error.
        assertEquals(View.GONE, recipe.findViewById(R.id.scroll_recipe).getVisibility());
    }
}
