package com.mellevel.yafa;

import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mellevel.yafa.activity.HomeActivity;
import com.mellevel.yafa.enums.SignInMethod;
import com.mellevel.yafa.helper.SessionManager;
import com.mellevel.yafa.network.Stack.OkHttpStack;
import com.mellevel.yafa.network.VolleySingleton;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import host.Phone;
import ir.adad.client.Adad;
import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertTrue;

/**
 * Runs each job test as the app runs: Robolectric as the phone, the backend replacement reached
 * through the proxy setting, and a fresh app state (session, request queue, ads) per test. Data
 * other users make comes through the backend's own endpoints, as their apps would send it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

    protected static final String ACC = "https://app.recipes.example/WebApplication/api/AccountApi/";
    protected static final String REC = "https://app.recipes.example/RecipeWebApplication/api/";

    /** One tiny PNG, the picture another user uploads. */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    protected BackendServer backend;
    /** Made once the host trusts the backend's certificate. */
    private OkHttpClient http;

    /** A user of the backend, made through its endpoints. */
    protected static class Account {
        public String token;
        public String userId;
        public String phone;
        public String username;
    }

    @Before
    public void startHost() throws Exception {
        setStatic(SessionManager.class, "instance", null);
        setStatic(VolleySingleton.class, "instance", null);
        Adad.enableBannerAds();
        backend = BackendServer.start(0);
        Phone.useBackend(backend);
        http = new OkHttpClient();
    }

    /**
     * Ends the test's network work before the next test sets up: the app's requests are cancelled
     * and the queue's dispatcher threads are waited out, so none of them posts an answer or an
     * error to the main thread afterwards, where the next test's set-up would run it.
     */
    @After
    public void stopHost() throws Exception {
        Object volley = field(VolleySingleton.class, "instance", null);
        if (volley != null) {
            RequestQueue queue = (RequestQueue) field(VolleySingleton.class, "requestQueue", volley);
            queue.cancelAll(request -> true);
            queue.stop();
            List<Thread> dispatchers = new ArrayList<>(Arrays.asList((Thread[]) field(RequestQueue.class, "mDispatchers", queue)));
            dispatchers.add((Thread) field(RequestQueue.class, "mCacheDispatcher", queue));
            for (Thread dispatcher : dispatchers)
                while (dispatcher.isAlive()) {
                    // A request on the network may swallow the interrupt that stop() gave.
                    dispatcher.interrupt();
                    dispatcher.join(100);
                }
        }
        backend.stop();
    }

    /** Marks the first-run intro and every hint tour as seen, as after earlier runs. */
    protected static void skipIntroAndHints() {
        SessionManager session = SessionManager.getInstance();
        session.isFirstRun();
        for (String hint : Arrays.asList("HINT45481", "HINT994542", "HINT8748", "HINT21148", "HINT871654"))
            session.setHintShown(hint);
    }

    /** Waits (running the main thread) until the condition holds, failing the test after 10 s. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        assertTrue("timed out waiting for " + what, Phone.waitUntil(condition, 10000));
    }

    /** A user's tap: the view must be on screen and enabled. */
    protected static void tap(View view) {
        assertTrue("not shown: " + view, view.isShown());
        assertTrue("not enabled: " + view, view.isEnabled());
        view.performClick();
        Phone.settle(20);
    }

    /**
     * Taps a tab of Home's bottom bar and lets the pager scroll to the tab's page, the one holding
     * the view pageViewId; returns that page. Robolectric draws no frames, so the pager's scroll is
     * stepped here as each drawn frame would step it.
     */
    protected static View showTab(HomeActivity home, int tabId, int pageViewId) {
        tap(home.findViewById(tabId));
        ViewPager pager = home.findViewById(R.id.viewpager);
        View[] page = new View[1];
        waitFor("the tab's page", () -> {
            pager.computeScroll();
            for (int i = 0; i < pager.getChildCount(); i++)
                if (pager.getChildAt(i).findViewById(pageViewId) != null)
                    page[0] = pager.getChildAt(i);
            return page[0] != null && page[0].getLeft() == pager.getScrollX();
        });
        return page[0];
    }

    /** The error row's text for a phone without a network. */
    protected static boolean showsNoConnection(View view) {
        return Phone.shownTexts(view).contains(view.getContext().getString(R.string.error_no_connection));
    }

    /** Taps the retry button shown under the view. */
    protected static void retry(View view) {
        View button = findShown(view, R.id.btn_retry);
        if (button == null)
            throw new AssertionError("no retry button on screen");
        button.performClick();
    }

    /** The view with the id under the view that is on the screen, or null. */
    protected static View findShown(View view, int id) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return null;
        if (view.getId() == id)
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findShown(((ViewGroup) view).getChildAt(i), id);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Takes the phone off the network: the HTTP and HTTPS proxies, its way to the backend, now
     * lead to a port nobody listens on, and the connections the app keeps open are dropped.
     */
    protected static void goOffline() throws Exception {
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        Object stack = field(BasicNetwork.class, "mHttpStack", field(RequestQueue.class, "mNetwork", requestQueue()));
        ConnectionPool connections = ((OkHttpClient) field(OkHttpStack.class, "client", stack)).connectionPool();
        waitFor("the open connections to drop", () -> {
            connections.evictAll();
            return connections.connectionCount() == 0;
        });
    }

    /** The app's Volley request queue. */
    protected static RequestQueue requestQueue() throws Exception {
        return (RequestQueue) field(VolleySingleton.class, "requestQueue", VolleySingleton.getInstance());
    }

    protected void goOnline() {
        Phone.useBackend(backend);
    }

    /** A user who signed up by phone with a verification code and, if given, set a username. */
    protected Account signUp(String phone, String username) throws IOException {
        get(ACC + "LoginOrRegister/?phoneNumberOrEmail=" + phone, null);
        String message = backend.lastMessageTo(phone);
        String code = message.substring(message.indexOf(": ") + 2, message.indexOf(": ") + 8);
        RequestBody form = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"),
                "grant_type=verification&phone_number_or_email=" + phone + "&verification_code=" + code);
        Account account = new Account();
        account.phone = phone;
        account.token = json(call(new Request.Builder()
                .url("https://app.recipes.example/WebApplication/oauth/token").post(form), null))
                .get("access_token").getAsString();
        JsonObject user = json(call(new Request.Builder().url(ACC + "syncUserAndDevice/?deviceId=null")
                .post(RequestBody.create(MediaType.parse("application/json"), "{}")), account.token));
        account.userId = user.get("UserId").getAsString();
        if (username != null) {
            get(ACC + "SetUsername/?username=" + encode(username), account.token);
            account.username = username;
        }
        return account;
    }

    /** Stores the account in the app's session, as the app's own sign-in does. */
    protected static void signInApp(Account account) {
        SessionManager session = SessionManager.getInstance();
        session.setBearerToken(account.token);
        session.setSignInMethod(SignInMethod.PhoneNumberOrEmail);
        session.setUserId(account.userId);
        session.setUsername(account.username);
        session.setPhoneNumber(account.phone);
    }

    /** Posts a recipe of the account with a cover picture, as the app's new-recipe screen does; returns its id. */
    protected int postRecipe(Account account, String name, String... tags) throws IOException {
        JsonObject recipe = new JsonObject();
        recipe.addProperty("RecipeName", name);
        recipe.addProperty("ServingSize", 4);
        recipe.addProperty("CookingTime", 30);
        JsonArray ingredients = new JsonArray();
        JsonObject ingredient = new JsonObject();
        ingredient.addProperty("Name", "برنج");
        ingredient.addProperty("AmountAndUnit", "2 پیمانه");
        ingredients.add(ingredient);
        recipe.add("Ingredients", ingredients);
        JsonArray steps = new JsonArray();
        steps.add("برنج را بشویید");
        recipe.add("Steps", steps);
        recipe.add("Tags", new Gson().toJsonTree(Arrays.asList(tags)));
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("json-part", recipe.toString())
                .addFormDataPart("files-part", "RecipeTempImage.jpeg",
                        RequestBody.create(MediaType.parse("image/jpeg"), PNG))
                .build();
        call(new Request.Builder().url(REC + "RecipeApi/createNewRecipe/").post(body), account.token);
        JsonArray found = new Gson().fromJson(
                get(REC + "RecipeApi/Search/?searchQuery=" + encode(name), null), JsonArray.class);
        return found.get(0).getAsJsonObject().get("Id").getAsInt();
    }

    /** Uploads a picture of the account to the recipe; returns the new image's id. */
    protected int uploadImage(Account account, int recipeId) throws IOException {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("files-part", "RecipeTempImage.jpeg",
                        RequestBody.create(MediaType.parse("image/jpeg"), PNG))
                .build();
        call(new Request.Builder().url(REC + "RecipeImageApi/UploadRecipeImage/?recipeId=" + recipeId).post(body),
                account.token);
        JsonObject page = json(get(REC + "RecipeImageApi/GetImagesOfRecipe/?recipeId=" + recipeId
                + "&pageSize=40&pageNumber=1&firstItemId=null", null));
        return page.getAsJsonArray("Results").get(0).getAsJsonObject().get("ImageId").getAsInt();
    }

    /** A GET to the backend, as the account's app would send it (no account: signed out). */
    protected String get(String url, String token) throws IOException {
        return call(new Request.Builder().url(url), token);
    }

    /** A POST of a JSON body to the backend, as the account's app would send it; returns the reply. */
    protected String post(String url, String json, String token) throws IOException {
        return call(new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)), token);
    }

    private String call(Request.Builder request, String token) throws IOException {
        if (token != null)
            request.header("Authorization", "Bearer " + token);
        try (Response response = http.newCall(request.build()).execute()) {
            String body = response.body().string();
            if (!response.isSuccessful())
                throw new IOException(response.code() + " " + body);
            return body;
        }
    }

    /** A query value encoded as the app's Uri.encode does it (a space is %20, not +). */
    protected static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    private static JsonObject json(String text) {
        return new Gson().fromJson(text, JsonObject.class);
    }

    private static Object field(Class<?> owner, String name, Object of) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
