/*
 * Drives the new-recipe form through Robolectric as a user would, then reads the server's copy of
 * what was posted. Each test signs a user in and builds NewRecipeActivity. The first test reaches
 * it from the home screen's recipes tab; the others build it directly. Fields are filled through
 * the type, addTag, pickSuggestion and pickPicture helpers, which settle the phone so the app's
 * reaction runs before the next step. Checks read the latest toast for messages, the flow layout's
 * chips for tags, and the recipe API's search and getRecipe answers for what reached the server.
 */
package com.mellevel.yafa.create;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.HomeActivity;
import com.mellevel.yafa.activity.NewRecipeActivity;
import com.yalantis.ucrop.UCrop;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 17: creating a new recipe with its picture, tags, ingredients and steps from the recipes
 * tab, and the form's messages for each missing part and for a bad tag.
 */
public class NewRecipeTest extends JobTestBase {

    /**
     * FileProvider keeps each authority's roots in a static cache, which outlives a test's data
     * folder here; it is emptied so the provider reads this test's cache folder.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // getDeclaredField throws NoSuchFieldException if FileProvider has no field by this name,
        // so each test then fails before it starts instead of running against old roots.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void createARecipeFromTheRecipesTab() throws Exception {
        skipIntroAndHints();
        Account cook = signUp("09120000001", "cook");
        signInApp(cook);
        // cook has pinned no tags, so home flashes its no-tags prompt; with animations off (as
        // in the phone's developer options) each flash ends at once.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale",
                ReflectionHelpers.ClassParameter.from(float.class, 0f));
        // Built after sign-in and after the animator scale change, so both are in place for its
        // first load.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The page is looked up once and kept, because the feed checked at the end is searched
        // inside this same page and not in the whole activity.
        View recipesTab = page(home, R.id.linear_new_recipe);
        tap(recipesTab.findViewById(R.id.linear_new_recipe));
        // The recorded start is kept because its intent is used twice: it builds the form, and
        // later it routes the form's result back to home through receiveResult.
        ShadowActivity.IntentForResult start = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(NewRecipeActivity.class.getName(), start.intent.getComponent().getClassName());
        NewRecipeActivity form = Robolectric.buildActivity(NewRecipeActivity.class, start.intent).setup().get();

        pickPicture(form);
        type(form.findViewById(R.id.edt_recipe_name), "قورمه سبزی");
        // Digits are typed in Persian. The assertions below expect the server to hold 90 and 4, so
        // the form turns them into whole numbers.
        type(form.findViewById(R.id.edt_cooking_time), "۹۰");
        type(form.findViewById(R.id.edt_serving_size), "۴");
        // One tag from the suggestions, two typed.
        type(form.findViewById(R.id.edt_tag), "نا");
        // Suggestions arrive only after the typed prefix has been searched, so the test waits
        // until the popup list has at least one entry before picking from it.
        waitFor("the tag suggestions", () -> suggestions().getCount() > 0);
        pickSuggestion("ناهار");
        addTag(form, "خورش");
        addTag(form, "ایرانی");
        // Chips keep the order the tags were added in, with the picked suggestion first.
        assertEquals(Arrays.asList("ناهار", "خورش", "ایرانی"), chips(form));
        type(ingredientRow(form, 0).findViewById(R.id.edt_ingredient_name), "سبزی قورمه");
        // Amount and unit go in one field. The posted first ingredient is checked below to hold
        // only "200", so the app splits off the unit and converts the digits.
        type(ingredientRow(form, 0).findViewById(R.id.edt_amount_and_unit), "۲۰۰ گرم");
        // type asserts that the field is shown, so a second ingredient row must be on screen by
        // now.
        type(ingredientRow(form, 1).findViewById(R.id.edt_ingredient_name), "لوبیا قرمز");
        type(stepRow(form, 0), "سبزی را سرخ کنید");
        type(stepRow(form, 1), "با گوشت و لوبیا بپزید");
        tap(form.findViewById(R.id.btn_update_recipe));

        // A successful post finishes the form, so isFinishing marks the end of the upload; after
        // that the toast can be checked.
        waitFor("the recipe to be posted", form::isFinishing);
        assertEquals(form.getString(R.string.message_successful_recipe_post), ShadowToast.getTextOfLatestToast());
        // The server's copy is found by name, so this relies on the search returning this recipe
        // as its first hit.
        JsonObject posted = serverRecipe("قورمه سبزی");
        assertEquals("cook", posted.get("Username").getAsString());
        assertEquals(90, posted.get("CookingTime").getAsInt());
        assertEquals(4, posted.get("ServingSize").getAsInt());
        // Tags, ingredients and steps are compared as ordered lists, so the post must keep them in
        // the order they were entered.
        assertEquals(Arrays.asList("ناهار", "خورش", "ایرانی"), names(posted.getAsJsonArray("RecipeTags"), "Name"));
        assertEquals(Arrays.asList("سبزی قورمه", "لوبیا قرمز"), names(posted.getAsJsonArray("IngredientAmounts"), "IngredientName"));
        assertEquals("200", posted.getAsJsonArray("IngredientAmounts").get(0).getAsJsonObject().get("Amount").getAsString());
        assertEquals(Arrays.asList("سبزی را سرخ کنید", "با گوشت و لوبیا بپزید"), names(posted.getAsJsonArray("Steps"), "Text"));

        // Back on the recipes tab, the feed reloads and shows it after the special tags.
        shadowOf(home).receiveResult(start.intent, shadowOf(form).getResultCode(), null);
        // Only the form's result code goes back, with no data. The feed is read from the recipes
        // page found at the start.
        RecyclerView feed = recipesTab.findViewById(R.id.recycler_image_sums);
        waitFor("the new recipe in the feed", () -> {
            // Only rows bound near the screen have text, so each poll scrolls to the current last
            // item before reading what is shown.
            feed.scrollToPosition(feed.getAdapter().getItemCount() - 1);
            return Phone.shownTexts(feed).contains("قورمه سبزی");
        });
    }

    @Test
    public void eachMissingPartShowsItsMessage() throws Exception {
        // The form refuses one missing part per tap, in a fixed order: name, picture, cooking
        // time, serving size, tags, ingredients, steps. Each step fills just the part the last
        // message named, so the next tap reaches the next check.
        NewRecipeActivity form = openForm();
        View post = form.findViewById(R.id.btn_update_recipe);

        tap(post);
        assertMessage(form, R.string.error_null_recipe_name);
        type(form.findViewById(R.id.edt_recipe_name), "قورمه سبزی");
        tap(post);
        assertMessage(form, R.string.error_no_recipe_image);
        pickPicture(form);
        tap(post);
        assertMessage(form, R.string.error_null_cooking_time);
        type(form.findViewById(R.id.edt_cooking_time), "۹۰");
        tap(post);
        assertMessage(form, R.string.error_null_serving_size);
        type(form.findViewById(R.id.edt_serving_size), "۴");
        addTag(form, "ناهار");
        addTag(form, "خورش");
        // Two tags still give the tags message while a third passes that check, so the form needs
        // at least three.
        tap(post);
        assertMessage(form, R.string.error_not_enough_tags);
        addTag(form, "ایرانی");
        tap(post);
        assertMessage(form, R.string.error_no_ingredients);
        // One ingredient name with no amount is enough to pass the ingredients check, since the
        // next tap reports the steps.
        type(ingredientRow(form, 0).findViewById(R.id.edt_ingredient_name), "سبزی قورمه");
        tap(post);
        assertMessage(form, R.string.error_no_steps);
        // A number that is not whole is refused with its field's message, as an empty one is.
        type(form.findViewById(R.id.edt_cooking_time), "۱.۵");
        tap(post);
        assertMessage(form, R.string.error_null_cooking_time);
        type(form.findViewById(R.id.edt_cooking_time), "۹۰");
        type(form.findViewById(R.id.edt_serving_size), "۲.۵");
        tap(post);
        assertMessage(form, R.string.error_null_serving_size);

        // Every tap above was refused, so after a wait the server's search for the name still
        // finds nothing.
        Phone.settle(300);
        assertEquals(0, new Gson().fromJson(get(REC + "RecipeApi/Search/?searchQuery=" + encode("قورمه"), null),
                JsonArray.class).size());
    }

    @Test
    public void tooShortOrDuplicateTagIsRefused() throws Exception {
        NewRecipeActivity form = openForm();
        // A one-letter tag is refused and leaves no chip.
        addTag(form, "ن");
        assertMessage(form, R.string.error_too_short_tag);
        assertEquals(0, chips(form).size());

        addTag(form, "ناهار");
        // Adding the same text a second time is refused and leaves one chip.
        addTag(form, "ناهار");
        assertMessage(form, R.string.error_duplicate_tag);
        assertEquals(Arrays.asList("ناهار"), chips(form));

        // Tapping the chip removes the tag, so it is suggested and can be added again.
        tap(((ViewGroup) form.findViewById(R.id.flow_layout_tags)).getChildAt(0));
        assertEquals(0, chips(form).size());
        type(form.findViewById(R.id.edt_tag), "نا");
        // suggestions() asserts that the popup is showing before each read, so the popup must stay
        // up during the wait.
        waitFor("the tag among the suggestions", () -> {
            for (int i = 0; i < suggestions().getCount(); i++)
                if ("ناهار".equals(suggestions().getItemAtPosition(i)))
                    return true;
            return false;
        });
        addTag(form, "ناهار");
        assertEquals(Arrays.asList("ناهار"), chips(form));

        // A chip shows a tag's digits in Persian, and still removes its tag.
        addTag(form, "غذای 30 دقیقه");
        // The new chip is the second child. It was typed with Latin digits "30" but shows "۳۰".
        // Tapping it must still remove the tag, so adding it again gives a single chip and no
        // duplicate message.
        tap(((ViewGroup) form.findViewById(R.id.flow_layout_tags)).getChildAt(1));
        addTag(form, "غذای 30 دقیقه");
        assertEquals(Arrays.asList("ناهار", "غذای ۳۰ دقیقه"), chips(form));
    }

    /**
     * Opens the form straight away for a signed-in user, without the home screen, intro or hints
     * that the first test goes through.
     */
    private NewRecipeActivity openForm() throws Exception {
        signInApp(signUp("09120000001", "cook"));
        return Robolectric.buildActivity(NewRecipeActivity.class).setup().get();
    }

