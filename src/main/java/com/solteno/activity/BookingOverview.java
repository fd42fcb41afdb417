/*
 * Builds one order from intent extras and the form and sends it. onCreate reads pickup,
 * destination, unit and timing extras, fills the views, computes an optional price and adds
 * category check boxes; onConfirmClick chooses the sign-in mode, assembles an AddTarget and sends
 * it through SendMessageTask with the button disabled; onResponse re-enables the button and either
 * stores the accepted target and hands over to BookingComplete or shows a dialog. When a login is
 * needed, onConfirmClick starts ActivityLogin and onActivityResult calls it again after success.
 * The check box lists are filled once in onCreate and later read by index in setCategories.
 */
package com.solteno.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solteno.Globals;
import com.solteno.MainActivity;
import com.solteno.SendMessageTask;
import com.solteno.Settings;
import com.solteno.dialogs.HapticDialog;
import com.solteno.model.AddTarget;
import com.solteno.model.Model;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.AddTargetResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.solteno.util.AndroidId;
import com.galdavex.netcab.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Shows the order made on the map (pickup, destination, people, remark, time for a later ride,
 * estimated price) and sends it as an AddTarget when confirmed. An accepted order goes on to
 * BookingComplete, whose result is forwarded to MainActivity (Globals.REQUEST_BOOK).
 */
public class BookingOverview extends ActivityConnected implements SendMessageTask.OnTaxiServiceResponseListener {

    /**
     * Used only for the error dialog at the end of onResponse.
     */
    HapticDialog hapticDialog = new HapticDialog(this);

    private LinearLayout llBookingOverviewLayout;
    private EditText etNumberOfPeople;
    private EditText etRemark;
    private DatePicker dpBookAtDate;
    private TimePicker tpBookAtTime;
    private Button btnConfirmBooking;
    /**
     * List order matches the order of MainActivity's category lists; box i stands for category i +
     * 1.
     */
    private List<CheckBox> driverCategoryBoxes = new ArrayList<>();
    private List<CheckBox> vehicleCategoryBoxes = new ArrayList<>();

