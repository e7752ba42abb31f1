/*
 * Drives RecipeActivity as a second user viewing a recipe posted by a first. openRecipe signs both
 * users up, posts the recipe on the server and opens the screen by its RecipeId extra. It also
 * fills the cook, eater and recipeId fields that serverRecipe and eaterFollowsCook read back, so
 * it must run before them. Tests tap the like, follow, author and overflow-menu controls, check
 * the screen at once and the server after a wait. The failure tests first end eater's session so
 * the server refuses the action.
 */
package com.mellevel.yafa.create;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mellevel.yafa.JobTestBase;
import com.mellevel.yafa.R;
import com.mellevel.yafa.activity.OtherUserProfileActivity;
import com.mellevel.yafa.activity.RecipeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import host.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 11, 13, 14 and 15 on the recipe screen: liking a recipe, following its author, opening
 * the author's profile and reporting the recipe.
 */
public class RecipeScreenTest extends JobTestBase {

    /**
     * The recipe's author and the user who views it, both created afresh by openRecipe.
     */
    private Account cook;
    private Account eater;
    /**
     * The id the server gave the posted recipe, used for the intent and for every later read.
     */
    private int recipeId;

    /** A recipe of "cook", opened by "eater" (when signed in). */
    private RecipeActivity openRecipe(boolean signedIn) throws Exception {
        skipIntroAndHints();
        cook = signUp("09120000001", "cook");
        eater = signUp("09120000002", "eater");
        recipeId = postRecipe(cook, "قورمه سبزی", "ناهار", "ایرانی", "خورش");
        // With signedIn false both accounts still exist, but no user is signed in when the screen
        // opens.
        if (signedIn)
            signInApp(eater);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecipeActivity.class).putExtra("RecipeId", recipeId);
        RecipeActivity recipe = Robolectric.buildActivity(RecipeActivity.class, intent).setup().get();
        // The screen loads the recipe after it opens, so callers get the screen only once the name
        // is shown.
        waitFor("the recipe", () -> shown(recipe).contains("قورمه سبزی"));
        return recipe;
    }

    @Test
    public void likeAndUnlike() throws Exception {
        RecipeActivity recipe = openRecipe(true);
        TextView likes = recipe.findViewById(R.id.txt_likes);
        assertEquals("۰ لایک", likes.getText().toString());

        tap(recipe.findViewById(R.id.fab_like));
        // The count is shown with Persian digits and changes on the tap itself; the server is
        // checked afterwards with a wait.
        assertEquals("۱ لایک", likes.getText().toString());
        waitFor("the like on the server", () -> serverRecipe().get("Likes").getAsInt() == 1);
        // The server is read with eater's token, so UserLiked tells whether eater likes the
        // recipe.
        assertTrue(serverRecipe().get("UserLiked").getAsBoolean());

        tap(recipe.findViewById(R.id.fab_like));
        assertEquals("۰ لایک", likes.getText().toString());
        waitFor("the unlike on the server", () -> serverRecipe().get("Likes").getAsInt() == 0);
    }

    @Test
    public void failedLikeIsTakenBack() throws Exception {
        RecipeActivity recipe = openRecipe(true);
        // Eater's token stops working here, so the next action the app sends is refused.
        endSessionElsewhere();

        tap(recipe.findViewById(R.id.fab_like));
        String forbidden = recipe.getString(R.string.error_forbidden);
        waitFor("the error bar", () -> shown(recipe).contains(forbidden));
        // The count went up on the tap and is back to zero after the refusal.
        assertEquals("۰ لایک", ((TextView) recipe.findViewById(R.id.txt_likes)).getText().toString());
    }

    @Test
    public void followAndUnfollowTheAuthor() throws Exception {
        RecipeActivity recipe = openRecipe(true);
        CompoundButton follow = recipe.findViewById(R.id.btn_toggle_follow);
        assertFalse(follow.isChecked());

        tap(follow);
        // The toggle flips on the tap, before the server answers.
        assertTrue(follow.isChecked());
        waitFor("the follow on the server", this::eaterFollowsCook);

        tap(follow);
        assertFalse(follow.isChecked());
        waitFor("the unfollow on the server", () -> !eaterFollowsCook());
    }

    @Test
    public void failedFollowLeavesTheToggleAsItWas() throws Exception {
        RecipeActivity recipe = openRecipe(true);
        CompoundButton follow = recipe.findViewById(R.id.btn_toggle_follow);
        endSessionElsewhere();

        tap(follow);
        String forbidden = recipe.getString(R.string.error_forbidden);
        waitFor("the error message", () -> forbidden.equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the toggle is unchecked again, as it was before the tap.
        assertFalse(follow.isChecked());
    }

    @Test
    public void authorNameOpensTheAuthorsProfile() throws Exception {
        RecipeActivity recipe = openRecipe(true);
        tap(recipe.findViewById(R.id.linear_sender_user));

        Intent opened = shadowOf(recipe).getNextStartedActivity();
        assertEquals(OtherUserProfileActivity.class.getName(), opened.getComponent().getClassName());
        // The intent carries the author's id as a string extra named userId.
        assertEquals(cook.userId, opened.getStringExtra("userId"));
        OtherUserProfileActivity profile = Robolectric.buildActivity(OtherUserProfileActivity.class, opened).setup().get();
        waitFor("the author's profile", () -> shown(profile).contains("cook"));
    }

    @Test
    public void signedOutUserIsAskedToSignInBeforeOpeningTheAuthor() throws Exception {
        RecipeActivity recipe = openRecipe(false);
        tap(recipe.findViewById(R.id.linear_sender_user));

        // No screen is started. Instead a sign-in fragment opens, showing the follow header text.
        assertNull(shadowOf(recipe).getNextStartedActivity());
        Fragment signIn = recipe.getFragmentManager().findFragmentByTag("SIGN_IN_FRAGMENT_TAG");
        assertNotNull(signIn);
        assertEquals(recipe.getString(R.string.label_login_header_post_follow),
                ((TextView) signIn.getView().findViewById(R.id.txt_login_header)).getText().toString());
    }

    @Test
    public void reportAndCancelTheReport() throws Exception {
        RecipeActivity recipe = openRecipe(true);
        View menu = openMenu(recipe);
        // Only the author may edit.
        assertEquals(View.GONE, menu.findViewById(R.id.txt_edit_recipe).getVisibility());
        TextView report = menu.findViewById(R.id.txt_report);
        assertEquals(recipe.getString(R.string.label_report), report.getText().toString());

        tap(report);
        answer(recipe.getString(R.string.label_ask_to_report_recipe), DialogInterface.BUTTON_POSITIVE);
        waitFor("the report", () -> recipe.getString(R.string.message_successful_report).equals(ShadowToast.getTextOfLatestToast()));
        // After a report the menu entry shows the cancel label, and it goes back to the report
        // label after the cancel.
        assertEquals(recipe.getString(R.string.label_cancel_report), report.getText().toString());
        // UserReported is read with eater's token, so it reflects eater's own report.
        assertTrue(serverRecipe().get("UserReported").getAsBoolean());

        tap(report);
        answer(recipe.getString(R.string.label_ask_to_cancel_report), DialogInterface.BUTTON_POSITIVE);
        waitFor("the cancelled report",
                () -> recipe.getString(R.string.message_successful_cancel_report).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(recipe.getString(R.string.label_report), report.getText().toString());
        assertFalse(serverRecipe().get("UserReported").getAsBoolean());
    }

    @Test
    public void reportBeforeTheRecipeIsLoadedAsksNothing() throws Exception {
        skipIntroAndHints();
        signInApp(signUp("09120000002", "eater"));
        // Offline, the recipe never loads, so the test waits for the no-connection view instead.
        goOffline();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecipeActivity.class).putExtra("RecipeId", 1);
        RecipeActivity recipe = Robolectric.buildActivity(RecipeActivity.class, intent).setup().get();
        waitFor("the error", () -> showsNoConnection(recipe.getWindow().getDecorView()));

        tap(openMenu(recipe).findViewById(R.id.txt_report));
        // Tapping report before the recipe has loaded creates no confirmation dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Opens the overflow menu and returns its content. */
    private static View openMenu(RecipeActivity recipe) {
        tap(recipe.findViewById(R.id.btn_img_overflow));
        // The latest application popup is the menu just opened, and it must be showing.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        return menu.getContentView();
    }

    /** Checks the question of the confirmation dialog on screen and presses one of its buttons. */
    private static void answer(String question, int button) {
        // The latest dialog is cast to the support AlertDialog, so a dialog of another kind fails.
        // Its message is checked before the button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(question, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        tap(dialog.getButton(button));
    }

    /** The session of eater ends on another device: the token the app holds stops working. */
    private void endSessionElsewhere() throws Exception {
        get(ACC + "Logout/?deviceId=null", eater.token);
    }

    private JsonObject serverRecipe() {
        try {
            // Read with eater's token. Any exception becomes an AssertionError, which is
            // unchecked, so callers need no throws clause.
            return new Gson().fromJson(get(REC + "RecipeApi/getRecipe/?id=" + recipeId, eater.token), JsonObject.class);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private boolean eaterFollowsCook() {
        try {
            // DoesUserFollow in the author's info, read with eater's token, tells whether eater
            // follows cook.
            return new Gson().fromJson(get(ACC + "GetOtherUserInfo/?selectedUserId=" + cook.userId, eater.token),
                    JsonObject.class).get("DoesUserFollow").getAsBoolean();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> shown(Activity activity) {
        // The texts shown anywhere in the activity's window.
        return Phone.shownTexts(activity.getWindow().getDecorView());
    }
}
