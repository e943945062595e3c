/*
 * Shows a one-button alert whose message and button label come from the argument bundle that
 * getInstance sets. The listener is kept in a field and passed straight to the button. When the
 * listener is null, a click only closes the dialog.
 */
package com.solrero.orphek.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A message with one button. The bundle gives message and btn_positive; the listener may be null.
 */
public class MessageDialogFragment extends DialogFragment {
    private DialogInterface.OnClickListener mPositiveListener;

    public static MessageDialogFragment getInstance(Bundle bundle, DialogInterface.OnClickListener positiveListener) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setArguments(bundle);
        fragment.mPositiveListener = positiveListener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(getArguments().getString("btn_positive"), mPositiveListener)
                .create();
    }
}