    /** Types a tag and taps the add button next to it, back once the suggestions are searched. */
    private static void addTag(NewRecipeActivity form, String tag) {
        type(form.findViewById(R.id.edt_tag), tag);
        View add = form.findViewById(R.id.img_add_tag);
        // The add button is tapped only once it is shown, so the wait also checks that typing a
        // tag makes it appear.
        waitFor("the add tag button", add::isShown);
        tap(add);
    }

    /** The texts of the tag chips, in order. */
    private static List<String> chips(NewRecipeActivity form) {
        // Every child of the flow layout is cast to TextView, so a child of any other kind fails
        // here.
        ViewGroup flow = form.findViewById(R.id.flow_layout_tags);
        List<String> chips = new ArrayList<>();
        for (int i = 0; i < flow.getChildCount(); i++)
            chips.add(((TextView) flow.getChildAt(i)).getText().toString());
        return chips;
    }

    /** The list of the tag suggestions popup. */
    private static ListView suggestions() {
        // This is the latest popup of the whole application, so it is the suggestions list only
        // while no other popup has opened since. A dismissed popup fails the assertion.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ListView) popup.getContentView();
    }

    private static void pickSuggestion(String tag) {
        // Items are compared with equals against a String, so the adapter must hold the tag names
        // themselves. A name not in the list fails the test.
        ListView list = suggestions();
        for (int i = 0; i < list.getCount(); i++)
            if (tag.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                Phone.settle(20);
                return;
            }
        throw new AssertionError("no suggestion " + tag);
    }

