package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.galdavex.netcab.R;
import com.solteno.activity.ActivityAutologin;
import com.solteno.permission.Permission;
import com.solteno.util.AppSettings;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import netcab.server.DispatchServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher logs in with the stored account and opens the map screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final AppHost host = new AppHost();

    @Before
    public void device() {
        AppHost.prepareDevice();
    }

    @Test
    public void storedAccountReachesTheMapScreen() {
        AppHost.storeAccount("marko@example.com", "secret1");
        host.start(ActivityAutologin.class);
        MainActivity main = host.waitFor(MainActivity.class, 20);
        assertTrue(main.findViewById(R.id.map) instanceof MapView);
        assertNotNull(main.findViewById(R.id.myLayout));
        TextView address = main.findViewById(R.id.tvCenter);
        host.settle(3);
        // The centre text comes from the server's nearest-address reply, which lists only streets
        // within its service area, nearest first.
        assertEquals("Trg slobode 1", address.getText().toString());
        assertTrue(Settings.getInstance(main).getLoginActive());
        assertEquals(1284, main.getWindow().getDecorView().getSystemUiVisibility());   // full screen, the navigation bar shown
    }

    private static int logins() {
        return DispatchServer.requests().split("/ Login marko@example.com", -1).length - 1;
    }

    @Test
    public void withALateFirstFixTheLauncherLogsInOnceAndSoAtItsNextStart() {
        AppHost.storeAccount("marko@example.com", "secret1");
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (int start = 1; start <= 2; start++) {
            // Every provider's last fix is cleared, so the launcher starts without a location.
            for (String provider : lm.getAllProviders())
                shadowOf(lm).setLastKnownLocation(provider, null);   // no fix yet
            host.start(ActivityAutologin.class);
            host.waitFor(MainActivity.class, 20);   // the launcher's timer logged in
            // The fix arrives only after the map screen is open; the count below shows that it
            // starts no second login.
            AppHost.locate(AppHost.LAT, AppHost.LON);
            host.settle(2);
            // The server log lasts across both launches within this test, so the expected total is
            // the launch number: 1, then 2.
            assertEquals(start, logins());
            // The activities are closed so that the second pass starts the launcher anew.
            host.close();
        }
    }

    @Test
    public void withoutThePhonePermissionTheLoginGoesOnceWithoutTheDeviceId() {
        AppHost.storeAccount("marko@example.com", "secret1");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity launcher = host.start(ActivityAutologin.class);
        host.waitFor(MainActivity.class, 20);
        // Robolectric does not answer the permission request itself, so the denial is delivered to
        // the launcher by hand with request code 1342.
        launcher.onRequestPermissionsResult(1342, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        host.settle(3);
        assertEquals(1, logins());
    }

    @Test
    public void withoutNetworkTheConnectivityDialogShowsInstead() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity shown = host.start(ActivityAutologin.class);
        host.settle(3);
        assertTrue(host.current() instanceof ActivityAutologin);
        assertTrue(host.texts().contains(shown.getString(R.string.dialog_connectivity_error)));
        // The launcher neither moves on nor finishes; it stays open behind the dialog.
        assertFalse(shown.isFinishing());
    }

    @Test
    public void permissionsAreAskedForOnlyWhenOneIsMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Permission permission = new Permission(activity);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
        // The prepared device holds the location permission, so nothing is missing yet.
        assertFalse(permission.lacksPermissions(location));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A single missing permission among several is enough.
        assertTrue(permission.lacksPermissions(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION}));
        permission.requestMultiplePermissions(location, 1340);
        // The shadow records the request code, which shows the request reached the activity.
        assertEquals(1340, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    /** Services and attachBaseContext read AppSettings before initialize runs: they must get the flavor's values. */
    @Test
    public void appSettingsAnswerTheFlavorValuesBeforeInitialize() throws Exception {
        ClassLoader parent = AppSettings.class.getClassLoader();
        String name = AppSettings.class.getName();
        // The loader defines AppSettings again from its class file and leaves every other class to
        // the parent. Its static state therefore starts fresh, and initialize never runs on that
        // copy.
        Class<?> fresh = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (!n.equals(name))
                    return super.loadClass(n, resolve);
                try (InputStream in = parent.getResourceAsStream(n.replace('.', '/') + ".class")) {
                    byte[] b = in.readAllBytes();
                    return defineClass(n, b, 0, b.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(n, e);
                }
            }
        }.loadClass(name);
        // Only the normally loaded copy is initialized; every static getter that takes no
        // arguments and whose name starts with "get" must then answer as the untouched copy does.
        AppSettings.initialize(RuntimeEnvironment.getApplication());
        int compared = 0;
        for (Method getter : AppSettings.class.getMethods()) {
            if (Modifier.isStatic(getter.getModifiers()) && getter.getName().startsWith("get") && getter.getParameterCount() == 0) {
                // The getter's name is the assertion message, so a failure names the setting that
                // differs.
                assertEquals(getter.getName(), getter.invoke(null), fresh.getMethod(getter.getName()).invoke(null));
                compared++;
            }
        }
        // Checking the count keeps the loop from passing without comparing anything.
        assertTrue(compared > 30);
    }
}
