/*
 * Changes the user's password. The "settingtopassword" extra gates the whole action.
 * onUpdateUserClick checks the typed old password against the stored one and needs a non-empty new
 * password that matches its repeat. It then sends an UpdateUserStatus message that resends the
 * stored profile together with the new password. onResponse turns the returned status into a
 * dialog message. On success it saves the new password in Settings and, once the dialog is
 * confirmed, finishes with RESULT_OK.
 */
package com.solteno.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.customui.EditTextError;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.requests.TaxiMessage;
import com.solteno.requests.UpdateUserStatus;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.responses.UpdateUserStatusResponse;
import com.solteno.util.AppSettings;
import com.galdavex.netcab.R;

import java.util.Locale;

public class ActivityPassword extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {

    LinearLayout llPasswordChangeLayout = null;
    HapticDialog hapticDialog = new HapticDialog(this);
    LoadingDialog loadingDialog = new LoadingDialog(this);
    EditText v;
    /**
     * Read once in onCreate. When false, every update click only shows the login notice dialog.
     */
    private Boolean loginBoolForSetting;
    private EditText oPass;
    private EditText nPass;
    private EditText rPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setting je true ako se moze otici na edit
        final Bundle extras = getIntent().getExtras();
        // getBoolean gives false when the key is absent, so a caller that omits the extra gets the
        // login notice on each click.
        loginBoolForSetting = extras.getBoolean("settingtopassword");

