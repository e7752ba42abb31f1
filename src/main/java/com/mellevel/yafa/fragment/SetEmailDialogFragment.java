/*
 * Collects an email address and asks the server to send a verification code to it. Pressing
 * continue hides the header and input, shows a loading view, disables the button and calls
 * UserRequest.sendVerificationCode. On an empty success response this dialog closes and opens
 * VerifyDialogFragment with the same address. On error it restores the input state, shows a toast
 * with the described error and dismisses with RESULT_ERROR. The window is made untitled in
 * onCreateView and sized to full width in onResume.
 */
package com.mellevel.yafa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.mellevel.yafa.R;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.severRequest.UserRequest;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomFontEditText;

public class SetEmailDialogFragment extends BaseDialogFragment {
    public static final String SET_EMAIL_FRAGMENT_TAG = "SET_EMAIL_FRAGMENT_TAG";

    private CustomFontButton continueButton;
    private CustomFontEditText emailEdit;
    private ErrorDescriptor errorDescriptor;
    private View loadingView;
    private TextView headerText;
    private UserRequest userRequest;

    public SetEmailDialogFragment() {
        // empty for initiation
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflate the layout
        View view = inflater.inflate(R.layout.fragment_dialog_set_email, container, false);

        // remove the dialog title bar
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        emailEdit = ((CustomFontEditText) view.findViewById(R.id.edt_email));
        continueButton = ((CustomFontButton) view.findViewById(R.id.btn_continue));
        // while the code is being sent, loadingView replaces headerText and emailEdit
        loadingView = view.findViewById(R.id.view_loading);
        headerText = ((TextView) view.findViewById(R.id.txt_set_email_header));

        // Turns a RefinedError from the request into the user-facing message shown in the error
        // toast.
        errorDescriptor = new ErrorDescriptor(getActivity());
        userRequest = new UserRequest();
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // set UI in SENDING CODE phase
                headerText.setVisibility(View.GONE);
                continueButton.setFarsiText(getString(R.string.label_sending_verification_code));
                // Disabling the button prevents a second request while one is pending; only the
                // error path enables it again.
                continueButton.setEnabled(false);
                emailEdit.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);

                // send verification code request
                userRequest.sendVerificationCode(emailEdit.getText().toString(),
                        new EmptyResponseImpl.OnEmptyResponseListener() {
                            @Override
                            public void onEmptyResponse() {
                                // The network callback can arrive after the dialog was dismissed
                                // or detached, so all UI work is skipped unless it is still added
                                // and visible.
                                if (isAdded() && isVisible()) {
                                    // if verification code is successfully sent, show the
                                    // verify dialog
                                    SetEmailDialogFragment.this.dismiss();
                                    // The field is hidden while the request runs, so its text
                                    // still equals the address that was sent.
                                    VerifyDialogFragment.newInstance(emailEdit.getText().toString())
                                            .show(
                                                    getFragmentManager(),
                                                    "VERIFY_FRAGMENT_TAG");
                                }
                            }
                        }, new ErrorListenerImpl.CustomErrorListener() {
                            @Override
                            public void onError(RefinedError errorDetail) {
                                if (isAdded() && isVisible()) {
                                    // in case of sending error, go to EDIT EMAIL phase again

                                    headerText.setVisibility(View.VISIBLE);
                                    // Puts the dialog back in the edit phase by undoing each
                                    // change the click handler made.
                                    continueButton.setFarsiText(
                                            getString(R.string.label_continue));
                                    continueButton.setEnabled(true);
                                    emailEdit.setVisibility(View.VISIBLE);
                                    loadingView.setVisibility(View.GONE);

                                    // notify user of error using a toast
                                    Toast.makeText(
                                            getActivity(),
                                            errorDescriptor.getNetError(errorDetail),
                                            Toast.LENGTH_LONG).show();

                                    // dismiss this dialog with an error result
                                    SetEmailDialogFragment.this.dismiss(RESULT_ERROR);
                                }
                            }
                        });
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        // set the dialog size before showing its contents
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The window size is set before super.onResume so it applies when the dialog is shown.
        super.onResume();
    }
}
