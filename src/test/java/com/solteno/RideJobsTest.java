/*
 * Covers what happens around a ride: paying and rating it, storing a card, the order history,
 * phone calls, and ordering a taxi picked on the map. Each test starts signed in on MainActivity,
 * with polling every 1000 and the map's address shown. A ride is driven on the server with assign,
 * pickup and finish; the app then opens ActivityPayment, and paying opens RateRideActivity.
 * finishedRide sends an order straight through SendMessageTaskTest.send and finishes it, for
 * screens opened with an explicit IdTarget. Results are read on screen, from the server's order
 * log and unit data, from CreditCardModel, and from host.outside, which lists the intents the app
 * sent out, in order.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.braintreepayments.cardform.view.CardForm;
import com.galdavex.netcab.R;
import com.solteno.activity.ActivityChangeCreditCard;
import com.solteno.activity.ActivityOrderHistory;
import com.solteno.activity.ActivityPayment;
import com.solteno.activity.BookingOverview;
import com.solteno.activity.RateRideActivity;
import com.solteno.model.AddTarget;
import com.solteno.model.CreditCardModel;
import com.solteno.requests.GetInformationAboutUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.function.BooleanSupplier;

import netcab.server.DispatchServer;

/** Around a ride: pay and rate after it, the payment card, the order history, calls, ordering a chosen taxi. */
@RunWith(RobolectricTestRunner.class)
public class RideJobsTest {

    private final AppHost host = new AppHost();
    /**
     * The map activity opened before each test; helpers read its views and strings, and later
     * screens return to it.
     */
    private MainActivity main;

    @Before
    public void signedInOnTheMap() {
        AppHost.prepareDevice();
        AppHost.storeAccount("marko@example.com", "secret1");
        // host.start returns a plain Activity, hence the cast to reach repeatInterval.
        main = (MainActivity) host.start(MainActivity.class);
        // the order polling is a Timer in real time: a short period keeps the rides short
        main.repeatInterval = 1000;
        host.press(main.getString(R.string.done));
        // Waits until tvCenter shows a real address, so the map is ready to book from.
        until(this::addressShown);
    }

    @After
    public void leave() {
        host.close();
    }

    @Test
    public void afterTheRideThePaymentShowsTheFareAndPayingInCashOpensTheRatingThatTheServerCounts() {
        ride(bookNow(), "102");
        host.waitFor(ActivityPayment.class, 15);
        // With no destination the total is only the start fee, 150.
        until(() -> text(R.id.tvTotalRidePrice).equals("€150.00"));
        host.click(R.id.btnPay);
        host.waitFor(RateRideActivity.class, 5);
        assertEquals("102 - Dragan Ilić", text(R.id.tvDriverName));
        // The rating bar takes its stars as typed text.
        host.type(R.id.ratingBarRide, "4");
        host.type(R.id.etNote, "Fine ride");
        host.click(R.id.btnConfirmRateRide);
        host.waitFor(MainActivity.class, 5);
        // The server keeps the mean of all ratings: (4.2 + 4) / 2 = 4.1.
        until(() -> averageRating("102") == 4.1);   // 4.2 from one rating before, then 4
        // The log records the stars as a decimal and the note in quotes.
        assertTrue(DispatchServer.orders(), DispatchServer.orders().contains("unit 102, rated 4.0 stars \"Fine ride\""));
    }

    @Test
    public void aPaymentOrRatingLeftUndoneStillComesAfterTheNextRideWithItsDriver() {
        ride(bookNow(), "104");
        host.waitFor(ActivityPayment.class, 15);
        // Leaves payment for the first ride undone.
        host.back();
        until(this::addressShown);   // the map's address again
        ride(orderOn("101"), "101");
        host.waitFor(ActivityPayment.class, 15);
        until(() -> host.view(R.id.btnPay).isEnabled());   // once the total is in
        host.click(R.id.btnPay);
        host.waitFor(RateRideActivity.class, 5);
        // After the second ride, payment and rating refer to that ride's driver, 101, even though
        // the 104 ride was left unpaid.
        assertEquals("101 - Nikola Stanković", text(R.id.tvDriverName));   // not the driver of the first ride
        // Leaves the rating undone this time; the third ride must still bring up payment.
        host.back();
        ride(orderOn("103"), "103");
        host.waitFor(ActivityPayment.class, 15);
    }

    @Test
    public void backWhileTheRatingNoticeIsOnOnlyHidesIt() {
        // Set directly as the static flag, without opening the payment or rating screen.
        MainActivity.alertOnRateRide = true;   // as opening the payment or the rating leaves it
        host.back();
        assertFalse(MainActivity.alertOnRateRide);
        // Back only clears the flag: the map stays open and shows no exit message.
        assertFalse(main.isFinishing());
        assertFalse(host.texts(), host.texts().contains(main.getString(R.string.closemsg)));
    }

