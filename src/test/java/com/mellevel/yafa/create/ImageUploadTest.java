/*
 * Plays the image upload flows under Robolectric against the backend, with the test standing in
 * for each outside app: after a tap it takes the next activity the screen started for a result,
 * checks its intent and answers with receiveResult. A camera upload runs the permission request,
 * capture and crop in that order; a gallery pick runs the chooser and crop; from the home images
 * tab a recipe chooser follows the crop. recipeOfCook fills cook, eater and recipeId and must come
 * first, and openRecipe keeps its activity controller in recipeScreen so a test can recreate the
 * screen. forgetFileProviderRoots runs before each test.
 */
package com.mellevel.yafa.create;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.HomeActivity;
import com.mellevel.yafa.activity.RecipeActivity;
import com.mellevel.yafa.activity.RecipeSelectActivity;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import host.Phone;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 27 to 29: picking a picture with the camera or from the gallery and cropping it, then
 * uploading it to the open recipe, or posting it from the images tab and choosing its recipe. The
 * test plays the phone's parts: the permission dialog, the camera, the gallery and the crop screen.
 */
public class ImageUploadTest extends JobTestBase {

    /**
     * Owns the recipe, posted through the backend.
     */
    private Account cook;
    /**
     * Signed in to the app in every test that signs in; uploads the pictures.
     */
    private Account eater;
    /**
     * Id of cook's recipe; imagesOfRecipe lists its images.
     */
    private int recipeId;
    /**
     * Controller of the last recipe screen opened; recreate() on it makes a fresh instance, as
     * turning the phone would.
     */
    private ActivityController<RecipeActivity> recipeScreen;

    /**
     * FileProvider keeps each authority's roots in a static cache, which outlives a test's data
     * folder here; it is emptied so the provider reads this test's cache folder.
     */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // The cache is a private static field reached by reflection; once it is cleared, the next
        // FileProvider lookup builds its roots from this test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Two accounts and one recipe by cook with three tags, made through the backend before the app
     * is signed in.
     */
    private void recipeOfCook() throws Exception {
        skipIntroAndHints();
        cook = signUp("09120000001", "cook");
        eater = signUp("09120000002", "eater");
        recipeId = postRecipe(cook, "قورمه سبزی", "ناهار", "ایرانی", "خورش");
    }

