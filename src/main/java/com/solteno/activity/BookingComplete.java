/*
 * Confirms a completed booking and sends the user back to the map. onCreate reads the customer
 * position and login flag from the intent, and shows or hides the share buttons by resource flags.
 * It also schedules onBookCompleteClick to run after 10 seconds unless the booking is already
 * closed. A share button cancels that timer and opens a share page in the browser.
 * onBookCompleteClick stores the position in Settings, records the booking status in the database,
 * sets a result intent and finishes; the static bookingClosed flag is shared across instances.
 */
package com.solteno.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.solteno.Booking;
import com.solteno.DatabaseHandler;
import com.solteno.MainActivity;
import com.solteno.Settings;
import com.solteno.model.Model;
import com.galdavex.netcab.R;

import java.net.URLEncoder;

public class BookingComplete extends Activity {
    /**
     * Static, so every instance shares it. onBookCompleteClick sets it true and each onCreate sets
     * it false; while true, a late timer run does nothing.
     */
    private static boolean bookingClosed = false;
    private Handler handler;
    private Runnable runnable;
    private double customerLat;
    private double customerLon;
    private String customerPosition;
    private boolean loginBool;

    @Override
    protected void onResume() {
        super.onResume();
        // Creates a timer only when the handler is null. onCreate always sets one, so on a
        // normal start this posts nothing.
        if (handler == null) {
            handler = new Handler();
            runnable = () -> {
                if (!bookingClosed) {
                    onBookCompleteClick(null);
                }
            };
            handler.postDelayed(runnable, 10 * 1000);
        }
    }

    @Override
    protected void onDestroy() {
        Model.saveModelState(getApplicationContext());
        // Drops the pending auto-complete so it cannot fire after the activity is gone.
        cancelHandler();
        super.onDestroy();
    }

    /**
     * Initializes the booking dialog and timer.
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        setContentView(R.layout.activity_book_complete);

        Intent intent = getIntent();
        bookingClosed = false;
        // Expects the starting intent to carry extras. An absent latitude or longitude reads as
        // 0.0 and an absent loginactive as false.
        customerLat = intent.getExtras().getDouble("latitude");
        customerLon = intent.getExtras().getDouble("longitude");
        customerPosition = intent.getExtras().getString("location");
        loginBool = intent.getExtras().getBoolean("loginactive");

        MainActivity.mapHasMoved = true;
        ImageButton btnShareFB = (ImageButton) findViewById(R.id.btnShareFB);
        ImageButton btnShareGP = (ImageButton) findViewById(R.id.btnShareGP);
        ImageButton btnShareTW = (ImageButton) findViewById(R.id.btnShareTW);
        ImageButton btnShareTA = (ImageButton) findViewById(R.id.btnShareTA);

        // A value of exactly "false" hides all four buttons with INVISIBLE, which keeps their
        // space. Otherwise each button is removed with GONE only when its own bool resource is
        // false.
        if (getString(R.string.enable_sharing).equals("false")) {
            btnShareFB.setVisibility(View.INVISIBLE);
            btnShareGP.setVisibility(View.INVISIBLE);
            btnShareTW.setVisibility(View.INVISIBLE);
            btnShareTA.setVisibility(View.INVISIBLE);
        } else {
            if (!getResources().getBoolean(R.bool.enable_share_fb)) {
                btnShareFB.setVisibility(View.GONE);
            }

            if (!getResources().getBoolean(R.bool.enable_share_gp)) {
                btnShareGP.setVisibility(View.GONE);
            }

            if (!getResources().getBoolean(R.bool.enable_share_tw)) {
                btnShareTW.setVisibility(View.GONE);
            }
            if (!getResources().getBoolean(R.bool.enable_share_ta)) {
                btnShareTA.setVisibility(View.GONE);
            }
        }

        btnShareFB.setOnClickListener(v -> {

            // Cancels the auto-complete so it does not fire while the browser is open. On return,
            // onResume posts nothing because the handler is already set, so the user finishes with
            // the button.
            cancelHandler();

            String url = "http://www.facebook.com/sharer/sharer.php?u=" + getString(R.string.share_url) +
                    "&title=" +
                    urlEncode(getString(R.string.share_name));

            openUrlInBrowser(url);

        });

        btnShareGP.setOnClickListener(v -> {

            cancelHandler();

            String url = "https://plus.google.com/share?url=" + getString(R.string.share_url);

            openUrlInBrowser(url);

        });

        btnShareTW.setOnClickListener(v -> {
            cancelHandler();

            String shareUrl = getString(R.string.share_url);
            String url = "http://twitter.com/intent/tweet?status=" + urlEncode(getString(R.string.share_name)) + "+" + shareUrl;

            openUrlInBrowser(url);

        });

        btnShareTA.setOnClickListener(v -> {

            cancelHandler();

            String url = getResources().getString(R.string.trip_advisor_url);

            openUrlInBrowser(url);

        });

        handler = new Handler();
        runnable = () -> {
            if (!bookingClosed) {
                onBookCompleteClick(null);
            }
        };
        // 10 * 1000 ms = 10 s. After that the booking completes on its own unless a share button
        // cancelled it.
        handler.postDelayed(runnable, 10 * 1000);
    }

    private void cancelHandler() {
        if (handler != null && runnable != null) {
            // Removes this runnable only if it is still queued; a run that has already happened is
            // unaffected.
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Opens the given URL in a external browser.
     *
     * @param url Url to open.
     */
    private void openUrlInBrowser(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    /**
     * UTF-8 encodes the given String.
     *
     * @param str String to encode.
     * @return Encoded String.
     */
    private String urlEncode(String str) {
        String encoded = str;

        try {
            // On any exception the input is returned unchanged and goes into the URL as it is.
            encoded = URLEncoder.encode(str, "UTF-8");
        } catch (Exception ignore) {

        }

        return encoded;
    }

    /**
     * If user clicks ok button he is forwarded back to map with his position already set.
     *
     * @param v The active button.
     */
    public void onBookCompleteClick(View v) {

        Settings settings = Settings.getInstance(this);
        // Coordinates are stored as strings, e.g. 45.5 becomes "45.5".
        settings.setLat(Double.toString(customerLat));
        settings.setLon(Double.toString(customerLon));
        Log.d("Booked", "Complete lat: " + customerLat + " lon: " + customerLon);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("completetomain", true);
        intent.putExtra("enableLoginLogout", false);
        intent.putExtra("latitude", customerLat);
        intent.putExtra("longitude", customerLon);
        intent.putExtra("location", customerPosition);
        intent.putExtra("loginactive", loginBool);
        intent.putExtra("bookComplete", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Saves booking status to DB.
        DatabaseHandler db = new DatabaseHandler(this);
        // Records the stored email and password together with the status "true".
        db.addStatus(new Booking(settings.getEmail(), settings.getPassword(), "true"));
        // Set before finish, so a timer run still queued does nothing.
        bookingClosed = true;
        setResult(Activity.RESULT_OK, intent);
        finish();

    }

    /**
     * Moves the task to the background when the hardware back key is pressed.
     *
     * @see android.app.Activity#onKeyDown(int, KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back sends the whole task to the background instead of finishing, so this screen
            // stays open. Returning true consumes the key.
            moveTaskToBack(false);
            return true;
        } else
            return super.onKeyDown(keyCode, event);

    }

}
