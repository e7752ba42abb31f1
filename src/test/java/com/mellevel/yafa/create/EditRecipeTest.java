/*
 * Drives editing one's own recipe under Robolectric against the backend. openOwnRecipe signs up
 * the cook, posts a recipe with three tags and opens it on the recipe screen. tapEdit picks the
 * edit item from the overflow popup and returns the intent the screen started for a result, and
 * openForm builds the edit form from that intent. The first test changes the form, submits it,
 * then checks the server copy and the reloaded recipe screen; the second empties parts one at a
 * time and checks each toast. openOwnRecipe sets recipeId and cook, so it must run before
 * serverRecipe.
 */
package com.mellevel.yafa.create;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.RecipeActivity;
import com.mellevel.yafa.activity.RecipeEditActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 16: editing one's own recipe from the recipe screen's menu, and the edit form's message
 * for each part emptied.
 */
public class EditRecipeTest extends JobTestBase {

    /**
     * Set by openOwnRecipe; serverRecipe reads the recipe with this id.
     */
    private int recipeId;
    /**
     * Owner of the recipe; its token authenticates serverRecipe's reads.
     */
    private Account cook;

    /** cook's recipe, opened on the recipe screen by cook. */
    private RecipeActivity openOwnRecipe() throws Exception {
        skipIntroAndHints();
        cook = signUp("09120000001", "cook");
        recipeId = postRecipe(cook, "قورمه سبزی", "ناهار", "ایرانی", "خورش");
        signInApp(cook);
        // The recipe screen takes the id under the extra key RecipeId, while the edit intent it
        // starts carries it as recipeId, as the first test checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecipeActivity.class).putExtra("RecipeId", recipeId);
        RecipeActivity recipe = Robolectric.buildActivity(RecipeActivity.class, intent).setup().get();
        // The recipe loads from the server after setup, so the test waits until its name is among
        // the screen's shown texts.
        waitFor("the recipe", () -> shown(recipe).contains("قورمه سبزی"));
        return recipe;
    }

    /** Opens the edit form from the recipe screen's menu and waits until it is filled. */
    private static ShadowActivity.IntentForResult tapEdit(RecipeActivity recipe) {
        tap(recipe.findViewById(R.id.btn_img_overflow));
        // The menu is a PopupWindow outside the activity's view tree, so its edit item is found
        // through the application's latest popup.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tap(menu.getContentView().findViewById(R.id.txt_edit_recipe));
        // Robolectric records the start instead of launching the form, so the caller gets the
        // intent and builds the form itself; null here would mean the edit item started nothing.
        return shadowOf(recipe).getNextStartedActivityForResult();
    }

    /**
     * The form fills its fields from the server after setup, so the form is only handed back once
     * the name field holds the loaded name.
     */
    private static RecipeEditActivity openForm(Intent intent) {
        RecipeEditActivity form = Robolectric.buildActivity(RecipeEditActivity.class, intent).setup().get();
        waitFor("the filled form", () -> "قورمه سبزی".equals(text(form, R.id.edt_recipe_name)));
        return form;
    }

