/*
 * Walks the customer through ordering a taxi on a fixed 360x640 dp xhdpi screen and follows the
 * order while DispatchServer changes its state. The usual path is: map, BookingOverview,
 * BookingComplete (which closes by itself), then MainActivity showing the search text. Calls such
 * as assign, arrive, pickup and end then move the order, and the test waits for the texts the app
 * shows after each poll. Results are checked both on screen and in the server's order log, whose
 * last line lastOrder returns. After each test the host is closed and the server's newest order is
 * ended.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdavex.netcab.R;
import com.solteno.activity.ActivityLogin;
import com.solteno.activity.BookingComplete;
import com.solteno.activity.BookingOverview;
import com.solteno.model.AddTarget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netcab.server.DispatchServer;

/** Ordering a taxi from the map and following it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrderJobsTest {

    /**
     * Shown while no driver has taken the order; followTheOrder waits for it, and the cancel test
     * checks it is gone afterwards.
     */
    private static final String SEARCHING = "Waiting for a driver to take your order";
    private final AppHost host = new AppHost();

    @Before
    public void device() {
        AppHost.prepareDevice();
    }

    @After
    public void close() {
        host.close();
        // an order left running by a test that stopped half-way must not stand in the next one's way
        DispatchServer.control("end " + DispatchServer.lastIdTarget() + " Handled");
    }

    /** Signed in as marko on the map, the privacy notice answered; returns the pickup address the map shows. */
    private String onTheMap() {
        // Unlike the messaging tests, the map is opened directly, with no autologin screen in
        // between.
        AppHost.storeAccount("marko@example.com", "secret1");
        host.start(MainActivity.class);
        host.press("Done");
        return pickupShown();
    }

    private String pickupShown() {
        TextView center = (TextView) host.view(R.id.tvCenter);
        // Up to 50 rounds of 0.2 settling while the field is empty or shows either placeholder. If
        // the limit is reached, the placeholder itself is returned and the caller's comparison
        // fails.
        for (int i = 0; i < 50 && (center.length() == 0 || center.getText().toString().matches("Searching for the address…|No address found here")); i++)
            host.settle(0.2);
        return center.getText().toString();
    }

    /** Confirms the order on BookingOverview; BookingComplete closes by itself and the app follows the order. */
    private int confirmAndWaitForTheSearch() {
        host.waitFor(BookingOverview.class, 5);
        host.click(R.id.btnConfirmBooking);
        host.waitFor(BookingComplete.class, 10);
        return followTheOrder();
    }

    private int followTheOrder() {
        // Shared by the normal flow, by login-before-order and by the restart test. It relies on
        // the newest order on the server belonging to this app.
        host.waitFor(MainActivity.class, 15);
        host.waitForText(SEARCHING, 15);
        return DispatchServer.lastIdTarget();
    }

    /** The order is over: the map shows the free taxis again and offers a new order (the two come with separate replies). */
    private void backOnTheMap() {
        // Up to 150 rounds of 0.2 settling until both texts are on screen; the assert then repeats
        // the check with all screen texts as its failure message.
        for (int i = 0; i < 150 && !(host.texts().contains("free taxis near you") && host.texts().contains("Book now")); i++)
            host.settle(0.2);
        assertTrue(host.texts(), host.texts().contains("free taxis near you") && host.texts().contains("Book now"));
    }

    private static int secondsLeft(String texts) {
        // Parses the countdown as minutes and seconds, for example "Your taxi arrives in 2:05"
        // gives 2*60+5 = 125; it fails the test if no countdown is shown.
        Matcher m = Pattern.compile("Your taxi arrives in (\\d+):(\\d+)").matcher(texts);
        assertTrue(texts, m.find());
        return Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
    }

    private static String lastOrder() {
        // The log holds one order per line, newest last, in the form "<id> <email>: <pickup> ->
        // <destination> <status>", as the assertions below spell out.
        String[] orders = DispatchServer.orders().split("\n");
        return orders[orders.length - 1];
    }

    @Test
    public void orderNowEndsOnBookingCompleteWhoseShareStaysOpenThenCancelResetsTheMap() {
        String pickup = onTheMap();
        host.click(R.id.book_now_button);
        host.waitFor(BookingOverview.class, 5);
        // The overview lists each label and value on consecutive lines, so the map's address must
        // appear right after "Pickup".
        assertTrue(host.texts().contains("Pickup\n" + pickup + "\n"));
        host.click(R.id.btnConfirmBooking);
        host.waitFor(BookingComplete.class, 10);
        host.click(R.id.btnShareTW);
        // The share button starts a browser intent for the tweet page rather than posting anything
        // itself.
        assertTrue(shadowOf(host.current()).getNextStartedActivity().getDataString().startsWith("http://twitter.com/intent/tweet"));
        host.settle(4);   // the share stopped the self-close
        assertTrue(host.current() instanceof BookingComplete);
        // Closing BookingComplete by hand leads to the same search state as the self-close.
        host.press("OK");
        host.waitFor(MainActivity.class, 5);
        host.waitForText(SEARCHING, 15);
        // With no destination set, the destination part is empty, which leaves the extra spaces
        // before "searching".
        assertTrue(lastOrder(), lastOrder().endsWith(" marko@example.com: " + pickup + " ->   searching"));

        // Cancelling asks for confirmation first, hence the "Yes".
        host.click(R.id.btnCancel);
        host.press("Yes");
        host.waitForText("Your order has been cancelled.", 10);
        host.press("Close");
        // The server logs the cancelled order as ended with the reason "Cancel".
        assertTrue(lastOrder().endsWith("ended Cancel"));
        backOnTheMap();
        assertEquals(pickup, pickupShown());   // the address below the map again, the order's status gone
        assertFalse(host.texts().contains(SEARCHING));
    }

    @Test
    public void theTaxiIsFollowedToTheCustomerAndNoTaxiCameIsRefusedWhileDriving() {
        onTheMap();
        host.click(R.id.book_now_button);
        int id = confirmAndWaitForTheSearch();

        // Unit 102 takes the order; the panel then shows that unit's plate, driver and car.
        DispatchServer.assign(id, "102");
        String panel = host.waitForText("Your taxi arrives in", 15);
        assertTrue(panel, panel.contains("Taxi ZR 102-TX is on its way to you") && panel.contains("Dragan Ilić") && panel.contains("Toyota Corolla"));
        int left = secondsLeft(panel);   // the reply's minutes:seconds for the 480 m to come, counted down each second
        // Advancing the main looper by 3 s must lower the countdown by exactly 3, for example 125
        // to 122.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(left - 3, secondsLeft(host.texts()));
        host.settle(2);
        // After settling, the map holds a Polyline overlay for the taxi's route, and the driver's
        // photo has loaded as a bitmap.
        assertTrue(((MapView) host.view(R.id.map)).getOverlays().stream().anyMatch(o -> o instanceof Polyline));
        assertTrue(((ImageView) host.view(R.id.ivDriverImage)).getDrawable() instanceof BitmapDrawable);

        DispatchServer.arrive(id);
        host.waitForText("Your taxi is waiting for you.", 15);
        host.press("Close");
        // Each state change shows its own dialog, which has to be closed before the next step.
        DispatchServer.pickup(id);
        host.waitForText("You are in the taxi. Have a nice ride!", 15);
        host.press("Close");
        // The status line under the map stays after the dialog is closed.
        assertTrue(host.texts().contains("You are on your way. Have a nice ride!"));

        // the main button now stands for "Didn't get a taxi?" (its row is hidden while the driver panel shows)
        host.click(R.id.didnt_get_taxi_button);
        host.press("Yes");
        // Once the customer is in the car the server refuses the complaint, and the app says so.
        host.waitForText("The order can no longer be cancelled", 10);
        host.press("Close");
        // The refusal leaves the order running with unit 102 on the server.
        assertTrue(lastOrder().endsWith("customer in car, unit 102"));
        backOnTheMap();
    }

    @Test
    public void orderLaterWithSuggestedAddressesAndTheDispatcherEndingItUnhandledThenAPlainOrder() {
        onTheMap();
        host.click(R.id.btnBookLater);
        // Typing part of a name brings up suggestions in listView1; picking one fills the field.
        host.type(R.id.acAddress, "Gimn");
        host.pick(R.id.listView1, "Gimnazijska 5");
        host.type(R.id.acDestination, "Kej");
        host.pick(R.id.listView1, "Kej 2. oktobra 4");
        host.click(R.id.btnContinue);   // the estimated route first, the map centred half way along it
        host.settle(2);
        assertTrue(((MapView) host.view(R.id.map)).getOverlays().stream().anyMatch(o -> o instanceof Polyline));
        host.click(R.id.btnContinue);
        host.press("Yes");   // the picked pickup is not where the phone is
        host.waitFor(BookingOverview.class, 5);
        // An order for later shows a "Pickup time" row, which an order for now lacks.
        assertTrue(host.texts(), host.texts().contains("Pickup\nGimnazijska 5\nDestination\nKej 2. oktobra 4\n") && host.texts().contains("Pickup time"));
        int id = confirmAndWaitForTheSearch();
        assertTrue(lastOrder(), lastOrder().contains("Gimnazijska 5 -> Kej 2. oktobra 4"));

        // "Unhandled" makes the app say that no taxi could take the order.
        DispatchServer.end(id, "Unhandled");
        host.waitForText("Sorry, no taxi could take your order.", 15);
        host.press("Close");
        backOnTheMap();

        host.click(R.id.book_now_button);   // now, from the map, without the last order's destination
        // Answers the confirmation that follows tapping Book now on the map.
        host.press("Yes");
        host.waitFor(BookingOverview.class, 5);
        // Neither the earlier destination nor its pickup time is carried into the new overview.
        assertFalse(host.texts(), host.texts().contains("Destination") || host.texts().contains("Pickup time"));
    }

    @Test
    public void pickupAndDestinationSetOnTheMapAreTheOnesOrdered() {
        onTheMap();
        host.click(R.id.btnBookLater);
        host.click(R.id.btnSelectLocationOnMap);   // for the pickup, the focused field
        // Moves the map centre to these coordinates; the address found for them fills the pickup
        // field.
        host.drag(45.3733, 20.3864);
        TextView pickup = (TextView) host.view(R.id.acAddress), destination = (TextView) host.view(R.id.acDestination);
        host.until(() -> pickup.getText().toString().equals("Železnička stanica, Trg Dositeja Obradovića"), 10);
        // Focusing the destination field makes the next map selection fill it instead of the
        // pickup.
        host.click(R.id.acDestination);
        host.click(R.id.btnSelectLocationOnMap);
        host.drag(45.3795, 20.3938);
        host.until(() -> destination.getText().toString().equals("Žarka Zrenjanina 15"), 10);
        host.click(R.id.btnContinue);   // the route preview's own zoom must not rename either place
        host.until(() -> ((MapView) host.view(R.id.map)).getOverlays().stream().anyMatch(o -> o instanceof Polyline), 10);
        host.settle(2);
        // The route preview lists pickup then destination on consecutive lines, unchanged by its
        // zoom.
        assertTrue(host.texts(), host.texts().contains("Železnička stanica, Trg Dositeja Obradovića\nŽarka Zrenjanina 15\n"));
        host.click(R.id.btnContinue);
        host.press("Yes");
        host.waitFor(BookingOverview.class, 5);
        assertTrue(host.texts(), host.texts().contains("Pickup\nŽeleznička stanica, Trg Dositeja Obradovića\nDestination\nŽarka Zrenjanina 15\n"));
        int id = confirmAndWaitForTheSearch();
        assertTrue(lastOrder(), lastOrder().contains("Železnička stanica, Trg Dositeja Obradovića -> Žarka Zrenjanina 15"));
        // A bare "assign <id>" leaves the choice of unit to the server, which answers with the
        // unit that took it.
        assertEquals("order " + id + " taken by unit 104", DispatchServer.control("assign " + id));   // nearest the station
    }

    @Test
    public void aSignedOutCustomerLogsInBeforeTheOrderIsSent() {
        // No account stored, so the customer is signed out.
        host.start(MainActivity.class);
        String pickup = pickupShown();
        host.click(R.id.book_now_button);
        host.waitFor(BookingOverview.class, 5);
        int before = DispatchServer.lastIdTarget();
        host.click(R.id.btnConfirmBooking);
        host.waitFor(ActivityLogin.class, 5);
        // Confirming while signed out opens the login screen and sends no order, so the newest id
        // on the server is unchanged.
        assertEquals(before, DispatchServer.lastIdTarget());
        host.type(R.id.etEmail, "marko@example.com");
        host.type(R.id.etPassword, "secret1");
        // After login the order goes out with no second confirmation, and the app follows it
        // straight away.
        host.press("Log in");
        int id = followTheOrder();
        assertTrue(lastOrder().startsWith(id + " marko@example.com: " + pickup + " -> "));

        DispatchServer.end(id, "Handled");
        // "Handled" from the dispatcher is explained as a takeover by the dispatcher.
        host.waitForText("Your order has been taken over by the dispatcher.", 15);
        host.press("Close");
        backOnTheMap();
    }

    @Test
    public void cancellingAnOrderTheDispatcherHasJustEndedSaysThereIsNone() {
        onTheMap();
        host.click(R.id.book_now_button);
        int id = confirmAndWaitForTheSearch();
        DispatchServer.end(id, "Handled");   // before the next status poll, 10 s later
        host.click(R.id.btnCancel);
        host.press("Yes");
        // The cancel request reaches the server after the order has ended, so the app reports
        // there is none rather than a cancellation.
        host.waitForText("There is no order to cancel.", 5);
        host.press("Close");
        backOnTheMap();
    }

    @Test
    public void anOrderThatSetsNoAnonymousFlagIsAPlainOne() {
        new AddTarget(RuntimeEnvironment.getApplication()).setEnableAnonymousOrders(true);
        // A second AddTarget that never called the setter yields "InsertTarget" from
        // getType(false), even after another instance set the flag to true.
        assertEquals("InsertTarget", new AddTarget(RuntimeEnvironment.getApplication()).getType(false));
    }

    @Test
    public void afterARestartTheDispatchersEndIsStillExplained() throws Exception {
        // an order confirmed before the app was closed; the new process does not know its id
        AppHost.storeAccount("marko@example.com", "secret1");
        // The saved pickup position and address that the app finds on its next start.
        Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        settings.setLat("45.3816");
        settings.setLon("20.3903");
        settings.setLocation("Trg slobode 1");
        // Records a local booking status row for the account, as placing an order from the app
        // would.
        new DatabaseHandler(RuntimeEnvironment.getApplication()).addStatus(new Booking("marko@example.com", "secret1", "true"));
        // Sends the order the same way the booking screen does, without any screen being opened.
        SendMessageTaskTest.send(new AddTarget(RuntimeEnvironment.getApplication()).setEnableAnonymousOrders(false)
                .setEmail("marko@example.com").setPassword("secret1").setAddress("Trg slobode 1").setLat(45.3816).setLon(20.3903)
                .setBookAtTime(new Date()), null);
        // idTarget is static and survives between tests in the same JVM, so it is cleared here
        // explicitly.
        MainActivity.idTarget = 0;

        host.start(MainActivity.class);
        host.press("Done");
        int id = followTheOrder();
        // This end reason has its own message about the driver not finding the customer.
        DispatchServer.end(id, "NoCustomerWithPhoneNumber");
        host.waitForText("The driver could not find you at the pickup address.", 15);
        host.press("Close");
        backOnTheMap();
    }
}
