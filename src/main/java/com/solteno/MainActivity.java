/*
 * Runs the customer's taxi map screen. An osmdroid map shows free taxis, the user's own fix,
 * pickup and destination pins and route lines, with a bottom panel and a booking button whose view
 * id changes with the order stage. Requests go out as SendMessageTask jobs on the thread pool, and
 * each reply is routed by response type and, for order status, by status number to
 * onNoOrderResponse, onSearchingForTaxiResponse, onTaxiDrivingToMeResponse, onDrivingResponse or
 * onBookCompleteResponse. Two Timers poll the server: repGetTaxiNum fetches free taxis while no
 * order runs, and repeatTask asks for order status while mActivityState is 3. Fields such as
 * previousStatus, mActivityState, the static mapHasMoved, the shared latitude/longitude pair and
 * the overlay references tie these paths together, so one-time work runs only when the status
 * changes.
 */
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
import org.osmdroid.views.overlay.Polygon;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import com.solteno.activity.RateRideActivity;
import com.solteno.model.Model;
import java.io.File;
import java.util.TimerTask;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Display;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.Button;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solteno.activity.ActivityActiveVehicles;
import com.solteno.activity.ActivityChangeCreditCard;
import com.solteno.activity.ActivityOrderHistory;
import com.solteno.activity.ActivitySetting;
import com.solteno.activity.MessagingActivity;
import com.solteno.activity.SearchActivity;
import com.solteno.requests.AddAppUserLocallyForEkstra;
import com.solteno.requests.LogOff;
import com.solteno.util.Braintree;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import com.solteno.activity.BookingOverview;
import com.solteno.model.CancelOrder;
import com.solteno.requests.GetRouteBetweenPoints;
import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;
import java.util.HashMap;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.text.Html;
import android.util.Base64;
import com.solteno.requests.GetData;
import com.solteno.responses.AddAnonymousAppUserLocallyForEkstraResponse;
import com.solteno.responses.CancelOrderResponse;
import com.solteno.responses.GetAvailableTaxiNumberResponse;
import com.solteno.responses.GetRouteBetweenPointsResponse;
import com.solteno.responses.GetStatusResponse;
import com.solteno.responses.LogOffResponse;
import com.solteno.responses.RequestCategoriesResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AnimatorHelper;
import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.BoundingBox;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import com.solteno.requests.GetCanceledTargetStatus;
import com.solteno.responses.GetCanceledTargetStatusResponse;
import com.solteno.responses.MobileAppTargetHasNoTaxiResponse;
import java.util.List;
import java.util.Map;
import android.Manifest;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.ActivityCompat;
import com.solteno.model.HelperMethods;
import com.solteno.model.RouteSummary;
import android.app.PendingIntent;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;
import com.bumptech.glide.Glide;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.widget.EditText;
import java.io.IOException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import com.solteno.model.GetAvailableTaxiNumber;
import com.solteno.model.GetStatus;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;
import android.view.ActionMode;
import android.view.Menu;
import com.solteno.activity.ActivityPayment;
import com.solteno.requests.GetDriverImage;
import com.solteno.requests.RequestCategories;
import com.solteno.responses.GetDriverImageResponse;
import com.solteno.util.AlternateHost;

/**
 * This is the main map screen. Every server response arrives in onResponse and drives the map
 * overlays, the bottom panel and the booking button.
 * Status 3 is handled by onDrivingResponse and status 4 by
 * onBookCompleteResponse. The map overlays are replaced in place rather than stacked.
 */
public class MainActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener, View.OnClickListener, GPSTracker.OnGPSTracker, SendMessageTask.OnTaxiServiceEkstraListener, FusedLocationTracker.FusedLocationTrackerInterface {

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult. A
     * granted CALL_PHONE result goes straight on to callDriver, a granted location result rebuilds
     * the map and starts the fused tracker, and the write code runs the update check.
     */
    private static final int REQUEST_CODE_CALL_PHONE = 1343 ;
    /**
     * Set in onNoOrderResponse from a MobileAppTargetHasNoTaxiResponse; true picks the
     * unhandled-order wording over the cancelled wording for the dialog shown there.
     */
    private static boolean targetUnhandled = false;

    private final static String TAG = "MainActivity";

    private final static int REQUEST_CODE_LOCATION = 1340 ;
    private final static int REQUEST_CODE_WRITE = 1341 ;
    /**
     * OPENMENU_BUTTON and BTNBOOKNOW_FRAMELAYOUT hold the same id value, the one onCreate gives
     * btnOpenMenu and onClick maps to toggleLeftMenu.
     */
    private final static int OPENMENU_BUTTON = R.id.book_now_frame_layout_button;
    private static final int LOGIN_BUTTON = R.id.login_button;
    private final static int BOOKNOW_BUTTON = R.id.book_now_button;
    private static final int DIDNTGETTAXI_BUTTON = R.id.didnt_get_taxi_button;
    private static final int LOGOUT_BUTTON = R.id.logout_button;
    private static final int CANCELTAXI_BUTTON = R.id.cancel_taxi_button;
    private static final int CANCELTAXIWITHCUSTOMER_BUTTON = R.id.cancel_taxi_with_customer_button;
    private final static int BTNBOOKNOW_FRAMELAYOUT = R.id.book_now_frame_layout_button;

    /**
     * Static driver details. onDrivingResponse stores the unit id and driver name, and
     * openRateRideDialog passes both to the rating or payment screen. DrawMapMarkers also fills
     * UnitId with the first unit title it meets while UnitId is still null.
     */
    public static String UnitId;
    /**
     * Category lists from a successful RequestCategoriesResponse. They stay null until that reply
     * arrives, and onCreate requests it only when category requests are enabled.
     */
    public static ArrayList<String> driverCategories;
    public static ArrayList<String> vehicleCategories;

    RelativeLayout layout_parent_main;
    FrameLayout frameMap;
    LinearLayout myLayout, rate_ride_dialog;
    /**
     * Static, so the flag is shared by every instance of this activity. The locate-me button
     * resets it to false.
     * A pan recorded in one instance thus suppresses auto-framing in all of them.
     */
    public static boolean mapHasMoved;
    /**
     * Map layers owned by this activity. Each one is rebuilt as a new ItemizedIconOverlay and
     * swapped in by removing the old reference from the overlay list before adding the new one, so
     * an old marker set never stays behind on the map.
     */
    ItemizedIconOverlay<OverlayItem> taxiLocationsOverlay;
    ItemizedIconOverlay<OverlayItem> currentLocationOverlay;
    ItemizedIconOverlay<OverlayItem> drivingTaxiOverlay;
    ItemizedIconOverlay<OverlayItem> customerLocationOverlay;
    ItemizedIconOverlay<OverlayItem> taxiDrivingToMeOverlay;
    ItemizedIconOverlay<OverlayItem> selectedAddressOverlay;
    ItemizedIconOverlay<OverlayItem> selectedDestinationOverlay;

    View locateMeButton;
    /**
     * Screen width and height in pixels, read once in onCreate.
     */
    int widthE, heightE;
    /**
     * 0 = booking, 1 = marker info shown, 3 = order in progress.
     * 0 without intent data, 3 while a booking is active. Read from the intent and the database in
     * onCreate.
     * Set to 1 after every cancellation outcome.
     */
    private int mActivityState = 0;
    /**
     * addressFocused picks which field the pick-on-map listener fills. It is captured when the
     * pick-on-map button is pressed and cleared when either field regains focus or Continue is
     * pressed. The *Selected flags are set when a suggestion row is chosen for that field.
     */
    boolean addressFocused, destinationFocused, addressSelected, destinationSelected;
    boolean locateMe = true;

    /**
     * Scratch point reused by many methods for the point they are centring on or marking.
     * displaySearchingMarker places its view at whatever gPt holds, so onSearchingForTaxiResponse
     * sets it to the pickup before calling it.
     */
    GeoPoint gPt;
    /**
     * location and locationI are refilled by the comparator in sortUnitMarkersByDistance for the
     * two markers being compared.
     */
    Location location;
    Location locationI;
    Location tmpLocation;
    /**
     * Position at the last update accepted by onGPSReceived; the distance from it decides whether
     * a new fix may run locationUpdate before the throttle timer allows one.
     */
    Location lastUpdatedLocation;
    /**
     * The device's own fix, unlike latitude/longitude, which often hold the map centre or order
     * positions. markMyLocation draws it, and the booking check measures the 50 m distance from
     * it.
     */
    Location myTrueLocation;
    /**
     * Order-status poll, scheduled only when an order is active or has just been placed, and
     * cancelled in onPause, onDestroy and whenever an order ends.
     */
    Timer repeatTask;
    /**
     * Period of both polling timers in milliseconds: 10000 ms, so a request every ten seconds
     * after a first one at one second.
     */
    int repeatInterval = 10000;
    public static boolean returnedFromBooking = false;
    /**
     * Static guard that keeps openRateRideDialog from starting a second rating or payment screen.
     * It is set when one starts and cleared by its result in onActivityResult or by the back key.
     */
    public static boolean alertOnRateRide = false;
    /**
     * Static id of the current order, refreshed from every status reply with a non-zero status and
     * sent with cancel logging, the cancel-reason query and the rating screen.
     */
    public static int idTarget;
    /**
     * Set when the unit-information panel for a tapped car is shown. While true, the free-taxi
     * count and nearest-taxi-time replies leave the panel in place, and onPause keeps the info
     * view.
     */
    boolean driverMarkerOpened;
    private IntentFilter mIntent;
    NotificationManager mNotificationManager;
    private AndroidId androidId;
    LocationManager locationManager;
    View view;
    LinearLayout order_canceled_dialog;
    /**
     * Items of the free-taxi layer. The marker builders replace the whole list rather than change
     * it; refreshNearestTaxiTime reads a clone of it.
     */
    ArrayList<OverlayItem> items;
    /**
     * Taxi markers from the last GetData reply when only the nearest N vehicles are shown;
     * displaySortedMarkers sorts them in place by distance from the map centre.
     */
    UnitMarker[] sortedMarkers;
    RatingBar ratingBarAverageRide;
    TextView tvCarModel, tvCarModelTag, tvCarPlate, tvCarPlateTag, tvAverageRating, tvAverageRatingTag, tvUnitId, tvUnitIdTag, tvDriverName, tvAverageRatingValue;
    ImageView ivDriverImage;
    ImageButton callCenterButton;
    boolean isLocationBtnPress = false;
    ApplicationUpdater applicationUpdater;
    ImageButton ibCallDriver;
    private CompanyTariff companyTariff;
    private final ArrayList<Polygon> alternateHostsCircles = new ArrayList<>();
    static final int MIN_DISTANCE = 150;
    /**
     * Touch-down and lift x positions, in pixels, of the Ekstra-mode swipe from the left edge that
     * opens the drawer.
     */
    private float x1;
    private float x2;
    /**
     * Pickup chosen by search, suggestion list or pick-on-map, with its coordinates. bookNow sends
     * these coordinates instead of the map centre while the route preview is drawn.
     */
    private String searchAddress;
    private double searchLat;
    private double searchLon;
    private TextView txbButtonText;
    /**
     * Last unit id seen, written by the status handlers and by DrawMapMarkers on its worker
     * thread; countdownNew reads it for the taxi label when the plate is missing.
     */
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
    /**
     * driverGsm is the assigned driver's number from the last status-2 reply that had one, and
     * callDriver dials it. arrivalTime is the countdown value in MM:SS form that countdown and
     * countdownNew step down once a second.
     */
    private String driverGsm, carPlate, arrivalTime = "", nameforreate;
    /**
     * Last arrival time received from the server. Comparing new replies against it, not against
     * the counting-down arrivalTime, keeps the local countdown going while the server repeats the
     * same value.
     */
    private String arrivalTimeOld = "";
    /**
     * Notification progress flags kept as strings. Each status handler steps its flag from "0" to
     * "1" to "2" and stores only the step to "2"; onStatus compares them with the stored
     * NotificationSettings copies, and every order end resets all three to "0".
     */
    private String taxiOnWay = "0";
    private String customerInCar = "0";
    private DrawerLayout mDrawerLayout;
    /**
     * completeBool says whether the booking screen reported a placed order. didntGetTaxiClicked is
     * set when the customer confirms they did not get a taxi, and keeps openRateRideDialog from
     * opening the rating screen afterwards.
     */
    private boolean completeBool, didntGetTaxiClicked;
    private NavigationView navigationView;
    /**
     * estimatedPath is the pickup-to-destination preview drawn before booking; myPath is the route
     * drawn while an order runs. Each is replaced by adding the new line before removing the old
     * one.
     */
    private Polyline estimatedPath;
    private Polyline myPath;
    /**
     * True while a countdown loop is running. Clearing it ends the loop at its next tick, and
     * checking it keeps a second loop from starting.
     */
    boolean refreshCountdown = false;
    Timer repGetTaxiNum;
    /**
     * Map-centre lookup task that showMyLocation and onNoOrderResponse keep a handle on, so
     * showMyLocation can cancel a pending one before it starts another.
     */
    private GetCentralLocation gcl = null;
    private String bookComplete = "0";
    /**
     * Status shown before the current response: 0 none, 1 searching, 3 ride finished.
     * onNoOrderResponse also treats 2 as an order in progress.
     * previousStatus holds the last handled status, so one-time work runs only on the first
     * response of a new status.
     */
    int previousStatus = 0;
    /**
     * Status of the reply being handled: 0 no order, 1 searching, 2 taxi on the way, 3 driving.
     * While it is 0, every successful reply first clears the order's overlays, the searching
     * marker and the cancel button.
     */
    int currentStatus = 0;
    MapView mMapView = null;
    MapController mMapController;
    /**
     * When true, markMyLocation also recentres the map on the user. Any settled map scroll or zoom
     * clears it, and the locate-me button, a chosen pickup or showMyLocation sets it again.
     */
    boolean enableUpdateLocation;
    Thread threadLocationUpdate;
    //hold destination lat,lon
    private String searchDestinationAddress = "";
    private double searchDestinationLat = 0;
    private double searchDestinationLon = 0;
    /**
     * Set the first time onResume shows searchAddress, so later resumes leave the centre label to
     * the map-centre lookup instead of writing the old search back.
     */
    boolean searchAddressUnderDisplay = false;
    /**
     * Working position shared by many paths: GetCentralLocation writes the map centre here,
     * location callbacks write the fix, and the status handlers write the pickup or taxi position.
     * bookNow's distance check, FillLocationFromLatLng and the rating screen read whatever it
     * holds at that moment.
     */
    private double latitude=0;
    private double longitude=0;
    /**
     * Pickup of the running order and the assigned taxi's position, kept for the route branch of
     * onResponse; 0 means the position is not known yet and is left out of the OSRM request.
     */
    private double bookedTargetLat=0;
    private double bookedTargetLon=0;
    private double myAssignedTaxiLat=0;
    private double myAssignedTaxiLon=0;
    private boolean driverAtLocation =false;
    /**
     * True for booking now, false for booking later. bookingClicked sets it, bookNow sends it to
     * the booking screen, and it returns to true once an order is placed.
     */
    private boolean bookingNow =true;
    boolean alertOn = false;
    /**
     * Location-update throttle: the background thread wakes every threadUpdateTime ms (5000) and
     * re-allows an update once threadPassedTime reaches threadUpdateRefreshTime, which onCreate
     * replaces with the configured value.
     */
    int threadUpdateTime = 5000;
    int threadUpdateRefreshTime = 20000;
    int threadPassedTime = 0;

    /**
     * Volatile because the throttle thread writes them and the location callbacks on the UI thread
     * read and clear them; without it a callback could keep seeing an old value.
     */
    volatile boolean shouldUpdateTimeThreadRun = true;
    volatile boolean canUpdateLocationByTime = false;

    /**
     * Metres moved since lastUpdatedLocation. A move of at least the threshold (20 m unless
     * onCreate loads another value) permits an update before the timer does.
     */
    double distanceMovedFromLastLocationUpdate = 0;
    double distanceMovedUpdateThreshold = 20;

    /**
     * True once the pickup-to-destination preview is on the map. The next Continue press then
     * books instead of drawing again, and bookNow sends the chosen pickup rather than the map
     * centre.
     */
    private boolean estimatedRouteDrawn;
    RelativeLayout rlTimeDisplay;
    private TextView tvCenter;

    ImageView ivPullUpArrow;
    /**
     * Last point passed to dynamicCenterMap, before the downward offset; the status-2 handler
     * recentres on it when the driver panel was hidden.
     */
    GeoPoint last_centered = null;
    LoadingDialog loadingDialog = new LoadingDialog(this);


    Permission permission = new Permission(this);

    private HapticDialog hapticDialog = new HapticDialog(this);
    FusedLocationTracker gps;
    /**
     * Reused holder for the reference point in getDistanceFromMe, so sorting does not allocate a
     * Location per comparison.
     */
    Location _selectedLocation;
    DatabaseHandler db;
    AppEventsLogger facebookLogger;

    /**
     * Set by the two-argument dynamicCenterMap when the zoom still has to change. The next scroll
     * event then skips its refresh and applies zoomToHeight, and the zoom event that follows does
     * the refresh.
     */
    private boolean zoomToLocationAfterDynamicCenter = false;
    private int zoomToHeight = 17;

    /**
     * The broadcast must carry a string array under "messageReceived": the message text in slot 0
     * ("" when the messages were read) and the unread count in slot 1.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String[] responseReceived;
            // A broadcast without the extra gives a null array and the first index throws, so
            // every "NOW" broadcast must carry it.
            responseReceived = intent.getStringArrayExtra("messageReceived");
            Log.d("MainActivity", "Status: " + responseReceived[0]);
            // A null text (a push without one) is ignored.
            if(responseReceived[0] != null) {
                if(responseReceived[0].length() > 0) {
                    Toast.makeText(getApplication(),responseReceived[0], Toast.LENGTH_LONG).show();
                }
                // Slot 1 must be a decimal integer or parseInt throws; "3" shows the messages
                // entry with " (3)" appended, "0" shows the bare title.
                int num = Integer.parseInt(responseReceived[1]);
                setMessageButtonNumber(num);
            }
        }
    };
    private boolean dontRefreshAfterScroll = false;
    private boolean dontRefreshAfterSearch = false;

    /**
     * DelayedMapListener passes on events only after the map has stopped moving for its delay, so
     * a fling gives one refresh rather than one per frame.
     */
    private DelayedMapListener mDelayedMapListened = new DelayedMapListener(new MapListener() {
        @Override
        public boolean onScroll(ScrollEvent event) {

            // In Ekstra mode the nearest-taxi time is hidden while the map moves;
            // onGetNearestTaxiTime shows it again with the new estimate.
            if(AppSettings.getEnableEkstraMode()) {
                TextView tvTimeDisplay = findViewById(R.id.tvTimeDisplay);
                TextView tvMinTag = findViewById(R.id.tvMinTag);
                if (tvTimeDisplay != null && tvMinTag != null) {
                    tvTimeDisplay.setVisibility(View.GONE);
                    tvMinTag.setVisibility(View.GONE);
                }
            }

            Log.d("DelayedMapListener", "onScroll");
            // A scroll that ends a dynamicCenterMap pan with a pending zoom skips the centre
            // lookup, because the zoom applied below brings its own zoom event and that one
            // refreshes.
            dontRefreshAfterScroll = zoomToLocationAfterDynamicCenter;

            refreshMapViews();

            if (AppSettings.getEnableNearestTaxiTimeDisplay()) {
                refreshNearestTaxiTime();
                onGetNearestTaxiTime();
            }
            // Every scroll the listener reports marks the map as moved; location fixes then stop
            // recentring it until the locate-me button, a chosen pickup or a search clears the
            // flag.
            mapHasMoved = true;

            if(zoomToLocationAfterDynamicCenter) {
                zoomToLocationAfterDynamicCenter = false;
                mMapController.zoomTo(zoomToHeight);
            }


            return false;
        }

        @Override
        public boolean onZoom(ZoomEvent event) {
            // Zoom events that arrive while the map is still animating are ignored; only a settled
            // zoom refreshes the markers, the centre address and the time estimate.
            if(!mMapView.isAnimating()) {
                Log.d("DelayedMapListener", "onZoom");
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
     * One handler for every confirmation dialog: the dialog type says which question was answered,
     * and object carries per-dialog data, such as the unit code when ordering a chosen car.
     */
    private HapticDialog.HapticDialogResultListener hapticDialogResultListener = new HapticDialog.HapticDialogResultListener() {

        @Override
        public void onButtonPressed(HapticDialog.HapticDialogResponse result, HapticDialog.HapticDialogType type, Object object) {

            if(type == HapticDialog.HapticDialogType.Login) {
                if(result == HapticDialog.HapticDialogResponse.Yes) {
                    Intent loginIntent = new Intent(MainActivity.this, ActivityLogin.class);
                    MainActivity.this.startActivityForResult(loginIntent, Globals.REQUEST_LOGIN);
                }
            } else if(type == HapticDialog.HapticDialogType.CancelTaxi) {
                if(result == HapticDialog.HapticDialogResponse.Yes) {
                    // callCancel must be set before callFromCancelDialog, which sends the cancel
                    // only while it is true; the panel then falls back from the cancel button to
                    // the booking buttons.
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
                    // Closing an informational dialog removes the bottom info view; the
                    // OrderCancelled dialog also reloads the free taxis at once instead of waiting
                    // for the next poll.
                    frameMap.removeView(view);
                }
            } else if(type == HapticDialog.HapticDialogType.OrderCancelled) {
                if(result == HapticDialog.HapticDialogResponse.Neutral) {
                    frameMap.removeView(view);
                    onGetData();
                }
            } else if(type == HapticDialog.HapticDialogType.DidntGetTaxi) {
                if(result == HapticDialog.HapticDialogResponse.Yes) {
                    callCancel = true;
                    // Remembered so openRateRideDialog skips the rating for this order once its
                    // end is reported.
                    didntGetTaxiClicked = true;
                    callFromCancelDialog();
                } else if(result == HapticDialog.HapticDialogResponse.No) {
                    didntGetTaxiClicked = false;
                }
            } else if(type == HapticDialog.HapticDialogType.CloseApp) {
                if(result == HapticDialog.HapticDialogResponse.Yes) {
                    // Goes to the launcher through a HOME intent, then finishes this activity.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                    finish();
                }
            } else if(type == HapticDialog.HapticDialogType.OrderOnSelectedRide) {
                if(result == HapticDialog.HapticDialogResponse.Yes) {
                    if(object != null) {
                        // object is the unit code handed over by the driver panel's click handler;
                        // bookNow forwards it so the order names that car.
                        bookNow((String) object);
                    }
                }
            } else if(type == HapticDialog.HapticDialogType.ConfirmDifferentLocation) {
                if(result == HapticDialog.HapticDialogResponse.Yes) {
                    // The user accepted booking at a point more than 50 m from their fix;
                    // bookNow(null) books without a chosen unit.
                    bookNow(null);
                }
            }
        }
    };
    private boolean isFirstLocationChange = true;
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
            // Only the taxi markers built outside admin mode carry the "CarMarker" title and the
            // unit id as snippet; admin markers and the pickup/destination pins are titled "Here"
            // and ignore taps. Returning false leaves the tap unconsumed, so the map still handles
            // it.
            if(item.getTitle().compareTo("CarMarker") == 0) {
                mMapController.animateTo(item.getPoint());
                if(!AppSettings.getEnableMarkerClickable()) {
                    return false;
                }
                Log.d("markerListener", item.getSnippet());
                // The snippet is the unit id; the reply is handled in onResponse's
                // GetInformationAboutUnit branch, which builds the driver panel.
                String snippet = item.getSnippet();
                SendMessageTask sendMessageTask = new SendMessageTask(MainActivity.this, getApplicationContext());
                GetInformationAboutUnit unit = new GetInformationAboutUnit(snippet);
                sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TaxiMessage[]{unit});
            }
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
            // Attached only while picking a place on the map (see bookingClicked). addressFocused
            // was captured when the pick button was pressed, so false sends the result to the
            // destination field.
            AutoCompleteTextView addressView;
            if(addressFocused) {
                addressView = findViewById(R.id.acAddress);
            } else {
                addressView = findViewById(R.id.acDestination);
            }
            AutoCompleteTextView targetView = addressView;
            boolean pickup = addressFocused;
            // Centre and target field are captured now, so the callback stores the coordinates of
            // the point that was looked up even if the map moves again before the address comes
            // back.
            IGeoPoint center = mMapView.getMapCenter();
            // The place is taken as a pick from the suggestions takes it: its address and coordinates.
            GetLocationByCoordinates getLocationByCoordinates = new GetLocationByCoordinates(getApplicationContext(),
                    addressView, MainActivity.this, address -> {
                if(targetView != null) {
                    targetView.setText(address);
                }
                if (pickup) {
                    searchAddress = address;
                    searchLat = center.getLatitude();
                    searchLon = center.getLongitude();
                } else {
                    searchDestinationAddress = address;
                    searchDestinationLat = center.getLatitude();
                    searchDestinationLon = center.getLongitude();
                }
            });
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
    final int DRAWABLE_LEFT = 0;
    final int DRAWABLE_TOP = 1;
    final int DRAWABLE_RIGHT = 2;
    final int DRAWABLE_BOTTOM = 3;
    private View.OnTouchListener onDrawableTouchListener = (v, event) -> clearTextOnTouch(this, v, event);
    Location[] _locationsClean = null;
    private boolean driverImageSet = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code tells which permission request this answer belongs to; an empty result
        // array means the request was cancelled and nothing runs.
        switch (requestCode) {
            case REQUEST_CODE_CALL_PHONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callDriver();
                }
                break;

            case REQUEST_CODE_LOCATION:
                // If the request is cancelled the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Rebuilds the map now that location may be used; with the permission granted,
                    // initializeOSMap no longer sets the default centre, leaving it to the first
                    // fix.
                    initializeOSMap();

                    if(permission.checkReadPhoneStatePermission()) {
                        SendMessageTask sendMessageTask = new SendMessageTask(this, getApplicationContext());
                        Settings set = Settings.getInstance(this);
                        String imei = androidId.getAndroidId();
                        // The anonymous user is registered when at least one of device id and
                        // stored email is non-empty, and only in Ekstra mode; with both empty
                        // nothing is sent.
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
                        // The tracker is created here only if onCreate has not made one yet;
                        // getLocation then starts the updates.
                        if(gps == null) {
                            gps = new FusedLocationTracker(getApplicationContext(), this, layout_parent_main);
                        }
                        gps.getLocation();
                    }
                }
                break;
            case REQUEST_CODE_WRITE: {
                 // applicationUpdater is created in onCreate only for the admin layout.
                 applicationUpdater.checkForUpdate();
                break;
            }
            default:
                break;

        }
    }
    /**
     * Centres on a point and records a target zoom. If the map is already at that zoom nothing
     * more happens; otherwise the scroll listener applies the zoom after the pan has ended instead
     * of during the animation.
     */
    private void dynamicCenterMap(GeoPoint last_centered, int zoomTo) {
        dynamicCenterMap(last_centered);
        this.zoomToHeight = zoomTo;
        if(mMapView.getZoomLevel() != zoomToHeight) {
            zoomToLocationAfterDynamicCenter = true;
        }
    }

