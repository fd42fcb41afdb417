package com.solteno;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.facebook.appevents.AppEventsLogger;
import com.solteno.activity.ActivityConnected;
import com.solteno.activity.ActivityLogin;
import com.solteno.dialogs.HapticDialog;
import com.solteno.dialogs.LoadingDialog;
import com.solteno.permission.Permission;
import com.solteno.requests.AddAnonymousAppUserLocallyForEkstra;
import com.solteno.requests.GetInformationAboutUnit;
import com.solteno.requests.TaxiMessage;
import com.solteno.util.AndroidId;
import com.solteno.util.AppSettings;
import com.solteno.util.ApplicationUpdater;
import com.solteno.util.CompanyTariff;
import com.solteno.util.UnitMarker;
import com.galdavex.netcab.R;
import java.util.ArrayList;
import java.util.Timer;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

public class MainActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener, View.OnClickListener, GPSTracker.OnGPSTracker, SendMessageTask.OnTaxiServiceEkstraListener, FusedLocationTracker.FusedLocationTrackerInterface {

    /**
     * Each permission request code must stay distinct, because onRequestPermissionsResult tells
     * the results apart by this value alone.
     */
    private static final int REQUEST_CODE_CALL_PHONE = 1343 ;
    private static boolean targetUnhandled = false;

    private final static String TAG = "MainActivity";

    private final static int REQUEST_CODE_LOCATION = 1340 ;
    private final static int REQUEST_CODE_WRITE = 1341 ;
    /**
     * This holds the same resource id as BTNBOOKNOW_FRAMELAYOUT, so the two cannot both be case
     * labels in one switch.
     */
    private final static int OPENMENU_BUTTON = R.id.book_now_frame_layout_button;
    private static final int LOGIN_BUTTON = R.id.login_button;
    private final static int BOOKNOW_BUTTON = R.id.book_now_button;
    private static final int DIDNTGETTAXI_BUTTON = R.id.didnt_get_taxi_button;;
    private static final int LOGOUT_BUTTON = R.id.logout_button;;
    private static final int CANCELTAXI_BUTTON = R.id.cancel_taxi_button;
    private static final int CANCELTAXIWITHCUSTOMER_BUTTON = R.id.cancel_taxi_with_customer_button;
    private final static int BTNBOOKNOW_FRAMELAYOUT = R.id.book_now_frame_layout_button;

    public static String UnitId;
    public static ArrayList<String> driverCategories;
    public static ArrayList<String> vehicleCategories;

    RelativeLayout layout_parent_main;
    FrameLayout frameMap;
    LinearLayout myLayout, rate_ride_dialog;
    public static boolean mapHasMoved;
    ItemizedIconOverlay<OverlayItem> taxiLocationsOverlay;
    ItemizedIconOverlay<OverlayItem> currentLocationOverlay;
    ItemizedIconOverlay<OverlayItem> taxiLocationsOverlay5;
    ItemizedIconOverlay<OverlayItem> customerLocationOverlay;
    ItemizedIconOverlay<OverlayItem> taxiDrivingToMeOverlay;
    ItemizedIconOverlay<OverlayItem> selectedAddressOverlay;
    ItemizedIconOverlay<OverlayItem> selectedDestinationOverlay;

    View locateMeButton;
    int widthE, heightE;
    private int mActivityState = 0;
    boolean addressFocused, destinationFocused, addressSelected, destinationSelected;
    boolean locateMe = true;

