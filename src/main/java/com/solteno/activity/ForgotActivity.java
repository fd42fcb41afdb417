/*
 * Sends a password-reset request for an entered email and reports the outcome in dialogs.
 * submitpass checks the email format and network state. It then sends a ResetPassword message
 * carrying the device language through SendMessageTask and shows a loading overlay. onResponse
 * hides the overlay and picks a dialog from the reset status. On success, closing the dialog
 * returns an OK result with a reset flag and finishes.
 */
package com.solteno.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solteno.ConnectionDetector;
import com.solteno.SendMessageTask;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.requests.ResetPassword;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.ResetPasswordResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.galdavex.netcab.R;

import java.util.Locale;

public class ForgotActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {

    EditText editText;
    LinearLayout llForgotPasswordLayout;
    /**
     * Built during field initialization with this activity as context; each dialog object is
     * reused for every message.
     */
    HapticDialog hapticDialog = new HapticDialog(this);
    LoadingDialog loadingDialog = new LoadingDialog(this);

    private EditText etEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        llForgotPasswordLayout = (LinearLayout) findViewById(R.id.llForgotPasswordLayout);
        // Calls hideSystemUIWithDelay on every global layout pass of this layout, not just once.
        llForgotPasswordLayout.getViewTreeObserver().addOnGlobalLayoutListener( () -> hideSystemUIWithDelay());

        etEmail = (EditText) findViewById(R.id.changeetEmail);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Validates email edit text field for change Password page.
     *
     * @return True if the field was a valid email.
     */
    private boolean validateForm() {
        // The whole text must match the platform email pattern, so empty text fails, and so does
        // text with surrounding spaces.
        return Patterns.EMAIL_ADDRESS.matcher(etEmail.getText()).matches();
    }

    /**
     * Shows an error dialog for an invalid form.
     */
    private void showDialog() {
        hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_register_second_message),
                HapticDialog.HapticDialogButtonType.Close, (response, dialogType, object) -> {

                }, HapticDialog.HapticDialogType.DoNothing);
    }

    /**
     * When button submit is pressed.
     *
     * @param v The active view.
     */
    public void submitpass(View v) {

        boolean validForm = validateForm();

        if (validForm) {
            ConnectionDetector con = new ConnectionDetector(getApplicationContext());
            Boolean connected = con.isConnectingToInternet();

            if (connected) {

                // Three-letter ISO 639 code of the default locale, e.g. "eng" for English, sent
                // along with the email.
                String iso3Language = Locale.getDefault().getISO3Language();
                SendMessageTask task = new SendMessageTask(this, getApplicationContext());

                ResetPassword resetPassword = new ResetPassword();
                resetPassword
                        .setEmail(etEmail.getText().toString())
                        .setIso3Language(iso3Language);

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resetPassword);
                // Shown after the task starts; onResponse hides it before any other step.
                loadingDialog.showLoading("", llForgotPasswordLayout);


            } else {

                // ALERT DIALOG.
                showAlertDialog("No Internet Connection", "You don't have internet connection.");

            }
        } else {
            // invalid form
            showDialog();
        }
    }

    public void showAlertDialog(String title, String message) {
        hapticDialog.showHapticDialog(title, message, HapticDialog.HapticDialogButtonType.Close, (response, dialogType, object) -> {

        }, HapticDialog.HapticDialogType.DoNothing);
    }

    @Override
    public void onResponse(TaxiMessage taxiMessage, TaxiMessageResponse response) {

        loadingDialog.hideLoading();

        // Status 0 is success, and 1 and 2 each pick their own message below. Other statuses, or
        // other response types, fall through to the generic checks.
        if (response instanceof ResetPasswordResponse && ((ResetPasswordResponse) response).getResetStatus() == 0) {
                //set activity result and return to login activity.
                final Intent i = new Intent(getApplicationContext(), ActivityLogin.class);

                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.resetpasswordmsg1),
                        HapticDialog.HapticDialogButtonType.Close, (response1, dialogType, object) -> {

                            // Runs only when the user closes the dialog. The result carries
                            // resetpwd = "true" in its extras and is returned to the caller on
                            // finish.
                            Bundle extras = new Bundle();
                            extras.putString("resetpwd", "true");
                            i.putExtras(extras);
                            setResult(Activity.RESULT_OK, i);
                            finish();

                        }, HapticDialog.HapticDialogType.DoNothing);
            } else if (response instanceof ResetPasswordResponse && ((ResetPasswordResponse) response).getResetStatus() == 1) {

                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.resetpasswordmsg2),
                        HapticDialog.HapticDialogButtonType.Close, (response1, dialogType, object) -> {

                        }, HapticDialog.HapticDialogType.DoNothing);


            } else if (response instanceof ResetPasswordResponse && ((ResetPasswordResponse) response).getResetStatus() == 2) {
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.resetpasswordmsg3),
                        HapticDialog.HapticDialogButtonType.Close, (response1, dialogType, object) -> {

                        }, HapticDialog.HapticDialogType.DoNothing);


            } else if (response.getResponse() == 1) {

                // Reached only when the response is not a reset status of 0, 1 or 2 and
                // getResponse() is 1. Any remaining case gets the general error message below.
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_connectivity_error),
                        HapticDialog.HapticDialogButtonType.Close, (response1, dialogType, object) -> {

                        }, HapticDialog.HapticDialogType.DoNothing);


            } else {
                // showing dialog
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_error_message),
                        HapticDialog.HapticDialogButtonType.Close, (response1, dialogType, object) -> {

                        }, HapticDialog.HapticDialogType.DoNothing);
            }
    }
}
