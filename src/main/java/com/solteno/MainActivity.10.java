package com.solteno;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.solteno.activity.ActivityConnected;
import com.solteno.activity.ActivitySetting;
import com.solteno.dialogs.HapticDialog;
import com.solteno.model.GetAvailableTaxiNumber;
import com.solteno.model.GetStatus;
import com.solteno.model.HelperMethods;
import com.solteno.requests.GetData;
import com.solteno.util.AndroidId;
import com.solteno.util.AppSettings;
import com.solteno.util.UnitMarker;
import com.galdavex.netcab.R;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.RejectedExecutionException;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

public class MainActivity extends ActivityConnected
        implements SendMessageTask.OnTaxiServiceResponseListener,
        View.OnClickListener,
        GPSTracker.OnGPSTracker, SendMessageTask.OnTaxiServiceEkstraListener,
        FusedLocationTracker.FusedLocationTrackerInterface {

    private int mActivityState = 0;
    private String taxiOnWay = "0";
    private String customerInCar = "0";
    private String bookComplete = "0";
    FrameLayout frameMap;
    Timer repeatTask;
    boolean driverMarkerOpened;
    boolean addressFocused;
    boolean destinationFocused;
    MapView mMapView = null;
    ItemizedIconOverlay<OverlayItem> selectedAddressOverlay;
    ItemizedIconOverlay<OverlayItem> selectedDestinationOverlay;
    private String searchDestinationAddress = "";
    private double searchDestinationLat = 0.0;
    private double searchDestinationLon = 0.0;
    public static boolean mapHasMoved = false;

    boolean addressSelected;
    boolean destinationSelected;
    private String searchAddress;
    private double searchLat;
    private double searchLon;

    private boolean bookingNow = true;
    boolean enableUpdateLocation;

    GeoPoint gPt;
    boolean alertOn = false;
    Location locationI;
    Location location;
    Location[] _locationsClean;
    Location _selectedLocation;

    private boolean estimatedRouteDrawn = false;

    private Polyline estimatedPath;

    View view;
    private TextView tvCenter;
    ArrayList<OverlayItem> items;
    NotificationManager mNotificationManager;
    LinearLayout order_canceled_dialog;
    LinearLayout rate_ride_dialog;
    LinearLayout llDriverMain;
    public static boolean alertOnRateRide = false;

    LinearLayout myLayout;
    private DelayedMapListener mDelayedListener;
    private View.OnTouchListener onDrawableTouchListener;
    private AndroidId androidId;

    private HapticDialog hapticDialog = new HapticDialog(MainActivity.this);

    private boolean dontRefreshAfterScroll = false;
    private boolean dontRefreshAfterSearch = false;

    private void bookingClicked(boolean bookingNowClicked) {
        bookingNow = bookingNowClicked;
        View clFromTo = findViewById(R.id.clFromToAddress);
        clFromTo.setVisibility(View.VISIBLE);

        View llBookingButtons = findViewById(R.id.llBookingButtons);
        llBookingButtons.setVisibility(View.GONE);
        myLayout.setVisibility(View.VISIBLE);
        View llBookingContinueButton = findViewById(R.id.llBookingContinueButton);
        llBookingContinueButton.setVisibility(View.VISIBLE);

        Button btnSelectLocationOnMap = (Button) findViewById(R.id.btnSelectLocationOnMap);

        final AutoCompleteTextView acAddress = (AutoCompleteTextView) findViewById(R.id.acAddress);
        final AutoCompleteTextView acDestination = (AutoCompleteTextView) findViewById(R.id.acDestination);

        final ListView listView = (ListView) findViewById(R.id.listView1);

        acAddress.setOnTouchListener(onDrawableTouchListener);

        acDestination.setOnTouchListener(onDrawableTouchListener);

        // Index 2 of getCompoundDrawables() is the right-hand drawable, used as the clear icon. It
        // stays invisible until text is typed.
        acAddress.getCompoundDrawables()[2].setAlpha(0);
        acDestination.getCompoundDrawables()[2].setAlpha(0);

        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence charSequence, int i, int i1, int i2) {
                // One character is enough to request suggestions, and only for the field that has
                // focus. Empty text hides both clear icons, the list and the pick-on-map panel.
                if (charSequence.length() >= 1) {
                    try {
                        if (acAddress.isFocused()) {
                            Drawable[] co = acAddress.getCompoundDrawables();
                            if (co != null) {
                                if (co.length > 2) {
                                    if (co[2] != null) {
                                        co[2].setAlpha(255);
                                    }
                                }
                            }
                            new RequestTask(charSequence.toString(), listView, acAddress).execute();
                        } else if (acDestination.isFocused()) {
                            Drawable[] co = acDestination.getCompoundDrawables();
                            if (co != null) {
                                if (co.length > 2) {
                                    if (co[2] != null) {
                                        co[2].setAlpha(255);
                                    }
                                }
                            }
                            new RequestTask(charSequence.toString(), listView, acDestination).execute();
                        }
                    } catch (RejectedExecutionException reje) {
                        reje.printStackTrace();
                    }
                } else {
                    Drawable[] co = acAddress.getCompoundDrawables();
                    if (co != null) {
                        if (co.length > 2) {
                            if (co[2] != null) {
                                co[2].setAlpha(0);
                            }
                        }
                    }
                    co = acDestination.getCompoundDrawables();
                    if (co != null) {
                        if (co.length > 2) {
                            if (co[2] != null) {
                                co[2].setAlpha(0);
                            }
                        }
                    }
                    listView.setAdapter(null);
                    findViewById(R.id.clPickOnMap).setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        final MainActivity activity = this;
        listView.setOnItemClickListener(((adapterView, view, i, l) -> {

            if (acAddress.isFocused()) {
                //address
                this.searchAddress = ((TextView) view.findViewById(R.id.text1)).getText().toString();
                // set the TextView to this text
                acAddress.removeTextChangedListener(textWatcher);
                acAddress.setText(this.searchAddress);
                acAddress.clearFocus();
                acDestination.requestFocus();
                this.addressSelected = true;
                // If geocoding finds nothing or throws IOException, searchLat/searchLon keep their
                // previous values, so the map centres on the last known point.
                Geocoder coder = new Geocoder(getBaseContext());
                List<Address> ads;
                try {
                    ads = coder.getFromLocationName(this.searchAddress, 1);
                    Address loc;
                    if (ads.size() > 0) {
                        loc = ads.get(0);
                        this.searchLat = loc.getLatitude();
                        this.searchLon = loc.getLongitude();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // These flags are set before centring so that the scroll and search refreshes
                // triggered by the move are suppressed.
                MainActivity.mapHasMoved = false;
                this.dontRefreshAfterScroll = true;
                this.enableUpdateLocation = true;

                this.dontRefreshAfterSearch = true;
                if (this.searchAddress != null) {
                    this.tvCenter.setText(this.searchAddress);

                    AutoCompleteTextView acAddressView = (AutoCompleteTextView) findViewById(R.id.acAddress);
                    if (acAddressView != null) {
                        acAddressView.setText(this.searchAddress);
                    }

                    gPt = new GeoPoint(this.searchLat, this.searchLon);
                    if (!MainActivity.mapHasMoved) {
                        dynamicCenterMap(gPt);
                    }
                }
            } else {
                // Destination
                this.searchDestinationAddress = ((TextView) view.findViewById(R.id.text1)).getText().toString();
                // set the TextView to this text
                acDestination.removeTextChangedListener(textWatcher);
                acDestination.setText(this.searchDestinationAddress);
                acDestination.clearFocus();
                // and hide the virtual keyboard.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                if(imm != null){
                    // HIDE_IMPLICIT_ONLY hides the keyboard only if it was not shown explicitly by
                    // the user.
                    imm.hideSoftInputFromWindow(acDestination.getWindowToken(),InputMethodManager.HIDE_IMPLICIT_ONLY);
                }

                // On no result or IOException the destination coordinates stay unchanged (0.0
                // until the first success), while destinationSelected is still set below.
                Geocoder coder = new Geocoder(getBaseContext());
                List<Address> ads;
                try {
                    ads = coder.getFromLocationName(this.searchDestinationAddress, 1);
                    Address loc;
                    if (ads.size() > 0) {
                        loc = ads.get(0);
                        this.searchDestinationLat = loc.getLatitude();
                        this.searchDestinationLon = loc.getLongitude();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.destinationSelected = true;
            }
            listView.setAdapter(null);
        }));

        // The address field takes focus first, so typing starts with the pickup address.
        acAddress.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null){
            imm.showSoftInput(acAddress,InputMethodManager.SHOW_IMPLICIT);
        }
        acAddress.addTextChangedListener(textWatcher);
        acDestination.addTextChangedListener(textWatcher);
        acAddress.setOnFocusChangeListener((view1, b) -> {
            if(view1 == acAddress) {
                if(b) {
                    acAddress.addTextChangedListener(textWatcher);
                    btnSelectLocationOnMap.setText(getString(R.string.address_hint));
                    listView.setVisibility(View.VISIBLE);
                    findViewById(R.id.clPickOnMap).setVisibility(View.VISIBLE);
                }
            }
        });
        acDestination.setOnFocusChangeListener((view1, b) -> {
            if(view1 == acDestination) {
                if(b) {
                    acDestination.addTextChangedListener(textWatcher);
                    btnSelectLocationOnMap.setText(getString(R.string.destination_hint));
                    listView.setVisibility(View.VISIBLE);
                    findViewById(R.id.clPickOnMap).setVisibility(View.VISIBLE);
                }
            }
        });
        if (btnSelectLocationOnMap != null) {
            btnSelectLocationOnMap.setOnClickListener(view -> {
                // Focus is read before it is cleared, because clearFocus() would lose which field
                // the map pick is for.
                this.addressFocused = findViewById(R.id.acAddress).isFocused();
                this.destinationFocused = findViewById(R.id.acDestination).isFocused();
                {
                    findViewById(R.id.acAddress).clearFocus();
                    findViewById(R.id.acDestination).clearFocus();
                    View vi = findViewById(android.R.id.content);
                    if (vi != null) {
                        InputMethodManager inputMethodManager= (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null) {
                            inputMethodManager.hideSoftInputFromWindow(vi.getWindowToken(), 0);
                        }
                    }
                }
                // From here on the map is scrolled to choose the point. The marker for the focused
                // field and the estimated route are removed, and the route flag is reset so the
                // route is drawn again.
                mMapView.addMapListener(mDelayedListener);
                listView.setVisibility(View.GONE);
                findViewById(R.id.clPickOnMap).setVisibility(View.GONE);
                this.estimatedRouteDrawn = false;
                if (this.addressFocused) {
                    mMapView.getOverlays().remove(this.selectedAddressOverlay);
                } else if (this.destinationFocused) {
                    mMapView.getOverlays().remove(this.selectedDestinationOverlay);
                }
                mMapView.getOverlays().remove(this.estimatedPath);
            });
        }
    }

    private void openDidntGetTaxiDialog() {
        hapticDialog.showHapticDialog(getResources().getString(R.string.title_didnt_get_taxi),
                getResources().getString(R.string.btn_notaxi),
                HapticDialog.HapticDialogButtonType.YesNo,
                hapticDialogResultListener,
                HapticDialog.HapticDialogType.DidntGetTaxi,
                null);
    }

    /* Methods - START */
    /**
     * Sends a data request asynchronously, chosen by the current mode:
     * GetAllAvailableUnits in ekstra mode, GetAdminData in admin mode, GetData otherwise.
     */
    public void onGetData() {
        // State 3 is the only state in which onStatus sends. Every other state uses this request
        // and onGetAvailableTaxiNumber.
        if (mActivityState != 3) {
            SendMessageTask sendMessageTask;
            GetData getData;
            // Ekstra mode wins over admin mode when both are enabled. Only ekstra mode uses its
            // own host over https.
            if (AppSettings.getEnableEkstraMode())
            {
                sendMessageTask = new SendMessageTask(this, this, "https://" + AppSettings.getEkstraIntermediateWcfHost(), false);
                getData = new GetData("GetAllAvailableUnits");
            } else if (AppSettings.getEnableAdminMode()) {
                sendMessageTask = new SendMessageTask(this, this);
                getData = new GetData("GetAdminData");
            } else {
                sendMessageTask = new SendMessageTask(this, this);
                getData = new GetData();
            }
            try {
                // If the pool rejects the task, the exception is logged and this request is
                // dropped.
                sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getData);
            } catch (RejectedExecutionException reje) {
                reje.printStackTrace();
            }
        }
    }

    public void onStatus() {
        if (mActivityState != 3) {
            return;
        }
        Log.d("MainActivity", "onStatus()");
        ConnectionDetector connectionDetector = new ConnectionDetector(getApplicationContext());
        Boolean isConnectedToInternet = connectionDetector.isConnectingToInternet();
        if (!isConnectedToInternet) {
            return;
        }

        //check the notification data changed
        String notificationResponse = "0";
        NotificationSettings notificationSettings = NotificationSettings.getInstance(this);
        String taxiOnWay = notificationSettings.getTaxiOnWay();
        String customerInCar = notificationSettings.getCustomerInCar();
        String bookComplete = notificationSettings.getBookComplete();
        // Only the first stage whose stored flag is still "0" is compared, against the matching
        // field. For example, stored taxiOnWay "1" and stored customerInCar "0" with
        // this.customerInCar "1" gives "1". The locals shadow the fields, which all start at "0".
        if (taxiOnWay.equals("0")) {
            if (this.taxiOnWay.equals("1")) {
                notificationResponse = "1";
            }
        } else if (customerInCar.equals("0")) {
            if (this.customerInCar.equals("1")) {
                notificationResponse = "1";
            }
        } else if (bookComplete.equals("0")) {
            if (this.bookComplete.equals("1")) {
                notificationResponse = "1";
            }
        }
        System.out.println("My locale::" + Locale.getDefault().getDisplayLanguage() + notificationResponse);

        // Unknown languages are sent by their display name
        String netdisearchlanguage = Locale.getDefault().getDisplayLanguage();
        // getDisplayLanguage() names the language in the default locale itself, so each case label
        // must match the name exactly as that language writes it.
        switch (netdisearchlanguage) {
            case "English":
                netdisearchlanguage = "en";
                break;
            case "sloven\u0102\u201e\u00c4\u2026\u0102\u2039\u00e2\u20ac\u02c7\u00c4\u201a\u00e2\u20ac\u017e\u00c4\u0105\u00c2\u00a4ina":
                netdisearchlanguage = "sl";
                break;
            case "T\u0102\u201e\u00e2\u20ac\u0161\u0102\u201e\u00cb\u0165rk\u0102\u201e\u00e2\u20ac\u0161\u0102\u201a\u00c2\u00a7e":
                netdisearchlanguage = "tr";
                break;
        }

        System.out.println("My locale::" + netdisearchlanguage);

        SendMessageTask sendMessageTask = new SendMessageTask(this, getApplicationContext());
        Settings settings = Settings.getInstance(this);
        // Anonymous ordering is on only when the resource string is exactly "true".
        String registerAnonymous = getResources().getString(R.string.enable_anonymous_orders);
        Boolean enableAnonymousBooking = registerAnonymous.equals("true");
        Boolean loginActive = settings.getLoginActive();
        GetStatus getStatus = new GetStatus(getApplicationContext());
        getStatus
                .setEmail(settings.getEmail())
                .setPassword(settings.getPassword())
                .setIsnotify(notificationResponse)
                .setLanguage(netdisearchlanguage);
        // When anonymous ordering applies, a logged-out user is identified by the device id. A
        // logged-in user always has the id cleared.
        if (enableAnonymousBooking || AppSettings.getEnableEkstraMode()) {
            if (!loginActive) {
                String androidId = this.androidId.getAndroidId();
                // An empty device id leaves anonymous orders off.
                if (androidId.length() > 0) {
                    getStatus.setEnableAnonymousOrders(true);
                    getStatus.setImei(androidId);
                }
            }
            if(loginActive){
                getStatus.setEnableAnonymousOrders(false);
                getStatus.setImei("");
            }
        }
        else {
            // Logged-out users without anonymous ordering get neither setter, so GetStatus keeps
            // its own defaults.
            if (loginActive) {
                getStatus.setEnableAnonymousOrders(false);
                getStatus.setImei("");
            }
        }
        sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getStatus);
    }

    /**
     * Requests the number of available taxis.
     */
    public void onGetAvailableTaxiNumber() {
        // The request is skipped in state 3 and when there is no connection.
        if (mActivityState == 3) {
            return;
        }
        ConnectionDetector connectionDetector = new ConnectionDetector(getApplicationContext());
        Boolean isConnectedToInternet = connectionDetector.isConnectingToInternet();
        if (!isConnectedToInternet) {
            return;
        }

        Settings settings = Settings.getInstance(this);
        SendMessageTask sendMessageTask = new SendMessageTask(this, getApplicationContext());
        GetAvailableTaxiNumber getAvailableTaxiNumber = new GetAvailableTaxiNumber();
        getAvailableTaxiNumber
                .setEmail(settings.getEmail())
                .setPassword(settings.getPassword());
        // The response arrives through this activity's SendMessageTask listener callbacks.
        sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getAvailableTaxiNumber);
    }

    public void refreshNearestTaxiTime() {
        // Iterates a snapshot of the overlay items. Array slots for null items stay null, so the
        // array length always equals the snapshot size.
        ArrayList ilist = (ArrayList)items.clone();
        this._locationsClean = new Location[ilist.size()];

        for (int i = 0; i < ilist.size(); i++) {
            if (ilist.get(i) != null) {
                Location locationTemp = new Location("_itemLocation");
                locationTemp.setLatitude(((OverlayItem)ilist.get(i)).getPoint().getLatitude());
                locationTemp.setLongitude(((OverlayItem)ilist.get(i)).getPoint().getLongitude());
                this._locationsClean[i] = locationTemp;
            }
        }
    }

    public void onGetNearestTaxiTime() {
        if(_locationsClean == null || _locationsClean.length == 0){
            return;
        }
        final MainActivity a = this;
        // Sorting and the time estimate run off the UI thread. The view changes are posted back
        // with runOnUiThread, and _locationsClean is reordered in place.
        new Thread(() -> {
            bubbleSortLocationArray(_locationsClean);
            if (_locationsClean.length >= 1) {
                Log.d("LOC", "location1:" + _locationsClean[0].toString());
            }
            final int nearestTaxiTime = HelperMethods.getNearestTaxiTime(_locationsClean);
            a.runOnUiThread(() -> {
                if (!driverMarkerOpened) {
                    // The previous overlay view is removed and any running repeatTask is cancelled
                    // before a new view is inflated, so only one such view is on the map.
                    frameMap.removeView(view);
                    if (repeatTask != null) {
                        repeatTask.cancel();
                    }

                    view = getLayoutInflater().inflate(R.layout.my_custom_dialog, frameMap, false);
                    TextView tv = view.findViewById(R.id.myalertCenter);

                    String timeString = Integer.toString(nearestTaxiTime);
                    // Anything above 30 minutes is shown as "> 30". For example, 45 shows "> 30"
                    // and 12 shows "12".
                    if (nearestTaxiTime > 30) {
                        timeString = "> 30";
                    }
                    String minutes = getResources().getString(R.string.str_nearest_taxi_time_append);

                    // The prefix and the minutes word are white, and only the time uses the app's
                    // main colour.
                    tv.setText(Html.fromHtml("<font color=#ffffff>" +
                            getResources().getString(R.string.str_nearest_taxi_time_prepend)
                            + " </font>" + "<font color=" + AppSettings.getMainColor() + ">" + timeString +
                            "</font><font color=#ffffff> " + minutes + "</font>"));

                        if(!getResources().getBoolean(R.bool.enable_unit_display)){
                            tv.setVisibility(View.GONE);
                        }
                        llDriverMain = (LinearLayout) view.findViewById(R.id.llDriverMain);

                        if (llDriverMain != null) {
                            llDriverMain.setVisibility(View.GONE);
                        }

                    frameMap.addView(view);
                    if (AppSettings.getEnableEkstraMode()) {
                        TextView tvTimeDisplay = (TextView) findViewById(R.id.tvTimeDisplay);
                        TextView tvMinTag = (TextView) findViewById(R.id.tvMinTag);
                        if (tvTimeDisplay != null) {
                            tvTimeDisplay.setText(timeString);
                            tvTimeDisplay.setVisibility(View.VISIBLE);
                            tvMinTag.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }).start();
    }

    public void bubbleSortLocationArray(Location[] _locations) {
        try {
            // Despite the name this is Arrays.sort, ascending by distance from the point held in
            // SendMessageTask.locationLat/locationLon, sorting the array in place. A null entry
            // makes getDistanceFromMe throw; the exception is only logged and the array may be
            // left partly sorted.
            Arrays.sort(_locations, (l1, l2) -> Float.compare(getDistanceFromMe(l1), getDistanceFromMe(l2)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void bubbleSortUnitMarkersArray(UnitMarker[] _unitMarkers) {
        // The array must have at least one element. A null first slot is taken to mean there is
        // nothing to sort.
        if(_unitMarkers[0] == null){
            return;
        }
        try {
            Arrays.sort(_unitMarkers, (u1, u2) -> {
                try {
                    // Two Location fields are reused as scratch objects so that no Location is
                    // allocated per comparison. Null markers, or markers without a Location,
                    // compare as equal.
                    if(location == null)
                        location = new Location("me");
                    if (locationI == null)
                        locationI = new Location("meI");
                    if (u1 == null || u2 == null)
                        return 0;
                    if (u1.Location == null || u2.Location == null)
                        return 0;
                    location.setLatitude(u1.Location.getLatitude());
                    location.setLongitude(u1.Location.getLongitude());
                    locationI.setLatitude(u2.Location.getLatitude());
                    locationI.setLongitude(u2.Location.getLongitude());
                    return Float.compare(getDistanceFromMe(location), getDistanceFromMe(locationI));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public float getDistanceFromMe(Location incoming) {
        // The reference point is created once and then re-read from SendMessageTask on every call.
        // Each distance is therefore in metres from the latest stored position.
        if (_selectedLocation == null)
            _selectedLocation = new Location("_selectedLocation");
        //me
        _selectedLocation.setLatitude(SendMessageTask.locationLat);
        _selectedLocation.setLongitude(SendMessageTask.locationLon);
        return incoming.distanceTo(_selectedLocation);
    }
    /* Methods - END */

    /* Events - START */
    /**
     * Device back press
     *
     * @param keyCode - 4 - back button. 3 - home button. 82 - menu button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With the cancel notice open, back hides it, cancels notification 1 and is consumed.
            if (this.alertOn) {
                if (order_canceled_dialog != null) {
                    order_canceled_dialog.setVisibility(View.GONE);
                    this.alertOn = false;
                    mNotificationManager.cancel(1);
                }
                return true;
            } else if (alertOnRateRide) {
                if (rate_ride_dialog != null) {
                    rate_ride_dialog.setVisibility(View.GONE);
                }
                alertOnRateRide = false;
            } else {
                // With nothing open, back asks for confirmation instead of leaving straight away.
                hapticDialog.showHapticDialog(AppSettings.getAppName(),
                        getResources().getString(R.string.closemsg),
                        HapticDialog.HapticDialogButtonType.YesNo,
                        hapticDialogResultListener,
                        HapticDialog.HapticDialogType.CloseApp,
                        null);
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            System.exit(0);
            finish();
            moveTaskToBack(true);
        }
        // Menu is consumed here and never reaches the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    public void onSettingClick(View v) {
        // Settings open only for a logged-in user; otherwise a notice is shown.
        if (Settings.getInstance(getApplicationContext()).getLoginActive()) {
            Intent intent = new Intent(this, ActivitySetting.class);
            intent.putExtra("maintosetting", Settings.getInstance(getApplicationContext()).getLoginActive());
            startActivity(intent);
        } else {
            hapticDialog.showHapticDialog(getResources().getString(R.string.enotifytitle),
                    getResources().getString(R.string.enotifylogin),
                    HapticDialog.HapticDialogButtonType.Close,
                    hapticDialogResultListener,
                    HapticDialog.HapticDialogType.DoNothing,
                    null);

        }
    }

    @Override
    public synchronized boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}
