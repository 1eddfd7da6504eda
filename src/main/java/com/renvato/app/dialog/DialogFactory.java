/*
 * Builds preset AlertDialogFragment setups. The single-button alerts either reuse the dismiss
 * button labelled OK, or add one button with a listener to a non-cancelable dialog. There is also
 * a horizontal yes/no pair and a vertical open-in-browser/share pair, each sharing one listener.
 */
package com.renvato.app.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.renvato.R;

public class DialogFactory {

    public static AlertDialogFragment createSimpleAlertDialogFragment(Context context, int title, int message) {
        // This overload is cancelable with the dismiss button labelled OK, so tapping it cancels
        // the dialog.
        return AlertDialogFragment.newInstance(title, message, R.string.dialog_btn_ok);
    }

    public static AlertDialogFragment createSimpleAlertDialogFragment(Context context, int title) {
        // Passing a message of 0 leaves out the description.
        return AlertDialogFragment.newInstance(title, 0, R.string.dialog_btn_ok);
    }

    public static AlertDialogFragment createSimpleAlertDialogFragment(Context context, String text) {
        return AlertDialogFragment.newInstance(text, null, R.string.dialog_btn_ok);
    }

    public static AlertDialogFragment createSimpleAlertDialogFragment(Context context, int title, int message, int buttonId, int buttonText, DialogInterface.OnClickListener onClickListener) {
        // This dialog is not cancelable. It still shows the dismiss button with the default cancel
        // label, next to the added button, whose listener must dismiss the dialog itself.
        AlertDialogFragment frag = AlertDialogFragment.newInstance(title, message);
        frag.addButton(buttonId, buttonText, onClickListener);
        return frag;
    }

    public static AlertDialogFragment createSimpleAlertDialogFragment(Context context, int title, int message, DialogInterface.OnClickListener onClickListener) {
        // The added button gets the id R.id.btn_ok, which reaches the listener as which.
        return createSimpleAlertDialogFragment(context, title, message, R.id.btn_ok, R.string.dialog_btn_ok, onClickListener);
    }

    public static AlertDialogFragment createSimpleAlertDialogFragment(Context context, String title, String message) {
        return AlertDialogFragment.newInstance(title, message, R.string.dialog_btn_ok);
    }

    public static AlertDialogFragment createSimpleAlertDialogFragment(Context context, String title, String message, int buttonId, int buttonText, DialogInterface.OnClickListener onClickListener) {
        AlertDialogFragment frag = AlertDialogFragment.newInstance(title, message);
        frag.addButton(buttonId, buttonText, onClickListener);
        return frag;
    }

    public static AlertDialogFragment createSimpleAlertDialogFragment(Context context, String title, String message, DialogInterface.OnClickListener onClickListener) {
        return createSimpleAlertDialogFragment(context, title, message, R.id.btn_ok, R.string.dialog_btn_ok, onClickListener);
    }

    public static AlertDialogFragment createSimpleYesNoDialogFragment(Context context, int title, int message, DialogInterface.OnClickListener listener) {
        AlertDialogFragment frag = AlertDialogFragment.newInstance(title, message);
        frag.setOrientation(AlertDialogFragment.ButtonOrientation.HORIZONTAL);
        // The ids BUTTON_POSITIVE and BUTTON_NEGATIVE let the shared listener tell yes from no.
        // Only the no button gets the bordered background.
        frag.addButton(DialogInterface.BUTTON_POSITIVE, R.string.dialog_btn_yes, listener);
        frag.addButton(DialogInterface.BUTTON_NEGATIVE, R.string.dialog_btn_no, R.drawable.btn_border_white, listener);

        return frag;
    }

    public static AlertDialogFragment createOpenExternalOrShare(Context context, DialogInterface.OnClickListener listener) {
        // An empty title hides the title view, so the dialog shows only the two buttons and the
        // dismiss button.
        AlertDialogFragment frag = AlertDialogFragment.newInstance("");
        frag.setOrientation(AlertDialogFragment.ButtonOrientation.VERTICAL);
        frag.addButton(DialogInterface.BUTTON_POSITIVE, R.string.dialog_open_in_browser, listener);
        frag.addButton(DialogInterface.BUTTON_NEGATIVE, R.string.dialog_share, listener);
        return frag;
    }
}
