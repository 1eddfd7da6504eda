/*
 * Shows dialog fragments for any subclass, at most one per tag in the host activity's fragment
 * manager.
 */
package com.renvato.app.fragment.base;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public abstract class BaseFragment extends Fragment {

    private static final String DIALOG_TAG_ALERT = "DIALOG_TAG_ALERT";

    /**
     * Dialogs without their own tag share one alert tag, so a second alert is dropped while the
     * first is present.
     */
    public void showDialogFragment(DialogFragment dialog) {
        showDialogFragment(dialog, DIALOG_TAG_ALERT);
    }

    public void showDialogFragment(DialogFragment dialog, String tag) {
        // With no activity, or one that is finishing, the dialog is not shown.
        if (getActivity() != null && !getActivity().isFinishing()) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment prev = fragmentManager.findFragmentByTag(tag);
            // A fragment already registered under the tag blocks the new dialog entirely, and the
            // caller gets no signal.
            if (prev == null) {
                dialog.show(fragmentManager, tag);
                fragmentTransaction.commit();
                // Added at once, so a second call with this tag finds it.
                fragmentManager.executePendingTransactions();
            }
        }
    }
}
