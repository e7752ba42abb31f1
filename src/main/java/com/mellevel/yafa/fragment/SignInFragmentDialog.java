/*
 * Sign-in dialog with two routes: text typed by the user, either a phone number or an email, sent
 * to the server through loginOrRegister, or Google sign-in whose ID token is exchanged for a
 * bearer token. When the typed text is all digits, it asks for SMS permissions first, and a
 * successful send hands off to LoginVerificationCodeDialogFragment. The Google route goes through
 * onActivityResult, fetches the token, stores it and the user profile in SessionManager, then
 * either closes with RESULT_OK or opens SetUsernameFragment when the account has no username.
 * Every server callback checks isAdded and isVisible before touching the UI, and showFormAgain
 * undoes the loading state shown while a request is in flight.
 */
package com.mellevel.yafa.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v13.app.FragmentCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.mellevel.yafa.R;
import com.mellevel.yafa.enums.Font;
import com.mellevel.yafa.enums.HttpStatus;
import com.mellevel.yafa.enums.LoginReason;
import com.mellevel.yafa.enums.SignInMethod;
import com.mellevel.yafa.helper.SessionManager;
import com.mellevel.yafa.jsonModel.input.BearerToken;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.jsonModel.input.UserLoginReturn;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.severRequest.UserRequest;
import com.mellevel.yafa.util.CustomFontUtils;
import com.mellevel.yafa.util.DeviceInfo;
import com.mellevel.yafa.util.NumberFormatUtil;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomFontEditText;
import com.mellevel.yafa.view.CustomFontTextView;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class SignInFragmentDialog extends BaseDialogFragment implements GoogleApiClient.OnConnectionFailedListener {

	public static final String SIGN_IN_FRAGMENT_TAG = "SIGN_IN_FRAGMENT_TAG";

	/**
	 * Built in onCreateView with auto-management bound to the host activity and released in
	 * onDestroy. Both places cast the host to FragmentActivity, so any other host throws
	 * ClassCastException.
	 */
	private GoogleApiClient googleApiClient;

	SignInButton googleSignInButton;
	CustomFontButton continueButton;
	CustomFontTextView headerText;
	CustomFontEditText phoneNumberOrEmailEdit;
	View loadingView;

	UserRequest userRequest;

	SessionManager sessionManager;
	ErrorDescriptor errorDescriptor;

	/**
	 * The reason is kept in the arguments under "loginReason", and onCreateView switches on it. A
	 * fragment created without this factory has no arguments, and switching on a null reason
	 * throws NullPointerException.
	 */
	public static SignInFragmentDialog newInstance(LoginReason loginReason) {

        Bundle bundle = new Bundle();
        bundle.putSerializable("loginReason", loginReason);

		SignInFragmentDialog signInFragmentDialog = new SignInFragmentDialog();
		signInFragmentDialog.setArguments(bundle);

		return signInFragmentDialog;

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_dialog_sign_in, container, false);

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Outside taps no longer close the dialog, so only a dismiss call or the back button ends
		// it.
		getDialog().setCanceledOnTouchOutside(false);

		headerText = (CustomFontTextView) rootView.findViewById(R.id.txt_login_header);
		googleSignInButton = (SignInButton) rootView.findViewById(R.id.sign_in_button);
		phoneNumberOrEmailEdit = (CustomFontEditText) rootView.findViewById(R.id.edt_verification_code);
		continueButton = (CustomFontButton) rootView.findViewById(R.id.btn_continue);
		loadingView = rootView.findViewById(R.id.view_loading);

		// Picks the header text from the reason login was asked for; any other LoginReason value
		// gets the default header.
		switch ((LoginReason)getArguments().getSerializable("loginReason")) {
			case PostImage:
				headerText.setText(getString(R.string.label_login_header_post_image));
				break;
			case PostRecipe:
				headerText.setText(getString(R.string.label_login_header_post_recipe));
				break;
			case Like:
				headerText.setText(getString(R.string.label_login_header_like));
				break;
			case Comment:
				headerText.setText(getString(R.string.label_login_header_comment));
				break;
			case Follow:
				headerText.setText(getString(R.string.label_login_header_post_follow));
				break;
			case Report:
				headerText.setText(getString(R.string.label_login_header_post_report));
				break;
			default:
				headerText.setText(getString(R.string.label_login_header_default));
				break;
		}

		userRequest = new UserRequest();
		sessionManager = SessionManager.getInstance();
		errorDescriptor = new ErrorDescriptor(getActivity());

		googleSignInButton.setColorScheme(SignInButton.COLOR_DARK);
		googleSignInButton.setSize(SignInButton.SIZE_STANDARD);
		// Restyle the label of the Google sign-in button
		for (int i = 0; i < googleSignInButton.getChildCount(); i++) {
			View v = googleSignInButton.getChildAt(i);

			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				tv.setTypeface(CustomFontUtils.getTypeFace(getActivity(), Font.IRANSansMobile));
				tv.setText(getString(R.string.label_google_sign_in));
				// Only the first TextView child is restyled; the loop stops there.
				break;
			}
		}

		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (NumberFormatUtil.convertToEnglish(phoneNumberOrEmailEdit.getText()).toString().matches("^[0-9]*$")) {
					// Permission is requested only when READ_SMS and RECEIVE_SMS are both denied;
					// if either one is already granted, the code is sent at once.
					if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
							&& ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {

						// When a rationale is due for both permissions, an explanation dialog
						// appears first and its OK button makes the request; otherwise the system
						// prompt opens directly. Both paths use the request code that
						// onRequestPermissionsResult matches.
						if(FragmentCompat.shouldShowRequestPermissionRationale(SignInFragmentDialog.this, Manifest.permission.READ_SMS) && FragmentCompat.shouldShowRequestPermissionRationale(SignInFragmentDialog.this, Manifest.permission.RECEIVE_SMS)) {
							Log.d("Permission", "shouldShowRequestPermissionRationale : true");
							new AlertDialog.Builder(getActivity())
									.setMessage(getString(R.string.label_read_sms_permission))
									.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											FragmentCompat.requestPermissions(SignInFragmentDialog.this, new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS}, 844);
										}
									}).create().show();
						} else {
							Log.d("Permission", "shouldShowRequestPermissionRationale : false");
							FragmentCompat.requestPermissions(SignInFragmentDialog.this, new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS}, 844);
						}
					} else {
						sendVerificationCode(phoneNumberOrEmailEdit.getText().toString());
					}
				} else {
					sendVerificationCode(phoneNumberOrEmailEdit.getText().toString());
				}
			}
		});

		// requestIdToken with the server client id is what makes account.getIdToken() return a
		// token, which is later passed to userRequest.getToken.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestProfile()
				.requestIdToken(getString(R.string.server_client_id))
				.build();

		// enableAutoManage ties connecting and disconnecting to the activity's lifecycle and sends
		// failures to onConnectionFailed, which does nothing here.
		googleApiClient = new GoogleApiClient.Builder(getActivity())
				.enableAutoManage((FragmentActivity) getActivity(), this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();

		googleSignInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
				// The request code here is the one onActivityResult checks to pick out this
				// result.
				startActivityForResult(signInIntent, 322);

			}
		});

	    return rootView;

	}

	/**
	 * Both branches of the continue click end here, so the argument can be an email as well as
	 * digits. It switches the form into a loading state, then sends the normalized text to
	 * loginOrRegister.
	 */
	private void sendVerificationCode(final String phoneNumber) {

		headerText.setVisibility(View.GONE);
		continueButton.setFarsiText(getString(R.string.label_sending_verification_code));
		// Disabling the button stops a second tap from starting a duplicate request while this one
		// is pending; showFormAgain enables it again.
		continueButton.setEnabled(false);
		googleSignInButton.setVisibility(View.GONE);
		phoneNumberOrEmailEdit.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);

		// The same normalized string goes to the server and to the verification dialog, so both
		// see identical digits.
		final String number = NumberFormatUtil.convertToEnglish(phoneNumber).toString();
		userRequest.loginOrRegister(number,
				new EmptyResponseImpl.OnEmptyResponseListener() {
					@Override
					public void onEmptyResponse() {

						if (isAdded() && isVisible()) {
							// This dialog closes before the verification dialog opens. The new
							// dialog is shown through this fragment's manager under the same tag.
							SignInFragmentDialog.this.dismiss();
							LoginVerificationCodeDialogFragment dialog = LoginVerificationCodeDialogFragment.newInstance(number);
							dialog.show(getFragmentManager(), SIGN_IN_FRAGMENT_TAG);
						}

					}
				},
				new ErrorListenerImpl.CustomErrorListener() {
					@Override
					public void onError(RefinedError error) {

						if (isAdded() && isVisible()) {
							showFormAgain(error);
						}

					}
				});

	}

	/**
	 * Brings the sign-in form back after a failed request and tells why.
	 */
	private void showFormAgain(RefinedError error) {
		// Undoes every visibility change made by sendVerificationCode and by the Google success
		// path, so both loading states share this one recovery step.
		headerText.setVisibility(View.VISIBLE);
		// The label goes back to label_continue even after the Google path, which had set
		// label_signing_in.
		continueButton.setFarsiText(getString(R.string.label_continue));
		continueButton.setEnabled(true);
		googleSignInButton.setVisibility(View.VISIBLE);
		phoneNumberOrEmailEdit.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		Toast.makeText(getActivity(), errorDescriptor.getNetError(error), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			// SMS permission request; continues whether or not it was granted
			case 844: {
				// The field is read again here, so the code goes to whatever the entry holds when
				// the permission prompt closes.
				sendVerificationCode(phoneNumberOrEmailEdit.getText().toString());
				break;
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Result of the Google sign-in activity
		if (requestCode == 322) {

			GoogleSignInResult googleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			Log.d("SIGN_IN", "handleSignInResult:" + googleSignInResult.isSuccess());
			Status status = googleSignInResult.getStatus();
			final GoogleSignInAccount account = googleSignInResult.getSignInAccount();

			// The ID token is read only when the result reports success and the account is
			// non-null.
			if (googleSignInResult.isSuccess() && account != null) {

				// Same loading state as in sendVerificationCode, but the button shows
				// label_signing_in.
				headerText.setVisibility(View.GONE);
				continueButton.setFarsiText(getString(R.string.label_signing_in));
				continueButton.setEnabled(false);
				googleSignInButton.setVisibility(View.GONE);
				phoneNumberOrEmailEdit.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);

				// Two requests run in sequence. syncUserAndDevice is sent only after the bearer
				// token and the Google sign-in method have been stored from getToken's reply, so
				// it runs with the new session in place.
				userRequest.getToken(account.getIdToken(),
                        new Response.Listener<BearerToken>() {
                            @Override
                            public void onResponse(BearerToken bearerToken) {

								if (isAdded() && isVisible()) {
									sessionManager.setBearerToken(bearerToken.getAccess_token());
									sessionManager.setSignInMethod(SignInMethod.Google);
									userRequest.syncUserAndDevice(sessionManager.getDeviceId(), DeviceInfo.getDeviceInfo(),
											new Response.Listener<UserLoginReturn>() {
												@Override
												public void onResponse(UserLoginReturn userLoginReturn) {

													// The profile is saved to SessionManager before the
													// visibility check below, so the session is filled
													// in even if the dialog has already closed.
													sessionManager.setUserId(userLoginReturn.getUserId());
													sessionManager.setUsername(userLoginReturn.getUsername());
													sessionManager.setEmail(userLoginReturn.getEmail());
													sessionManager.setPhoneNumber(userLoginReturn.getPhoneNumber());
													sessionManager.setProfilePicture(userLoginReturn.getProfilePictureUrl());

													// A null username means the account has none yet, so
													// this dialog closes and SetUsernameFragment opens
													// to ask for one; a dialog already closed does neither.
													if (!isAdded() || !isVisible())
														return;
													if (userLoginReturn.getUsername() == null) {
														dismiss();
														SetUsernameFragment setUsernameFragment = new SetUsernameFragment();
														// SetUsernameFragment is shown through this
														// fragment's manager after the dismiss; on its own
														// success it dismisses with RESULT_OK.
														setUsernameFragment.show(getFragmentManager(), SetUsernameFragment.SET_USERNAME_FRAGMENT_TAG);
													} else {
														// Result code for a successful sign-in
														dismiss(RESULT_OK);
													}

												}
											},
											new ErrorListenerImpl.CustomErrorListener() {
												@Override
												public void onError(RefinedError error) {

													if (isAdded() && isVisible()) {
														showFormAgain(error);
													}

												}
											});
								}
                            }
                        }, new ErrorListenerImpl.CustomErrorListener() {
                            @Override
                            public void onError(RefinedError error) {

								// When fetching the token fails, the form is restored so the user
								// can try again.
								if (isAdded() && isVisible()) {
									showFormAgain(error);
								}

							}
                        });

			} else {

				// For a failed or cancelled Google sign-in, each status code maps to a toast. The
				// form stays as it is, since it was hidden only in the success branch.
				switch (status.getStatusCode()) {
					case CommonStatusCodes.SIGN_IN_REQUIRED:
						Toast.makeText(getActivity(), getString(R.string.error_no_google_account), Toast.LENGTH_LONG).show();
						break;
					case CommonStatusCodes.INVALID_ACCOUNT:
					case CommonStatusCodes.RESOLUTION_REQUIRED:
					case CommonStatusCodes.DEVELOPER_ERROR:
					case 18: // CommonStatusCodes.DEAD_CLIENT, which the served Play services no longer name
						Toast.makeText(getActivity(), getString(R.string.error_google_account_issue), Toast.LENGTH_LONG).show();
						break;
					case CommonStatusCodes.NETWORK_ERROR:
						// Play services network and timeout failures reuse the app's own network
						// messages by wrapping an HttpStatus in a RefinedError.
						Toast.makeText(getActivity(), errorDescriptor.getNetError(new RefinedError(HttpStatus.NoConnection)), Toast.LENGTH_LONG).show();
						break;
					case CommonStatusCodes.TIMEOUT:
						Toast.makeText(getActivity(), errorDescriptor.getNetError(new RefinedError(HttpStatus.RequestTimeout)), Toast.LENGTH_LONG).show();
						break;
					// Every code not listed above, such as a cancelled account picker, gets the
					// "account not selected" message.
					default:
						Toast.makeText(getActivity(), getString(R.string.error_google_account_not_selected), Toast.LENGTH_LONG).show();
						break;
				}

			}

		}

	}

	/**
	 * Connection failures are ignored; sign-in problems are read instead from the status in
	 * onActivityResult.
	 */
	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// enableAutoManage lets an activity manage only one client per id, so stopping it here
		// lets a later instance of this dialog register its own client on the same activity.
		googleApiClient.stopAutoManage((FragmentActivity) getActivity());
		googleApiClient.disconnect();
	}

	@Override
	public void onResume() {

		// Runs after the dialog is showing, so its width fills the screen while its height wraps
		// the content.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		super.onResume();

	}

}