    @Test
    public void thePaymentTotalIsTheFareOfTheRideBesideTheTariff() {
        // a ride of 1 km: 150 start fee and 70 per km
        int id = finishedRide(AppHost.LAT + Math.toDegrees(1000.0 / 6371000), "");
        host.start(new Intent(main, ActivityPayment.class).putExtra("IdTarget", id));
        until(() -> text(R.id.tvTotalRidePrice).equals("€220.00"));
        // The waiting-time price is displayed but does not enter this ride's total.
        assertEquals("€150.00 €70.00 €600.00", text(R.id.tvStartRidePrice) + " " + text(R.id.tvKilometerPrice) + " " + text(R.id.tvWaitTimePrice));
        assertTrue(host.view(R.id.btnPay).isEnabled());
        DispatchServer.start(AppHost.port()).stop();   // no reply: the total stays unknown
        host.start(new Intent(main, ActivityPayment.class).putExtra("IdTarget", id));
        host.settle(2);
        // With no total the pay button stays disabled.
        assertFalse(host.view(R.id.btnPay).isEnabled());
    }

    @Test
    public void aValidCardIsStoredAndShownMaskedOnThePaymentScreen() {
        // destLat 0 gives a ride with no destination.
        host.start(new Intent(main, ActivityPayment.class).putExtra("IdTarget", finishedRide(0, "")));
        host.click(R.id.btnSelectPaymentOption);
        host.waitFor(ActivityChangeCreditCard.class, 3);
        host.type(R.id.bt_card_form_card_number, "4111111111111112");   // fails the check digit
        host.type(R.id.bt_card_form_expiration, "1230");
        host.type(R.id.bt_card_form_cvv, "123");
        // Saving is triggered only from the keyboard action on the security code field, so the
        // number is typed before pressing it.
        host.enter(R.id.bt_card_form_cvv);   // the form saves only from the keyboard's action key
        // An invalid number stores nothing.
        assertEquals("", CreditCardModel.getInstance(main).getTransformedCardNumber());
        host.type(R.id.bt_card_form_card_number, "4111111111111111");
        host.enter(R.id.bt_card_form_cvv);
        host.waitFor(ActivityPayment.class, 3);
        String label = text(R.id.btnSelectPaymentOption);
        // The label shows the brand and the last four digits only; the full number must not
        // appear.
        assertTrue(label, label.startsWith("Card VISA") && label.endsWith(" 1111 (change)") && !label.contains("4111"));
        host.back();
        host.nav(R.id.nav_credit_card);
        CardForm form = (CardForm) host.waitFor(ActivityChangeCreditCard.class, 3).findViewById(R.id.card_form);
        CreditCardModel card = CreditCardModel.getInstance(main);
        assertEquals("", card.getCardNumber() + card.getCVV() + form.getCardNumber());   // neither the full number nor the security code is kept
    }

    @Test
    public void theOrderHistoryListsTheFinishedRideAndOpensItsDetails() {
        // nanoTime makes the remark unique, so the details checked belong to this ride.
        String remark = "history " + System.nanoTime();
        finishedRide(0, remark);
        host.nav(R.id.nav_order_history);
        ListView list = (ListView) host.waitFor(ActivityOrderHistory.class, 3).findViewById(R.id.lst_history_items);
        // The list fills after its request returns, so this waits for the first row.
        until(() -> list.getChildCount() > 0);
        assertEquals("Trg slobode 1", ((TextView) list.getChildAt(0).findViewById(R.id.tvHistoryAddress)).getText().toString());
        host.click(R.id.tvHistoryAddress);   // the row, which holds it, takes the tap
        // The details show the remark and the 150.0 fare, each on its own line.
        assertTrue(host.texts(), host.texts().contains(remark + "\n") && host.texts().contains("150.0\n"));
    }

    @Test
    public void theBackKeyLeavesTheOrderHistoryAfterTheNetworkWentAndCameBack() {
        host.nav(R.id.nav_order_history);
        Activity history = host.waitFor(ActivityOrderHistory.class, 3);
        ConnectivityManager cm = (ConnectivityManager) history.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Takes the network away and announces it, then restores it and announces again, so the
        // history screen sees both changes.
        shadowOf(cm).setActiveNetworkInfo(null);
        history.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle(0.5);
        shadowOf(cm).setActiveNetworkInfo(network);
        history.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle(0.5);
        // After both changes, back must still lead to the map.
        host.back();
        host.waitFor(MainActivity.class, 3);
    }

    @Test
    public void theCallCentreAndTheDriverOfTheOrderAreCalled() {
        // Called before any order exists: the first outgoing intent is a dial to the call centre.
        host.click(R.id.callCenterButton);
        int id = bookNow();
        DispatchServer.assign(id, "103");
        // The driver call button appears once the app's poll sees unit 103 assigned.
        until(() -> shown(R.id.ibCallDriver));
        host.click(R.id.ibCallDriver);
        assertEquals(Intent.ACTION_DIAL + " tel:+381230000000", host.outside.get(0).getAction() + " " + host.outside.get(0).getDataString());
        // Calling the driver uses ACTION_CALL with the driver's number, where the call centre used
        // ACTION_DIAL.
        assertEquals(Intent.ACTION_CALL + " tel:+381631110103", host.outside.get(1).getAction() + " " + host.outside.get(1).getDataString());
        endOrder(id);
    }

