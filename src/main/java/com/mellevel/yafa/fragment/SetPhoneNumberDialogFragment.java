/*
 * Collects a phone number and requests a verification code for it, after checking the SMS
 * permissions. Pressing continue checks READ_SMS and RECEIVE_SMS. When neither is granted, it asks
 * for both under request code 844, first showing an explanation dialog when the rationale check is
 * true. onRequestPermissionsResult then continues with requestVerificationCode; otherwise that
 * method is called straight away. It swaps the input for a loading view. Success opens
 * VerifyDialogFragment with the number; failure restores the input, shows a toast and dismisses
 * with RESULT_ERROR.
 */
package com.mellevel.yafa.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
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

public class SetPhoneNumberDialogFragment extends BaseDialogFragment {
    public static final String SET_PHONE_FRAGMENT_TAG = "SET_PHONE_FRAGMENT_TAG";

    private CustomFontButton continueButton;
    private CustomFontEditText phoneEdit;
    private ErrorDescriptor errorDescriptor;
    private View loadingView;
    private TextView headerText;
    private UserRequest userRequest;

    public SetPhoneNumberDialogFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view =
                inflater.inflate(R.layout.fragment_set_phone_number_dialog, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        errorDescriptor = new ErrorDescriptor(getActivity());
        phoneEdit = ((CustomFontEditText) view.findViewById(R.id.edt_phone_number));
        continueButton = ((CustomFontButton) view.findViewById(R.id.btn_continue));
        loadingView = view.findViewById(R.id.view_loading);
        headerText = ((TextView) view.findViewById(R.id.txt_set_phone_number_header));
        userRequest = new UserRequest();

        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The permission branch runs only when neither READ_SMS nor RECEIVE_SMS is
                // granted; if either one is already granted, the code is requested immediately.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_SMS) !=
                        PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.RECEIVE_SMS) !=
                                PackageManager.PERMISSION_GRANTED) {

                    // Should we show an explanation?
                    if (FragmentCompat.shouldShowRequestPermissionRationale(SetPhoneNumberDialogFragment.this,
                            Manifest.permission.READ_SMS)&&FragmentCompat.shouldShowRequestPermissionRationale
                            (SetPhoneNumberDialogFragment.this, Manifest.permission
                                    .RECEIVE_SMS)) {
                        // Reached only when the rationale check is true for both permissions;
                        // otherwise the permissions are requested with no explanation dialog.
                        Log.d("Permission", "shouldShowRequestPermissionRationale : true");
                        // Show an explanation to the user; after the user
                        // sees the explanation, request the permission.
                        new AlertDialog.Builder(getActivity()).setMessage(getString(R.string
                                .label_read_sms_permission))
                                .setPositiveButton(getString(R.string.label_ok), new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // Request code 844 must match the case in
                                                // onRequestPermissionsResult, which is what resumes
                                                // the send flow.
                                                FragmentCompat.requestPermissions(SetPhoneNumberDialogFragment.this,
                                                        new String[]{Manifest.permission
                                                                .RECEIVE_SMS,
                                                                Manifest.permission
                                                                        .READ_SMS}, 844);
                                            }
                                        }).create().show();
                    } else {
                        // No explanation needed, we can request the permission.
                        Log.d("Permission", "shouldShowRequestPermissionRationale : false");
                        // Asks for both permissions under the same code 844, so this path also
                        // resumes through onRequestPermissionsResult.
                        FragmentCompat.requestPermissions(SetPhoneNumberDialogFragment.this,
                                new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission
                                        .READ_SMS}, 844);
                    }
                } else {
                    requestVerificationCode();
                }

            }
        });

        return view;
    }

    /**
     * Shared by the click handler and the permission result callback. It moves the dialog into the
     * sending phase, then back to editing on error or on to verification on success.
     */
    private void requestVerificationCode() {
        headerText.setVisibility(View.GONE);
        continueButton.setFarsiText(getString(R.string.label_sending_verification_code));
        // Disabling the button prevents a second request while one is pending; only the error
        // callback enables it again.
        continueButton.setEnabled(false);
        phoneEdit.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        // The number is sent exactly as typed; no formatting or checking happens here.
        userRequest.sendVerificationCode(phoneEdit.getText().toString(), new
                EmptyResponseImpl.OnEmptyResponseListener() {
                    @Override
                    public void onEmptyResponse() {
                        // The callback can arrive after the dialog was dismissed or detached, so
                        // UI work is skipped unless it is still added and visible.
                        if (isAdded() && isVisible()) {
                            SetPhoneNumberDialogFragment.this.dismiss();
                            // The field is hidden during the request, so its text is still the
                            // number that was sent.
                            VerifyDialogFragment.newInstance(phoneEdit.getText().toString())
                                    .show(
                                            getFragmentManager(),
                                            "VERIFY_FRAGMENT_TAG");
                        }
                    }
                }, new ErrorListenerImpl.CustomErrorListener() {
                    @Override
                    public void onError(RefinedError errorDetail) {
                        if (isAdded() && isVisible()) {
                            // Restores the edit phase by undoing each change made at the start of
                            // requestVerificationCode.
                            headerText.setVisibility(View.VISIBLE);
                            continueButton.setFarsiText(
                                    getString(R.string.label_continue));
                            continueButton.setEnabled(true);
                            phoneEdit.setVisibility(View.VISIBLE);
                            loadingView.setVisibility(View.GONE);

                            Toast.makeText(
                                    getActivity(),
                                    errorDescriptor.getNetError(errorDetail),
                                    Toast.LENGTH_LONG).show();

                            // Closes with the RESULT_ERROR result after the toast has been queued.
                            SetPhoneNumberDialogFragment.this.dismiss(RESULT_ERROR);
                        }
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only code 844 is handled; any other request code is ignored.
        switch (requestCode) {
            case 844: {
                // Continues the send flow that the click handler paused to ask for permissions.
                requestVerificationCode();
                break;
            }
        }
    }

    @Override
    public void onResume() {
        // the dialog fills the screen width
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The window is given full width and wrap-content height before super.onResume, so it
        // shows at that size.
        super.onResume();
    }
}
