/*
 * Robolectric tests drive HomeActivity's sign-in dialogs against a running backend server, then
 * check the latest toast, which dialog is showing and what SessionManager stores. Tests reach the
 * dialogs through openSignIn or askForCode, which click the account icon and look the dialog up by
 * tag and class. Codes are taken from the last message the backend sent to a number, either typed
 * in or delivered as an SMS, and Google results are fed back with receiveResult using intents
 * built by googleAccount and googleStatus. The setup runs before each test: it pauses the
 * choreographer, waits for a device id and grants the SMS permissions. The field home is shared by
 * every helper, and closeBeforeTheSync also hooks the request queue to dismiss a dialog partway
 * through the flow.
 */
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

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import backend.BackendServer;
import host.Phone;

import static com.mellevel.yafa.account.AccountSteps.code;
import static com.mellevel.yafa.account.AccountSteps.dialog;
import static com.mellevel.yafa.account.AccountSteps.receiveSms;
import static com.mellevel.yafa.account.AccountSteps.type;
import static com.mellevel.yafa.account.AccountSteps.wrongCode;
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

    /**
     * Tag under which both the sign-in dialog and, once a number is sent, the code dialog are
     * found, so the class passed to dialog is what tells them apart.
     */
    private static final String SIGN_IN = SignInFragmentDialog.SIGN_IN_FRAGMENT_TAG;
    private static final String SET_USERNAME = SetUsernameFragment.SET_USERNAME_FRAGMENT_TAG;

    /**
     * Set by openSignIn or allDigitOrTakenUsernameIsRefused and null before that, so helpers that
     * read it must run after one of those.
     */
    private HomeActivity home;

    @Before
    public void onARegisteredDevice() {
        // Frames come with the clock, so animations that repeat forever (the no-tags flash) let it run.
        ShadowChoreographer.setPaused(true);
        skipIntroAndHints();
        // Sign-in sends the device id that registration gives, as on the phone.
        Phone.deliverFirstToken();
        // Polls until the device id is stored, so no sign-in request goes out without it.
        waitFor("the device id", () -> SessionManager.getInstance().getDeviceId() != null);
        // Granted before any dialog opens, so the SMS path used by the receiveSms tests is
        // permitted.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
    }

    @Test
    public void phoneSignInReadsTheCodeFromTheSms() throws Exception {
        // Registered first, so sign-in finds an existing user who has a username, and the id can
        // be compared with the session's.
        Account cook = signUp("09120000001", "cook");
        DialogFragment codeDialog = askForCode("09120000001");

        // The sender is the international form, +98 and then the number without its leading zero,
        // while the backend is queried by the local form.
        receiveSms("+989120000001", backend.lastMessageTo("09120000001"));

        // The toast is the username, a space and the login message, so for this account it starts
        // with "cook ".
        String welcome = "cook " + home.getString(R.string.message_successful_login);
        waitFor("the welcome toast", () -> welcome.equals(ShadowToast.getTextOfLatestToast()));
        // The code dialog is expected to have closed itself once the user is signed in.
        assertFalse(codeDialog.isAdded());
        SessionManager session = SessionManager.getInstance();
        assertEquals(cook.userId, session.getUserId());
        assertEquals(SignInMethod.PhoneNumberOrEmail, session.getSignInMethod());
        get(ACC + "GetOwnerInfo/", session.getBearerToken());   // the stored token works
    }

    @Test
    public void newUserTypesTheCodeThenPicksAUsername() throws Exception {
        DialogFragment codeDialog = askForCode("09120000002");
        // This number was never signed up, so the server sees a new user and the username dialog
        // should follow the code.
        type(codeDialog, R.id.edt_verification_code, code(backend.lastMessageTo("09120000002")));
        tap(codeDialog.getDialog().findViewById(R.id.btn_continue));

        // A new user has no username yet, so a SetUsernameFragment is expected under its own tag.
        DialogFragment username = dialog(home, SET_USERNAME, SetUsernameFragment.class);
        // The username is typed into the field whose id is edt_phone_number, which is the id that
        // dialog's layout gives it.
        type(username, R.id.edt_phone_number, "chef");
        tap(username.getDialog().findViewById(R.id.btn_continue));

        String saved = home.getString(R.string.message_successful_username_save);
        waitFor("the username toast", () -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("chef", SessionManager.getInstance().getUsername());
        // The stored phone number is the local form that was typed, not the +98 form.
        assertEquals("09120000002", SessionManager.getInstance().getPhoneNumber());
    }

    @Test
    public void wrongNumberOrCodeShowsItsMessage() throws Exception {
        signUp("09120000003", "cook");
        DialogFragment signIn = openSignIn();
        // Continue is tapped with the field still empty, so the input is refused as neither a
        // phone number nor an email.
        tap(signIn.getDialog().findViewById(R.id.btn_continue));
        String notANumber = home.getString(R.string.error_wrong_phone_or_email);
        waitFor("the wrong-number toast", () -> notANumber.equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the number form stays visible with continue enabled, so the same
        // dialog is used for the next try.
        assertTrue(signIn.getDialog().findViewById(R.id.edt_verification_code).isShown());
        assertTrue(signIn.getDialog().findViewById(R.id.btn_continue).isEnabled());

        DialogFragment codeDialog = askForCode(signIn, "09120000003");
        // A code other than the one in the message, so the server rejects it.
        type(codeDialog, R.id.edt_verification_code, wrongCode(backend.lastMessageTo("09120000003")));
        tap(codeDialog.getDialog().findViewById(R.id.btn_continue));

        String wrong = home.getString(R.string.error_wrong_verification_code);
        waitFor("the wrong-code toast", () -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(codeDialog.getDialog().isShowing());
        // A rejected code leaves the dialog open and stores no bearer token.
        assertNull(SessionManager.getInstance().getBearerToken());
    }

    @Test
    public void codeCanBeResentAfterTheCountdown() throws Exception {
        DialogFragment codeDialog = askForCode("09120000004");
        TextView resend = codeDialog.getDialog().findViewById(R.id.txt_resend);
        String firstMessage = backend.lastMessageTo("09120000004");
        // Resend starts disabled while the countdown runs.
        assertFalse(resend.isEnabled());

        // Idling the main looper for 61 seconds runs the countdown out, after which the link is
        // enabled and shows label_resend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isEnabled());
        assertEquals(home.getString(R.string.label_resend), resend.getText().toString());
        resend.performClick();

        // The link turns disabled again when the countdown restarts, and the test waits for that
        // before reading the backend's last message.
        waitFor("the countdown to restart", () -> !resend.isEnabled());
        String secondMessage = backend.lastMessageTo("09120000004");
        // The second message differs from the first, which shows that a new code was sent.
        assertNotEquals(firstMessage, secondMessage);

        // Sent again, and the dialog closed before the server answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Another 61 seconds have passed, so the link is enabled again for this third send.
        resend.performClick();
        codeDialog.dismiss();
        // Runs the dismissal now, so the dialog is gone before the resend's response arrives.
        home.getFragmentManager().executePendingTransactions();
        waitFor("the third code", () -> !secondMessage.equals(backend.lastMessageTo("09120000004")));
        // Gives the late response time to be handled while no dialog is showing.
        Phone.settle(200);
    }

    @Test
    public void googleSignInUsesTheAccountsIdToken() throws Exception {
        DialogFragment signIn = openSignIn();

        Intent google = tapGoogleButton(signIn);
        // Delivered as if Google's screen had returned RESULT_OK for account g-1001.
        shadowOf(home).receiveResult(google, Activity.RESULT_OK, googleAccount("g-1001", "baker@gmail.com"));

        // A Google account that is new to the server still has to pick a username.
        dialog(home, SET_USERNAME, SetUsernameFragment.class);
        SessionManager session = SessionManager.getInstance();
        assertEquals(SignInMethod.Google, session.getSignInMethod());
        assertEquals("baker@gmail.com", session.getEmail());
        // A Google sign-in stores the email and method but no phone number.
        assertNull(session.getPhoneNumber());
    }

    @Test
    public void cancelledOrFailedGoogleSignInShowsItsMessage() {
        DialogFragment signIn = openSignIn();

        // A cancelled status maps to error_google_account_not_selected, and the toast is read at
        // once, with no polling.
        shadowOf(home).receiveResult(tapGoogleButton(signIn), Activity.RESULT_CANCELED,
                googleStatus(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        assertEquals(home.getString(R.string.error_google_account_not_selected), ShadowToast.getTextOfLatestToast());

        // SIGN_IN_REQUIRED maps to a different message, error_no_google_account.
        shadowOf(home).receiveResult(tapGoogleButton(signIn), Activity.RESULT_CANCELED,
                googleStatus(CommonStatusCodes.SIGN_IN_REQUIRED));
        assertEquals(home.getString(R.string.error_no_google_account), ShadowToast.getTextOfLatestToast());
        // Neither failure closes the dialog or stores a token.
        assertTrue(signIn.getDialog().isShowing());
        assertNull(SessionManager.getInstance().getBearerToken());
    }

    @Test
    public void googleSignInWithoutNetworkGivesTheFormBack() throws Exception {
        DialogFragment signIn = openSignIn();
        // The phone loses its network: the backend, and the connections to it, are gone.
        backend.stop();
        // The backend is down, so the request made with this account's token fails.
        shadowOf(home).receiveResult(tapGoogleButton(signIn), Activity.RESULT_OK, googleAccount("g-1002", "cook@gmail.com"));
        String noConnection = home.getString(R.string.error_no_connection);
        waitFor("the no-connection toast", () -> noConnection.equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the Google button and continue are usable again and the loading view
        // is hidden.
        assertTrue(signIn.getDialog().findViewById(R.id.sign_in_button).isShown());
        assertTrue(signIn.getDialog().findViewById(R.id.btn_continue).isEnabled());
        assertFalse(signIn.getDialog().findViewById(R.id.view_loading).isShown());

        // A new server is started and assigned to the field, and goOnline is called before the
        // retry with the same account.
        backend = BackendServer.start(0);
        goOnline();
        shadowOf(home).receiveResult(tapGoogleButton(signIn), Activity.RESULT_OK, googleAccount("g-1002", "cook@gmail.com"));
        // The retry reaches the username dialog, so the failed attempt left nothing behind that
        // blocks it.
        dialog(home, SET_USERNAME, SetUsernameFragment.class);
    }

    @Test
    public void typedCodeAnsweredAfterTheDialogClosed() throws Exception {
        DialogFragment codeDialog = askForCode("09120000007");
        type(codeDialog, R.id.edt_verification_code, code(backend.lastMessageTo("09120000007")));
        codeDialog.getDialog().findViewById(R.id.btn_continue).performClick();
        closeBeforeTheSync(codeDialog);
    }

    @Test
    public void smsCodeAnsweredAfterTheDialogClosed() throws Exception {
        DialogFragment codeDialog = askForCode("09120000008");
        // Same race as the typed code, with the code taken from the SMS instead.
        receiveSms("+989120000008", backend.lastMessageTo("09120000008"));
        closeBeforeTheSync(codeDialog);
    }

    @Test
    public void googleSignInAnsweredAfterTheDialogClosed() throws Exception {
        DialogFragment signIn = openSignIn();
        shadowOf(home).receiveResult(tapGoogleButton(signIn), Activity.RESULT_OK, googleAccount("g-1003", "chef@gmail.com"));
        closeBeforeTheSync(signIn);
    }

    /**
     * The user closes the dialog as soon as the token has come (in the same turn of the main
     * thread), while the new account, which has no username yet, is synced; the sign-in is kept
     * and no username dialog opens.
     */
    private void closeBeforeTheSync(DialogFragment dialog) throws Exception {
        // Runs for every finished request, but dismisses only after oauth/token and only while the
        // dialog is still added, so a second matching request does nothing.
        requestQueue().addRequestFinishedListener(request -> {
            if (request.getUrl().contains("oauth/token") && dialog.isAdded()) {
                dialog.dismiss();
                // Carried out at once, so the dialog is gone in the same turn as the token, before
                // any account sync response.
                home.getFragmentManager().executePendingTransactions();
            }
        });
        // The user id is stored only once sign-in completes, and that is what this wait marks.
        waitFor("the account's id", () -> SessionManager.getInstance().getUserId() != null);
        // Lets the sync response come back first, so the assertion cannot pass only because a
        // username dialog had no time to be added.
        Phone.settle(100);
        assertNull(home.getFragmentManager().findFragmentByTag(SET_USERNAME));
    }

    @Test
    public void allDigitOrTakenUsernameIsRefused() throws Exception {
        // Takes the name tried later as "Cook", so the taken-name refusal shows the server
        // compares names without regard to case.
        signUp("09120000005", "cook");
        // The second account has no username and is signed in before home is built, so tapping the
        // icon opens the username dialog rather than sign-in.
        signInApp(signUp("09120000006", null));
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.img_user).performClick();
        DialogFragment username = dialog(home, SET_USERNAME, SetUsernameFragment.class);

        // Refused on the phone, before any request: the message is there at once.
        type(username, R.id.edt_phone_number, "۱۲۳۴");
        tap(username.getDialog().findViewById(R.id.btn_continue));
        // The toast is read at once, without waitFor, unlike the server's answer below.
        assertEquals(home.getString(R.string.error_invalid_username), ShadowToast.getTextOfLatestToast());

        type(username, R.id.edt_phone_number, "Cook");
        tap(username.getDialog().findViewById(R.id.btn_continue));
        String taken = home.getString(R.string.error_duplicate_username);
        waitFor("the taken-name toast", () -> taken.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(username.getDialog().isShowing());
        // Neither refusal stores a username, and the dialog stays open.
        assertNull(SessionManager.getInstance().getUsername());
    }

    /** Opens home as a guest and taps the account icon, which asks the guest to sign in. */
    private DialogFragment openSignIn() {
        // Builds a fresh activity on each call and replaces home.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.img_user).performClick();
        return dialog(home, SIGN_IN, SignInFragmentDialog.class);
    }

    /** Opens home as a guest, taps the account icon and sends the phone number for a code. */
    private DialogFragment askForCode(String phone) {
        return askForCode(openSignIn(), phone);
    }

    /** Sends the phone number typed into the sign-in dialog for a code. */
    private DialogFragment askForCode(DialogFragment signIn, String phone) {
        // The number goes into the field with id edt_verification_code, which this dialog uses for
        // the phone number or email.
        type(signIn, R.id.edt_verification_code, phone);
        tap(signIn.getDialog().findViewById(R.id.btn_continue));
        // Found under the same tag as sign-in, so checking the class shows the code dialog took
        // its place.
        return dialog(home, SIGN_IN, LoginVerificationCodeDialogFragment.class);
    }

    /** Taps the Google button (the button inside SignInButton) and returns the intent it started. */
    private Intent tapGoogleButton(DialogFragment signIn) {
        ((ViewGroup) signIn.getDialog().findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        // Takes the next started activity off the queue, so each tap in a test returns its own
        // intent.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // The action Google's sign-in screen is started with.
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
        // Fixed first and last parts around the payload, so only the payload changes from one
        // account to another.
        String idToken = "eyJhbGciOiJSUzI1NiJ9." + payload + ".c2lnbmF0dXJl";
        // expirationTime is in seconds, one hour from now: at 1,000,000 ms it is 1000 + 3600 =
        // 4600; the granted scopes are email, profile and openid.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"" + subject + "\",\"tokenId\":\"" + idToken
                + "\",\"email\":\"" + email + "\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                + "\",\"grantedScopes\":[\"email\",\"profile\",\"openid\"],\"obfuscatedIdentifier\":\"" + subject + "\"}");
        // The account goes with Status.RESULT_SUCCESS under googleSignInStatus.
        return new Intent().putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    /** What Google's sign-in screen hands back without an account: the status only. */
    private static Intent googleStatus(int statusCode) {
        // Without an account, the result carries only this status code.
        return new Intent().putExtra("googleSignInStatus", new Status(statusCode));
    }

}
