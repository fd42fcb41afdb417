package com.solteno;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solteno.activity.ActivityActiveVehicles;
import com.solteno.activity.ActivityChangeCreditCard;
import com.solteno.activity.ActivityConnected;
import com.solteno.activity.ActivityLogin;
import com.solteno.activity.ActivityOrderHistory;
import com.solteno.activity.ActivitySetting;
import com.solteno.activity.MessagingActivity;
import com.solteno.activity.SearchActivity;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.model.Model;
import com.solteno.permission.Permission;
import com.solteno.requests.AddAnonymousAppUserLocallyForEkstra;
import com.solteno.requests.AddAppUserLocallyForEkstra;
import com.solteno.requests.LogOff;
import com.solteno.requests.TaxiMessage;
import com.solteno.util.AndroidId;
import com.solteno.util.AppSettings;
import com.solteno.util.ApplicationUpdater;
import com.solteno.util.Braintree;
import com.galdavex.netcab.R;
import org.osmdroid.util.GeoPoint;

public class MainActivity extends ActivityConnected
        implements SendMessageTask.OnTaxiServiceResponseListener,
        View.OnClickListener, GPSTracker.OnGPSTracker,
        SendMessageTask.OnTaxiServiceEkstraListener,
        FusedLocationTracker.FusedLocationTrackerInterface
{
    /**
     * Static, so the flag is shared by every instance of this activity. The locate-me button
     * resets it to false.
     */
    public static boolean mapHasMoved = false;
    int currentStatus = 0;
    View view;
    private AndroidId androidId;
    ApplicationUpdater applicationUpdater;
    AppEventsLogger facebookLogger;
    FusedLocationTracker gps;
    DatabaseHandler db;
    FrameLayout frameMap;
    LinearLayout myLayout;
    RelativeLayout layout_parent_main;
    RelativeLayout rlTimeDisplay;

    private DrawerLayout mDrawerLayout;
    private NavigationView navigationView;

    private ImageButton btnBookNow;
    private ImageButton btnOpenMenu;
    ImageButton callCenterButton;
    private TextView txbButtonText;

    int widthE;
    int heightE;

    /**
     * 0 without intent data, 3 while a booking is active. Read from the intent and the database in
     * onCreate.
     */
    private int mActivityState = 0;
    private boolean completeBool;
    private double latitude = 0, longitude = 0;
    Location location;
    LinearLayout llStatusDisplay;
    private TextView tvStatusDisplay;
    View locateMeButton;
    Location myTrueLocation;
    private TextView tvCenter;
    private double searchLat, searchLon;

    private HapticDialog hapticDialog = new HapticDialog(this);

    private View.OnClickListener followLinkOnClickListener;

    /**
     * Defaults only. onCreate replaces both values with AppSettings before the update thread
     * starts.
     */
    int threadUpdateRefreshTime = 20000;
    double distanceMovedUpdateThreshold = 20.0;

    Thread threadLocationUpdate;

    LoadingDialog loadingDialog = new LoadingDialog(this);

    boolean enableUpdateLocation;
    
    Permission permission = new Permission(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("Location", "OnCreate");
        enableUpdateLocation = true;

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        // Asks the user to install or update Play services. Startup continues whether or not that
        // succeeds.
        if(googleApiAvailability.isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS) {
            googleApiAvailability.makeGooglePlayServicesAvailable(this);
        }

        //Initialize the Facebook SDK before executing any other operations,
        //especially, if you're using Facebook UI elements.
        FacebookSdk.sdkInitialize(getApplicationContext(), new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
                Log.d("FacebookSDK", "onInitialited");
            }
        });

        facebookLogger = AppEventsLogger.newLogger(getApplicationContext());
        facebookLogger.logEvent("MainActivity onCreate");

        androidId = new AndroidId(this);
        // check if we must request permissions
        String[] permissions = new String[1];
        permissions[0] = android.Manifest.permission.ACCESS_FINE_LOCATION;

        if(permission.hasPermissions(permissions)) {
            // Request code 1340 identifies this location request when the permission result comes
            // back.
            permission.requestMultiplePermissions(permissions, 1340);
        }

        // The configured threshold and refresh time must be read before the thread starts.
        // Otherwise it runs with the field defaults of 20000 and 20.0.
        if (threadLocationUpdate == null) {
            distanceMovedUpdateThreshold = AppSettings.getDistanceMovedUpdateThreshold();
            threadUpdateRefreshTime = AppSettings.getLocationUpdateAllowRefreshTime();
            CreateAndStartThreadLocationUpdate();
        }

        // Lifts every StrictMode thread restriction for the main thread. Disk or network calls
        // made on it afterwards are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        widthE = size.x;
        heightE = size.y;

        Intent inte = getIntent();
        // Without an intent the activity starts in state 0
        mActivityState = (inte == null) ? 0 : inte.getIntExtra("com.solteno.CONNECTION_STATE", 0);
        // True only when extras exist and "completetomain" is true. A missing key reads as false.
        completeBool = !(inte == null || inte.getExtras() == null) && inte.getExtras().getBoolean("completetomain");
        // With extras present but no "latitude" or "longitude" key, Bundle.getDouble returns 0.0,
        // not the configured default. The defaults apply only when there is no intent or no
        // extras.
        double lat = (!(inte == null || inte.getExtras() == null)) ? inte.getExtras().getDouble("latitude") : Double.valueOf(AppSettings.getDefaultLat());
        double lon = (!(inte == null || inte.getExtras() == null)) ? inte.getExtras().getDouble("longitude") :  Double.valueOf(AppSettings.getDefaultLon());
        String location = (!(inte == null || inte.getExtras() == null)) ? inte.getExtras().getString("location") : "";

        db = new DatabaseHandler(this);
        final Settings settings = Settings.getInstance(this);

        if(!AppSettings.getEnableAdminMode()) {
            setContentView(R.layout.layout_drawer);
        } else {
            setContentView(R.layout.layout_admin_drawer);
            // applicationUpdater is set only in admin mode and stays null otherwise.
            applicationUpdater = new ApplicationUpdater(this);
        }

        //creating navigation drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        // Each item is checked and the drawer closed before the action runs. Returning true keeps
        // the item shown as selected.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        menuItem.setChecked(true);
                        mDrawerLayout.closeDrawers();

                        switch (menuItem.getItemId()) {
                            case R.id.nav_messages:
                                if (Settings.getInstance(getApplicationContext()).getLoginActive()) {
                                    // Messaging opens only while waiting for a taxi or driving. A
                                    // status of -1 shows the no-orders dialog, and any other
                                    // status does nothing.
                                    if( Model.currentState == Model.SessionState.WaitingForTaxi ||
                                            Model.currentState == Model.SessionState.Driving){
                                        Intent messagingIntent = new Intent(MainActivity.this, MessagingActivity.class);
                                        startActivityForResult(messagingIntent, 7);
                                    }
                                    else if (MainActivity.this.currentStatus == -1) {
                                        hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_no_active_orders_title),
                                                getResources().getString(R.string.dialog_no_active_orders_message),
                                                HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.DoNothing, null);
                                    }
                                } else {
                                    hapticDialog.showHapticDialog(getResources().getString(R.string.title_activity_register_login),
                                            String.format(getResources().getString(R.string.dialog_login_to_use_function), getResources().getString(R.string.btn_messages_text)),
                                            HapticDialog.HapticDialogButtonType.YesNo, hapticDialogResultListener, HapticDialog.HapticDialogType.Login, null);

                                }

                                break;
                            case R.id.nav_find_location:
                                // Stops location updates from recentering the map while the user
                                // picks a place. The locate-me button turns them back on.
                                enableUpdateLocation = false;
                                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                                intent.putExtra("myLocationInsertLat", latitude);
                                intent.putExtra("myLocationInsertLon", longitude);

                                if (Settings.getInstance(getApplicationContext()).getLoginActive())
                                    intent.putExtra("maintosearch", true);
                                else
                                    intent.putExtra("maintosearch", false);

                                // Request code 6 marks the search result when it returns to this
                                // activity.
                                startActivityForResult(intent, 6);
                                break;
                            case R.id.nav_active_vehicles:
                                if (Settings.getInstance(getApplicationContext()).getLoginActive()) {
                                    Intent intentAV = new Intent(MainActivity.this, ActivityActiveVehicles.class);
                                    startActivityForResult(intentAV, 11);
                                } else {
                                    hapticDialog.showHapticDialog(getResources().getString(R.string.title_activity_register_login),
                                            String.format(getResources().getString(R.string.dialog_login_to_use_function), getResources().getString(R.string.activeVehicles)),
                                            HapticDialog.HapticDialogButtonType.YesNo, hapticDialogResultListener, HapticDialog.HapticDialogType.Login, null);
                                }
                                break;
                            case R.id.nav_credit_card:
                                if (Settings.getInstance(MainActivity.this).getLoginActive()) {
                                    Intent intentCC = new Intent(MainActivity.this, ActivityChangeCreditCard.class);
                                    startActivityForResult(intentCC, 12);
                                } else {
                                    hapticDialog.showHapticDialog(getString(R.string.title_activity_register_login),
                                            String.format(getString(R.string.dialog_login_to_use_function), getString(R.string.bt_card_details)),
                                            HapticDialog.HapticDialogButtonType.YesNo, hapticDialogResultListener, HapticDialog.HapticDialogType.Login, null);
                                }
                                break;
                            case R.id.nav_settings:
                                if (Settings.getInstance(getApplicationContext()).getLoginActive()) {
                                    Intent intentS = new Intent(MainActivity.this, ActivitySetting.class);
                                    boolean email=Settings.getInstance(getApplicationContext()).getLoginActive();
                                    intentS.putExtra("maintosetting",email );
                                    startActivity(intentS);
                                } else {
                                    hapticDialog.showHapticDialog(getResources().getString(R.string.enotifytitle), getResources().getString(R.string.enotifylogin), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.DoNothing, null);
                                }
                                break;
                            case R.id.nav_order_history:
                                if(Settings.getInstance(getApplicationContext()).getLoginActive()) {
                                    Intent intentS = new Intent(MainActivity.this, ActivityOrderHistory.class);
                                    startActivityForResult(intentS, 8);
                                }
                                else {
                                    hapticDialog.showHapticDialog(getString(R.string.title_activity_register_login),
                                            String.format(getString(R.string.dialog_login_to_use_function), getString(R.string.order_history)),
                                            HapticDialog.HapticDialogButtonType.YesNo, hapticDialogResultListener, HapticDialog.HapticDialogType.Login, null);
                                }
                                break;
                            case R.id.nav_update_app:
                                applicationUpdater.checkForUpdate();
                                break;
                            case R.id.nav_login:
                                // Login and logout act only with no order in progress. In any
                                // other session state, tapping the item does nothing.
                                if(Model.currentState == Model.SessionState.WithoutOrder) {
                                    if (!Settings.getInstance(MainActivity.this).getLoginActive()) {
                                        MenuItem item = menuItem;
                                        item.setTitle(getResources().getString(R.string.login));

                                        // State 3 means a booking is active. The dialog is shown
                                        // and the handler returns early, so the login screen is
                                        // not opened.
                                        if (mActivityState == 3) {
                                            hapticDialog.showHapticDialog(AppSettings.getAppName(),
                                                    getResources().getString(R.string.no_login_while_booking_active),
                                                    HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.DoNothing, null);
                                            return true;
                                        }

                                        Intent intentS = new Intent(MainActivity.this, ActivityLogin.class);
                                        startActivityForResult(intentS, 0);
                                    } else {
                                        menuItem.setTitle(getResources().getString(R.string.logout));

                                        // As with login, logout is refused while a booking is
                                        // active, and the credentials are kept.
                                        if (mActivityState == 3) {
                                            hapticDialog.showHapticDialog(AppSettings.getAppName(),
                                                    getResources().getString(R.string.no_logout_while_booking_active),
                                                    HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.DoNothing, null);
                                            return true;
                                        }

                                        // The LogOff message reads the email and password here,
                                        // before the lines below clear them, so this order must
                                        // stay. The loading dialog is attached to
                                        // layout_parent_main, which is assigned later in onCreate
                                        // but is already set whenever this menu callback runs.
                                        SendMessageTask sendMessageTask = new SendMessageTask(MainActivity.this, getApplicationContext());
                                        loadingDialog.showLoading("", layout_parent_main);
                                        LogOff logOff = new LogOff();
                                        logOff.setEmail(settings.getEmail()).setPassword(settings.getPassword());
                                        sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TaxiMessage[]{logOff});

                                        // Clears the stored login locally right away, without
                                        // waiting for the server reply.
                                        settings.setMobile("");
                                        settings.setEmail("");
                                        settings.setPassword("");
                                        settings.setLoginAtive(false);
                                        settings.setName("");
                                        settings.setSurname("");
                                    }
                                }
                        }
                        return true;
                    }
                });

        View headerView = navigationView.getHeaderView(0);
        headerView.setOnClickListener(followLinkOnClickListener);

        if (!Settings.getInstance(this).getLoginActive()) {
            navigationView.getMenu().findItem(R.id.nav_login).setTitle(getResources().getString(R.string.login));

        } else {
            navigationView.getMenu().findItem(R.id.nav_login).setTitle(getResources().getString(R.string.logout));

        }

        // The credit card item is null-checked before use. It is shown only when the estimated
        // price is given after the ride.
        if(navigationView.getMenu().findItem(R.id.nav_credit_card) != null)
            navigationView.getMenu().findItem(R.id.nav_credit_card).setVisible(AppSettings.getEstimatedPriceShownAfterRide());

        // Hidden at startup, whatever the login state.
        navigationView.getMenu().findItem(R.id.nav_messages).setVisible(false);

        layout_parent_main = (RelativeLayout) findViewById(R.id.layout_parent_main);
        // A global layout listener fires after every layout pass, so the system UI is hidden again
        // each time the layout changes.
        layout_parent_main.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                hideSystemUIWithDelay();
            }
        });

        locateMeButton = findViewById(R.id.locateMeButton);
        locateMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapHasMoved = false;
                enableUpdateLocation = true;

                // Uses the stored device fix when one exists. Otherwise it asks for the current
                // location.
                if (myTrueLocation != null) {
                    markMyLocation();
                }
                else
                    showMyLocation();
            }
        });

        callCenterButton = (ImageButton) findViewById(R.id.callCenterButton);

        if(AppSettings.getEnableCallCenterButton()) {
            callCenterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ACTION_DIAL only opens the dialer with the number filled in. The user places
                    // the call, and no call permission is needed.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + AppSettings.getCallCenterPhoneNumber()));
                    startActivity(intent);
                }
            });

            callCenterButton.setVisibility(View.VISIBLE);
        }
        else {
            callCenterButton.setVisibility(View.GONE);
        }

        if(AppSettings.getHideGpsIconeIfNoLocation()) {
            locateMeButton.setVisibility(View.GONE);
        }

        initializeOSMap();

        SendMessageTask sendMessageTask = new SendMessageTask(this, getApplicationContext());
        String imei = "";

        if(permission.checkReadPhoneStatePermission()) {
            try {
                imei = androidId.getAndroidId();

                // Registers an anonymous user only in Ekstra mode and only when the Android id or
                // the stored email is non-empty. If that lookup throws, the exception is logged
                // and imei stays empty.
                if(!(imei.compareTo("") == 0 && settings.getEmail().compareTo("") == 0) && AppSettings.getEnableEkstraMode()) {
                    AddAnonymousAppUserLocallyForEkstra addAnonymousAppUserLocallyForEkstra = new AddAnonymousAppUserLocallyForEkstra();
                    addAnonymousAppUserLocallyForEkstra.setDeviceType("android").setImei(imei);
                    sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TaxiMessage[]{addAnonymousAppUserLocallyForEkstra});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The same non-empty test as above. imei is still "" here when the phone state permission
        // is missing or the lookup failed, so a stored email alone is enough to register.
        if(!(imei.compareTo("") == 0 && settings.getEmail().compareTo("") == 0)) {
            SendMessageTask task = new SendMessageTask(this, getApplicationContext());

            if(AppSettings.getEnableEkstraMode()) {
                AddAppUserLocallyForEkstra addAppUserLocallyForEkstra = new AddAppUserLocallyForEkstra();
                addAppUserLocallyForEkstra.setName(settings.getName())
                        .setSurname(settings.getSurname())
                        .setPhone(settings.getMobile())
                        .setEmail(settings.getEmail())
                        .setPassword(settings.getPassword())
                        .setDeviceToken("")
                        .setDeviceType("android")
                        .setImei(imei)
                        .setEkstraIdAppUser(settings.getEkstraIdAppUser());

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TaxiMessage[]{addAppUserLocallyForEkstra});
            }
        }

        searchLat = Double.parseDouble(AppSettings.getDefaultLat());
        searchLon = Double.parseDouble(AppSettings.getDefaultLon());

        if(AppSettings.getEnableEkstraMode()) {
            rlTimeDisplay = (RelativeLayout) findViewById(R.id.rlTimeDisplay);
        }

        tvCenter = (TextView) findViewById(R.id.tvCenter);
        tvStatusDisplay = (TextView) findViewById(R.id.tvStatusDisplay);
        myLayout = (LinearLayout) findViewById(R.id.myLayout);
        llStatusDisplay = (LinearLayout) findViewById(R.id.llStatusDisplay);

        btnBookNow = (ImageButton) findViewById(R.id.btnBookNow);

        // On touch, the button background is hue-shifted on press and cleared on release. The
        // listener returns false, so the click listener still receives the tap.
        btnBookNow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.getBackground().setColorFilter(ColorFilterGenerator.adjustHue(10f));
                        v.invalidate();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                    }
                }
                return false;
            }
        });

        btnOpenMenu = (ImageButton) findViewById(R.id.btnOpenMenu);
        Button btn_login =(Button) findViewById(R.id.btnLogin);
        frameMap = (FrameLayout)findViewById(R.id.framelayoutMap);
        // The login button's id is swapped to login_button or logout_button. The shared onClick
        // handler can then tell which action the button currently stands for.
        if (!Settings.getInstance(getApplicationContext()).getLoginActive() && !AppSettings.getEnableAnonymousOrders()) {
            btn_login.setText(getResources().getString(R.string.login));
            btn_login.setId(R.id.login_button);
        } else {
            if (db.getStatus().equals("true")) {
                mActivityState = 3;
            }
            btn_login.setText(getResources().getString(R.string.logout));
            btn_login.setId(R.id.logout_button);

        }
        btn_login.setOnClickListener(this);
        btnBookNow.setOnClickListener(this);
        btnOpenMenu.setOnClickListener(this);
        btnOpenMenu.setId(R.id.book_now_frame_layout_button);

        // The tracker gets layout_parent_main, which must already be assigned above.
        gps = new FusedLocationTracker(this, this, layout_parent_main);

        // Centers the map on the last known fix. If there is none, it falls back to the configured
        // default coordinates.
        gps.getLastKnownLocation(myLoc -> {

            if (myLoc != null) {
                latitude = myLoc.getLatitude();
                longitude = myLoc.getLongitude();

                dynamicCenterMap(new GeoPoint(latitude, longitude));
            } else {
                latitude = Double.parseDouble(AppSettings.getDefaultLat());
                longitude = Double.parseDouble(AppSettings.getDefaultLon());
                dynamicCenterMap(new GeoPoint(latitude, longitude));
            }
        });

        txbButtonText = (TextView) findViewById(R.id.txbButtonTitle);

        // A completed booking hands its coordinates and address back through the intent. They are
        // persisted and the booking is marked active, both in memory (state 3) and in the
        // database.
        if(completeBool) {
            myLayout.setVisibility(View.GONE);
            settings.setLat(String.valueOf(lat));
            settings.setLon(String.valueOf(lon));
            settings.setLocation(location);

            mActivityState = 3;
            db.updateStatus(settings.getEmail(), settings.getPassword(), "true");
        }
        else if(mActivityState == 3) {
            // With a booking active, the main button is re-identified as the cancel button and its
            // label changed. onClick reacts to the id, not to the view.
            btnBookNow.setId(R.id.cancel_taxi_button);
            txbButtonText.setText(getResources().getString(R.string.btn_canceltaxi_str));
            tvCenter.setVisibility(View.GONE);
        }
        else {
            btnBookNow.setId(R.id.book_now_button);
            txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
        }

        if(AppSettings.getEnableRequestCategories()) {
            requestCategories();
        }

        // Firebase is initialized before the messaging instance is used for the "alerts" topic.
        FirebaseApp.initializeApp(this);
        FirebaseMessaging.getInstance().subscribeToTopic("alerts");

        // Request the Braintree client token
        Braintree.getClientToken();

        if(AppSettings.getEnableNearestTaxiTimeDisplay()) {
            refreshNearestTaxiTime();
            onGetNearestTaxiTime();
        }

        showGDPRConsentDialog();
    }

    /**
     * Shown only to users with a stored email. After any dialog result, the "neverShowAgain" flag
     * in the "GDPR" preferences stops it from appearing again.
     */
    private void showGDPRConsentDialog() {
        if(Settings.getInstance(this).getEmail().length() > 0) {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                    "GDPR", Context.MODE_PRIVATE);

            SharedPreferences.Editor preferenceEditor = prefs.edit();

            if(!prefs.getBoolean("neverShowAgain", false)) {
                hapticDialog.showHapticDialog(getString(R.string.gdprTitle), getString(R.string.gdprMessage),
                        HapticDialog.HapticDialogButtonType.Confirm, (dialogResult, dialogType, dialogText) -> {
                            if (preferenceEditor != null) {
                                preferenceEditor.putBoolean("neverShowAgain", true);
                                preferenceEditor.apply();
                            }
                        }, HapticDialog.HapticDialogType.DoNothing, null);
            }
        }
    }

}
