/*
 * Shows a full-width dialog with no title that asks for a username and sends it to the server
 * through UserRequest.setUsername. The continue click first rejects an entry made only of digits
 * with a toast. Otherwise it starts the request, whose callbacks either store the name in
 * SessionManager and dismiss with RESULT_OK, or show the network error and set RESULT_ERROR. Both
 * callbacks act only while the fragment is still added and visible, since the reply can arrive
 * after the dialog has gone.
 */
package com.mellevel.yafa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.mellevel.yafa.R;
import com.mellevel.yafa.enums.InternalErrorType;
import com.mellevel.yafa.helper.SessionManager;
import com.mellevel.yafa.jsonModel.input.RefinedError;
import com.mellevel.yafa.network.EmptyResponseImpl;
import com.mellevel.yafa.network.ErrorDescriptor;
import com.mellevel.yafa.network.ErrorListenerImpl;
import com.mellevel.yafa.severRequest.UserRequest;
import com.mellevel.yafa.util.NumberFormatUtil;
import com.mellevel.yafa.view.CustomFontButton;
import com.mellevel.yafa.view.CustomFontEditText;

public class SetUsernameFragment extends BaseDialogFragment {

	public static final String SET_USERNAME_FRAGMENT_TAG = "SET_USERNAME_FRAGMENT_TAG";

	private CustomFontEditText editText;
	private CustomFontButton continueButton;
	private UserRequest userRequest;
	private ErrorDescriptor errorDescriptor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_set_username, container, false);

		editText = (CustomFontEditText) rootView.findViewById(R.id.edt_phone_number);
		continueButton = (CustomFontButton) rootView.findViewById(R.id.btn_continue);
		errorDescriptor = new ErrorDescriptor(getActivity());

		// A window feature has to be requested before the dialog's content is set, so this runs in
		// onCreateView. It relies on the fragment being shown as a dialog, since getDialog()
		// returns null otherwise.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		userRequest = new UserRequest();

		continueButton.setOnClickListener(new View.OnClickListener() {
            // The pattern has to match the whole normalized text. For example, "123" is rejected
            // but "12a" goes to the server, and an empty field, which has no digit, also goes to
            // the server. The name sent is the raw field text, not the normalized text tested
            // here.
            @Override
            public void onClick(View view) {

                // A username made only of digits is rejected
                if (NumberFormatUtil.convertToEnglish(editText.getText()).toString().matches("\\d+"))
                    Toast.makeText(getActivity(), errorDescriptor.getAppError(InternalErrorType.InvalidUsername), Toast.LENGTH_LONG).show();
                else
                    userRequest.setUsername(editText.getText().toString(),
							new EmptyResponseImpl.OnEmptyResponseListener() {
								@Override
								public void onEmptyResponse() {
									if (isAdded() && isVisible()) {
										// The name is read from the field again when the reply
										// arrives, so an edit made while the request was pending
										// is what gets stored.
										SessionManager.getInstance().setUsername(editText.getText().toString());
										// Result code for a successful sign-in
										dismiss(RESULT_OK);
									}
								}
							},
							new ErrorListenerImpl.CustomErrorListener() {
								@Override
								public void onError(RefinedError error) {
									if (isAdded() && isVisible()) {
										Toast.makeText(getActivity(), errorDescriptor.getNetError(error), Toast.LENGTH_LONG).show();
										// Unlike the success path, nothing here calls dismiss, so
										// the dialog stays on screen for another attempt and only
										// the result code changes.
										setResultCode(RESULT_ERROR);
									}
								}
							});
			}
		});

		return rootView;

	}

	@Override
	public void onResume() {

		// This runs on every resume, after the dialog is showing, so its width fills the screen
		// while its height follows the content.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		super.onResume();

	}

}
