/*
 * Drives the app end to end under Robolectric against DispatchServer, which answers as the central
 * host, as the intermediate host and as each company's server, and checks which path (/ekstra,
 * /c1, /c2) each request reaches. Before each test, device() resets the host choice that
 * SendMessageTask keeps in static fields. After each test, close() ends the last order on the
 * server so the next test starts with no open order. Most tests reach the map through start(),
 * then wait with until() and had() for requests the server logged; the whole log is attached to
 * any timeout. bookNowAndConfirm() is the shared path from a map position to a confirmed order's
 * id.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galdavex.netcab.R;
import com.solteno.activity.ActivityAutologin;
import com.solteno.activity.ActivityLogin;
import com.solteno.activity.ActivityPayment;
import com.solteno.activity.ActivityRegisterSecond;
import com.solteno.activity.BookingOverview;
import com.solteno.activity.RateRideActivity;
import com.solteno.customui.EditTextError;
import com.solteno.model.Model;
import com.solteno.requests.GetData;
import com.solteno.util.AlternateHost;
import com.solteno.util.CompanyTariff;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import netcab.server.DispatchServer;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * The Ekstra flavor's jobs (several companies behind one app) against the stand-in, which plays the central host,
 * the intermediate host and the companies' servers (stubs/server/data/companies.txt): company 1 serves the city
 * centre, company 2 the area south of it, company 3 is disabled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EkstraJobsTest {

    /**
     * Positions placed against the company areas, as the host-choice test asserts: C2_LAT lies in
     * company 2's area, ONLY_C3_LON at AppHost.LAT lies only in the disabled company's area, and
     * NORTH_LAT lies in no area.
     */
    private static final double C2_LAT = 45.3785, ONLY_C3_LON = 20.3870, NORTH_LAT = 45.3900;
    private final AppHost host = new AppHost();
    /**
     * Counts map moves, so each booking centres on a slightly different longitude (0.0001 more
     * each time) and the address is looked up afresh.
     */
    private int moves;

    @Before
    public void device() {
        AppHost.prepareDevice();
        // the host choice SendMessageTask keeps for the process, as at a fresh start
        for (String field : new String[]{"alternateHosts", "companyTariff"})
            AppHost.resetStatic(SendMessageTask.class, field, null);
        // These static fields outlive every activity, so without resetting the chosen host id and
        // the last URL, a host picked in an earlier test of the same JVM would carry over.
        AppHost.resetStatic(SendMessageTask.class, "currentAlternateHostId", 0);
        AppHost.resetStatic(SendMessageTask.class, "oldURL", "");
        // Clearing the connection and the last sent location makes the test's first request pick
        // its host from scratch.
        SendMessageTask.currentConnection = "";
        SendMessageTask.locationLat = SendMessageTask.locationLon = 0;
        Model.alternateHosts = null;
    }

    @After
    public void close() {
        host.close();
        // Ends whatever order the server saw last as Handled, so an order left open by a failing
        // test does not leak into the next one.
        DispatchServer.control("end " + DispatchServer.lastIdTarget() + " Handled");
    }

    /** From the launcher to the map (the privacy notice answered when signed in). */
    private MainActivity start(boolean signedIn) {
        // Storing the account before the launcher starts makes it sign in; the privacy notice is
        // answered only in that case, so a signed-out start skips the done press.
        if (signedIn)
            AppHost.storeAccount("marko@example.com", "secret1");
        host.start(ActivityAutologin.class);
        MainActivity main = host.waitFor(MainActivity.class, 20);
        main.repeatInterval = 1000;   // the order polling is a Timer in real time
        if (signedIn)
            host.press(main.getString(R.string.done));
        // Waiting for the banner means the map's first free-taxi count has been answered before
        // the test goes on.
        host.waitForText("free taxis near you", 20);
        return main;
    }

    private void until(BooleanSupplier done) {
        try {
            // Polls for up to 20 seconds; on timeout, the server's request log is appended so the
            // missing request can be seen beside the ones that did arrive.
            host.until(done, 20);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "\nrequests:\n" + DispatchServer.requests());
        }
    }

    /** The stand-in has had this request (server path, type, then the account or device if given). */
    private void had(String request) {
        // Prefixing both the log and the pattern with a newline anchors the match at the start of
        // a logged line, so "/c1 GetStatus" cannot match inside "/xc1 GetStatus"; the end is not
        // anchored, so more text may follow the account.
        until(() -> ("\n" + DispatchServer.requests()).contains("\n" + request));
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** Moves the map's centre, the pickup, to the latitude (a new place each time, so its address is looked up again), orders a taxi there; returns the order's id. */
    private int bookNowAndConfirm(double lat) {
        ((MapView) host.view(R.id.map)).getController().setCenter(new GeoPoint(lat, AppHost.LON + 0.0001 * ++moves));
        // Waits until the centre label holds an address instead of the searching or not-found
        // text, so the order is placed with the address looked up for this centre.
        until(() -> !text(R.id.tvCenter).equals(host.current().getString(R.string.searching_address))
                && !text(R.id.tvCenter).equals(host.current().getString(R.string.no_address_found)));
        host.click(R.id.book_now_button);
        // The question does not always appear, so it is answered only when its text is on screen.
        if (host.texts().contains(host.current().getString(R.string.not_at_true_location)))
            host.press(host.current().getString(R.string.myyes));   // the map's centre is the pickup
        until(() -> host.current() instanceof BookingOverview);
        host.click(R.id.btnConfirmBooking);
        host.waitFor(MainActivity.class, 20);
        // The confirmed order is the last target the server created, which is why the id is read
        // right after the app returns to the map.
        return DispatchServer.lastIdTarget();
    }

    @Test
    public void theCompanyOfTheLocationServesItWithItsTariffAndTheMapShowsEveryCompanysAreaAndTaxis() {
        MainActivity main = start(true);
        had("/ekstra Login marko@example.com");
        had("/c1 GetAvailableTaxiNumber marko@example.com");
        host.waitForText("2 free taxis near you", 10);   // company 1's own

        MapView map = (MapView) host.view(R.id.map);
        // Waits for two area polygons, one for each enabled company; areas are drawn after the
        // start, so a direct count could see fewer.
        until(() -> map.getOverlays().stream().filter(o -> o instanceof Polygon).count() == 2);
        // Area centres are rounded to four places with Locale.UK, giving dot-decimal keys; the
        // TreeSets sort them, so the assertion does not depend on overlay order.
        TreeSet<String> areas = new TreeSet<>(), taxis = new TreeSet<>();
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Polygon)
                areas.add(String.format(Locale.UK, "%.4f %.4f", ((Polygon) o).getBounds().getCenterLatitude(), ((Polygon) o).getBounds().getCenterLongitude()));
            if (o instanceof ItemizedIconOverlay)
                for (int i = 0; i < ((ItemizedIconOverlay<?>) o).size(); i++)
                    taxis.add(((OverlayItem) ((ItemizedIconOverlay<?>) o).getItem(i)).getSnippet());
        }
        assertEquals("[45.3788 20.3903, 45.3830 20.3903]", areas.toString());   // the enabled companies
        // containsAll requires only these four unit numbers, so markers of further taxis may also
        // be on the map.
        assertTrue(taxis.toString(), taxis.containsAll(java.util.List.of("201", "202", "301", "302")));

        // Both addresses are picked by their text from the same suggestion list, listView1, which
        // serves both fields.
        host.click(R.id.btnBookLater);
        host.type(R.id.acAddress, "Trg");
        host.pick(R.id.listView1, "Trg slobode 1");
        host.type(R.id.acDestination, "Gimn");
        host.pick(R.id.listView1, "Gimnazijska 5");
        host.click(R.id.btnContinue);
        host.settle(1);
        host.click(R.id.btnContinue);
        Intent order = host.waitFor(BookingOverview.class, 5).getIntent();
        float[] metres = new float[1];
        // The expected price is recomputed from the order's own pickup and destination: for 1500 m
        // it is 100 + 50 × 1.5 = 175.00, shown after the default currency sign.
        Location.distanceBetween(order.getDoubleExtra("latitude", 0), order.getDoubleExtra("longitude", 0),
                order.getDoubleExtra("destinationLatitude", 0), order.getDoubleExtra("destinationLongitude", 0), metres);
        // company 1: start fee 100, 50 a km
        assertEquals(String.format(Locale.UK, "%s%.2f", main.getString(R.string.default_currency), 100 + 50 * metres[0] / 1000),
                text(R.id.tvEstimatedPrice));
    }

    @Test
    public void anOrderGoesToTheCompanyOfThePickupAsDoItsRatingAndTheCheckOfAnEndedOrder() {
        // Putting the device in company 2's area before the start is what makes the account
        // register with that company, as the next wait checks.
        AppHost.locate(C2_LAT, AppHost.LON);
        MainActivity main = start(true);
        had("/c2 AddAppUserLocallyForEkstra marko@example.com");   // registered with the company it changed to
        int first = bookNowAndConfirm(C2_LAT);
        had("/c2 InsertTarget marko@example.com");
        assertTrue(DispatchServer.assign(first).startsWith("3"));   // one of company 2's taxis
        // The call-driver button shows once the app has polled the order and seen it assigned.
        until(() -> main.findViewById(R.id.ibCallDriver).isShown());
        DispatchServer.end(first, "Handled");
        until(() -> host.texts().contains(main.getString(R.string.order_handled)));
        // After the end, the app asks company 2 for the cancelled status; this is the ended-order
        // check named in the test.
        had("/c2 GetCanceledTargetStatus");
        host.press(main.getString(R.string.close));

        // The second order is driven through assign, pickup and finish on the server, taking the
        // app through the ride message and then to payment.
        int id = bookNowAndConfirm(C2_LAT);
        DispatchServer.assign(id);
        DispatchServer.pickup(id);
        until(() -> host.texts().contains(main.getString(R.string.drive_taxi_msg)));
        host.press(main.getString(R.string.close));
        DispatchServer.finish(id);
        host.waitFor(ActivityPayment.class, 15);
        // Polled rather than read at once, since the total may be filled in after the payment
        // screen opens.
        until(() -> text(R.id.tvTotalRidePrice).equals("€200.00"));   // company 2's start fee
        host.click(R.id.btnPay);
        host.waitFor(RateRideActivity.class, 5);
        ((RatingBar) host.view(R.id.ratingBarRide)).setRating(5);
        host.click(R.id.btnConfirmRateRide);
        // The rating also goes to company 2's path, so the order's company is kept after the ride
        // ends.
        had("/c2 RateDriverRideCustomerApp");
    }

    @Test
    public void aSwipeFromTheLeftEdgeOpensTheMenuWhereverTheFingerLifts() {
        start(true);
        DrawerLayout drawer = (DrawerLayout) host.view(R.id.drawer_layout);
        swipe(20, 300);   // lifts beyond the edge's 200 px
        until(() -> drawer.isDrawerOpen(Gravity.START));
        // Closed without animation, so the next swipe starts at once from a closed drawer.
        drawer.closeDrawer(Gravity.START, false);
        swipe(600, 150);   // begun far from the edge: no menu, whatever the swipe before began at
        host.settle(1);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    private void swipe(float fromX, float toX) {
        View map = host.view(R.id.map);
        long t = SystemClock.uptimeMillis();
        // Sends only a down and an up event, 100 ms apart with no move between them, at y 300; the
        // drawer's reaction rests on the down and up x positions alone.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void signedOutTheDeviceIsRegisteredKeepsItsIdAndOrdersAnonymously() {
        start(false);
        // The device id that the anonymous registration, order and status requests carry after
        // "imei".
        String imei = AppHost.DEVICE;
        had("/ekstra AddAnonymousAppUserLocallyForEkstra imei " + imei);
        // Waits until the app has stored the user id it got for this device; a request sent before
        // that would not carry it.
        until(() -> Settings.getInstance(RuntimeEnvironment.getApplication()).getEkstraIdAppUser() == 1);
        bookNowAndConfirm(AppHost.LAT);
        had("/c1 InsertTargetAnonymous imei " + imei);
        host.waitForText("Waiting for a driver to take your order", 15);
        String requests = DispatchServer.requests();
        // The search starts at the anonymous insert, so only a status poll sent after the order
        // counts, and that poll must carry the same device id.
        assertTrue(requests.substring(requests.indexOf("/c1 InsertTargetAnonymous")).contains("/c1 GetStatus imei " + imei));
    }

    @Test
    public void aLinkWithTheEncodedEmailOpensTheLauncherSignedIn() {
        // The link carries the email Base64-encoded on one line, as NO_WRAP gives.
        String email = Base64.encodeToString("marko@example.com".getBytes(), Base64.NO_WRAP);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("netcab://login/un/" + email));
        // Resolving through the package manager checks that the manifest routes this link to the
        // launcher, not only that the launcher can open it.
        ResolveInfo opens = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(ActivityAutologin.class.getName(), opens.activityInfo.name);
        host.start(link.setClassName(RuntimeEnvironment.getApplication(), opens.activityInfo.name));
        host.waitFor(MainActivity.class, 20);
        Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        // The email and the active login flag come from the link alone; no account was stored
        // before this test.
        assertEquals("marko@example.com true", settings.getEmail() + " " + settings.getLoginActive());
        had("/ekstra Login marko@example.com");
    }

    @Test
    public void aLinkForAnotherAccountDoesNotTakeTheStoredPasswordAndOneCutShortChangesNothing() {
        AppHost.storeAccount("marko@example.com", "secret1");
        String email = Base64.encodeToString("jelena@example.com".getBytes(), Base64.NO_WRAP);
        // A link cut to its first nine characters must leave the stored email and password as they
        // were.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("netcab://login/un/" + email.substring(0, 9))).setClass(RuntimeEnvironment.getApplication(), ActivityAutologin.class));
        host.waitFor(MainActivity.class, 20);
        Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("marko@example.com secret1", settings.getEmail() + " " + settings.getPassword());
        // Closing first makes the second link start the launcher again in a fresh activity.
        host.close();
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("netcab://login/un/" + email)).setClass(RuntimeEnvironment.getApplication(), ActivityAutologin.class));
        host.waitFor(MainActivity.class, 20);
        // The full link for another account replaces the email and leaves the password empty, so
        // the stored password is not kept for the new account.
        assertEquals("jelena@example.com ", settings.getEmail() + " " + settings.getPassword());
        had("/ekstra Login jelena@example.com");
    }

    @Test
    @Config(qualifiers = "+sr-rRS")   // the phone number's country
    public void theScreensUseTheEkstraFontAndRegistrationBlursUnderItsDialogsAndMarksWrongFields() {
        ActivityLogin login = (ActivityLogin) host.start(ActivityLogin.class);
        // The email field must use the typeface loaded from the flavor's font asset.
        assertEquals(TypefaceUtils.load(login.getAssets(), "fonts/Quicksand-Medium.ttf"), ((TextView) host.view(R.id.etEmail)).getTypeface());
        host.clickText(login.getString(R.string.btn_register));
        host.clickText(login.getString(R.string.done));
        host.type(R.id.etFirstName, "Ana");
        host.type(R.id.etSurname, "Kovač");
        host.type(R.id.etMobile, "064 111 2233");
        host.clickText(login.getString(R.string.btn_next));
        ActivityRegisterSecond second = host.waitFor(ActivityRegisterSecond.class, 5);
        // A partial email makes registration fail; after the dialog closes, the field must show an
        // end drawable and carry state_error.
        host.type(R.id.etEmail, "ana@");
        host.clickText(login.getString(R.string.btn_register));
        host.press(login.getString(R.string.close));
        EditTextError email = (EditTextError) host.view(R.id.etEmail);
        assertTrue(email.getCompoundDrawables()[2] != null && java.util.Arrays.stream(email.getDrawableState()).anyMatch(s -> s == R.attr.state_error));
        assertTrue(new EditTextError(second).getBackground() != null);   // one made in code keeps the field's style

        host.type(R.id.etEmail, "ana@example.com");
        host.type(R.id.etPasswordMin, "secret3");
        host.type(R.id.etPasswordRepeat, "secret3");
        // With valid fields, registration shows the terms overlay and then the progress overlay,
        // and each must be backed by a blurred copy of the screen.
        host.clickText(login.getString(R.string.btn_register));
        View screen = second.findViewById(R.id.llRegisterSecondLayout);
        assertBlurredCopyOf(screen, host.view(R.id.btnAcceptTerms));
        host.clickText(login.getString(R.string.btn_accept_terms));
        assertBlurredCopyOf(screen, host.view(R.id.tvProgress));
    }

    /** The background of the overlay that holds the view is the screen below it, taken at a quarter of its size and blurred. */
    private static void assertBlurredCopyOf(View screen, View inOverlay) {
        View overlay = inOverlay;
        // Climbs until the parent is the content frame; the last view below it is the overlay
        // whose background is checked.
        while (((View) overlay.getParent()).getId() != android.R.id.content)
            overlay = (View) overlay.getParent();
        assertTrue(overlay.getBackground() instanceof BitmapDrawable);
        // Only the width is compared: a 720 px screen gives a 180 px bitmap, because integer
        // division drops any remainder.
        assertEquals(screen.getWidth() / 4, ((BitmapDrawable) overlay.getBackground()).getBitmap().getWidth());
    }

    @Test
    public void theFirstEnabledCompanyWhoseAreaHoldsTheLocationServesItAndItsTariffComesAlong() throws Exception {
        // Hosts are named by localhost and AppHost's port; the default host has no company path
        // after it.
        String stand = "localhost:" + AppHost.port();
        assertEquals(stand + " 150.0 70.0", hostFor(AppHost.LAT, ONLY_C3_LON));    // only the disabled company's: the default host
        assertEquals(stand + "/c1 100.0 50.0", hostFor(AppHost.LAT, AppHost.LON)); // company 1, not the disabled one listed first
        assertEquals(stand + "/c2 200.0 90.0", hostFor(C2_LAT, AppHost.LON));
        assertEquals(stand + "/c2 200.0 90.0", hostFor(NORTH_LAT, AppHost.LON));   // in no area: the company before stays
    }

    /** Sends a request from this location as the map does; returns the host it went to and the tariff the app got. */
    private static String hostFor(double lat, double lon) throws Exception {
        // The task reads the location from these static fields when it picks a host, so they are
        // set before execute.
        SendMessageTask.locationLat = lat;
        SendMessageTask.locationLon = lon;
        CompanyTariff[] tariff = new CompanyTariff[1];
        // Only the price-list callback is used; the one-element array lets the anonymous listener
        // hand the tariff out.
        SendMessageTask task = new SendMessageTask((m, r) -> { }, new SendMessageTask.OnTaxiServiceEkstraListener() {
            public void onAlternateHostsFilled(ArrayList<AlternateHost> alternateHosts) { }
            public void onPriceListUpdated(CompanyTariff companyTariff) { tariff[0] = companyTariff; }
            public void onAlternateHostChanged() { }
        }, RuntimeEnvironment.getApplication());
        task.execute(new GetData());
        // Waits up to 40 seconds for the background task, so currentConnection and the tariff are
        // set before they are read.
        task.get(40, TimeUnit.SECONDS);
        return SendMessageTask.currentConnection + " " + tariff[0].StartFee + " " + tariff[0].PriceKm;
    }
}
