/*
 * Drives the owner's own profile and what opens from it (picture upload, e-mail and phone dialogs,
 * the edit screen and logout) with users made through the backend's endpoints and then placed in
 * the app's session. Each test opens Home, taps the account icon and builds the profile activity
 * from the intent Home starts for a result. That intent and both activities are kept in fields, so
 * a logout result can be handed back to Home afterwards. Server-side results, such as the stored
 * picture or a refused token, are read through the backend's endpoints and compared with what the
 * screens show.
 */
package com.mellevel.yafa.account;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.HomeActivity;
import com.mellevel.yafa.activity.OwnerProfileActivity;
import com.mellevel.yafa.activity.ProfileEditActivity;
import com.mellevel.yafa.enums.SignInMethod;
import com.mellevel.yafa.fragment.ImageUploadFragmentDialog;
import com.mellevel.yafa.fragment.SetEmailDialogFragment;
import com.mellevel.yafa.fragment.SetPhoneNumberDialogFragment;
import com.mellevel.yafa.fragment.SetUsernameFragment;
import com.mellevel.yafa.fragment.VerifyDialogFragment;
import com.mellevel.yafa.helper.SessionManager;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import gms.StandInPlayServices;
import host.Phone;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static com.mellevel.yafa.account.AccountSteps.code;
import static com.mellevel.yafa.account.AccountSteps.dialog;
import static com.mellevel.yafa.account.AccountSteps.receiveSms;
import static com.mellevel.yafa.account.AccountSteps.type;
import static com.mellevel.yafa.account.AccountSteps.wrongCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 38-43: the owner's profile, its picture, adding an e-mail or a phone number, the profile
 * edit screen and logging out.
 */
public class OwnerProfileTest extends JobTestBase {

    /**
     * Tag under which both the e-mail flow and the phone flow show the verification dialog.
     */
    private static final String VERIFY = "VERIFY_FRAGMENT_TAG";

    /**
     * Set by openOwnerProfile; the logout tests need Home to receive the profile's result.
     */
    private HomeActivity home;
    private Intent profileIntent;
    private OwnerProfileActivity owner;

    @Before
    public void onARegisteredDevice() {
        // Frames come with the clock, so animations that repeat forever (the no-tags flash) let it run.
        ShadowChoreographer.setPaused(true);
        skipIntroAndHints();
        // The first push token registers the device, so each test starts with a device id in the
        // session.
        Phone.deliverFirstToken();
        waitFor("the device id", () -> SessionManager.getInstance().getDeviceId() != null);
        // Granted up front so SMS reading and the gallery run without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void profileShowsTheCountsAndAsksForTheEmail() throws Exception {
        Account cook = signUp("09120000021", "cook");
        Account fan = signUp("09120000022", "fan");
        get(ACC + "TriggerFollowUser/?selectedUserId=" + cook.userId, fan.token);
        // The fan follows the cook before the cook signs in, so the profile shows one follower and
        // no followings.
        signInApp(cook);

        openOwnerProfile();

        assertEquals("cook", text(owner, R.id.txt_username));
        assertEquals("۱", text(owner, R.id.txt_followers));
        assertEquals("۰", text(owner, R.id.txt_followings));
        // A user made by phone has no e-mail yet, so the row offers to add one.
        assertEquals(owner.getString(R.string.label_email), text(owner, R.id.txt_email_or_phone_number));
        assertTrue(owner.findViewById(R.id.linear_email_or_phone_number).isShown());
    }

