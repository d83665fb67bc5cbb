/*
 * Shows an alert whose message comes from the fragment arguments, so the message survives
 * recreation. Cancel only dismisses. The listeners live only in fields, so a recreated dialog has
 * none until they are set again.
 */
package com.veldaren.rocketl.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/** Asks to confirm a setting change; OK calls both listeners that are set. */
public class SettingsDialogFragment extends DialogFragment {

    public interface ConfirmationButtonClickListener {
        void clickConfirmation();
    }

    public interface DialogButtonClickListener {
        void clickPositive();
    }

    private ConfirmationButtonClickListener confirmationListener;
    private DialogButtonClickListener dialogListener;

    /**
     * Use this rather than the constructor: onCreateDialog reads the message with
     * requireArguments, which throws if no arguments were set.
     */
    public static SettingsDialogFragment newInstance(String message) {
        SettingsDialogFragment fragment = new SettingsDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    public void setConfirmationButtonClickListener(ConfirmationButtonClickListener listener) {
        confirmationListener = listener;
    }

    public void setDialogButtonClickListener(DialogButtonClickListener listener) {
        dialogListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cancel passes a null listener, so it only closes the dialog.
        return new AlertDialog.Builder(requireContext())
                .setMessage(requireArguments().getString("message"))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For callers that set both listeners, the confirmation listener runs
                        // before the dialog listener.
                        if (confirmationListener != null) confirmationListener.clickConfirmation();
                        if (dialogListener != null) dialogListener.clickPositive();
                    }
                })
                .create();
    }
}
