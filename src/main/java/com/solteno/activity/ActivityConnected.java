/*
 * Base activity that keeps the screen in immersive mode and watches network and location provider
 * state, showing a loading dialog while either one is lost. onCreate records the starting state of
 * both. onResume registers two broadcast receivers and onPause unregisters them, so updates only
 * arrive while the activity is in the foreground. Each broadcast re-checks the state and passes it
 * to an on...Updated method, which compares it with the stored flag and calls the matching
 * on...Changed hook only when the state differs; subclasses can override either hook. System UI
 * flags are computed from app settings in onCreate and reapplied after each resume.
 */
package com.solteno.activity;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.solteno.ConnectionDetector;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.model.Model;
import com.solteno.permission.Permission;
import com.solteno.util.AppSettings;
import com.galdavex.netcab.R;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * This class is used to receive information about network connection state.
 * Other activities must extends this class if they want to know whether mobile is connected to Internet.
 */
public abstract class ActivityConnected extends AppCompatActivity implements ActionMode.Callback {


    /**
     * Static, so every instance of every subclass shares the flags from the most recent
     * getHiddenUiOptions call.
     */
    static int hideUiOptions;
    private View mDecorView;
    /**
     * True while a delayed hide is pending, which stops hideSystemUIWithDelay from queuing a
     * second one.
     */
    private boolean isHidingSystemUI;

    // Flag to store connectivity state
    protected boolean mConnected = true;
    /**
     * Both flags start true and are overwritten with the real state at the end of onCreate, so the
     * receivers report only later changes.
     */
    protected boolean mLocationEnabled = true;
    LoadingDialog loadingDialog;


    public ActivityConnected() {
        // Created at construction, so it exists before any broadcast can reach the change hooks
        // that show and hide it.
        loadingDialog = new LoadingDialog(this);

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the process-wide default font for Calligraphy; attachBaseContext wraps the context
        // with Calligraphy only when the extra mode setting is on.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Quicksand-Medium.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // The decor view must be stored and the flags computed before hideSystemUI runs, or it
        // would apply whatever the static field held before.
        mDecorView = getWindow().getDecorView();
        getHiddenUiOptions();

        hideSystemUI();

        // Hide the action bar
        ActionBar actionBar = getActionBar();
        if (actionBar!=null) {
            actionBar.hide();
        }

        mLocationEnabled = checkLocationState();
        mConnected = checkNetworkConnection();
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The system can bring the bars back on resume, so the hide flags are reapplied here and
        // again once fragments resume.
        hideSystemUI();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        hideSystemUI();
    }

    private void hideSystemUI() {
        mDecorView.setSystemUiVisibility(hideUiOptions);
    }

    private void showSystemUI() {
        // Sets only layout flags, so the status bar shows again while content stays laid out
        // behind it.
        mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void getHiddenUiOptions() {
        boolean showNavigationBar = AppSettings.getShowNavigationBar();
        if(!showNavigationBar) {
            // When settings hide the navigation bar, content is also laid out behind it. In both
            // cases SYSTEM_UI_FLAG_FULLSCREEN hides the status bar.
            hideUiOptions  = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            hideUiOptions  = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
    }

    public void hideSystemUIWithDelay() {
        if(!isHidingSystemUI) {
            isHidingSystemUI = true;
            // The Handler binds to the calling thread's looper, so the hide runs on the UI thread
            // 5000 ms later; the guard flag resets only after that.
            new Handler().postDelayed(() -> {
                hideSystemUI();
                isHidingSystemUI = false;
            }, 5000);
        }
    }

    @Override
    protected void onPause() {
        // Matches the two registrations in onResume, so each pause and resume pair registers and
        // unregisters both receivers once.
        unregisterReceiver(mNetworkStateReceiver);
        unregisterReceiver(mLocationStateReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Model.saveModelState(getApplicationContext());
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        IntentFilter networkIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registering may deliver the current state at once; because the stored flags already hold
        // that state, only a real change reaches the hooks.
        registerReceiver(mNetworkStateReceiver, networkIntentFilter);

        IntentFilter locationIntentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(mLocationStateReceiver, locationIntentFilter);
        super.onResume();
    }

    /**
     * Receives connectivity updates.
     */
    private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onConnectivityUpdated(checkNetworkConnection());
        }
    };

    /**
     * Receives location state updates.
     */
    private final BroadcastReceiver mLocationStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onLocationStateUpdated(checkLocationState());
        }
    };

    private boolean checkNetworkConnection() {
        return new ConnectionDetector(this).isConnectingToInternet();
    }

    private boolean checkLocationState() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // True when either the GPS or the network provider is on; a missing LocationManager counts
        // as disabled.
        return (locationManager != null) && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

    }

    protected void onLocationStateUpdated(boolean locationEnabled) {
        // Example: the flag is true and a broadcast reports false, so the flag becomes false and
        // onLocationStateChanged(false) runs; a second false broadcast then does nothing.
        if(locationEnabled != mLocationEnabled) {
            mLocationEnabled = locationEnabled;
            onLocationStateChanged(locationEnabled);
        }
    }

    protected void onLocationStateChanged(boolean isLocationEnabled) {
        // Create new transaction
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Commit the transaction
        transaction.commit();
        // The GPS message is shown only when location is off and fine location permission is
        // granted; any other case hides the dialog.
        if (!isLocationEnabled  && new Permission(getApplicationContext()).checkFineLocationPermission()){
            loadingDialog.showLoading("GPS disabled", null);
        }
        else if (loadingDialog != null){
            loadingDialog.hideLoading();
        }
    }

    protected void onConnectivityUpdated(boolean isNetworkAvailable) {
        if(isNetworkAvailable != mConnected) {
            mConnected = isNetworkAvailable;
            onConnectivityChanged(isNetworkAvailable);
        }
    }

    protected void onConnectivityChanged(boolean isNetworkAvailable) {
        // Create new transaction
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Commit the transaction
        transaction.commit();
        // Losing the network shows a message in the loading dialog, and getting it back hides the
        // dialog.
        if (!isNetworkAvailable){
            loadingDialog.showLoading("Connection disabled", null);
        }
        else if (loadingDialog != null){
            loadingDialog.hideLoading();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping makes views inflated with this context use the Calligraphy fonts; without the
        // setting, the plain context is used.
        if (AppSettings.getEnableEkstraMode())
            super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        else
            super.attachBaseContext(newBase);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch(item.getItemId()) {

        }
        return false;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning false aborts any action mode before it starts.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }
}