    GeoPoint gPt;
    Location location;
    Location locationI;
    Location tmpLocation;
    Location lastUpdatedLocation;
    Location myTrueLocation;
    Timer repeatTask;
    int repeatInterval = 10000;
    public static boolean returnedFromBooking = false;
    public static boolean alertOnRateRide = false;
    public static int idTarget;
    boolean driverMarkerOpened;
    private IntentFilter mIntent;
    NotificationManager mNotificationManager;
    private AndroidId androidId;
    LocationManager locationManager;
    View view;
    LinearLayout order_canceled_dialog;
    ArrayList<OverlayItem> items;
    UnitMarker[] sortedMarkers;
    RatingBar ratingBarAverageRide;
    TextView tvCarModel, tvCarModelTag, tvCarPlate, tvCarPlateTag, tvAverageRating, tvAverageRatingTag, tvUnitId, tvUnitIdTag, tvDriverName, tvAverageRatingValue;
    ImageView ivDriverImage;
    ImageButton callCenterButton;
    boolean isLocationBtnPress = false;
    ApplicationUpdater applicationUpdater;
    ImageButton ibCallDriver;
    private CompanyTariff companyTariff;
    static final int MIN_DISTANCE = 150;
    private float x1;
    private float x2;
    private String searchAddress;
    private double searchLat;
    private double searchLon;
    private TextView txbButtonText;
    private String unitId;
    private ImageButton btnBookNow;
    private ImageButton btnOpenMenu;
    LinearLayout llStatusDisplay;
    private TextView tvStatusDisplay;
    LinearLayout llDriverMain;
    View searchingView;
    public static String Driver;
    boolean isNotifyCustomerInCar = false;
    boolean isNotifyBookComplete = false;
    boolean isNotifyDriverArrived = false;
    boolean callCancel = false;
    private String driverGsm, carPlate, arrivalTime, nameforreate;
    private String arrivalTimeOld = "";
    private String taxiOnWay = "0";
    private String customerInCar = "0";
    private DrawerLayout mDrawerLayout;
    private boolean completeBool, didntGetTaxiClicked;
    private NavigationView navigationView;
    private Polyline estimatedPath;
    private Polyline myPath;
    boolean refreshCountdown = false;
    Timer repGetTaxiNum;
    private GetCentralLocation gcl = null;
    private String bookComplete = "0";
    int previousStatus = 0;
    int currentStatus = 0;
    MapView mMapView = null;
    MapController mMapController;
    boolean enableUpdateLocation;
    Thread threadLocationUpdate;
    private String searchDestinationAddress = "";
    private double searchDestinationLat = 0;
    private double searchDestinationLon = 0;
    boolean searchAddressUnderDisplay = false;
    private double latitude=0;
    private double longitude=0;
    private double bookedTargetLat=0;
    private double bookedTargetLon=0;
    private double myAssignedTaxiLat=0;
    private double myAssignedTaxiLon=0;
    private boolean driverAtLocation =false;
    private boolean bookingNow =true;
    boolean alertOn = false;
    int threadUpdateTime = 5000;
    int threadUpdateRefreshTime = 20000;
    int threadPassedTime = 0;

    /**
     * These flags are volatile so that a change made on one thread is seen by a loop reading them
     * on another.
     */
    volatile boolean shouldUpdateTimeThreadRun = true;
    volatile boolean canUpdateLocationByTime = false;

    double distanceMovedFromLastLocationUpdate = 0;
    double distanceMovedUpdateThreshold = 20;

    private boolean estimatedRouteDrawn;
    RelativeLayout rlTimeDisplay;
    private TextView tvCenter;

    ImageView ivPullUpArrow;
    GeoPoint last_centered = null;
    LoadingDialog loadingDialog = new LoadingDialog(this);


    Permission permission = new Permission(this);

    private HapticDialog hapticDialog = new HapticDialog(this);
    FusedLocationTracker gps;
    Location _selectedLocation;
    DatabaseHandler db;
    AppEventsLogger facebookLogger;

    private boolean zoomToLocationAfterDynamicCenter = false;
    private int zoomToHeight = 17;

