package com.mellevel.yafa.account;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.HomeActivity;
import com.mellevel.yafa.enums.SignInMethod;
import com.mellevel.yafa.fragment.LoginVerificationCodeDialogFragment;
import com.mellevel.yafa.fragment.SetUsernameFragment;
import com.mellevel.yafa.fragment.SignInFragmentDialog;
import com.mellevel.yafa.helper.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 34-37: signing in from the home screen by a code sent to a phone number (typed, or read
 * from the SMS), resending the code, signing in with Google, and picking a username.
 */
public class SignInTest extends JobTestBase {

    private static final String SIGN_IN = SignInFragmentDialog.SIGN_IN_FRAGMENT_TAG;
    private static final String SET_USERNAME = SetUsernameFragment.SET_USERNAME_FRAGMENT_TAG;

    private HomeActivity home;

    @Before
    public void onARegisteredDevice() {
        // Frames come with the clock, so animations that repeat forever (the no-tags flash) let it run.
        ShadowChoreographer.setPaused(true);
        skipIntroAndHints();
        // Sign-in sends the device id that registration gives, as on the phone.
        Phone.deliverFirstToken();
        waitFor("the device id", () -> SessionManager.getInstance().getDeviceId() != null);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
    }

    @Test
    public void phoneSignInReadsTheCodeFromTheSms() throws Exception {
        Account cook = signUp("09120000001", "cook");
        DialogFragment codeDialog = askForCode("09120000001");

        receiveSms("+989120000001", backend.lastMessageTo("09120000001"));

        String welcome = "cook " + home.getString(R.string.message_successful_login);
        waitFor("the welcome toast", () -> welcome.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(codeDialog.isAdded());
        SessionManager session = SessionManager.getInstance();
        assertEquals(cook.userId, session.getUserId());
        assertEquals(SignInMethod.PhoneNumberOrEmail, session.getSignInMethod());
        assertNotEquals(null, get(ACC + "GetOwnerInfo/", session.getBearerToken()));
    }

    @Test
    public void newUserTypesTheCodeThenPicksAUsername() throws Exception {
        DialogFragment codeDialog = askForCode("09120000002");
        type(codeDialog, R.id.edt_verification_code, code(backend.lastMessageTo("09120000002")));
        codeDialog.getDialog().findViewById(R.id.btn_continue).performClick();

        DialogFragment username = dialog(home, SET_USERNAME, SetUsernameFragment.class);
        type(username, R.id.edt_phone_number, "chef");
        username.getDialog().findViewById(R.id.btn_continue).performClick();

        String saved = home.getString(R.string.message_successful_username_save);
        waitFor("the username toast", () -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("chef", SessionManager.getInstance().getUsername());
        assertEquals("09120000002", SessionManager.getInstance().getPhoneNumber());
    }

    @Test
    public void wrongCodeShowsItsMessage() throws Exception {
        signUp("09120000003", "cook");
        DialogFragment codeDialog = askForCode("09120000003");
        String code = code(backend.lastMessageTo("09120000003"));
        type(codeDialog, R.id.edt_verification_code, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        codeDialog.getDialog().findViewById(R.id.btn_continue).performClick();

        String wrong = home.getString(R.string.error_wrong_verification_code);
        waitFor("the wrong-code toast", () -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(codeDialog.getDialog().isShowing());
        assertNull(SessionManager.getInstance().getBearerToken());
    }

    @Test
    public void codeCanBeResentAfterTheCountdown() throws Exception {
        DialogFragment codeDialog = askForCode("09120000004");
        TextView resend = codeDialog.getDialog().findViewById(R.id.txt_resend);
        String firstMessage = backend.lastMessageTo("09120000004");
        assertFalse(resend.isEnabled());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isEnabled());
        assertEquals(home.getString(R.string.label_resend), resend.getText().toString());
        resend.performClick();

        waitFor("the countdown to restart", () -> !resend.isEnabled());
        assertNotEquals(firstMessage, backend.lastMessageTo("09120000004"));
    }

    @Test
    public void googleSignInUsesTheAccountsIdToken() throws Exception {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.img_user).performClick();
        DialogFragment signIn = dialog(home, SIGN_IN, SignInFragmentDialog.class);

        Intent google = tapGoogleButton(signIn);
        shadowOf(home).receiveResult(google, Activity.RESULT_OK, googleAccount("g-1001", "baker@gmail.com"));

        dialog(home, SET_USERNAME, SetUsernameFragment.class);
        SessionManager session = SessionManager.getInstance();
        assertEquals(SignInMethod.Google, session.getSignInMethod());
        assertEquals("baker@gmail.com", session.getEmail());
        assertNull(session.getPhoneNumber());
    }

    @Test
    public void cancelledOrFailedGoogleSignInShowsItsMessage() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.img_user).performClick();
        DialogFragment signIn = dialog(home, SIGN_IN, SignInFragmentDialog.class);

        shadowOf(home).receiveResult(tapGoogleButton(signIn), Activity.RESULT_CANCELED,
                googleStatus(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        assertEquals(home.getString(R.string.error_google_account_not_selected), ShadowToast.getTextOfLatestToast());

        shadowOf(home).receiveResult(tapGoogleButton(signIn), Activity.RESULT_CANCELED,
                googleStatus(CommonStatusCodes.SIGN_IN_REQUIRED));
        assertEquals(home.getString(R.string.error_no_google_account), ShadowToast.getTextOfLatestToast());
        assertTrue(signIn.getDialog().isShowing());
        assertNull(SessionManager.getInstance().getBearerToken());
    }

    @Test
    public void allDigitOrTakenUsernameIsRefused() throws Exception {
        signUp("09120000005", "cook");
        signInApp(signUp("09120000006", null));
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.img_user).performClick();
        DialogFragment username = dialog(home, SET_USERNAME, SetUsernameFragment.class);

        // Refused on the phone, before any request: the message is there at once.
        type(username, R.id.edt_phone_number, "۱۲۳۴");
        username.getDialog().findViewById(R.id.btn_continue).performClick();
        assertEquals(home.getString(R.string.error_invalid_username), ShadowToast.getTextOfLatestToast());

        type(username, R.id.edt_phone_number, "Cook");
        username.getDialog().findViewById(R.id.btn_continue).performClick();
        String taken = home.getString(R.string.error_duplicate_username);
        waitFor("the taken-name toast", () -> taken.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(username.getDialog().isShowing());
        assertNull(SessionManager.getInstance().getUsername());
    }

    /** Opens home as a guest, taps the account icon and sends the phone number for a code. */
    private DialogFragment askForCode(String phone) {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.img_user).performClick();
        DialogFragment signIn = dialog(home, SIGN_IN, SignInFragmentDialog.class);
        type(signIn, R.id.edt_verification_code, phone);
        signIn.getDialog().findViewById(R.id.btn_continue).performClick();
        return dialog(home, SIGN_IN, LoginVerificationCodeDialogFragment.class);
    }

    /** Taps the Google button (the button inside SignInButton) and returns the intent it started. */
    private Intent tapGoogleButton(DialogFragment signIn) {
        ((ViewGroup) signIn.getDialog().findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", started.intent.getAction());
        return started.intent;
    }

    /**
     * What Google's sign-in screen hands back for a chosen account: the account (with its ID
     * token, header.payload.signature) under "googleSignInAccount", as play-services-auth 16.0.1
     * reads it. The account is made by the library's own parser of its stored-account JSON.
     */
    private static Intent googleAccount(String subject, String email) throws Exception {
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
                ("{\"sub\":\"" + subject + "\",\"email\":\"" + email + "\"}").getBytes(StandardCharsets.UTF_8));
        String idToken = "eyJhbGciOiJSUzI1NiJ9." + payload + ".c2lnbmF0dXJl";
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"" + subject + "\",\"tokenId\":\"" + idToken
                + "\",\"email\":\"" + email + "\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                + "\",\"grantedScopes\":[\"email\",\"profile\",\"openid\"],\"obfuscatedIdentifier\":\"" + subject + "\"}");
        return new Intent().putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    /** What Google's sign-in screen hands back without an account: the status only. */
    private static Intent googleStatus(int statusCode) {
        return new Intent().putExtra("googleSignInStatus", new Status(statusCode));
    }

    /** The six-character code after ": " in the message, as SmsReceiver reads it. */
    private static String code(String message) {
        int at = message.indexOf(": ") + 2;
        return message.substring(at, at + 6);
    }

    /** Waits until the dialog fragment of the type is shown under the tag. */
    private static <T extends DialogFragment> T dialog(Activity activity, String tag, Class<T> type) {
        waitFor(type.getSimpleName(), () -> {
            Object shown = activity.getFragmentManager().findFragmentByTag(tag);
            return type.isInstance(shown) && ((DialogFragment) shown).getDialog() != null
                    && ((DialogFragment) shown).getDialog().isShowing();
        });
        return type.cast(activity.getFragmentManager().findFragmentByTag(tag));
    }

    private static void type(DialogFragment dialog, int id, String text) {
        ((TextView) dialog.getDialog().findViewById(id)).setText(text);
    }

    /**
     * What the phone does when an SMS arrives: the system broadcasts it as a GSM SMS-DELIVER PDU
     * (text in UCS-2).
     */
    private static void receiveSms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                 // no service centre address
        pdu.write(0x04);                 // SMS-DELIVER, no more messages
        String digits = from.replace("+", "");
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2)
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        pdu.write(0x00);                 // protocol identifier
        pdu.write(0x08);                 // UCS-2
        byte[] time = {0x52, 0x10, 0x01, 0x21, 0x43, 0x65, 0x00};
        pdu.write(time, 0, time.length);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);

        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{pdu.toByteArray()});
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
    }
}
