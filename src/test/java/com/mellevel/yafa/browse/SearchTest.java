/*
 * Tests the recipe search screen against a live backend. Each test signs a cook up, posts recipes
 * and opens search through openSearch, which taps the home icon and builds the search screen from
 * the intent that tap started. It then types a query and reads the result list. A matching query
 * must list only the matching title, and a tap must open that recipe by id. A one-letter query
 * must leave only the empty-result message.
 */
package com.mellevel.yafa.browse;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.HomeActivity;
import com.mellevel.yafa.activity.RecipeActivity;
import com.mellevel.yafa.activity.SearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends JobTestBase {

    @Test
    public void searchFromHomeFindsRecipeAndTapOpensIt() throws Exception {
        skipIntroAndHints();
        Account cook = signUp("09120000001", "cook");
        int recipeId = postRecipe(cook, "قورمه سبزی", "ناهار");
        postRecipe(cook, "آش رشته", "شام");

        SearchActivity search = openSearch();
        ((EditText) search.findViewById(R.id.edt_search_query)).setText("قورمه");
        RecyclerView results = search.findViewById(R.id.recycler_search_results);
        // Results arrive asynchronously, so the test waits for the matching title before it
        // asserts the other title is absent; checking absence first would pass on a list that is
        // still empty.
        waitFor("the search result", () -> Phone.shownTexts(results).contains("قورمه سبزی"));
        assertFalse(Phone.shownTexts(results).contains("آش رشته"));

        results.getChildAt(0).performClick();
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(RecipeActivity.class.getName(), opened.getComponent().getClassName());
        // The started intent must carry the id that postRecipe returned, under the "RecipeId"
        // extra.
        assertEquals(recipeId, opened.getExtras().getInt("RecipeId"));
    }

    @Test
    public void oneLetterShowsTheEmptyRowWithoutSearching() throws Exception {
        skipIntroAndHints();
        Account cook = signUp("09120000001", "cook");
        postRecipe(cook, "قورمه سبزی", "ناهار");

        SearchActivity search = openSearch();
        ((EditText) search.findViewById(R.id.edt_search_query)).setText("ق");
        RecyclerView results = search.findViewById(R.id.recycler_search_results);
        // There is nothing to wait for here, so a fixed 1500 ms is allowed to pass. After that the
        // list must hold exactly one text, the empty-result message, and no recipe.
        Phone.settle(1500);
        assertEquals(Collections.singletonList(search.getString(R.string.message_empty_search_result)),
                Phone.shownTexts(results));
    }

    /** Taps the search icon on the home screen and opens the search screen it starts. */
    private static SearchActivity openSearch() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.img_search).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
        // Building from the captured intent gives the search screen whatever extras the home icon
        // sent.
        return Robolectric.buildActivity(SearchActivity.class, started).setup().get();
    }
}
