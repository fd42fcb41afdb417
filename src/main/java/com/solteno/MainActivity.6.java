package com.solteno;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.solteno.activity.ActivityConnected;
import com.solteno.dialogs.HapticDialog;
import com.solteno.model.Model;
import com.solteno.requests.GetCanceledTargetStatus;
import com.solteno.responses.GetCanceledTargetStatusResponse;
import com.solteno.responses.MobileAppTargetHasNoTaxiResponse;
import com.solteno.util.AppSettings;
import com.galdavex.netcab.R;
import com.splunk.mint.Mint;
import com.splunk.mint.MintLogLevel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

public class MainActivity extends ActivityConnected implements
        SendMessageTask.OnTaxiServiceResponseListener,
        View.OnClickListener,
        GPSTracker.OnGPSTracker,
        SendMessageTask.OnTaxiServiceEkstraListener,
        FusedLocationTracker.FusedLocationTrackerInterface   {

    private static boolean targetUnhandled;

    private int mActivityState = 0;

    public static int idTarget;

    /**
     * Returns the screen to the "no order" state. previousStatus decides the side effect: 1 or 2
     * asks the server why the order ended, and 3 opens the rating dialog. It is reset to 0 at the
     * end, so a repeated no-order response does neither again.
     */
    private void onNoOrderResponse() {
        currentStatus = 0;
        // Without Ekstra mode the connection stays null, and SendMessageTask and the rating dialog
        // get null.
        String currentConnection = AppSettings.getEnableEkstraMode() ? SendMessageTask.currentConnection : null;
        Model.currentState = Model.SessionState.WithoutOrder;
        showHideMessageButton(false, 0);

        driverImageSet = false;
        displaySearchingMarker(false);
        // Only a search (1) or an accepted order (2) that ends here needs its markers and route
        // cleared and a cancel reason shown.
        if (previousStatus == 2 || previousStatus == 1) {
            mMapView.getOverlays().remove(taxiLocationsOverlay5);
            mMapView.getOverlays().remove(customerLocationOverlay);
            mMapView.getOverlays().remove(taxiDrivingToMeOverlay);
            mMapView.getOverlays().remove(myPath);
            if (llStatusDisplay != null)
                llStatusDisplay.setVisibility(View.GONE);

            // Cleared before the request so a stale value from an earlier order is not reused if
            // the response never sets it.
            targetUnhandled = false;
            new SendMessageTask((response, message) -> {
                if (message instanceof MobileAppTargetHasNoTaxiResponse) {
                    targetUnhandled =  ((MobileAppTargetHasNoTaxiResponse)message).getHasNoTarget();
                    showNotificationOrderCanceled(getApplicationContext());

                    String msg = targetUnhandled ? getResources().getString(R.string.order_unhandled) :
                            getResources().getString(R.string.order_canceled);

                    // Closing the dialog also removes notification 1.
                    hapticDialog.showHapticDialog(msg,
                            msg,
                            HapticDialog.HapticDialogButtonType.Close,
                            (newResponse, interfaceType, attachedObject) ->
                            {
                                mNotificationManager.cancel(1);
                            }, HapticDialog.HapticDialogType.DoNothing, null);
                }
                else if (message instanceof GetCanceledTargetStatusResponse)
                {
                    String msg = "";
                    GetCanceledTargetStatusResponse res = (GetCanceledTargetStatusResponse) message;
                    switch (res.TargetCancelType) {
                        // A Preop cancel shows no dialog; it only removes notification 1.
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
                        // Any other cancel type leaves msg empty, and the dialog below still opens
                        // with that empty text.
                        default:
                            break;
                    }
                    // The cancel type goes along as the dialog's attached object.
                    hapticDialog.showHapticDialog(msg,
                            msg,
                            HapticDialog.HapticDialogButtonType.Close,
                            (newResponse, interfaceType, attachedObject) ->
                            {
                                if (mNotificationManager != null)
                                    mNotificationManager.cancel(1);
                            }, HapticDialog.HapticDialogType.DoNothing, res.TargetCancelType);
                }
            }, getApplicationContext(), currentConnection, false)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new GetCanceledTargetStatus(idTarget));
        }
        else if (previousStatus == 3) {
            // Reached after a finished ride (status 3); the event is logged to Mint only in Ekstra
            // mode.
            if (AppSettings.getEnableEkstraMode()) {
                Settings settingsInstance = Settings.getInstance(getApplicationContext());
                Map<String, Object> extraOnEvent = new HashMap<>();
                extraOnEvent.put("EkstraIdAppUser", settingsInstance.getEkstraIdAppUser());
                extraOnEvent.put("ServiceHost", SendMessageTask.currentConnection);
                extraOnEvent.put("IdTarget", idTarget);
                Mint.logEvent("AddTargetFinished", MintLogLevel.Info, extraOnEvent);
            }
            openRateRideDialog(currentConnection);
            // Cleared right away so the rating dialog opens once per finished ride.
            previousStatus = 0;
        }
        refreshCountdown = false;

        btnBookNow.setVisibility(View.VISIBLE);
        stopRepeatingTask();

        isNotifyBookComplete = true;

        // Drops the searching overlay view added in onSearchingForTaxiResponse; the same field is
        // reassigned there.
        frameMap.removeView(view);

        if (repeatTask != null) repeatTask.cancel();

        // These flags are strings, not booleans, because NotificationSettings stores them as text.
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

        // Made visible just above, then hidden again when the driver id display is on.
        if (getResources().getBoolean(R.bool.show_driver_id))
            myLayout.setVisibility(View.GONE);

        // Puts the button's id and label back to the booking state.
        btnBookNow.setId(R.id.book_now_button);
        txbButtonText.setText(getResources().getString(R.string.btn_booknow_str));

        // Set before startRepeatingTask restarts the polling that stopRepeatingTask halted above.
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

        previousStatus = 0;
    }

    /**
     * Shows the searching state: the customer marker at the stored location, a status text and an
     * overlay view on the map. It leaves previousStatus at 1 so a later no-order response asks for
     * the cancel reason.
     */
    private void onSearchingForTaxiResponse() {
        currentStatus = 1;
        Model.currentState = Model.SessionState.SearchingForTaxi;
        Log.d("MainActivity", "STATUS_SEARCHING_FOR_TAXI");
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
        // Throws if the stored latitude or longitude is missing or not a number.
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
        // In Ekstra mode the item gets a transparent marker, so it sits in the overlay without
        // drawing an icon, and displaySearchingMarker(true) is called.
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

        // The old overlay is removed before being replaced; otherwise each call would leave
        // another customer marker on the map.
        mMapView.getOverlays().remove(customerLocationOverlay);
        customerLocationOverlay = new ItemizedIconOverlay<>(getApplicationContext(), overlayArray, null);


        LayoutInflater inflater = (LayoutInflater) new ContextThemeWrapper(getApplicationContext(), R.style.Transparent).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View currentPositionMarker = inflater.inflate(R.layout.info_marker,(ViewGroup)findViewById(R.id.framelayoutMap) , false);
        TextView t = currentPositionMarker.findViewById(R.id.customerCenter);
        t.setText(location);


        mMapView.getOverlays().add(customerLocationOverlay);


        // Replaces the view removed from frameMap above, so the frame holds one overlay view at a
        // time.
        view  = getLayoutInflater().inflate(R.layout.my_custom_dialog, frameMap, false);
        TextView myalertCenter = (TextView) view.findViewById(R.id.myalertCenter);
        String mystring = getString(R.string.mresponce42);
        myalertCenter.setText(Html.fromHtml("<font color=" + AppSettings.getMainColor() + mystring));
        myalertCenter.setVisibility(View.VISIBLE);

        // The old display hides llDriverMain only when the new taxi info display is off. Otherwise
        // the booking buttons switch to cancel-only and the address block is hidden.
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




        // Read by onNoOrderResponse to decide whether to fetch the cancel reason.
        previousStatus = 1;
        isNotifyDriverArrived = false;
    }

    ImageView ivDriverImage;
    LinearLayout llStatusDisplay;
    private TextView tvStatusDisplay;

    int currentStatus = 0;
    /**
     * Status shown before the current response: 0 none, 1 searching, 3 ride finished.
     * onNoOrderResponse also treats 2 as an order in progress.
     */
    int previousStatus = 0;
    NotificationManager mNotificationManager;
    boolean isNotifyBookComplete = false;
    boolean isNotifyDriverArrived = false;
    private String taxiOnWay = "0";
    private String customerInCar = "0";
    private String bookComplete = "0";
    ItemizedIconOverlay<OverlayItem> customerLocationOverlay, taxiLocationsOverlay, currentLocationOverlay;
    ItemizedIconOverlay<OverlayItem> taxiDrivingToMeOverlay, taxiLocationsOverlay5;
    private Polyline myPath;

    Timer repeatTask;
    boolean refreshCountdown = false;
    DatabaseHandler db;
    View view;

    LinearLayout llDriverMain;
    RelativeLayout rlTimeDisplay;

    private ImageButton btnBookNow;
    private TextView txbButtonText;
    private TextView tvCenter;
    LinearLayout myLayout;

    GeoPoint gPt;

    MapView mMapView = null;
    FrameLayout frameMap;


    private double latitude = 0d;
    private double longitude = 0d;
    /**
     * Built with this activity when the instance is created, not in onCreate.
     */
    private HapticDialog hapticDialog = new HapticDialog(this);
    private boolean driverImageSet;

}