    /**
     * The broadcast must carry a string array under "messageReceived", with the type in slot 0
     * and, for "message", a count in slot 1.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String[] responseReceived;
            responseReceived = intent.getStringArrayExtra("messageReceived");
            Log.d("MainActivity", "Status: " + responseReceived[0]);
            // A null type is ignored, and any type other than "message" is also dropped.
            if(responseReceived[0] != null) {
                if(responseReceived[0].equals("message")) {
                    Toast.makeText(getApplication(),responseReceived[1], Toast.LENGTH_LONG).show();
                    // The count must be an integer string; anything else makes parseInt throw a
                    // NumberFormatException inside onReceive.
                    int num = Integer.parseInt(responseReceived[1]);
                    setMessageButtonNumber(num);

                }
            }
        }
    };
    private boolean dontRefreshAfterScroll = false;
    private boolean dontRefreshAfterSearch = false;

    /**
     * DelayedMapListener passes on a scroll or zoom only after the map has been still for a
     * moment, so a drag refreshes once rather than per frame.
     */
    private DelayedMapListener mDelayedMapListened = new DelayedMapListener(new MapListener() {
        @Override
        public boolean onScroll(ScrollEvent event) {

            if(AppSettings.getEnableEkstraMode()) {
                TextView tvTimeDisplay = findViewById(R.id.tvTimeDisplay);
                TextView tvMinTag = findViewById(R.id.tvMinTag);
                if (tvTimeDisplay != null && tvMinTag != null) {
                    tvTimeDisplay.setVisibility(View.GONE);
                    tvMinTag.setVisibility(View.GONE);
                }
            }

            Log.d("DelayedMapListener", "onScroll");
            // This is true only for the scroll caused by dynamicCenterMap, which marks the refresh
            // that happens before the deferred zoom.
            dontRefreshAfterScroll = zoomToLocationAfterDynamicCenter;

            refreshMapViews();

            if (AppSettings.getEnableNearestTaxiTimeDisplay()) {
                refreshNearestTaxiTime();
                onGetNearestTaxiTime();
            }
            mapHasMoved = true;

            // The zoom requested by dynamicCenterMap is applied once, after its centering scroll
            // has settled, and the flag is cleared so later scrolls do not zoom again.
            if(zoomToLocationAfterDynamicCenter) {
                zoomToLocationAfterDynamicCenter = false;
                mMapController.zoomTo(zoomToHeight);
            }


            // Returning false leaves the event unconsumed.
            return false;
        }

        @Override
        public boolean onZoom(ZoomEvent event) {
            // Zoom events that arrive while an animation runs are skipped, so the refresh happens
            // only once the view has settled.
            if(!mMapView.isAnimating()) {
                Log.d("DelayedMapListener", "onZoom");
                // A real zoom always refreshes, which clears any skip flag left by a dynamic
                // centering.
                dontRefreshAfterScroll = false;
                refreshMapViews();

                if (AppSettings.getEnableNearestTaxiTimeDisplay()) {

                    refreshNearestTaxiTime();
                    onGetNearestTaxiTime();
                }
            }
            return false;
        }
    });

