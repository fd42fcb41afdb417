/*
 * Shows one driver's shift statistics or active rides as two tabs, and keeps the visible tab
 * current by polling. onCreate reads the vehicle and driver from the intent and binds the views.
 * It also starts a Handler loop that, while shouldBeRefreshing holds, sends the request for the
 * selected tab and reposts itself; onResume starts a like loop, and onPause and onDestroy clear
 * all queued callbacks. Requests go out through SendMessageTask only when Settings holds a
 * non-empty email and password. The answers return to onResponse, which fills either the list
 * adapter or the statistics text views, chosen by response type.
 */
package com.solteno.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.itemadapter.ActiveRidesAdapter;
import com.solteno.requests.GetActiveTargetsByDriverRequest;
import com.solteno.requests.GetDriverShiftStatisticRequest;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.GetActiveTargetsByVehicleResponse;
import com.solteno.responses.GetVehicleShiftStatisticResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.galdavex.netcab.R;

public class ActivityVehicleDetails extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {

    private String TAG = "ActivityVehicleDetails";
    private ScrollView svStatistics;
    private ListView lvActiveRides;
    private Button btnStatistics;
    private Button btnActiveRides;
    private ActiveRidesAdapter activeRidesAdapter;
    private int idVehicle;
    private int idDriver;
    private int vehicleNumber;
    private String driverName;
    private TextView tvTaximeterStartKm;
    private TextView tvTaximeterEndKm;
    private TextView tvTaximeterDifferenceKm;
    private TextView tvTotalDistanceTravelled;
    private TextView tvTotalDistanceTravelledFree;
    private TextView tvTotalDistanceTravelledTaken;
    private TextView tvDoneJobs;
    private TextView tvDispatchedJobs;
    private TextView tvStreetPickups;
    private TextView tvAuctions;
    private TextView tvRefusedJobs;
    private TextView tvCancelledJobs;
    private TextView tvMaxSpeed;
    private TextView tvLateJobs;
    private TextView tvTotalPaid;
    private TextView tvPurchaseOrders;
    private TextView tvTotalPurchaseOrder;
    private TextView tvTotal;
    private TextView tvPricePerKmGps;
    private TextView tvPricePerKmTaximeter;
    private TextView tvVehicleNumber;
    private TextView tvDriverName;
    private Handler viewUpdateHandler;
    /**
     * Gate checked by each queued refresh run. It is cleared in onPause and onDestroy, so a run
     * that still fires stops instead of reposting.
     */
    private boolean shouldBeRefreshing = true;
    /**
     * Delay between refreshes in milliseconds: 15000 ms, so the selected tab is refetched about
     * every 15 seconds.
     */
    private int viewUpdateTime = 15000;
    /**
     * 0 selects statistics and 1 selects active rides. Any other value makes a refresh run send
     * nothing but still repost. It starts at 0, so statistics load first.
     */
    private int selectedTabIndex;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        shouldBeRefreshing = false;
        // Passing null removes every pending callback and message on this handler, so the refresh
        // chain ends even when a run is already queued.
        viewUpdateHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        shouldBeRefreshing = false;
        // Stops polling while the screen is in the background; onResume turns the flag back on and
        // posts a new chain.
        viewUpdateHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before posting, so the first run, 1 ms later, passes its check.
        shouldBeRefreshing = true;
        viewUpdateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shouldBeRefreshing) {
                    Log.d(TAG, "refreshing");
                    switch (selectedTabIndex) {
                        case 0:
                            getStatistics();
                            break;
                        case 1:
                            getActiveRides();
                            break;
                    }

                    // Reposts itself, so each run schedules the next one viewUpdateTime later. The
                    // chain ends only when a run finds shouldBeRefreshing false or the callbacks
                    // are removed.
                    viewUpdateHandler.postDelayed(this, viewUpdateTime);
                }
            }
        }, 1);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_admin_vehicle_details);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read the vehicle and driver from the intent extras
            if (intent.getExtras() != null) {
                // A key missing from the extras leaves the Bundle defaults: 0 for the ints and
                // null for driverName.
                idVehicle = intent.getExtras().getInt("idVehicle");
                vehicleNumber = intent.getExtras().getInt("vehicleNumber");
                driverName = intent.getExtras().getString("driverName");
                idDriver = intent.getExtras().getInt("idDriver");
            }
        }

        lvActiveRides = (ListView) findViewById(R.id.lvActiveRides);
        svStatistics = (ScrollView) findViewById(R.id.svStatistics);
        btnStatistics = (Button) findViewById(R.id.btnStatistics);
        btnActiveRides = (Button) findViewById(R.id.btnActiveRides);

        tvTaximeterStartKm = (TextView) findViewById(R.id.tvTaximeterStartKm);
        tvTaximeterEndKm = (TextView) findViewById(R.id.tvTaximeterEndKm);
        tvTaximeterDifferenceKm = (TextView) findViewById(R.id.tvTaximeterDifferenceKm);
        tvTotalDistanceTravelled = (TextView) findViewById(R.id.tvTotalDistanceTravelled);
        tvTotalDistanceTravelledFree = (TextView) findViewById(R.id.tvTotalDistanceTravelledFree);
        tvTotalDistanceTravelledTaken = (TextView) findViewById(R.id.tvTotalDistanceTravelledTaken);

        tvDoneJobs = (TextView) findViewById(R.id.tvDoneJobs);
        tvDispatchedJobs = (TextView) findViewById(R.id.tvDispatchedJobs);
        tvStreetPickups = (TextView) findViewById(R.id.tvStreetPickups);
        tvAuctions = (TextView) findViewById(R.id.tvAuctions);
        tvRefusedJobs = (TextView) findViewById(R.id.tvRefusedJobs);
        tvCancelledJobs = (TextView) findViewById(R.id.tvCancelledJobs);

        tvMaxSpeed = (TextView) findViewById(R.id.tvMaxSpeed);
        tvLateJobs = (TextView) findViewById(R.id.tvLateJobs);

        tvTotalPaid = (TextView) findViewById(R.id.tvTotalPaid);
        tvPurchaseOrders = (TextView) findViewById(R.id.tvPurchaseOrders);
        tvTotalPurchaseOrder = (TextView) findViewById(R.id.tvTotalPurchaseOrder);
        tvTotal = (TextView) findViewById(R.id.tvTotal);

        tvPricePerKmGps = (TextView) findViewById(R.id.tvPricePerKmGps);
        tvPricePerKmTaximeter = (TextView) findViewById(R.id.tvPricePerKmTaximeter);

        tvVehicleNumber = (TextView) findViewById(R.id.tvVehicleNumber);
        tvDriverName = (TextView) findViewById(R.id.tvDriverName);

        // Must be created here: onResume, onPause and onDestroy all dereference it, and all of
        // them run after onCreate.
        viewUpdateHandler = new Handler();
        // First run comes 1 ms after creation, then one every viewUpdateTime, with the same tab
        // switch as the loop posted in onResume.
        viewUpdateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shouldBeRefreshing) {

                    switch (selectedTabIndex) {
                        case 0:
                            getStatistics();
                            break;
                        case 1:
                            getActiveRides();
                            break;
                    }
                    viewUpdateHandler.postDelayed(this, viewUpdateTime);
                }
            }
        }, 1);

        // Switches to the list and fetches at once, rather than waiting up to 15 s for the next
        // poll to pick up the new index.
        btnActiveRides.setOnClickListener(v -> {
            selectedTabIndex = 1;
            lvActiveRides.setVisibility(View.VISIBLE);
            svStatistics.setVisibility(View.GONE);
            getActiveRides();
        });

        // Same as the rides button but for the statistics tab; the index change also steers every
        // later poll.
        btnStatistics.setOnClickListener(v -> {
            selectedTabIndex = 0;
            lvActiveRides.setVisibility(View.GONE);
            svStatistics.setVisibility(View.VISIBLE);
            getStatistics();
        });

        // Shows the number in decimal, e.g. 0 when the extra was absent.
        tvVehicleNumber.setText(String.valueOf(vehicleNumber));
        tvDriverName.setText(driverName);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes this screen before the default up handling runs.
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Asks for the active rides of idDriver. The answer arrives in onResponse.
     */
    private void getActiveRides() {
        SendMessageTask task = new SendMessageTask(this, getApplicationContext());

        GetActiveTargetsByDriverRequest getActiveTargetsByVehicle = new GetActiveTargetsByDriverRequest();

        Settings settings = Settings.getInstance(getApplicationContext());

        // Without a stored, non-empty email and password, nothing is sent and the list keeps its
        // last content.
        if (settings.getEmail() != null && settings.getEmail().length() > 0 &&
                settings.getPassword() != null && settings.getPassword().length() > 0) {
            getActiveTargetsByVehicle.IdDriver = idDriver;

            // THREAD_POOL_EXECUTOR runs this request alongside other tasks instead of waiting in
            // the serial AsyncTask queue.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActiveTargetsByVehicle);
        }
    }

    /**
     * Asks for the shift statistics of idDriver, with the same stored-credential check as
     * getActiveRides.
     */
    private void getStatistics() {
        SendMessageTask task = new SendMessageTask(this, getApplicationContext());

        GetDriverShiftStatisticRequest getVehicleShiftStatistic = new GetDriverShiftStatisticRequest();

        Settings settings = Settings.getInstance(getApplicationContext());

        if (settings.getEmail() != null && settings.getEmail().length() > 0 &&
                settings.getPassword() != null && settings.getPassword().length() > 0) {
            getVehicleShiftStatistic.IdDriver = idDriver;

            // Each poll builds a new task; its result reaches onResponse through the listener
            // passed as this.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getVehicleShiftStatistic);
        }
    }

    @Override
    public void onResponse(TaxiMessage taxiMessage, TaxiMessageResponse response) {
        // Dispatches on the runtime type of the response; any other type changes nothing on
        // screen.
        if (response instanceof GetActiveTargetsByVehicleResponse) {
            // The adapter is built once, from the first list received.
            if (activeRidesAdapter == null) {
                activeRidesAdapter = new ActiveRidesAdapter(
                        this, ((GetActiveTargetsByVehicleResponse) response).ActiveRideList);
            }

            // The first response attaches the adapter. Later responses replace its items through
            // updateItems instead of creating a new adapter.
            if (lvActiveRides.getAdapter() == null) {
                lvActiveRides.setAdapter(activeRidesAdapter);
            } else {
                activeRidesAdapter.updateItems(((GetActiveTargetsByVehicleResponse) response).ActiveRideList);
            }
        } else if (response instanceof GetVehicleShiftStatisticResponse) {
            GetVehicleShiftStatisticResponse vehicleShiftStatisticResponse =
                    (GetVehicleShiftStatisticResponse) response;

            // The text views are written only when the statistics container was found in the
            // layout.
            if (svStatistics != null) {
                tvTaximeterStartKm.setText(String.valueOf(vehicleShiftStatisticResponse.TaximeterStartKm));
                tvTaximeterEndKm.setText(String.valueOf(vehicleShiftStatisticResponse.TaximeterEndKm));
                // Difference is end minus start, e.g. 1350 - 1200 = 150.
                tvTaximeterDifferenceKm.setText(String.valueOf(vehicleShiftStatisticResponse.TaximeterEndKm - vehicleShiftStatisticResponse.TaximeterStartKm));
                tvTotalDistanceTravelled.setText(String.valueOf(vehicleShiftStatisticResponse.TotalDistanceTravelled));
                // Free distance is total minus taken, e.g. 80 - 50 = 30.
                tvTotalDistanceTravelledFree.setText(String.valueOf(vehicleShiftStatisticResponse.TotalDistanceTravelled - vehicleShiftStatisticResponse.TakenDistanceTravelled));
                tvTotalDistanceTravelledTaken.setText(String.valueOf(vehicleShiftStatisticResponse.TakenDistanceTravelled));

                tvDoneJobs.setText(String.valueOf(vehicleShiftStatisticResponse.DoneJobsCount));
                tvDispatchedJobs.setText(String.valueOf(vehicleShiftStatisticResponse.DispatchedJobsCount));
                tvStreetPickups.setText(String.valueOf(vehicleShiftStatisticResponse.StreetPickupCount));
                tvAuctions.setText(String.valueOf(vehicleShiftStatisticResponse.AuctionCount));
                tvRefusedJobs.setText(String.valueOf(vehicleShiftStatisticResponse.RefusedJobCount));
                tvCancelledJobs.setText(String.valueOf(vehicleShiftStatisticResponse.CancelledJobCount));

                tvMaxSpeed.setText(String.valueOf(vehicleShiftStatisticResponse.MaxSpeed));
                tvLateJobs.setText(String.valueOf(vehicleShiftStatisticResponse.LateJobsCount));

                tvTotalPaid.setText(String.valueOf(vehicleShiftStatisticResponse.TotalPaid));
                tvPurchaseOrders.setText(String.valueOf(vehicleShiftStatisticResponse.PurchaseOrderCount));
                tvTotalPurchaseOrder.setText(String.valueOf(vehicleShiftStatisticResponse.TotalPurchaseOrder));
                // Total is paid plus purchase orders, e.g. 120 + 30 = 150. The two per-km values
                // below divide this same sum.
                tvTotal.setText(String.valueOf(vehicleShiftStatisticResponse.TotalPaid + vehicleShiftStatisticResponse.TotalPurchaseOrder));

                // Divides that total by the taken GPS distance, e.g. 150 / 50 = 3, and by the taximeter
                // difference, e.g. 150 / 150 = 1; no distance yet (a shift just started) shows 0.
                tvPricePerKmGps.setText(String.valueOf(vehicleShiftStatisticResponse.TakenDistanceTravelled == 0 ? 0.0 : (vehicleShiftStatisticResponse.TotalPaid + vehicleShiftStatisticResponse.TotalPurchaseOrder) / vehicleShiftStatisticResponse.TakenDistanceTravelled));
                // The guard compares end with start, since equal readings give a zero difference
                // to divide by.
                tvPricePerKmTaximeter.setText(String.valueOf(vehicleShiftStatisticResponse.TaximeterEndKm == vehicleShiftStatisticResponse.TaximeterStartKm ? 0.0 : (vehicleShiftStatisticResponse.TotalPaid + vehicleShiftStatisticResponse.TotalPurchaseOrder) / (vehicleShiftStatisticResponse.TaximeterEndKm - vehicleShiftStatisticResponse.TaximeterStartKm)));
            }
        }
    }
}
