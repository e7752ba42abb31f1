/*
 * Gates user actions. With no bearer token it shows the sign-in dialog for the given loginReason;
 * with a token but no username it shows the username dialog. Only when both are present does it
 * return true, so the caller can go on.
 */
package com.mellevel.yafa.util;

import android.app.Activity;

import com.mellevel.yafa.enums.LoginReason;
import com.mellevel.yafa.fragment.SetUsernameFragment;
import com.mellevel.yafa.fragment.SignInFragmentDialog;
import com.mellevel.yafa.helper.SessionManager;

public class UserValidationHelper {

    /**
     *
     * @param activity activity
     * @return true if the user is signed in and has a username, false if further UI was shown
     */
    public static boolean isValid(Activity activity, LoginReason loginReason) {
        boolean noUITransition = false;
        // The token check comes first, so a user lacking both is only asked to sign in, and the
        // username dialog can appear only on a later call.
        if (SessionManager.getInstance().getBearerToken() == null) {
            SignInFragmentDialog signInFragmentDialog = SignInFragmentDialog.newInstance(loginReason);
            signInFragmentDialog.show(activity.getFragmentManager(), SignInFragmentDialog.SIGN_IN_FRAGMENT_TAG);

        } else if (SessionManager.getInstance().getUsername() == null){
            final SetUsernameFragment setUsernameFragment = new SetUsernameFragment();
            setUsernameFragment.show(activity.getFragmentManager(), SetUsernameFragment.SET_USERNAME_FRAGMENT_TAG);
        } else {
            noUITransition = true;
        }
        return noUITransition;
    }
}