    private RecipeActivity openRecipe() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecipeActivity.class).putExtra("RecipeId", recipeId);
        recipeScreen = Robolectric.buildActivity(RecipeActivity.class, intent).setup();
        RecipeActivity recipe = recipeScreen.get();
        // The recipe is fetched after setup, so the screen is waited on until its name shows.
        waitFor("the recipe", () -> Phone.shownTexts(recipe.getWindow().getDecorView()).contains("قورمه سبزی"));
        return recipe;
    }

    @Test
    public void takeAPhotoAndUploadItToTheRecipe() throws Exception {
        recipeOfCook();
        signInApp(eater);
        RecipeActivity recipe = openRecipe();

        // The camera permission is not granted yet, so tapping the camera item first starts the
        // permission request, which answerPermission allows; only then is the capture started.
        tap(recipe.findViewById(R.id.btn_upload_image));
        View dialog = recipe.getFragmentManager().findFragmentByTag("uploadImageDialog").getView();
        installCamera();
        tap(dialog.findViewById(R.id.linear_camera));
        answerPermission(recipe, Manifest.permission.CAMERA, true);
        playCamera(recipe);
        byte[] cropped = playCrop(recipe);

        // The upload runs after the crop result, and this toast marks its success.
        waitFor("the upload", () -> recipe.getString(R.string.message_successful_recipe_image_post)
                .equals(ShadowToast.getTextOfLatestToast()));
        JsonArray images = imagesOfRecipe();
        assertEquals(1, images.size());
        // The served picture must equal the crop output byte for byte, so the app uploads the
        // cropped file as written.
        assertArrayEquals(cropped, picture(images.get(0).getAsJsonObject().get("ImageUrl").getAsString()));
    }

    @Test
    public void failedUploadShowsTheError() throws Exception {
        recipeOfCook();
        signInApp(eater);
        RecipeActivity recipe = openRecipe();
        get(ACC + "Logout/?deviceId=null", eater.token);

        // The eater's token was logged out on the server after sign-in, so the upload is refused;
        // the error shows in a bar on the screen rather than as a toast, and no image is stored.
        tap(recipe.findViewById(R.id.btn_upload_image));
        View dialog = recipe.getFragmentManager().findFragmentByTag("uploadImageDialog").getView();
        installCamera();
        // Granting beforehand skips the permission request, so the next started activity is the
        // capture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(dialog.findViewById(R.id.linear_camera));
        playCamera(recipe);
        playCrop(recipe);

        String forbidden = recipe.getString(R.string.error_forbidden);
        waitFor("the error bar", () -> Phone.shownTexts(recipe.getWindow().getDecorView()).contains(forbidden));
        assertEquals(0, imagesOfRecipe().size());
    }

    @Test
    public void phoneTurnedWhileTheCameraOrTheCropScreenRuns() throws Exception {
        recipeOfCook();
        signInApp(eater);
        RecipeActivity recipe = openRecipe();
        tap(recipe.findViewById(R.id.btn_upload_image));
        installCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(recipe.getFragmentManager().findFragmentByTag("uploadImageDialog").getView().findViewById(R.id.linear_camera));

        // The recipe screen is made anew (the phone turned) under the camera, then under the crop screen.
        playCamera(recipeScreen.recreate().get());
        // The camera was answered through an instance recreated while it was open; a second
        // recreate happens under the crop screen, and the crop answer goes to that newest
        // instance.
        RecipeActivity turned = recipeScreen.recreate().get();
        playCrop(turned);
        // After the crop result the turned screen holds no upload dialog.
        assertNull(turned.getFragmentManager().findFragmentByTag("uploadImageDialog"));
    }

    @Test
    public void deniedCameraOrCancelledPickShowsWhy() throws Exception {
        recipeOfCook();
        signInApp(eater);
        RecipeActivity recipe = openRecipe();
        tap(recipe.findViewById(R.id.btn_upload_image));
        View dialog = recipe.getFragmentManager().findFragmentByTag("uploadImageDialog").getView();
        installCamera();

        // Denying the camera permission shows its message and starts no capture.
        tap(dialog.findViewById(R.id.linear_camera));
        answerPermission(recipe, Manifest.permission.CAMERA, false);
        assertEquals(recipe.getString(R.string.error_no_camera_permission), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(recipe).getNextStartedActivityForResult());

        tap(dialog.findViewById(R.id.linear_gallery));
        ShadowActivity.IntentForResult gallery = shadowOf(recipe).getNextStartedActivityForResult();
        // The gallery is started through a chooser whose EXTRA_INTENT holds the pick intent.
        assertEquals(Intent.ACTION_PICK, ((Intent) gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Cancelling the pick shows its message and starts no crop.
        shadowOf(recipe).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        assertEquals(recipe.getString(R.string.error_user_cancel), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(recipe).getNextStartedActivityForResult());
    }

    @Test
    public void postAnImageFromTheImagesTabAndChooseItsRecipe() throws Exception {
        recipeOfCook();
        signInApp(eater);
        // eater has pinned no tags, so home flashes its no-tags prompt; with animations off (as
        // in the phone's developer options) each flash ends at once.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale",
                ReflectionHelpers.ClassParameter.from(float.class, 0f));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView grid = showTab(home, R.id.tab_images, R.id.linear_new_image).findViewById(R.id.recycler_image_sums);

        // On the images tab the new image button opens the same upload dialog as the recipe
        // screen.
        tap(home.findViewById(R.id.linear_new_image));
        View dialog = home.getFragmentManager().findFragmentByTag("uploadImageDialog").getView();
        tap(dialog.findViewById(R.id.linear_gallery));
        // Read permission is granted before the picked picture, stored in the app's external files
        // folder, is handed back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        playGallery(home);
        byte[] cropped = playCrop(home);
        // With no recipe open, the app reports the picture received and then starts the recipe
        // chooser for a result.
        assertEquals(home.getString(R.string.message_successful_image_receive), ShadowToast.getTextOfLatestToast());

        ShadowActivity.IntentForResult select = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(RecipeSelectActivity.class.getName(), select.intent.getComponent().getClassName());
        RecipeSelectActivity recipes = Robolectric.buildActivity(RecipeSelectActivity.class, select.intent).setup().get();
        ((TextView) recipes.findViewById(R.id.edt_recipe_name)).setText("قورمه");
        RecyclerView results = recipes.findViewById(R.id.recycler_search_results);
        waitFor("the recipe found", () -> Phone.shownTexts(results).contains("قورمه سبزی"));
        // Tapping the found recipe uploads the picture to it, shows the success toast and finishes
        // the chooser.
        tap(results.getChildAt(0));

        waitFor("the upload", recipes::isFinishing);
        assertEquals(recipes.getString(R.string.message_successful_recipe_image_post), ShadowToast.getTextOfLatestToast());
        JsonArray images = imagesOfRecipe();
        assertEquals(1, images.size());
        assertArrayEquals(cropped, picture(images.get(0).getAsJsonObject().get("ImageUrl").getAsString()));

        // Back on the images tab, the grid reloads and shows the new picture.
        shadowOf(home).receiveResult(select.intent, shadowOf(recipes).getResultCode(), null);
        // The chooser's result reaches home, whose grid reloads; the uploader's name marks the new
        // tile.
        waitFor("the new picture in the grid", () -> Phone.shownTexts(grid).contains("eater"));
    }

    /** The phone's camera app, which answers the capture intent. */
    private static void installCamera() {
        // A camera activity with a default-category capture filter, so the capture intent resolves
        // through the package manager; it is added only if absent, so a second call adds nothing.
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
    }

    /** Plays the system's permission dialog: the user allows or denies the permission asked for. */
    private static void answerPermission(Activity host, String permission, boolean allow) {
        // requestPermissions shows up in Robolectric as a started-for-result intent carrying the
        // asked names in this extra; exactly the one given permission must be asked.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        String[] asked = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Arrays.asList(permission), Arrays.asList(asked));
        // Allowing also grants it on the application, so later permission checks pass.
        if (allow)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // The answer repeats the asked names with one result for each, the shape the system dialog
        // returns, and is delivered as RESULT_OK.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, answer);
        Phone.settle(20);
    }

    /** Plays the camera app: it writes a photo where it was asked to and returns. */
    private static void playCamera(Activity host) throws IOException {
        ShadowActivity.IntentForResult capture = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The app chooses where the photo goes; the result carries no data, so the app must read
        // the file at this Uri.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(fileOf(host, output))) {
            // A solid 640 by 480 JPEG at quality 90.
            photo(640, 480).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(host).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Phone.settle(20);
    }

    /** Plays the gallery: the user picks a photo of the phone's pictures. */
    private static void playGallery(Activity host) throws IOException {
        ShadowActivity.IntentForResult chooser = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The picked picture is 1600 by 1200, larger than the crop limit, and is returned as a
        // file Uri in the result's data.
        File picture = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "dinner.jpg");
        try (OutputStream out = new FileOutputStream(picture)) {
            photo(1600, 1200).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(host).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Phone.settle(20);
    }

    /**
     * Plays the crop screen: it checks what the app asks for (a square of at most 1080 pixels,
     * written to the app's cache), crops the middle square of the picture, writes it and returns;
     * gives the bytes written.
     */
    private static byte[] playCrop(Activity host) throws IOException {
        // The crop screen must be UCropActivity, started with UCrop's request code for a 1 to 1
        // aspect.
        ShadowActivity.IntentForResult crop = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(1f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), 0);
        assertEquals(1f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0), 0);
        int max = crop.intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0);
        assertEquals(1080, max);
        // The app names the crop output file, which must be RecipeTempImage.jpeg in the cache
        // folder.
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        assertEquals(new File(host.getCacheDir(), "RecipeTempImage.jpeg").getPath(), output.getPath());

        Bitmap picture;
        // The input may be a file Uri or the FileProvider Uri; fileOf maps both to a file.
        picture = BitmapFactory.decodeFile(fileOf(host, crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getPath());
        // Takes the middle square. For the camera's 640 by 480 photo the side is 480, taken from x
        // 80, y 0, and kept at 480; for the gallery's 1600 by 1200 picture the side is 1200, taken
        // from x 200, y 0, then scaled down to 1080 by 1080.
        int side = Math.min(picture.getWidth(), picture.getHeight());
        Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2, (picture.getHeight() - side) / 2, side, side);
        if (side > max)
            square = Bitmap.createScaledBitmap(square, max, max, true);
        // Written at JPEG quality 80 over the output file.
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            square.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // The result carries the output Uri under EXTRA_OUTPUT_URI, where UCrop.getOutput reads
        // it.
        shadowOf(host).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        Phone.settle(20);
        // The bytes are read back from the file so callers can compare them with what the server
        // serves.
        return Files.readAllBytes(new File(output.getPath()).toPath());
    }

    /**
     * The file behind a picture's Uri: a file Uri, or the app's FileProvider Uri, whose "images"
     * root is the cache folder (res/xml/file_paths.xml). The played apps use the file itself, as
     * closing a provider's file descriptor needs java.io opened to reflection on this JVM.
     */
    private static File fileOf(Activity host, Uri uri) {
        // A file Uri maps straight to its path.
        if ("file".equals(uri.getScheme()))
            return new File(uri.getPath());
        assertEquals("com.mellevel.yafa.fileprovider", uri.getAuthority());
        assertEquals("images", uri.getPathSegments().get(0));
        // Only the last path segment is kept, so a provider Uri with segments images and a.jpg
        // gives a.jpg in the cache folder; only files directly under that root map this way.
        return new File(host.getCacheDir(), uri.getLastPathSegment());
    }

    private static Bitmap photo(int width, int height) {
        // One colour over the whole ARGB_8888 bitmap.
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(120, 160, 60));
        return photo;
    }

    private JsonArray imagesOfRecipe() throws IOException {
        // Read without a token: the first page of up to 40 images of the recipe, taken from the
        // response's Results array.
        return new Gson().fromJson(get(REC + "RecipeImageApi/GetImagesOfRecipe/?recipeId=" + recipeId
                + "&pageSize=40&pageNumber=1&firstItemId=null", null), JsonObject.class).getAsJsonArray("Results");
    }

    /** A picture the backend serves, as the app's image loader fetches it. */
    private static byte[] picture(String path) throws IOException {
        // The ImageUrl path is appended to the backend's web application base.
        Request request = new Request.Builder().url("http://app.recipes.example/WebApplication" + path).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // A failed fetch fails the test instead of comparing an error body.
            assertTrue(response.isSuccessful());
            return response.body().bytes();
        }
    }
}