	private void dynamicCenterMap(GeoPoint point){
		last_centered = point;
		// previousStatus above 1 means a taxi is assigned, the ride is on or the arrival countdown
		// runs; the point is then placed below the screen centre rather than on it, unless the old
		// info display is used.
		boolean centerLow = previousStatus > 1;

		if(!centerLow){
			mMapController.animateTo(point);
			Log.d("dynamicCenterMap", "!centerLow animated to " + point.getLatitude() + ", " + point.getLongitude());
			return;
		} else {
			if(AppSettings.getUseOldTaxiInfoDisplay()){
				mMapController.animateTo(point);
			} else {
				try {
					Point size = new Point();
					getWindowManager().getDefaultDisplay().getSize(size);
					// Projects the screen corners to coordinates to learn how many degrees one
					// pixel spans at the current zoom.
					IGeoPoint topLeft = mMapView.getProjection().fromPixels(1,1);
					IGeoPoint bottomRight = mMapView.getProjection().fromPixels(size.x,size.y);

					// pixel offsets converted to degrees
					double longitudeOffset = 0 * (bottomRight.getLongitude() - topLeft.getLongitude())/size.x;
					double longitudeInFuture = point.getLongitude() + longitudeOffset;

					// bottomRight lies south of topLeft, so the difference is negative and the
					// product positive: the centre moves north by 80 pixels' worth and the point
					// sits 80 px below it. A 1600 px tall screen spanning 45.0100 down to 44.9940
					// gives -80 × -0.016 / 1600 = +0.0008°.
					double latitudeOffset = -80 * (bottomRight.getLatitude() - topLeft.getLatitude())/size.y;
					double latitudeInFuture = point.getLatitude() + latitudeOffset;

					GeoPoint pointInFuture = new GeoPoint(latitudeInFuture, longitudeInFuture);
					point = pointInFuture;
					mMapController.animateTo(pointInFuture);
				} catch (Exception e){
					mMapController.animateTo(point);
				}
			}
		}
		Log.d("dynamicCenterMap", "animated to " + point.getLatitude() + ", " + point.getLongitude());
	}

	private void refreshMapViews() {

		// Starts a map-centre address lookup unless a one-shot skip flag is set. Either flag is
		// consumed here, so only the single refresh right after a search or after a pan with a
		// pending zoom is skipped.
		if (!dontRefreshAfterScroll && !dontRefreshAfterSearch) {
			GetCentralLocation gcl = new GetCentralLocation();
			gcl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			dontRefreshAfterScroll = false;
			dontRefreshAfterSearch = false;
		}

		// The old taxi list is dropped and the nearest-N markers are redrawn for the new centre;
		// displaySortedMarkers does nothing while an order runs.
		items = new ArrayList<>();

		this.displaySortedMarkers();

		// A settled user pan or zoom stops auto-follow until locate-me is pressed or a pickup is
		// chosen.
		enableUpdateLocation = false;
	}

	private void initializeOSMap() {
		// Tiles are cached under the app's private files directory.
		File basePath = getApplicationContext().getFilesDir();
		Configuration.getInstance().setOsmdroidTileCache(basePath);

		mMapView = (MapView) findViewById(R.id.map);
		mMapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
		// Built-in zoom buttons only in admin mode with zoom controls enabled; pinch zoom stays on
		// in every mode.
		if(AppSettings.getEnableAdminMode() && AppSettings.getEnableMapZoomControls()) {
			mMapView.setBuiltInZoomControls(true);
		} else {
			mMapView.setBuiltInZoomControls(false);
		}
		mMapView.setMultiTouchControls(true);

		short tdt = 8;
		// Allows up to 8 tile downloads at once.
		Configuration.getInstance().setTileDownloadThreads(tdt);

		// Map Controller
		mMapController = (MapController) mMapView.getController();
		mMapController.setZoom(17);
		// AppSettings is initialised here when its default coordinates are missing, since
		// parseDouble on null throws.
		if (AppSettings.getDefaultLat() == null) {
			AppSettings.initialize(this.getApplicationContext());
		}
		gPt = new GeoPoint(Double.parseDouble(AppSettings.getDefaultLat()),
				Double.parseDouble(AppSettings.getDefaultLon()));
		// Without the location permission no fix will arrive to centre the map, so it starts on
		// the configured default point.
		if(!permission.checkFineLocationPermission()) {
			mMapController.setCenter(gPt);
		}
		this.items = new ArrayList<OverlayItem>();

		ItemizedIconOverlay itemizedIconOverlay = new ItemizedIconOverlay<OverlayItem>(
				items, null, this);

		mMapView.getOverlays().add(itemizedIconOverlay);
		mMapView.addMapListener(this.mDelayedMapListened);
		// OpenStreetMap Mapnik tiles: zoom 0 to 19, 256-pixel PNG tiles, fetched from the three
		// alternate base URLs, with the attribution text the tile source requires.
		mMapView.setTileProvider(new MapTileProviderBasic(this.getApplicationContext(),
				new XYTileSource(
						"Mapnik",
						0,
						19,
						256,
						".png",
						new String[] {
								"https://a.tile.openstreetmap.org/",
								"https://b.tile.openstreetmap.org/",
								"https://c.tile.openstreetmap.org/"},
						"© OpenStreetMap contributors")));

		// Ekstra mode swaps in a provider with the same tile settings built on an anonymous tile
		// source subclass, and adds the edge swipe below.
		if(AppSettings.getEnableEkstraMode()) {
			mMapView.setTileProvider(new MapTileProviderBasic(this.getApplicationContext(),
					new XYTileSource("Mapnik",
							0, 19,
							256,
							".png",
							new String[] {
									"https://a.tile.openstreetmap.org/",
									"https://b.tile.openstreetmap.org/",
									"https://c.tile.openstreetmap.org/"
							},
							"© OpenStreetMap contributors") {
						@Override
						public Drawable getDrawable(String aFilePath) throws BitmapTileSourceBase.LowMemoryException{
							Drawable fetchedRenderer = super.getDrawable(aFilePath);
							return fetchedRenderer;
						}
					}
			));

			final MainActivity activity = this;

			mMapView.setOnTouchListener((View v, MotionEvent event) -> {
                // Only gestures that touch down within 200 px of the left edge are tracked, wherever
                // they lift. A rightward drag of more than 75 px opens the menu and consumes the
                // event. Every other event falls through to the map.
                if(event.getAction() == MotionEvent.ACTION_DOWN || activity.x1 < 200) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            activity.x1 = event.getX();
                            break;
                        case MotionEvent.ACTION_UP:
                            activity.x2 = event.getX();
                            // Example: down at x1 = 40 and up at x2 = 160 gives deltaX 120 > 75,
                            // so the drawer opens and the map never sees the lift; up at 100 gives
                            // 60 and the map handles it.
                            float deltaX = activity.x2 - activity.x1;
                            if (deltaX > 75) {
                                activity.toggleLeftMenu();
                                return true;
                            }
                            break;
                    }
                }
				return false;
			});
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results of every screen this activity starts arrive here, keyed by the request code used
		// when starting it.
		super.onActivityResult(requestCode, resultCode, data);

		// A login, after a log-off or not, only refreshes the login or logout title in the navigation menu and the map's button.
		if (requestCode != Globals.REQUEST_LOGOFF
				&& requestCode != Globals.REQUEST_LOGIN) {
			// Search result: the chosen address and coordinates plus two flags from the search
			// screen.
			if (requestCode == Globals.REQUEST_SEARCH) {

				// showSearchedAddress marks the map as moved so later fixes do not pull it away
				// from the searched place; dontRefreshAfterSearch makes the next map refresh keep
				// the searched address instead of looking up the centre again.
				if (data != null) {
					searchAddress = data.getStringExtra("searchterm");
					searchLat = data.getDoubleExtra("searchLat", searchLat);
					searchLon = data.getDoubleExtra("searchLon", searchLon);
					mapHasMoved = data.getBooleanExtra(
							"showSearchedAddress", false);
					dontRefreshAfterScroll = data.getBooleanExtra(
							"dontRefreshAfterScroll", false);
					enableUpdateLocation = !mapHasMoved;
					dontRefreshAfterSearch = true;

					// When the searched point is to stay, the map jumps there without animation;
					// otherwise it is animated to below.
					if (!enableUpdateLocation) {
						mMapController.setCenter(new GeoPoint(searchLat, searchLon));
					}

					if (searchAddress != null) {

						tvCenter.setText(searchAddress);

						AutoCompleteTextView tvSearchLocation = (AutoCompleteTextView) findViewById(R.id.acAddress);
						if (tvSearchLocation != null) {
							tvSearchLocation.setText(searchAddress);
						}

						gPt = new GeoPoint(searchLat, searchLon);
						if (!mapHasMoved) {
							dynamicCenterMap(gPt);
						}
					}

				}
			} else if (requestCode == Globals.REQUEST_BOOK) {

				// RESULT_OK with data means the booking screen returned its pickup; bookComplete,
				// true when absent, says whether an order was actually placed.
				if (resultCode == RESULT_OK && data != null) {

					// Marks the session as searching before any status reply arrives, so the
					// map-centre lookups stop overwriting the pickup label.
					Model.currentState = Model.SessionState.SearchingForTaxi;

					if(rlTimeDisplay != null) {
						rlTimeDisplay.setVisibility(View.GONE);
					}
					
					Settings settings = Settings
							.getInstance(getApplicationContext());

					searchLat = data.getDoubleExtra("latitude", searchLat);
					searchLon = data.getDoubleExtra("longitude", searchLon);
					String location = data.getStringExtra("location");
					completeBool = data.getBooleanExtra("bookComplete", true);
					
					gPt = new GeoPoint(searchLat, searchLon);
					
					dynamicCenterMap(gPt);

					if (completeBool) {
						
						myLayout.setVisibility(View.GONE);
						
						// The pickup goes to Settings so later status replies and onResume can
						// place the customer marker; state 3 and the database flag make a restart
						// resume status polling for this order.
						settings.setLat(String.valueOf(searchLat));
						settings.setLon(String.valueOf(searchLon));
						settings.setLocation(location);

						mActivityState = 3;
						db.updateStatus(settings.getEmail(),
								settings.getPassword(), "true");
						// The next order starts without this one's destination, time and route.
						bookingNow = true;
						searchDestinationAddress = "";
						searchDestinationLat = searchDestinationLon = 0;
						estimatedRouteDrawn = false;
						
					} else {

						// No order was placed: the button shows cancel if an order was already
						// running, book-now otherwise.
						if(mActivityState == 3){
							btnBookNow.setId(R.id.cancel_taxi_button);
							txbButtonText.setText(getResources().getString(R.string.btn_canceltaxi_str));
							tvCenter.setVisibility(View.GONE);
						} else {
							btnBookNow.setId(R.id.book_now_button);
							txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
						}
					}

					if(AppSettings.getEnableNearestTaxiTimeDisplay()) {
						refreshNearestTaxiTime();
						onGetNearestTaxiTime();
					}

					// Starts the status poll: onStatus every repeatInterval ms after one second,
					// on the Timer's own thread. onStatus itself sends nothing unless
					// mActivityState is 3, so a return without an order only leaves a poll that
					// does nothing.
					repeatTask = new Timer();
					repeatTask.scheduleAtFixedRate(new TimerTask() {
						
						@Override
						public void run() {
							onStatus();
						}
					}, 1000, repeatInterval);

				}
			} else if(requestCode == Globals.REQUEST_RATING) {
				// The rating screen has closed, whatever its result, so a later finished ride may
				// open it again; on success it returns a point to centre on.
				MainActivity.alertOnRateRide = false;
				if(resultCode == RESULT_OK) {
					searchLat = data.getDoubleExtra("latitude", searchLat);
					searchLon = data.getDoubleExtra("longitude", searchLon);
					GeoPoint gPt = new GeoPoint(searchLat, searchLon);
					dynamicCenterMap(gPt);
				}
			} else if(requestCode == Globals.REQUEST_CREDIT_CARD_PAYMENT) {
				if(resultCode == RESULT_OK){
					// A successful payment goes on to the rating screen with the payment's extras;
					// a failed or cancelled one clears the guard without rating.
					Intent intent = new Intent(this, RateRideActivity.class);
					intent.putExtras(data);
					startActivityForResult(intent, Globals.REQUEST_RATING);
				} else
					MainActivity.alertOnRateRide = false;
			}
		} else {
			// After login or logoff the drawer entry and the map's login button are relabelled.
			// The button carries either the login or the logout id, so it is found under whichever
			// it has now; it reads login only when nobody is logged in and anonymous orders are
			// off.
			NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
			if(!Settings.getInstance(this).getLoginActive())
				navigationView.getMenu().findItem(R.id.nav_login).setTitle(getResources().getString(R.string.login));
			else
				navigationView.getMenu().findItem(R.id.nav_login).setTitle(getResources().getString(R.string.logout));
			Button btn_login = (Button) findViewById(findViewById(R.id.login_button) != null ? R.id.login_button : R.id.logout_button);
			boolean login = !Settings.getInstance(getApplicationContext()).getLoginActive() && !AppSettings.getEnableAnonymousOrders();
			btn_login.setText(getResources().getString(login ? R.string.login : R.string.logout));
			btn_login.setId(login ? R.id.login_button : R.id.logout_button);
		}

	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("Location", "OnCreate");
        enableUpdateLocation = true;

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        // Prompts the user to install or update Google Play services when they are not usable on
        // this device.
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

        // Records an app event with the Facebook logger each time the screen is created.
        facebookLogger = AppEventsLogger.newLogger(getApplicationContext());
        facebookLogger.logEvent("MainActivity onCreate");

        androidId = new AndroidId(this);
        // check if we must request permissions
        String[] permissions = new String[1];
        permissions[0] = android.Manifest.permission.ACCESS_FINE_LOCATION;

        // Asks for fine location only when it is missing; the answer arrives in
        // onRequestPermissionsResult.
        if(permission.lacksPermissions(permissions)) {
            permission.requestMultiplePermissions(permissions, REQUEST_CODE_LOCATION);
        }

        // The location throttle thread is started once per instance, with its distance threshold
        // and refresh time loaded from AppSettings first.
        if (threadLocationUpdate == null) {
            distanceMovedUpdateThreshold = AppSettings.getDistanceMovedUpdateThreshold();
            threadUpdateRefreshTime = AppSettings.getLocationUpdateAllowRefreshTime();
            CreateAndStartThreadLocationUpdate();
        }

        // Lifts StrictMode's checks for this thread, so disk and network calls made on the UI
        // thread, such as the Geocoder lookups in the suggestion click handler, are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        widthE = size.x;
        heightE = size.y;

        Intent startIntent = getIntent();
        // Without an intent the activity starts in state 0
        mActivityState = (startIntent == null) ? 0 : startIntent.getIntExtra(Globals.EXTRA_CONNECTION_STATE, 0);
        // completetomain says the screen was opened right after a booking was placed; lat, lon and
        // location then describe its pickup. When extras exist but lack a key, getDouble gives 0.0
        // and getString null.
        completeBool = !(startIntent == null || startIntent.getExtras() == null) && startIntent.getExtras().getBoolean("completetomain");
        double lat = (!(startIntent == null || startIntent.getExtras() == null)) ? startIntent.getExtras().getDouble("latitude") : Double.valueOf(AppSettings.getDefaultLat());
        double lon = (!(startIntent == null || startIntent.getExtras() == null)) ? startIntent.getExtras().getDouble("longitude") :  Double.valueOf(AppSettings.getDefaultLon());
        String location = (!(startIntent == null || startIntent.getExtras() == null)) ? startIntent.getExtras().getString("location") : "";

        db = new DatabaseHandler(this);
        final Settings settings = Settings.getInstance(this);

        // Admin mode uses its own drawer layout and is the only mode that creates an application
        // updater.
        if(!AppSettings.getEnableAdminMode()) {
            setContentView(R.layout.layout_drawer);
        } else {
            setContentView(R.layout.layout_admin_drawer);
            applicationUpdater = new ApplicationUpdater(this);
        }

        //creating navigation drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        // Each drawer entry closes the drawer first; most entries need a login and otherwise show
        // the login dialog, whose Yes starts ActivityLogin.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        menuItem.setChecked(true);
                        mDrawerLayout.closeDrawers();

