/*
 * Lets a user ask for the validation email to be sent again. submit checks the address format and
 * connectivity, then sends a ResendValidation request with the address and the default locale's
 * three-letter language code. onResponse maps the returned validation status to a dialog. Status 0
 * finishes the screen with RESULT_OK when the dialog is closed, status 1 shows a message, and
 * status 2 shows a message and also sets it as the email field's error. Other responses show a
 * connectivity or general error depending on the response code. A malformed address is reported by
 * both a dialog and a field error.
 */
package com.solteno.activity;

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
import com.solteno.customui.EditTextError;
import com.solteno.dialogs.HapticDialog;
import com.solteno.requests.ResendValidation;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.ResendValidationResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AppSettings;
import com.galdavex.netcab.R;

import java.util.Locale;

public class ResendValidationActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {

    LinearLayout llResendValidationLayout;

    private EditText etEmail;

    EditText editText;

    /**
     * Built during field initialisation with this activity as context, so it exists before
     * onCreate. Every dialog in this class goes through it.
     */
    HapticDialog hapticDialog = new HapticDialog(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resend_validation);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        llResendValidationLayout = findViewById(R.id.llResendValidationLayout);


        etEmail = findViewById(R.id.changeetEmail);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    private boolean validateForm() {
        // Matches the whole text against Android's email pattern; empty text does not match.
        return Patterns.EMAIL_ADDRESS.matcher(etEmail.getText()).matches();
    }

    private void showDialog() {

        // The Close action does nothing, and the boolean result is kept for the field error below.
        boolean showPopup = hapticDialog.showHapticDialog(this.getResources().getString(R.string.dialog_title),
                this.getResources().getString(R.string.dialog_register_second_message), HapticDialog.HapticDialogButtonType.Close,
                (response, dialogType, extraObject) -> {
                },
                HapticDialog.HapticDialogType.DoNothing);

        // In Ekstra mode the layout's changeetEmail view must be an EditTextError, or this cast
        // throws ClassCastException. The dialog's return value is handed to the field error.
        if (AppSettings.getEnableEkstraMode() == true) {
            ((EditTextError)etEmail).setError(this.getResources().getString(R.string.dialog_register_second_message), showPopup);
        }
        else {
            // Outside Ekstra mode, the standard EditText error is used and the dialog result is
            // not needed.
            etEmail.setError(this.getResources().getString(R.string.dialog_register_second_message));
        }
    }

    public void submit(View view) {

        if (validateForm() == true) {

            ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
            // Checked before sending, so an offline user gets a dialog instead of a request.
            Boolean isInternetPresent = cd.isConnectingToInternet();
            if (isInternetPresent) {

                // ISO 639-2 three-letter code of the default locale, for example "eng" for
                // English, sent along with the address.
                String iso3Language = Locale.getDefault().getISO3Language();

                // This activity is the response listener, so the outcome arrives in onResponse.
                SendMessageTask sTask = new SendMessageTask(this, getApplicationContext());

                ResendValidation resendValidation = new ResendValidation();

                resendValidation.setEmail(etEmail.getText().toString());
                resendValidation.setIso3Language(iso3Language);

                sTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resendValidation);
            }
            else {
                // The same connectivity error string is used for both the title and the message.
                showAlertDialog(getResources().getString(R.string.dialog_connectivity_error), getResources().getString(R.string.dialog_connectivity_error));
            }

        }
        else {
            showDialog();
        }
    }

    public void showAlertDialog(String title, String message) {


        hapticDialog.showHapticDialog(title, message, HapticDialog.HapticDialogButtonType.Close,
                (response, dialogType, extraObject) -> {
                },
                HapticDialog.HapticDialogType.DoNothing);

    }

    @Override
    public void onResponse(TaxiMessage pRequest, TaxiMessageResponse pResponse) {

        // Each branch repeats the type check. Only status values 0, 1 and 2 of a
        // ResendValidationResponse get their own message.
        if (pResponse instanceof ResendValidationResponse && ((ResendValidationResponse) pResponse).getValidationStatus() == 0) {

            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.resendValidationMsg1), HapticDialog.HapticDialogButtonType.Close,
                    (response, dialogType, extraObject) -> {
                        // Only status 0 finishes the screen on dismissal, returning RESULT_OK and
                        // an intent that targets ActivityLogin to the caller.
                        setResult(RESULT_OK, new Intent(getApplicationContext(), ActivityLogin.class));
                        finish();
                    },
                    HapticDialog.HapticDialogType.DoNothing);

        } else if (pResponse instanceof ResendValidationResponse && ((ResendValidationResponse) pResponse).getValidationStatus() == 1) {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.resendValidationMsg2), HapticDialog.HapticDialogButtonType.Close,
                    (response, dialogType, extraObject) -> {
                    },
                    HapticDialog.HapticDialogType.DoNothing);

        } else if (pResponse instanceof ResendValidationResponse && ((ResendValidationResponse) pResponse).getValidationStatus() == 2) {
            // Status 2 shows the resetpasswordmsg3 string and, like a failed format check, also
            // puts it on the email field.
            boolean showPopup = hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.resetpasswordmsg3), HapticDialog.HapticDialogButtonType.Close,
                    (response, dialogType, extraObject) -> {
                    },
                    HapticDialog.HapticDialogType.DoNothing);
            if (AppSettings.getEnableEkstraMode() == true) {
                ((EditTextError)etEmail).setError(this.getResources().getString(R.string.resetpasswordmsg3), showPopup);
            }
            else {
                etEmail.setError(this.getResources().getString(R.string.resetpasswordmsg3));
            }
        }
        else if (pResponse.getResponse() == 1) {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_connectivity_error), HapticDialog.HapticDialogButtonType.Close,
                    (response, dialogType, extraObject) -> {
                    },
                    HapticDialog.HapticDialogType.DoNothing);
        }
        else {
            // Every remaining case shows the general error message.
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_error_message), HapticDialog.HapticDialogButtonType.Close,
                    (response, dialogType, extraObject) -> {
                    },
                    HapticDialog.HapticDialogType.DoNothing);
        }
    }
}
