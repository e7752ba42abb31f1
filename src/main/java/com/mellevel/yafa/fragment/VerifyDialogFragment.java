package com.mellevel.yafa.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.mellevel.yafa.enums.VerificationType;
import com.mellevel.yafa.helper.SessionManager;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.receiver.SmsReceiver;
import com.mellevel.yafa.severRequest.UserRequest;
import com.mellevel.yafa.util.NumberFormatUtil;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomFontEditText;
import com.mellevel.yafa.view.CustomFontTextView;

/**
 * Dialog that confirms a new email or phone number of the signed-in user with the code sent to
 * it. The code is typed or read from an SMS. Once the server accepts it, the email or the phone
 * number, as the server says, is stored in the session and the dialog is dismissed with RESULT_OK.
 */
public class VerifyDialogFragment extends BaseDialogFragment {

    private CustomFontTextView headerText;
    private CustomFontEditText verificationCodeField;
    private CustomFontButton continueButton;
    private CustomFontTextView resendText;
    private View loadingView;
    private String phoneNumberOrEmail;
    private CountDownTimer resendTimer;
    private SmsReceiver smsReceiver;

    private UserRequest userRequest;
    private SessionManager sessionManager;
    private ErrorDescriptor errorDescriptor;

    /**
     * Create a new instance of VerifyDialogFragment for the email or phone number the code was
     * sent to.
     */
    public static VerifyDialogFragment newInstance(String phoneNumberOrEmail) {
        Bundle args = new Bundle();
        args.putString("phoneNumberOrEmail", phoneNumberOrEmail);
        VerifyDialogFragment fragment = new VerifyDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Receives the code that SmsReceiver relays, shows it and checks it as the continue button
     * does.
     */
    private final BroadcastReceiver verificationCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String verificationCode = intent.getStringExtra("verification_code");
            verificationCodeField.setText(verificationCode);
            verify(verificationCode);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_verify, container, false);

        // Must run before the content view is attached.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        phoneNumberOrEmail = getArguments().getString("phoneNumberOrEmail");

        headerText = (CustomFontTextView) rootView.findViewById(R.id.txt_verify_header);
        verificationCodeField = (CustomFontEditText) rootView.findViewById(R.id.edt_verification_code);
        continueButton = (CustomFontButton) rootView.findViewById(R.id.btn_continue);
        resendText = (CustomFontTextView) rootView.findViewById(R.id.txt_resend);
        loadingView = rootView.findViewById(R.id.view_loading);

        errorDescriptor = new ErrorDescriptor(getActivity());
        userRequest = new UserRequest();
        sessionManager = SessionManager.getInstance();

        headerText.setText(getString(R.string.label_verify_header, phoneNumberOrEmail));

        // A code sent by SMS is picked up when the SMS permissions were granted.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(verificationCodeReceiver,
                new IntentFilter("RECEIVER_VERIFICATION_CODE"));
        smsReceiver = new SmsReceiver();
        getActivity().registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        // Counts 60 seconds in 1 second ticks, showing the whole seconds left.
        resendTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                resendText.setFarsiText("ارسال دوباره (" + millisUntilFinished / 1000 + ")");
            }

            public void onFinish() {
                resendText.setText(getString(R.string.label_resend));
                resendText.setEnabled(true);
                resendText.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue_accent));
            }
        };
        startResendCountdown();

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verify(verificationCodeField.getText().toString());
            }
        });

        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new code is sent to the same email or phone number; success restarts the
                // countdown.
                resendText.setEnabled(false);
                userRequest.sendVerificationCode(phoneNumberOrEmail,
                        new EmptyResponseImpl.OnEmptyResponseListener() {
                            @Override
                            public void onEmptyResponse() {
                                if (isAdded() && isVisible())
                                    startResendCountdown();
                            }
                        }, new ErrorListenerImpl.CustomErrorListener() {
                            @Override
                            public void onError(RefinedError errorDetail) {
                                if (isAdded() && isVisible()) {
                                    resendText.setEnabled(true);
                                    Toast.makeText(getActivity(), errorDescriptor.getNetError(errorDetail), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            }
        });

        return rootView;
    }

    /**
     * Sends the code, its digits converted to English. While the check runs the loading view
     * replaces the code field; a failed check shows the field again with a toast.
     */
    private void verify(String verificationCode) {
        setVerifying(true);
        userRequest.verifyPhoneNumberOrEmail(phoneNumberOrEmail,
                NumberFormatUtil.convertToEnglish(verificationCode).toString(),
                new Response.Listener<VerificationType>() {
                    @Override
                    public void onResponse(VerificationType verificationType) {
                        if (isAdded() && isVisible()) {
                            if (verificationType == VerificationType.Email) {
                                sessionManager.setEmail(phoneNumberOrEmail);
                            } else if (verificationType == VerificationType.PhoneNumber) {
                                sessionManager.setPhoneNumber(phoneNumberOrEmail);
                            }
                            dismiss(RESULT_OK);
                        }
                    }
                }, new ErrorListenerImpl.CustomErrorListener() {
                    @Override
                    public void onError(RefinedError errorDetail) {
                        if (isAdded() && isVisible()) {
                            setVerifying(false);
                            Toast.makeText(getActivity(), errorDescriptor.getNetError(errorDetail), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private void setVerifying(boolean verifying) {
        verificationCodeField.setVisibility(verifying ? View.GONE : View.VISIBLE);
        loadingView.setVisibility(verifying ? View.VISIBLE : View.GONE);
        continueButton.setEnabled(!verifying);
    }

    /**
     * Greys out and disables the resend text until the timer's onFinish turns it back on.
     */
    private void startResendCountdown() {
        resendText.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_mid));
        resendText.setEnabled(false);
        resendTimer.start();
    }

    /**
     * Releases the receivers and stops the timer, so nothing touches the views once they are gone.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(verificationCodeReceiver);
        getActivity().unregisterReceiver(smsReceiver);
        resendTimer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Full width with content height, applied before super.onResume.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }
}