                        switch (menuItem.getItemId()) {
                            case R.id.nav_messages:
                                if (Settings.getInstance(getApplicationContext()).getLoginActive()) {
                                    // Messages open only while a taxi is on its way or the ride is
                                    // on.
                                    if( Model.currentState == Model.SessionState.WaitingForTaxi ||
                                            Model.currentState == Model.SessionState.Driving){
                                        Intent messagingIntent = new Intent(MainActivity.this, MessagingActivity.class);
                                        startActivityForResult(messagingIntent, Globals.REQUEST_MESSAGING);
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
                                // Opening search stops auto-follow, so the searched place is not
                                // overwritten by the next fix; the current working position goes
                                // along for the search screen.
                                enableUpdateLocation = false;
                                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                                intent.putExtra("myLocationInsertLat", latitude);
                                intent.putExtra("myLocationInsertLon", longitude);

                                if (Settings.getInstance(getApplicationContext()).getLoginActive())
                                    intent.putExtra("maintosearch", true);
                                else
                                    intent.putExtra("maintosearch", false);

                                startActivityForResult(intent, Globals.REQUEST_SEARCH);
                                break;
                            case R.id.nav_active_vehicles:
                                if (Settings.getInstance(getApplicationContext()).getLoginActive()) {
                                    Intent activeVehiclesIntent = new Intent(MainActivity.this, ActivityActiveVehicles.class);
                                    startActivityForResult(activeVehiclesIntent, Globals.REQUEST_ADMIN_ACTIVE_VEHICLES);
                                } else {
                                    hapticDialog.showHapticDialog(getResources().getString(R.string.title_activity_register_login),
                                            String.format(getResources().getString(R.string.dialog_login_to_use_function), getResources().getString(R.string.activeVehicles)),
                                            HapticDialog.HapticDialogButtonType.YesNo, hapticDialogResultListener, HapticDialog.HapticDialogType.Login, null);
                                }
                                break;
                            case R.id.nav_credit_card:
                                if (Settings.getInstance(MainActivity.this).getLoginActive()) {
                                    Intent creditCardIntent = new Intent(MainActivity.this, ActivityChangeCreditCard.class);
                                    startActivityForResult(creditCardIntent, Globals.REQUEST_CREDIT_CARD_SETTINGS);
                                } else {
                                    hapticDialog.showHapticDialog(getString(R.string.title_activity_register_login),
                                            String.format(getString(R.string.dialog_login_to_use_function), getString(R.string.bt_card_details)),
                                            HapticDialog.HapticDialogButtonType.YesNo, hapticDialogResultListener, HapticDialog.HapticDialogType.Login, null);
                                }
                                break;
                            case R.id.nav_settings:
                                if (Settings.getInstance(getApplicationContext()).getLoginActive()) {
                                    Intent intentS = new Intent(MainActivity.this, ActivitySetting.class);
                                    boolean loginActive=Settings.getInstance(getApplicationContext()).getLoginActive();
                                    intentS.putExtra("maintosetting",loginActive );
                                    startActivity(intentS);
                                } else {
                                    hapticDialog.showHapticDialog(getResources().getString(R.string.enotifytitle), getResources().getString(R.string.enotifylogin), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.DoNothing, null);
                                }
                                break;
                            case R.id.nav_order_history:
                                if(Settings.getInstance(getApplicationContext()).getLoginActive()) {
                                    Intent orderHistoryIntent = new Intent(MainActivity.this, ActivityOrderHistory.class);
                                    startActivityForResult(orderHistoryIntent, Globals.REQUEST_ORDER_HISTORY);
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
                                // Login and logout from the drawer are handled only without an
                                // order; with any other session state the entry does nothing.
                                if(Model.currentState == Model.SessionState.WithoutOrder) {
                                    if (!Settings.getInstance(MainActivity.this).getLoginActive()) {
                                        MenuItem item = menuItem;
                                        item.setTitle(getResources().getString(R.string.login));

                                        if (mActivityState == 3) {
                                            hapticDialog.showHapticDialog(AppSettings.getAppName(),
                                                    getResources().getString(R.string.no_login_while_booking_active),
                                                    HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.DoNothing, null);
                                            return true;
                                        }

                                        Intent loginIntent = new Intent(MainActivity.this, ActivityLogin.class);
                                        startActivityForResult(loginIntent, Globals.REQUEST_LOGIN);
                                    } else {
                                        menuItem.setTitle(getResources().getString(R.string.logout));

                                        if (mActivityState == 3) {
                                            hapticDialog.showHapticDialog(AppSettings.getAppName(),
                                                    getResources().getString(R.string.no_logout_while_booking_active),
                                                    HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.DoNothing, null);
                                            return true;
                                        }

                                        // Logout sends LogOff with the current credentials and
                                        // clears them locally at once; the reply's branch in
                                        // onResponse opens the login screen.
                                        SendMessageTask sendMessageTask = new SendMessageTask(MainActivity.this, getApplicationContext());
                                        loadingDialog.showLoading("", layout_parent_main);
                                        LogOff logOff = new LogOff();
                                        logOff.setEmail(settings.getEmail()).setPassword(settings.getPassword());
                                        sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TaxiMessage[]{logOff});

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

        // Tapping the drawer header opens the company website when one is configured.
        View headerView = navigationView.getHeaderView(0);
        headerView.setOnClickListener(followLinkOnClickListener);

        if (!Settings.getInstance(this).getLoginActive()) {
            navigationView.getMenu().findItem(R.id.nav_login).setTitle(getResources().getString(R.string.login));

        } else {
            navigationView.getMenu().findItem(R.id.nav_login).setTitle(getResources().getString(R.string.logout));

        }

        // The card entry is shown only when the price is settled after the ride; messages stay
        // hidden until showHideMessageButton decides.
        if(navigationView.getMenu().findItem(R.id.nav_credit_card) != null)
            navigationView.getMenu().findItem(R.id.nav_credit_card).setVisible(AppSettings.getEstimatedPriceShownAfterRide());

        navigationView.getMenu().findItem(R.id.nav_messages).setVisible(false);

        layout_parent_main = (RelativeLayout) findViewById(R.id.layout_parent_main);
        layout_parent_main.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                hideSystemUIWithDelay();
            }
        });

        locateMeButton = findViewById(R.id.locateMeButton);
        // Locate-me clears the moved flag and re-enables follow. With a fix it redraws the marker
        // and recentres; without one showMyLocation returns without moving the map.
        locateMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapHasMoved = false;
                enableUpdateLocation = true;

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
                    // ACTION_DIAL opens the dialer with the number filled in and needs no call
                    // permission.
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

        // The device id is read only with the phone-state permission; without it imei stays empty,
        // and only a stored email allows the registration below.
        if(permission.checkReadPhoneStatePermission()) {
            try {
                imei = androidId.getAndroidId();

                if(!(imei.compareTo("") == 0 && settings.getEmail().compareTo("") == 0) && AppSettings.getEnableEkstraMode()) {
                    AddAnonymousAppUserLocallyForEkstra addAnonymousAppUserLocallyForEkstra = new AddAnonymousAppUserLocallyForEkstra();
                    addAnonymousAppUserLocallyForEkstra.setDeviceType("android").setImei(imei);
                    sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TaxiMessage[]{addAnonymousAppUserLocallyForEkstra});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Registers the full user with the Ekstra service when a device id or an email is known.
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

        // The default point serves as the search point until a search or a suggestion replaces it.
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

        // Tints the button's background while pressed and clears it on release; returning false
        // lets the click still reach onClick.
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
        // The login button shows login only when nobody is logged in and anonymous orders are off.
        // Otherwise it becomes logout, and a stored "true" order status from the database puts the
        // screen back into state 3 for the order that was running.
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
        // The menu button takes the id that onClick maps to toggleLeftMenu.
        btnOpenMenu.setId(R.id.book_now_frame_layout_button);

        gps = new FusedLocationTracker(this, this, layout_parent_main);

        // The last known fix, or the configured default when there is none, becomes the first
        // centre.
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

        // Opened right after a placed order: store its pickup and enter state 3. Otherwise the
        // booking button gets the cancel id during an order or the book-now id, and onClick
        // dispatches on that id.
        if(completeBool) {
            myLayout.setVisibility(View.GONE);
            settings.setLat(String.valueOf(lat));
            settings.setLon(String.valueOf(lon));
            settings.setLocation(location);

            mActivityState = 3;
            db.updateStatus(settings.getEmail(), settings.getPassword(), "true");
        }
        else if(mActivityState == 3) {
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

        // Push messages: Firebase is initialised and the app subscribes to the "alerts" topic.
        FirebaseApp.initializeApp(this);
        FirebaseMessaging.getInstance().subscribeToTopic("alerts");

        // Request the Braintree client token
        Braintree.getClientToken();

        if(AppSettings.getEnableNearestTaxiTimeDisplay()) {
            refreshNearestTaxiTime();
            onGetNearestTaxiTime();
        }

        // Shows the consent notice when it applies.
        showGDPRConsentDialog();
    }

    private void showGDPRConsentDialog() {
        // The consent dialog appears only when an email is stored, and only until it has been
        // confirmed once; the flag lives in the private "GDPR" preference file.
        if(Settings.getInstance(this).getEmail().length() > 0) {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                    "GDPR", Context.MODE_PRIVATE);

            SharedPreferences.Editor preferenceEditor = prefs.edit();

            if(!prefs.getBoolean("neverShowAgain", false)) {
                hapticDialog.showHapticDialog(getString(R.string.gdprTitle), getString(R.string.gdprMessage),
                        HapticDialog.HapticDialogButtonType.Confirm, (dialogResult, dialogType, dialogText) -> {
                            // Any answer stores the never-show flag; apply writes it in the
                            // background.
                            if (preferenceEditor != null) {
                                preferenceEditor.putBoolean("neverShowAgain", true);
                                preferenceEditor.apply();
                            }
                        }, HapticDialog.HapticDialogType.DoNothing, null);
            }
        }
    }

    /**
     * Callable from any thread: the title change is posted to the UI thread. A count of 3 gives
     * the messages title followed by " (3)"; zero or less gives the bare title.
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

    public void showHideMessageButton(boolean showInNavigation, int msgCount){
        MenuItem messagesItem = navigationView.getMenu().findItem(R.id.nav_messages);

        // With messaging enabled the entry is always visible, and the unread count from the
        // default preferences is appended only when it is above zero, a user is logged in and
        // showInNavigation is true; with messaging off the entry is hidden.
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

    @Override
    public void onLocationReceived(Location location) {

        // Fixes are ignored without the fine location permission.
        if (!permission.checkFineLocationPermission())
            return;


        // Both coordinates at 0 means no position yet, so this fix is treated as the first one and
        // centres the map even after a pan.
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

        // The map follows fixes only until the user pans, except for the first fix.
        if (!mapHasMoved || isFirstLocationChange) {
            markMyLocation();
            dynamicCenterMap(new GeoPoint(location));
        }

        // locationUpdate may recentre once more and look up the address if the map centre is 20 m
        // or more from the fix.
        locationUpdate();

        isFirstLocationChange = false;
    }

    /**
     * Only opens the drawer from the start edge; closing is left to the drawer itself.
     */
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
        // context must be this activity, because the window manager is reached through a cast to
        // MainActivity.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((MainActivity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The raw pixel counts are passed as measure specs; their mode bits are zero, which
        // MeasureSpec reads as UNSPECIFIED.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(view.getLeft(), view.getTop(), view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();

        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // Returns a rotated copy; createBitmap sizes the result to hold the turned image, so a
        // 100×40 view rotated 90° gives a 40×100 bitmap, and 0° keeps the size.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // periodically allows a location update once the refresh time has passed
    private void CreateAndStartThreadLocationUpdate() {
        // After onGPSReceived clears canUpdateLocationByTime, each 5000 ms tick adds to
        // threadPassedTime; with a 20000 ms refresh the fourth tick reaches 20000, sets the flag
        // and resets the counter. While the flag stays set every tick resets the counter, so the
        // wait after an update is 15 to 20 s.
        threadPassedTime = 0;
        canUpdateLocationByTime = true;
        shouldUpdateTimeThreadRun = true;

        threadLocationUpdate = new Thread(new Runnable() {
            @Override
            public void run() {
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



        // Play services are checked again on every return to the screen.
        int response = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (response != ConnectionResult.SUCCESS)
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);

        // Unregistering first keeps one registration across repeated resumes; unregistering a
        // receiver that is not registered does nothing. Broadcasts with action "NOW" feed the
        // message counter.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("NOW"));

        // Location updates stopped in onPause start again here.
        if (gps != null)
            gps.getLocation();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Order and free-taxi polling resume only while the GPS provider is enabled; otherwise
        // only the searched address is restored.
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (mActivityState == 3) {
                // During an order the button offers "didn't get taxi" when the last reply was a
                // running ride, cancel before that.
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
                // The pickup saved when the order was placed. Settings must hold numbers here or
                // parseDouble throws, and the catch below covers only NullPointerException.
                double latitude = Double.parseDouble(st.getLat());
                double longitude = Double.parseDouble(st.getLon());
                String location = st.getLocation();

                try {
                    locateMe = false;
                    this.latitude = latitude;
                    this.longitude = longitude;
                    gPt = new GeoPoint(latitude, longitude);
                    // Centre on the pickup unless the user had panned, then stop auto-follow so
                    // location fixes leave the order view alone.
                    if (!mapHasMoved) {
                        dynamicCenterMap(gPt);
                    }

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
                // Timer's own background thread. The poll that onActivityResult started for a new
                // order is stopped first, so one poll runs.
                if (repeatTask != null)
                    repeatTask.cancel();
                repeatTask = new Timer();
                repeatTask.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        onStatus();
                    }
                }, 1000, repeatInterval);
            } else {
                // Without an order the free taxis load at once, the book-now button returns and
                // the taxi poll starts; any status poll is stopped first.
                onGetData();
                txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
                btnBookNow.setId(R.id.book_now_button);

                tvCenter.setVisibility(View.VISIBLE);
                myLayout.setVisibility(View.VISIBLE);

                if (getResources().getBoolean(R.bool.show_driver_id)) {
                    myLayout.setVisibility(View.GONE);
                }

                if (repeatTask != null) {
                    repeatTask.cancel();
                }


                // The searched address is shown once; searchAddressUnderDisplay stops later
                // resumes from writing it over the centre label.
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
     * Each call creates a new Timer and overwrites the reference, so the previous one is stopped
     * first (a second one kept polling during an order, and each GetData reply set the state back
     * to WithoutOrder). The task calls the data requests every repeatInterval ms from a background
     * thread.
     */
    void startRepeatingTask() {
        stopRepeatingTask();
        repGetTaxiNum = new Timer();
        repGetTaxiNum.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // With the nearest-taxi-time display on, the free-taxi count is not requested,
                // since the time estimate fills the panel instead.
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
        // Stops location updates and both polls while the screen is hidden; onResume restarts what
        // the current state needs.
        if (gps != null)
            gps.stopUsingGPS();
        if (repeatTask != null) {
            repeatTask.cancel();
        }
        stopRepeatingTask();

        if (mIntent != null)
            mIntent = null;

        try {
            // The bottom view is dropped only in state 1 with no driver panel open.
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
        // Repeats the onPause cleanup, and stops taking the message broadcasts. Cancelling a Timer that is already
        // cancelled has no effect.
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        if (gps != null) {
            gps.stopUsingGPS();
        }
        if (repeatTask != null) {
            repeatTask.cancel();
        }
        stopRepeatingTask();
    }

    public void bookNow(String unitId) { //intent to BookingOverview
        // No booking while the centre address is still being looked up, because that placeholder
        // label would be sent as the pickup.
        if (tvCenter.getText().toString().equals(getResources().getString(R.string.searching_address))) {
            return;
        }

        try {
            Intent intent = new Intent(MainActivity.this, BookingOverview.class);
            // The pickup point sent is the current map centre, not the GPS fix; while the route preview shows (the map
            // centred between its ends), it is the pickup picked in the panel.
            intent.putExtra(Globals.EXTRA_LOCATION, estimatedRouteDrawn ? ((TextView) findViewById(R.id.acAddress)).getText().toString() : tvCenter.getText().toString());
            IGeoPoint lastCenter = estimatedRouteDrawn ? new GeoPoint(searchLat, searchLon) : mMapView.getMapCenter();
            intent.putExtra("latitude", lastCenter.getLatitude());
            intent.putExtra("longitude", lastCenter.getLongitude());

            // Destination coordinates are 0 and the address empty when none was chosen.
            intent.putExtra("destinationLatitude", searchDestinationLat);
            intent.putExtra("destinationLongitude", searchDestinationLon);
            intent.putExtra("destinationAddress", searchDestinationAddress);

            intent.putExtra("loginactive", Settings.getInstance(getApplicationContext()).getLoginActive());
            intent.putExtra("unitId", unitId);
            intent.putExtra("bookingNow", bookingNow);

            // The tariff from onPriceListUpdated, if one has arrived, goes to the booking screen.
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
            // one (the markers are sorted only when the nearest N vehicles are shown).
            if (AppSettings.getEnableEkstraMode() && sortedMarkers != null && sortedMarkers.length > 0 && sortedMarkers[0] != null) {
                intent.putExtra("idAlternateHost", sortedMarkers[0].AlternateHostId);
            }

            // The Ordering state stops FillLocationFromMapCenter and FillLocationFromLatLng from
            // rewriting the pickup while the booking screen is open.
            Model.currentState = Model.SessionState.Ordering;

            startActivityForResult(intent, Globals.REQUEST_BOOK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Free-taxi polling stops whether or not the booking screen could be started.
        stopRepeatingTask();
    }


    public void showMyLocation() {

        // Runs when the user has not panned or follow is on. It turns follow back on and, without
        // a fix, returns with nothing else done.
        if (!mapHasMoved || enableUpdateLocation) {

            enableUpdateLocation = true;
            if (myTrueLocation == null) {
                return;
            }
            gPt = new GeoPoint(myTrueLocation.getLatitude(), myTrueLocation.getLongitude());
            // Centres on the fix and asks for zoom 17; the zoom is applied after the pan ends (see
            // dynamicCenterMap).
            dynamicCenterMap(gPt, 17);


            // If the centre label is still waiting for an address, the pending lookup is cancelled
            // and a new one started for the new centre.
            if (tvCenter != null && tvCenter.getText().toString().equals(getResources().getString(R.string.searching_address))) {
                if (gcl != null)
                    gcl.cancel(true);

                gcl = new GetCentralLocation();
                gcl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }



    private void FillLocationFromMapCenter(Location myLocation) {
        if(Model.currentState!=Model.SessionState.WithoutOrder) return; // don't update center location while ordering
        Log.d("MainActivity", "FillLocationFromMapCenter");


        // The lookup point also becomes the reference that getDistanceFromMe measures from, so
        // taxi sorting and the nearest-taxi time follow the map centre.
        SendMessageTask.locationLat=myLocation.getLatitude();
        SendMessageTask.locationLon=myLocation.getLongitude();
        final MainActivity parent= this;
        new GetLocationByCoordinates(getApplicationContext(), tvCenter, this,new GetLocationByCoordinates.GetLocByCoordInterface() {
            @Override
            public void onLocationFound(String address) {
                AutoCompleteTextView acAddress = (AutoCompleteTextView) findViewById((R.id.acAddress));
                // The pickup field is filled only while pick-on-map mode targets it; tvCenter is
                // handed to the lookup as its target view.
                if (acAddress != null && parent.addressFocused) {
                    acAddress.setText(address);
                }
            }
        }).getLocationByCoordinate(myLocation);
    }

    private void FillLocationFromLatLng() {  //from LatLng

        if(Model.currentState!=Model.SessionState.WithoutOrder) return; // don't update center location while ordering


        Log.d("MainActivity", "FillLocationFromLatLng la "+latitude+" lo "+longitude);


        // Reverse-geocodes the shared latitude/longitude pair rather than the map centre, and
        // fills the pickup field whenever it exists.
        Location tmp=new Location("");
        tmp.setLatitude(latitude);
        tmp.setLongitude(longitude);

        new GetLocationByCoordinates(getApplicationContext(), tvCenter, this,new GetLocationByCoordinates.GetLocByCoordInterface() {
            @Override
            public void onLocationFound(String address) {
                AutoCompleteTextView acAddress = (AutoCompleteTextView) findViewById((R.id.acAddress));
                if (acAddress != null) acAddress.setText(address);
            }
        }).getLocationByCoordinate(tmp);
    }


    public void layoutClicked(View view) {
        // Opens search like the drawer entry, with follow turned off and the current working
        // position passed along.
        enableUpdateLocation = false;
        Intent intent = new Intent(MainActivity.this, SearchActivity.class); //intent to SearchActivity

        intent.putExtra("myLocationInsertLat", latitude);
        intent.putExtra("myLocationInsertLon", longitude);

        if (Settings.getInstance(getApplicationContext()).getLoginActive())
            intent.putExtra("maintosearch", true);
        else
            intent.putExtra("maintosearch", false);

        startActivityForResult(intent, Globals.REQUEST_SEARCH);
    }


    public void cancelTaxi(View view) {
        // Only asks; the cancel is sent from the dialog listener on Yes, through
        // callFromCancelDialog.
        hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
            getResources().getString(R.string.cancel_taxi_msg),
            HapticDialog.HapticDialogButtonType.YesNo,
            hapticDialogResultListener,
            HapticDialog.HapticDialogType.CancelTaxi,
            null
        );
    }

    public void callFromCancelDialog() {
        if (callCancel) {
            // The booking button stays disabled until a status-0 cancel reply enables it again.
            btnBookNow.setEnabled(false);
            // **STATUS OFF** If cancelled, we will change that status
            bookComplete = "0";
            customerInCar = "0";
            taxiOnWay = "0";

            Settings st = Settings.getInstance(this);
            // The local order flag is cleared before the server answers, so a restart will not
            // resume polling for this order whatever the reply.
            db.updateStatus(st.getEmail(), st.getPassword(), "false");

            SendMessageTask task = new SendMessageTask(this, getApplicationContext());
            loadingDialog.showLoading("Processing...", layout_parent_main);

            CancelOrder cancelOrder = new CancelOrder(getApplicationContext());
            cancelOrder.setEmail(st.getEmail()).setPassword(st.getPassword());


            // Ekstra mode logs the cancel with user, host and order ids as a Mint event.
            if (AppSettings.getEnableEkstraMode()) {
                HashMap<String, Object> data = new HashMap<>();
                data.put("EkstraIdAppUser", st.getEkstraIdAppUser());
                data.put("ServiceHost", SendMessageTask.currentConnection);
                data.put("IdTarget", idTarget);

                Mint.logEvent(cancelOrder.getType(true), MintLogLevel.Info, data);
            }


            Boolean enableAnonymousOrders = getResources().getString(R.string.enable_anonymous_orders).equals("true");

            // Ekstra mode always counts as allowing anonymous orders. A logged-out user is
            // identified by device id, and nothing is set when the id is empty; a logged-in user
            // is sent with an empty device id.
            if ((AppSettings.getEnableEkstraMode() ? true : enableAnonymousOrders) && !Settings.getInstance(getApplicationContext()).getLoginActive()) {
                String deviceId = androidId.getAndroidId();
                if (deviceId.length() > 0) {
                    cancelOrder.setImei(deviceId);
                    cancelOrder.setEnableAnonymousOrders(true);
                }
            } else if (Settings.getInstance(getApplicationContext()).getLoginActive()) {
                cancelOrder.setImei("");
                cancelOrder.setEnableAnonymousOrders(false);
            }

            MainActivity.returnedFromBooking = false;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TaxiMessage[]{cancelOrder});

        }
    }

    public void callDrawRouteToTaxi(double startLat, double startLon, double endLat, double endLon, SendMessageTask.OnTaxiServiceResponseListener listener) {
        // Asks the server for a route between two points and sends the reply to the given
        // listener. Nothing is sent without a connection, so no route is drawn then.
        ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        Boolean isInternetPresent = cd.isConnectingToInternet();
        if (isInternetPresent) {
            SendMessageTask task = new SendMessageTask(listener, getApplicationContext());
            GetRouteBetweenPoints mGetTaxiDistance = new GetRouteBetweenPoints();

            mGetTaxiDistance
                    .setStartLat(Double.toString(startLat))
                    .setStartLon(Double.toString(startLon))
                    .setEndLat(Double.toString(endLat))
                    .setEndLon(Double.toString(endLon));

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TaxiMessage[]{mGetTaxiDistance});
        }
    }

    //*************************************************
    // Handles server responses and updates the map and booking UI.
    //*************************************************

    @Override
    public void onResponse(TaxiMessage request, TaxiMessageResponse response) {
    Log.d("MainActivity", "onResponse() " + response.getResponse());

    // Any reply ends the loading indicator shown for logout and cancel.
    if (loadingDialog != null)
        loadingDialog.hideLoading();


    // Non-zero result: a cancel reply with result 3 and cancel status 0 is still handled as a
    // successful cancel; every other non-zero reply shows an error dialog.
    if (response.getResponse() != 0) {
        if (response instanceof CancelOrderResponse && response.getResponse() == 3
                && ((CancelOrderResponse) response).getCancelOrderStatus() == 0) {
            CancelOrderResponse cancelOrderResponse = (CancelOrderResponse) response;
            if (cancelOrderResponse.getCancelOrderStatus() == 0) {
                // Same handling as the status-0 cancel in the success branch: taxi polling
                // restarts, the order flags are cleared, the button returns to book-now and
                // onOrderCancelled clears the order from the map.
                startRepeatingTask();

                frameMap.removeView(this.view);
                Settings settings = Settings.getInstance(this);
                db.updateStatus(settings.getEmail(), settings.getPassword(), "false");
                UnregisterSettings unregs = UnregisterSettings.getInstance(this);

                unregs.setDevicebook("3");
                NotificationSettings s = NotificationSettings.getInstance(this);
                s.setTaxiOnWay("0");
                s.setBookComplete("0");
                s.setCustomerInCar("0");

                if (repeatTask != null)
                    repeatTask.cancel();
                myLayout.setVisibility(LinearLayout.VISIBLE);
                tvCenter.setVisibility(View.VISIBLE);
                if (getResources().getBoolean(R.bool.show_driver_id))
                    myLayout.setVisibility(LinearLayout.GONE);
                btnBookNow.setId(R.id.book_now_button);
                txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
                mActivityState = 1;
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.OrderCancelled, null);

                this.btnBookNow.setEnabled(true);

                onOrderCancelled();
            } else if (cancelOrderResponse.getCancelOrderStatus() == 1) {

                frameMap.removeView(this.view);
                startRepeatingTask();
                Settings settings = Settings.getInstance(this);
                db.updateStatus(settings.getEmail(), settings.getPassword(), "false");
                if (repeatTask != null)
                    repeatTask.cancel();
                myLayout.setVisibility(LinearLayout.VISIBLE);
                tvCenter.setVisibility(View.VISIBLE);
                if (getResources().getBoolean(R.bool.show_driver_id))
                    myLayout.setVisibility(LinearLayout.GONE);
                btnBookNow.setId(R.id.book_now_button);
                txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
                mActivityState = 1;
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce1), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);

            } else if (cancelOrderResponse.getCancelOrderStatus() == 2) {
                frameMap.removeView(this.view);
                startRepeatingTask();
                Settings settings = Settings.getInstance(this);
                db.updateStatus(settings.getEmail(), settings.getPassword(), "false");
                if (repeatTask != null)
                    repeatTask.cancel();
                myLayout.setVisibility(LinearLayout.VISIBLE);
                tvCenter.setVisibility(View.VISIBLE);
                if (getResources().getBoolean(R.bool.show_driver_id))
                    myLayout.setVisibility(LinearLayout.GONE);
                btnBookNow.setId(R.id.book_now_button);
                txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
                mActivityState = 1;
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce2), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
            } else if (cancelOrderResponse.getCancelOrderStatus() == 3) {
                frameMap.removeView(this.view);
                startRepeatingTask();
                Settings settings = Settings.getInstance(this);
                db.updateStatus(settings.getEmail(), settings.getPassword(), "false");
                if (repeatTask != null)
                    repeatTask.cancel();
                myLayout.setVisibility(LinearLayout.VISIBLE);
                tvCenter.setVisibility(View.VISIBLE);
                if (getResources().getBoolean(R.bool.show_driver_id))
                    myLayout.setVisibility(LinearLayout.GONE);

                btnBookNow.setId(R.id.book_now_button);
                txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
                mActivityState = 1;
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce3), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
            } else {
                Log.d("MainActivity", "STATUS_SEARCHING_FOR_TAXI");
                refreshCountdown = false;
                stopRepeatingTask();
                frameMap.removeView(this.view);
                myLayout.setVisibility(LinearLayout.GONE);
                NotificationSettings s = NotificationSettings.getInstance(this);
                s.setDrivingStatus("false");
                Settings settings = Settings.getInstance(this);
                double dLat = Double.parseDouble(settings.getLat());
                double dLon = Double.parseDouble(settings.getLon());
                Log.d("Searching", "Main lat: " + dLat + " lon: " + dLon);
                String location = settings.getLocation();

                latitude = dLat;
                longitude = dLon;
                gPt = new GeoPoint(dLat, dLon);
                OverlayItem customerOverlayItem = new OverlayItem("Here", "Current Position", gPt);
                if (!AppSettings.getEnableEkstraMode())
                    customerOverlayItem.setMarker(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_person_pin_circle_black_24dp));
                else
                    customerOverlayItem.setMarker(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_marker_time));

                ArrayList<OverlayItem> customerItems = new ArrayList<>();
                customerItems.add(customerOverlayItem);
                mMapView.getOverlays().remove(customerLocationOverlay);
                customerLocationOverlay = new ItemizedIconOverlay<>(getApplicationContext(), customerItems, null);
                Context ctx = new ContextThemeWrapper(getApplicationContext(), R.style.Transparent);
                LayoutInflater inflater = (LayoutInflater) ctx
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View infoMarkerView = inflater.inflate(R.layout.info_marker, (ViewGroup) findViewById(R
                        .id.framelayoutMap), false);
                TextView customerCenterText = (TextView) infoMarkerView.findViewById(R.id.customerCenter);
                customerCenterText.setText(location);
                mMapView.getOverlays().add(customerLocationOverlay);

                this.view = getLayoutInflater().inflate(R.layout.my_custom_dialog, this.frameMap, false);
                TextView mAlertCenter = (TextView) this.view.findViewById(R.id.myalertCenter);

                mAlertCenter.setText(Html.fromHtml("<font color=" + AppSettings.getMainColor() + getString(R.string.mresponce42)));
                mAlertCenter.setVisibility(View.VISIBLE);

                if (!AppSettings.getUseOldTaxiInfoDisplay()) {
                    llDriverMain = (LinearLayout) this.view.findViewById(R.id.llDriverMain);
                    if (llDriverMain != null) {
                        llDriverMain.setVisibility(View.GONE);

                        if (ivDriverImage != null) {
                            ivDriverImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.taxi_gray_placeholder));
                            driverImageSet = false;
                        }
                    }
                }

                if (rlTimeDisplay != null)
                    rlTimeDisplay.setVisibility(View.GONE);

                frameMap.addView(this.view);
                previousStatus = 1;
            }

        } else {
            // Result 1 is a connectivity failure; any other non-zero code gets the general error
            // text.
            if (response.getResponse() == 1)
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_connectivity_error), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
            else
                hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_error_message), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);

            // The next status-2 or status-3 reply will rebuild the bottom panel even though its
            // status has not changed.
            viewRemoved = true;
        }
    } else {
        // With no order known yet, each successful reply clears the searching marker, the order
        // overlays and the route, and swaps the cancel button back for the booking buttons; Ekstra
        // mode also shows the time badge and hides the status bar.
        if (currentStatus == 0) {
            driverImageSet = false;
            displaySearchingMarker(false);
            this.mMapView.getOverlays().remove(this.drivingTaxiOverlay);
            this.mMapView.getOverlays().remove(this.customerLocationOverlay);
            this.mMapView.getOverlays().remove(this.taxiDrivingToMeOverlay);
            this.mMapView.getOverlays().remove(this.myPath);

            if (findViewById(R.id.llBookingCancelButton).getVisibility() == View.VISIBLE) {
                findViewById(R.id.llBookingCancelButton).setVisibility(View.GONE);
                findViewById(R.id.llBookingButtons).setVisibility(View.VISIBLE);
            }

            if (AppSettings.getEnableEkstraMode() && rlTimeDisplay != null) {
                rlTimeDisplay.setVisibility(View.VISIBLE);

                if (llStatusDisplay != null)
                    llStatusDisplay.setVisibility(View.GONE);
            }
        }

        // A running order's id comes with its status, so it is known again after a restart.
        if (response instanceof GetStatusResponse && ((GetStatusResponse) response).getStatus() != 0)
            idTarget = ((GetStatusResponse) response).getIdTarget();

        // Route reply for the running order. OSRM is asked on a new thread for a road between the
        // taxi and pickup stored by onTaxiDrivingToMeResponse, leaving out a point still at 0; the
        // server's points are used when OSRM reports failure.
        if (response instanceof GetRouteBetweenPointsResponse) {

            final ArrayList<GeoPoint> geoPoints = new ArrayList<>();

            if (myAssignedTaxiLat != 0 && myAssignedTaxiLon != 0)
                geoPoints.add(new GeoPoint(myAssignedTaxiLat, myAssignedTaxiLon));
            if (bookedTargetLat != 0 && bookedTargetLon != 0)
                geoPoints.add(new GeoPoint(bookedTargetLat, bookedTargetLon));
            final RoadManager roadManager = new OSRMRoadManager(this);

            final MainActivity activity = this;
            // Falls back to the server-supplied points when road routing fails
            new Thread(() -> {
                Road road = roadManager.getRoad(geoPoints);
                Polyline roadOverlay;
                if (road.mStatus == Road.STATUS_OK) {
                    roadOverlay = RoadManager.buildRoadOverlay(road);
                } else {
                    roadOverlay = new Polyline();
                    roadOverlay.setPoints(((GetRouteBetweenPointsResponse) response).getPoints());
                }
                roadOverlay.setColor(ContextCompat.getColor(getApplicationContext(), R.color.darkgray));
                roadOverlay.setWidth(5);
                // The route goes in at index 0 so it is drawn beneath the markers. The old path is
                // removed only after the new one is added, so there is never a frame without a
                // route; both on the UI thread that draws the overlays.
                activity.runOnUiThread(() -> {
                    activity.mMapView.getOverlays().add(0, roadOverlay);
                    activity.mMapView.getOverlays().remove(myPath);
                    myPath = roadOverlay;
                    activity.mMapView.postInvalidate();
                });
            }).start();

            // Example: taxi (45.00, 14.00) and pickup (45.02, 14.04) give centre (45.01, 14.02)
            // and a box with north 45.02, east 14.04, south 45.00, west 14.00.
            GeoPoint location = new GeoPoint((myAssignedTaxiLat + bookedTargetLat) / 2, (myAssignedTaxiLon + bookedTargetLon) / 2);

            ArrayList<GeoPoint> geoPoints2 = new ArrayList<>();

            double maxLat = 0, minLat = 0, maxLon = 0, minLon = 0;

            geoPoints2.add(new GeoPoint(myAssignedTaxiLat, myAssignedTaxiLon));
            geoPoints2.add(new GeoPoint(bookedTargetLat, bookedTargetLon));

            // For two points, i == 0 seeds all four bounds and the second point widens them.
            for (int i = 0; i < geoPoints2.size(); i++) {
                if (geoPoints2.get(i) != null) {
                    double latitude = geoPoints2.get(i).getLatitude();
                    double longitude = geoPoints2.get(i).getLongitude();
                    if (i == 0 || latitude > maxLat)
                        maxLat = latitude;
                    if (i == 0 || latitude < minLat)
                        minLat = latitude;

                    if (i == 0 || longitude < minLon)
                        minLon = longitude;
                    if (i == 0 || longitude > maxLon)
                        maxLon = longitude;
                }
            }


            BoundingBox boundingBox = new BoundingBox(maxLat, maxLon, minLat, minLon);


            // The route is framed automatically only while the user has not panned and both taxi
            // and target are known (the routing list holds both). mapHasMoved is static, so its
            // value is shared by every instance.
            if (!mapHasMoved && geoPoints.size() == 2) {
                dynamicCenterMap(location);

                mMapView.zoomToBoundingBox(boundingBox, true);
            }

        } else if (response instanceof CancelOrderResponse && ((CancelOrderResponse) response).getCancelOrderStatus() == 0) {
            // Cancel status 0: the order was cancelled. Taxi polling restarts, the status poll
            // stops, the stored notification flags reset, and closing the dialog reloads the
            // taxis; onOrderCancelled then clears the order from the map and resets the rest.
            startRepeatingTask();

            frameMap.removeView(this.view);
            Settings settings = Settings.getInstance(this);
            db.updateStatus(settings.getEmail(), settings.getPassword(), "false");
            UnregisterSettings unregs = UnregisterSettings.getInstance(this);

            unregs.setDevicebook("3");
            NotificationSettings s = NotificationSettings.getInstance(this);
            s.setTaxiOnWay("0");
            s.setBookComplete("0");
            s.setCustomerInCar("0");

            if (repeatTask != null)
                repeatTask.cancel();
            myLayout.setVisibility(LinearLayout.VISIBLE);
            tvCenter.setVisibility(View.VISIBLE);
            if (getResources().getBoolean(R.bool.show_driver_id))
                myLayout.setVisibility(LinearLayout.GONE);

            mMapView.getOverlays().remove(customerLocationOverlay);
            btnBookNow.setId(R.id.book_now_button);
            txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
            mActivityState = 1;
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.OrderCancelled, null);

            this.btnBookNow.setEnabled(true);

            onOrderCancelled();
        } else if (response instanceof CancelOrderResponse && ((CancelOrderResponse) response).getCancelOrderStatus() == 1) {

            // Statuses 1 to 3 reset the order the same way, but each shows its own message and
            // onOrderCancelled is not called for them.
            frameMap.removeView(this.view);
            startRepeatingTask();
            Settings settings = Settings.getInstance(this);
            db.updateStatus(settings.getEmail(), settings.getPassword(), "false");
            if (repeatTask != null)
                repeatTask.cancel();
            myLayout.setVisibility(LinearLayout.VISIBLE);
            tvCenter.setVisibility(View.VISIBLE);
            if (getResources().getBoolean(R.bool.show_driver_id))
                myLayout.setVisibility(LinearLayout.GONE);

            mMapView.getOverlays().remove(customerLocationOverlay);
            btnBookNow.setId(R.id.book_now_button);
            txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
            mActivityState = 1;
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce1), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
        } else if (response instanceof CancelOrderResponse && ((CancelOrderResponse) response).getCancelOrderStatus() == 2) {
            frameMap.removeView(this.view);
            startRepeatingTask();
            Settings settings = Settings.getInstance(this);
            db.updateStatus(settings.getEmail(), settings.getPassword(), "false");
            if (repeatTask != null)
                repeatTask.cancel();
            myLayout.setVisibility(LinearLayout.VISIBLE);
            tvCenter.setVisibility(View.VISIBLE);
            if (getResources().getBoolean(R.bool.show_driver_id))
                myLayout.setVisibility(LinearLayout.GONE);

            mMapView.getOverlays().remove(customerLocationOverlay);
            btnBookNow.setId(R.id.book_now_button);
            txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
            mActivityState = 1;
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce2), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
        } else if (response instanceof CancelOrderResponse && ((CancelOrderResponse) response).getCancelOrderStatus() == 3) {

            frameMap.removeView(this.view);
            startRepeatingTask();
            Settings settings = Settings.getInstance(this);
            db.updateStatus(settings.getEmail(), settings.getPassword(), "false");
            if (repeatTask != null)
                repeatTask.cancel();
            myLayout.setVisibility(LinearLayout.VISIBLE);
            tvCenter.setVisibility(View.VISIBLE);
            if (getResources().getBoolean(R.bool.show_driver_id))
                myLayout.setVisibility(LinearLayout.GONE);

            mMapView.getOverlays().remove(customerLocationOverlay);
            btnBookNow.setId(R.id.book_now_button);
            txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));
            mActivityState = 1;
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.mresponce3), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
        } else if (response instanceof GetStatusResponse && ((GetStatusResponse) response).getStatus() == 1) {
            // Order status replies go to one handler per status number: 1 searching, 0 none, 2
            // taxi on the way, 3 driving, 4 the book-complete handler.
            onSearchingForTaxiResponse();
        } else if (response instanceof GetStatusResponse && ((GetStatusResponse) response).getStatus() == 0) {
            onNoOrderResponse();
        } else if (response instanceof GetStatusResponse && ((GetStatusResponse) response).getStatus() == 2) {
            GetStatusResponse response1 = (GetStatusResponse) response;
            onTaxiDrivingToMeResponse(response1);
        } else if (response instanceof GetStatusResponse && ((GetStatusResponse) response).getStatus() == 3) {
            GetStatusResponse response1 = (GetStatusResponse) response;
            onDrivingResponse(response1);
        } else if (response instanceof GetStatusResponse && ((GetStatusResponse) response).getStatus() == 4) {
            GetStatusResponse response1 = (GetStatusResponse) response;
            onBookCompleteResponse(response1);
        } else if (response instanceof LogOffResponse && response.getResponse() == 0) {
            // Logoff succeeded: the login screen opens with the logoff request code, so its result
            // only relabels the login controls.
            Intent login = new Intent(this, ActivityLogin.class);
            Settings settings = Settings.getInstance(getApplicationContext());

            settings.setLoginAtive(false);

            startActivityForResult(login, Globals.REQUEST_LOGOFF);
        } else if (response instanceof LogOffResponse && response.getResponse() == 1) {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), getResources().getString(R.string.dialog_connectivity_error), HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.RemoveFrameMapView, null);
        } else if (response instanceof GetData) {

            // A GetData reply is polled only without an order, so the session goes back to
            // WithoutOrder.
            currentStatus = 0;
            Model.currentState = Model.SessionState.WithoutOrder;

            showHideMessageButton(false, -1);

            GetData getDataResponse = (GetData) response;
            int entries = getDataResponse.getLat().length;

            items = new ArrayList<>();

            // Nearest-N mode collects markers for sorting. When units are hidden from logged-out
            // users the array stays all null, and no taxi is drawn.
            if (AppSettings.getEnableDisplayOnlyNearestNVehicles()) {

                sortedMarkers = new UnitMarker[entries];

                if (AppSettings.getEnableUnitDisplayForUnregisteredUsers() || Settings.getInstance(getApplicationContext()).getLoginActive()) {

                    for (int i = 0; i < entries; i++) {
                        Double lat = getDataResponse.getLat()[i];
                        Double lon = getDataResponse.getLon()[i];
                        carPlate = "null";
                        unitId = getDataResponse.getTitle()[i];
                        String imsi = getDataResponse.getImsi()[i];
                        int status = getDataResponse.getStatus()[i];
                        int idAlternateHost = getDataResponse.getIdAlternateHost()[i];

                        // A positive alternate host id is kept with the marker; bookNow forwards
                        // the first sorted marker's id.
                        if (idAlternateHost > 0)
                            sortedMarkers[i] = new UnitMarker(new GeoPoint(lat, lon), unitId, imsi, carPlate, status, idAlternateHost);
                        else
                            sortedMarkers[i] = new UnitMarker(new GeoPoint(lat, lon), unitId, imsi, carPlate, status);

                    }
                }

                displaySortedMarkers();
            } else {
                // Otherwise the company circles are drawn and every taxi is built by
                // DrawMapMarkers on a worker thread.
                drawAlternateHostsCircles();

                if (AppSettings.getEnableUnitDisplayForUnregisteredUsers() || Settings.getInstance(getApplicationContext()).getLoginActive())
                    new DrawMapMarkers().execute(response);
            }

        } else if (response instanceof GetAvailableTaxiNumberResponse) {

            // Free-taxi count reply: replaces the bottom panel with the count unless a driver
            // panel is open, and stops any status poll.
            currentStatus = 0;
            Model.currentState = Model.SessionState.WithoutOrder;

            showHideMessageButton(false, -1);

            if (!driverMarkerOpened) {
                frameMap.removeView(this.view);
                if (repeatTask != null)
                    repeatTask.cancel();
                int taxiNumber = ((GetAvailableTaxiNumberResponse) response).getFree();
                this.view = getLayoutInflater().inflate(R.layout.my_custom_dialog, this.frameMap, false);
                TextView mAlertCenter = (TextView) this.view.findViewById(R.id.myalertCenter);

                mAlertCenter.setVisibility(AppSettings.getHideAvailableTaxisDisplay() ? View.GONE : View.VISIBLE);

                String freetx = Integer.toString(taxiNumber);
                String availableMessage = getResources().getString(R.string.available_taxi);
                // Example: 3 free taxis with main colour #ff8800 gives "<font
                // color=#ff8800>3</font> <font color=#ffffff>…</font>", the number in the main
                // colour and the label in white.
                mAlertCenter.setText(Html.fromHtml("<font color=" + AppSettings.getMainColor() + ">" + freetx + "</font> <font color=#ffffff>" + availableMessage + "</font>"));

                llDriverMain = (LinearLayout) this.view.findViewById(R.id.llDriverMain);

                if (llDriverMain != null) {
                    llDriverMain.setVisibility(View.GONE);
                }

                frameMap.addView(this.view);
            }
        } else if (response instanceof RequestCategoriesResponse) {
            // Categories are replaced only on a successful reply; the lists created by the null
            // checks are replaced by the next two lines.
            if (response.getResponse() == 0) {
                if (vehicleCategories == null)
                    vehicleCategories = new ArrayList<String>();

                if (driverCategories == null)
                    driverCategories = new ArrayList<String>();

                driverCategories = ((RequestCategoriesResponse) response).getDriverCategories();
                vehicleCategories = ((RequestCategoriesResponse) response).getVehicleCategories();
            }
        } else if (response instanceof GetInformationAboutUnit) {
            String unit = ((GetInformationAboutUnit) response).getUnitCode();
            String driver = ((GetInformationAboutUnit) response).getDriverName();
            String carPlate = ((GetInformationAboutUnit) response).getCarPlate();
            String base64String = ((GetInformationAboutUnit) response).getBase64EncodedImage();
            double averageRating = ((GetInformationAboutUnit) response).getAverageRating();

            // Unit info reply: a new panel is built when none is open or when the tapped unit
            // differs from the one shown; a repeat tap on the same unit changes nothing.
            if (!driverMarkerOpened || ((tvUnitId != null) && tvUnitId.getText().toString().compareTo(unit) != 0)) {
                this.driverMarkerOpened = true;
                frameMap.removeView(this.view);

                this.view = getLayoutInflater().inflate(R.layout.my_custom_dialog, this.frameMap, false);

                if (!getResources().getBoolean(R.bool.use_old_taxi_info_display)) {
                    llDriverMain = (LinearLayout) this.view.findViewById(R.id.llDriverMain);
                    LinearLayout layoutIn = (LinearLayout) llDriverMain.findViewById(R.id.myLayoutIn);
                    tvDriverName = (TextView) layoutIn.findViewById(R.id.tvDriverName);
                    tvUnitId = (TextView) layoutIn.findViewById(R.id.tvUnitId);
                    tvUnitIdTag = (TextView) layoutIn.findViewById(R.id.tvUnitIdTag);
                    tvCarPlate = (TextView) layoutIn.findViewById(R.id.tvCarPlate);
                    tvCarPlateTag = (TextView) layoutIn.findViewById(R.id.tvCarPlateTag);

                    ivDriverImage = (ImageView) layoutIn.findViewById(R.id.ivDriverImage);

                    ratingBarAverageRide = (RatingBar) layoutIn.findViewById(R.id.ratingBarAverageRide);
                    tvAverageRating = (TextView) layoutIn.findViewById(R.id.tvAverageRating);
                    tvAverageRatingValue = (TextView) layoutIn.findViewById(R.id.tvAverageRatingValue);

                    ivPullUpArrow = (ImageView) this.view.findViewById(R.id.ivPullUpArrow);

                    this.tvCarModel = (TextView) layoutIn.findViewById(R.id.tvCarModel);
                    this.tvCarModelTag = (TextView) layoutIn.findViewById(R.id.tvCarModelTag);

                    // Mirrors the bar's value as text.
                    ratingBarAverageRide.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
                        if (tvAverageRatingValue != null)
                            tvAverageRatingValue.setText(String.valueOf(rating));
                    });

                    if (ivPullUpArrow != null) {
                        ivPullUpArrow.setVisibility(View.VISIBLE);

                        // The arrow slides the panel away and hides the driver part once the
                        // animation ends.
                        ivPullUpArrow.setOnClickListener(view -> {

                            if (llDriverMain != null) {
                                ObjectAnimator animator = AnimatorHelper.createUpSlideAnimation(this.view, this);

                                animator.addListener(new AnimatorListenerAdapter() {

                                    @Override
                                    public void onAnimationEnd(Animator animator) {
                                        llDriverMain.setVisibility(View.GONE);
                                    }

                                });

                                animator.start();
                            }

                        });
                    }

                    if (llDriverMain != null) {
                        llDriverMain.setVisibility(View.VISIBLE);

                        // Tapping the driver part offers to order this unit when that feature is
                        // on; the unit code travels as the dialog's object.
                        llDriverMain.setOnClickListener(view -> {
                            if (getResources().getBoolean(R.bool.enable_order_on_specific_unit)) {
                                hapticDialog.showHapticDialog(getResources().getString(R.string.order_on_unit_title),
                                        getResources().getString(R.string.order_on_unit_message).replace("{0}", unit),
                                        HapticDialog.HapticDialogButtonType.YesNo, hapticDialogResultListener,
                                        HapticDialog.HapticDialogType.OrderOnSelectedRide, unit);
                            }
                        });
                    }

                }

                frameMap.addView(this.view);

                // Each field shows only when the reply has a real value; an empty string or the
                // text "null" hides the field and its tag.
                if (!getResources().getBoolean(R.bool.use_old_taxi_info_display)) {
                    this.tvCarModel.setVisibility(View.GONE);
                    this.tvCarModelTag.setVisibility(View.GONE);

                    if (carPlate.length() > 0 && carPlate.compareTo("null") != 0 && tvCarPlate != null) {
                        tvCarPlate.setText(carPlate);
                        tvCarPlate.setVisibility(View.VISIBLE);
                    } else if (tvCarPlate != null && tvCarPlateTag != null) {
                        tvCarPlate.setVisibility(View.GONE);
                        tvCarPlateTag.setVisibility(View.GONE);
                    }

                    if (driver.length() > 0 && driver.compareTo("null") != 0 && tvDriverName != null) {
                        tvDriverName.setText(driver);
                        tvDriverName.setVisibility(View.VISIBLE);
                    } else if (tvDriverName != null) {
                        tvDriverName.setVisibility(View.GONE);
                    }

                    if (unit.length() > 0 && unit.compareTo("null") != 0 && tvUnitId != null) {
                        // The photo is considered only when a unit code is present.
                        // BitmapFactory.decodeByteArray returns null for bytes it cannot decode.
                        if (!base64String.equals("null")) {
                            byte[] imageBytes = Base64.decode(base64String, Base64.DEFAULT);
                            Bitmap bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                            if (ivDriverImage != null) {
                                ivDriverImage.setImageBitmap(bmp);
                                driverImageSet = true;
                            }
                        } else {
                            ivDriverImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.taxi_gray_placeholder));

                            driverImageSet = false;
                        }

                        tvUnitId.setText(unit);
                        tvUnitId.setVisibility(View.VISIBLE);
                    } else if (tvUnitId != null && tvUnitIdTag != null) {
                        tvUnitId.setVisibility(View.GONE);
                        tvUnitIdTag.setVisibility(View.GONE);
                    }

                    // A positive rating fills the bar and the value text; exactly 0 shows the
                    // unavailable text instead.
                    if (averageRating > 0 && ratingBarAverageRide != null) {
                        ratingBarAverageRide.setRating((float) averageRating);
                        ratingBarAverageRide.setVisibility(View.VISIBLE);
                        tvAverageRating.setVisibility(View.GONE);
                        tvAverageRatingValue.setVisibility(View.VISIBLE);
                        tvAverageRatingValue.setText(String.valueOf(averageRating));
                    } else if (tvAverageRating != null && ratingBarAverageRide != null && averageRating == 0) {
                        tvAverageRating.setText(getResources().getString(R.string.rating_unavailable));
                        tvAverageRating.setVisibility(View.VISIBLE);
                        ratingBarAverageRide.setVisibility(View.GONE);
                        tvAverageRatingValue.setVisibility(View.GONE);
                    }
                }
            }
        } else if (response instanceof AddAnonymousAppUserLocallyForEkstraResponse) {
            // The anonymous registration returned the user's Ekstra id; it is stored, then sent
            // with a full user registration when a device id or email is known.
            AddAnonymousAppUserLocallyForEkstraResponse resp = (AddAnonymousAppUserLocallyForEkstraResponse) response;

            Model.ekstraIdAppUser = resp.getEkstraIdAppUser();

            Settings settings = Settings.getInstance(getApplicationContext());

            settings.setEkstraIdAppUser(Model.ekstraIdAppUser);

            String imei = androidId.getAndroidId();

            if (imei.compareTo("") != 0 || settings.getEmail().compareTo("") != 0) {
                SendMessageTask sendMessageTask = new SendMessageTask(this, getApplicationContext());

                if (AppSettings.getEnableEkstraMode()) {
                    AddAppUserLocallyForEkstra req = new AddAppUserLocallyForEkstra();

                    req.setName(settings.getName()).setSurname(settings.getSurname())
                            .setPhone(settings.getMobile()).setEmail(settings.getEmail()).setPassword(settings.getPassword())
                            .setDeviceToken("").setDeviceType("android").setImei(imei)
                            .setEkstraIdAppUser(settings.getEkstraIdAppUser());

                    sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
                }
            }
        }
    }


    // Redraws after every reply except the free-taxi count, which changes only the panel.
    if (!(response instanceof GetAvailableTaxiNumberResponse))
        mMapView.postInvalidate();

    // Each reply also redraws the user's own marker when a fix exists; with follow on, this
    // recentres on it.
    if (myTrueLocation != null) {
        this.dontRefreshAfterScroll = true;

        markMyLocation();
    }
    }

    private void onNoOrderResponse() {
        currentStatus = 0;
        // In Ekstra mode the cancel-reason query and the rating screen use the host the order went
        // through; otherwise null keeps the default server.
        String currentConnection = AppSettings.getEnableEkstraMode() ? SendMessageTask.currentConnection : null;
        Model.currentState = Model.SessionState.WithoutOrder;
        showHideMessageButton(false, 0);

        driverImageSet = false;
        displaySearchingMarker(false);
        // Coming from searching or taxi-on-the-way means the order ended without a ride: the order
        // overlays go and the server is asked why it ended.
        if (previousStatus == 2 || previousStatus == 1) {
            mMapView.getOverlays().remove(drivingTaxiOverlay);
            mMapView.getOverlays().remove(customerLocationOverlay);
            mMapView.getOverlays().remove(taxiDrivingToMeOverlay);
            mMapView.getOverlays().remove(myPath);
            if (llStatusDisplay != null)
                llStatusDisplay.setVisibility(View.GONE);

            targetUnhandled = false;
            // The callback handles two reply types. A no-taxi reply raises a notification and a
            // dialog whose text depends on whether the order went unhandled; a cancel-status reply
            // maps its type to a message, and a Preop cancel only clears the notification.
            new SendMessageTask((response, message) -> {
                if (message instanceof MobileAppTargetHasNoTaxiResponse) {
                    targetUnhandled =  ((MobileAppTargetHasNoTaxiResponse)message).getHasNoTaxi();
                    showNotificationOrderCanceled(getApplicationContext());

                    String msg = targetUnhandled ? getResources().getString(R.string.order_unhandled) :
                            getResources().getString(R.string.order_canceled);

                    hapticDialog.showHapticDialog(msg,
                            msg,
                            HapticDialog.HapticDialogButtonType.Close,
                            (newResponse, interfaceType, attachedObject) ->
                            {
                                // mNotificationManager was set by showNotificationOrderCanceled
                                // just before this dialog.
                                mNotificationManager.cancel(1);
                            }, HapticDialog.HapticDialogType.DoNothing, null);
                }
                else if (message instanceof GetCanceledTargetStatusResponse)
                {
                    String msg = "";
                    GetCanceledTargetStatusResponse res = (GetCanceledTargetStatusResponse) message;
                    switch (res.TargetCancelType) {
                        case Preop:
                            if (mNotificationManager != null)
                                mNotificationManager.cancel(1);
                            return;
                        case Handled:
                            msg = getResources().getString(R.string.order_handled);
                            break;
                        case NoCustomerWithPhoneNumber:
                            msg = getResources().getString(R.string.order_no_customer);
                            break;
                        case Unhandled:
                            msg = getResources().getString(R.string.order_unhandled);
                            break;
                        case Cancel:
                            msg = getResources().getString(R.string.order_canceled);
                            break;
                        // Any other type shows the dialog with an empty message.
                        default:
                            break;
                    }
                    hapticDialog.showHapticDialog(msg,
                            msg,
                            HapticDialog.HapticDialogButtonType.Close,
                            (newResponse, interfaceType, attachedObject) ->
                            {
                                if (mNotificationManager != null)
                                    mNotificationManager.cancel(1);
                            }, HapticDialog.HapticDialogType.DoNothing, res.TargetCancelType);
                }
            }, getApplicationContext(), currentConnection != null ? "https://" + currentConnection + "/NetCabAppServer.asmx/" : null, false)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new GetCanceledTargetStatus(idTarget));
        }
        else if (previousStatus == 3) {
            // Coming from a ride means it finished: Ekstra mode logs it, then the rating or
            // payment screen opens for this order's host.
            if (AppSettings.getEnableEkstraMode()) {
                Settings settingsInstance = Settings.getInstance(getApplicationContext());
                Map<String, Object> extraOnEvent = new HashMap<>();
                extraOnEvent.put("EkstraIdAppUser", settingsInstance.getEkstraIdAppUser());
                extraOnEvent.put("ServiceHost", SendMessageTask.currentConnection);
                extraOnEvent.put("IdTarget", idTarget);
                Mint.logEvent("AddTargetFinished", MintLogLevel.Info, extraOnEvent);
            }
            openRateRideDialog(currentConnection);
            previousStatus = 0;
        }
        // Common reset for every order end: stop the countdown and taxi polling, clear the
        // notification flags in memory and storage, clear the database order flag, restore the
        // book-now button and state 1, then restart taxi polling.
        refreshCountdown = false;

        btnBookNow.setVisibility(View.VISIBLE);
        stopRepeatingTask();

        isNotifyBookComplete = true;

        frameMap.removeView(view);

        if (repeatTask != null) repeatTask.cancel();

        taxiOnWay = "0";
        customerInCar = "0";
        bookComplete = "0";

        UnregisterSettings unregisterInstance = UnregisterSettings.getInstance(this);
        unregisterInstance.setDevicebook("3");


        NotificationSettings notificationInstance = NotificationSettings.getInstance(this);
        notificationInstance.setTaxiOnWay(taxiOnWay);
        notificationInstance.setBookComplete(bookComplete);
        notificationInstance.setCustomerInCar(customerInCar);
        notificationInstance.setDrivingStatus("false");


        Settings settings = Settings.getInstance(this);
        db.updateStatus(settings.getEmail(), settings.getPassword(), "false");


        if (repeatTask != null) repeatTask.cancel();
        myLayout.setVisibility(View.VISIBLE);
        tvCenter.setVisibility(View.VISIBLE);
        // The address under the map's centre again: a move while the order ran left "Searching" without a lookup.
        gcl = new GetCentralLocation();
        gcl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (getResources().getBoolean(R.bool.show_driver_id))
            myLayout.setVisibility(View.GONE);

        btnBookNow.setId(R.id.book_now_button);
        txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));

        mActivityState = 1;
        startRepeatingTask();

        if (!getResources().getBoolean(R.bool.use_old_taxi_info_display)) {
            if (llDriverMain != null) {
                llDriverMain.setVisibility(View.GONE);
            }
            if (ivDriverImage != null) {
                ivDriverImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.taxi_gray_placeholder));
                driverImageSet = false;
            }
        }

        if (rlTimeDisplay != null)
            rlTimeDisplay.setVisibility(View.VISIBLE);

        // previousStatus 0 makes the next status reply count as new, so its one-time work runs
        // again.
        previousStatus = 0;
    }

    /**
     * The map as at a dispatcher's end, which the stopped status poll would have brought: the order's markers, route
     * and status go, the address below the map is looked up again (only outside an order) and free taxis are polled.
     * The customer knows why the order ended, so the reason is not asked for.
     */
    private void onOrderCancelled() {
        // previousStatus is cleared before onNoOrderResponse, so neither its cancel-reason query
        // (statuses 1 and 2) nor the rating screen (status 3) runs.
        mMapView.getOverlays().remove(drivingTaxiOverlay);
        mMapView.getOverlays().remove(taxiDrivingToMeOverlay);
        mMapView.getOverlays().remove(myPath);
        if (llStatusDisplay != null)
            llStatusDisplay.setVisibility(View.GONE);
        previousStatus = 0;
        onNoOrderResponse();
    }

    private void onSearchingForTaxiResponse() {
        currentStatus = 1;
        Model.currentState = Model.SessionState.SearchingForTaxi;
        Log.d("MainActivity", "STATUS_SEARCHING_FOR_TAXI");
        // Free-taxi and own-location layers come off while the order searches, and GetData polling
        // stops.
        mMapView.getOverlays().remove(taxiLocationsOverlay);
        mMapView.getOverlays().remove(currentLocationOverlay);


        refreshCountdown = false;
        stopRepeatingTask();



        frameMap.removeView(view);
        myLayout.setVisibility(View.GONE);
        if (llStatusDisplay != null) {
            llStatusDisplay.setVisibility(View.VISIBLE);
            if (tvStatusDisplay != null)
                tvStatusDisplay.setText(getResources().getString(R.string.waiting_on_driver_acceptance));
        }
        NotificationSettings notificationSettings = NotificationSettings.getInstance(this);
        notificationSettings.setDrivingStatus("false");

        Settings setting = Settings.getInstance(this);
        // The pickup saved when the order was placed; parseDouble throws if Settings holds no
        // number.
        double lat = Double.parseDouble(setting.getLat());
        double lon = Double.parseDouble(setting.getLon());
        Log.d("Searching","Main lat: "+lat+" lon: "+lon);

        String location = setting.getLocation();

        latitude = lat;
        longitude = lon;

        gPt = new GeoPoint(latitude, longitude);


        dynamicCenterMap(gPt);

        OverlayItem overlayItem = new OverlayItem("Here", "Current Position", gPt);
        Drawable markerA;
        // Ekstra mode shows the animated searching marker at gPt, the pickup just set, and gives
        // the item a transparent icon so only the animation shows.
        if (!AppSettings.getEnableEkstraMode()) {
            markerA = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_person_pin_circle_black_24dp);
        }
        else {
            displaySearchingMarker(true);
            markerA = new ColorDrawable(Color.TRANSPARENT);
        }

        overlayItem.setMarker(markerA);

        List<OverlayItem> overlayArray = new ArrayList<>();
        overlayArray.add(overlayItem);

        mMapView.getOverlays().remove(customerLocationOverlay);
        customerLocationOverlay = new ItemizedIconOverlay<>(getApplicationContext(), overlayArray, null);


        LayoutInflater inflater = (LayoutInflater) new ContextThemeWrapper(getApplicationContext(), R.style.Transparent).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View currentPositionMarker = inflater.inflate(R.layout.info_marker,(ViewGroup)findViewById(R.id.framelayoutMap) , false);
        TextView t = currentPositionMarker.findViewById(R.id.customerCenter);
        t.setText(location);


        mMapView.getOverlays().add(customerLocationOverlay);


        view  = getLayoutInflater().inflate(R.layout.my_custom_dialog, frameMap, false);
        TextView myalertCenter = (TextView) view.findViewById(R.id.myalertCenter);
        String mystring = getString(R.string.mresponce42);
        // The string resource follows the colour value directly, so it must close the font tag
        // itself; with colour #ff8800 and a resource starting ">" the result is "<font
        // color=#ff8800>…".
        myalertCenter.setText(Html.fromHtml("<font color=" + AppSettings.getMainColor() + mystring));
        myalertCenter.setVisibility(View.VISIBLE);

        // The old display hides the driver part unless the new display is also on; the new display
        // hides it, resets the photo and swaps the continue button for cancel.
        if (AppSettings.getUseOldTaxiInfoDisplay())
        {
            if (AppSettings.getEnableNewTaxiInfoDisplay() == false) {
                llDriverMain = view.findViewById(R.id.llDriverMain);
                if (llDriverMain != null)
                    llDriverMain.setVisibility(View.GONE);
            }
        }
        else {
            llDriverMain = view.findViewById(R.id.llDriverMain);
            if (llDriverMain != null) {
                llDriverMain.setVisibility(View.GONE);
                if (ivDriverImage != null)
                {
                    ivDriverImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.taxi_gray_placeholder));
                    driverImageSet = false;
                }
            }
            findViewById(R.id.llBookingContinueButton).setVisibility(View.GONE);
            findViewById(R.id.llBookingCancelButton).setVisibility(View.VISIBLE);
            findViewById(R.id.clFromToAddress).setVisibility(View.GONE);
        }

        if (rlTimeDisplay != null)
            rlTimeDisplay.setVisibility(View.GONE);




        frameMap.addView(view);




        // Status 1 is recorded, and the driver-arrived dialog may show again for this order.
        previousStatus = 1;
        isNotifyDriverArrived = false;
    }

    private void onTaxiDrivingToMeResponse(GetStatusResponse getStatusResponse) {

        currentStatus = 2;

        Model.currentState = Model.SessionState.WaitingForTaxi;

        mMapView.getOverlays().remove(taxiLocationsOverlay);
        mMapView.getOverlays().remove(currentLocationOverlay);

        // Messages become available while the taxi is on its way.
        showHideMessageButton(true, 2);

        stopRepeatingTask();

        displaySearchingMarker(false);
        NotificationSettings notificationSettings = NotificationSettings.getInstance(this);
        // First status-2 reply: taxiOnWay goes from "0" to "1" in memory only; the next goes to
        // "2" and is stored. While memory says "1" and storage still says "0", onStatus sends
        // isnotify "1".
        if (taxiOnWay.equals("0")) {
            taxiOnWay = "1";
            customerInCar = "0";
            bookComplete = "0";

        } else if (taxiOnWay.equals("1")) {
            taxiOnWay = "2";
            customerInCar = "0";
            bookComplete = "0";

            notificationSettings.setTaxiOnWay(taxiOnWay);
        }

        notificationSettings.setDrivingStatus("false");

        Settings st = Settings.getInstance(this);

        double pickupLat = Double.parseDouble(st.getLat());
        double pickupLon = Double.parseDouble(st.getLon());

        // unit position arrives in micro-degrees
        double taxiLat = getStatusResponse.getUnitLat() / 1E06;
        double taxiLon = getStatusResponse.getUnitLon() / 1E06;


        String pickupLocation = st.getLocation();

        latitude = pickupLat;
        longitude = pickupLon;

        // Pickup and taxi positions are kept for the route branch of onResponse.
        bookedTargetLat = pickupLat;
        bookedTargetLon = pickupLon;

        carPlate = getStatusResponse.getCarPlate();
        unitId = getStatusResponse.getUnitId();

        driverAtLocation = getStatusResponse.getDriverAtLocation();


        // arrivalTime is replaced only when the new value differs from the last one kept, so a
        // repeated time leaves it and arrivalTimeOld unchanged.
        if (!arrivalTimeOld.equals(getStatusResponse.getArrivalTime())) {
            arrivalTime = getStatusResponse.getArrivalTime();
            arrivalTimeOld = arrivalTime;
        }

        // A plate of "0" or a single space is treated as "Unknown", which the label code below
        // skips.
        if (carPlate.equals("0") || carPlate.equals(" ")) {
            carPlate = "Unknown";
        }

        gPt = new GeoPoint(pickupLat, pickupLon);

        //--set current location marker--
        OverlayItem overlayCurrentLocation =
                new OverlayItem("Here", "Current Position", gPt);

        Drawable d = null;
        if(!AppSettings.getEnableEkstraMode()) {
            d = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_person_pin_circle_black_24dp);
        }else{
            RouteSummary routeSummary = HelperMethods.getRouteSummaryBetweenPoints(String.valueOf(pickupLat), String.valueOf(pickupLon), String.valueOf(taxiLat), String.valueOf(taxiLon));

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View inflatedLayout = inflater.inflate(R.layout.marker_time_layout, findViewById(R.id.framelayoutMap), false);
            TextView textView = inflatedLayout.findViewById(R.id.tvTimeDisplay);
            // Ekstra mode labels the pickup pin with the taxi's driving time in minutes: 130 s
            // gives 130 / 60 + 1 = 3, and 60 s gives 2.
            textView.setText(String.valueOf(routeSummary.getTotalTime() / 60 + 1));

            d = new BitmapDrawable(getResources(),
                    createDrawableFromView(this, inflatedLayout));
        }
        overlayCurrentLocation.setMarker(d);

        ArrayList<OverlayItem> locations = new ArrayList<OverlayItem>();
        locations.add(overlayCurrentLocation);

        mMapView.getOverlays().remove(customerLocationOverlay);
        customerLocationOverlay = new ItemizedIconOverlay<>(getApplicationContext(), locations, null);

        ContextThemeWrapper ctw = new ContextThemeWrapper(getApplicationContext(),
                R.style.Transparent);

        LayoutInflater inflater = (LayoutInflater) ctw.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedLayout = inflater.inflate(R.layout.info_marker, findViewById(R.id.framelayoutMap), false);
        TextView textView = inflatedLayout.findViewById(R.id.customerCenter);
        textView.setText(pickupLocation);

        if(llStatusDisplay != null) {
            llStatusDisplay.setVisibility(View.VISIBLE);
            if(tvStatusDisplay != null) {
                tvStatusDisplay.setText(String.format(getResources().getString(R.string.taxi_driving_to_me_message), carPlate));
            }
        }

        if(rlTimeDisplay != null) {
            rlTimeDisplay.setVisibility(View.GONE);
        }

        mMapView.getOverlays().add(customerLocationOverlay);
        //--END OF : set current location marker--

        myLayout.setVisibility(View.GONE);

        //------------draw route processing------------
        if (taxiLat != 0 && taxiLon != 0) {

            // The taxi marker and route appear only when the reply carries a taxi position; 0 in
            // either coordinate means none.
            try {
                latitude = taxiLat;
                longitude = taxiLon;

                //--set assigned taxi marker--
                LayoutInflater taxiInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View taxiLabelLayout = taxiInflater.inflate(R.layout.my_customtoast, findViewById(R.id.framelayoutMap), false);
                TextView taxiLabel = taxiLabelLayout.findViewById(R.id.taxiCenter);
                // Label type 1 always shows the unit id; otherwise the plate, else the unit id,
                // else the generic taxi word.
                if (Integer.parseInt(AppSettings.getAssignUnitDisplayLabelType()) == 1) {
                    taxiLabel.setText(unitId);
                } else {
                    if (!carPlate.equals("Unknown") && !carPlate.equals("null")) {
                        taxiLabel.setText(carPlate);

                    } else if (!unitId.equals("Unknown") && !unitId.equals("null")) {
                        taxiLabel.setText(unitId);
                    } else {
                        taxiLabel.setText(getString(R.string.taxi));
                    }
                }

                gPt = new GeoPoint(latitude, longitude);
                myAssignedTaxiLat = latitude;
                myAssignedTaxiLon = longitude;

                OverlayItem taxiOverlayItem =
                        new OverlayItem("Here", "Current Position", gPt);

                if (getResources().getBoolean(R.bool.use_old_taxi_info_display)) {
                    d = new BitmapDrawable(getResources(),
                            createDrawableFromView(this, taxiLabelLayout));
                } else {
                    if(AppSettings.getEnableEkstraMode()){
                        d = ContextCompat.getDrawable(getApplicationContext(), R.drawable.taximarker);
                        taxiOverlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                    }else {
                        d = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_taxi_marker_48dp);
                    }
                }

                taxiOverlayItem.setMarker(d);

                // The taxi marker replaces the previous one; the route request that follows is
                // answered in onResponse's route branch.
                ArrayList<OverlayItem> taxiItems = new ArrayList<OverlayItem>();
                taxiItems.add(taxiOverlayItem);
                mMapView.getOverlays().remove(taxiDrivingToMeOverlay);
                taxiDrivingToMeOverlay = new ItemizedIconOverlay<>(getApplicationContext(), taxiItems, null);
                mMapView.getOverlays().add(taxiDrivingToMeOverlay);
                //--END OF : set assigned taxi marker--

                callDrawRouteToTaxi(taxiLat, taxiLon,
                        pickupLat, pickupLon,
                        this);

                if(rlTimeDisplay != null) {
                    rlTimeDisplay.setVisibility(View.GONE);
                }
            }catch(NullPointerException ex) {
                ex.printStackTrace();
            }

        }

        //------------end of draw route processing------------


        if (previousStatus != 2
                || viewRemoved) {//only creates once when taxi started driving to customer

            // The panel is rebuilt only on the first status-2 reply or after an error dialog;
            // later replies only update its fields.
            frameMap.removeView(view);
            view = getLayoutInflater().inflate(R.layout.my_custom_dialog, frameMap, false);

            if (!getResources().getBoolean(R.bool.use_old_taxi_info_display)) {

                llDriverMain = (LinearLayout) view.findViewById(R.id.llDriverMain);
                LinearLayout llDriverMainIn = (LinearLayout) llDriverMain.findViewById(R.id.myLayoutIn);

                tvDriverName = (TextView) llDriverMainIn.findViewById(R.id.tvDriverName);
                tvUnitId = (TextView) llDriverMainIn.findViewById(R.id.tvUnitId);

                tvUnitIdTag = (TextView) llDriverMainIn.findViewById(R.id.tvUnitIdTag);

                tvCarPlate = (TextView) llDriverMainIn.findViewById(R.id.tvCarPlate);
                tvCarPlateTag = (TextView) llDriverMainIn.findViewById(R.id.tvCarPlateTag);

                tvCarModel = (TextView) llDriverMainIn.findViewById(R.id.tvCarModel);
                tvCarModelTag = (TextView) llDriverMainIn.findViewById(R.id.tvCarModelTag);

                ivDriverImage = (ImageView) llDriverMainIn.findViewById(R.id.ivDriverImage);
                ibCallDriver = llDriverMainIn.findViewById(R.id.ibCallDriver);


                findViewById(R.id.llBookingContinueButton).setVisibility(View.GONE);
                findViewById(R.id.clFromToAddress).setVisibility(View.GONE);
                findViewById(R.id.llBookingButtons).setVisibility(View.GONE);
                findViewById(R.id.llBookingCancelButton).setVisibility(View.VISIBLE);


                if(llDriverMain != null) {
                    if(llDriverMain.getVisibility() == View.GONE && last_centered != null){
                        dynamicCenterMap(last_centered);
                    }

                    if(!AppSettings.getEnableEkstraMode()) {
                        llDriverMain.setVisibility(View.VISIBLE);
                    }
                }

            } else {//old taxi information display
                if(!AppSettings.getEnableNewTaxiInfoDisplay()){
                    llDriverMain = (LinearLayout) view.findViewById(R.id.llDriverMain);
                    if (llDriverMain != null) {
                        llDriverMain.setVisibility(View.GONE);
                    }
                }
            }

            frameMap.addView(view);
            viewRemoved = false;
        }

        // A countdown starts only for a MM:SS time and only if none is running; a time without a
        // colon stops a running one at its next tick.
        if (arrivalTime.contains(":")) {

            if (getStatusResponse.getStatus() == 2 && !refreshCountdown) {
                refreshCountdown = true;
                countdown();
            }

        } else {
            refreshCountdown = false;
        }


        Log.d("MainActivity", "arrivalTime "+arrivalTime);


        if (!AppSettings.getUseOldTaxiInfoDisplay()) {

            if (llDriverMain != null) {
                if(!AppSettings.getEnableEkstraMode()){
                    llDriverMain.setVisibility(View.VISIBLE);
                }
            }

            // These fields use the raw reply values, so the "Unknown" plate fallback never reaches
            // the panel; an empty or blank value hides the field and its tag.
            if (getStatusResponse.getCarPlate().trim().compareTo("") != 0) {
                if (tvCarPlate != null) {
                    tvCarPlate.setText(getStatusResponse.getCarPlate());
                    tvCarPlate.setVisibility(View.VISIBLE);
                }
            } else {
                if (tvCarPlate != null) {
                    tvCarPlate.setVisibility(View.GONE);
                    tvCarPlateTag.setVisibility(View.GONE);
                }

            }

            if (getStatusResponse.getDriverName().trim().compareTo("") != 0) {
                if (tvDriverName != null) {
                    tvDriverName.setText(getStatusResponse.getDriverName());
                    tvDriverName.setVisibility(View.VISIBLE);
                }
            } else {
                if (tvDriverName != null) {
                    tvDriverName.setVisibility(View.GONE);
                }

            }

            if (getStatusResponse.getUnitId().trim().compareTo("") != 0) {
                if (tvUnitId != null) {

                    // The driver photo is fetched once per order; onGetDriverImage returns at once
                    // while driverImageSet is true.
                    onGetDriverImage(getStatusResponse.getUnitId());

                    tvUnitId.setText(getStatusResponse.getUnitId());
                    tvUnitId.setVisibility(View.VISIBLE);

                }
            } else {
                if (tvUnitId != null) {
                    tvUnitId.setVisibility(View.GONE);
                    tvUnitIdTag.setVisibility(View.GONE);
                }

            }

            //CALL DRIVER
            if (getStatusResponse.getDriverGsm() != null) {
                // The call button shows whenever the reply has a driver number; the first tap asks
                // for CALL_PHONE, and a grant calls through onRequestPermissionsResult.
                if (ibCallDriver != null) {
                    driverGsm = getStatusResponse.getDriverGsm();
                    ibCallDriver.setVisibility(View.VISIBLE);
                    ibCallDriver.setOnClickListener(l -> {
                        boolean permission = (ActivityCompat.checkSelfPermission(getApplicationContext(),
                                Manifest.permission.CALL_PHONE)
                                == PackageManager.PERMISSION_GRANTED);

                        if (!permission) {
                            ActivityCompat.requestPermissions(MainActivity.this, new
                                    String[]{Manifest.permission.CALL_PHONE}, REQUEST_CODE_CALL_PHONE);
                        } else {
                            callDriver();
                        }
                    });
                }
            }

            if (getStatusResponse.getCarModel().trim().compareTo("") != 0 &&
                    getStatusResponse.getCarModel().trim().compareTo("null") != 0) {
                if (tvCarModel != null) {
                    tvCarModel.setText(getStatusResponse.getCarModel());
                    tvCarModel.setVisibility(View.VISIBLE);
                }
            } else {
                if (tvCarModel != null) {
                    tvCarModel.setVisibility(View.GONE);
                    tvCarModelTag.setVisibility(View.GONE);
                }
            }
        }


        // The arrival dialog shows once per order; isNotifyDriverArrived is cleared again by the
        // searching handler.
        if(driverAtLocation & !isNotifyDriverArrived) {
            isNotifyDriverArrived = true;
            hapticDialog.showHapticDialog(AppSettings.getAppName(), getResources().getString(R.string.taxi_arrived),
                    HapticDialog.HapticDialogButtonType.Close, hapticDialogResultListener, HapticDialog.HapticDialogType.DoNothing);
        }

        previousStatus = 2;
        // showMyLocation recentres on the fix only when follow is on or the user has not panned.
        showMyLocation();
    }



    // Dials the assigned driver when the call permission has been granted
    private void callDriver() {
        // The permission is checked again here, because the call can be reached from the
        // permission result as well as the button; ACTION_CALL dials at once, unlike ACTION_DIAL.
        boolean permission = (ActivityCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED);
        if (permission && driverGsm != null) {
            String phoneNumber = "tel:" + driverGsm;
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
            startActivity(intent);
        }
    }

    private void onDrivingResponse(GetStatusResponse info) {
        currentStatus = 3;

        Model.currentState = Model.SessionState.Driving;
        showHideMessageButton(true, 3);

        // All free-taxi, location, customer and on-the-way layers and the old route come off; only
        // the moving taxi and the destination are drawn during the ride.
        mMapView.getOverlays().remove(drivingTaxiOverlay);
        mMapView.getOverlays().remove(currentLocationOverlay);
        mMapView.getOverlays().remove(taxiLocationsOverlay);
        mMapView.getOverlays().remove(customerLocationOverlay);
        mMapView.getOverlays().remove(taxiDrivingToMeOverlay);

        mMapView.getOverlays().remove(myPath);

        if (llStatusDisplay != null) {
            llStatusDisplay.setVisibility(View.GONE);
        }

        // The ride-started dialog shows on the first status-3 reply only, and the photo is fetched
        // again.
        if (previousStatus != 3) {
            hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title),
                    getResources().getString(R.string.drive_taxi_msg), HapticDialog.HapticDialogButtonType.Close,
                    hapticDialogResultListener, HapticDialog.HapticDialogType.DoNothing, null);
            driverImageSet = false;
        }

        refreshCountdown = false;
        stopRepeatingTask();

        isNotifyCustomerInCar = true;

        // The booking button becomes "didn't get taxi", whose click opens the confirmation that
        // cancels the order.
        if (btnBookNow.getId() != R.id.didnt_get_taxi_button) {
            txbButtonText.setText(getResources().getString(R.string.btn_notaxi));
            btnBookNow.setId(R.id.didnt_get_taxi_button);
        }

        NotificationSettings settings = NotificationSettings.getInstance(this);

        // First status-3 reply sets customerInCar to "1" in memory; the next sets "2" and stores
        // it, so onStatus reports the change once.
        if (customerInCar.equals("0")) {
            taxiOnWay = "0";
            customerInCar = "1";
            bookComplete = "0";
        } else if (customerInCar.equals("1")) {
            taxiOnWay = "0";
            customerInCar = "2";
            bookComplete = "0";
            settings.setCustomerInCar(customerInCar);
        }
        // The driving flag keeps onResume from putting the customer marker back during the ride.
        settings.setDrivingStatus("true");

        myLayout.setVisibility(View.GONE);

        // unit coordinates arrive as microdegrees
        double tLat = info.getUnitLat() / 1000000.0;
        double tLon = info.getUnitLon() / 1000000.0;
        carPlate = info.getCarPlate();

        if (carPlate.equals("0") || carPlate.equals(" "))
            carPlate = "Unknown";
        if (tLat != 0 && tLon != 0) {

            try {
                locateMe = false;
                latitude = tLat;
                longitude = tLon;

                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.my_customtoast,
                        (ViewGroup) findViewById(R.id.framelayoutMap), false);
                TextView markerText = (TextView) layout.findViewById(R.id.taxiCenter);
                markerText.setText(carPlate);

                gPt = new GeoPoint(latitude, longitude);
                OverlayItem taxiOverlayItem = new OverlayItem("Here", "Current Position", gPt);
                Drawable taxiMarker = null;
                if (AppSettings.getEnableEkstraMode())
                    taxiMarker = ContextCompat.getDrawable(getApplicationContext(),
                            R.drawable.taximarker);
                else
                    taxiMarker = ContextCompat.getDrawable(getApplicationContext(),
                            R.drawable.ic_taxi_marker_48dp);
                taxiOverlayItem.setMarker(taxiMarker);
                items = new ArrayList<>();
                items.add(taxiOverlayItem);

                // drivingTaxiOverlay is removed before it is reassigned. Otherwise the old
                // instance would stay on the map with no reference left to remove it.
                mMapView.getOverlays().remove(drivingTaxiOverlay);

                drivingTaxiOverlay = new ItemizedIconOverlay<>(getApplicationContext(), items, null);
                mMapView.getOverlays().add(drivingTaxiOverlay);
                // The taxi's position is centred, placed low on screen because previousStatus is
                // above 1 once a taxi has been assigned.
                dynamicCenterMap(gPt);

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        // The panel is rebuilt on the first status-3 reply or after an error dialog; otherwise the
        // existing one is reused and only its fields change.
        if (!getResources().getBoolean(R.bool.use_old_taxi_info_display) && (previousStatus != 3 || viewRemoved)) {
            frameMap.removeView(view);
            view = getLayoutInflater().inflate(R.layout.my_custom_dialog, frameMap, false);
            TextView textView = (TextView) view.findViewById(R.id.myalertCenter);
            textView.setText(
                    Html.fromHtml("<font color=" + AppSettings.getMainColor() + getString(R.string.mresponce72)));
            textView.setVisibility(View.VISIBLE);

            llDriverMain = (LinearLayout) view.findViewById(R.id.llDriverMain);
            LinearLayout llDriverMainInner = (LinearLayout) llDriverMain.findViewById(R.id.myLayoutIn);

            tvDriverName = (TextView) llDriverMainInner.findViewById(R.id.tvDriverName);
            tvUnitId = (TextView) llDriverMainInner.findViewById(R.id.tvUnitId);
            tvUnitIdTag = (TextView) llDriverMainInner.findViewById(R.id.tvUnitIdTag);
            tvCarPlate = (TextView) llDriverMainInner.findViewById(R.id.tvCarPlate);
            ivDriverImage = (ImageView) llDriverMainInner.findViewById(R.id.ivDriverImage);
            tvCarPlateTag = (TextView) llDriverMainInner.findViewById(R.id.tvCarPlateTag);
            tvCarModelTag = (TextView) llDriverMainInner.findViewById(R.id.tvCarModelTag);
            tvCarModel = (TextView) llDriverMainInner.findViewById(R.id.tvCarModel);

            if (llDriverMain != null) {
                if (!AppSettings.getEnableEkstraMode()) {
                    llDriverMain.setVisibility(View.VISIBLE);
                }
            }
            frameMap.addView(view);
            viewRemoved = false;
        } else {
            if (!AppSettings.getEnableNewTaxiInfoDisplay()) {
                llDriverMain = (LinearLayout) view.findViewById(R.id.llDriverMain);
                if (llDriverMain != null) {
                    llDriverMain.setVisibility(View.GONE);
                }
            }
        }

        if (!getResources().getBoolean(R.bool.use_old_taxi_info_display)) {
            if (info.getCarPlate().trim().compareTo("") != 0 && tvCarPlate != null) {
                tvCarPlate.setText(info.getCarPlate());
                tvCarPlate.setVisibility(View.VISIBLE);
            } else if (tvCarPlate != null) {
                tvCarPlate.setVisibility(View.GONE);
                tvCarPlateTag.setVisibility(View.GONE);
            }

            if (info.getCarModel().trim().compareTo("") != 0 && info.getCarModel().trim().compareTo("null") != 0
                    && tvCarModel != null) {
                tvCarModel.setText(info.getCarModel());
                tvCarModel.setVisibility(View.VISIBLE);
            } else if (tvCarModel != null) {
                tvCarModel.setVisibility(View.GONE);
                tvCarModelTag.setVisibility(View.GONE);
            }

            if (info.getDriverName().trim().compareTo("") != 0 && tvDriverName != null) {
                tvDriverName.setText(info.getDriverName());
                MainActivity.Driver = info.getDriverName();
                tvDriverName.setVisibility(View.VISIBLE);
            } else if (tvDriverName != null) {
                tvDriverName.setVisibility(View.GONE);
            }

            if (info.getUnitId().trim().compareTo("") != 0 && tvUnitId != null) {
                onGetDriverImage(info.getUnitId());
                tvUnitId.setText(info.getUnitId());
                MainActivity.UnitId = info.getUnitId();
                tvUnitId.setVisibility(View.VISIBLE);
            } else if (tvUnitId != null) {
                tvUnitId.setVisibility(View.GONE);
                tvUnitIdTag.setVisibility(View.GONE);
            }
        }

        if (rlTimeDisplay != null) {
            rlTimeDisplay.setVisibility(View.GONE);
        }

        Settings existingSettings = Settings.getInstance(getApplicationContext());
        // A destination is drawn only when Settings holds one other than "0.0"; parseDouble throws
        // on any other text that is not a number.
        if (existingSettings.getDestinationLat().compareTo("0.0") != 0
                && existingSettings.getDestinationLon().compareTo("0.0") != 0) {
            double desLat = Double.parseDouble(existingSettings.getDestinationLat());
            double desLon = Double.parseDouble(existingSettings.getDestinationLon());

            OverlayItem destinationOverlayItem = new OverlayItem("Here", "Current Position", new GeoPoint(desLat, desLon));
            Drawable destinationMarker = null;
            if (!AppSettings.getEnableEkstraMode())
                destinationMarker = ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.ic_person_pin_circle_black_24dp);
            else
                destinationMarker = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_marker_time);

            destinationOverlayItem.setMarker(destinationMarker);
            ArrayList<OverlayItem> destinationItems = new ArrayList<>();
            destinationItems.add(destinationOverlayItem);
            mMapView.getOverlays().remove(customerLocationOverlay);
            customerLocationOverlay = new ItemizedIconOverlay<>(getApplicationContext(), destinationItems, null);
            mMapView.getOverlays().add(customerLocationOverlay);
            // The route starts at the taxi coordinates received in this response, and is not
            // drawn again while the response has none.
            if (tLat != 0 && tLon != 0)
                callDrawRouteToTaxi(tLat, tLon, desLat, desLon, this);
        }

        // Recording status 3 lets onResponse's status-0 handling open the rating screen when the
        // ride ends.
        previousStatus = 3;
    }

    private void displaySearchingMarker(boolean request) {

        // Adds the animated searching view at gPt when requested and removes it otherwise;
        // repeated calls with the same request change nothing.
        if (!isSearchingMarkerShowing && request) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            searchingView = inflater.inflate(R.layout.marker_searching_layout,
                    (ViewGroup) findViewById(R.id.framelayoutMap), false);
            ImageView ivSearching = (ImageView) searchingView.findViewById(R.id.ivSearching);
            Glide.with(getApplicationContext()).load(R.drawable.ic_marker_time_searching).into(ivSearching);
            // 75 dp in pixels, 150 px at density 2.0; the view's bottom centre sits on the point.
            int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75,
                    getResources().getDisplayMetrics());
            mMapView.addView(searchingView, 0,
                    new org.osmdroid.views.MapView.LayoutParams(pixels, pixels, gPt,
                            org.osmdroid.views.MapView.LayoutParams.BOTTOM_CENTER,
                            pixels * 0 / 24, -pixels * 0 / 24));
            isSearchingMarkerShowing = true;
        } else if (isSearchingMarkerShowing && !request && searchingView != null) {
            mMapView.removeView(searchingView);
            isSearchingMarkerShowing = false;
        }
    }

    private void onBookCompleteResponse(GetStatusResponse info) {
        // Status 4: the panel is rebuilt once, and countdownNew shows the arrival time with the
        // taxi's plate or id.
        showHideMessageButton(true, 4);
        stopRepeatingTask();

        NotificationSettings settings = NotificationSettings.getInstance(this);

        if (taxiOnWay.equals("0")) {
            taxiOnWay = "1";
            customerInCar = "0";
            bookComplete = "0";
        } else if (taxiOnWay.equals("1")) {
            taxiOnWay = "2";
            customerInCar = "0";
            bookComplete = "0";
            settings.setTaxiOnWay(taxiOnWay);
        }
        settings.setDrivingStatus("false");

        stopRepeatingTask();
        carPlate = info.getCarPlate();
        unitId = info.getUnitId();

        // arrivalTime is replaced only when the new value differs from the old one. An identical
        // value keeps the current time.
        if (!arrivalTimeOld.equals(info.getArrivalTime())) {
            arrivalTime = info.getArrivalTime();
            arrivalTimeOld = arrivalTime;
        }
        // A new panel only when the status changes to 4, so repeated replies keep the countdown's
        // label.
        if (previousStatus != 4) {
            frameMap.removeView(view);
            view = getLayoutInflater().inflate(R.layout.my_custom_dialog, frameMap, false);
            llDriverMain = (LinearLayout) view.findViewById(R.id.llDriverMain);
            if (llDriverMain != null) {

                llDriverMain.setVisibility(View.GONE);
            }
            frameMap.addView(view);
        }
        if (arrivalTime.contains(":")) {
            if (info.getStatus() == 4) {
                if (!refreshCountdown) {
                    refreshCountdown = true;
                    countdownNew();
                }
            }
        } else {
            refreshCountdown = false;
        }

        // The photo resets so the next order fetches a fresh one.
        if (ivDriverImage != null) {
            ivDriverImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.taxi_gray_placeholder));
            driverImageSet = false;
        }

        previousStatus = 4;
    }

    private void displaySortedMarkers() {
        // Only without an order; sorting and marker building run on a new thread, and the overlay
        // swap is posted to the UI thread.
        if (Model.currentState != Model.SessionState.WithoutOrder)
            return;

        new Thread(() -> {
            if (sortedMarkers == null || sortedMarkers.length == 0)
                return;

            // Sorted in place by distance from the map centre held in
            // SendMessageTask.locationLat/Lon.
            sortUnitMarkersByDistance(sortedMarkers);
            ArrayList<OverlayItem> itemsTmp = new ArrayList<>();

            // Keeps the nearest N configured markers; with N = 5 and 12 taxis, sorted entries 5 to
            // 11 are not drawn.
            for (int i = 0; i < sortedMarkers.length
                    && i < AppSettings.getnNearestVehicleDisplayNumber(); i++) {

                if (sortedMarkers[i] != null && sortedMarkers[i].Location != null) {

                    if (AppSettings.getEnableAdminMode()) {

                        View nearestTaxiAdminToast = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.my_customtoast_driver_id,
                                        (ViewGroup) findViewById(R.id.framelayoutMap), false);
                        TextView taxiCenter = (TextView) nearestTaxiAdminToast.findViewById(R.id.taxiCenter);
                        taxiCenter.setBackgroundColor(Color.parseColor(AppSettings.getMainColor()));

                        // Admin label: unit id for type 0, the imsi value for type 1, the generic
                        // taxi word when the chosen value is "Unknown" or "null".
                        switch (getResources().getInteger(R.integer.admin_unit_display_type)) {
                            case 0:
                                if (!sortedMarkers[i].UnitId.equals("Unknown")
                                        && !sortedMarkers[i].UnitId.equals("null"))
                                    taxiCenter.setText(sortedMarkers[i].UnitId);
                                else
                                    taxiCenter.setText(getString(R.string.taxi));
                                break;
                            case 1:
                                if (!sortedMarkers[i].Imsi.equals("Unknown")
                                        && !sortedMarkers[i].Imsi.equals("null"))
                                    taxiCenter.setText(sortedMarkers[i].Imsi);
                                else
                                    taxiCenter.setText(getString(R.string.taxi));
                                break;
                        }

                        // Admin colour by unit status: 0 and 1 green, 2 red, 3 blue; other values
                        // keep the main colour set above.
                        switch (sortedMarkers[i].Status) {
                            case 0:
                                taxiCenter.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.green));
                                break;
                            case 1:
                                taxiCenter.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.green));
                                break;
                            case 2:
                                taxiCenter.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                                break;
                            case 3:
                                taxiCenter.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));

                                break;
                            default:
                                break;
                        }

                        gPt = new GeoPoint(sortedMarkers[i].Location.getLatitude(),
                                sortedMarkers[i].Location.getLongitude());
                        OverlayItem myNearestTaxiAdminOverlayItem = new OverlayItem("Here", "Current Position", gPt);
                        Drawable myNearestTaxiAdmin = new BitmapDrawable(getResources(),
                                createDrawableFromView(this, nearestTaxiAdminToast));
                        myNearestTaxiAdminOverlayItem.setMarker(myNearestTaxiAdmin);

                        // Markers go to this run's own list, which replaces items on the UI thread.
                        itemsTmp.add(myNearestTaxiAdminOverlayItem);

                    } else {
                        gPt = new GeoPoint(sortedMarkers[i].Location.getLatitude(),
                                sortedMarkers[i].Location.getLongitude());
                        OverlayItem myneareststaxiOverlayItem = new OverlayItem("CarMarker", sortedMarkers[i].UnitId,
                                gPt);
                        Drawable neareststaxiMarker;
                        // With unit display off the marker is transparent but still tappable.
                        if (getResources().getBoolean(R.bool.enable_unit_display)) {
                            neareststaxiMarker = ContextCompat.getDrawable(getApplicationContext(),
                                    R.drawable.ic_taxi_marker_48dp);
                        } else {
                            neareststaxiMarker = new ColorDrawable(Color.TRANSPARENT);
                        }
                        myneareststaxiOverlayItem.setMarker(neareststaxiMarker);

                        if (AppSettings.getEnableEkstraMode())
                            myneareststaxiOverlayItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

                        itemsTmp.add(myneareststaxiOverlayItem);
                    }
                }
            }

            runOnUiThread(() -> {
                items = itemsTmp;
                mMapView.getOverlays().remove(taxiLocationsOverlay);

                taxiLocationsOverlay = new ItemizedIconOverlay<>(getApplicationContext(), itemsTmp, markerListener);
                mMapView.getOverlays().add(taxiLocationsOverlay);
                mMapView.postInvalidate();
            });

            // The company circles and the nearest-taxi time are refreshed after each redraw.
            drawAlternateHostsCircles();

            if (AppSettings.getEnableNearestTaxiTimeDisplay()) {
                refreshNearestTaxiTime();
            }

            onGetNearestTaxiTime();
        }).start();
    }

    private void markMyLocation() {
        // Needs myTrueLocation; every caller checks or sets it first. The own-location layer is
        // kept at index 0, so it is drawn beneath every other overlay.
        if (mMapView.getOverlays().size() > 1 && mMapView.getOverlayManager().get(0).equals(currentLocationOverlay))
            mMapView.getOverlays().remove(0);
        gPt = new GeoPoint(myTrueLocation.getLatitude(), myTrueLocation.getLongitude());
        OverlayItem myLocationOverlayItem = new OverlayItem("Here", "Current Position", gPt);

        myLocationOverlayItem.setMarker(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_my_location_vect));

        ArrayList<OverlayItem> anotherOverlayItemArray = new ArrayList<>();
        anotherOverlayItemArray.add(myLocationOverlayItem);
        mMapView.getOverlays().remove(currentLocationOverlay);
        currentLocationOverlay = new ItemizedIconOverlay<>(getApplicationContext(), anotherOverlayItemArray, null);

        mMapView.getOverlays().add(0, currentLocationOverlay);
        // With follow on, the map also recentres on the fix.
        if (enableUpdateLocation)
            showMyLocation();
    }

    private void showNotificationOrderCanceled(Context context) {

        // Posts a high-priority notification with id 1, the id the dialogs and the back key
        // cancel; tapping it brings back the existing activity instead of stacking a new one
        // (CLEAR_TOP with SINGLE_TOP).
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(getString(R.string.order_canceled))
                .setContentText(getString(R.string.order_canceled)).setPriority(NotificationCompat.PRIORITY_HIGH);

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(1, mBuilder.build());

    }

	/**
	 * Reschedules itself once a second to count arrivalTime down by one second per tick. It
	 * expects arrivalTime in "MM:SS" form, and it stops once refreshCountdown is cleared or the
	 * alert view has no window token.
	 */
	private void countdown() {
		if (refreshCountdown && arrivalTime.contains(":")) {
			new Handler().postDelayed(() -> {
				// Example: "12:05" parses to minutes 12 and seconds 5 and becomes "12:04"; "10:00"
				// becomes "09:59".
				int minutes = Integer.parseInt(arrivalTime.substring(0, arrivalTime.indexOf(":")));
				int seconds = Integer.parseInt(arrivalTime.substring(arrivalTime.indexOf(":") + 1));

				// At zero seconds a minute is borrowed, so "01:00" becomes "00:59". At "00:00" the
				// time stays "00:00" and keeps being redrawn until the loop is stopped.
				if (seconds == 0) {
					if (minutes != 0) {
						seconds = 59;
						minutes--;
					}
				} else
					seconds--;
				arrivalTime = (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;

				// The label lives in the current bottom panel; once that panel is replaced and
				// detached its window token is null and the loop ends.
				TextView tv = (TextView) view.findViewById(R.id.myalertCenter);
				tv.setVisibility(View.VISIBLE);
				if (tv.getWindowToken() != null) {
					if (refreshCountdown) {
						tv.setText(String.format("%s %s", Html.fromHtml(String.format("<font color=%s%s", AppSettings.getMainColor(), getString(R.string.mresponce62))), arrivalTime));
						countdown();
					} else
						return;
				} else
					return;
			}, 1000);
		} else
			return;
	}

	private void countdownNew() {
		// The same once-a-second MM:SS countdown as countdown, for status 4. Its label is the taxi
		// word, the plate or else the unit id (empty when both are missing), the on-the-way text
		// and the time; it does not force the label visible.
		if (refreshCountdown && arrivalTime.contains(":")) {
			new Handler().postDelayed(() -> {
				int minutes = Integer.parseInt(arrivalTime.substring(0, arrivalTime.indexOf(":")));
				int seconds = Integer.parseInt(arrivalTime.substring(arrivalTime.indexOf(":") + 1));

				if (seconds == 0) {
					if (minutes != 0) {
						seconds = 59;
						minutes--;
					}
				} else
					seconds--;
				String secondsPad = seconds < 10 ? "0" : "";
				String minutesPad = minutes < 10 ? "0" : "";
				String taxiId = !carPlate.equals("Unknown") && !carPlate.equals("null") ? carPlate : !unitId.equals("Unknown") && !unitId.equals("null") ? unitId : "";
				arrivalTime = minutesPad + minutes + ":" + secondsPad + seconds;

				TextView tv = (TextView) view.findViewById(R.id.myalertCenter);
				if (tv.getWindowToken() != null) {
					if (refreshCountdown) {
						tv.setText(String.format("%s %s %s %s", getString(R.string.taxi), taxiId, getString(R.string.taxi_on_the_way), arrivalTime));
						countdownNew();
					} else
						return;
				} else
					return;
			}, 1000);
		} else
			return;
	}

	// Clears the text when the drawable on the right side of the field is tapped
	private static boolean clearTextOnTouch(MainActivity activity, View v, MotionEvent event) {
		// Acts on the lift only: a lift at or right of the field's right edge minus the icon width
		// counts as a tap on the clear icon, empties the field and hides the icon. The field must
		// have a right drawable, or index 2 is null and getBounds throws.
		EditText editText = (EditText) v;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (event.getRawX() >= (editText.getRight() - editText.getCompoundDrawables()[2].getBounds().width())) {
				editText.setText("");
				editText.getCompoundDrawables()[2].setAlpha(0);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		AutoCompleteTextView tvAddress, tvDestination;
		// Dispatches on the view's current id. The booking and login buttons change their ids with
		// the order state, so one button can mean book, cancel or didn't-get-taxi.
		switch (v.getId()) {
			case R.id.book_now_frame_layout_button:
				toggleLeftMenu();
				break;
			case R.id.btnContinue:
				// Continue ends pick-on-map mode and walks the booking panel in order: empty
				// pickup, empty destination, unplaced destination, route preview, then booking.
				mMapView.removeMapListener(mDelayedListener);
				addressFocused = false;
				tvAddress = (AutoCompleteTextView) findViewById(R.id.acAddress);
				tvDestination = (AutoCompleteTextView) findViewById(R.id.acDestination);

				List<OverlayItem> listOverlayItems = new ArrayList<>();

				// An empty pickup sends focus back to it, drops its pin and the preview route, and
				// shows the suggestion list.
				if (tvAddress.getText().length() == 0) {
					tvAddress.requestFocus();
					estimatedRouteDrawn = false;
					mMapView.getOverlays().remove(selectedAddressOverlay);
					mMapView.getOverlays().remove(estimatedPath);
					findViewById(R.id.listView1).setVisibility(View.VISIBLE);
					return;
				}

				//search location (is there point or adress in textview)
				GeoPoint positionPoint = new GeoPoint(searchLat, searchLon);
				// Green pin at the chosen pickup; the overlay swap is posted to the UI thread.
				OverlayItem currentPositionItem = new OverlayItem("Here", "Current Position", positionPoint);
				Drawable currentPositionDrawable = getResources().getDrawable(R.drawable.ic_location_on);
				currentPositionDrawable.setColorFilter(ContextCompat.getColor(this, R.color.green), PorterDuff.Mode.SRC_IN);
				currentPositionItem.setMarker(currentPositionDrawable);
				listOverlayItems.add(currentPositionItem);
				runOnUiThread(() -> {
					mMapView.getOverlays().remove(selectedAddressOverlay);
					selectedAddressOverlay = new ItemizedIconOverlay<>(getApplicationContext(), listOverlayItems, markerListener);
					mMapView.getOverlays().add(selectedAddressOverlay);
					mMapView.postInvalidate();
				});

				if (tvDestination.getText().length() == 0) {
					tvDestination.requestFocus();
					estimatedRouteDrawn = false;
					mMapView.getOverlays().remove(selectedDestinationOverlay);
					mMapView.getOverlays().remove(estimatedPath);
					findViewById(R.id.listView1).setVisibility(View.VISIBLE);
					return;
				}
				//search destination (is there point or adress in textview)
				if (searchDestinationLat == 0 || searchDestinationLon == 0) {
					// A typed destination without coordinates is geocoded to its first match; an
					// IOException only logs.
					Geocoder fwdGeocoder = new Geocoder(getBaseContext());
					List<Address> searchResults = null;
					try {
						searchResults = fwdGeocoder.getFromLocationName(tvDestination.getText().toString(), 1);
						if (searchResults.size() > 0) {
							searchDestinationLat = searchResults.get(0).getLatitude();
							searchDestinationLon = searchResults.get(0).getLongitude();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					// A destination the geocoder cannot place is picked again from the list.
					if (searchDestinationLat == 0 || searchDestinationLon == 0) {
						tvDestination.requestFocus();
						findViewById(R.id.listView1).setVisibility(View.VISIBLE);
						return;
					}
				}
				GeoPoint destinationPoint = new GeoPoint(searchDestinationLat, searchDestinationLon);
				OverlayItem destinationItem = new OverlayItem("Here", "Current Position", destinationPoint);
				Drawable destinationDrawable = getResources().getDrawable(R.drawable.ic_location_on);
				destinationDrawable.setColorFilter(ContextCompat.getColor(this, R.color.blue), PorterDuff.Mode.SRC_IN);
				destinationItem.setMarker(destinationDrawable);
				listOverlayItems.add(destinationItem);
				runOnUiThread(() -> {
					mMapView.getOverlays().remove(selectedDestinationOverlay);
					selectedDestinationOverlay = new ItemizedIconOverlay<>(getApplicationContext(), listOverlayItems, markerListener);
					mMapView.getOverlays().add(selectedDestinationOverlay);
					mMapView.postInvalidate();
				});

				// First press with both places known draws the preview: the server route is
				// requested, OSRM is tried on a new thread, and the map frames both points.
				if (!estimatedRouteDrawn) {
					findViewById(R.id.listView1).setVisibility(View.GONE);
					findViewById(R.id.clPickOnMap).setVisibility(View.GONE);
					callDrawRouteToTaxi(searchLat, searchLon, searchDestinationLat, searchDestinationLon, (message, response) -> {
						if (response instanceof GetRouteBetweenPointsResponse) {
							ArrayList<GeoPoint> destinationPoints = new ArrayList<>();
							destinationPoints.add(new GeoPoint(searchLat, searchLon));
							destinationPoints.add(new GeoPoint(searchDestinationLat, searchDestinationLon));
							RoadManager roadManager = new OSRMRoadManager(MainActivity.this);
							new Thread(() -> {
								Road road = roadManager.getRoad(destinationPoints);
								Polyline roadOverlay;
								if (road.mStatus == Road.STATUS_OK)
									roadOverlay = RoadManager.buildRoadOverlay(road);
								else {
									ArrayList<GeoPoint> pts = ((GetRouteBetweenPointsResponse) response).getPoints();
									roadOverlay = new Polyline();
									roadOverlay.setPoints(pts);
								}
								roadOverlay.setColor(ContextCompat.getColor(getApplicationContext(), R.color.darkgray));
								roadOverlay.setWidth(5);
								// The route is inserted at index 0 so it is drawn beneath the
								// pickup and destination markers. The previous path is removed
								// only after the new one has been added, on the UI thread that
								// draws the overlays.
								runOnUiThread(() -> {
									mMapView.getOverlays().add(0, roadOverlay);
									mMapView.getOverlays().remove(estimatedPath);
									estimatedPath = roadOverlay;
									mMapView.postInvalidate();
								});
							}).start();

							// Example: pickup (45.00, 14.00) and destination (45.02, 14.04) give
							// centre (45.01, 14.02) and a box from 45.00 to 45.02 and 14.00 to
							// 14.04, zoomed with a 150 px margin.
							GeoPoint centerPoint = new GeoPoint((searchLat + searchDestinationLat) / 2, (searchLon + searchDestinationLon) / 2);
							List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
							geoPoints.add(new GeoPoint(searchLat, searchLon));
							geoPoints.add(new GeoPoint(searchDestinationLat, searchDestinationLon));

							//find geopoint with smallest and greatest lat and long. It is used for displaying map
							double maxLat = 0, maxLon = 0, minLat = 0, minLon = 0;
							for (int i = 0; i < geoPoints.size(); i++) {
								if (geoPoints.get(i) != null) {
									if (i == 0 || geoPoints.get(i).getLatitude() > maxLat)
										maxLat = geoPoints.get(i).getLatitude();
									if (i == 0 || geoPoints.get(i).getLatitude() < minLat)
										minLat = geoPoints.get(i).getLatitude();
									if (i == 0 || geoPoints.get(i).getLongitude() < minLon)
										minLon = geoPoints.get(i).getLongitude();
									if (i == 0 || geoPoints.get(i).getLongitude() > maxLon)
										maxLon = geoPoints.get(i).getLongitude();
								}
							}

							BoundingBox boundingBox = new BoundingBox(maxLat, maxLon, minLat, minLon);
							dynamicCenterMap(centerPoint);
							mMapView.zoomToBoundingBox(boundingBox, true, 150);
							// Set only once the route reply arrives, so a second press before then
							// requests the route again.
							estimatedRouteDrawn = true;
						}
					});

				} else {
					// With the preview shown, Continue books with the same checks as the book-now
					// button.
					String addressText = tvCenter.getText().toString();
					float distance;
					//Check your new location and stored location
					if (myTrueLocation != null) {
						Location wantedLocation = new Location("wantedLocation");
						wantedLocation.setLatitude(latitude);
						wantedLocation.setLongitude(longitude);
						//Check distance between your real location and wantedLocation
						distance = myTrueLocation.distanceTo(wantedLocation);
						// No booking while the centre label has no address or is still looking one
						// up.
						if (addressText.equals(getResources().getString(R.string.no_address_found)) || addressText.equals(getResources().getString(R.string.searching_address))) {
							hapticDialog.showHapticDialog(getString(R.string.app_name),
									getString(R.string.no_location),
									HapticDialog.HapticDialogButtonType.Confirm,
									hapticDialogResultListener,
									HapticDialog.HapticDialogType.DoNothing, null);
						} else if (!isLocationBtnPress && !mapHasMoved && addressText.toLowerCase().contains(getResources().getString(R.string.autobuska_stanica))) {
							// A centre address containing the autobuska_stanica text, reached
							// without a pan or the location button, books without the distance
							// check.
							bookNow(null);
						} else {
							// More than 50 m between the fix and the working position asks for
							// confirmation; its Yes books through the dialog listener.
							if (distance > 50) {
								hapticDialog.showHapticDialog(AppSettings.getAppName(), getResources().getString(R.string.not_at_true_location),
										HapticDialog.HapticDialogButtonType.YesNo,
										hapticDialogResultListener,
										HapticDialog.HapticDialogType.ConfirmDifferentLocation
								);
							} else
								bookNow(null);
						}
					} else {
						if (addressText.equals(getResources().getString(R.string.no_address_found)) || addressText.equals(getResources().getString(R.string.searching_address))) {
							hapticDialog.showHapticDialog(getString(R.string.app_name),
									getString(R.string.no_location),
									HapticDialog.HapticDialogButtonType.Confirm,
									hapticDialogResultListener,
									HapticDialog.HapticDialogType.DoNothing, null);
						} else if (!isLocationBtnPress && !mapHasMoved && addressText.toLowerCase().contains(getResources().getString(R.string.autobuska_stanica))) {
						} else bookNow(null);
					}
				}
				break;
			case R.id.btnBookNow:
				bookingClicked(true);
				break;
			case R.id.btnBookLater:
				bookingClicked(false);
				break;
			case R.id.btnBack:
				// Back closes the address panel, shows the booking buttons again and removes both
				// pins and the preview route.
				View rlBookingButtons = findViewById(R.id.llBookingButtons);
				findViewById(R.id.clFromToAddress).setVisibility(View.GONE);
				rlBookingButtons.setVisibility(View.VISIBLE);
				findViewById(R.id.llBookingContinueButton).setVisibility(View.GONE);
				mMapView.getOverlays().remove(estimatedPath);
				mMapView.getOverlays().remove(selectedAddressOverlay);
				mMapView.getOverlays().remove(selectedDestinationOverlay);
				estimatedRouteDrawn = false;
				break;
			case R.id.book_now_button:
				// The plain book-now button runs the same address and distance checks as the
				// Continue branch above.
				String addressText = tvCenter.getText().toString();
				float distance;
				//Check your new location and stored location
				if (myTrueLocation != null) {
					Location wantedLocation = new Location("wantedLocation");
					wantedLocation.setLatitude(latitude);
					wantedLocation.setLongitude(longitude);
					//Check distance between your real location and wantedLocation
					distance = myTrueLocation.distanceTo(wantedLocation);
					if (addressText.equals(getResources().getString(R.string.no_address_found)) || addressText.equals(getResources().getString(R.string.searching_address))) {
						hapticDialog.showHapticDialog(getString(R.string.app_name),
								getString(R.string.no_location),
								HapticDialog.HapticDialogButtonType.Confirm,
								hapticDialogResultListener,
								HapticDialog.HapticDialogType.DoNothing, null);
					} else if (!isLocationBtnPress && !mapHasMoved && addressText.toLowerCase().contains(getResources().getString(R.string.autobuska_stanica))) {
						bookNow(null);
					} else {
						if (distance > 50) {
							hapticDialog.showHapticDialog(AppSettings.getAppName(), getResources().getString(R.string.not_at_true_location),
									HapticDialog.HapticDialogButtonType.YesNo,
									hapticDialogResultListener,
									HapticDialog.HapticDialogType.ConfirmDifferentLocation
							);
						} else
							bookNow(null);
					}
				} else {
					if (addressText.equals(getResources().getString(R.string.no_address_found)) || addressText.equals(getResources().getString(R.string.searching_address))) {
						hapticDialog.showHapticDialog(getString(R.string.app_name),
								getString(R.string.no_location),
								HapticDialog.HapticDialogButtonType.Confirm,
								hapticDialogResultListener,
								HapticDialog.HapticDialogType.DoNothing, null);
					} else if (!isLocationBtnPress && !mapHasMoved && addressText.toLowerCase().contains(getResources().getString(R.string.autobuska_stanica))) {
					} else bookNow(null);
				}
				break;
			case R.id.btnCancel:
			case R.id.cancel_taxi_button:
				cancelTaxi(v);
				break;
			case R.id.cancel_taxi_with_customer_button:
				cancelTaxiWithCustomer();
				break;
			case R.id.didnt_get_taxi_button:
				openDidntGetTaxiDialog();
				break;
			case R.id.login_button:
				// Login and logout are blocked while an order is active (state 3).
				if (mActivityState == 3) {
					hapticDialog.showHapticDialog(AppSettings.getAppName(),
							getResources().getString(R.string.no_login_while_booking_active),
							HapticDialog.HapticDialogButtonType.Close,
							hapticDialogResultListener,
							HapticDialog.HapticDialogType.DoNothing, null);
					return;
				}
				startActivityForResult(new Intent(MainActivity.this, ActivityLogin.class), Globals.REQUEST_LOGIN);
				break;
			case R.id.logout_button:
				if (mActivityState == 3) {
					hapticDialog.showHapticDialog(AppSettings.getAppName(),
							getResources().getString(R.string.no_logout_while_booking_active),
							HapticDialog.HapticDialogButtonType.Close,
							hapticDialogResultListener,
							HapticDialog.HapticDialogType.DoNothing, null);
					return;
				}
				Settings settings = Settings.getInstance(MainActivity.this);
				loadingDialog.showLoading("", layout_parent_main);
				// The credentials are read into the request before Settings is cleared below; the
				// reply's branch in onResponse opens the login screen.
				new SendMessageTask(MainActivity.this, getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new LogOff()
						.setEmail(settings.getEmail())
						.setPassword(settings.getPassword()));
				settings.setMobile("");
				settings.setEmail("");
				settings.setPassword("");
				settings.setLoginAtive(false);
				settings.setName("");
				settings.setSurname("");
				break;
		}
	}

    private void bookingClicked(boolean bookingNowClicked) {
        // Opens the from/to panel for booking now or later and wires the address fields: typed
        // text fetches suggestions into listView, a chosen row fills the field and its
        // coordinates, and the pick-on-map button lets the next map scroll choose the place.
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

        // Clear icons start invisible; the field layouts must supply a right drawable or these
        // calls throw.
        acAddress.getCompoundDrawables()[2].setAlpha(0);
        acDestination.getCompoundDrawables()[2].setAlpha(0);

        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence charSequence, int i, int i1, int i2) {
                // Each change of at least one character in the focused field starts a new
                // suggestion request; an empty field hides both clear icons, empties the list and
                // hides the pick-on-map row.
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
                    } catch (RejectedExecutionException e) {
                        // A saturated executor rejects the request, and that keystroke simply gets
                        // no suggestions.
                        e.printStackTrace();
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
                // Focus moves on to the destination. The pickup watcher removed above comes back
                // when the pickup field regains focus, so setting the chosen text does not start a
                // search of its own.
                acAddress.clearFocus();
                acDestination.requestFocus();
                this.addressSelected = true;
                // A server row carries its position as {id, lat, lon, street, distance} in the tag
                // of text1; other rows are geocoded. If geocoding finds nothing or throws
                // IOException, searchLat/searchLon keep their previous values, so the map centres
                // on the last known point.
                Object row = view.findViewById(R.id.text1).getTag();
                Geocoder coder = new Geocoder(getBaseContext());
                List<Address> ads;
                if (row instanceof Object[]) {
                    this.searchLat = (double) ((Object[]) row)[1];
                    this.searchLon = (double) ((Object[]) row)[2];
                } else try {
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

                // A chosen pickup clears the moved flag and skips the next refresh, so the map
                // centres on it and keeps its name instead of looking up the centre.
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
                // The keyboard is hidden after the destination, since no field follows it.
                if(imm != null){
                    imm.hideSoftInputFromWindow(acDestination.getWindowToken(),InputMethodManager.HIDE_IMPLICIT_ONLY);
                }

                // A server row carries its position in the tag of text1; other rows are geocoded.
                // On no result or IOException the destination coordinates stay unchanged (0.0
                // until the first success), while destinationSelected is still set below.
                Object row = view.findViewById(R.id.text1).getTag();
                Geocoder coder = new Geocoder(getBaseContext());
                List<Address> ads;
                if (row instanceof Object[]) {
                    this.searchDestinationLat = (double) ((Object[]) row)[1];
                    this.searchDestinationLon = (double) ((Object[]) row)[2];
                } else try {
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
                // Marks the destination chosen even when no coordinates were found; Continue then
                // geocodes or asks again.
                this.destinationSelected = true;
            }
            // The list is cleared once a row is chosen.
            listView.setAdapter(null);
        }));

        // The pickup field takes focus with the keyboard shown.
        acAddress.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null){
            imm.showSoftInput(acAddress,InputMethodManager.SHOW_IMPLICIT);
        }
        acAddress.addTextChangedListener(textWatcher);
        acDestination.addTextChangedListener(textWatcher);
        // Focusing either field leaves pick-on-map mode, reattaches that field's watcher, relabels
        // the pick button for that field and shows the list.
        acAddress.setOnFocusChangeListener((v, hasFocus) -> {
            if(v == acAddress) {
                if(hasFocus) {
                    mMapView.removeMapListener(mDelayedListener);
                    addressFocused = false;
                    acAddress.addTextChangedListener(textWatcher);
                    btnSelectLocationOnMap.setText(getString(R.string.address_hint));
                    listView.setVisibility(View.VISIBLE);
                    findViewById(R.id.clPickOnMap).setVisibility(View.VISIBLE);
                }
            }
        });
        acDestination.setOnFocusChangeListener((v, hasFocus) -> {
            if(v == acDestination) {
                if(hasFocus) {
                    mMapView.removeMapListener(mDelayedListener);
                    addressFocused = false;
                    acDestination.addTextChangedListener(textWatcher);
                    btnSelectLocationOnMap.setText(getString(R.string.destination_hint));
                    listView.setVisibility(View.VISIBLE);
                    findViewById(R.id.clPickOnMap).setVisibility(View.VISIBLE);
                }
            }
        });
        if (btnSelectLocationOnMap != null) {
            btnSelectLocationOnMap.setOnClickListener(view -> {
                // Which field to fill is read before focus is cleared; the map listener added next
                // fills it with the address under the centre after the next scroll.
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
                mMapView.addMapListener(mDelayedListener);
                listView.setVisibility(View.GONE);
                findViewById(R.id.clPickOnMap).setVisibility(View.GONE);
                // The old pin for that field and the preview route come off, so Continue draws
                // them again.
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
        // Yes sets didntGetTaxiClicked and cancels the order through callFromCancelDialog.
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
        // Skipped while an order is active; the Ekstra request goes over https to the intermediate
        // host.
        if (mActivityState != 3) {
            SendMessageTask sendMessageTask;
            GetData getData;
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
            // A saturated thread pool rejects the task; that round is skipped and the next timer
            // tick tries again.
            try {
                sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getData);
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    public void onStatus() {
        // Runs on the status Timer's thread; it returns without a request unless an order is
        // active and the device is online.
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
        // isnotify is "1" when an in-memory flag has moved to "1" while its stored copy is still
        // "0". The checks are chained: customerInCar is looked at only when the stored taxiOnWay
        // is not "0", and bookComplete only when the stored customerInCar is not "0" either.
        NotificationSettings notificationSettings = NotificationSettings.getInstance(this);
        String taxiOnWay = notificationSettings.getTaxiOnWay();
        String customerInCar = notificationSettings.getCustomerInCar();
        String bookComplete = notificationSettings.getBookComplete();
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
        String language = Locale.getDefault().getDisplayLanguage();
        // Example: an English locale sends "en"; a German one sends its display name "Deutsch"
        // unchanged.
        switch (language) {
            case "English":
                language = "en";
                break;
            case "slovenščina":
                language = "sl";
                break;
            case "Türkçe":
                language = "tr";
                break;
        }

        System.out.println("My locale::" + language);

        SendMessageTask sendMessageTask = new SendMessageTask(this, getApplicationContext());
        Settings settings = Settings.getInstance(this);
        String registerAnonymous = getResources().getString(R.string.enable_anonymous_orders);
        Boolean enableAnonymousBooking = registerAnonymous.equals("true");
        Boolean loginActive = settings.getLoginActive();
        GetStatus getStatus = new GetStatus(getApplicationContext());
        getStatus
                .setEmail(settings.getEmail())
                .setPassword(settings.getPassword())
                .setIsnotify(notificationResponse)
                .setLanguage(language);
        // With anonymous orders or Ekstra mode, a logged-out user is identified by device id when
        // it is non-empty, and a logged-in user by credentials with an empty id.
        if (enableAnonymousBooking || AppSettings.getEnableEkstraMode()) {
            if (!loginActive) {
                String androidId = this.androidId.getAndroidId();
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
        // Runs on the taxi Timer's thread; nothing is sent during an order or without a
        // connection.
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
        sendMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getAvailableTaxiNumber);
    }

    public void refreshNearestTaxiTime() {
        // The loop reads a clone, so a list swapped into items meanwhile does not change what is
        // read.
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
        // Nothing to estimate without taxis.
        if(_locationsClean == null || _locationsClean.length == 0){
            return;
        }
        final MainActivity a = this;
        new Thread(() -> {
            // Sorting and the estimate run on a new thread; the panel change is posted to the UI
            // thread.
            sortLocationsByDistance(_locationsClean);
            if (_locationsClean.length >= 1) {
                Log.d("LOC", "location1:" + _locationsClean[0].toString());
            }
            final int nearestTaxiTime = HelperMethods.getNearestTaxiTime(_locationsClean);
            a.runOnUiThread(() -> {
                // An open driver panel is left in place.
                if (!driverMarkerOpened) {
                    frameMap.removeView(view);
                    if (repeatTask != null) {
                        repeatTask.cancel();
                    }

                    view = getLayoutInflater().inflate(R.layout.my_custom_dialog, frameMap, false);
                    TextView tv = view.findViewById(R.id.myalertCenter);

                    String timeString = Integer.toString(nearestTaxiTime);
                    // Example: 7 shows "7"; 45 shows "> 30".
                    if (nearestTaxiTime > 30) {
                        timeString = "> 30";
                    }
                    String minutes = getResources().getString(R.string.str_nearest_taxi_time_append);

                    tv.setText(Html.fromHtml("<font color=#ffffff>" +
                            getResources().getString(R.string.str_nearest_taxi_time_prepend)
                            + " </font>" + "<font color=" + AppSettings.getMainColor() + ">" + timeString +
                            "</font><font color=#ffffff> " + minutes + "</font>"));

                        // The text is hidden when unit display is off, but the panel is still
                        // replaced.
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

    public void sortLocationsByDistance(Location[] locations) {
        try {
            // Ascending by distance from the point held in
            // SendMessageTask.locationLat/locationLon, sorting the array in place. A null entry
            // makes getDistanceFromMe throw; the exception is only logged and the array may be
            // left partly sorted.
            Arrays.sort(locations, (l1, l2) -> Float.compare(getDistanceFromMe(l1), getDistanceFromMe(l2)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sortUnitMarkersByDistance(UnitMarker[] unitMarkers) {
        // A null first slot, as when units are hidden from logged-out users, means there is
        // nothing to sort.
        if(unitMarkers[0] == null){
            return;
        }
        try {
            // Two shared Location objects are refilled for each comparison. Null markers or
            // locations compare equal, and an exception inside one comparison also counts as
            // equal.
            Arrays.sort(unitMarkers, (u1, u2) -> {
                try {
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
        // Metres from incoming to the reference point in SendMessageTask.locationLat/Lon, which
        // the centre lookups set to the map centre, so "me" is where the map is looking.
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
        // Back first closes an order-cancelled notice and its notification, then a rating notice;
        // only with neither does it ask whether to leave the app. The key is consumed in every
        // case.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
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
                return true;
            } else {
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
        // The menu key is consumed; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    public void onSettingClick(View v) {
        // Settings open only for a logged-in user; others get a notice.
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

    private void openRateRideDialog(String forcedUrl) {

        // Only one rating or payment screen at a time, and none after "didn't get taxi".
        if (alertOnRateRide || didntGetTaxiClicked) return;

        String DeviceId = androidId.getAndroidId();
        Intent intent;      // open rating view
        int reqCode;
        // When the price is settled after the ride, payment comes first and its success opens the
        // rating screen (see onActivityResult).
        if (!AppSettings.getEstimatedPriceShownAfterRide()) {
            intent = new Intent(this, RateRideActivity.class);
            reqCode = Globals.REQUEST_RATING;
        } else {     // open payment view
            intent = new Intent(this, ActivityPayment.class);
            reqCode = Globals.REQUEST_CREDIT_CARD_PAYMENT;
        }
        intent.putExtra("DeviceId", DeviceId);
        intent.putExtra("IdTarget", idTarget);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        intent.putExtra("loginactive", Settings.getInstance(getApplicationContext()).getLoginActive());
        intent.putExtra("DriverName", Driver);
        intent.putExtra("UnitId", UnitId);

        if (Settings.getInstance(getApplicationContext()).getLoginActive()) {
            intent.putExtra("maintosearch", true);
        } else {
            intent.putExtra("maintosearch", false);
        }
        // The order's host becomes the full service URL for the next screen; null keeps the
        // default server.
        intent.putExtra("forcedConnectionUrl", forcedUrl != null ? "https://" + forcedUrl + "/NetCabAppServer.asmx/" : null);
        startActivityForResult(intent, reqCode);

        // Set after the start, so repeated status-0 replies cannot open another screen for this
        // ride.
        alertOnRateRide = true;
    }

    /**
     * Callback from GPSTracker class,
     * invoked after GPS location is retrieved.
     *
     * @param useGps true to take the GPS coordinates, otherwise the network coordinates may be used
     */
    @Override
    public void onGPSReceived(boolean useGps) {
        if (!permission.checkFineLocationPermission())
            return;

        if (useGps) {
            // use the GPS coordinates
            latitude = GPSCoordinates.getGpsLat();
            longitude = GPSCoordinates.getGpsLon();
        } else {
            // fall back to the network location if there has been no GPS fix for a minute
            if (System.currentTimeMillis() > GPSCoordinates.getGpsTime() + 60000L && GPSCoordinates.getNetworkLat() != 0 && GPSCoordinates.getNetworkLon() != 0) {
                latitude = GPSCoordinates.getNetworkLat();
                longitude = GPSCoordinates.getNetworkLon();
            } else if (System.currentTimeMillis() <= GPSCoordinates.getGpsTime() + 60000L) {
                // the last GPS fix is under a minute old
                latitude = GPSCoordinates.getGpsLat();
                longitude = GPSCoordinates.getGpsLon();
            }
        }

        // The fix as decided above becomes the own-location marker's position.
        myTrueLocation = new Location("myTrueLocation1x33");
        myTrueLocation.setLatitude(latitude);
        myTrueLocation.setLongitude(longitude);

        Log.d("onGPSReceived", latitude + ", " + longitude + ", " + useGps);

        Location tmpcenter = new Location("tmpcenter");
        tmpcenter.setLatitude(latitude);
        tmpcenter.setLongitude(longitude);

        // Metres since the last accepted update; the first fix counts as 0 and depends on the
        // timer flag.
        if (lastUpdatedLocation != null)
            distanceMovedFromLastLocationUpdate = lastUpdatedLocation.distanceTo(tmpcenter);
        else
            distanceMovedFromLastLocationUpdate = 0;

        // An update runs when the timer allows it or the user moved at least the threshold, for
        // example 25 m with a 20 m threshold; it then clears the timer flag, so the next timed
        // update waits a full cycle.
        if (shouldUpdateTimeThreadRun && (canUpdateLocationByTime || distanceMovedFromLastLocationUpdate >= distanceMovedUpdateThreshold)) {
            Log.d("onGPSReceived", "started canUpdate: " + canUpdateLocationByTime + ", distanceMoved: " + distanceMovedFromLastLocationUpdate + ", " + latitude + ", " + longitude);
            locationUpdate();
            lastUpdatedLocation = tmpcenter;
            canUpdateLocationByTime = false;
            dontRefreshAfterScroll = false;
        } else {
            Log.d("onGPSReceived", "cancelled shouldRun: " + shouldUpdateTimeThreadRun + ", canUpdate: " + canUpdateLocationByTime + ", distanceMoved: " + distanceMovedFromLastLocationUpdate);
        }

        // Until the user pans, each fix moves the marker and recentres.
        if (!mapHasMoved) {
            markMyLocation();
            dynamicCenterMap(new GeoPoint(latitude, longitude));
        }
    }

    /*
     * Updates the location and recenters the map on it.
     */
    private void locationUpdate() {
        tmpLocation = new Location("tmp");
        tmpLocation.setLatitude(latitude);
        tmpLocation.setLongitude(longitude);

        // The locate-me button becomes visible once a position exists.
        locateMeButton.setVisibility(View.VISIBLE);

        // getting map center
        if (!mapHasMoved) {
            // Runs only while the map is not marked moved and marks it moved at once, so it
            // centres at most once until locate-me, a search or a chosen pickup clears the flag.
            Log.d("Location", "Location update: map moved");
            mapHasMoved = true;
            IGeoPoint mCenter = mMapView.getMapCenter();
            Location tmpCentre = new Location("tmpcenter");
            tmpCentre.setLatitude(mCenter.getLatitude());
            tmpCentre.setLongitude(mCenter.getLongitude());
            float distance = tmpCentre.distanceTo(tmpLocation);

            // Example: a centre 35 m from the fix recentres and looks up the address; 12 m leaves
            // the map as it is.
            if (distance >= 20) {
                Log.d("Location", "Location updated");
                if (myTrueLocation != null)
                    markMyLocation();
                locateMe = false;

                tvCenter.setText(R.string.searching_address);
                AutoCompleteTextView acAddress = findViewById(R.id.acAddress);
                if (acAddress != null)
                    acAddress.setText(searchAddress);

                gPt = new GeoPoint(tmpLocation.getLatitude(), tmpLocation.getLongitude());
                dynamicCenterMap(gPt);
                FillLocationFromLatLng();
            }
        }
    }

    private void onGetDriverImage(String unitId) {
        try {
            // Fetched only until a photo is set; a reply that does not decode leaves the flag
            // false, so the next status reply tries again.
            if (!driverImageSet) {
                final MainActivity ac = this;
                SendMessageTask task = new SendMessageTask((data, response) -> {
                    if (response instanceof GetDriverImageResponse) {
                        GetDriverImageResponse imageResponse = (GetDriverImageResponse) response;
                        // decodeByteArray returns null for data it cannot decode.
                        byte[] decodedBytes = Base64.decode(imageResponse.getBase64Image(), Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                        if (bitmap != null) {
                            ac.ivDriverImage.setImageBitmap(bitmap);
                            driverImageSet = true;
                        }
                    }
                }, getApplicationContext());

                GetDriverImage driverImage = new GetDriverImage();
                driverImage.setUnitId(unitId);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, driverImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * request Fleet Categories
     */
    public void requestCategories() {
        // The reply is handled in onResponse's RequestCategoriesResponse branch.
        SendMessageTask task = new SendMessageTask(this, getApplicationContext());
        RequestCategories requestCategories = new RequestCategories();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestCategories);
    }

    @Override
    public void onAlternateHostsFilled(ArrayList<AlternateHost> alternateHosts) {
        Log.d("MainActivity", "onAlternateHostsFilled " + alternateHosts.size());
        // Stores the host list for the circles and for registration, then redraws the circles.
        Model.alternateHosts = alternateHosts;
        drawAlternateHostsCircles();
    }

    /** A circle per enabled company (the area isLocationInRange tests), under the taxis; on the UI thread, as callers run on workers. */
    private void drawAlternateHostsCircles() {
        final ArrayList<AlternateHost> hosts = Model.alternateHosts;
        if (hosts == null)
            return;
        runOnUiThread(() -> {
            if (mMapView == null)
                return;
            // The previous circles are removed first so they do not pile up. Each enabled host
            // gets a circle of its radius in metres; the fill uses alpha 0x30 (48 of 255, about 19
            // % opacity) over the main colour.
            mMapView.getOverlays().removeAll(alternateHostsCircles);
            alternateHostsCircles.clear();
            for (AlternateHost alternateHost : hosts) {
                if (alternateHost != null && alternateHost.IsEnabled) {
                    Polygon circle = new Polygon();
                    circle.setPoints(Polygon.pointsAsCircle(new GeoPoint(alternateHost.Lat, alternateHost.Lon), alternateHost.Radius));
                    circle.getFillPaint().setColor(ColorUtils.setAlphaComponent(ContextCompat.getColor(this, R.color.main_color), 0x30));
                    circle.getOutlinePaint().setColor(ContextCompat.getColor(this, R.color.main_color));
                    circle.getOutlinePaint().setStrokeWidth(3);
                    alternateHostsCircles.add(circle);
                }
            }
            mMapView.getOverlays().addAll(0, alternateHostsCircles);
            mMapView.postInvalidate();
        });
    }

    @Override
    public void onAlternateHostChanged() {

        // register the user with the new host when Ekstra mode is enabled
        SendMessageTask task = new SendMessageTask(this, getApplicationContext());
        // Registers the user with the new host when a device id or email is known, then reloads
        // the taxis from it.
        Settings settings = Settings.getInstance(this);
        String deviceId = "";

        //when ekstra mode is enabled it is important to check for email parameter sent to the server as well
        if (permission.checkReadPhoneStatePermission())
            deviceId = androidId.getAndroidId();

        if (deviceId.compareTo("") != 0 || settings.getEmail().compareTo("") != 0) {
            if (AppSettings.getEnableEkstraMode()) {
                AddAppUserLocallyForEkstra addAppUser = new AddAppUserLocallyForEkstra();
                addAppUser.setName(settings.getName())
                        .setSurname(settings.getSurname())
                        .setPhone(settings.getMobile())
                        .setEmail(settings.getEmail())
                        .setPassword(settings.getPassword())
                        .setDeviceToken("")
                        .setDeviceType("android")
                        .setImei(deviceId)
                        .setEkstraIdAppUser(settings.getEkstraIdAppUser());

                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addAppUser);
            }
        }

        // to load taxi locations on a map
        onGetData();
    }

    @Override
    public void onPriceListUpdated(CompanyTariff companyTariff) {
        Log.d("onPriceListUpdated", companyTariff.toString());
        // Kept for bookNow, which forwards its price per km and start fee.
        this.companyTariff = companyTariff;
    }

    private void cancelTaxiWithCustomer() {

    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }


    /**
     * Reverse-geocodes the current map centre: onPreExecute, on the UI thread, reads the centre,
     * makes it the working position and shows the searching text, and doInBackground looks the
     * address up.
     */
    private class GetCentralLocation extends AsyncTask<Void, Integer, Void> {

        double latitudeCenter = 0, longitudeCenter = 0;

        @Override
        protected void onPreExecute() {
            Log.d("MainActivity", "onPreExecute() GetCentralLocation");

            IGeoPoint mCenter = mMapView.getMapCenter();
            latitudeCenter = mCenter.getLatitude();
            longitudeCenter = mCenter.getLongitude();
            // This overwrites the activity's latitude and longitude with the map centre. In
            // onGPSReceived, a fix with no GPS fix of the last minute and no network fix then
            // reuses these centre values as the user's position.
            latitude = latitudeCenter;
            longitude = longitudeCenter;
            SendMessageTask.locationLat = latitude;
            SendMessageTask.locationLon = longitude;
            Log.d("GetCentralLocation", "la " + latitude + " lo " + longitude);
            tvCenter.setText(R.string.searching_address);
        }

        @Override
        protected Void doInBackground(Void... params) {

            Log.d("MainActivity", "doInBackground() GetCentralLocation");
            Location location = new Location("");
            location.setLatitude(latitudeCenter);
            location.setLongitude(longitudeCenter);

            // FillLocationFromMapCenter returns at once while an order runs, leaving the label as
            // it is.
            FillLocationFromMapCenter(location);

            return null;
        }
    }

    /**
     * Builds one marker per taxi of a GetData reply on a worker thread into its own list, then
     * swaps the taxi layer on the UI thread in onPostExecute.
     */
    private class DrawMapMarkers extends AsyncTask<TaxiMessageResponse, Void, Void> {

        ArrayList<OverlayItem> itemsTmp = new ArrayList<>();

        @Override
        protected Void doInBackground(TaxiMessageResponse... params) {
            // All arrays of the reply are indexed by the same i; their count is taken from the
            // latitude array.
            int limit = ((GetData) params[0]).getLat().length;

            for (int i = 0; i < limit; i++) {
                Double lat = ((GetData) params[0]).getLat()[i];
                Double lon = ((GetData) params[0]).getLon()[i];
                Drawable icon;
                // The marker's point is local, so this pool thread leaves the gPt field that
                // location updates centre the map on alone.
                GeoPoint gPt;
                // carPlate and unitId are activity fields, so after the loop they hold the values
                // of the last taxi.
                carPlate = "null";
                unitId = ((GetData) params[0]).getTitle()[i];

                if (UnitId == null)
                    UnitId = unitId;

                String imsi = ((GetData) params[0]).getImsi()[i];
                if (AppSettings.getEnableAdminMode()) {

                    LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = mInflater.inflate(R.layout.my_customtoast_driver_id, findViewById(R.id.framelayoutMap), false);

                    TextView tv_taxi_unit_id = view.findViewById(R.id.taxiCenter);
                    tv_taxi_unit_id.setBackgroundColor(Color.parseColor(AppSettings.getMainColor()));

                    switch (getResources().getInteger(R.integer.admin_unit_display_type)) {
                        case 0:
                            if (!unitId.equals("Unknown") && !unitId.equals("null")) {
                                tv_taxi_unit_id.setText(unitId);
                            } else {
                                tv_taxi_unit_id.setText(getString(R.string.taxi));
                            }
                            break;
                        case 1:
                            if (!imsi.equals("Unknown") && !imsi.equals("null")) {
                                tv_taxi_unit_id.setText(imsi);
                            } else {
                                tv_taxi_unit_id.setText(getString(R.string.taxi));
                            }
                            break;
                    }

                    // Admin colours by unit status: -1 yellow with black text, 0 and 1 green, 2
                    // red, 3 blue.
                    switch (((GetData) params[0]).getStatus()[i]) {
                        case -1:
                            tv_taxi_unit_id.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.yellow));
                            tv_taxi_unit_id.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
                            break;
                        case 0:
                            tv_taxi_unit_id.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.green));
                            break;
                        case 1:
                            tv_taxi_unit_id.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.green));
                            break;
                        case 2:
                            tv_taxi_unit_id.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                            break;
                        case 3:
                            tv_taxi_unit_id.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));
                            break;
                    }

                    gPt = new GeoPoint(lat, lon);
                    OverlayItem here = new OverlayItem("Here", "Current Position", gPt);

                    BitmapDrawable bd = new BitmapDrawable(getResources(), createDrawableFromView(MainActivity.this, view));

                    here.setMarker(bd);
                    itemsTmp.add(here);

                } else {
                    gPt = new GeoPoint(lat, lon);
                    OverlayItem here = new OverlayItem("CarMarker", unitId, gPt);
                    //noinspection ConstantConditions
                    if (getResources().getBoolean(R.bool.enable_unit_display)) {
                        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = mInflater.inflate(R.layout.my_customtoast_driver_id, findViewById(R.id.framelayoutMap), false);

                        TextView tv_taxi_unit_id = view.findViewById(R.id.taxiCenter);
                        tv_taxi_unit_id.setText(unitId);
                        tv_taxi_unit_id.setBackgroundColor(Color.parseColor(AppSettings.getMainColor()));

                        // Marker type: 0 the default taxi icon, 1 a label with the unit id, 2 that
                        // label turned by the taxi's bearing in degrees; any other value uses the
                        // icon.
                        switch (AppSettings.getMarkerDisplayType()) {
                            case 0:
                                //use default taxi icon
                                icon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_taxi_marker_48dp);
                                break;
                            case 1:
                                // use unit ID
                                icon = new BitmapDrawable(getResources(), createDrawableFromView(MainActivity.this, view));
                                break;
                            case 2:
                                // use taxi icon which rotates according to heading
                                icon = new BitmapDrawable(getResources(), createDrawableFromView(MainActivity.this, view, ((GetData) params[0]).getBearing()[i]));
                                break;
                            default:
                                icon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_taxi_marker_48dp);
                                break;
                        }

                    } else {
                        icon = new ColorDrawable(Color.TRANSPARENT); // don't display anything
                    }
                    here.setMarker(icon);
                    if (AppSettings.getEnableEkstraMode()) {
                        here.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                    }
                    itemsTmp.add(here);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {

            // The new list becomes items, so the time estimate below measures these taxis.
            items = itemsTmp;
            mMapView.getOverlays().remove(taxiLocationsOverlay);
            taxiLocationsOverlay = new ItemizedIconOverlay<>(MainActivity.this, itemsTmp, markerListener);
            mMapView.getOverlays().add(taxiLocationsOverlay);

            mMapView.postInvalidate();
            if (AppSettings.getEnableNearestTaxiTimeDisplay()) {
                refreshNearestTaxiTime();
                onGetNearestTaxiTime();
            }
        }
    }
}
