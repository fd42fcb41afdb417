package com.solteno.dialogs;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.galdavex.netcab.R;

/**
 * Wraps an AlertDialog with one of three button layouts. It reports the pressed button, the dialog
 * type and an optional extra object to the listener.
 */
public class HapticDialog {
    private Activity activity;
    /**
     * Set while this instance's dialog is open: further show calls on it are ignored.
     */
    private boolean alertOn = false;
    private AlertDialog dialog;

    public enum HapticDialogResponse {
        Yes,
        No,
        Neutral
    }

    public enum HapticDialogButtonType {
        YesNo,
        Close,
        Confirm
    }

    public enum HapticDialogType {
        Login,
        DoNothing,
        CancelTaxi,
        OrderCancelled,
        RemoveFrameMapView,
        DidntGetTaxi,
        CloseApp, OrderOnSelectedRide, ConfirmDifferentLocation, ConfirmPrice
    }

    public interface HapticDialogResultListener {
        void onButtonPressed(HapticDialogResponse response, HapticDialogType dialogType, Object extraObject);
    }

    public HapticDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Always returns false, whether or not a dialog was shown.
     */
    public boolean showHapticDialog(String title, String message,
                                    HapticDialogButtonType buttonType, HapticDialogResultListener listener, HapticDialogType dialogType, Object extraObject) {
        showHapticDialogFinal(title, message, buttonType, listener, dialogType, extraObject);
        return false;
    }

    public boolean showHapticDialog(String title, String message,
                                    HapticDialogButtonType buttonType, HapticDialogResultListener listener, HapticDialogType dialogType) {
        showHapticDialogFinal(title, message, buttonType, listener, dialogType, null);
        return false;
    }

    private void showHapticDialogFinal(String title, String message, HapticDialogButtonType buttonType, HapticDialogResultListener listener, HapticDialogType dialogType, Object extraObject) {

        // A dialog requested while this one's is open is dropped, not queued; so is one for a screen
        // already left (a late reply's), which could not show and would leave alertOn set.
        if (!alertOn && !activity.isFinishing()) {
            alertOn = true;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
            builder.setTitle(title).setMessage(message);

            //This dialog will not have a cancel callback, so back must not dismiss it (alertOn would stay set)
            builder.setCancelable(false);

            //if yes/no type button, init yes/no listeners
            switch (buttonType) {
                case YesNo:
                    // alertOn is reset before the listener runs, so the listener can open the next
                    // dialog.
                    builder.setPositiveButton(R.string.myyes, (dialog, which) -> {
                                alertOn = false;
                                listener.onButtonPressed(HapticDialogResponse.Yes, dialogType, extraObject);
                            })
                            .setNegativeButton(R.string.myno, (dialog, which) -> {
                                alertOn = false;
                                listener.onButtonPressed(HapticDialogResponse.No, dialogType, extraObject);
                            });

                    break;

                case Confirm:
                    builder.setNeutralButton(R.string.done, (dialog, which) -> {
                        alertOn = false;
                        listener.onButtonPressed(HapticDialogResponse.Neutral, dialogType, extraObject);
                    });
                    break;

                case Close:
                    builder.setNeutralButton(R.string.close, (dialog, which) -> {
                        alertOn = false;
                        listener.onButtonPressed(HapticDialogResponse.Neutral, dialogType, extraObject);
                    });
                    break;
                default:
                    break;
            }

            dialog = builder.create();
            dialog.show();

        }
    }


    /**
     * Dismisses this instance's open dialog without running a button's listener.
     */
    public void hideHapticDialog() {
        if (alertOn) {
            if (dialog != null) {
                dialog.dismiss();
                alertOn = false;
            }
        }
    }
}
