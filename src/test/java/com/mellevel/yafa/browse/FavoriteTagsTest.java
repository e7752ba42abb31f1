/*
 * Tests the home screen's favourite-tags tab against the server. A signed-in account that has
 * pinned tags sees them in the tab's grid, and tapping one starts the tag's recipe list with the
 * tag name as an extra. A signed-out user sees only the not-signed-in error, and its button opens
 * the sign-in dialog. Accounts, recipes and pins are all created through the server's API before
 * the activity is built, so the tab's first load already reads them.
 */
package com.mellevel.yafa.browse;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.HomeActivity;
import com.mellevel.yafa.activity.TagRecipesActivity;
import com.mellevel.yafa.fragment.SignInFragmentDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.util.Arrays;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FavoriteTagsTest extends JobTestBase {

    @Test
    public void pinnedTagsShowAndTapOpensTheTagsRecipes() throws Exception {
        skipIntroAndHints();
        Account cook = signUp("09120000001", "cook");
        postRecipe(cook, "قورمه سبزی", "ناهار", "ایرانی");
        Account eater = signUp("09120000002", "eater");
        pinTags(eater, "ایرانی", "شام");
        // Signing in comes after the pins and before the activity is built, so the tab's first
        // load runs as the pinned account.
        signInApp(eater);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View tab = showTab(home, R.id.tab_tags, R.id.recycler_favorite_tags);
        RecyclerView grid = tab.findViewById(R.id.recycler_favorite_tags);
        waitFor("the pinned tags", () -> Phone.shownTexts(grid).containsAll(Arrays.asList("ایرانی", "شام")));

        // Rows are matched by their text rather than by position, because the test assumes no
        // order for the two pinned tags.
        for (int i = 0; i < grid.getChildCount(); i++)
            if (Phone.shownTexts(grid.getChildAt(i)).contains("ایرانی"))
                grid.getChildAt(i).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(TagRecipesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("ایرانی", opened.getStringExtra("tagName"));
        TagRecipesActivity tagRecipes = Robolectric.buildActivity(TagRecipesActivity.class, opened).setup().get();
        waitFor("the tag's recipe", () -> Phone.shownTexts(tagRecipes.getWindow().getDecorView()).contains("قورمه سبزی"));
    }

    @Test
    public void signedOutShowsTheErrorAndLoginOpensSignIn() {
        skipIntroAndHints();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View tab = showTab(home, R.id.tab_tags, R.id.recycler_favorite_tags);
        // Settling lets the tab's signed-out load finish. The assertion then expects exactly the
        // error text followed by the login label, with nothing else shown.
        Phone.settle(100);
        assertEquals(Arrays.asList(home.getString(R.string.error_not_login_pin_tags), home.getString(R.string.label_login)),
                Phone.shownTexts(tab));

        tab.findViewById(R.id.btn_retry).performClick();
        Phone.settle(100);
        assertTrue(home.getFragmentManager().findFragmentByTag("SIGN_IN_FRAGMENT_TAG") instanceof SignInFragmentDialog);
    }

    /** Pins the tags with these names for the account, as its app's tag choice screen saves them. */
    private void pinTags(Account account, String... names) throws IOException {
        JsonArray ids = new JsonArray();
        // Fetches every tag choice the account can see and keeps the TagId of each one whose Name
        // is among names. A name that matches no tag adds nothing.
        for (JsonElement tag : new Gson().fromJson(get(REC + "TagApi/GetUserTagChoices/", account.token), JsonArray.class))
            if (Arrays.asList(names).contains(tag.getAsJsonObject().get("Name").getAsString()))
                ids.add(tag.getAsJsonObject().get("TagId"));
        JsonObject pins = new JsonObject();
        pins.add("PinnedTagIds", ids);
        // The body is an object like {"PinnedTagIds":[3,7]}, posted with the account's token.
        post(REC + "TagApi/SaveUserPinnedTags/", pins.toString(), account.token);
    }
}
