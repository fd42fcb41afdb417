/*
 * First registration step: collects first name, surname and mobile number. The mobile number is
 * parsed with libphonenumber against the region chosen in the prefix spinner, which
 * CountryCodeDetector preselects, then normalised to "+" plus country code plus national number
 * and validated. When all three pass, they are saved to Settings and ActivityRegisterSecond is
 * started for a result, and an OK result from it closes this screen with OK too. On create, a
 * consent dialog is shown unless the "GDPR" preference neverShowAgain is set.
 */
package com.solteno.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.solteno.Globals;
import com.solteno.Settings;
import com.solteno.customui.EditTextError;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.PhoneNumberArrayAdapter;
import com.solteno.util.AppSettings;
import com.solteno.util.CountryCodeDetector;
import com.galdavex.netcab.R;

public class ActivityRegisterFirst extends ActivityConnected implements TextView.OnEditorActionListener {

    EditText v;

    private EditText etFirstName;
    private EditText etSurname;
    private EditText etMobile;
    private Spinner spinnerPhoneNumberPrefixes;
    HapticDialog hapticDialog = new HapticDialog(this);
    private LinearLayout llRegisterFirstLayout = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both checks can match the same OK result, in which case setResult runs twice and the
        // later call, with an empty Intent, is the one returned.
        if (requestCode == Globals.REQUEST_REGISTER && resultCode == RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
        // Any OK result closes this screen, whatever the request code.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    /**
     * Set by onRegClick and read by actionDone. It is cleared to "" when the number fails
     * validation.
     */
    private String outPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_first);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        llRegisterFirstLayout = (LinearLayout) findViewById(R.id.llRegisterFirstLayout);
        // Re-applies hideSystemUIWithDelay on every layout pass, for example when the keyboard
        // opens.
        llRegisterFirstLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> hideSystemUIWithDelay());

        etFirstName = (EditText) findViewById(R.id.etFirstName);
        etSurname = (EditText) findViewById(R.id.etSurname);
        etMobile = (EditText) findViewById(R.id.etMobile);
        spinnerPhoneNumberPrefixes = (Spinner) findViewById(R.id.spinnerPhoneNumberPrefixes);

        final PhoneNumberArrayAdapter phoneNumberArrayAdapter = new PhoneNumberArrayAdapter(getApplicationContext());
        spinnerPhoneNumberPrefixes.setAdapter(phoneNumberArrayAdapter);

        // The selection is posted with runOnUiThread so the spinner is changed on the UI thread.
        // The detected code is mapped to a spinner position through the adapter.
        new CountryCodeDetector(countryCode -> runOnUiThread(() -> {
            int position = phoneNumberArrayAdapter.getItemPosition(countryCode);
            spinnerPhoneNumberPrefixes.setSelection(position, true);
        }));


        // Done or Enter on the mobile field submits the form through onEditorAction.
        etMobile.setOnEditorActionListener(this);
        etFirstName.setCustomSelectionActionModeCallback(this);

        showGDPRConsentDialog();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    private void showGDPRConsentDialog() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("GDPR", Context.MODE_PRIVATE);
        // Once the flag is true the dialog is skipped. Its confirm callback is empty, so nothing
        // in this class sets the flag.
        if (prefs.getBoolean("neverShowAgain", false)) return;

        hapticDialog.showHapticDialog(getString(R.string.gdprTitle), getString(R.string.gdprMessage), HapticDialog.HapticDialogButtonType.Confirm, (button, actionType, checkboxStatus) -> {
        }, HapticDialog.HapticDialogType.DoNothing);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // && binds tighter than ||, so this reads as (an Enter key event) or (the Done action),
        // and either one submits.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
            onRegClick(null);
            return true;
        }

        // Any other action only hides the keyboard and returns false, which leaves the event to
        // default handling.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        return false;
    }

    private void actionDone() {
        Settings settings = Settings.getInstance(this);
        settings.setName(etFirstName.getText().toString());
        settings.setSurname(etSurname.getText().toString());
        // Uses the normalised number and falls back to the raw text only when that string is
        // empty.
        settings.setMobile(outPhoneNumber.length() > 0 ? outPhoneNumber : etMobile.getText().toString());

        // REQUEST_REGISTER lets onActivityResult recognise the reply from the second step.
        startActivityForResult(new Intent(this, ActivityRegisterSecond.class), Globals.REQUEST_REGISTER);
    }

    public void onRegClick(View view) {
        boolean validation = true;

        // Each spinner item is a String array whose first element is the region code given to the
        // parser as the default region.
        String[] selectedPrefix = (String[]) spinnerPhoneNumberPrefixes.getSelectedItem();
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

        try {
            // The region is used only when the typed text has no leading "+" and international
            // code.
            Phonenumber.PhoneNumber myNumberProto = phoneNumberUtil.parse(etMobile.getText().toString(), selectedPrefix[0]);

            // For example, country code 44 and national number 7700900123 give "+447700900123".
            outPhoneNumber = "+" + myNumberProto.getCountryCode() + myNumberProto.getNationalNumber();
            // Both checks must pass: a possible length for the region, and a valid number in its
            // numbering plan.
            if (!phoneNumberUtil.isPossibleNumber(myNumberProto) || !phoneNumberUtil.isValidNumber(myNumberProto)) {
                validation = false;

                // Try to revalidate by removing the first 0
                if (etMobile.getText().toString().startsWith("0")) {
                    // Only text starting with "0" gets this retry, and the retry's result alone
                    // decides. Other invalid text stays invalid.
                    myNumberProto = phoneNumberUtil.parse(etMobile.getText().toString().substring(1), selectedPrefix[0]);
                    outPhoneNumber = "+" + myNumberProto.getCountryCode() + myNumberProto.getNationalNumber();
                    if (phoneNumberUtil.isPossibleNumber(myNumberProto) && phoneNumberUtil.isValidNumber(myNumberProto)) {
                        validation = true;
                    } else {
                        validation = false;
                    }
                }
            }

        } catch (NumberParseException e) {
            Log.e("ActivityRegisterFirst", "NumberParseException was thrown: " + e.toString());
            // Unparseable input counts as an invalid number. outPhoneNumber keeps whatever it held
            // before.
            validation = false;
        }

        // The checks run in this order: first name, surname, then number. Only the first failure
        // is reported, so a bad number surfaces once both names are filled in.
        if (etFirstName.getText().length() == 0) {
            boolean showPopup = hapticDialog.showHapticDialog(this.getResources().getString(R.string.dialog_title), this.getResources().getString(R.string.dialog_register_first_name_missing), HapticDialog.HapticDialogButtonType.Close, (button, actionType, checkboxStatus) -> {
            }, HapticDialog.HapticDialogType.DoNothing);

            // In Ekstra mode the field is cast to EditTextError, so the error colour can follow the
            // flag returned by the dialog.
            if (AppSettings.getEnableEkstraMode()) {
                ((EditTextError) etFirstName).setError(this.getResources().getString(R.string.dialog_register_first_name_missing), showPopup);
            } else {
                etFirstName.setError(this.getResources().getString(R.string.dialog_register_first_name_missing));
            }
        } else if (etSurname.getText().length() == 0) {
            boolean showPopup = hapticDialog.showHapticDialog(this.getResources().getString(R.string.dialog_title), this.getResources().getString(R.string.dialog_register_surname_missing), HapticDialog.HapticDialogButtonType.Close, (button, actionType, checkboxStatus) -> {
            }, HapticDialog.HapticDialogType.DoNothing);


            if (AppSettings.getEnableEkstraMode()) {
                ((EditTextError) etSurname).setError(this.getResources().getString(R.string.dialog_register_surname_missing), showPopup);
            } else {
                etSurname.setError(this.getResources().getString(R.string.dialog_register_surname_missing));
            }
        } else if (!validation) {
            // Cleared so the failed number is not kept as the normalised value.
            outPhoneNumber = "";
            boolean showPopup = hapticDialog.showHapticDialog(this.getResources().getString(R.string.dialog_title), this.getResources().getString(R.string.dialog_register_mobile_missing), HapticDialog.HapticDialogButtonType.Close, (button, actionType, checkboxStatus) -> {
            }, HapticDialog.HapticDialogType.DoNothing);

            if (AppSettings.getEnableEkstraMode()) {
                ((EditTextError) etMobile).setError(this.getResources().getString(R.string.dialog_register_mobile_missing), showPopup);
            } else {
                etMobile.setError(this.getResources().getString(R.string.dialog_register_mobile_missing));
            }

        } else {
            // All three checks passed, so the data is saved and the second step starts.
            actionDone();
        }
    }
}
