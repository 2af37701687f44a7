/*
 * Wraps a ProgressDialog showing "Loading..." in a DialogFragment; the back key can cancel it, but
 * a tap outside the dialog does not.
 */
package com.zennetec.auction;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

public class LoadingDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog loadingProgressDialog = new ProgressDialog(getActivity());
        loadingProgressDialog.setMessage("Loading...");
        loadingProgressDialog.setCancelable(true);
        loadingProgressDialog.setCanceledOnTouchOutside(false);
        return loadingProgressDialog;
    }
}