    /**
     * This handles every HapticDialog result by dialog type, and any type or answer without a
     * branch does nothing.
     */
    private HapticDialog.HapticDialogResultListener hapticDialogResultListener = new HapticDialog.HapticDialogResultListener() {

        @Override
        public void onButtonPressed(HapticDialog.HapticDialogResponse result, HapticDialog.HapticDialogType type, Object object) {

            if(type == HapticDialog.HapticDialogType.Login) {
                if(result == HapticDialog.HapticDialogResponse.Yes) {
                    Intent loginIntent = new Intent(MainActivity.this, ActivityLogin.class);
                    MainActivity.this.startActivityForResult(loginIntent, 0);
                }
            } else if(type == HapticDialog.HapticDialogType.CancelTaxi) {
                if(result == HapticDialog.HapticDialogResponse.Yes) {
                    // callCancel is set before callFromCancelDialog runs, so the flag is already
                    // in place during that call.
                    callCancel = true;
                    callFromCancelDialog();
                    findViewById(R.id.llBookingCancelButton).setVisibility(View.GONE);
                    findViewById(R.id.llBookingButtons).setVisibility(View.VISIBLE);
                    findViewById(R.id.clFromToAddress).setVisibility(View.GONE);
                } else if(result == HapticDialog.HapticDialogResponse.No) {
                    callCancel = false;
                }
            } else if(type == HapticDialog.HapticDialogType.RemoveFrameMapView) {
                if(result == HapticDialog.HapticDialogResponse.Neutral) {
                    // Only the view currently held in the view field is removed from the map
                    // frame.
                    frameMap.removeView(view);
                }
            } else if(type == HapticDialog.HapticDialogType.OrderCancelled) {
                if(result == HapticDialog.HapticDialogResponse.Neutral) {
                    frameMap.removeView(view);
                    // A cancelled order also reloads the data after its dialog view is removed.
                    onGetData();
                }
            } else if(type == HapticDialog.HapticDialogType.DidntGetTaxi) {
                if(result == HapticDialog.HapticDialogResponse.Yes) {
                    callCancel = true;
                    // Both flags are set before callFromCancelDialog, so that call can tell this
                    // case from a plain cancel.
                    didntGetTaxiClicked = true;
                    callFromCancelDialog();
                } else if(result == HapticDialog.HapticDialogResponse.No) {
                    didntGetTaxiClicked = false;
                }
            } else if(type == HapticDialog.HapticDialogType.CloseApp) {
                if(result == HapticDialog.HapticDialogResponse.Yes) {
                    // The home screen is brought to the front before this activity finishes, so
                    // the app leaves without backing into an earlier screen.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                    finish();
                }
            } else if(type == HapticDialog.HapticDialogType.OrderOnSelectedRide) {
                if(result == HapticDialog.HapticDialogResponse.Yes) {
                    // The dialog object carries a String for bookNow, and a null object books
                    // nothing.
                    if(object != null) {
                        bookNow((String) object);
                    }
                }
            } else if(type == HapticDialog.HapticDialogType.ConfirmDifferentLocation) {
                if(result == HapticDialog.HapticDialogResponse.Yes) {
                    // Passing null to bookNow books without a selected ride.
                    bookNow(null);
                }
            }
        }
    };
    private boolean isFirstLocationChange = true;
    /**
     * The link opens only when a company website is configured; an empty setting makes the tap do
     * nothing.
     */
    private View.OnClickListener followLinkOnClickListener = v -> {
        if(!AppSettings.getCompanyWebsite().isEmpty()) {
            Uri uri = Uri.parse(AppSettings.getCompanyWebsite());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    };
    private boolean viewRemoved = false;

    private boolean isSearchingMarkerShowing = false;

    // Tapping a car marker centers on it and, if enabled, requests information about that unit
    private ItemizedIconOverlay.OnItemGestureListener<OverlayItem> markerListener = new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
        @Override
        public boolean onItemSingleTapUp(int index, OverlayItem item) {
            // Only items titled "CarMarker" react, and every other overlay item falls through.
            if(item.getTitle().compareTo("CarMarker") == 0) {
                // The map centers on the car even when marker clicks are turned off.
                mMapController.animateTo(item.getPoint());
                if(!AppSettings.getEnableMarkerClickable()) {
                    return false;
                }
                Log.d("markerListener", item.getSnippet());
                String snippet = item.getSnippet();
                SendMessageTask sendMessageTask = new SendMessageTask(MainActivity.this, getApplicationContext());
                GetInformationAboutUnit unit = new GetInformationAboutUnit(snippet);
                // THREAD_POOL_EXECUTOR lets this request run alongside other SendMessageTasks
                // instead of waiting in AsyncTask's serial queue.
                sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TaxiMessage[]{unit});
            }
            // Returning false leaves the tap unconsumed, so other overlays still receive it.
            return false;
        }

