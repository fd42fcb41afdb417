/*
 * Shows the list of active vehicles and asks the server for it again every 15 seconds while the
 * screen is in the foreground. A main-thread Handler runs runnables that call getActiveVehicles
 * and then post themselves again. onPause and onDestroy clear the flag and drop every pending
 * post, and onResume sets the flag and starts posting again. Each request runs on the AsyncTask
 * thread pool, and its answer comes back through onResponse. The first answer creates the list
 * adapter and later answers refresh it; tapping a row opens the vehicle details screen.
 */
package com.solteno.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.ListView;

import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.itemadapter.ActiveVehicleAdapter;
import com.solteno.requests.GetActiveVehiclesRequest;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.GetActiveVehiclesResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.galdavex.netcab.R;

public class ActivityActiveVehicles extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {
    private static String TAG = "ActivityActiveVehicles";

    private Handler viewUpdateHandler;
    /**
     * Delay in milliseconds between two refreshes, applied each time a runnable posts itself again
     * after a request.
     */
    private int viewUpdateTime = 15_000; // 15 seconds
    /**
     * Every runnable checks this before it requests and reposts, so a callback already queued on
     * the looper ends its chain once the screen is paused.
     */
    private boolean shouldBeRefreshing = true;

    private ListView lvActiveVehicles;
    private ActiveVehicleAdapter activeVehicleAdapter;

    @Override
    protected void onDestroy () {
        super.onDestroy();
        shouldBeRefreshing = false;
        // Passing null removes every callback and message on this handler, so no refresh runs
        // after the screen is gone.
        viewUpdateHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause () {
        super.onPause();
        shouldBeRefreshing = false;
        viewUpdateHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume () {
        super.onResume();

        shouldBeRefreshing = true;
        // The 1 ms delay makes the first refresh come right after resuming; the runnable then
        // posts itself again every viewUpdateTime.
        viewUpdateHandler.postDelayed(new Runnable() {
            @Override
            public void run () {
                if (shouldBeRefreshing) {
                    Log.d(TAG, "refreshing");
                    getActiveVehicles();
                    viewUpdateHandler.postDelayed(this, viewUpdateTime);
                }
            }
        }, 1);
    }

    @Override
    protected void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_admin_active_vehicles);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        lvActiveVehicles = (ListView) findViewById(R.id.lvActiveVehicles);
        // The handler must exist before onResume runs, because onResume posts to it.
        viewUpdateHandler = new Handler();

        // Posts a refresh chain of the same form as the one in onResume, also first running 1 ms
        // later.
        viewUpdateHandler.postDelayed(new Runnable() {
            @Override
            public void run () {
                if (shouldBeRefreshing) {
                    getActiveVehicles();
                    viewUpdateHandler.postDelayed(this, viewUpdateTime);
                }
            }
        }, 1);
    }

    @Override
    public boolean onSupportNavigateUp () {
        finish();
        return super.onSupportNavigateUp();
    }

    private void getActiveVehicles () {
        SendMessageTask send = new SendMessageTask(this, getApplicationContext());
        GetActiveVehiclesRequest req = new GetActiveVehiclesRequest();
        Settings appSettings = Settings.getInstance(getApplicationContext());
        // With no stored e-mail or password nothing is sent, and the list keeps its last contents
        // until the next tick.
        if (appSettings.getEmail() == null || appSettings.getEmail().length() <= 0 || appSettings.getPassword() == null || appSettings.getPassword().length() <= 0) {
            return;
        }

        req.Email = appSettings.getEmail();
        req.Password = appSettings.getPassword();

        send.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, req);
    }

    @Override
    public void onResponse (TaxiMessage msg, TaxiMessageResponse response) {
        if (response instanceof GetActiveVehiclesResponse) {
            // The adapter is built only once, from the first answer, with a click callback that
            // passes the row's vehicle and driver data to the details screen.
            if (activeVehicleAdapter == null) {
                final ActivityActiveVehicles context = this;
                activeVehicleAdapter = new ActiveVehicleAdapter( getApplicationContext(), ((GetActiveVehiclesResponse) response).ActiveVehicleList, (idVehicle, vehicleNumber, driverName, idDriver) -> {
                    Intent intent = new Intent(context, ActivityVehicleDetails.class);
                    intent.putExtra("idVehicle", idVehicle);
                    intent.putExtra("vehicleNumber",vehicleNumber);
                    intent.putExtra("driverName", driverName);
                    intent.putExtra("idDriver", idDriver);
                    ActivityActiveVehicles.this.startActivityForResult(intent, 1);
                });
            }
            // The first answer attaches the adapter, whose items already came from its
            // constructor; later answers only swap the items in.
            if (lvActiveVehicles.getAdapter() == null) {
                lvActiveVehicles.setAdapter(activeVehicleAdapter);
            } else {
                activeVehicleAdapter.updateItems(((GetActiveVehiclesResponse) response).ActiveVehicleList);
            }
        }
    }
}
