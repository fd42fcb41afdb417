package com.solteno;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.solteno.activity.ActivityConnected;
import com.solteno.activity.BookingOverview;
import com.solteno.activity.SearchActivity;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.model.CancelOrder;
import com.solteno.model.Model;
import com.solteno.permission.Permission;
import com.solteno.requests.GetRouteBetweenPoints;
import com.solteno.requests.TaxiMessage;
import com.solteno.util.AndroidId;
import com.solteno.util.AppSettings;
import com.solteno.util.CompanyTariff;
import com.solteno.util.UnitMarker;
import com.galdavex.netcab.R;
import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MainActivity extends ActivityConnected
        implements SendMessageTask.OnTaxiServiceResponseListener, View.OnClickListener, GPSTracker.OnGPSTracker,
        SendMessageTask.OnTaxiServiceEkstraListener, FusedLocationTracker.FusedLocationTrackerInterface {

    private DrawerLayout mDrawerLayout;


    private NavigationView navigationView;

    private ImageButton btnBookNow;

    private TextView tvCenter;

    private TextView txbButtonText;

    public static int idTarget;


    private String searchAddress;

    private double searchLat, searchLon;

    /**
     * May be called off the UI thread, so the menu is updated through runOnUiThread. A count of 0
     * or less shows the plain title, and 3 shows "<title> (3)".
     */
    public void setMessageButtonNumber(final int count) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MenuItem messagesItem = navigationView.getMenu().findItem(R.id.nav_messages);
                if (count > 0) {
                    messagesItem.setTitle(String.format("%s (%s)", getResources().getText(R.string.btn_messages_text), Integer.toString(count)));
                } else {
                    messagesItem.setTitle(getResources().getText(R.string.btn_messages_text));
                }
            }
        });
    }

    LinearLayout myLayout;
    FusedLocationTracker gps;
    LocationManager locationManager;
    private AndroidId androidId;


    private IntentFilter mIntent;

    ItemizedIconOverlay<OverlayItem> customerLocationOverlay;
    UnitMarker[] sortedMarkers;
    GeoPoint gPt;
    boolean addressFocused;
    boolean driverMarkerOpened;
    Location location;
    FrameLayout frameMap;
    View view;
    RelativeLayout layout_parent_main;
    Timer repeatTask;
    Timer repGetTaxiNum;


    DatabaseHandler db;

    Location myTrueLocation;

    /**
     * The unread count from preferences is shown only when logged in and showInNavigation is set.
     * The item is hidden entirely when messaging is disabled.
     */
    public void showHideMessageButton(boolean showInNavigation, int msgCount){
        MenuItem messagesItem = navigationView.getMenu().findItem(R.id.nav_messages);

        if(AppSettings.getEnableMessagingAndPushNotifications()) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            int msgs_unread = settings.getInt("msgs_unread", 0);

            if (msgs_unread > 0 && Settings.getInstance(getApplicationContext()).getLoginActive() && showInNavigation) {
                messagesItem.setTitle(String.format("%s (%s)", getResources().getText(R.string.btn_messages_text), Integer.toString(msgs_unread)));
            } else {
                messagesItem.setTitle(getResources().getText(R.string.btn_messages_text));
            }

            messagesItem.setVisible(true);
        } else {
            messagesItem.setVisible(false);
        }
    }

    private CompanyTariff companyTariff;

    boolean locateMe = true;
    boolean callCancel = false;
    private String taxiOnWay = "0";
    private String customerInCar = "0";
    private String bookComplete = "0";
    private GetCentralLocation gcl = null;
    int previousStatus = 0;
    MapView mMapView = null;
    int repeatInterval = 10000;
    boolean enableUpdateLocation;

    //hold destination lat,lon
    private String searchDestinationAddress = "";
    private double searchDestinationLat = 0;
    private double searchDestinationLon = 0;


    boolean searchAddressUnderDisplay = false;

    private double latitude = 0, longitude = 0; // CustomerLatitude & CustomerLongitude

    private boolean bookingNow = true;
    /**
     * Timing for the location-update worker, in ms. threadPassedTime accumulates between
     * refreshes.
     */
    int threadUpdateTime = 5000, threadUpdateRefreshTime = 20000, threadPassedTime = 0;
    volatile boolean shouldUpdateTimeThreadRun = true, canUpdateLocationByTime = false;
    Thread threadLocationUpdate;
    LoadingDialog loadingDialog = new LoadingDialog(this);
    public static boolean returnedFromBooking = false;

    public static boolean mapHasMoved = false;

    Permission permission = new Permission(this);

    private HapticDialog hapticDialog = new HapticDialog(this);

    // 0 = booking, 1 = marker info shown, 3 = order in progress
    private int mActivityState = 0;

    private boolean isFirstLocationChange = true;

    @Override
    public void onLocationReceived(Location location) {

        if (!permission.checkFineLocationPermission())
            return;


        // Both coordinates at 0 means no fix has been stored yet, so this fix is treated as the
        // first one and always recenters the map.
        if (latitude == 0.0 && longitude == 0.0) {
            isFirstLocationChange = true;
        }
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        myTrueLocation = new Location("myTrueLocation1x33");
        myTrueLocation.setLatitude(latitude);
        myTrueLocation.setLongitude(longitude);
        Log.d("onLocationReceived", "" + latitude + ", " + longitude);

        Location tmpLoc = new Location("tmpCenter");
        tmpLoc.setLatitude(latitude);
        tmpLoc.setLongitude(longitude);

        // Once the user has moved the map, later fixes no longer recenter it. The first fix still
        // does.
        if (!mapHasMoved || isFirstLocationChange) {
            markMyLocation();
            dynamicCenterMap(new GeoPoint(location));
        }

        locationUpdate();

        isFirstLocationChange = false;
    }

    public void toggleLeftMenu() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    public static Bitmap createDrawableFromView(Context context, View view) {
        return createDrawableFromView(context, view, 0.0f);
    }

    // renders the view into a bitmap rotated by the given angle
    public static Bitmap createDrawableFromView(Context context, View view, float rotation) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((MainActivity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(view.getLeft(), view.getTop(), view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();

        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // periodically allows a location update once the refresh time has passed
    private void CreateAndStartThreadLocationUpdate() {
        threadPassedTime = 0;
        canUpdateLocationByTime = true;
        shouldUpdateTimeThreadRun = true;

        threadLocationUpdate = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends only when shouldUpdateTimeThreadRun is cleared. An interrupt is
                // only logged.
                while (shouldUpdateTimeThreadRun) {
                    try {
                        Thread.sleep(threadUpdateTime);
                        threadPassedTime += threadUpdateTime;
                        if (threadPassedTime < threadUpdateRefreshTime && !canUpdateLocationByTime) {
                            canUpdateLocationByTime = false;
                            continue;
                        }
                        canUpdateLocationByTime = true;
                        threadPassedTime = 0;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        threadLocationUpdate.start();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();



        // If Play Services is missing or outdated, the user is prompted to resolve it. Execution
        // continues either way.
        int response = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (response != ConnectionResult.SUCCESS)
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("NOW"));

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // State 3 means an order is in progress. The book button is reused as a cancel or
            // "didn't get taxi" button, and its id is set to match that action.
            if (mActivityState == 3) {
                if (previousStatus == 3) {
                    txbButtonText.setText(getResources().getString(R.string.btn_notaxi));
                    btnBookNow.setId(R.id.didnt_get_taxi_button);
                } else {
                    txbButtonText.setText(getResources().getString(R.string.btn_canceltaxi_str));
                    btnBookNow.setId(R.id.cancel_taxi_button);
                }

                tvCenter.setVisibility(View.GONE);
                myLayout.setVisibility(View.GONE);

                // GET LAT&LON OF SAVED LOCATION
                Settings st = Settings.getInstance(this);
                // The saved coordinates are stored as strings. parseDouble throws on null or
                // non-numeric text.
                double latitude = Double.parseDouble(st.getLat());
                double longitude = Double.parseDouble(st.getLon());
                String location = st.getLocation();

                try {
                    locateMe = false;
                    this.latitude = latitude;
                    this.longitude = longitude;
                    gPt = new GeoPoint(latitude, longitude);
                    if (!mapHasMoved) {
                        dynamicCenterMap(gPt);
                    }

                    // Marks the map as moved so incoming GPS fixes stop recentering it away from
                    // the order location.
                    mapHasMoved = true;
                    enableUpdateLocation = false;

                    Context themedContext = new ContextThemeWrapper(getApplicationContext(), R.style.Transparent);
                    LayoutInflater inflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    ViewGroup frameMap = (ViewGroup) findViewById(R.id.framelayoutMap);

                    View view = inflater.inflate(R.layout.info_marker, frameMap, false);
                    TextView tv = (TextView) view.findViewById(R.id.customerCenter);
                    tv.setText(location);

                    //show customer location only when not in driving state
                    if (NotificationSettings.getInstance(this).getDrivingStatus().equals("false")) {
                        mMapView.getOverlays().add(customerLocationOverlay);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // Polls order status every repeatInterval ms (10000) after a 1 s delay, on the
                // Timer's own background thread.
                repeatTask = new Timer();
                repeatTask.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        onStatus();
                    }
                }, 1000, repeatInterval);
            } else {
                onGetData();
                txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
                btnBookNow.setId(R.id.book_now_button);

                tvCenter.setVisibility(View.VISIBLE);
                myLayout.setVisibility(View.VISIBLE);

                if (getResources().getBoolean(R.bool.show_driver_id)) {
                    myLayout.setVisibility(View.GONE);
                }

                // A cancelled Timer cannot be reused, so the order-status poll is dropped when no
                // order is active.
                if (repeatTask != null) {
                    repeatTask.cancel();
                }


                // The searchAddressUnderDisplay guard applies a search result to the screen and
                // map only once, not on every resume.
                if (searchAddress != null && !searchAddressUnderDisplay) {
                    searchAddressUnderDisplay = true;

                    tvCenter.setText(searchAddress);
                    AutoCompleteTextView txbSearchAddress = (AutoCompleteTextView) findViewById(R.id.acAddress);
                    if (txbSearchAddress != null) txbSearchAddress.setText(searchAddress);
                    gPt = new GeoPoint(searchLat, searchLon);

                    if (!mapHasMoved) {
                        dynamicCenterMap(gPt);
                    }
                }

                startRepeatingTask();
            }
        } else {
            if (searchAddress != null && !searchAddressUnderDisplay) {
                searchAddressUnderDisplay = true;

                tvCenter.setText(searchAddress);
                AutoCompleteTextView txbSearchAddress = (AutoCompleteTextView) findViewById(R.id.acAddress);
                if (txbSearchAddress != null) txbSearchAddress.setText(searchAddress);
                gPt = new GeoPoint(searchLat, searchLon);
                if (!mapHasMoved) {
                    dynamicCenterMap(gPt);
                }
            }
        }
    }


    /**
     * Each call creates a new Timer and overwrites the reference, so the previous one must be
     * stopped first or both keep running. The task calls the data requests every repeatInterval ms
     * from a background thread.
     */
    void startRepeatingTask() {
        repGetTaxiNum = new Timer();
        repGetTaxiNum.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!getResources().getBoolean(R.bool.enable_nearest_taxi_time_display)) {
                    onGetAvailableTaxiNumber();
                }
                onGetData();
            }
        }, 1000, repeatInterval);
    }

    void stopRepeatingTask() {
        if (repGetTaxiNum != null)
            repGetTaxiNum.cancel();
    }


    @Override
    public void onPause() {
        super.onPause();
        if (gps != null)
            gps.stopUsingGPS();
        // Both timers are cancelled here. onResume creates fresh ones because a cancelled Timer
        // cannot be rescheduled.
        if (repeatTask != null) {
            repeatTask.cancel();
        }
        stopRepeatingTask();

        if (mIntent != null)
            mIntent = null;

        try {
            // State 1 means a marker info view is attached to the map frame. It is removed unless
            // a driver marker is open.
            if (mActivityState == 1 && !driverMarkerOpened) {
                frameMap.removeView(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // Repeats the onPause cleanup. Cancelling a Timer that is already cancelled has no effect.
        super.onDestroy();
        if (gps != null) {
            gps.stopUsingGPS();
        }
        if (repeatTask != null) {
            repeatTask.cancel();
        }
        stopRepeatingTask();
    }

    public void bookNow(String unitId) { //intent to BookingOverview
        // Booking is refused while the centre address is still being resolved (placeholder text
        // shown).
        if (tvCenter.getText().toString().equals(getResources().getString(R.string.searching_address))) {
            return;
        }

        try {
            Intent intent = new Intent(MainActivity.this, BookingOverview.class);
            intent.putExtra("com.solteno.LOCATION", tvCenter.getText().toString());
            // The pickup point sent is the current map centre, not the GPS fix.
            IGeoPoint lastCenter = mMapView.getMapCenter();
            intent.putExtra("latitude", lastCenter.getLatitude());
            intent.putExtra("longitude", lastCenter.getLongitude());

            intent.putExtra("destinationLatitude", searchDestinationLat);
            intent.putExtra("destinationLongitude", searchDestinationLon);
            intent.putExtra("destinationAddress", searchDestinationAddress);

            intent.putExtra("loginactive", Settings.getInstance(getApplicationContext()).getLoginActive());
            intent.putExtra("unitId", unitId);
            intent.putExtra("bookingNow", bookingNow);

            if (this.companyTariff != null) {
                intent.putExtra("companyTariffPriceKm", this.companyTariff.PriceKm);
                intent.putExtra("companyTariffStartFee", this.companyTariff.StartFee);
            }

            Log.d("Searching", "Main lat: " + lastCenter.getLatitude() + " lon: " + lastCenter.getLongitude());

            if (Settings.getInstance(getApplicationContext()).getLoginActive())
                intent.putExtra("maintosearch", true);
            else
                intent.putExtra("maintosearch", false);


            // In Ekstra mode the first sorted marker's alternate host is passed along, if there is
            // one.
            if (AppSettings.getEnableEkstraMode() && sortedMarkers[0] != null) {
                intent.putExtra("idAlternateHost", sortedMarkers[0].AlternateHostId);
            }

            // Switching state away from WithoutOrder stops the reverse-geocoding fill methods from
            // overwriting the address while ordering.
            Model.currentState = Model.SessionState.Ordering;

            startActivityForResult(intent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Polling is stopped even when starting BookingOverview failed.
        stopRepeatingTask();
    }


    public void showMyLocation() {

        // Only acts when the map still follows the user or following was re-enabled. Following is
        // switched back on before the null check, so it stays on until a fix arrives.
        if (!mapHasMoved || enableUpdateLocation) {

            enableUpdateLocation = true;
            if (myTrueLocation == null) {
                return;
            }
            gPt = new GeoPoint(myTrueLocation.getLatitude(), myTrueLocation.getLongitude());
            // Zoom level 17.
            dynamicCenterMap(gPt, 17);


            if (tvCenter != null && tvCenter.getText().toString().equals(getResources().getString(R.string.searching_address))) {
                // Cancels any lookup still running so only the newest centre address is written.
                if (gcl != null)
                    gcl.cancel(true);

                gcl = new GetCentralLocation();
                gcl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }



    private void FillLocationFromMapCenter(Location myLocation) {
        // Stores the point in SendMessageTask's static fields, then resolves its address. The
        // search box is only overwritten while it has focus.
        if(Model.currentState!=Model.SessionState.WithoutOrder) return; // don't update center location while ordering
        Log.d("MainActivity", "FillLocationFromMapCenter");


        SendMessageTask.locationLat=myLocation.getLatitude();
        SendMessageTask.locationLon=myLocation.getLongitude();
        final MainActivity parent= this;
        new GetLocationByCoordinates(getApplicationContext(), tvCenter, this,new GetLocationByCoordinates.GetLocationByCoordinatesListener() {
            @Override
            public void onLocationReady(String address) {
                AutoCompleteTextView acAddress = (AutoCompleteTextView) findViewById((R.id.acAddress));
                if (acAddress != null && parent.addressFocused) {
                    acAddress.setText(address);
                }
            }
        }).getLocationByCoordinate(myLocation);
    }

    /**
     * Uses the stored customer coordinates rather than the map centre. The search box is
     * overwritten whenever it exists.
     */
    private void FillLocationFromLatLng() {  //from LatLng

        if(Model.currentState!=Model.SessionState.WithoutOrder) return; // don't update center location while ordering


        Log.d("MainActivity", "FillLocationFromLatLng la "+latitude+" lo "+longitude);


        Location tmp=new Location("");
        tmp.setLatitude(latitude);
        tmp.setLongitude(longitude);

        new GetLocationByCoordinates(getApplicationContext(), tvCenter, this,new GetLocationByCoordinates.GetLocationByCoordinatesListener() {
            @Override
            public void onLocationReady(String address) {
                AutoCompleteTextView acAddress = (AutoCompleteTextView) findViewById((R.id.acAddress));
                if (acAddress != null) acAddress.setText(address);
            }
        }).getLocationByCoordinate(tmp);
    }


    public void layoutClicked(View view) {
        // Opening search stops the map from following the user. The result comes back under
        // request code 6.
        enableUpdateLocation = false;
        Intent intent = new Intent(MainActivity.this, SearchActivity.class); //intent to SearchActivity

        intent.putExtra("myLocationInsertLat", latitude);
        intent.putExtra("myLocationInsertLon", longitude);

        if (Settings.getInstance(getApplicationContext()).getLoginActive())
            intent.putExtra("maintosearch", true);
        else
            intent.putExtra("maintosearch", false);

        startActivityForResult(intent, 6);
    }


    public void cancelTaxi(View view) {
        hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
            getResources().getString(R.string.cancel_taxi_msg),
            HapticDialog.HapticDialogButtonType.YesNo,
            hapticDialogResultListener,
            HapticDialog.HapticDialogType.CancelTaxi,
            null
        );
    }

    public void callFromCancelDialog() {
        // Runs only when callCancel has been set. The button is disabled so the cancel cannot be
        // sent twice while the request is pending.
        if (callCancel) {
            btnBookNow.setEnabled(false);
            // **STATUS OFF** If cancelled, we will change that status
            bookComplete = "0";
            customerInCar = "0";
            taxiOnWay = "0";

            Settings st = Settings.getInstance(this);
            db.updateStatus(st.getEmail(), st.getPassword(), "false");

            SendMessageTask task = new SendMessageTask(this, getApplicationContext());
            loadingDialog.showLoading("Processing...", layout_parent_main);

            CancelOrder ctm = new CancelOrder(getApplicationContext());
            ctm.setEmail(st.getEmail()).setPassword(st.getPassword());


            if (AppSettings.getEnableEkstraMode()) {
                HashMap<String, Object> data = new HashMap<>();
                data.put("EkstraIdAppUser", st.getEkstraIdAppUser());
                data.put("ServiceHost", SendMessageTask.currentConnection);
                data.put("IdTarget", idTarget);

                Mint.logEvent(ctm.getType(true), MintLogLevel.Info, data);
            }


            // Anonymous cancel is always allowed in Ekstra mode. Otherwise the
            // enable_anonymous_orders resource decides.
            Boolean enableAnonymousOrders = getResources().getString(R.string.enable_anonymous_orders).equals("true");

            // Anonymous users are identified by device id, but only when that id is non-empty.
            // Logged-in users send an empty id. If neither branch applies, the order is sent
            // without either field set.
            if ((AppSettings.getEnableEkstraMode() ? true : enableAnonymousOrders) && !Settings.getInstance(getApplicationContext()).getLoginActive()) {
                String driverId = androidId.getAndroidId();
                if (driverId.length() > 0) {
                    ctm.setImei(driverId);
                    ctm.setEnableAnonymousOrders(true);
                }
            } else if (Settings.getInstance(getApplicationContext()).getLoginActive()) {
                ctm.setImei("");
                ctm.setEnableAnonymousOrders(false);
            }

            // Reset before sending so the activity does not treat the next return as coming from a
            // booking.
            MainActivity.returnedFromBooking = false;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TaxiMessage[]{ctm});

        }
    }

    public void callDrawRouteToTaxi(double startLat, double startLon, double endLat, double endLon, SendMessageTask.OnTaxiServiceResponseListener listener) {
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        Boolean isInternetPresent = cd.isConnectingToInternet();
        // Without a connection no request is sent and the listener is never called.
        if (isInternetPresent) {
            SendMessageTask task = new SendMessageTask(listener, getApplicationContext());
            GetRouteBetweenPoints mGetTaxiDistance = new GetRouteBetweenPoints();

            // Coordinates go out as Double.toString text, e.g. 45.5 becomes "45.5".
            mGetTaxiDistance
                    .setStartLat(Double.toString(startLat))
                    .setStartLon(Double.toString(startLon))
                    .setEndLat(Double.toString(endLat))
                    .setEndLon(Double.toString(endLon));

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TaxiMessage[]{mGetTaxiDistance});
        }
    }

}
