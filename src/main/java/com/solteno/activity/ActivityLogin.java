/*
 * Login screen that checks the entered email and password, saves them, sends a login request to
 * the web service through SendMessageTask, and then picks the next screen from the reply. onCreate
 * and onResume fill the fields from saved Settings, except that the password is cleared when the
 * intent asks for a password reset. onLoginClick checks the input format, network, phone-state
 * permission and GPS before starting the task. onResponse receives the result as the task's
 * listener and either finishes with a result intent or shows an error dialog. Network and location
 * monitoring come from the ActivityConnected base.
 */
package com.solteno.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.solteno.ConnectionDetector;
import com.solteno.Globals;
import com.solteno.MainActivity;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.UnregisterSettings;
import com.solteno.WakeLocker;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.permission.Permission;
import com.solteno.requests.Login;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AndroidId;
import com.solteno.util.AppSettings;
import com.galdavex.netcab.R;

/**
 * Allows user to login and remember his login data.
 */
public class ActivityLogin extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {

    private AutoCompleteTextView mEmail;
    private EditText mPassword;
    private RelativeLayout rlLoginLayout;
    /**
     * The dialogs and the permission helper are built at construction with this activity, before
     * onCreate.
     */
    HapticDialog hapticDialog;
    /**
     * Hides the inherited loadingDialog field, so the login spinner is a separate dialog from the
     * one the base shows on connectivity or GPS changes.
     */
    LoadingDialog loadingDialog;
    Permission permission;
    Context context;

    //Registration data
    private String email;
    /**
     * Copied from the fields on each login click and reused by the task lambdas that run after the
     * GPS dialog is answered.
     */
    private String password;
    EditText editText;
    /**
     * Set false only for a not-verified login reply; the error dialog's callback reads it to send
     * the user to MainActivity as not verified.
     */
    boolean loginVerified = true;

