/*
 * Second registration step: the user enters an email and a password twice, and finalRegClick
 * checks the fields in a fixed order before it opens the terms dialog. acceptTerm then checks
 * connectivity and calls actionDone, which needs the read-phone-state permission before it builds
 * a Register request and sends it through SendMessageTask. The result comes back in onResponse,
 * which maps the server codes to a dialog. On success it stores the credentials in Settings,
 * returns RESULT_OK and closes the activity once the dialog is dismissed. A receiver for
 * "com.solteno.DISPLAY_MESSAGE" is registered from onCreate and unregistered in onDestroy.
 */
package com.solteno.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solteno.ConnectionDetector;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.WakeLocker;
import com.solteno.customui.EditTextError;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.dialogs.TermsDialog;
import com.solteno.permission.Permission;
import com.solteno.requests.Register;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.RegisterResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AndroidId;
import com.solteno.util.AppSettings;
import com.galdavex.netcab.R;

import java.util.Locale;

public class ActivityRegisterSecond extends ActivityConnected implements TextView.OnEditorActionListener, SendMessageTask.OnTaxiServiceResponseListener {
    LinearLayout llRegisterSecondLayout;

    private EditText etEmail;
    private EditText etPasswordMin;
    private EditText etPasswordRepeat;
    EditText editText;
    /**
     * The dialog and permission helpers are built with the activity during field initialisation,
     * which runs before onCreate.
     */
    HapticDialog hapticDialog = new HapticDialog(this);
    LoadingDialog loadingDialog = new LoadingDialog(this);
    TermsDialog termsDialog = new TermsDialog(this);
    Permission permission = new Permission(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_second);

