package com.mellevel.yafa.fragment;

/**
 * interface for fragment dialog callback
 *
 */
public interface FragmentDialogCallBack {

    /**
     * tag is the dialog fragment's tag; result is one of the BaseDialogFragment RESULT_ codes.
     */
    void onDismiss(String tag,int result);

}