    @Test
    public void pictureFromTheGalleryIsCroppedAndUploaded() throws Exception {
        signInApp(signUp("09120000023", "cook"));
        openOwnerProfile();

        owner.findViewById(R.id.img_profile_picture).performClick();
        DialogFragment upload = dialog(owner, "uploadImageDialog", ImageUploadFragmentDialog.class);
        // tap, unlike performClick, first checks that the gallery row is shown and enabled.
        tap(upload.getDialog().findViewById(R.id.linear_gallery));

        // The gallery: the user picks a picture.
        ShadowActivity.IntentForResult chooser = shadowOf(owner).getNextStartedActivityForResult();
        // The app starts a chooser; the pick request it wraps is checked, but the result goes back
        // to the chooser's intent, the one actually started.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/42");
        shadowOf(owner).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));

        // uCrop's screen: it crops the picked picture into the file the app named.
        Intent crop = shadowOf(owner).getNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(picked, crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        // The test plays uCrop: it writes a JPEG into the output file the app named and answers
        // with that address.
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        byte[] jpeg = jpeg();
        Files.write(new File(output.getPath()).toPath(), jpeg);
        shadowOf(owner).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));

        SessionManager session = SessionManager.getInstance();
        waitFor("the uploaded picture's address", () -> session.getProfilePictureUrl() != null);
        // The stored picture must match the cropped file byte for byte, which shows the app
        // uploaded the file as written.
        assertArrayEquals(jpeg, download("http://app.example/WebApplication" + session.getProfilePictureUrl()));
        // The upload dialog is gone once the picture is sent.
        assertFalse(upload.isAdded());
    }

    @Test
    public void emailIsAddedWithTheCodeSentToIt() throws Exception {
        signInApp(signUp("09120000024", "cook"));
        openOwnerProfile();

        owner.findViewById(R.id.linear_email_or_phone_number).performClick();
        DialogFragment setEmail = dialog(owner, "SetEmailDialog", SetEmailDialogFragment.class);
        type(setEmail, R.id.edt_email, "cook@example.com");
        tap(setEmail.getDialog().findViewById(R.id.btn_continue));
        DialogFragment verify = dialog(owner, VERIFY, VerifyDialogFragment.class);
        // The code is read from the message the backend sent to the address, as the user would
        // copy it.
        type(verify, R.id.edt_verification_code, code(backend.lastMessageTo("cook@example.com")));
        tap(verify.getDialog().findViewById(R.id.btn_continue));

        String updated = owner.getString(R.string.message_successful_phone_or_email_update);
        waitFor("the update toast", () -> updated.equals(ShadowToast.getTextOfLatestToast()));
        // With an e-mail added, the row asking for one is hidden.
        assertFalse(owner.findViewById(R.id.linear_email_or_phone_number).isShown());
        assertEquals("cook@example.com", SessionManager.getInstance().getEmail());
    }

    @Test
    public void phoneNumberIsAddedWithTheCodeFromTheSms() throws Exception {
        // An account made and signed in by e-mail has no phone number, so the row offers to add
        // one instead.
        signInByEmail(signUp("cook@example.com", "cook"));
        openOwnerProfile();
        assertEquals(owner.getString(R.string.label_phone_number), text(owner, R.id.txt_email_or_phone_number));

        owner.findViewById(R.id.linear_email_or_phone_number).performClick();
        DialogFragment setPhone = dialog(owner, "SetPhoneNumberDialog", SetPhoneNumberDialogFragment.class);
        type(setPhone, R.id.edt_phone_number, "09120000025");
        tap(setPhone.getDialog().findViewById(R.id.btn_continue));
        dialog(owner, VERIFY, VerifyDialogFragment.class);
        // Nothing is typed: the SMS arrives from the number in international form with the
        // backend's message as its text, and the test relies on the app taking the code from it
        // and finishing the check.
        receiveSms("+989120000025", backend.lastMessageTo("09120000025"));

        String updated = owner.getString(R.string.message_successful_phone_or_email_update);
        waitFor("the update toast", () -> updated.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("09120000025", SessionManager.getInstance().getPhoneNumber());
        assertFalse(owner.findViewById(R.id.linear_email_or_phone_number).isShown());
    }

    @Test
    public void takenEmailOrWrongCodeShowsItsMessage() throws Exception {
        // Another user already holds this address, so the first attempt must be refused as taken.
        signUp("other@example.com", "other");
        signInApp(signUp("09120000026", "cook"));
        openOwnerProfile();

        owner.findViewById(R.id.linear_email_or_phone_number).performClick();
        DialogFragment setEmail = dialog(owner, "SetEmailDialog", SetEmailDialogFragment.class);
        type(setEmail, R.id.edt_email, "other@example.com");
        tap(setEmail.getDialog().findViewById(R.id.btn_continue));
        String taken = owner.getString(R.string.error_duplicate_email);
        waitFor("the taken-email toast", () -> taken.equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the dialog closes, so the row is tapped again to open a new one.
        waitFor("the e-mail dialog to close", () -> !setEmail.isAdded());

        owner.findViewById(R.id.linear_email_or_phone_number).performClick();
        DialogFragment again = dialog(owner, "SetEmailDialog", SetEmailDialogFragment.class);
        type(again, R.id.edt_email, "cook@example.com");
        tap(again.getDialog().findViewById(R.id.btn_continue));
        DialogFragment verify = dialog(owner, VERIFY, VerifyDialogFragment.class);
        // wrongCode changes only the first character, so the code keeps its length and form.
        type(verify, R.id.edt_verification_code, wrongCode(backend.lastMessageTo("cook@example.com")));
        tap(verify.getDialog().findViewById(R.id.btn_continue));

        String wrong = owner.getString(R.string.error_wrong_verification_code);
        waitFor("the wrong-code toast", () -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code leaves the verify dialog open and the session's e-mail unset.
        assertTrue(verify.getDialog().findViewById(R.id.edt_verification_code).isShown());
        assertNull(SessionManager.getInstance().getEmail());
    }

    @Test
    public void editScreenShowsTheAccountAndRenamesIt() throws Exception {
        // The phone number is verified on the server with the code sent to it; the session is
        // given it separately because signInByEmail clears it.
        Account cook = signUp("cook@example.com", "cook");
        get(ACC + "SendVerificationCode/?phoneNumberOrEmail=09120000027", cook.token);
        get(ACC + "VerifyPhoneNumberOrEmail/?phoneNumberOrEmail=09120000027&verificationCode="
                + code(backend.lastMessageTo("09120000027")), cook.token);
        signInByEmail(cook);
        SessionManager.getInstance().setPhoneNumber("09120000027");
        openOwnerProfile();

        // The overflow menu is a PopupWindow; Robolectric gives the latest one, and its
        // txt_edit_recipe item opens the edit screen.
        owner.findViewById(R.id.btn_img_overflow).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.txt_edit_recipe).performClick();
        Intent opened = shadowOf(owner).getNextStartedActivity();
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class, opened).setup().get();
        // The phone number is shown in Persian digits, so the expected text differs from the
        // stored one.
        waitFor("the account on the edit screen", () -> Phone.shownTexts(edit.getWindow().getDecorView())
                .containsAll(Arrays.asList("cook", "cook@example.com", "۰۹۱۲۰۰۰۰۰۲۷")));

        edit.findViewById(R.id.relative_username_edit).performClick();
        DialogFragment username = dialog(edit, SetUsernameFragment.SET_USERNAME_FRAGMENT_TAG, SetUsernameFragment.class);
        // The username dialog's field has the id edt_phone_number; the new name is typed there.
        type(username, R.id.edt_phone_number, "chef");
        tap(username.getDialog().findViewById(R.id.btn_continue));

        String saved = edit.getString(R.string.message_successful_username_save);
        waitFor("the username toast", () -> saved.equals(ShadowToast.getTextOfLatestToast()));
        // Both the edit screen and the session take the new name once the server has saved it.
        assertEquals("chef", text(edit, R.id.txt_username));
        assertEquals("chef", SessionManager.getInstance().getUsername());
    }

    @Test
    public void logoutReturnsHomeToTheGuestLayout() throws Exception {
        Account cook = signUp("09120000028", "cook");
        signInApp(cook);
        openOwnerProfile();
        // Waiting for the signed-in layout first shows that the later change comes from the
        // logout.
        waitFor("the no-tags prompt", () -> home.findViewById(R.id.img_no_tags).isShown());

        logOut();

        waitFor("the profile to close", owner::isFinishing);
        assertEquals(HomeActivity.LOGOUT_RESULT_CODE, shadowOf(owner).getResultCode());
        assertNull(SessionManager.getInstance().getBearerToken());
        // Robolectric does not return the result by itself, so it is handed to Home against the
        // intent Home started.
        shadowOf(home).receiveResult(profileIntent, shadowOf(owner).getResultCode(), null);

        // Home switches to the guest layout: the no-tags prompt hidden and the rate icon shown.
        assertFalse(home.findViewById(R.id.img_no_tags).isShown());
        assertTrue(home.findViewById(R.id.img_rate).isShown());
        // The pages are built anew for a guest (the pager slides between them only when drawn,
        // so their texts are read from the pages themselves).
        String signInToPin = home.getString(R.string.error_not_login_pin_tags);
        String signInForNews = home.getString(R.string.error_not_login_notifications);
        waitFor("the guest's pages", () -> pageTexts(home.findViewById(R.id.viewpager), new ArrayList<>())
                .containsAll(Arrays.asList(signInToPin, signInForNews)));
        try {
            get(ACC + "GetOwnerInfo/", cook.token);
            throw new AssertionError("the token still works after logout");
        } catch (IOException expected) {
            // The base class's request helper puts the status code first in the IOException's
            // message, so a refused token gives a message starting with 401.
            assertTrue(expected.getMessage().startsWith("401"));
        }
    }

    @Test
    public void googleUserIsSignedOutOfGoogleToo() throws Exception {
        // Installed on the application before the Google user is signed in.
        StandInPlayServices.install(RuntimeEnvironment.getApplication());
        String token = signInWithGoogle("g-2001", "baker@gmail.com", "baker");
        openOwnerProfile();

        logOut();

        waitFor("the profile to close", owner::isFinishing);
        assertEquals(HomeActivity.LOGOUT_RESULT_CODE, shadowOf(owner).getResultCode());
        assertNull(SessionManager.getInstance().getBearerToken());
        shadowOf(home).receiveResult(profileIntent, shadowOf(owner).getResultCode(), null);
        assertTrue(home.findViewById(R.id.img_rate).isShown());
        // The same guest layout as after a phone logout; the 401 below shows the server dropped
        // this user's token as well.
        assertFalse(home.findViewById(R.id.img_no_tags).isShown());
        try {
            get(ACC + "GetOwnerInfo/", token);
            throw new AssertionError("the token still works after logout");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("401"));
        }
    }

    /** Taps log out in the profile's overflow menu and confirms it. */
    private void logOut() {
        // Logout sits in the same overflow popup as the edit item; the app then asks for
        // confirmation in an AlertDialog, whose positive button is pressed.
        owner.findViewById(R.id.btn_img_overflow).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.txt_logout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Signs up with Google through the backend's own endpoints (a Google ID token exchanged for a
     * bearer token, then the user sync and a username) and stores the user in the session as the
     * app's Google sign-in does; returns the bearer token.
     */
    private String signInWithGoogle(String subject, String email, String username) throws IOException {
        // The claims, a subject and an e-mail, are base64url-encoded without padding and placed
        // between fixed first and last parts, giving the dot-separated ID token the backend
        // exchanges.
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
                ("{\"sub\":\"" + subject + "\",\"email\":\"" + email + "\"}").getBytes(StandardCharsets.UTF_8));
        String token = post("https://app.recipes.example/WebApplication/oauth/token", null,
                RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"),
                        "grant_type=google_sign_in&token_id=eyJhbGciOiJSUzI1NiJ9." + payload + ".c2lnbmF0dXJl"))
                .get("access_token").getAsString();
        // The user sync returns the UserId that is stored in the session below.
        JsonObject user = post(ACC + "syncUserAndDevice/?deviceId=null", token,
                RequestBody.create(MediaType.parse("application/json"), "{}"));
        get(ACC + "SetUsername/?username=" + encode(username), token);
        SessionManager session = SessionManager.getInstance();
        session.setBearerToken(token);
        session.setSignInMethod(SignInMethod.Google);
        session.setUserId(user.get("UserId").getAsString());
        session.setUsername(username);
        session.setEmail(email);
        // A Google account carries only an e-mail here, so the phone number is cleared.
        session.setPhoneNumber(null);
        return token;
    }

    /** A POST to the backend, as the app sends it; returns the JSON reply. */
    private static JsonObject post(String url, String token, RequestBody body) throws IOException {
        Request.Builder request = new Request.Builder().url(url).post(body);
        if (token != null)
            request.header("Authorization", "Bearer " + token);
        // Unlike the base class's helper, a refused call fails the test with the address as its
        // message, and each call uses a new client.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            assertTrue(url, response.isSuccessful());
            // The reply is parsed as one JSON object, as the token and sync endpoints give.
            return new Gson().fromJson(response.body().string(), JsonObject.class);
        }
    }

    /** Opens home signed in and taps the account icon, which opens the owner's profile. */
    private void openOwnerProfile() {
        // Built without extras, Home picks up the sign-in from the session already set.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.img_user).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(OwnerProfileActivity.class.getName(), started.intent.getComponent().getClassName());
        // Home must start the profile for a result with this request code.
        assertEquals(180, started.requestCode);
        // Kept so a later result can be delivered to Home against this same intent.
        profileIntent = started.intent;
        owner = Robolectric.buildActivity(OwnerProfileActivity.class, profileIntent).setup().get();
        // The followers count is shown once the owner's info has loaded.
        waitFor("the profile", () -> owner.findViewById(R.id.txt_followers).isShown());
    }

    /** Stores an account made by e-mail in the session, as the app's sign-in by e-mail does. */
    private static void signInByEmail(Account account) {
        signInApp(account);
        // signUp keeps whatever identifier it was given in phone, so for an account made by e-mail
        // this is the e-mail address; the phone number is cleared because such an account has
        // none.
        SessionManager.getInstance().setEmail(account.phone);
        SessionManager.getInstance().setPhoneNumber(null);
    }

    /** The texts of the shown text views under the view, on the screen or not. */
    private static List<String> pageTexts(View view, List<String> texts) {
        // isShown checks visibility up the parent chain but not the screen area, so text on pages
        // the pager has moved off screen still counts, unlike in findShown.
        if (view.isShown() && view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                pageTexts(((ViewGroup) view).getChildAt(i), texts);
        // One list is filled through the whole walk and returned to the caller.
        return texts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A small JPEG, as uCrop writes the cropped picture. */
    private static byte[] jpeg() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++)
            for (int y = 0; y < 64; y++)
                image.setRGB(x, y, (x * 4) << 16 | (y * 4) << 8 | 0x40);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO's JPEG writer gives real JPEG bytes, which the upload must then return
        // unchanged.
        ImageIO.write(image, "jpeg", out);
        return out.toByteArray();
    }

    /** The bytes at the address, fetched as the app's image loader fetches them. */
    private static byte[] download(String url) throws IOException {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertTrue(url, response.isSuccessful());
            // The raw body bytes, for an exact comparison with the file that was written.
            return response.body().bytes();
        }
    }
}
