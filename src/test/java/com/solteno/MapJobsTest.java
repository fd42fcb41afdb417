/*
 * Tests the map screen end to end under Robolectric against DispatchServer: the pickup address
 * under the centre, the free-taxi count and markers, address search, the side menu and leaving the
 * app, plus two single-call cases. device() stores an account and resets static state in
 * MainActivity and Model, so each test starts without an order and with an unmoved map;
 * startMain() reaches the map through the launcher. Locations come in through fix(), which feeds
 * the shadow LocationManager. until() gives up after 20 seconds without failing, leaving the
 * assertion after it to report the mismatch.
 */
package com.solteno;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.*;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.*;
import android.widget.*;

import com.galdavex.netcab.R;
import com.solteno.activity.*;
import com.solteno.model.*;
import com.solteno.requests.*;
import com.solteno.responses.GetAvailableTaxiNumberResponse;
import com.solteno.service.MyFirebaseInstanceIDService;

import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.TimeUnit;

import netcab.server.DispatchServer;

/** The map screen, its address, taxis, search and side menu, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    // places of the stand-in's address table
    static final double[] KEJ = {45.3836, 20.3879}, GIMNAZIJSKA = {45.3807, 20.3916}, HOTEL = {45.3812, 20.3898};
    final Application app = RuntimeEnvironment.getApplication();
    final AppHost host = new AppHost();

    @Before
    public void device() {
        AppHost.prepareDevice();
        AppHost.storeAccount("marko@example.com", "secret1");
        // These statics outlive each test, so a move or order from an earlier test would otherwise
        // change what the map does at start.
        MainActivity.mapHasMoved = false;
        Model.currentState = Model.SessionState.WithoutOrder;
    }

    MainActivity startMain(boolean closeNotice) {
        host.start(ActivityAutologin.class);
        MainActivity main = host.waitFor(MainActivity.class, 10);
        // Two seconds let the first requests and the notice dialog arrive before anything is
        // pressed.
        host.settle(2);
        if (closeNotice)
            press(DialogInterface.BUTTON_NEUTRAL);   // the privacy notice a stored account sees first
        return main;
    }

    void press(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle(0.5);
    }

    static void fix(double[] at) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(at[0]);
        l.setLongitude(at[1]);
        // Time and elapsed realtime are set so the simulated fix is complete and current.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    void until(java.util.function.BooleanSupplier done) {
        // Settles the looper in 0.3 s steps; on timeout it just returns, so callers assert
        // afterwards.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
            host.settle(0.3);
    }

    void await(int id, String expected) {
        until(() -> text(id).equals(expected));
        assertEquals(expected, text(id));
    }

    MapView map() {
        return (MapView) host.view(R.id.map);
    }

    void assertCentre(double[] at) {
        // Within 1e-4 degrees, about 11 m of latitude, which allows for the map's own rounding of
        // the centre.
        assertArrayEquals(at, new double[]{map().getMapCenter().getLatitude(), map().getMapCenter().getLongitude()}, 1e-4);
    }

    /** A finger drags the given place to the centre of the map. */
    void dragToCentre(double[] at) {
        host.drag(at[0], at[1]);
    }

    @Test
    public void atStartTheMapCentresOnTheDeviceShowsItsStreetAndFetchesFleetCategories() {
        // Clearing the static category lists proves they are fetched at this start, not left over
        // from another test.
        MainActivity.driverCategories = MainActivity.vehicleCategories = null;
        fix(KEJ);
        startMain(true);
        await(R.id.tvCenter, "Kej 2. oktobra 4");
        assertCentre(KEJ);
        // The first overlay's first item must sit at the fixed latitude.
        assertEquals(KEJ[0], ((ItemizedIconOverlay<?>) map().getOverlays().get(0)).getItem(0).getPoint().getLatitude(), 1e-9);
        assertEquals(Arrays.asList("Non-smoker", "Speaks English", "Pets welcome"), MainActivity.driverCategories);
        assertEquals(Arrays.asList("Estate car", "Minivan", "Child seat"), MainActivity.vehicleCategories);
    }

    @Test
    public void theBannerCountsFreeTaxisAndEveryTaxiIsAMarkerWhereItIs() throws Exception {
        startMain(true);
        // The expected count is asked of the server with the same request the app sends, so the
        // test follows whatever fleet the server holds.
        int free = ((GetAvailableTaxiNumberResponse) SendMessageTaskTest.send(new GetAvailableTaxiNumber(), null)).getFree();
        await(R.id.myalertCenter, free + " free taxis near you");
        GetData fleet = (GetData) SendMessageTaskTest.send(new GetData(), null);
        Set<String> units = new HashSet<>(), markers = new HashSet<>();
        // Units and markers are compared as sets of name and position at five decimals, so their
        // order does not matter.
        for (int i = 0; i < fleet.getTitle().length; i++)
            units.add(String.format("%s %.5f %.5f", fleet.getTitle()[i], fleet.getLat()[i], fleet.getLon()[i]));
        for (OverlayItem m : host.taxis())
            markers.add(String.format("%s %.5f %.5f", m.getSnippet(), m.getPoint().getLatitude(), m.getPoint().getLongitude()));
        assertEquals(units, markers);

        // an order from another phone takes a taxi: the next 10 s round counts one less
        SendMessageTaskTest.send(new AddTarget(app).setEnableAnonymousOrders(false).setEmail("marko@example.com").setPassword("secret1")
                .setAddress("Gimnazijska 5").setLat(GIMNAZIJSKA[0]).setLon(GIMNAZIJSKA[1]).setBookAtTime(new Date()), null);
        // The finally ends the order even when the await fails, so the taken taxi is freed for
        // later tests.
        int id = DispatchServer.lastIdTarget();
        try {
            DispatchServer.assign(id);
            await(R.id.myalertCenter, (free - 1) + " free taxis near you");
        } finally {
            DispatchServer.end(id, "Handled");
        }
    }

    @Test
    public void draggingTheMapTakesTheStreetAtItsCentreAsPickup() {
        startMain(true);
        // Waiting for the starting address first keeps its late reply from overwriting the dragged
        // one.
        await(R.id.tvCenter, "Trg slobode 1");
        dragToCentre(GIMNAZIJSKA);
        await(R.id.tvCenter, "Gimnazijska 5");
        // The pickup's latitude is also what SendMessageTask sends as the location.
        assertEquals(GIMNAZIJSKA[0], SendMessageTask.locationLat, 1e-4);
    }

    @Test
    public void aSearchedAddressComesBackToTheMap() {
        startMain(true);
        host.nav(R.id.nav_find_location);
        host.type(R.id.acSearch, "slob");
        ListView rows = (ListView) host.view(R.id.lvSearchResults);
        until(() -> rows.getCount() == 2);
        assertEquals("Trg slobode 1", ((Object[]) rows.getItemAtPosition(0))[3]);   // nearest first
        // Clicks the second of the two rows, which must bring the map back centred on the hotel.
        rows.performItemClick(rows.getChildAt(1), 1, 0);
        host.waitFor(MainActivity.class, 5);
        await(R.id.tvCenter, "Hotel Vojvodina, Trg slobode 8");
        assertCentre(HOTEL);
        host.settle(1);   // the map settles on it without looking the centre up again
        assertEquals("Hotel Vojvodina, Trg slobode 8", text(R.id.tvCenter));
    }

    @Test
    public void locateMeFindsTheDeviceAgainAfterAnotherScreen() {
        startMain(true);
        dragToCentre(GIMNAZIJSKA);
        await(R.id.tvCenter, "Gimnazijska 5");
        // myLayout opens the search screen; after going back, the locate button must still find
        // the device.
        host.click(R.id.myLayout);
        assertTrue(host.current() instanceof SearchActivity);
        host.back();
        fix(KEJ);   // the user has walked on meanwhile
        host.settle(0.5);
        // Must use the newest fix, not the position from before the other screen or the dragged
        // centre.
        host.click(R.id.locateMeButton);
        await(R.id.tvCenter, "Kej 2. oktobra 4");
        assertCentre(KEJ);
    }

    @Test
    public void sideMenuWebsiteDriverPanelPrivacyNoticeAndLeaving() {
        MainActivity main = startMain(false);
        assertTrue(host.texts().contains("Your privacy"));
        press(DialogInterface.BUTTON_NEUTRAL);

        host.click(R.id.book_now_frame_layout_button);   // btnOpenMenu
        DrawerLayout drawer = (DrawerLayout) host.view(R.id.drawer_layout);
        // Up to 40 rounds of 50 ms: each idles the looper and calls computeScroll, which moves the
        // slide on.
        for (int i = 0; i < 40 && !drawer.isDrawerOpen(Gravity.START); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            drawer.computeScroll();   // the frames of the slide
        }
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        while (shadowOf(app).getNextStartedActivity() != null) ;
        ((NavigationView) host.view(R.id.nav_view)).getHeaderView(0).performClick();
        Intent site = shadowOf(app).getNextStartedActivity();   // the company's website, on the stand-in server
        assertEquals(Intent.ACTION_VIEW + " https://localhost:" + AppHost.port() + "/company", site.getAction() + " " + site.getDataString());
        drawer.closeDrawer(Gravity.START, false);

        // Taps the first marker by its unit number and waits for its panel; the pull-up arrow must
        // then hide the driver part.
        OverlayItem taxi = host.taxis().get(0);
        host.tapTaxi(taxi.getSnippet());
        await(R.id.tvUnitId, taxi.getSnippet());
        host.click(R.id.ivPullUpArrow);
        until(() -> host.view(R.id.llDriverMain).getVisibility() == View.GONE);
        assertEquals(View.GONE, host.view(R.id.llDriverMain).getVisibility());

        host.back();
        assertTrue(host.texts().contains("Do you want to leave the app?"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Leaving starts the home screen and finishes the map.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(main.isFinishing());

        host.start(MainActivity.class);
        assertFalse(host.texts().contains("Your privacy"));   // once only
    }

    /** What the token job sends when messaging is on; without a device id nothing is sent. */
    @Test
    public void aTokenIsStoredUnderTheDeviceId() throws Exception {
        // The call with a null device id goes first; the poll then waits for device-7 for up to 50
        // × 200 ms = 10 s, and token-8 must not be among the stored values.
        MyFirebaseInstanceIDService.sendRegistrationToServer("token-8", null, app);
        MyFirebaseInstanceIDService.sendRegistrationToServer("token-7", "device-7", app);
        for (int i = 0; i < 50 && !DispatchServer.tokens().containsKey("device-7"); i++)
            Thread.sleep(200);
        assertEquals("token-7", DispatchServer.tokens().get("device-7"));
        assertFalse(DispatchServer.tokens().containsValue("token-8"));
    }

    @Test
    public void anAddressReplyWithABrokenRowIsMarked3AndKeepsTheRowsBefore() throws Exception {
        // The second row has no Lon; the reply is marked 3 while the first row's street stays set,
        // and org.json accepts the unquoted keys and single quotes.
        GetNearestAddressByNameResponseArray r = (GetNearestAddressByNameResponseArray) new GetNearestAddressByName("a", 0, 0)
                .parseResponseFromJsonArray(new JSONArray("[{Id:1,Lat:45.1,Lon:20.1,Street:'A 1',Distance:5},{Id:2,Lat:45.2,Street:'B 2',Distance:9}]"));
        assertEquals(3, r.getResponse());
        assertEquals("A 1", r.getStreet()[0]);
    }

    /** A late reply for text no longer in the field is dropped; clearing the field clears the list. */
    @Test
    public void searchShowsOnlyTheRepliesForTheCurrentText() throws Exception {
        host.start(SearchActivity.class);
        host.type(R.id.acSearch, "slob");
        ListView rows = (ListView) host.view(R.id.lvSearchResults);
        until(() -> rows.getCount() == 2);
        // A task made for "Kej" is handed its reply while the field holds "slob", and the list
        // must keep its two rows.
        new RequestTask("Kej", rows, (AutoCompleteTextView) host.view(R.id.acSearch))
                .onResponse(null, SendMessageTaskTest.send(new GetNearestAddressByName("Kej", 0, 0), null));
        assertEquals(2, rows.getCount());
        // Typing an empty text removes the list's adapter rather than leaving it empty.
        host.type(R.id.acSearch, "");
        assertNull(rows.getAdapter());
    }
}
