/*
 * Asks for the verification code sent to a phone number or email, exchanges it for a bearer token,
 * and completes sign-in. The code comes either from the field when continue is tapped or from the
 * "verification_code" extra of a local "RECEIVER_VERIFICATION_CODE" broadcast. Both paths run the
 * same chain: getToken, then storing the token and sign-in method in SessionManager, then
 * syncUserAndDevice to store the profile. The chain ends either by opening SetUsernameFragment or
 * by dismissing with RESULT_OK. A 60-second countdown keeps the resend link disabled, and the
 * receivers and timer set up in onCreateView are released in onDetach.
 */
package com.mellevel.yafa.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.mellevel.yafa.R;
import com.mellevel.yafa.enums.SignInMethod;
import com.mellevel.yafa.helper.SessionManager;
import com.mellevel.yafa.jsonModel.input.BearerToken;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.jsonModel.input.UserLoginReturn;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.receiver.SmsReceiver;
import com.mellevel.yafa.severRequest.UserRequest;
import com.mellevel.yafa.util.DeviceInfo;
import com.mellevel.yafa.util.NumberFormatUtil;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomFontEditText;
import com.mellevel.yafa.view.CustomFontTextView;

public class LoginVerificationCodeDialogFragment extends BaseDialogFragment {

    private CustomFontEditText verificationCodeField;
    private CustomFontButton continueButton;
    private CustomFontTextView resendText;
    /**
     * Read from the arguments in onCreateView; the token request and the resend request both send
     * it.
     */
    private String phoneNumberOrEmail;
    /**
     * Created in onCreateView, started by startResendCountdown and cancelled in onDetach.
     */
    private CountDownTimer resendTimer;
    /**
     * Registered on the activity for the SMS received action in onCreateView and unregistered from
     * it in onDetach.
     */
    private SmsReceiver smsReceiver;

    UserRequest userRequest;

    SessionManager sessionManager;

    ErrorDescriptor errorDescriptor;

