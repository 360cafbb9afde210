/*
 * Shows an error text in an alert with a fixed title and an OK button that only closes it. The
 * message travels in the fragment arguments, so a fragment the system recreates still has it. The
 * tag passed to showDialog is how callers and tests find the dialog.
 */
package de.obretia.getsmart.base.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class ErrorDialogFragment extends DialogFragment {

    private static final String ARGS_MESSAGE = "de.obretia.getmobile.ARGS_MESSAGE";

    public static void showDialog(SherlockFragmentActivity activity, String message, String tag) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_MESSAGE, message);
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setTitle("Fehler");
        ab.setMessage(getArguments().getString(ARGS_MESSAGE));
        ab.setPositiveButton("OK", null);
        return ab.create();
    }
}
