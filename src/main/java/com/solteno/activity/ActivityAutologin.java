/*
 * Opening screen that sets up app settings, the stored model and crash reporting, reads an
 * optional deep link carrying an e-mail, and then logs the saved user in before handing over to
 * MainActivity. Once location permission is settled, finishStory waits one second and checks the
 * network and GPS. It then either logs in at once or waits for the first location fix, with a
 * 3-second timer and a 10-second timer from onResume as fallbacks. loginAndFinishActivity sets
 * activityClosed first, so whichever of the fix or the timers fires first is the only one of them
 * to log in. Every login answer leads to startMainActivity, which checks network and GPS again and
 * shows a dialog when either is missing.
 */
package com.solteno.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.facebook.applinks.AppLinkData;
import com.solteno.ConnectionDetector;
import com.solteno.FusedLocationTracker;
import com.solteno.Globals;
import com.solteno.MainActivity;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.WakeLocker;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.model.Model;
import com.solteno.permission.Permission;
import com.solteno.requests.AddExistingUserFromSavedData;
import com.solteno.requests.Login;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AndroidId;
import com.solteno.util.AppSettings;
import com.galdavex.netcab.R;
import com.splunk.mint.Mint;

import java.io.UnsupportedEncodingException;

public class ActivityAutologin extends ActivityConnected
        implements SendMessageTask.OnTaxiServiceResponseListener {
    /**
     * Both dialogs are built in the constructor and reused for the loading indicator and for every
     * connectivity and GPS prompt.
     */
    LoadingDialog loadingDialog;
    HapticDialog hapticDialog;
    View llAutoLoginLayout;
    /**
     * Set once login starts or the screen is destroyed; the timers and the location callback check
     * it so they do not start login again.
     */
    private boolean activityClosed;
    /**
     * Request code for the settings screens opened from the dialogs; when one of them returns,
     * onActivityResult goes straight to startMainActivity.
     */
    int requestCodeSettings;
    private static final String TAG = "ActivityAutoLogin";
    Permission permission;
    FusedLocationTracker tracker;

    /**
     * Stays null until onResume creates it, so the 10-second fallback is posted only on the first
     * resume; finishStory later replaces it with a handler of its own.
     */
    private Handler handler;

    /**
     * Shared by the 3-second and the 10-second timers; each copy checks activityClosed before
     * logging in.
     */
    private Runnable runnable;

    public ActivityAutologin () {

        super();
        this.hapticDialog = new HapticDialog(this);
        this.loadingDialog = new LoadingDialog(this);
        requestCodeSettings = 1;

        permission = new Permission(this);
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 1340 is the code onCreate uses for the location request; finishStory runs whether or not
        // the permission was granted, and it checks the permission itself before using GPS.
        if (requestCode == 1340) {
            finishStory();
        }

    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_autologin);
        llAutoLoginLayout = findViewById(R.id.llAutoLoginLayout);

        String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        AppSettings.initialize(this);
        Model.loadModelState(getApplicationContext());
        // The callback ignores any deferred link data it is given.
        AppLinkData.fetchDeferredAppLinkData(getApplicationContext(), appLinkData -> {

        });

        // The crash-reporting session is chosen by the extra-mode setting, which also decides
        // below whether deep links are read.
        if (!AppSettings.getEnableEkstraMode()) {
            Mint.initAndStartSession(this.getApplication(), "YOUR_MINT_API_KEY");
        } else {
            Mint.initAndStartSession(this.getApplication(), "YOUR_EKSTRA_MINT_API_KEY");
        }

        // Deep link path segments: "un/<base64 e-mail>" logs the user in by e-mail
        Intent appLinkIntent = getIntent();
        if (appLinkIntent != null && AppSettings.getEnableEkstraMode()) {
            Uri appLinkData = appLinkIntent.getData();
            if (appLinkData != null) {

                String appLinkPath = appLinkData.getSchemeSpecificPart();

                String[] loginData = appLinkPath.split("/(?=[a-z]{2}/)");   // each key stays with its value
                String emailLogin = "";
                Settings settings = Settings.getInstance(getApplicationContext());
                for (String s : loginData) {
                    // Parts of two characters or fewer are skipped; substring(3) below drops the
                    // two-letter key and its slash.
                    if (s.length() > 2) {
                        String prefix = s.substring(0, 2);
                        switch (prefix) {
                            // A password key is recognised, but its value is not used.
                            case "pw":
                                break;
                            case "un":
                                String usr = s.substring(3);
                                try {
                                    // A value that is not valid Base64 throws
                                    // IllegalArgumentException, caught below, and then the stored
                                    // e-mail and login flag stay unchanged.
                                    byte[] data = Base64.decode(usr, Base64.DEFAULT);
                                    emailLogin = new String(data, "UTF-8");
                                    // the stored password belongs to the stored account alone
                                    if (!emailLogin.equals(settings.getEmail())) {
                                        settings.setPassword("");
                                    }
                                    settings.setEmail(emailLogin);
                                    // Marking login active makes loginAndFinishActivity use this
                                    // e-mail.
                                    settings.setLoginAtive(true);
                                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        // Without the permission, the request's answer reaches onRequestPermissionsResult with
        // code 1340, which continues the flow; with it, the flow goes on at once.
        if (permission.lacksPermissions(locationPermissions)) {
            permission.requestMultiplePermissions(locationPermissions, 1340);
        } else {
            finishStory();
        }

        // Assigned after finishStory is called but still in time, because finishStory reads it
        // only inside a block posted one second later.
        runnable = () -> {
            if (!activityClosed) {
                loginAndFinishActivity();
            }
        };
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onResume () {
        super.onResume();
        Log.d(TAG, "onResume()");
        // onResume runs again after every dialog or settings screen, so the null check keeps this
        // branch from posting more than one 10-second fallback.
        if (handler == null) {
            handler = new Handler();
            runnable = () -> {
                if (!activityClosed) {
                    loginAndFinishActivity();
                }
            };
            // If neither a location fix nor the 3-second timer has started login within 10 seconds
            // of the first resume, this starts it.
            handler.postDelayed(runnable, 10000);

        }
    }

    private void finishStory () {


        // All checks run one second after the call, on the main thread; when the network is
        // reachable but the inherited mConnected is still false, this block does nothing and the
        // 10-second fallback is left to move on.
        new Handler().postDelayed(() -> {
            ConnectionDetector connectionDetector = new ConnectionDetector(
                    getApplicationContext());
            Boolean isInternetPresent = connectionDetector.isConnectingToInternet();
            if (isInternetPresent) {
                if (mConnected) {
                    LocationManager locationManager = (LocationManager) getSystemService(
                            Context.LOCATION_SERVICE);

                    if (locationManager != null && locationManager.isProviderEnabled(
                            LocationManager.GPS_PROVIDER) && permission.checkFineLocationPermission()) {

                        // The 3-second timer and the first location fix race, and whichever runs
                        // first logs in while activityClosed stops the other.
                        handler = new Handler();
                        handler.postDelayed(runnable, 3000);

                        tracker = new FusedLocationTracker(this, location -> {
                            // Location updates stop as soon as one fix arrives.
                            tracker.stopUsingGPS();
                            if (!activityClosed) {
                                loginAndFinishActivity();
                            }
                        }, null);
                    } else {
                        // With GPS off or location permission missing, login starts without
                        // waiting for a fix.
                        loginAndFinishActivity();
                    }
                }
            } else {
                // With no network, the connectivity dialog is shown instead.
                onConnectivityChanged(false);
            }
        }, 1000);
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    private void loginAndFinishActivity () {
        // Set before anything else, so pending timers and the location callback do nothing even if
        // this call ends in a dialog.
        activityClosed = true;
        Log.d(TAG, "loginAndFinishActivity");
        SendMessageTask send = new SendMessageTask(this, getApplicationContext());
        Settings settings = Settings.getInstance(this);
        // The stored account is used only when an e-mail is saved and login was marked active, for
        // example by the deep link above; otherwise an empty login is sent.
        if (settings.getEmail().length() > 0 && settings.getLoginActive()) {
            // Registered on every call that has a stored account; onDestroy unregisters it.
            registerReceiver(mHandleMessageReceiver, new IntentFilter("com.solteno.DISPLAY_MESSAGE"));

            LocationManager locationManager = (LocationManager) getSystemService(
                    Context.LOCATION_SERVICE);

            // The permission request is asynchronous, so the check below still fails right after
            // it, and the login goes out with an empty device id instead of the Android ID.
            if (!permission.checkReadPhoneStatePermission()) {
                permission.requestPermissionReadPhoneState();

            } else {
                if (locationManager != null) {
                    AndroidId anId = new AndroidId(this);
                    String androidId = anId.getAndroidId();
                    // With GPS on, the login request is sent and its answer reaches onResponse;
                    // with GPS off, the app moves on without logging in.
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        send.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new Login().setEmail(settings.getEmail())
                                        .setPassword(settings.getPassword())
                                        .setImei(androidId)
                                        .setDeviceType("android"));
                    } else {
                        if (loadingDialog != null) {
                            loadingDialog.hideLoading();
                        }
                        startMainActivity();
                    }
                }

            }
            // Runs after the block above in both cases: when the permission is granted it does
            // nothing, and when it is missing it sends the login without a device id.
            if (permission.checkReadPhoneStatePermission() == false) {
                if (locationManager != null) {
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        send.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Login()
                                .setEmail(settings.getEmail())
                                .setPassword(settings.getPassword())
                                .setImei("")
                                .setDeviceType("android"));
                    } else {
                        if (loadingDialog != null) {
                            loadingDialog.hideLoading();
                        }
                        startMainActivity();
                    }
                }
            }

        } else {
            // With no usable stored account, GPS on still sends an empty login, whose answer moves
            // the app on through onResponse; with GPS off the app moves on directly.
            LocationManager locationManager = (LocationManager) getSystemService(
                    Context.LOCATION_SERVICE);
            if (locationManager != null && locationManager.isProviderEnabled(
                    LocationManager.GPS_PROVIDER)) {
                send.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new Login().setEmail("").setPassword("").setImei("").setDeviceType(
                                ""));
            } else {
                if (loadingDialog != null) {
                    loadingDialog.hideLoading();
                }
                startMainActivity();
            }

        }
    }


    /**
     * Takes and releases a wake lock through WakeLocker for each broadcast of the action
     * registered in loginAndFinishActivity, without reading the intent.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent) {
            WakeLocker.acquire(ActivityAutologin.this);
            WakeLocker.release();
        }
    };


    @Override
    public void onResponse (TaxiMessage msg, TaxiMessageResponse response) {
        if (loadingDialog != null) {
            loadingDialog.hideLoading();
        }

        // Whatever the answer type, result code or login status, the screen moves on to
        // startMainActivity; the branches differ only in their tests.
        if (response instanceof LoginResponse) {
            if (response.getResponse() == 0) {
                LoginResponse loginResponse = (LoginResponse) response;
                if (loginResponse.getLoginStatus() == 0) {
                    startMainActivity();
                } else if (loginResponse.getLoginStatus() == 3) {
                    startMainActivity();
                } else {
                    startMainActivity();
                }
            } else {
                startMainActivity();
            }
        } else {
            startMainActivity();
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode,
                                     @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // requestCodeSettings, which is 1, comes back from the wireless or location settings
        // screens; 1341 and 1339 run the checks in finishStory again.
        if (requestCode == requestCodeSettings) {
            startMainActivity();
        } else if (requestCode == 1341) {
            finishStory();
        } else if (requestCode == 1339) {
            finishStory();
        }
    }

    private void startMainActivity () {
        startMainActivity(true);
    }

    /**
     * When showLocationDialog is false the GPS check is skipped, which is how the No answer of the
     * GPS dialog gets past it.
     */
    private void startMainActivity (boolean showLocationDialog) {
        Log.d(TAG, "startMainActivity");
        Settings settings = Settings.getInstance(this);
        // compareTo("") != 0 holds for any non-empty string, so the stored profile is sent only
        // when both e-mail and password are saved.
        if (settings != null && settings.getEmail().compareTo("") != 0 && settings.getPassword().compareTo("") != 0) {
            Log.d(TAG, "AddExistingUserFromSavedData");
            AddExistingUserFromSavedData addExistingUserFromSavedData = new AddExistingUserFromSavedData();
            AndroidId anId = new AndroidId(this);
            addExistingUserFromSavedData
                    .setDeviceToken(anId.getAndroidId())
                    .setDeviceType("android")
                    .setEmail(settings.getEmail())
                    .setPassword(settings.getPassword())
                    .setName(settings.getName())
                    .setSurname(settings.getSurname())
                    .setPhone(settings.getMobile());

            // The answer is ignored, and the rest of this method does not wait for the request.
            SendMessageTask sendMessageTask = new SendMessageTask(new SendMessageTask.OnTaxiServiceResponseListener() {
                @Override
                public void onResponse (TaxiMessage msg, TaxiMessageResponse response) {

                }
            }, this);
            sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addExistingUserFromSavedData);
        } else {
            Log.d(TAG, "AddExistingUserFromSavedData skipped");
        }

        ConnectionDetector connectionDetector = new ConnectionDetector(getApplicationContext());
        boolean isInternetPresent = connectionDetector.isConnectingToInternet();
        if (isInternetPresent) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (showLocationDialog && (locationManager == null || !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
                showGPSDisabledAlertToUser(false);
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP closes any activities above an existing MainActivity in the task, and
                // finish() then removes this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(Globals.EXTRA_CONNECTION_STATE, 4);
                startActivity(intent);
                finish();
                Log.d(TAG, "finish()");
            }
        } else {
            onConnectivityChanged(false);
        }
    }

    @Override
    protected void onConnectivityChanged (boolean isConnected) {
        if (!isConnected) {
            Resources res = getResources();
            // Yes opens the wireless settings, whose return runs startMainActivity through
            // onActivityResult; No calls startMainActivity at once, which shows this dialog again
            // while the network is still down.
            hapticDialog.showHapticDialog(res.getString(R.string.dialog_error), res.getString(R.string.dialog_connectivity_error), HapticDialog.HapticDialogButtonType.YesNo, (response, dialogType, extraObject) -> {
                if (response == HapticDialog.HapticDialogResponse.Yes) {
                    startActivityForResult(new Intent("android.settings.WIRELESS_SETTINGS"), requestCodeSettings);
                } else if (response == HapticDialog.HapticDialogResponse.No) {
                    startMainActivity();
                }
            }, HapticDialog.HapticDialogType.DoNothing);
        } else {
            // When the network comes back, the dialog closes and the flow tries again.
            hapticDialog.hideHapticDialog();
            startMainActivity();
        }
    }

    @Override
    protected void onLocationStateChanged (boolean isEnabled) {
        // Turning GPS on closes the dialog and continues; turning it off shows the dialog.
        showGPSDisabledAlertToUser(isEnabled);
    }


    private void showGPSDisabledAlertToUser (boolean removeDialog) {
        if (!removeDialog) {
            Resources res = getResources();
            hapticDialog.showHapticDialog(res.getString(R.string.dialog_title), res.getString(R.string.gps_disabled_alert_message), HapticDialog.HapticDialogButtonType.YesNo, (response, dialogType, extraObject) -> {
                if (response == HapticDialog.HapticDialogResponse.Yes) {
                    startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), requestCodeSettings);
                } else if (response == HapticDialog.HapticDialogResponse.No) {
                    // Passing false skips the GPS check, so declining does not reopen this dialog
                    // and the user goes on without GPS.
                    startMainActivity(false);

                }
            }, HapticDialog.HapticDialogType.DoNothing);
        } else {
            hapticDialog.hideHapticDialog();
            startMainActivity();
        }
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        activityClosed = true;   // a runnable still pending or a later fix logs in no more
        if (tracker != null) {
            tracker.stopUsingGPS();
        }
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver was never
            // registered, as happens when loginAndFinishActivity did not reach a stored account.
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
