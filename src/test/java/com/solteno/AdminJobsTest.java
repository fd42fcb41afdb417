/*
 * Runs the admin build with a stored account against DispatchServer: orders are sent directly
 * through SendMessageTaskTest.send and moved along with DispatchServer calls, then the admin map,
 * the active vehicles list and the vehicle details screen are read through an AppHost. Each test
 * resets MainActivity.mapHasMoved before starting and closes the host afterwards. Conditions are
 * polled through until, and the update test checks the permission request, the downloaded package
 * and the installer intent.
 */
package com.solteno;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.galdavex.netcab.R;
import com.solteno.activity.ActivityActiveVehicles;
import com.solteno.activity.ActivityAutologin;
import com.solteno.activity.ActivityVehicleDetails;
import com.solteno.model.AddTarget;
import com.solteno.requests.GetData;
import com.solteno.responses.GetVehicleShiftStatisticResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import netcab.server.DispatchServer;

/** The admin flavor: the admin map, the nearest-taxi time, active vehicles, vehicle details, updating the app. */
@RunWith(RobolectricTestRunner.class)
public class AdminJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Set by startMain; null until a test starts the map.
     */
    private MainActivity main;

    @Before
    public void signedIn() {
        AppHost.prepareDevice();
        AppHost.storeAccount("marko@example.com", "secret1");
        // A static field, so it is reset before each test to keep a map moved in one test from
        // affecting the next.
        MainActivity.mapHasMoved = false;
    }

    @After
    public void leave() {
        // Closes the host after every test, including failed ones.
        host.close();
    }

    private void startMain() {
        host.start(ActivityAutologin.class);
        main = host.waitFor(MainActivity.class, 10);
        // Dismisses the privacy notice shown to a stored account on its first map.
        host.press(main.getString(R.string.done));   // the privacy notice
    }

    /** An order of the signed-in account, sent as the booking screen sends it. */
    private int order(String address, double lat, double lon, double destLat) throws Exception {
        // Anonymous orders are off so the order belongs to the stored account; the destination
        // uses the pickup longitude, so destLat alone sets the distance, and 0 is passed where
        // distance does not matter.
        SendMessageTaskTest.send(new AddTarget(app).setEnableAnonymousOrders(false).setEmail("marko@example.com").setPassword("secret1")
                .setAddress(address).setLat(lat).setLon(lon).setDestinationAddress("Kej 1").setDestinationLat(destLat)
                .setDestinationLon(lon).setBookAtTime(new Date()), null);
        // The id the server gave the order just sent, used to assign, move and end it.
        return DispatchServer.lastIdTarget();
    }

    private List<OverlayItem> markers() {
        List<OverlayItem> items = new ArrayList<>();
        // A null overlay, before the first units arrive, gives an empty list.
        for (int i = 0; main.taxiLocationsOverlay != null && i < main.taxiLocationsOverlay.size(); i++)
            items.add(main.taxiLocationsOverlay.getItem(i));
        return items;
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    private void until(BooleanSupplier done) {
        // Passes 25 to host.until as the limit of the wait.
        host.until(done, 25);
    }

    /** Opens the active vehicles and taps the row of the vehicle. */
    private void openVehicle(String number) {
        host.nav(R.id.nav_active_vehicles);
        ListView list = (ListView) host.waitFor(ActivityActiveVehicles.class, 5).findViewById(R.id.lvActiveVehicles);
        // Waits for the list to be filled before pressing a row.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        host.press("Vehicle " + number);
        host.waitFor(ActivityVehicleDetails.class, 5);
    }

    @Test
    public void theAdminMapShowsEveryUnitBusyOnesTooWithItsLabelAndZoomControls() throws Exception {
        int id = order("Trg slobode 1", AppHost.LAT, AppHost.LON, 0);
        // Assigning the order to unit 101 makes it busy, which the admin map must still show.
        DispatchServer.assign(id, "101");
        startMain();
        Menu menu = ((NavigationView) host.view(R.id.nav_view)).getMenu();
        assertNotNull(menu.findItem(R.id.nav_active_vehicles));
        assertNotNull(menu.findItem(R.id.nav_update_app));
        // Asks the server for the admin fleet directly, the same data the map uses, to know the
        // expected positions.
        GetData fleet = (GetData) SendMessageTaskTest.send(new GetData("GetAdminData"), null);
        Set<String> units = new HashSet<>(), shown = new HashSet<>();
        // Positions are compared as strings rounded to 5 decimals, so marker and reply coordinates
        // match despite small floating differences.
        for (int i = 0; i < fleet.getLat().length; i++)
            units.add(String.format("%.5f %.5f", fleet.getLat()[i], fleet.getLon()[i]));
        until(() -> markers().size() == units.size());
        for (OverlayItem m : markers()) {
            shown.add(String.format("%.5f %.5f", m.getPoint().getLatitude(), m.getPoint().getLongitude()));
            assertTrue(m.getDrawable() instanceof BitmapDrawable);   // the unit's label, drawn
        }
        assertEquals(units, shown);
        assertEquals(5, units.size());   // the busy unit and the offline one too
        CustomZoomButtonsController zoom = ((MapView) host.view(R.id.map)).getZoomController();
        // Reads the controller's private visibility field and requires anything but NEVER, so the
        // zoom buttons can appear.
        assertNotEquals(CustomZoomButtonsController.Visibility.NEVER, ReflectionHelpers.getField(zoom, "mVisibility"));
        // Ends the order so the unit is released.
        DispatchServer.end(id, "Handled");
    }

    @Test
    public void theMapShowsTheNearestTaxiTimeToThePickupAndFollowsIt() {
        startMain();
        // The time follows the map centre: 1 minute at the start, 5 minutes once the centre moves
        // away from the nearest unit.
        until(() -> text(R.id.myalertCenter).equals("Nearest taxi in 1 min"));
        ((MapView) host.view(R.id.map)).getController().setCenter(new GeoPoint(45.4000, 20.4200));
        until(() -> text(R.id.myalertCenter).equals("Nearest taxi in 5 min"));
        // The admin map shows the nearest-taxi time, not a count of free taxis.
        assertFalse(host.texts().contains("free taxis"));
    }

    @Test
    public void theActiveVehiclesAreTheUnitsOnShiftWithTheirDrivers() {
        startMain();
        host.nav(R.id.nav_active_vehicles);
        ListView list = (ListView) host.waitFor(ActivityActiveVehicles.class, 5).findViewById(R.id.lvActiveVehicles);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // The four units on shift appear in this order, each with its driver on the next line.
        assertTrue(host.texts(), host.texts().contains("Vehicle 101\nNikola Stanković\nVehicle 102\nDragan Ilić\nVehicle 103\nMilan Kovač\nVehicle 104\nIvana Marić\n"));
    }

    @Test
    public void aVehicleShowsItsDriversShiftAndActiveRides() throws Exception {
        // 1000 m over the Earth's radius of 6371000 m is about 0.008993 degrees of latitude north.
        int done = order("Trg slobode 1", AppHost.LAT, AppHost.LON, AppHost.LAT + Math.toDegrees(1000.0 / 6371000));   // 1 km: 220
        DispatchServer.assign(done, "102");
        DispatchServer.pickup(done);
        DispatchServer.finish(done);
        // This second order is assigned but not finished, so it is the one active ride.
        int running = order("Gimnazijska 5", 45.3807, 20.3916, 0);
        DispatchServer.assign(running, "102");
        startMain();
        openVehicle("102");
        assertEquals("Dragan Ilić", text(R.id.tvDriverName));
        // Both orders count as dispatched, only the finished one as done.
        until(() -> text(R.id.tvDispatchedJobs).equals("2.0"));
        assertEquals("1.0 220.0", text(R.id.tvDoneJobs) + " " + text(R.id.tvTotalPaid));
        assertEquals(1.0, Double.parseDouble(text(R.id.tvTotalDistanceTravelledTaken)), 1e-3);
        double taximeter = Double.parseDouble(text(R.id.tvTaximeterDifferenceKm));
        assertTrue(taximeter > 1.2);   // the way to the pickup too
        // Price per km by taximeter is total paid divided by taximeter km: 220 over the taximeter
        // difference.
        assertEquals(220.0 / taximeter, Double.parseDouble(text(R.id.tvPricePerKmTaximeter)), 1e-9);
        host.click(R.id.btnActiveRides);
        ListView rides = (ListView) host.view(R.id.lvActiveRides);
        until(() -> rides.getAdapter() != null && rides.getAdapter().getCount() == 1);
        assertEquals("Gimnazijska 5", ((TextView) rides.getAdapter().getView(0, null, rides).findViewById(R.id.tvActiveRideAddress)).getText());
        DispatchServer.end(running, "Handled");
    }

    /** The figures the details screen derives: free distance, total takings and the prices per km by GPS and by taximeter. */
    @Test
    public void theShiftStatisticsDeriveFreeDistanceTotalAndPricesPerKm() {
        startMain();
        openVehicle("104");
        until(() -> text(R.id.tvDoneJobs).equals("0.0"));   // its first reply is in
        assertEquals("0.0", text(R.id.tvPricePerKmGps));   // no ride taken yet
        GetVehicleShiftStatisticResponse s = new GetVehicleShiftStatisticResponse();
        s.TaximeterStartKm = 1100;
        s.TaximeterEndKm = 1250;
        s.TotalDistanceTravelled = 80;
        s.TakenDistanceTravelled = 50;
        s.TotalPaid = 120;
        s.TotalPurchaseOrder = 30;
        ((ActivityVehicleDetails) host.current()).onResponse(null, s);
        // 1250 - 1100 = 150 km by taximeter; 80 - 50 = 30 km free; 120 + 30 = 150 in total; 150 /
        // 50 taken km = 3.0 per km by GPS; 150 / 150 taximeter km = 1.0.
        assertEquals("150.0 30.0 150.0 3.0 1.0", text(R.id.tvTaximeterDifferenceKm) + " " + text(R.id.tvTotalDistanceTravelledFree) + " "
                + text(R.id.tvTotal) + " " + text(R.id.tvPricePerKmGps) + " " + text(R.id.tvPricePerKmTaximeter));
    }

    /** The intent that hands a package to the system's installer, once the app has sent it. */
    private Intent installer() {
        // The first view intent the app sent out, or null when none was sent yet.
        return host.outside.stream().filter(i -> Intent.ACTION_VIEW.equals(i.getAction())).findFirst().orElse(null);
    }

    @Test
    public void anUpdateIsLookedForAfterTheWritePermissionAndANewerOneIsDownloadedAndInstalled() throws Exception {
        // With the write permission denied, the update item first asks for it with request code
        // 1341.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        startMain();
        host.nav(R.id.nav_update_app);
        assertEquals(1341, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the grant to the activity directly, which then looks for an update.
        main.onRequestPermissionsResult(1341, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        until(() -> main.getString(R.string.app_up_to_date).equals(ShadowToast.getTextOfLatestToast()));   // the same version as this build
        assertNull(installer());

        // The server now offers version code 81, so the next update check downloads a package.
        DispatchServer.publish(81);
        host.nav(R.id.nav_update_app);
        until(() -> installer() != null);
        Intent install = installer();
        assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive", install.getAction() + " " + install.getType());
        File apk = new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS), "netcab-81.apk");
        // The package is saved in Downloads under its version code with the bytes the server sent.
        assertEquals("NetCab package, version code 81\n", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        assertTrue(install.getData().toString().endsWith("netcab-81.apk"));
    }
}
