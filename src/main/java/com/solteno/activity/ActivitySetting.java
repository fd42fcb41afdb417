/*
 * Profile editor: onCreate fills the email, name, surname and phone fields from Settings. The
 * password button saves the current fields to Settings and opens ActivityPassword for a result.
 * The update button checks the phone length and, when the activity was opened with "maintosetting"
 * set, saves the fields and sends an UpdateUserStatus request. onResponse turns the reply into a
 * dialog. oldemail and oldPass are shared across these methods and hold the credentials the server
 * is expected to know.
 */
package com.solteno.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.dialogs.HapticDialog;
import com.solteno.requests.TaxiMessage;
import com.solteno.requests.UpdateUserStatus;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.responses.UpdateUserStatusResponse;
import com.galdavex.netcab.R;

import java.util.Locale;

public class ActivitySetting extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener{
    LinearLayout llSettingLayout;

    /**
     * oldemail is refreshed after a successful update and oldPass after ActivityPassword returns
     * RESULT_OK, so each request sends the latest known pair.
     */
    String name, sName, phn, oldemail, oldPass;
    Button doneBtn;
    private Boolean loginBoolForSetting;
    private EditText etEmail, rName, rSurname,rPhone;

    EditText editText;
    HapticDialog hapticDialog = new HapticDialog(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras. A missing "maintosetting" key reads as false,
        // and then updates are refused with the login dialog.
        loginBoolForSetting = extras.getBoolean("maintosetting");
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        llSettingLayout = (LinearLayout) findViewById(R.id.llSettingLayout);

        llSettingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                hideSystemUIWithDelay();
            }
        });

        etEmail = (EditText) findViewById(R.id.oldEmail);
        rName = (EditText) findViewById(R.id.nameUser);
        rSurname = (EditText) findViewById(R.id.surnameUser);
        rPhone = (EditText) findViewById(R.id.phUser);
        doneBtn = (Button) findViewById(R.id.btnUserUpdate);

        Settings loginSettings = Settings.getInstance(this);
        oldemail = loginSettings.getEmail();
        oldPass = loginSettings.getPassword();
        name = loginSettings.getName();
        sName = loginSettings.getSurname();
        phn = loginSettings.getMobile();

        // length() is called on each stored value, so Settings must return non-null strings. Empty
        // values leave the field blank.
        if (oldemail.length() > 0) {
            etEmail.setText(oldemail);
        }
        if (name.length() > 0) {
            rName.setText(name);
        }
        if (sName.length() > 0) {
            rSurname.setText(sName);
        }
        if (phn.length() > 0) {
            rPhone.setText(phn);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * The current field edits are saved to Settings before the password screen opens, so they are
     * kept across it. The "settingtopassword" extra mirrors loginBoolForSetting, and request code
     * 1 is the one matched in onActivityResult.
     */
    public void layoutPassClicked(View view){

        String email = etEmail.getEditableText().toString();
        Settings loginSettings = Settings.getInstance(this);
        loginSettings.setName(rName.getText().toString());
        loginSettings.setSurname(rSurname.getText().toString());
        loginSettings.setMobile(rPhone.getText().toString());
        loginSettings.setEmail(email);
        loginSettings.setPassword(oldPass);
        Intent passwordIntent = new Intent(this, ActivityPassword.class);
        if (loginBoolForSetting) {
            passwordIntent.putExtra("settingtopassword", true);
        } else {
            passwordIntent.putExtra("settingtopassword", false);
        }
        startActivityForResult(passwordIntent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ActivityPassword stored the new password: later updates send it as the old one
        if (requestCode == 1 && resultCode == RESULT_OK)
            oldPass = Settings.getInstance(this).getPassword();
    }

    public void onUpdateUserClick(View view) {
        String email = etEmail.getEditableText().toString();
        Settings loginSettings = Settings.getInstance(this);

        // The phone is checked before the login flag, so a number under nine characters (for
        // example eight digits) is rejected even when updates are otherwise allowed.
        if (rPhone.getText().length() < 9) {
            final HapticDialog.HapticDialogResultListener dialogListener = new HapticDialog.HapticDialogResultListener() {
                @Override
                public void onButtonPressed(HapticDialog.HapticDialogResponse response, HapticDialog.HapticDialogType dialogType, Object extraObject) {

                }
            };
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_register_mobile_missing), HapticDialog.HapticDialogButtonType.Confirm, dialogListener, HapticDialog.HapticDialogType.DoNothing);
        } else if(loginBoolForSetting){
            loginSettings.setName(rName.getText().toString());
            loginSettings.setSurname(rSurname.getText().toString());
            loginSettings.setMobile(rPhone.getText().toString());
            loginSettings.setEmail(email);
            loginSettings.setPassword(oldPass);

            SendMessageTask task = new SendMessageTask(this, getApplicationContext());
            String iso3Language = Locale.getDefault().getISO3Language();

            UpdateUserStatus updateUserMessage = new UpdateUserStatus();
            // The old email is the one loaded in onCreate or last updated, and the new email is the field. The
            // stored password is sent as both old and new, so the password is never changed here.
            updateUserMessage.setOldEmail(oldemail).setOldPassword(oldPass).setName(rName.getEditableText().toString()).setSurname(rSurname.getEditableText().toString()).setPhone(rPhone.getEditableText().toString()).setNewEmail(email).setNewPassword(oldPass).setIso3Language(iso3Language);

            // Plain execute uses the default serial executor, and the reply arrives in onResponse.
            task.execute(updateUserMessage);

        } else {
            final HapticDialog.HapticDialogResultListener dialogListener = new HapticDialog.HapticDialogResultListener() {
                @Override
                public void onButtonPressed(HapticDialog.HapticDialogResponse response, HapticDialog.HapticDialogType dialogType, Object extraObject) {

                }
            };
            hapticDialog.showHapticDialog(getResources().getString(R.string.enotifytitle), getResources().getString(R.string.enotifylogin), HapticDialog.HapticDialogButtonType.Confirm, dialogListener, HapticDialog.HapticDialogType.DoNothing);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // finish is called, then the key is still passed to the superclass handler.
                onBPressed();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onBPressed(){
        finish();
    }

    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response) {
        String message = null;
        // User status 0 is success. Because Settings already holds the field email, oldemail
        // becomes that email and the next update sends it as the old one. Status 1 and 2 have
        // their own messages. Otherwise, an outer response code of 1 means a connectivity error,
        // and anything else, including a null response, gets the generic error message.
        if (response instanceof UpdateUserStatusResponse && ((UpdateUserStatusResponse) response).getUserStatus() ==0){

            message = getResources().getString(R.string.tresponce);
            oldemail = Settings.getInstance(this).getEmail();

        } else if (response instanceof UpdateUserStatusResponse && ((UpdateUserStatusResponse) response).getUserStatus() ==1 ) {

            message = getResources().getString(R.string.tresponce1);

        } else if (response instanceof UpdateUserStatusResponse && ((UpdateUserStatusResponse) response).getUserStatus() ==2 ) {

            message = getResources().getString(R.string.tresponce2);

        } else if(response != null && response.getResponse() == 1){
        message = getResources().getString(R.string.dialog_connectivity_error);
    } else {
        message = getResources().getString(R.string.dialog_error_message);
    }
        final HapticDialog.HapticDialogResultListener dialogListener = new HapticDialog.HapticDialogResultListener() {
        @Override
        public void onButtonPressed(HapticDialog.HapticDialogResponse response, HapticDialog.HapticDialogType dialogType, Object extraObject) {

        }
    };
        // The result dialog has a Confirm button and a no-op listener, so the activity stays open
        // after any result.
        hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), message, HapticDialog.HapticDialogButtonType.Confirm, dialogListener, HapticDialog.HapticDialogType.DoNothing);

}
}