    public ActivityLogin() {
        hapticDialog = new HapticDialog(this);
        loadingDialog = new LoadingDialog(this);
        permission = new Permission(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        context = getApplicationContext();

        rlLoginLayout = (RelativeLayout) findViewById(R.id.rlLoginLayout);
        // Global layout fires on every layout pass, for example when the keyboard shows or hides;
        // the base class's pending flag merges these into one delayed hide.
        rlLoginLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> hideSystemUIWithDelay());

        // When this setting is on, MainActivity is opened and this screen finishes; finish does
        // not return, so the rest of onCreate still runs.
        if (AppSettings.getShowDriverId()) {
            Intent mainActivity = new Intent(ActivityLogin.this, MainActivity.class);
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainActivity.putExtra("loginactive", false);
            startActivity(mainActivity);
            finish();
        }

        // Registered here and again on each login attempt; onDestroy unregisters it inside a try
        // block.
        registerReceiver(mHandleMessageReceiver, new IntentFilter("com.solteno.DISPLAY_MESSAGE"));

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked here. If it is off, Yes opens the location settings
        // screen and No just closes the dialog.
        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.gps_disabled_alert_message),
                    HapticDialog.HapticDialogButtonType.YesNo, (hapticDialogResponse, hapticDialogButtonType, object) -> {
                        if (hapticDialogResponse == HapticDialog.HapticDialogResponse.Yes) {
                            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }, HapticDialog.HapticDialogType.DoNothing);
        }

        // Fetch saved registerSettings
        Settings settings = Settings.getInstance(this);
        // Obtain references to graphical elements
        mEmail = (AutoCompleteTextView) findViewById(R.id.etEmail);
        mPassword = (EditText) findViewById(R.id.etPassword);
        // Set values of graphical elements
        mEmail.setText(settings.getEmail());
        // Puts the cursor after the restored email.
        mEmail.setSelection(settings.getEmail().length());
        addAdapterToViews();
        // Account name suggestions show after one typed character.
        mEmail.setThreshold(1);
        Intent intent = getIntent();
        // With no extras the saved password is restored. With extras it is cleared only when
        // resetpwd is the string "true" and restored otherwise.
        if (intent.getExtras()== null){
            String pass = settings.getPassword();
            mPassword.setText(pass);
        }
        else {
            String pass = intent.getExtras().getString("resetpwd");
            if (pass != null && pass.equals("true")){
                mPassword.setText("");
            }
            else {
                pass = settings.getPassword();
                mPassword.setText(pass);
            }
        }


    }

    /**
     * Adds adapter on mEmail field.
     */
    private void addAdapterToViews() {
        final AccountManager mAccountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        if (null == mAccountManager)
            return;
        // Every account name on the device goes into the dropdown; with no accounts the adapter is
        // empty.
        final Account[] accounts = mAccountManager.getAccounts();
        String[] accountNames = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++)
            accountNames[i] = accounts[i].name;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, accountNames);
        mEmail.setAdapter(adapter);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        // finish() runs first, so navigating up always closes this screen.
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetch saved registerSettings
        Settings settings = Settings.getInstance(this);
        // Refreshes the fields from Settings on each resume, for example after returning from
        // registration; an empty saved email leaves the fields as they are.
        if(!settings.getEmail().equals("")) {
            mEmail.setText(settings.getEmail());
            // getStringExtra returns null when the extra is absent, and putting the constant first
            // handles that, so the password is skipped only for a reset.
            if (!"true".equals(getIntent().getStringExtra("resetpwd")))
                mPassword.setText(settings.getPassword());
        }
    }

    /**
     * Performs real login actions.
     *
     * @param v view that called this method
     */
    public void onLoginClick(View v) {
        email = mEmail.getText().toString();
        password = mPassword.getText().toString();

        //EMAIL
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmail.setError(getResources().getString(R.string.dialog_register_wrong_email));
            return;
        }

        // An empty password is rejected; any non-empty string passes.
        if (password.length() <= 0) {
            mPassword.setError(getResources().getString(R.string.dialog_register_wrong_password));
            return;
        }

        Boolean isInternetPresent = new ConnectionDetector(getApplicationContext()).isConnectingToInternet();
        if (isInternetPresent) {
            // Check if GPS enabled
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // Without READ_PHONE_STATE permission, the permission is requested. With it, the value
            // from AndroidId.getAndroidId is sent in the IMEI field.
            if (!permission.checkReadPhoneStatePermission()) {
                permission.requestPermissionReadPhoneState();
            }
            
            else {
                AndroidId androidId = new AndroidId(this);
                String imei = androidId.getAndroidId();

                // Forward data to web service
                registerReceiver(mHandleMessageReceiver, new IntentFilter(
                        "com.solteno.DISPLAY_MESSAGE"));

                // A new task is created for each click, because an AsyncTask instance can be
                // executed only once.
                SendMessageTask task = new SendMessageTask(this, getApplicationContext());

                // Store registerSettings
                Settings settings = Settings.getInstance(this);
                // The credentials are saved before the request is sent, so they persist even if
                // the login fails.
                settings.setEmail(mEmail.getText().toString());
                settings.setPassword(mPassword.getText().toString());
                // With GPS on, the spinner covers the layout and the task runs on the thread pool.
                // With GPS off, Yes opens location settings without logging in, and No logs in
                // anyway.
                if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    loadingDialog.showLoading("", rlLoginLayout);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Login().setEmail(email).setPassword(password).setImei(imei).setDeviceType("android"));
                } else {
                    hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                            getResources().getString(R.string.gps_disabled_alert_message),
                            HapticDialog.HapticDialogButtonType.YesNo, (hapticDialogResponse, hapticDialogButtonType, object) -> {
                                if (hapticDialogResponse == HapticDialog.HapticDialogResponse.Yes) {
                                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                } else if (hapticDialogResponse == HapticDialog.HapticDialogResponse.No) {
                                    loadingDialog.showLoading("", rlLoginLayout);
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Login().setEmail(email).setPassword(password)
                                        .setImei(imei).setDeviceType("android"));
                                }
                            }, HapticDialog.HapticDialogType.DoNothing);
                }
            }
            // This second check runs after the first block whatever its outcome. If it still
            // reports no permission, the login is sent with an empty IMEI through the same GPS
            // flow, so a missing permission does not block login.
            if (!permission.checkReadPhoneStatePermission()) {
                // Forward data to web service
                registerReceiver(mHandleMessageReceiver, new IntentFilter(
                        "com.solteno.DISPLAY_MESSAGE"));

                SendMessageTask task = new SendMessageTask(this, getApplicationContext());

                // Store registerSettings
                Settings settings = Settings.getInstance(this);
                settings.setEmail(mEmail.getText().toString());
                settings.setPassword(mPassword.getText().toString());
                if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    loadingDialog.showLoading("", rlLoginLayout);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Login().setEmail(email).setPassword(password)
                        .setImei("").setDeviceType("android"));
                } else {
                    hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                            getResources().getString(R.string.gps_disabled_alert_message),
                            HapticDialog.HapticDialogButtonType.YesNo, (hapticDialogResponse, hapticDialogButtonType, object) -> {
                                if (hapticDialogResponse == HapticDialog.HapticDialogResponse.Yes) {
                                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                } else if (hapticDialogResponse == HapticDialog.HapticDialogResponse.No) {
                                    loadingDialog.showLoading("", rlLoginLayout);
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Login().setEmail(email).setPassword(password)
                                        .setImei("").setDeviceType("android"));
                                }
                            }, HapticDialog.HapticDialogType.DoNothing);
                }
            }

        } else {
            // Internet connection is not present
            // Ask user to connect to Internet
            showAlertDialog("No Internet Connection",
                    "You don't have internet connection.");
        }


    }


    public void onRegisterClick(View v) {

        // Opens registration for a result only when online; onActivityResult only calls the base,
        // so that result is not used here.
        Boolean isInternetPresent = new ConnectionDetector(getApplicationContext()).isConnectingToInternet();
        if (isInternetPresent) {
            Intent intent = new Intent(ActivityLogin.this, ActivityRegisterFirst.class);
            startActivityForResult(intent, Globals.REQUEST_REGISTER);

        } else {
            // Internet connection is not present
            // Ask user to connect to Internet
            showAlertDialog("No Internet Connection",
                    "You don't have internet connection.");
        }
    }

    public void onRegisterLeater(View v) {

        Boolean isInternetPresent = new ConnectionDetector(getApplicationContext()).isConnectingToInternet();
        if (isInternetPresent) {

            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Register-later returns REGISTER_LATER to the caller as RESULT_OK. With GPS off, No
            // in the dialog still returns it, while Yes opens location settings and keeps this
            // screen open.
            if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Intent mainIntent = new Intent(ActivityLogin.this, MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainIntent.putExtra(Globals.EXTRA_CONNECTION_STATE, Globals.REGISTER_LATER);

                setResult(RESULT_OK, mainIntent);
                finish();
            } else {
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                        getResources().getString(R.string.gps_disabled_alert_message),
                        HapticDialog.HapticDialogButtonType.YesNo, (hapticDialogResponse, hapticDialogButtonType, object) -> {
                            if (hapticDialogResponse == HapticDialog.HapticDialogResponse.Yes) {
                                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            } else if (hapticDialogResponse == HapticDialog.HapticDialogResponse.No) {
                                Intent mainIntent = new Intent(ActivityLogin.this, MainActivity.class);
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mainIntent.putExtra(Globals.EXTRA_CONNECTION_STATE, Globals.REGISTER_LATER);

                                setResult(RESULT_OK, mainIntent);
                                finish();
                            }
                        }, HapticDialog.HapticDialogType.DoNothing);
            }


        } else {
            // Internet connection is not present
            // Ask user to connect to Internet
            showAlertDialog("No Internet Connection",
                    "You don't have internet connection.");
        }
    }

    /**
     * Receives response from webservice.
     *
     * @param requestType specifies type of request
     * @param response    response from webservice
     */
    @Override
    public void onResponse(TaxiMessage requestType, TaxiMessageResponse response) {
        // The error text is filled by whichever failure branch runs; a successful login returns
        // before the dialog.
        String errorMessage = "";
        boolean emailError = false;

        // The spinner is hidden for every reply, whether it succeeded or failed.
        if (loadingDialog != null)
            loadingDialog.hideLoading();

        // Reset for each reply, so only the current reply's not-verified status drives the dialog
        // callback.
        loginVerified = true;
        // Response code 0: request succeeded
        if (response instanceof LoginResponse && response.getResponse() == 0) {
            LoginResponse loginResponse = (LoginResponse) response;
            // Login status 0: login accepted
            if (loginResponse.getLoginStatus() == 0) {
                // Store registerSettings
                Settings settings = Settings.getInstance(this);
                // Profile fields from the reply are saved and the user is marked as logged in
                // before the next screen is chosen.
                settings.setName(loginResponse.getName());
                settings.setSurname(loginResponse.getLastname());
                settings.setMobile(loginResponse.getPhone());
                settings.setEkstraIdAppUser(loginResponse.getIdAppUser());
                settings.setLoginAtive(true);
                UnregisterSettings unregisterSettings = UnregisterSettings.getInstance(this);

                String statusInfoMessage = unregisterSettings.getStatus();
                Boolean sendReply = unregisterSettings.getV();
                String messageOriginalBooking = unregisterSettings.getDevicebook();

                // When the stored status is not the string "true", the result goes to MainActivity
                // as REGISTERED. Otherwise a stored devicebook value of "2" picks MainActivity,
                // and any other value picks BookingOverview with maintosearch.
                if (statusInfoMessage.equals("true")) {

                    // When getV is true it is set false before routing; in the "2" case the user
                    // must confirm a dialog before the result is returned.
                    if (sendReply){
                        unregisterSettings.setV(false);
                        if (messageOriginalBooking.equals("2")) {
                            hapticDialog.showHapticDialog(getResources().getString(R.string.bookrun),
                                    getResources().getString(R.string.notrrun), HapticDialog.HapticDialogButtonType.Confirm, (hapticDialogResponse, hapticDialogButtonType, object) -> {
                                        // loginVerified was set true at the start of this reply,
                                        // so confirming finishes with the REGISTERED result.
                                        if (loginVerified) {
                                            Intent mainIntent = new Intent(ActivityLogin.this, MainActivity.class);
                                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            mainIntent.putExtra("loginactive", true);
                                            mainIntent.putExtra(Globals.EXTRA_CONNECTION_STATE, Globals.REGISTERED);
                                            setResult(RESULT_OK, mainIntent);
                                            finish();
                                        }
                                    }, HapticDialog.HapticDialogType.DoNothing);
                        } else {
                            // These intents only carry data back through setResult. No activity is
                            // started here, so the caller decides what to open.
                            Intent mainIntent = new Intent(ActivityLogin.this, BookingOverview.class);
                            mainIntent.putExtra("loginactive", true);
                            mainIntent.putExtra("maintosearch", true);
                            setResult(RESULT_OK, mainIntent);
                            finish();
                        }

                    }
                    else {
                        if (messageOriginalBooking.equals("2")){
                            Intent mainIntent = new Intent(ActivityLogin.this, MainActivity.class);
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mainIntent.putExtra("loginactive", true);
                            mainIntent.putExtra(Globals.EXTRA_CONNECTION_STATE, Globals.REGISTERED);
                            setResult(RESULT_OK, mainIntent);
                            finish();
                        }
                        else {
                            Intent mainIntent = new Intent(ActivityLogin.this, BookingOverview.class);
                            mainIntent.putExtra("loginactive", true);
                            mainIntent.putExtra("maintosearch", true);
                            setResult(RESULT_OK, mainIntent);
                            finish();
                        }
                    }
                }
                else {
                    Intent mainIntent = new Intent(ActivityLogin.this, MainActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mainIntent.putExtra("loginactive", true);
                    mainIntent.putExtra(Globals.EXTRA_CONNECTION_STATE, Globals.REGISTERED);
                    setResult(RESULT_OK, mainIntent);
                    finish();
                }
                // Success returns here, so the error dialog below is skipped.
                return;

            } else if (loginResponse.getLoginStatus() == 2) {
                // Not verified: after the user confirms, MainActivity is started directly with
                // NOT_VERIFIED instead of a result being returned.
                errorMessage = getResources().getString(R.string.dialog_login_not_verified);
                loginVerified = false;
            } else if (loginResponse.getLoginStatus() == 3) {
                errorMessage = getResources().getString(R.string.dialog_invalid_login);
            } else {
                // Any status other than 0, 2 or 3 is a general failure, and the message is also
                // shown under the email field.
                errorMessage = getResources().getString(R.string.dialog_login_failed);
                emailError = true;
            }
        } else if (response.getResponse() == 1) {
            errorMessage = getResources().getString(R.string.dialog_connectivity_error);
        } else {
            errorMessage = getResources().getString(R.string.dialog_error_message);
        }

        // One dialog serves every failure; only the not-verified case acts when it is confirmed.
        hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), errorMessage,
                HapticDialog.HapticDialogButtonType.Confirm, (hapticDialogResponse, hapticDialogButtonType, object) -> {
                    if (!loginVerified) {
                        Intent mainIntent = new Intent(ActivityLogin.this, MainActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mainIntent.putExtra("loginactive", false);
                        mainIntent.putExtra(Globals.EXTRA_CONNECTION_STATE, Globals.NOT_VERIFIED);
                        ActivityLogin.this.startActivity(mainIntent);
                        finish();
                    }
                }, HapticDialog.HapticDialogType.DoNothing);
        if (emailError) mEmail.setError(errorMessage);
    }


    /**
     * To receive message
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Waking up mobile if it is sleeping
            WakeLocker.acquire(ActivityLogin.this);
            // The wake lock is acquired and released at once, so nothing stays held; the
            // broadcast's contents are not read.
            WakeLocker.release();
        }
    };


    /**
     * Shows alert dialog
     *
     * @param title   title of the dialog
     * @param message message of the dialog
     */
    public void showAlertDialog(String title, String message) {
        hapticDialog.showHapticDialog(title, message,
                HapticDialog.HapticDialogButtonType.Close, (hapticDialogResponse, hapticDialogButtonType, object) -> {
                }, HapticDialog.HapticDialogType.DoNothing);
    }


    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        if (key == KeyEvent.KEYCODE_BACK) {
            // Closes any activity this one started with REQUEST_LOGOFF, then lets the normal back
            // handling go on.
            finishActivity(Globals.REQUEST_LOGOFF);
        }

        return super.onKeyDown(key, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregister the receiver to avoid a memory leak.
        try {
            // unregisterReceiver throws if the receiver is not registered, and the catch only
            // prints the stack trace.
            unregisterReceiver(mHandleMessageReceiver);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    public void forgotPassword(View view) {
        Intent intent = new Intent(ActivityLogin.this, ForgotActivity.class);
        // The results of the forgot-password and resend-validation screens are handled only by the
        // base onActivityResult.
        startActivityForResult(intent, Globals.REQUEST_FORGOT_PASSWORD);
    }

    public void resendValidation(View view) {
        Intent intent = new Intent(ActivityLogin.this, ResendValidationActivity.class);
        startActivityForResult(intent, Globals.REQUEST_RESEND_PASSWORD);
    }
}