    /**
     * Create a new instance of LoginVerificationCodeDialogFragment, providing "phoneNumberOrEmail" as an argument.
     */
    public static LoginVerificationCodeDialogFragment newInstance(String phoneNumberOrEmail) {
        Bundle args = new Bundle();
        // The identifier goes into the arguments bundle, which the framework keeps when it
        // recreates the fragment.
        args.putString("phoneNumberOrEmail", phoneNumberOrEmail);
        LoginVerificationCodeDialogFragment fragment = new LoginVerificationCodeDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs the same token and sync chain as the continue button, but with the code taken from the
     * broadcast, so a change to one path needs the same change in the other.
     */
    private final BroadcastReceiver verificationCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get extra data included in the Intent
            String verificationCode = intent.getStringExtra("verification_code");

            userRequest.getToken(phoneNumberOrEmail, NumberFormatUtil.convertToEnglish(verificationCode).toString(),
                    new Response.Listener<BearerToken>() {

                        @Override
                        public void onResponse(final BearerToken bearerToken) {
                            // A token that arrives after the dialog has closed or is hidden is
                            // dropped and not stored.
                            if (isAdded() && isVisible())
                            {
                                sessionManager.setBearerToken(bearerToken.getAccess_token());

                                sessionManager.setSignInMethod(SignInMethod.PhoneNumberOrEmail);

                                Toast.makeText(getActivity(), R.string.message_valid_verification_code, Toast.LENGTH_LONG).show();

                                // Registers this device with the signed-in account, using the
                                // device id from SessionManager.
                                userRequest.syncUserAndDevice(sessionManager.getDeviceId(), DeviceInfo.getDeviceInfo(),
                                        new Response.Listener<UserLoginReturn>() {
                                            @Override
                                            public void onResponse(UserLoginReturn userLoginReturn) {
                                                // The profile is saved before the visibility check
                                                // below, so it is stored even if the dialog has
                                                // already closed.
                                                sessionManager.setUserId(userLoginReturn.getUserId());
                                                sessionManager.setUsername(userLoginReturn.getUsername());
                                                sessionManager.setEmail(userLoginReturn.getEmail());
                                                sessionManager.setPhoneNumber(userLoginReturn.getPhoneNumber());
                                                sessionManager.setProfilePicture(userLoginReturn.getProfilePictureUrl());

                                                // This dialog is dismissed before the username
                                                // dialog is shown, using the fragment manager it
                                                // still holds; once closed it holds none.
                                                if (!isAdded() || !isVisible())
                                                    return;
                                                LoginVerificationCodeDialogFragment.this.dismiss();

                                                // When the returned username is null, the user is
                                                // sent to choose one instead of the dialog finishing
                                                // with RESULT_OK.
                                                if (userLoginReturn.getUsername()==null)
                                                {
                                                    SetUsernameFragment nameDialog = new SetUsernameFragment();
                                                    nameDialog.show(getFragmentManager(), SetUsernameFragment.SET_USERNAME_FRAGMENT_TAG);
                                                }
                                                else
                                                    dismiss(RESULT_OK);
                                            }
                                        }, new ErrorListenerImpl.CustomErrorListener() {
                                    @Override
                                    public void onError(final RefinedError errorDetail) {
                                        if (isAdded() && isVisible())
                                            Toast.makeText(getActivity(), errorDescriptor.getNetError(errorDetail), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    },
                    new ErrorListenerImpl.CustomErrorListener() {
                        @Override
                        public void onError(final RefinedError errorDetail) {
                            // A failed token request only shows a toast, and the dialog stays open
                            // so the code can be entered again.
                            if (isAdded() && isVisible())
                                Toast.makeText(getActivity(), errorDescriptor.getNetError(errorDetail), Toast.LENGTH_LONG).show();
                        }
                    }
            );
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes, in turn, the three things onCreateView set up: the local receiver, the SMS
        // receiver on the activity, and the countdown.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(verificationCodeReceiver);
        getActivity().unregisterReceiver(smsReceiver);
        resendTimer.cancel();
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Register broadcast manager to receive the received SMS verification code
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(verificationCodeReceiver,
                new IntentFilter("RECEIVER_VERIFICATION_CODE"));

        smsReceiver = new SmsReceiver();
        // The Telephony.Sms.Intents constant exists only from KITKAT; below it the same action
        // string is written out literally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getActivity().registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        }
        else
            getActivity().registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        View rootView = inflater.inflate(R.layout.fragment_dialog_verification_code, container, false);

        // Counts down 60 seconds, ticking once a second. onTick shows the whole seconds left,
        // because integer division drops the remainder: 42999 ms remaining shows 42.
        resendTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                resendText.setFarsiText("ارسال دوباره ("+millisUntilFinished / 1000+")");
            }

            public void onFinish() {
                // The timer can finish after the dialog has closed, so the view is only touched
                // while it is still added and visible.
                if (isAdded() && isVisible())
                {
                    // Reverses startResendCountdown: the label is reset and the link is enabled
                    // and coloured again.
                    resendText.setText(getString(R.string.label_resend));
                    resendText.setEnabled(true);
                    resendText.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_accent));
                }
            }
        };

        // requestFeature has to come before the dialog's content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A touch outside the dialog does not cancel it, so a stray tap does not discard the code
        // being entered.
        getDialog().setCanceledOnTouchOutside(false);

        // Must be read before any request below can send it.
        phoneNumberOrEmail = getArguments().getString("phoneNumberOrEmail");

        verificationCodeField = (CustomFontEditText) rootView.findViewById(R.id.edt_verification_code);
        continueButton = (CustomFontButton) rootView.findViewById(R.id.btn_continue);
        resendText = (CustomFontTextView) rootView.findViewById(R.id.txt_resend);

        errorDescriptor = new ErrorDescriptor(getActivity());
        userRequest = new UserRequest();
        sessionManager = SessionManager.getInstance();

        // Needs resendText and resendTimer, both assigned above, so it has to run after them.
        startResendCountdown();

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String verificationCode = verificationCodeField.getText().toString();

                // Same chain as the broadcast receiver, but with the code typed into the field.
                userRequest.getToken(phoneNumberOrEmail, NumberFormatUtil.convertToEnglish(verificationCode).toString(),
                        new Response.Listener<BearerToken>() {

                    @Override
                    public void onResponse(final BearerToken bearerToken) {
                        if (isAdded() && isVisible())
                        {
                            sessionManager.setBearerToken(bearerToken.getAccess_token());

                            sessionManager.setSignInMethod(SignInMethod.PhoneNumberOrEmail);

                            Toast.makeText(getActivity(), R.string.message_valid_verification_code, Toast.LENGTH_LONG).show();

                            userRequest.syncUserAndDevice(sessionManager.getDeviceId(), DeviceInfo.getDeviceInfo(),
                                    new Response.Listener<UserLoginReturn>() {
                                        @Override
                                        public void onResponse(UserLoginReturn userLoginReturn) {
                                            sessionManager.setUserId(userLoginReturn.getUserId());
                                            sessionManager.setUsername(userLoginReturn.getUsername());
                                            sessionManager.setEmail(userLoginReturn.getEmail());
                                            sessionManager.setPhoneNumber(userLoginReturn.getPhoneNumber());
                                            sessionManager.setProfilePicture(userLoginReturn.getProfilePictureUrl());

                                            // As in the broadcast path, the dialog must still be
                                            // showing to dismiss itself and open the username
                                            // dialog.
                                            if (!isAdded() || !isVisible())
                                                return;
                                            LoginVerificationCodeDialogFragment.this.dismiss();

                                            if (userLoginReturn.getUsername()==null)
                                            {
                                                SetUsernameFragment nameDialog = new SetUsernameFragment();
                                                nameDialog.show(getFragmentManager(), SetUsernameFragment.SET_USERNAME_FRAGMENT_TAG);
                                            }
                                            else
                                                dismiss(RESULT_OK);
                                    }
                                }, new ErrorListenerImpl.CustomErrorListener() {
                                        @Override
                                        public void onError(final RefinedError errorDetail) {
                                            if (isAdded() && isVisible())
                                                Toast.makeText(getActivity(), errorDescriptor.getNetError(errorDetail), Toast.LENGTH_LONG).show();
                                        }
                            });
                        }
                    }
                },
                        new ErrorListenerImpl.CustomErrorListener() {
                            @Override
                            public void onError(final RefinedError errorDetail) {
                                // A wrong code only shows the error, and the dialog stays open for
                                // another attempt.
                                if (isAdded() && isVisible())
                                    Toast.makeText(getActivity(), errorDescriptor.getNetError(errorDetail), Toast.LENGTH_LONG).show();
                            }
                        }
                );
            }
        });

        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the server to send a new code to the same identifier. The countdown
                // restarts only when the empty success response arrives, so after an error the
                // link stays enabled.
                userRequest.loginOrRegister(phoneNumberOrEmail,
                        new EmptyResponseImpl.OnEmptyResponseListener() {
                            @Override
                            public void onEmptyResponse() {
                                if (isAdded() && isVisible())
                                    startResendCountdown();
                            }
                        }, new ErrorListenerImpl.CustomErrorListener() {
                            @Override
                            public void onError(final RefinedError errorDetail) {
                                if (isAdded() && isVisible())
                                    Toast.makeText(getActivity(), errorDescriptor.getNetError(errorDetail), Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });
        return rootView;
    }

    /**
     * Greys out and disables the resend link before starting the timer; the timer's onFinish
     * reverses both.
     */
    private void startResendCountdown(){
        resendText.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_mid));
        resendText.setEnabled(false);
        resendTimer.start();
    }

    @Override
    public void onResume() {
        // Uses the full screen width, with the height wrapping the content.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }
}
