/*
 * Rating screen for a finished ride. It reads ride and driver details from the launching intent's
 * extras, shows the unit and driver, and sends the star rating and note to the server when the
 * user confirms. The confirm handler queues the request and returns to MainActivity at once, and
 * onResponse is empty, so the server's answer is never used. returnToMainActivity clears
 * MainActivity.alertOnRateRide, hands back the location received at launch and finishes with
 * RESULT_OK. A second button opens a configured review URL and is hidden when a resource flag is
 * off.
 */
package com.solteno.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.solteno.MainActivity;
import com.solteno.SendMessageTask;
import com.solteno.model.Model;
import com.solteno.requests.RateDriverRideCustomerAppRequest;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.TaxiMessageResponse;
import com.galdavex.netcab.R;

@SuppressWarnings("ALL")
public class RateRideActivity extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener{

    private EditText etNote;
    String DeviceId;
    int idTarget;
    double lat;
    double lon;
    boolean loginActive;
    String forcedConnectionUrl;
    String DriverName;
    TextView tvDriverName;
    private RatingBar ratingBarRide;
    float rating;
    String unitId;
    String driver;
    String note;

    @SuppressLint("ResourceType") @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_custom_dialog_rate_ride);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        Intent i = getIntent();
        // getExtras() is used without a null check, so the activity must be started with an extras
        // bundle. Missing keys yield null strings, 0 or false.
        DeviceId = i.getExtras().getString("DeviceId");
        idTarget = i.getExtras().getInt("IdTarget");
        lat = i.getExtras().getDouble("latitude");
        lon = i.getExtras().getDouble("longitude");
        loginActive = i.getExtras().getBoolean("loginactive");
        forcedConnectionUrl = i.getExtras().getString("forcedConnectionUrl");
        DriverName = i.getExtras().getString("DriverName");
        unitId = i.getExtras().getString("UnitId");

        etNote = findViewById(R.id.etNote);
        ratingBarRide = findViewById(R.id.ratingBarRide);
        tvDriverName = findViewById(R.id.tvDriverName);

        // For unitId "12" and DriverName "X" this shows "12 - X". A missing extra is printed as
        // "null".
        driver = "" + unitId + " - " + DriverName;

        tvDriverName.setText(driver);
        ratingBarRide.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
        });

        Button btnConfirmRateRide = findViewById(R.id.btnConfirmRateRide);
        btnConfirmRateRide.setOnClickListener(view -> {
            try {

                // The rating and note are read at click time from the widgets.
                rating = ratingBarRide.getRating();
                note = etNote.getText().toString();

                // The forcedConnectionUrl from the launch extras is passed into the task along
                // with this activity as context and listener.
                SendMessageTask sTask = new SendMessageTask(this, this, forcedConnectionUrl, false);
                RateDriverRideCustomerAppRequest rateCustomerAppRequest = new RateDriverRideCustomerAppRequest();
                rateCustomerAppRequest.setIdTarget(idTarget);
                rateCustomerAppRequest.setImei(DeviceId);
                rateCustomerAppRequest.setNote(note);
                rateCustomerAppRequest.setRating(rating);
                sTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rateCustomerAppRequest);

                // Runs right after the request is queued, so the screen closes whether or not the
                // rating reaches the server.
                returnToMainActivity();

            } catch (Exception e) {
                // Any exception while building or starting the request still leads back to
                // MainActivity.
                returnToMainActivity();
            }

        });

        Button btnShareTA = findViewById(R.id.btnShareTA);
        // INVISIBLE keeps the button's space in the layout while hiding it.
        if (!getResources().getBoolean(R.bool.enable_share_ta))
            btnShareTA.setVisibility(View.INVISIBLE);
        btnShareTA.setOnClickListener(view -> {
            String url = getResources().getString(R.string.trip_advisor_url);
            Intent i1 = new Intent(Intent.ACTION_VIEW);
            i1.setData(Uri.parse(url));
            startActivity(i1);
        });

        // Clears the estimated price shared through Model each time this screen is created.
        Model.estimatedPrice = "";
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onResponse(TaxiMessage pRequest, TaxiMessageResponse pResponse) {
    }

    private void returnToMainActivity() {
        // Cleared before returning, so the static flag already reads false when MainActivity
        // resumes.
        MainActivity.alertOnRateRide = false;
        Intent returnIntent = new Intent(RateRideActivity.this, MainActivity.class);
        returnIntent.putExtra("completetomain", true);
        returnIntent.putExtra("enableLoginLogout", false);
        returnIntent.putExtra("latitude", lat);
        returnIntent.putExtra("longitude", lon);
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The intent is only handed to setResult, so its extras reach the caller through
        // onActivityResult if this activity was started for a result.
        setResult(RESULT_OK, returnIntent);

        finish();
    }
}
