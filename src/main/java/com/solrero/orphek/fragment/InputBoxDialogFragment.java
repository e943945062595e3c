/*
 * A platform DialogFragment that asks for one line of text and reports the answer to its host
 * activity. Call updateDialog before the dialog is shown, because onCreateDialog reads the title
 * and the starting text from the fields it sets. Both buttons cast the activity to
 * InputBoxDialogListener, so the host activity must implement that interface or a click throws
 * ClassCastException.
 */
package com.solrero.orphek.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.solrero.orphek.R;

/**
 * A dialog with a title and one text field. OK and Cancel go to the activity, which implements
 * InputBoxDialogListener.
 */
public class InputBoxDialogFragment extends DialogFragment {

    public interface InputBoxDialogListener {
        void onDialogPositiveClick(DialogFragment dialog, String inputTxt);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    private String mType;
    private String mTitle;
    private String mText;

    /** Sets what the dialog shows: its kind, title and the text the field starts with. */
    public void updateDialog(String type, String title, String text) {
        mType = type;
        mTitle = title;
        mText = text;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A new field is built on each onCreateDialog and captured as final, so the OK button
        // reads whatever text is in the field at the moment of the click.
        final EditText editText = new EditText(getActivity());
        editText.setText(mText);
        return new AlertDialog.Builder(getActivity())
                .setTitle(mTitle)
                .setView(editText)
                .setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ((InputBoxDialogListener) getActivity()).onDialogPositiveClick(InputBoxDialogFragment.this, editText.getText().toString());
                    }
                })
                .setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ((InputBoxDialogListener) getActivity()).onDialogNegativeClick(InputBoxDialogFragment.this);
                    }
                })
                .create();
    }
}
