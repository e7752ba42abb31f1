package com.mellevel.yafa.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;

/**
 * class for dialog fragment that have callback</br></br>
 * <p/>
 * <b>Note:</b> Parent activity of fragment must implement {@link FragmentDialogCallBack}</br>
 * interface.
 *
 * @see FragmentDialogCallBack
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Result codes delivered to FragmentDialogCallBack.onDismiss; each must have a distinct value.
     */
    public static final int RESULT_OK = 310;
    public static final int RESULT_CANCEL = 21;
    public static final int RESULT_ERROR = 548;

    private FragmentDialogCallBack callBack;
    /**
     * Defaults to cancel, so dismissing by back press or outside touch reports RESULT_CANCEL.
     */
    private int resultCode=RESULT_CANCEL;

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        try {
            // Binding happens at attach time, so callBack is set before any dismiss can occur.
            callBack = (FragmentDialogCallBack) activity;
        } catch (ClassCastException e) {
            //The parent activity does not implement the necessary listener. Throw an exception.
            throw new ClassCastException(activity.toString()
                    + " must implement fragmentDialogCallBack");
        }
    }
    /**
     * This runs on every dismissal, so the activity always receives the tag and the last result
     * code.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        //Call the activity's callback method when the dialog window is dismissed.
        callBack.onDismiss(getTag(),resultCode);
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * this method will change the field {@link #resultCode} then dismiss the dialog fragment
     *
     * @param result status of the dialog.
     */
    public void dismiss(int result){
        // Set the code before dismissing, because onDismiss reads it.
        setResultCode(result);
        super.dismiss();
    }
}
