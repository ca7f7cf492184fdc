/*
 * An OK-only alert built from its fragment arguments. Each newInstance stores a title resource and
 * either a message resource or a literal message, and onCreateDialog reads them back each time the
 * dialog is created.
 */
package com.qualeren.qualeren.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Dialog with a title, a message and an OK button. Everything is kept in the arguments, so the
 * dialog survives being recreated.
 */
public class AlertDialogFragment extends DialogFragment {

    private static final String ARG_TITLE_RES = "title_res";
    private static final String ARG_MESSAGE_RES = "message_res";
    private static final String ARG_MESSAGE = "message";

    /**
     * The framework recreates fragments through this no-argument constructor, which is why the
     * data lives in the arguments and not in fields.
     */
    public AlertDialogFragment() {
    }

    public static AlertDialogFragment newInstance(int titleRes, int messageRes) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_RES, titleRes);
        args.putInt(ARG_MESSAGE_RES, messageRes);
        return withArguments(args);
    }

    public static AlertDialogFragment newInstance(int titleRes, String message) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_RES, titleRes);
        args.putString(ARG_MESSAGE, message);
        return withArguments(args);
    }

    private static AlertDialogFragment withArguments(Bundle args) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A literal message wins when present; otherwise the message resource id is resolved.
        // Exactly one of the two must therefore have been stored.
        String message = args.containsKey(ARG_MESSAGE) ? args.getString(ARG_MESSAGE) : getString(args.getInt(ARG_MESSAGE_RES));
        // A null button listener means OK just dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(ARG_TITLE_RES))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
