/*
 * Drives the app under Robolectric through its messaging features, with an in-process
 * DispatchServer playing the dispatch side: a conversation with the driver of a taken order,
 * sending the push token to the server, and incoming push messages. Before each test a device is
 * prepared and an account stored. Tests that need the map call startMain first, which goes through
 * the autologin screen to MainActivity. Booking tests then call takenOrder, so the messages menu
 * and the order-bound polling exist, and they end their order on the server as their last step.
 * Unread counts are read from the default shared preferences under "msgs_unread" and from the
 * drawer's menu title.
 */
package com.solteno;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galdavex.netcab.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solteno.activity.ActivityAutologin;
import com.solteno.activity.BookingOverview;
import com.solteno.activity.MessagingActivity;
import com.solteno.model.Model;
import com.solteno.util.AndroidId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import netcab.server.DispatchServer;

/** Default flavor, messaging on: messages with the driver, the push token, push messages. */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {

    /**
     * The Robolectric application, used for system services, the default preferences and the local
     * broadcast manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    /**
     * Set only by startMain, so it stays null in the push-token test, which never opens the map.
     */
    private MainActivity main;

    @Before
    public void signedIn() {
        AppHost.prepareDevice();
        // These credentials are the account that orders carry on the server in the other test
        // classes.
        AppHost.storeAccount("marko@example.com", "secret1");
    }

    @After
    public void leave() {
        // Runs after each test, even one that failed half-way.
        host.close();
    }

    private void startMain() {
        host.start(ActivityAutologin.class);
        // The autologin screen hands over to MainActivity by itself; nothing is tapped in between.
        main = host.waitFor(MainActivity.class, 10);
        host.press(main.getString(R.string.done));   // the privacy notice
    }

    /** Orders a taxi now from the map, as the customer does; unit 102 takes it. */
    private int takenOrder() {
        host.click(R.id.book_now_button);
        host.waitFor(BookingOverview.class, 5);
        host.click(R.id.btnConfirmBooking);
        host.waitFor(MainActivity.class, 20);
        // Read after the app is back on MainActivity, so the newest order on the server is the one
        // just confirmed.
        int id = DispatchServer.lastIdTarget();
        DispatchServer.assign(id, "102");
        // Waits for the app's own status poll to see the assignment; until then the messages item
        // and driver panel do not reflect a taken order.
        until(() -> Model.currentState == Model.SessionState.WaitingForTaxi);
        return id;
    }

    private String messagesTitle() {
        // The title carries the unread count in parentheses, for example "Messages (2)", and is
        // plain "Messages" when nothing is unread.
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_messages).getTitle().toString();
    }

    private String row(ListView list, int i, int id) {
        // Builds a fresh row view from the adapter (no convertView), so the text comes from the
        // adapter's data rather than from whatever row is on screen.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    private void until(BooleanSupplier done) {
        // Every wait in this class uses the same limit of 20.
        host.until(done, 20);
    }

    @Test
    public void whileTheTaxiComesTheCustomerReadsTheDriverAndWritesBack() throws Exception {
        startMain();
        int id = takenOrder();
        DispatchServer.say(id, "I am at the corner");
        // The messages item is only expected once an order is taken; it is checked before opening
        // it through the drawer.
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_messages).isVisible());
        host.nav(R.id.nav_messages);
        ListView list = (ListView) host.waitFor(MessagingActivity.class, 5).findViewById(R.id.lst_messages);
        // The adapter can still be null right after the screen opens, so both conditions are
        // needed before counting rows.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Driver: I am at the corner", row(list, 0, R.id.tvMessageSender) + ": " + row(list, 0, R.id.tvMessageText));

        // Whitespace only: after this send the list must still hold a single row.
        host.type(R.id.txb_message, "  ");
        host.clickText(main.getString(R.string.btn_send));   // an empty message is not sent
        host.type(R.id.txb_message, "Coming down");
        host.clickText(main.getString(R.string.btn_send));
        // A count of 2 here also shows the blank message was not added; otherwise the customer's
        // reply would be row 2.
        until(() -> list.getAdapter().getCount() == 2);
        assertEquals("You: Coming down", row(list, 1, R.id.tvMessageSender) + ": " + row(list, 1, R.id.tvMessageText));
        // Masking keeps only the horizontal bits of the row's gravity, so the driver's message
        // must align to the start and the customer's to the end, whatever the vertical gravity.
        assertEquals(Gravity.START, ((LinearLayout) list.getAdapter().getView(0, null, list)).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.END, ((LinearLayout) list.getAdapter().getView(1, null, list)).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        DispatchServer.end(id, "Handled");
    }

    @Test
    public void aNewPushTokenIsStoredByTheServerUnderTheDeviceId() throws Exception {
        // Delivers the Firebase token-refresh event as the system would; the app reacts by sending
        // its token to the server.
        AppHost.deliver(new Intent("com.google.firebase.INSTANCE_ID_EVENT"));
        // The server keys tokens by this Android id, not by the account.
        String device = new AndroidId(app).getAndroidId();
        // The upload happens off the test thread, so this polls up to 100 times at 100 ms, about
        // 10 s in all.
        for (int i = 0; i < 100 && !DispatchServer.tokens().containsKey(device); i++)
            Thread.sleep(100);
        // The server must hold exactly the token Firebase currently reports for this device.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), DispatchServer.tokens().get(device));
    }

    @Test
    public void aPushShowsANotificationTellsTheMapAndCountsAsUnread() throws Exception {
        startMain();
        List<String[]> broadcasts = new ArrayList<>();
        // Captures each local broadcast with action "NOW"; its "messageReceived" extra is a string
        // array.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringArrayExtra("messageReceived"));
            }
        }, new IntentFilter("NOW"));
        AppHost.push("Your taxi waits");
        // The push appears as notification id 0 in the shadow notification manager.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("Your taxi waits", shadowOf(n).getContentText().toString());
        // The map's broadcast carries the text first and "1" second after this first push.
        assertEquals("Your taxi waits 1", broadcasts.get(0)[0] + " " + broadcasts.get(0)[1]);
        // The same text is also shown as a toast.
        assertEquals("Your taxi waits", ShadowToast.getTextOfLatestToast());
        // counted as unread (without an order the map's next poll shows the plain title again)
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("msgs_unread", 0));
    }

    /** Each push adds one unread message, with or without text; reading the messages clears the count. */
    @Test
    public void theUnreadCountRisesWithEachPushAndReadingClearsIt() throws Exception {
        startMain();
        int id = takenOrder();
        AppHost.push("One");
        // A messaging event with only an unrelated extra: it still raises the count but produces
        // no visible message.
        AppHost.deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("other", "x"));   // no text: counted, not shown
        // Counted straight away on delivery, before any poll: one for "One" and one for the empty
        // push.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("msgs_unread", 0));
        until(() -> messagesTitle().equals("Messages (2)"));   // the order's next poll shows the stored count
        AppHost.push("Three");
        until(() -> messagesTitle().equals("Messages (3)"));
        host.nav(R.id.nav_messages);
        host.waitFor(MessagingActivity.class, 5);
        // Opening the messages screen resets the stored count to 0; the -1 default keeps a missing
        // key from passing as read.
        until(() -> PreferenceManager.getDefaultSharedPreferences(app).getInt("msgs_unread", -1) == 0);
        host.back();
        // After returning to the map, its next poll shows the title without a count.
        until(() -> messagesTitle().equals("Messages"));
        // Ends the order so the server holds no open order for the next test.
        DispatchServer.end(id, "Handled");
    }
}