    private String location;
    private double latitude;
    private double longitude;
    private String destinationAddress;
    private double destinationLatitude;
    private double destinationLongitude;
    private String unitId;
    /**
     * False means a preorder whose time comes from the date and time pickers.
     */
    private boolean bookingNow;
    /**
     * Null unless MainActivity passed a company tariff and a destination is set.
     */
    private String estimatedPrice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_booking_overview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        llBookingOverviewLayout = (LinearLayout) findViewById(R.id.llBookingOverviewLayout);
        // The listener runs on every layout pass of the view tree, not only once.
        llBookingOverviewLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> hideSystemUIWithDelay());

        Intent intent = getIntent();
        // MainActivity sends the pickup text as Globals.EXTRA_LOCATION; it goes on as "location".
        location = intent.getStringExtra(Globals.EXTRA_LOCATION);
        // A missing coordinate extra reads as 0.
        latitude = intent.getDoubleExtra("latitude", 0);
        longitude = intent.getDoubleExtra("longitude", 0);
        destinationAddress = intent.getStringExtra("destinationAddress");
        destinationLatitude = intent.getDoubleExtra("destinationLatitude", 0);
        destinationLongitude = intent.getDoubleExtra("destinationLongitude", 0);
        unitId = intent.getStringExtra("unitId");
        // When the extra is absent the order counts as booking now.
        bookingNow = intent.getBooleanExtra("bookingNow", true);

        ((TextView) findViewById(R.id.tvPickup)).setText(location);
        // No destination is 0.0, as MainActivity keeps it until one is picked.
        if (destinationLatitude != 0 && destinationAddress != null) {
            ((TextView) findViewById(R.id.tvDestination)).setText(destinationAddress);
            findViewById(R.id.llDestination).setVisibility(View.VISIBLE);
        }

        etNumberOfPeople = (EditText) findViewById(R.id.etNumberOfPeople);
        etRemark = (EditText) findViewById(R.id.etRemark);
        dpBookAtDate = (DatePicker) findViewById(R.id.dpBookAtDate);
        tpBookAtTime = (TimePicker) findViewById(R.id.tpBookAtTime);
        // Follows the device's 12 or 24 hour setting so the picker matches the clock the user
        // sees.
        tpBookAtTime.setIs24HourView(DateFormat.is24HourFormat(this));
        btnConfirmBooking = (Button) findViewById(R.id.btnConfirmBooking);

        if (!bookingNow) {
            // A later ride starts from today's date and the current time.
            Calendar now = Calendar.getInstance();
            // Calendar months start at 0, as DatePicker months do, so the value passes through
            // unchanged.
            dpBookAtDate.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
            findViewById(R.id.llBookAtTime).setVisibility(View.VISIBLE);
        }

        // The company tariff comes only in Ekstra mode. The distance is the straight line from
        // pickup to destination, so the price is an estimate.
        if (intent.hasExtra("companyTariffPriceKm") && destinationLatitude != 0) {
            // distanceBetween writes the distance in metres into the first element of this array.
            float[] distance = new float[1];
            Location.distanceBetween(latitude, longitude, destinationLatitude, destinationLongitude, distance);
            // With a start fee of 3.0, a price per km of 1.5 and 4200 m between points, the price
            // is 3.0 + 1.5 * 4200 / 1000 = 9.3.
            double price = intent.getDoubleExtra("companyTariffStartFee", 0)
                    + intent.getDoubleExtra("companyTariffPriceKm", 0) * distance[0] / 1000;
            // Locale.UK keeps a dot as decimal separator whatever the device locale, so 9.3
            // becomes the currency text followed by "9.30".
            estimatedPrice = String.format(Locale.UK, getString(R.string.default_currency) + "%.2f", price);
            ((TextView) findViewById(R.id.tvEstimatedPrice)).setText(estimatedPrice);
            findViewById(R.id.llEstimatedPrice).setVisibility(View.VISIBLE);
        }

        // Driver boxes are added before vehicle boxes, and both go into the same llCategories
        // layout.
        addCategoryBoxes(MainActivity.driverCategories, driverCategoryBoxes);
        addCategoryBoxes(MainActivity.vehicleCategories, vehicleCategoryBoxes);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The screen closes without setting a result.
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * One check box per category. AddTarget has setters for 20 categories of each kind, so at
     * most 20 are shown.
     */
    private void addCategoryBoxes(List<String> categories, List<CheckBox> boxes) {
        // A null list adds no boxes, so setCategories later loops zero times for it.
        if (categories == null) {
            return;
        }
        LinearLayout llCategories = (LinearLayout) findViewById(R.id.llCategories);
        // With 25 categories only the first 20 get boxes; the rest cannot be chosen.
        for (int i = 0; i < categories.size() && i < 20; i++) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(categories.get(i));
            llCategories.addView(checkBox);
            boxes.add(checkBox);
        }
    }

    /**
     * Box i sets category i + 1 through setType1..setType20 or setTypeVehicle1..setTypeVehicle20.
     */
    private void setCategories(AddTarget addTarget, String setterName, List<CheckBox> boxes) throws Exception {
        for (int i = 0; i < boxes.size(); i++) {
            // The third driver box calls setType3 with its checked state; a setter missing for an
            // index throws, which onConfirmClick catches, and the order is still sent with the
            // categories set so far.
            AddTarget.class.getMethod(setterName + (i + 1), boolean.class).invoke(addTarget, boxes.get(i).isChecked());
        }
    }

    /**
     * When the confirm button is pressed.
     *
     * @param v The active view.
     */
    public void onConfirmClick(View v) {
        Settings settings = Settings.getInstance(this);
        AddTarget addTarget = new AddTarget(getApplicationContext());

        // Each order sets its own type, anonymous or not.
        if (settings.getLoginActive()) {
            // A signed-in user's order carries the stored email and password from Settings.
            addTarget.setEnableAnonymousOrders(false)
                    .setEmail(settings.getEmail())
                    .setPassword(settings.getPassword());
        } else if (getString(R.string.enable_anonymous_orders).equals("true")) {
            // Anonymous orders are allowed only when the string resource reads exactly "true"; the
            // device is then identified by its Android id.
            addTarget.setEnableAnonymousOrders(true)
                    .setImei(new AndroidId(this).getAndroidId());
        } else {
            // The order is sent once the login comes back with RESULT_OK (onActivityResult).
            startActivityForResult(new Intent(this, ActivityLogin.class), Globals.REQUEST_LOGIN);
            return;
        }

        // Booking now sends the current time.
        Date bookAtTime = new Date();
        if (!bookingNow) {
            Calendar calendar = Calendar.getInstance();
            // Seconds are set to 0; hour and minute come from the time picker.
            calendar.set(dpBookAtDate.getYear(), dpBookAtDate.getMonth(), dpBookAtDate.getDayOfMonth(),
                    tpBookAtTime.getCurrentHour(), tpBookAtTime.getCurrentMinute(), 0);
            bookAtTime = calendar.getTime();
        }

        // An empty people field sends 1; otherwise the typed text is parsed as an integer.
        addTarget.setAddress(location)
                .setLat(latitude)
                .setLon(longitude)
                .setDestinationAddress(destinationAddress)
                .setDestinationLat(destinationLatitude)
                .setDestinationLon(destinationLongitude)
                .setNumberOfPeople(etNumberOfPeople.getText().length() > 0 ? Integer.parseInt(etNumberOfPeople.getText().toString()) : 1)
                .setRemark(etRemark.getText().toString())
                .setBookAtTime(bookAtTime)
                .setPreorder(!bookingNow);
        addTarget.setUnitId(unitId);

        try {
            setCategories(addTarget, "setType", driverCategoryBoxes);
            setCategories(addTarget, "setTypeVehicle", vehicleCategoryBoxes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Disabled until the reply, so a second tap does not send the order twice.
        btnConfirmBooking.setEnabled(false);
        // The reply comes back to this activity through onResponse.
        new SendMessageTask(this, getApplicationContext()).execute(addTarget);
        // Shown over the layout until onResponse hides it.
        loadingDialog.showLoading("", llBookingOverviewLayout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Requires the login flag as well, so a login that returns RESULT_OK without signing in
        // sends nothing; the null view is never read by onConfirmClick.
        if (requestCode == Globals.REQUEST_LOGIN && resultCode == RESULT_OK && Settings.getInstance(this).getLoginActive()) {
            onConfirmClick(null);
        }
    }

    @Override
    public void onResponse(TaxiMessage taxiMessage, TaxiMessageResponse response) {

        // Done before any branch, so both the success and the error path leave the loading view
        // hidden and the button usable.
        loadingDialog.hideLoading();
        btnConfirmBooking.setEnabled(true);

        // Accepted only when both the reply code and the target status are 0.
        if (response instanceof AddTargetResponse && response.getResponse() == 0
                && ((AddTargetResponse) response).getTargetStatus() == 0) {
            Settings settings = Settings.getInstance(this);
            // The new target's id is kept in MainActivity's static field for later screens.
            MainActivity.idTarget = ((AddTargetResponse) response).getIdTarget();
            settings.setDestinationLat(String.valueOf(destinationLatitude));
            settings.setDestinationLon(String.valueOf(destinationLongitude));
            // A null estimate leaves Model.estimatedPrice unchanged.
            if (estimatedPrice != null) {
                Model.estimatedPrice = estimatedPrice;
            }

            // BookingComplete answers MainActivity in place of this screen.
            Intent intent = new Intent(this, BookingComplete.class);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            intent.putExtra("location", location);
            intent.putExtra("loginactive", settings.getLoginActive());
            // With this flag BookingComplete's result is delivered to the activity that started
            // this screen, so this screen must finish right after.
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
            return;
        }

        String message;
        // Code 1 is shown as a connectivity error; code 0 here means the reply came but the order
        // was not accepted; any other code gets the general error text.
        if (response.getResponse() == 1) {
            message = getResources().getString(R.string.dialog_connectivity_error);
        } else if (response.getResponse() == 0) {
            // The server refused the order, e.g. because one is already running.
            message = getResources().getString(R.string.booking_refused);
        } else {
            message = getResources().getString(R.string.dialog_error_message);
        }
        // The dialog has only a Close button and its callback does nothing, so the user stays on
        // this screen to try again.
        hapticDialog.showHapticDialog(getResources().getString(R.string.dialog_title), message,
                HapticDialog.HapticDialogButtonType.Close, (response1, dialogType, object) -> {

                }, HapticDialog.HapticDialogType.DoNothing);
    }
}
