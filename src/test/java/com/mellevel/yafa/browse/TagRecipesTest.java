package com.mellevel.yafa.browse;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupWindow;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.RecipeActivity;
import com.mellevel.yafa.activity.TagRecipesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TagRecipesTest extends JobTestBase {

    @Test
    public void tagRecipesShowMostLikedFirstAndNewestFirstFromTheSortMenu() throws Exception {
        skipIntroAndHints();
        Account cook = signUp("09120000001", "cook");
        Account fan = signUp("09120000002", "fan");
        int liked = postRecipe(cook, "قورمه سبزی", "ایرانی");
        int newest = postRecipe(cook, "آش رشته", "ایرانی");
        get(REC + "RecipeApi/TriggerRecipeLike/?recipeId=" + liked, fan.token);
        JsonObject recipe = new Gson().fromJson(get(REC + "RecipeApi/getRecipe/?id=" + liked, null), JsonObject.class);
        int tagId = recipe.getAsJsonArray("RecipeTags").get(0).getAsJsonObject().get("TagId").getAsInt();

        TagRecipesActivity tag = Robolectric.buildActivity(TagRecipesActivity.class,
                new Intent().putExtra("tagId", tagId).putExtra("tagName", "ایرانی")).setup().get();
        assertTrue(Phone.shownTexts(tag.getWindow().getDecorView()).contains("ایرانی"));
        RecyclerView list = tag.findViewById(R.id.recycler_image_sums);
        waitFor("the most liked recipe first", () -> firstRowShows(list, "قورمه سبزی"));

        tag.findViewById(R.id.btn_img_sort).performClick();
        PopupWindow sort = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        sort.getContentView().findViewById(R.id.txt_newest).performClick();
        waitFor("the newest recipe first", () -> firstRowShows(list, "آش رشته"));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(tag).getNextStartedActivity();
        assertEquals(RecipeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(newest, opened.getExtras().getInt("RecipeId"));
    }

    private static boolean firstRowShows(RecyclerView list, String text) {
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        return first != null && Phone.shownTexts(first.itemView).contains(text);
    }
}