    @Test
    public void editOwnRecipeFromTheMenu() throws Exception {
        RecipeActivity recipe = openOwnRecipe();
        ShadowActivity.IntentForResult edit = tapEdit(recipe);
        assertEquals(RecipeEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(recipeId, edit.intent.getIntExtra("recipeId", 0));
        RecipeEditActivity form = openForm(edit.intent);

        // Each loaded value as the form shows it; the server stores the cooking time as 30, which
        // the second test checks stays unchanged.
        assertEquals("۳۰ (دقیقه)", text(form, R.id.edt_cooking_time));
        assertEquals("۴ (نفر)", text(form, R.id.edt_serving_size));
        assertEquals(Arrays.asList("ناهار", "ایرانی", "خورش"), chips(form));
        // Row 0 of the ingredient container holds the first loaded ingredient, with name and
        // amount in separate fields.
        assertEquals("برنج", ((TextView) row(form, R.id.linear_ingredients_container, 0).findViewById(R.id.edt_ingredient_name)).getText().toString());
        assertEquals("۲ پیمانه", ((TextView) row(form, R.id.linear_ingredients_container, 0).findViewById(R.id.edt_amount_and_unit)).getText().toString());
        assertEquals("برنج را بشویید", step(form, 0).getText().toString());
        // A blank row waits after the loaded ingredients and steps.
        assertEquals("", step(form, 1).getText().toString());

        type(form.findViewById(R.id.edt_recipe_name), "قورمه سبزی مجلسی");
        // Tapping a chip removes its tag, which is why the reloaded recipe screen no longer shows
        // that tag at the end.
        tap(chip(form, "خورش"));
        type(form.findViewById(R.id.edt_tag), "مهمانی");
        View add = form.findViewById(R.id.img_add_tag);
        // The add button is tapped only once it is shown after the tag text has been typed.
        waitFor("the add tag button", add::isShown);
        tap(add);
        // The new step goes into the blank row, so the saved recipe has two steps.
        type(step(form, 1), "با برنج سرو کنید");
        tap(form.findViewById(R.id.btn_update_recipe));

        // After a successful update the form finishes itself with RESULT_OK as its result.
        waitFor("the update", form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        JsonObject updated = serverRecipe();
        assertEquals("قورمه سبزی مجلسی", updated.get("RecipeName").getAsString());
        assertEquals(2, updated.getAsJsonArray("Steps").size());

        // The recipe screen reloads with the changes.
        shadowOf(recipe).receiveResult(edit.intent, shadowOf(form).getResultCode(), null);
        waitFor("the changed recipe", () -> shown(recipe).containsAll(Arrays.asList("قورمه سبزی مجلسی", "مهمانی")));
        assertFalse(shown(recipe).contains("خورش"));
    }

    @Test
    public void eachEmptiedPartShowsItsMessage() throws Exception {
        RecipeEditActivity form = openForm(tapEdit(openOwnRecipe()).intent);
        View update = form.findViewById(R.id.btn_update_recipe);

        // Both numbers are emptied, yet only the cooking time message shows. The messages that
        // follow fix the order the form checks in: cooking time, serving size, name, tags,
        // ingredients, steps; each tap reports the first invalid part among those still wrong.
        type(form.findViewById(R.id.edt_cooking_time), "");
        type(form.findViewById(R.id.edt_serving_size), "");
        tap(update);
        assertMessage(form, R.string.error_null_cooking_time);
        type(form.findViewById(R.id.edt_cooking_time), "۴۵");
        tap(update);
        assertMessage(form, R.string.error_null_serving_size);
        type(form.findViewById(R.id.edt_serving_size), "۶");
        type(step(form, 0), "");
        tap(update);
        assertMessage(form, R.string.error_no_steps);
        // Steps are still empty, yet the ingredient message shows, since ingredients are checked
        // before steps.
        type(row(form, R.id.linear_ingredients_container, 0).findViewById(R.id.edt_ingredient_name), "");
        tap(update);
        assertMessage(form, R.string.error_no_ingredients);
        // Removing one of the three tags leaves two, which the form refuses as not enough.
        tap(chip(form, "خورش"));
        tap(update);
        assertMessage(form, R.string.error_not_enough_tags);
        // A name of a single space counts as empty.
        type(form.findViewById(R.id.edt_recipe_name), " ");
        tap(update);
        assertMessage(form, R.string.error_null_recipe_name);
        // A number that is not whole is refused with its field's message, as an empty one is.
        type(form.findViewById(R.id.edt_cooking_time), "۴۵.۵");
        tap(update);
        assertMessage(form, R.string.error_null_cooking_time);
        type(form.findViewById(R.id.edt_cooking_time), "۴۵");
        type(form.findViewById(R.id.edt_serving_size), "۶.۵");
        tap(update);
        assertMessage(form, R.string.error_null_serving_size);

        // Gives any update the refused taps might have sent time to reach the server, so an
        // unwanted save would show in the checks below.
        Phone.settle(300);
        JsonObject unchanged = serverRecipe();
        // The server copy still has the original cooking time and its single step.
        assertEquals(30, unchanged.get("CookingTime").getAsInt());
        assertEquals(1, unchanged.getAsJsonArray("Steps").size());
    }

    /**
     * Reads the recipe from the backend with the cook's token; needs recipeId and cook from
     * openOwnRecipe.
     */
    private JsonObject serverRecipe() throws IOException {
        return new Gson().fromJson(get(REC + "RecipeApi/getRecipe/?id=" + recipeId, cook.token), JsonObject.class);
    }

    /**
     * Texts of the tag chips in layout order; each child of the flow layout is taken to be a
     * TextView.
     */
    private static List<String> chips(RecipeEditActivity form) {
        ViewGroup flow = form.findViewById(R.id.flow_layout_tags);
        List<String> chips = new ArrayList<>();
        for (int i = 0; i < flow.getChildCount(); i++)
            chips.add(((TextView) flow.getChildAt(i)).getText().toString());
        return chips;
    }

    private static View chip(RecipeEditActivity form, String tag) {
        ViewGroup flow = form.findViewById(R.id.flow_layout_tags);
        // A chip's position in the chips list equals its child index; an absent tag gives index
        // -1, for which getChildAt returns null.
        return flow.getChildAt(chips(form).indexOf(tag));
    }

    /**
     * Child at the given index of the container; index 0 is the first row laid out.
     */
    private static View row(RecipeEditActivity form, int containerId, int index) {
        return ((ViewGroup) form.findViewById(containerId)).getChildAt(index);
    }

    private static EditText step(RecipeEditActivity form, int index) {
        // The description field inside the step row at that index; the row after the last loaded
        // step is blank.
        return row(form, R.id.linear_steps_container, index).findViewById(R.id.edt_step_description);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Compares with the latest toast only, so each check must directly follow the tap whose
     * message it expects.
     */
    private static void assertMessage(Activity form, int message) {
        assertEquals(form.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static List<String> shown(Activity activity) {
        // Texts shown anywhere in the activity's window, read from its decor view.
        return Phone.shownTexts(activity.getWindow().getDecorView());
    }

    /** The user puts the cursor in the field and types the text (replacing what was there). */
    private static void type(EditText field, String text) {
        // Fails rather than typing into a field the user could not see.
        assertTrue("not shown: " + field, field.isShown());
        field.requestFocus();
        field.setText(text);
        // A short settle lets the app react to the change before the next step.
        Phone.settle(20);
    }
}