        setContentView(R.layout.password_change);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        llPasswordChangeLayout = (LinearLayout) findViewById(R.id.llPasswordChangeLayout);
        // Re-applies the base class's hideSystemUIWithDelay on every layout pass, for example when
        // the soft keyboard opens or closes.
        llPasswordChangeLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> hideSystemUIWithDelay());

        this.oPass = (EditText)findViewById(R.id.currentpassedittext);
        this.nPass = (EditText)findViewById(R.id.newpassedittext);
        this.rPass = (EditText)findViewById(R.id.reppassedittext);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    public void onUpdateUserClick(final View view){

        // All three fields are read at click time, so the checks below always see the current
        // text.
        final String oldPass = oPass.getEditableText().toString();
        final String newPass = nPass.getEditableText().toString();
        final String reppass = rPass.getEditableText().toString();
        final Settings settings = Settings.getInstance(this);

        if(loginBoolForSetting) {
            if (settings.getPassword().equals(oldPass)) { //klickne na button update i stari password mu je validan nastavlja se dalje

                // An empty new password falls through with no dialog and no field error, so the
                // click does nothing.
                if (newPass.length() > 0) {
                    if (newPass.equals(reppass)) { //provjera ponavljanja samog passworda
                        SendMessageTask sendMessageTask = new SendMessageTask(this, this.getApplicationContext());
                        // Three-letter ISO 639 code of the device locale, such as "eng", sent so
                        // the server knows the user's language.
                        String language = Locale.getDefault().getISO3Language();

                        UpdateUserStatus updateUserMessage = new UpdateUserStatus();
                        // Name, surname, phone and email come unchanged from Settings, and old and
                        // new email are the same, so only the password changes.
                        updateUserMessage.setOldEmail(settings.getEmail())
                                .setOldPassword(oldPass)
                                .setName(settings.getName())
                                .setSurname(settings.getSurname())
                                .setPhone(settings.getMobile())
                                .setNewEmail(settings.getEmail())
                                .setNewPassword(newPass)
                                .setIso3Language(language);
                        // The reply arrives in onResponse because this activity was passed as the
                        // listener.
                        sendMessageTask.execute(updateUserMessage);

                        // Shown after the task starts. onResponse hides it first, whatever the
                        // outcome.
                        loadingDialog.showLoading("", llPasswordChangeLayout);

                    } else {
                        boolean showPopup = hapticDialog.showHapticDialog(this.getResources().getString(R.string.pnotifytitle), this.getResources().getString(R.string.pnotify), HapticDialog.HapticDialogButtonType.Confirm, (button, clickedButton, checkboxStatus) -> {
                        }, HapticDialog.HapticDialogType.DoNothing);
                        // In Ekstra mode the field is cast to EditTextError, which also takes the
                        // colour flag returned by the dialog. The cast needs the layout to use
                        // EditTextError when that mode is on.
                        if (AppSettings.getEnableEkstraMode()) {
                            ((EditTextError) rPass).setError(this.getResources().getString(R.string.pnotify), showPopup);
                        } else {
                            rPass.setError(this.getResources().getString(R.string.pnotify));
                        }
                    }
                }
            } else {
                // The old password did not match the stored one. The error goes on the
                // old-password field, in the same way as the mismatch case above.
                boolean showPopup = hapticDialog.showHapticDialog(this.getResources().getString(R.string.pnotifytitle), this.getResources().getString(R.string.onotify), HapticDialog.HapticDialogButtonType.Confirm, (button, clickedButton, checkboxStatus) -> {
                }, HapticDialog.HapticDialogType.DoNothing);
                if (AppSettings.getEnableEkstraMode()) {
                    ((EditTextError) oPass).setError(this.getResources().getString(R.string.onotify), showPopup);
                } else {
                    oPass.setError(this.getResources().getString(R.string.onotify));
                }
            }
        }else{
            // This path has no field to mark, so only the dialog is shown.
            hapticDialog.showHapticDialog(this.getResources().getString(R.string.enotifytitle),this.getResources().getString(R.string.enotifylogin),HapticDialog.HapticDialogButtonType.Confirm, (button, clickedButton, checkboxStatus) -> {},HapticDialog.HapticDialogType.DoNothing);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK){
            // finish() runs before super.onKeyDown, so the default back handling follows on an
            // activity that is already finishing.
            onBPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onBPressed(){

        finish();
    }

    @Override
    public void onResponse(final TaxiMessage message, TaxiMessageResponse response) {
        // Hidden before the reply is examined, so a failed or unknown reply still clears the
        // dialog.
        loadingDialog.hideLoading();

        boolean finishActivity = false;
        String dialogMessage;
        // Status 0 counts as success. Statuses 1 and 2 each map to their own message string, and
        // any other status falls to the generic branch below.
        if (response instanceof UpdateUserStatusResponse && ((UpdateUserStatusResponse)response).getUserStatus() == 0) {

               dialogMessage = this.getResources().getString(R.string.tresponce);
               // The saved value is read from the field now, not taken from the message that was
               // sent, so it matches only if the field was left untouched while waiting.
               Settings.getInstance(this).setPassword(nPass.getEditableText().toString());
               finishActivity = true;
        } else if (response instanceof UpdateUserStatusResponse && ((UpdateUserStatusResponse)response).getUserStatus() == 1) {

               dialogMessage = this.getResources().getString(R.string.tresponce1);
        } else if (response instanceof UpdateUserStatusResponse && ((UpdateUserStatusResponse)response).getUserStatus() == 2) {

               dialogMessage = this.getResources().getString(R.string.tresponce2);
        } else {
            // A null reply, or any reply whose response code is not 1, shows the generic error. A
            // code of 1 shows the connectivity message, for example a non-UpdateUserStatusResponse
            // reply with code 1.
            if (response == null || response.getResponse() != 1) {
                dialogMessage = this.getResources().getString(R.string.dialog_error_message);
            } else {
                dialogMessage = this.getResources().getString(R.string.dialog_connectivity_error);
            }
        }

        // The dialog callback needs an effectively final copy of the flag.
        final boolean localFinishActivity = finishActivity;

        hapticDialog.showHapticDialog(this.getResources().getString(R.string.dialog_title),
                dialogMessage,
                HapticDialog.HapticDialogButtonType.Confirm, (button, actionType, checkboxStatus) -> {
                    // Only the success path closes the screen. After an error the user stays on
                    // the form to try again.
                    if (localFinishActivity) {
                        setResult(Activity.RESULT_OK, new Intent());
                        finish();
                    }
                }, HapticDialog.HapticDialogType.DoNothing);
    }
}