    private static View ingredientRow(NewRecipeActivity form, int index) {
        // index counts the container's children, so a row that has not been added yet gives null
        // and the caller's findViewById then fails.
        return ((ViewGroup) form.findViewById(R.id.linear_ingredients_container)).getChildAt(index);
    }

    private static EditText stepRow(NewRecipeActivity form, int index) {
        return ((ViewGroup) form.findViewById(R.id.linear_steps_container)).getChildAt(index)
                .findViewById(R.id.edt_step_description);
    }

    /**
     * Picks the recipe's picture from the gallery: plays the gallery (a photo of the phone's
     * pictures) and the crop screen (its middle square, written where the app asks).
     */
    private static void pickPicture(NewRecipeActivity form) throws IOException {
        // The picture button opens a dialog fragment, found by its tag. Its gallery entry starts
        // the gallery for a result.
        tap(form.findViewById(R.id.img_set_recipe_image));
        tap(form.getFragmentManager().findFragmentByTag("uploadImageDialog").getView().findViewById(R.id.linear_gallery));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult gallery = shadowOf(form).getNextStartedActivityForResult();
        // The gallery's photo is a 1200 by 900 picture in the app's external files folder, handed
        // back as a file uri.
        File picture = new File(form.getExternalFilesDir(null), "dinner.jpg");
        writePhoto(picture, 1200, 900);
        shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Phone.settle(20);

        // The gallery answer makes the app start the crop screen. Its intent names the output uri
        // where the cropped file must be written.
        ShadowActivity.IntentForResult crop = shadowOf(form).getNextStartedActivityForResult();
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // A 900 by 900 square is written at that path and the same uri is returned, as the crop
        // screen would do on success.
        writePhoto(new File(output.getPath()), 900, 900);
        shadowOf(form).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        Phone.settle(20);
    }