        llRegisterSecondLayout = (LinearLayout) findViewById(R.id.llRegisterSecondLayout);
        // This fires on every layout pass of the root layout, so the system UI is hidden again
        // after each layout change, such as the soft keyboard opening or closing.
        llRegisterSecondLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                hideSystemUIWithDelay();
            }
        });

        etEmail = (EditText) findViewById(R.id.etEmail);
        etPasswordMin = (EditText) findViewById(R.id.etPasswordMin);
        etPasswordRepeat = (EditText) findViewById(R.id.etPasswordRepeat);

        // Only the repeat field has this listener, so Enter or Done there hides the keyboard but
        // does not submit; submitting is left to finalRegClick.
        etPasswordRepeat.setOnEditorActionListener(this);

        registerReceiver(mHandleMessageReceiver, new IntentFilter(
                "com.solteno.DISPLAY_MESSAGE"));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A hardware Enter key or the IME Done action is consumed by returning true. Any other
        // action returns false so the default handling still runs.
        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
            return true;
        }
        return false;
    }

    private void actionDone() {
        registerReceiver(mHandleMessageReceiver, new IntentFilter("com.solteno.DISPLAY_MESSAGE"));

        // Without the permission, this call only asks for it and sends no request.
        if (!permission.checkReadPhoneStatePermission()) {
            permission.requestPermissionReadPhoneState();
        }else {
        AndroidId androidId = new AndroidId(this);
        String imei = androidId.getAndroidId();
        String iso3Language = Locale.getDefault().getISO3Language();

        SendMessageTask task = new SendMessageTask(this, getApplicationContext());
        Settings settings = Settings.getInstance(this);
        Register registerMessage = new Register();
        // Name, surname and phone are read from Settings, not from this screen. Email and password
        // come from this screen's fields, and the device type is fixed to "android".
        registerMessage.setName(settings.getName()).setSurname(settings.getSurname()).setPhone(settings.getMobile()).setEmail(etEmail.getText().toString()).setPassword(etPasswordMin.getText().toString()).setDeviceToken("").setDeviceType("android").setImei(imei).setIso3Language(iso3Language);
        // The loading overlay stays up until onResponse hides it.
        loadingDialog.showLoading("", llRegisterSecondLayout);
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
        // queuing on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, registerMessage);
        }
    }

    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response) {
        // Both overlays are closed on every outcome, including the terms dialog still open from
        // finalRegClick.
        if (loadingDialog != null) {
            loadingDialog.hideLoading();
        }

        if (termsDialog != null) {
            termsDialog.hideTermsDialog();
        }

        boolean registered = false;
        String message = null;

        // The outer response code 0 means the server answered. Register status 0 means created, 1
        // means validation failed, 2 means the user exists, and any other status shows the
        // connectivity message. Outside this branch, outer code 1 is a connectivity error and
        // anything else is a generic error.
        if (response instanceof RegisterResponse && response.getResponse() == 0) {
            RegisterResponse registerResponse = (RegisterResponse) response;

            if (registerResponse.getRegisterStatus() == 0) {
                registered = true;
                // The cast holds because actionDone is the only sender in this activity, and it
                // always sends a Register.
                Register registerMessage = (Register) request;
                Settings settings = Settings.getInstance(this);
                settings.setEmail(registerMessage.getEmail());
                settings.setPassword(registerMessage.getPassword());

                message = getResources().getString(R.string.dialog_account_created_message);
            } else if (registerResponse.getRegisterStatus() == 1) {
                message = getResources().getString(R.string.dialog_account_validation_failed_message);
            } else if (registerResponse.getRegisterStatus() == 2) {
                message = getResources().getString(R.string.dialog_account_user_exist_message);
            } else {
                message = getResources().getString(R.string.dialog_connectivity_error);
            }
        } else if (response.getResponse() == 1) {
            message = getResources().getString(R.string.dialog_connectivity_error);
        } else {
            message = getResources().getString(R.string.dialog_error_message);
        }

        // On failure, the dialog's listener does nothing, so the user stays here to correct the
        // fields.
        if (!registered) {
            final HapticDialog.HapticDialogResultListener dialogListener = new HapticDialog.HapticDialogResultListener() {
                @Override
                public void onButtonPressed(HapticDialog.HapticDialogResponse response, HapticDialog.HapticDialogType dialogType, Object extraObject) {

                }
            };
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), message, HapticDialog.HapticDialogButtonType.Close, dialogListener, HapticDialog.HapticDialogType.DoNothing);
        } else {
            // On success, the caller gets RESULT_OK and the GDPR "neverShowAgain" flag is set in
            // private preferences. The activity finishes only when the dialog button is pressed.
            setResult(RESULT_OK);
            Context context = getApplicationContext();
            final SharedPreferences prefs = context.getSharedPreferences("GDPR", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("neverShowAgain", true);
                editor.apply();
            }
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), message, HapticDialog.HapticDialogButtonType.Close, (response1, dialogType, extraObject) -> finish(), HapticDialog.HapticDialogType.DoNothing);
        }
    }

    public void finalRegClick(View view) {
        if (etEmail.getText().length() == 0) {
            final HapticDialog.HapticDialogResultListener dialogListener = new HapticDialog.HapticDialogResultListener() {
                @Override
                public void onButtonPressed(HapticDialog.HapticDialogResponse response, HapticDialog.HapticDialogType dialogType, Object extraObject) {

                }
            };
            boolean showPopup = hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_register_wrong_email), HapticDialog.HapticDialogButtonType.Close, dialogListener, HapticDialog.HapticDialogType.DoNothing);
            // In Ekstra mode etEmail must be an EditTextError in the layout, or this cast throws.
            // The dialog's result is passed on as the field's showPopup flag.
            if (AppSettings.getEnableEkstraMode()) {
                ((EditTextError) etEmail).setError(getResources().getString(R.string.dialog_register_wrong_email), showPopup);
            } else {
                etEmail.setError(getResources().getString(R.string.dialog_register_wrong_email));
            }
        } else if (!Patterns.EMAIL_ADDRESS.matcher(etEmail.getText()).matches()) {
            final HapticDialog.HapticDialogResultListener dialogListener = new HapticDialog.HapticDialogResultListener() {
                @Override
                public void onButtonPressed(HapticDialog.HapticDialogResponse response, HapticDialog.HapticDialogType dialogType, Object extraObject) {

                }
            };
            boolean showPopup = hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_register_wrong_email), HapticDialog.HapticDialogButtonType.Close, dialogListener, HapticDialog.HapticDialogType.DoNothing);
            if (AppSettings.getEnableEkstraMode()) {
                ((EditTextError) etEmail).setError(getResources().getString(R.string.dialog_register_wrong_email), showPopup);
            } else {
                etEmail.setError(getResources().getString(R.string.dialog_register_wrong_email));
            }
        } else if (etPasswordMin.getText().length() == 0) {
            final HapticDialog.HapticDialogResultListener dialogListener = new HapticDialog.HapticDialogResultListener() {
                @Override
                public void onButtonPressed(HapticDialog.HapticDialogResponse response, HapticDialog.HapticDialogType dialogType, Object extraObject) {

                }
            };
            boolean showPopup = hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_register_wrong_password), HapticDialog.HapticDialogButtonType.Close, dialogListener, HapticDialog.HapticDialogType.DoNothing);
            if (AppSettings.getEnableEkstraMode()) {
                ((EditTextError) etPasswordMin).setError(getResources().getString(R.string.dialog_register_wrong_password), showPopup);
            } else {
                etPasswordMin.setError(getResources().getString(R.string.dialog_register_wrong_password));
            }
        }else if (etPasswordMin.getText().length() < 6){
            final HapticDialog.HapticDialogResultListener dialogListener = new HapticDialog.HapticDialogResultListener() {
                @Override
                public void onButtonPressed(HapticDialog.HapticDialogResponse response, HapticDialog.HapticDialogType dialogType, Object extraObject) {

                }
            };
            boolean showPopup = hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_register_password_too_short), HapticDialog.HapticDialogButtonType.Close, dialogListener, HapticDialog.HapticDialogType.DoNothing);
            if (AppSettings.getEnableEkstraMode()) {
                ((EditTextError) etPasswordMin).setError(getResources().getString(R.string.dialog_register_password_too_short), showPopup);
            } else {
                etPasswordMin.setError(getResources().getString(R.string.dialog_register_password_too_short));
            }
        } else if (etPasswordMin.getText().toString().equals(etPasswordRepeat.getText().toString()) && etPasswordMin.getText().length() != 0) {
            // Valid input only opens the terms dialog; nothing is sent until acceptTerm runs.
            termsDialog.showTermsDialog(llRegisterSecondLayout);
        } else {
            final HapticDialog.HapticDialogResultListener dialogListener = new HapticDialog.HapticDialogResultListener() {
                @Override
                public void onButtonPressed(HapticDialog.HapticDialogResponse response, HapticDialog.HapticDialogType dialogType, Object extraObject) {

                }
            };
            boolean showPopup = hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_register_password_mismatch), HapticDialog.HapticDialogButtonType.Close, dialogListener, HapticDialog.HapticDialogType.DoNothing);
            if (AppSettings.getEnableEkstraMode()) {
                ((EditTextError) etPasswordRepeat).setError(getResources().getString(R.string.dialog_register_password_mismatch), showPopup);
            } else {
                etPasswordRepeat.setError(getResources().getString(R.string.dialog_register_password_mismatch));
            }
        }
    }

    /**
     * Registration is attempted only when ConnectionDetector reports a connection. Otherwise a
     * dialog with literal English text is shown.
     */
    public void acceptTerm(View view) {
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        Boolean isInternetPresent = cd.isConnectingToInternet();
        if (isInternetPresent) {
            actionDone();
        } else {
            // Internet connection is not present
            // Ask user to connect to Internet
            showAlertDialog("No Internet Connection", "You don't have internet connection.");
        }

    }

    /**
     * The layout's back button routes through onBackPressed, so it behaves the same as the system
     * back key.
     */
    public void onBClick(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The intent's contents are ignored: each broadcast acquires a wake lock through WakeLocker
     * and releases it straight away.
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Waking up mobile if it is sleeping
                    WakeLocker.acquire(ActivityRegisterSecond.this);

                    // Releasing wake lock
                    WakeLocker.release();
                }
            };

    /**
     * A single Close button with a listener that does nothing, so dismissing the dialog has no
     * other effect.
     */
    public void showAlertDialog(String title, String message) {
        final HapticDialog.HapticDialogResultListener dialogListener = new HapticDialog.HapticDialogResultListener() {
            @Override
            public void onButtonPressed(HapticDialog.HapticDialogResponse response, HapticDialog.HapticDialogType dialogType, Object extraObject) {

            }
        };
        hapticDialog.showHapticDialog(title, message, HapticDialog.HapticDialogButtonType.Close, dialogListener, HapticDialog.HapticDialogType.DoNothing);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The catch keeps onDestroy from failing and only prints the trace.
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
