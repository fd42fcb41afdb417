package com.solteno;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galdavex.netcab.R;
import com.solteno.util.AppSettings;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import netcab.server.DispatchServer;

/**
 * The host's part: starts activities the way a phone does under Robolectric, follows the activities they start,
 * hands results back, draws the frames of its windows, and drives views as a finger or a key does. The stand-in
 * dispatch server runs in the same JVM.
 */
public class AppHost {

    public static final double LAT = 45.3816, LON = 20.3903;
    /** The phone's Android id (Robolectric leaves it out; anonymous orders of the ekstra flavor need one). */
    public static final String DEVICE = "5a1e0c0ffee00001";

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        final Intent intent;
        Entry(ActivityController<? extends Activity> controller, int requestCode, Intent intent) {
            this.controller = controller;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    private final Deque<Entry> stack = new ArrayDeque<>();
    private Bitmap frame;
    private final java.util.Set<View> drawnMaps = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
    /** Every map screen started, closed ones too: an earlier test's polling timers would go on into the next test. */
    private static final java.util.List<MainActivity> mains = new java.util.ArrayList<>();
    /** Intents for other apps (dialer, browser), in the order the app sent them. */
    public final java.util.List<Intent> outside = new java.util.ArrayList<>();

    /** The stand-in server's port: the one in the app's host setting. */
    public static int port() {
        AppSettings.initialize(RuntimeEnvironment.getApplication());
        return Integer.parseInt(AppSettings.getHost().split(":")[1]);
    }

    /** A fresh server up, permissions granted, GPS on with a fix at the city centre; the app's static state as at a fresh start. */
    public static void prepareDevice() {
        for (MainActivity main : mains) {
            main.stopRepeatingTask();
            if (main.repeatTask != null)
                main.repeatTask.cancel();
        }
        mains.clear();
        DispatchServer.start(port()).stop();     // a fresh server: its accounts and orders as in its data files
        DispatchServer.start(port());
        com.solteno.model.Model.currentState = com.solteno.model.Model.SessionState.WithoutOrder;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, DEVICE);
        locate(LAT, LON);
    }

    /** The device's GPS fix moves here. */
    public static void locate(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
    }

    /** Process-wide flags survive between tests in one JVM, as they would not between two starts of the app. */
    static void resetStatic(Class<?> cls, String field, Object value) {
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Stores a signed-in account, as a previous login leaves it (the profile from the server's account). */
    public static void storeAccount(String email, String password) {
        Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());
        settings.setEmail(email);
        settings.setPassword(password);
        String[] profile = DispatchServer.profile(email);
        if (profile != null) {
            settings.setName(profile[0]);
            settings.setSurname(profile[1]);
            settings.setMobile(profile[2]);
        }
        settings.setLoginAtive(true);
    }

    public Activity start(Class<? extends Activity> cls) {
        return start(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Starts the activity an intent names, with the extras its caller puts in. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            push(new Entry(Robolectric.buildActivity(cls, intent).setup(), -1, intent));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return settle(1);
    }

    private void push(Entry entry) {
        stack.push(entry);
        if (entry.controller.get() instanceof MainActivity)
            mains.add((MainActivity) entry.controller.get());
    }

    public Activity current() {
        return stack.peek().controller.get();
    }

    /** Lets time pass, the app's clock as fast as the real one (server replies arrive on other threads), then follows
     *  started and finished activities. */
    public Activity settle(double seconds) {
        long last = System.currentTimeMillis(), end = last + (long) (seconds * 1000);
        do {
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
            follow();
            drawFrame();
        } while (last < end);
        ShadowLooper.idleMainLooper();
        follow();
        return current();
    }

    /** Waits (up to the given seconds) until the condition holds. */
    public void until(java.util.function.BooleanSupplier done, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not reached; showing " + current().getClass().getSimpleName() + ":\n" + texts());
            settle(0.2);
        }
    }

    /** The push host's part: a message with a notification and the text as data, handed to the app's service. */
    public static void push(String text) {
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("gcm.notification.title", "NetCab")
                .putExtra("gcm.notification.body", text).putExtra("message", text));
    }

    /** Starts the service the manifest names for the action. */
    public static void deliver(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        intent.setPackage(app.getPackageName());
        try {
            Robolectric.buildService(Class.forName(app.getPackageManager().resolveService(intent, 0).serviceInfo.name)
                    .asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits (up to the given seconds) until the current activity is of the given class. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> cls, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!cls.isInstance(current()) && System.currentTimeMillis() < end)
            settle(0.2);
        if (!cls.isInstance(current()))
            throw new AssertionError("expected " + cls.getSimpleName() + " but showing " + current().getClass().getSimpleName());
        return (T) current();
    }

    /** Waits (up to the given seconds) until a window shows the text; returns all texts shown then. */
    public String waitForText(String text, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!texts().contains(text) && System.currentTimeMillis() < end)
            settle(0.2);
        if (!texts().contains(text))
            throw new AssertionError("no \"" + text + "\" in\n" + texts());
        return texts();
    }