    @Test
    public void aTaxiChosenOnTheMapIsTheOneTheOrderGets() {
        int id = orderOn("103");
        // A bare assign returns the unit that took the order, which must be the one tapped on the
        // map.
        assertEquals("103", DispatchServer.assign(id));
        endOrder(id);
    }

    // ---------------------------------------------------------------- helpers

    private int bookNow() {
        host.click(R.id.book_now_button);
        // Book now on the map leads to BookingOverview; confirmBooking finishes the order from
        // there.
        return confirmBooking();
    }

    /** Taps the unit's car on the map, then its panel, and orders that taxi. */
    private int orderOn(String unit) {
        // Taps the unit's car, waits for its panel, opens it and confirms ordering that taxi.
        host.tapTaxi(unit);
        until(() -> shown(R.id.llDriverMain));
        host.click(R.id.llDriverMain);
        host.press(main.getString(R.string.myyes));
        return confirmBooking();
    }

    private int confirmBooking() {
        // Used by all three ways of ordering; returns the newest order id on the server once the
        // app is back on the map.
        host.waitFor(BookingOverview.class, 5);
        host.click(R.id.btnConfirmBooking);
        host.waitFor(MainActivity.class, 20);
        return DispatchServer.lastIdTarget();
    }

    /** The unit takes the order, the customer gets in (the app's notice closed), the ride ends. */
    private void ride(int id, String unit) {
        // Assign and pickup are sent back to back; the app is only expected to show the in-car
        // notice, which must be closed before the finish.
        DispatchServer.assign(id, unit);
        DispatchServer.pickup(id);
        until(() -> host.texts().contains(main.getString(R.string.drive_taxi_msg)));
        host.press(main.getString(R.string.close));
        DispatchServer.finish(id);
    }

    /** The dispatcher ends an order the app shows as taken; the app tells so and shows Book now again. */
    private void endOrder(int id) {
        // The driver call button shows that the app sees the order as taken before the dispatcher
        // ends it.
        until(() -> shown(R.id.ibCallDriver));
        DispatchServer.end(id, "Handled");
        until(() -> host.texts().contains(main.getString(R.string.order_handled)));
        host.press(main.getString(R.string.close));
        // Only checks that the Book now button exists on the map again, not that it is visible.
        assertTrue(main.findViewById(R.id.book_now_button) != null);
    }

    /** An order sent as the booking screen sends it, then driven to its end; destLat 0: none. */
    private int finishedRide(double destLat, String remark) {
        // With destLat 0 the destination longitude is 0 too; otherwise the destination shares the
        // pickup's longitude, so it lies due north.
        AddTarget order = new AddTarget(main).setEnableAnonymousOrders(false).setEmail("marko@example.com").setPassword("secret1")
                .setAddress("Trg slobode 1").setLat(AppHost.LAT).setLon(AppHost.LON).setDestinationAddress("Kej 1")
                .setDestinationLat(destLat).setDestinationLon(destLat == 0 ? 0 : AppHost.LON).setRemark(remark).setBookAtTime(new Date());
        try {
            // send throws checked exceptions; any failure becomes an AssertionError, so helpers
            // used in lambdas need no throws clause.
            SendMessageTaskTest.send(order, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        int id = DispatchServer.lastIdTarget();
        // Assigned to 104, picked up and finished on the server alone; the app is not waited on,
        // and the caller opens screens with the returned id.
        DispatchServer.assign(id, "104");
        DispatchServer.pickup(id);
        DispatchServer.finish(id);
        return id;
    }

    private static double averageRating(String unit) {
        try {
            // Asks the server directly for the unit's data rather than reading it from a screen.
            return ((GetInformationAboutUnit) SendMessageTaskTest.send(new GetInformationAboutUnit(unit), null)).getAverageRating();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private boolean addressShown() {
        // Builds a regex alternation from the two placeholder strings; any other text counts as an
        // address.
        return !text(R.id.tvCenter).matches(main.getString(R.string.searching_address) + "|" + main.getString(R.string.no_address_found));
    }

    private boolean shown(int id) {
        // isShown also requires every ancestor to be visible, so a view in a hidden row does not
        // count.
        return main.findViewById(id) != null && main.findViewById(id).isShown();
    }

    private String text(int id) {
        // Reads any TextView found through the host, on whichever screen is current.
        return ((TextView) host.view(id)).getText().toString();
    }

    private void until(BooleanSupplier done) {
        // Every wait in this class uses the same limit of 20.
        host.until(done, 20);
    }
}
