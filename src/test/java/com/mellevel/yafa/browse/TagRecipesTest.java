/*
 * Tests the list of recipes filed under one tag, against a live backend. tagList reads a posted
 * recipe from the server and builds the intent carrying its first tag's id and name, open builds
 * the tag screen from that intent, and sortNewestFirst and firstRowShows drive and read the list.
 * The tests cover the default order putting the liked recipe first, and newest-first order from
 * the sort popup. They also cover a failed second page shrinking to one error row, another sort
 * reloading after an error, and a first tag list still opening its own recipes after a second list
 * was opened and destroyed.
 */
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
import org.robolectric.android.controller.ActivityController;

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

        TagRecipesActivity tag = open(tagList(liked)).get();
        assertTrue(Phone.shownTexts(tag.getWindow().getDecorView()).contains("ایرانی"));
        RecyclerView list = tag.findViewById(R.id.recycler_image_sums);
        waitFor("the most liked recipe first", () -> firstRowShows(list, "قورمه سبزی"));

        sortNewestFirst(tag);
        waitFor("the newest recipe first", () -> firstRowShows(list, "آش رشته"));

        // After the sort, position 0 holds the newer recipe, so the intent must carry newest's id.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(tag).getNextStartedActivity();
        assertEquals(RecipeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(newest, opened.getExtras().getInt("RecipeId"));
    }

    @Test
    public void aFailedPageLeavesOneErrorRow() throws Exception {
        skipIntroAndHints();
        Account cook = signUp("09120000001", "cook");
        int recipeId = 0;
        for (int i = 1; i <= 41; i++)
            recipeId = postRecipe(cook, "خوراک شماره " + i, "ایرانی");
        TagRecipesActivity tag = open(tagList(recipeId)).get();
        RecyclerView list = tag.findViewById(R.id.recycler_image_sums);
        // 41 items is read as a first page of 40 recipes plus the loading row after it.
        waitFor("the first page and its loading row", () -> list.getAdapter().getItemCount() == 41);

        // The server goes down before the user scrolls to the second page.
        backend.stop();
        // Scrolling to the loading row asks for the second page, which now fails; the adapter must
        // then drop to a single item holding a retry button, not keep the 40 rows.
        list.scrollToPosition(40);
        waitFor("the error row alone",
                () -> list.getAdapter().getItemCount() == 1 && findShown(list, R.id.btn_retry) != null);
    }

    @Test
    public void anotherSortAfterAnErrorLoadsTheList() throws Exception {
        skipIntroAndHints();
        int recipeId = postRecipe(signUp("09120000001", "cook"), "قورمه سبزی", "ایرانی");
        // The intent is built before going offline because tagList itself fetches the recipe from
        // the server.
        Intent tagList = tagList(recipeId);
        goOffline();
        TagRecipesActivity tag = open(tagList).get();
        RecyclerView list = tag.findViewById(R.id.recycler_image_sums);
        waitFor("the error row", () -> findShown(list, R.id.btn_retry) != null);
        goOnline();
        // Choosing a sort after the error, without pressing retry, must be enough to load the list
        // again.
        sortNewestFirst(tag);
        waitFor("the recipe", () -> firstRowShows(list, "قورمه سبزی"));
    }

    @Test
    public void aTagListStillOpensItsOwnRecipesAfterAnotherTagListWasOpened() throws Exception {
        skipIntroAndHints();
        Account cook = signUp("09120000001", "cook");
        int stew = postRecipe(cook, "قورمه سبزی", "ایرانی");
        int pizza = postRecipe(cook, "پیتزا", "ایتالیایی");
        TagRecipesActivity first = open(tagList(stew)).get();
        RecyclerView list = first.findViewById(R.id.recycler_image_sums);
        waitFor("the stew", () -> firstRowShows(list, "قورمه سبزی"));
        // From a recipe the user opens a second tag's list, then comes back.
        ActivityController<TagRecipesActivity> second = open(tagList(pizza));
        RecyclerView secondList = second.get().findViewById(R.id.recycler_image_sums);
        waitFor("the pizza", () -> firstRowShows(secondList, "پیتزا"));
        // The second screen is torn down fully before the tap, to check that the first list's row
        // still opens the first tag's recipe.
        second.pause().stop().destroy();

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(first).getNextStartedActivity();
        assertEquals(stew, opened.getExtras().getInt("RecipeId"));
    }

    /** The intent that tapping the recipe's first tag on the recipe screen sends. */
    private Intent tagList(int recipeId) throws Exception {
        JsonObject recipe = new Gson().fromJson(get(REC + "RecipeApi/getRecipe/?id=" + recipeId, null), JsonObject.class);
        // Only the first entry of RecipeTags is used; its TagId and Name become the tagId and
        // tagName extras.
        JsonObject tag = recipe.getAsJsonArray("RecipeTags").get(0).getAsJsonObject();
        return new Intent().putExtra("tagId", tag.get("TagId").getAsInt()).putExtra("tagName", tag.get("Name").getAsString());
    }

    private static ActivityController<TagRecipesActivity> open(Intent tagList) {
        return Robolectric.buildActivity(TagRecipesActivity.class, tagList).setup();
    }

    private static void sortNewestFirst(TagRecipesActivity tag) {
        tag.findViewById(R.id.btn_img_sort).performClick();
        // The sort menu is a PopupWindow, not a view of the activity, so it is found through the
        // application's shadow as the latest popup.
        PopupWindow sort = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        sort.getContentView().findViewById(R.id.txt_newest).performClick();
    }

    private static boolean firstRowShows(RecyclerView list, String text) {
        // findViewHolderForAdapterPosition returns null while row 0 is not laid out, which yields
        // false instead of throwing.
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        return first != null && Phone.shownTexts(first.itemView).contains(text);
    }
}
