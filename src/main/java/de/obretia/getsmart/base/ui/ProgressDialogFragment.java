/*
 * Shows a spinning progress dialog under a tag and removes it again by that tag. The message is
 * stored as a string resource id in the arguments and turned into text only when the dialog is
 * built.
 */
package de.obretia.getsmart.base.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class ProgressDialogFragment extends DialogFragment {

    private static final String ARGS_MESSAGE = "de.obretia.getmobile.ARGS_MESSAGE";

    public static void showDialog(SherlockFragmentActivity activity, int messageRes, String tag) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_MESSAGE, messageRes);
        fragment.setArguments(args);
        // Back and touches outside cannot close it; only dismissDialog or dismiss removes it.
        fragment.setCancelable(false);
        fragment.show(activity.getSupportFragmentManager(), tag);
    }

    public static void dismissDialog(SherlockFragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Does nothing when no fragment has the tag, so a second call is harmless; the fragment
        // under the tag must be a DialogFragment.
        if (fragment != null)
            ((DialogFragment) fragment).dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setIndeterminate(true);
        pd.setMessage(getString(getArguments().getInt(ARGS_MESSAGE)));
        return pd;
    }
}
