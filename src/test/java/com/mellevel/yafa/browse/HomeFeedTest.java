package com.mellevel.yafa.browse;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.HomeActivity;
import com.mellevel.yafa.activity.RecipeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeFeedTest extends JobTestBase {

    @Test
    public void feedShowsPostedRecipeAndTapOpensIt() throws Exception {
        skipIntroAndHints();
        Account cook = signUp("09120000001", "cook");
        int recipeId = postRecipe(cook, "قورمه سبزی", "ناهار", "ایرانی");

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView feed = home.findViewById(R.id.recycler_image_sums);
        waitFor("the feed to load", () -> feed.getAdapter().getItemCount() == 7);
        // Six special tag rows come first; the user scrolls down to the recipe.
        feed.scrollToPosition(6);
        waitFor("the posted recipe in the feed",
                () -> Phone.shownTexts(home.getWindow().getDecorView()).contains("قورمه سبزی"));

        View row = null;
        for (int i = 0; i < feed.getChildCount(); i++)
            if (feed.getChildAt(i).findViewById(R.id.txt_recipe_name) != null)
                row = feed.getChildAt(i);
        row.performClick();

        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(RecipeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(recipeId, opened.getExtras().getInt("RecipeId"));
        RecipeActivity recipe = Robolectric.buildActivity(RecipeActivity.class, opened).setup().get();
        waitFor("the recipe detail", () -> Phone.shownTexts(recipe.getWindow().getDecorView()).contains("cook"));
        assertTrue(Phone.shownTexts(recipe.getWindow().getDecorView()).containsAll(Arrays.asList("قورمه سبزی", "ناهار", "ایرانی")));
    }
}