        @Override
        public boolean onItemLongPress(int index, OverlayItem item) {
            return false;
        }
    };
    int sentSearchRequest = 0;

    // After scrolling, fills the focused address field with the address at the map center
    private DelayedMapListener mDelayedListener = new DelayedMapListener(new MapListener() {
        @Override
        public boolean onScroll(ScrollEvent event) {
            AutoCompleteTextView addressView;
            // When the address field is not focused, the destination field is filled, even if
            // neither field has focus.
            if(addressFocused) {
                addressView = findViewById(R.id.acAddress);
            } else {
                addressView = findViewById(R.id.acDestination);
            }
            AutoCompleteTextView targetView = addressView;
            GetLocationByCoordinates getLocationByCoordinates = new GetLocationByCoordinates(getApplicationContext(),
                    addressView, MainActivity.this, address -> {
                if(targetView != null) {
                    targetView.setText(address);
                }
            });
            // The provider name is only a label, because only the latitude and longitude of the
            // map center are used.
            Location centerLocation = new Location("tmp");
            centerLocation.setLatitude(mMapView.getMapCenter().getLatitude());
            centerLocation.setLongitude(mMapView.getMapCenter().getLongitude());
            getLocationByCoordinates.getLocationByCoordinate(centerLocation);
            return false;
        }

        @Override
        public boolean onZoom(ZoomEvent event) {
            return false;
        }
    });
    /**
     * These indexes follow the left, top, right, bottom order of TextView.getCompoundDrawables().
     */
    final int DRAWABLE_LEFT = 0;
    final int DRAWABLE_TOP = 1;
    final int DRAWABLE_RIGHT = 2;
    final int DRAWABLE_BOTTOM = 3;
    private View.OnTouchListener onDrawableTouchListener = (v, event) -> _lambda$new$30(this, v, event);
    Location[] _locationsClean = null;
    private boolean driverImageSet = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_CALL_PHONE:
                // An empty result array means the request was cancelled, so no call is made.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callDriver();
                }
                break;

            case REQUEST_CODE_LOCATION:
                // If the request is cancelled the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initializeOSMap();

                    if(permission.checkReadPhoneStatePermission()) {
                        SendMessageTask sendMessageTask = new SendMessageTask(this, getApplicationContext());
                        Settings set = Settings.getInstance(this);
                        String imei = androidId.getAndroidId();
                        // Registration is skipped only when both the device id and the stored
                        // email are empty.
                        if( !(imei.compareTo("") == 0 && set.getEmail().compareTo("") == 0)) {
                            if(AppSettings.getEnableEkstraMode()) {
                                AddAnonymousAppUserLocallyForEkstra addAnonymousAppUserRequest =
                                        new AddAnonymousAppUserLocallyForEkstra();

                                addAnonymousAppUserRequest.setDeviceType("android");
                                addAnonymousAppUserRequest.setImei(imei);
                                sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addAnonymousAppUserRequest);
                            }
                        }
                    }

                    if (permission.checkFineLocationPermission()) {
                        // The tracker is created once and then reused on later grants.
                        if(gps == null) {
                            gps = new FusedLocationTracker(getApplicationContext(), this, layout_parent_main);
                        }
                        gps.getLocation();
                    }
                }
                break;
            case REQUEST_CODE_WRITE: {
                 // The update check runs whether or not write permission was granted.
                 applicationUpdater.checkForUpdate();
                break;
            }
            default:
                break;

        }
    }
    /**
     * This centers the map and, when the zoom differs, defers the zoom to the scroll listener so
     * it runs after the centering. For example, at zoom 15 with zoomTo 17 the flag is set and the
     * map zooms to 17 after the scroll. At zoom 17 no extra zoom happens.
     */
    private void dynamicCenterMap(GeoPoint last_centered, int zoomTo) {
        dynamicCenterMap(last_centered);
        // zoomToHeight is stored before the check because the scroll listener reads it later.
        this.zoomToHeight = zoomTo;
        if(mMapView.getZoomLevel() != zoomToHeight) {
            zoomToLocationAfterDynamicCenter = true;
        }
    }
}