    private static void writePhoto(File file, int width, int height) throws IOException {
        // A bitmap of one colour is enough. It is saved as JPEG at quality 80, and
        // try-with-resources closes the stream even if writing fails.
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(120, 160, 60));
        try (OutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
    }

    private static void assertMessage(Activity form, int message) {
        // Only the latest toast is compared, so each call checks the message left by the most
        // recent tap.
        assertEquals(form.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private JsonObject serverRecipe(String name) throws IOException {
        // Two requests with no token: the search by name gives the id of its first hit, and
        // getRecipe gives the full recipe. An empty search makes get(0) throw.
        int id = new Gson().fromJson(get(REC + "RecipeApi/Search/?searchQuery=" + encode(name), null), JsonArray.class)
                .get(0).getAsJsonObject().get("Id").getAsInt();
        return new Gson().fromJson(get(REC + "RecipeApi/getRecipe/?id=" + id, null), JsonObject.class);
    }

    private static List<String> names(JsonArray items, String key) {
        // Reads one string field from each object in array order. An object without the key fails
        // with a NullPointerException.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            names.add(items.get(i).getAsJsonObject().get(key).getAsString());
        return names;
    }

    /** The home page (tab) holding the view. */
    private static View page(HomeActivity home, int viewId) {
        // Returns the first view-pager page that contains the id. Pages the pager has not created
        // are not children, so they are not searched.
        ViewGroup pages = home.findViewById(R.id.viewpager);
        for (int i = 0; i < pages.getChildCount(); i++)
            if (pages.getChildAt(i).findViewById(viewId) != null)
                return pages.getChildAt(i);
        throw new AssertionError("no such page");
    }

    /** The user puts the cursor in the field and types the text. */
    private static void type(EditText field, String text) {
        // Typing fails when the field is not visible, because a user could not reach it. Focus is
        // requested first, as a tap would, and the short settle lets the app react to the new
        // text.
        assertTrue("not shown: " + field, field.isShown());
        field.requestFocus();
        field.setText(text);
        Phone.settle(20);
    }
}