    private void follow() {
        boolean changed = true;
        while (changed && !stack.isEmpty()) {
            changed = false;
            Activity top = current();
            ShadowActivity shadow = shadowOf(top);
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() == null)
                outside.add(next.intent);
            if (next != null && next.intent.getComponent() != null) {
                launch(next.intent, next.requestCode, top.isFinishing());
                changed = true;
            } else if (top.isFinishing() && stack.size() > 1) {
                Entry done = stack.pop();
                done.controller.pause().stop().destroy();
                Entry parent = stack.peek();
                if (done.requestCode >= 0)
                    shadowOf(parent.controller.get()).callOnActivityResult(done.requestCode, shadow.getResultCode(), shadow.getResultIntent());
                parent.controller.restart().start().resume().postResume();
                changed = true;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode, boolean replaceTop) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Entry parent = stack.peek();
            Intent requestIntent = intent;
            if (replaceTop || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && parent.controller.get().getClass() == cls) {
                stack.pop().controller.pause().stop().destroy();
            } else {
                parent.controller.pause();
            }
            // FLAG_ACTIVITY_FORWARD_RESULT: the result goes to the caller of the activity that starts it
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 && parent.requestCode >= 0) {
                if (!replaceTop) {
                    parent.controller.stop().destroy();
                    stack.pop();
                }
                requestCode = parent.requestCode;
                requestIntent = parent.intent;
            }
            push(new Entry(Robolectric.buildActivity(cls, intent).setup(), requestCode, requestIntent));
        } catch (ClassNotFoundException e) {
            // an outside activity (dialer, browser, settings): nothing to show here
        }
    }

    public View view(int id) {
        View v = current().findViewById(id);
        if (v == null)
            throw new AssertionError("no view " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id)
                    + " in " + current().getClass().getSimpleName());
        return v;
    }

    public void click(int id) {
        tap(view(id));
        settle(0.5);
    }

    /** As a finger's tap: the nearest clickable view that holds the view takes it (a list row without an id); a text
     *  field takes focus; a disabled view takes no tap. */
    private static void tap(View v) {
        View target = v;
        while (!target.isClickable() && target.getParent() instanceof View)
            target = (View) target.getParent();
        if (!target.isEnabled())
            return;
        if (target.isFocusableInTouchMode())
            target.requestFocus();
        (target.isClickable() ? target : v).performClick();
    }

    /** Types the text into a field, or sets a RatingBar's stars to the number, a DatePicker to YYYY-MM-DD or a
     *  TimePicker to HH:MM, as a finger does. */
    public void type(int id, String text) {
        String[] parts = text.split("[-:]");
        if (view(id) instanceof RatingBar)
            ((RatingBar) view(id)).setRating(Float.parseFloat(text));
        else if (view(id) instanceof DatePicker)
            ((DatePicker) view(id)).updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        else if (view(id) instanceof TimePicker) {
            ((TimePicker) view(id)).setHour(Integer.parseInt(parts[0]));
            ((TimePicker) view(id)).setMinute(Integer.parseInt(parts[1]));
        } else
            ((TextView) view(id)).setText(text);
        settle(0.2);
    }

    /** The keyboard's action key on a field: its labelled action, else its own action, else Next or Done as the keyboard offers. */
    public void enter(int id) {
        TextView field = (TextView) view(id);
        int action = field.getImeActionLabel() != null ? field.getImeActionId() : field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        if (action == EditorInfo.IME_ACTION_UNSPECIFIED)
            action = field.focusSearch(View.FOCUS_FORWARD) != null ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE;
        field.onEditorAction(action);
        settle(0.5);
    }

    /** Clicks the visible view showing this text (a button without an id, a dialog's button), topmost window first. */
    public void clickText(String text) {
        long end = System.currentTimeMillis() + 5000;   // a dialog may come with a reply
        do {
            java.util.List<View> roots = rootViews();
            for (int i = roots.size() - 1; i >= 0; i--) {
                View v = find(roots.get(i), text);
                if (v != null) {
                    tap(v);
                    settle(0.5);
                    return;
                }
            }
            settle(0.2);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("nothing shows \"" + text + "\" in " + current().getClass().getSimpleName());
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    public void nav(int itemId) {
        DrawerLayout drawer = (DrawerLayout) view(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        NavigationView nav = (NavigationView) view(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        settle(1);
    }

    /** Clicks the button with this text in any window (a dialog's answer). */
    public void press(String label) {
        clickText(label);
    }

    /** Taps the first row of the shown list whose texts contain the text, waiting up to 5 s for the row to come. */
    public void pick(int listId, String text) {
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view(listId);
        long end = System.currentTimeMillis() + 5000;
        do {
            for (int i = 0; list.isShown() && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                StringBuilder sb = new StringBuilder();
                collect(row, sb);
                if (sb.indexOf(text) >= 0) {
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                    settle(0.5);
                    return;
                }
            }
            settle(0.2);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("no row " + text + " in " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(listId));
    }

    /** The phone turned: the screen on top is built anew, as a configuration change does. */
    public Activity recreate() {
        stack.peek().controller.recreate();
        return settle(0.5);
    }

    /** Closes every activity still open, top first, as leaving the app does. */
    public void close() {
        if (!stack.isEmpty())
            stack.peek().controller.pause();
        while (!stack.isEmpty())
            stack.pop().controller.stop().destroy();
    }

    /** The back key as a phone sends it: to the topmost window, through its key handling (the activity's onKeyDown). */
    public void back() {
        java.util.List<View> roots = rootViews();
        View top = roots.get(roots.size() - 1);
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle(0.5);
    }

    /** The map's taxi markers (title CarMarker, the unit id as snippet). */
    public java.util.List<OverlayItem> taxis() {
        java.util.List<OverlayItem> items = new java.util.ArrayList<>();
        for (Overlay o : ((MapView) view(R.id.map)).getOverlays())
            for (int i = 0; o instanceof ItemizedIconOverlay && i < ((ItemizedIconOverlay<?>) o).size(); i++)
                if (((ItemizedIconOverlay<?>) o).getItem(i).getTitle().equals("CarMarker"))
                    items.add((OverlayItem) ((ItemizedIconOverlay<?>) o).getItem(i));
        return items;
    }

    /** Taps the unit's car on the map (waiting up to 20 s for it), the map first centred on it. */
    public void tapTaxi(String unit) {
        MapView map = (MapView) view(R.id.map);
        long end = System.currentTimeMillis() + 20000;
        while (taxis().stream().noneMatch(m -> m.getSnippet().equals(unit)) && System.currentTimeMillis() < end)
            settle(0.2);
        OverlayItem taxi = taxis().stream().filter(m -> m.getSnippet().equals(unit)).findFirst()
                .orElseThrow(() -> new AssertionError("no taxi " + unit + " on the map"));
        map.getController().setCenter(taxi.getPoint());
        settle(1);
        Point p = map.getProjection().toPixels(taxi.getPoint(), null);
        float y = p.y - taxi.getDrawable().getIntrinsicHeight() / 2f;
        touch(map, MotionEvent.ACTION_DOWN, p.x, y);
        touch(map, MotionEvent.ACTION_UP, p.x, y);
        settle(0.5);
    }

    /** A finger drags the given place of the map to its centre. */
    public void drag(double lat, double lon) {
        MapView map = (MapView) view(R.id.map);
        Point p = map.getProjection().toPixels(new GeoPoint(lat, lon), null);
        float cx = map.getWidth() / 2f, cy = map.getHeight() / 2f;
        touch(map, MotionEvent.ACTION_DOWN, p.x, p.y);
        for (int i = 1; i <= 10; i++) {
            touch(map, MotionEvent.ACTION_MOVE, p.x + (cx - p.x) * i / 10, p.y + (cy - p.y) * i / 10);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);   // the finger rests before it lifts: no fling
        touch(map, MotionEvent.ACTION_MOVE, cx, cy);
        touch(map, MotionEvent.ACTION_UP, cx, cy);
        settle(0.5);
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** What a phone's screen does each frame for the views that wait on it (Robolectric draws no window): a view's
     *  scroll goes on (a drawer sliding), and the map, drawn fetching no tiles, tells of an animated move. */
    private void drawFrame() {
        if (!stack.isEmpty())
            for (View root : rootViews())
                drawFrame(root);
    }

    private void drawFrame(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        v.computeScroll();
        if (v instanceof MapView && drawnMaps.add(v)) {   // drawn at each layout pass from now on
            MapView map = (MapView) v;
            map.setUseDataConnection(false);
            map.getViewTreeObserver().addOnPreDrawListener(() -> {
                if (map.getWidth() > 0 && map.getHeight() > 0) {
                    // a LEGACY-mode bitmap keeps every drawing as text, which grows with each frame: a fresh one each time there
                    if (frame == null || frame.getWidth() != map.getWidth() || frame.getHeight() != map.getHeight()
                            || org.robolectric.config.ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.LEGACY)
                        frame = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
                    org.robolectric.util.ReflectionHelpers.callInstanceMethod(map, "dispatchDraw",
                            org.robolectric.util.ReflectionHelpers.ClassParameter.from(Canvas.class, new Canvas(frame)));
                }
                return true;
            });
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            drawFrame(((ViewGroup) v).getChildAt(i));
    }

    /** The texts of the visible TextViews (buttons included) of the current screen and its dialogs. */
    public String texts() {
        StringBuilder sb = new StringBuilder();
        for (View root : rootViews())
            collect(root, sb);
        return sb.toString();
    }

    /** The root views of the current activity's windows (its own, its dialogs and popups), bottom first. */
    java.util.List<View> rootViews() {
        java.util.List<View> roots = new java.util.ArrayList<>();
        android.view.WindowManagerGlobal wmg = android.view.WindowManagerGlobal.getInstance();
        for (String name : wmg.getViewRootNames()) {
            View root = wmg.getRootView(name);
            android.content.Context c = root.getContext();
            while (c instanceof android.content.ContextWrapper && !(c instanceof Activity))
                c = ((android.content.ContextWrapper) c).getBaseContext();
            if (root == current().getWindow().getDecorView() || c == current())
                roots.add(root);
        }
        return roots;
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0)
                sb.append(t).append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
