/*
 * A support-library DialogFragment with one text field, configured entirely by its argument bundle
 * and answering through a callback. Build it with getInstance, which stores the bundle as the
 * arguments and keeps the callback in a plain field. onCreateDialog reads the title, message and
 * button labels from the bundle. It hands the live EditText to the callback, so the callback reads
 * and checks the text itself.
 */
package com.solrero.orphek.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;

/**
 * A dialog with one text field. The bundle gives title, description, btn_positive, btn_negative
 * and message_type (2 = number input); the buttons go to the callback.
 */
public class InputDialogFragment extends DialogFragment {

    public interface InputDialogFragmentCallback {
        void onClickPositiveButton(InputDialogFragment fragment, DialogInterface dialog, EditText editText, int id);

        void onClickNegativeButton(InputDialogFragment fragment, DialogInterface dialog, EditText editText, int id);
    }

    /**
     * Set only by getInstance. A fragment built any other way has no callback.
     */
    private InputDialogFragmentCallback mCallback;

    public static InputDialogFragment getInstance(Bundle bundle, InputDialogFragmentCallback callback) {
        InputDialogFragment fragment = new InputDialogFragment();
        fragment.setArguments(bundle);
        fragment.mCallback = callback;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        final EditText editText = new EditText(getActivity());
        // A missing key reads as 0, so only an explicit message_type of 2 switches the keyboard to
        // digits. Any other value keeps plain text input.
        if (bundle.getInt("message_type") == 2) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(bundle.getString("title"))
                .setMessage(bundle.getString("description"))
                .setView(editText)
                .setPositiveButton(bundle.getString("btn_positive"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog, the field and the button id all go to the callback, so it
                        // can read the text and act on it without keeping its own references.
                        mCallback.onClickPositiveButton(InputDialogFragment.this, dialog, editText, id);
                    }
                })
                .setNegativeButton(bundle.getString("btn_negative"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mCallback.onClickNegativeButton(InputDialogFragment.this, dialog, editText, id);
                    }
                })
                .create();
    }
}
