/*
 * Drives the account screens through an AppHost, typing into fields, tapping visible texts and
 * answering dialogs, then checks the outcome in the app's Settings and in DispatchServer's users
 * listing. Waits are loops of short settles with a bounded count, so a missing message fails with
 * the texts on screen rather than hanging. Most tests start at ActivityLogin or go through
 * ActivityAutologin to the map; startSignedIn stores an account first when one is given. The last
 * test skips the screens and feeds JSON straight to parseResponseFromJson to pin down how each
 * reply's status decides its response code.
 */
package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.galdavex.netcab.R;
import com.solteno.activity.ActivityAutologin;
import com.solteno.activity.ActivityLogin;
import com.solteno.activity.ActivitySetting;
import com.solteno.model.CancelOrder;
import com.solteno.requests.Login;
import com.solteno.requests.Register;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.CancelOrderResponse;
import com.solteno.responses.LoginResponse;
import com.solteno.responses.RegisterResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import netcab.server.DispatchServer;

/** The account jobs as a user reaches them against a fresh stand-in server, then their refusals and error paths. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * JUnit 4 builds a new test instance per test method, so each test gets its own host.
     */
    private final AppHost app = new AppHost();

    /**
     * Runs before every test, so each one starts from the device state AppHost.prepareDevice sets
     * up.
     */
    @Before
    public void device() throws Exception {
        AppHost.prepareDevice();
    }

    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static Settings settings() {
        return Settings.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The stand-in server holds this account line (its users listing). */
    private static void has(String account) {
        // The whole listing is the failure message; the check is a substring match, so a fragment
        // such as a status alone matches any account line holding it.
        assertTrue(DispatchServer.users(), DispatchServer.users().contains(account));
    }

    /**
     * Finds the view by its shown text, so it depends on the resource string rather than an id.
     */
    private void tap(int text) {
        app.clickText(s(text));
    }

    /** Waits (a reply may take a while) until the screen or a dialog shows the message, then presses the button. */
    private void answer(int message, int button) {
        // At most 75 settles of 0.2 s, about 15 seconds, leaving early once the message is among
        // the shown texts.
        for (int i = 0; i < 75 && !app.texts().contains(s(message)); i++)
            app.settle(0.2);
        // Checked after the loop so a timeout fails with the list of texts actually on screen.
        assertTrue(app.texts(), app.texts().contains(s(message)));
        // A button of 0 leaves the message as it is, for checks that end on it.
        if (button != 0)
            tap(button);
    }

    /** Types into the fields: id, text, id, text... */
    private void fill(Object... idsAndTexts) {
        // Walks the arguments in pairs; an odd count throws ArrayIndexOutOfBoundsException at the
        // last id, and a non-Integer id throws ClassCastException.
        for (int i = 0; i < idsAndTexts.length; i += 2)
            app.type((Integer) idsAndTexts[i], (String) idsAndTexts[i + 1]);
    }

    /**
     * Does not wait for the reply; callers follow with answer or waitFor.
     */
    private void logIn(String email, String password) {
        fill(R.id.etEmail, email, R.id.etPassword, password);
        tap(R.string.login);
    }

    /** The map after the start, with this account stored by an earlier login (or none). */
    private void startSignedIn(String email, String password) {
        // With a null email nothing is stored and the map comes up signed out.
        if (email != null)
            AppHost.storeAccount(email, password);
        // The start goes through ActivityAutologin, which must hand over to MainActivity within 20
        // seconds.
        app.start(ActivityAutologin.class);
        app.waitFor(MainActivity.class, 20);
        // The privacy notice is only waited for and dismissed when an account was stored.
        if (email != null) {
            app.waitForText(s(R.string.done), 10);
            tap(R.string.done);   // privacy notice
        }
    }

    @Test
    public void logInFromTheMap() {
        // Adds a device account of type com.google to the shadow AccountManager so the login
        // screen has an email to suggest.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("marko@example.com", "com.google"));
        startSignedIn(null, null);
        app.nav(R.id.nav_login);
        assertEquals("marko@example.com", ((AutoCompleteTextView) app.view(R.id.etEmail)).getAdapter().getItem(0).toString());   // the phone's account offered
        logIn("marko@example.com", "secret1");
        app.waitFor(MainActivity.class, 15);
        // Name, surname, mobile, Ekstra user id and login flag are joined so one assertion checks
        // everything the login reply stored.
        assertEquals("Marko Petrović +381641234567 1 true", settings().getName() + " " + settings().getSurname() + " "
                + settings().getMobile() + " " + settings().getEkstraIdAppUser() + " " + settings().getLoginActive());
        assertEquals(s(R.string.logout), ((NavigationView) app.view(R.id.nav_view)).getMenu().findItem(R.id.nav_login).getTitle());
        assertEquals(s(R.string.logout), ((TextView) app.view(R.id.logout_button)).getText().toString());   // the map's button too
        has("marko@example.com / secret1  Marko Petrović +381641234567  verified, signed in");
    }

    @Test
    public void logOutIsRefusedWhileAnOrderRunsThenSignsOff() {
        startSignedIn("marko@example.com", "secret1");
        has("verified, signed in");   // the automatic login
        // Books a taxi at once and confirms it, so an order is running when logout is tried.
        app.click(R.id.book_now_button);
        app.click(R.id.btnConfirmBooking);
        app.waitFor(MainActivity.class, 15);
        app.nav(R.id.nav_login);
        app.click(R.id.logout_button);
        answer(R.string.no_logout_while_booking_active, R.string.close);
        // The refused logout leaves the login flag set.
        assertTrue(settings().getLoginActive());
        // Cancelling needs the yes confirmation; its result message is then closed.
        app.click(R.id.cancel_taxi_button);
        tap(R.string.myyes);
        answer(R.string.mresponce, R.string.close);
        app.nav(R.id.nav_login);
        // With no order left, the same menu item now signs off and opens the login screen.
        app.waitFor(ActivityLogin.class, 15);
        // The three values joined give "false" only when email and password are both empty and the
        // flag is false.
        assertEquals("false", settings().getEmail() + settings().getPassword() + settings().getLoginActive());
        // No account line in the server listing still says it is signed in.
        assertFalse(DispatchServer.users().contains("signed in"));
    }

    @Test
    @Config(qualifiers = "sr-rRS")
    public void registerWithTheCountrysPrefix() {
        app.start(ActivityLogin.class);
        tap(R.string.btn_register);
        tap(R.string.done);
        // The mobile is typed in local form, with a leading 0 and spaces; the server listing below
        // holds it with the +381 prefix, the 0 dropped and the spaces removed, the prefix
        // following the sr-rRS locale.
        fill(R.id.etFirstName, "Ana", R.id.etSurname, "Kovač", R.id.etMobile, "064 111 2233");
        tap(R.string.btn_next);
        fill(R.id.etEmail, "ana@example.com", R.id.etPasswordMin, "secret3", R.id.etPasswordRepeat, "secret3");
        tap(R.string.btn_register);
        // Back leaves the screen while the terms show, and on return the email and passwords must
        // be typed again.
        app.back();   // leaves the screen while the terms show, then comes back to it
        tap(R.string.btn_next);
        fill(R.id.etEmail, "ana@example.com", R.id.etPasswordMin, "secret3", R.id.etPasswordRepeat, "secret3");
        tap(R.string.btn_register);
        tap(R.string.btn_accept_terms);
        answer(R.string.dialog_account_created_message, R.string.close);
        // After the dialog, the login screen comes back with the new email already filled in.
        assertEquals("ana@example.com", ((TextView) app.waitFor(ActivityLogin.class, 2).findViewById(R.id.etEmail)).getText().toString());
        has("ana@example.com / secret3  Ana Kovač +381641112233  not verified");
    }

    @Test
    public void forgotPasswordThenResendValidation() {
        app.start(ActivityLogin.class);
        tap(R.string.btn_forgot_password);
        app.type(R.id.changeetEmail, "marko@example.com");
        tap(R.string.btn_reset_password);
        answer(R.string.resetpasswordmsg1, R.string.close);
        // The password the reset set on the server is read back from it and used to log in.
        logIn("marko@example.com", DispatchServer.password("marko@example.com"));
        // Polls the login flag up to 75 times 0.2 s before checking that the login screen is
        // finishing.
        for (int i = 0; i < 75 && !settings().getLoginActive(); i++)
            app.settle(0.2);
        assertTrue(app.current().isFinishing());

        app.start(ActivityLogin.class);
        // The first tap opens the resend form, the second tap of the same text sends it.
        tap(R.string.btn_resend_validation);
        app.type(R.id.changeetEmail, "jelena@example.com");
        tap(R.string.btn_resend_validation);
        answer(R.string.resendValidationMsg1, R.string.close);
        app.waitFor(ActivityLogin.class, 2);
    }

    @Test
    public void changePasswordThenProfile() {
        // Name and surname are put into Settings before the start so the profile screen opens with
        // them filled.
        settings().setName("Marko");
        settings().setSurname("Petrović");
        startSignedIn("marko@example.com", "secret1");
        app.nav(R.id.nav_settings);
        tap(R.string.btn_change_password);
        fill(R.id.currentpassedittext, "secret1", R.id.newpassedittext, "secret9", R.id.reppassedittext, "secret9");
        tap(R.string.btn_change_password);
        // Closing the success message with done returns to the settings screen, where the profile
        // is then changed.
        answer(R.string.tresponce, R.string.done);
        app.waitFor(ActivitySetting.class, 2);
        fill(R.id.surnameUser, "Petrovic", R.id.phUser, "+381641110000");
        tap(R.string.btn_save);
        answer(R.string.tresponce, 0);
        // The server holds the new password together with the changed surname and mobile.
        has("marko@example.com / secret9  Marko Petrovic +381641110000");
        assertEquals("secret9 Petrovic +381641110000", settings().getPassword() + " " + settings().getSurname() + " " + settings().getMobile());
    }

    @Test
    public void theGpsNoticeShowsAgainOnATurnedScreen() {
        app.start(ActivityLogin.class);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Turning the GPS provider off makes the login screen show its notice.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.waitForText("GPS disabled", 2);
        // Recreates the activity while the notice is up, as on a screen turn.
        app.recreate();   // turned while the notice shows
        // The provider is switched on and off again; the recreated screen must still show the
        // notice a second time.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.settle(0.5);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.waitForText("GPS disabled", 2);
    }

    @Test
    public void loginRefusals() {
        app.start(ActivityLogin.class);
        // A malformed email and then an empty password: both are refused on the fields without a
        // request.
        logIn("marko@", "secret1");
        logIn("marko@example.com", "");
        // The email error from the first attempt is still shown after the second, which failed
        // only on the password.
        assertEquals(s(R.string.dialog_register_wrong_email), ((TextView) app.view(R.id.etEmail)).getError().toString());
        assertEquals(s(R.string.dialog_register_wrong_password), ((TextView) app.view(R.id.etPassword)).getError().toString());
        assertEquals("", settings().getEmail());   // stored only as the request goes out
        logIn("marko@example.com", "secret2");   // a wrong password: status 3, which blames neither field alone
        answer(R.string.dialog_invalid_login, R.string.done);
        // The wrong-password reply must not put the login-failed error on the email field.
        assertFalse(s(R.string.dialog_login_failed).equals(String.valueOf(((TextView) app.view(R.id.etEmail)).getError())));
        // An unverified account gets its own dialog, lands on the map and stays signed out.
        logIn("jelena@example.com", "secret2");
        answer(R.string.dialog_login_not_verified, R.string.done);
        app.waitFor(MainActivity.class, 2);
        assertFalse(settings().getLoginActive());
    }

    @Test
    public void registerRefusals() {
        app.start(ActivityLogin.class);
        tap(R.string.btn_register);
        tap(R.string.done);
        // Validation runs in this order: missing first name, too short a mobile, an email without
        // a domain, mismatched passwords, then the server's refusal of an existing email.
        fill(R.id.etSurname, "Kovač", R.id.etMobile, "+381641112233");
        tap(R.string.btn_next);
        answer(R.string.dialog_register_first_name_missing, R.string.close);
        fill(R.id.etFirstName, "Ana", R.id.etMobile, "+38164");
        tap(R.string.btn_next);
        answer(R.string.dialog_register_mobile_missing, R.string.close);
        app.type(R.id.etMobile, "+381641112233");
        tap(R.string.btn_next);
        app.type(R.id.etEmail, "marko@example");
        tap(R.string.btn_register);
        answer(R.string.dialog_register_wrong_email, R.string.close);
        fill(R.id.etEmail, "marko@example.com", R.id.etPasswordMin, "secret3", R.id.etPasswordRepeat, "secret4");
        tap(R.string.btn_register);
        answer(R.string.dialog_register_password_mismatch, R.string.close);
        app.type(R.id.etPasswordRepeat, "secret3");
        tap(R.string.btn_register);
        tap(R.string.btn_accept_terms);
        answer(R.string.dialog_account_user_exist_message, 0);
        // The existing account on the server keeps its first password and name.
        has("marko@example.com / secret1  Marko");
    }

    @Test
    public void forgotAndResendRefusals() {
        app.start(ActivityLogin.class);
        tap(R.string.btn_forgot_password);
        app.type(R.id.changeetEmail, "nobody@example.com");
        // Resetting an unknown email gives the second reset message.
        tap(R.string.btn_reset_password);
        answer(R.string.resetpasswordmsg2, R.string.close);
        app.back();
        tap(R.string.btn_resend_validation);
        app.type(R.id.changeetEmail, "marko@example.com");
        // Resending validation for an already verified account gives the second resend message,
        // and for an unknown one the third reset message.
        tap(R.string.btn_resend_validation);
        answer(R.string.resendValidationMsg2, R.string.close);
        app.type(R.id.changeetEmail, "nobody@example.com");
        tap(R.string.btn_resend_validation);
        answer(R.string.resetpasswordmsg3, 0);
    }

    @Test
    public void profileRefusals() {
        startSignedIn("marko@example.com", "secret1");
        app.nav(R.id.nav_settings);
        tap(R.string.btn_change_password);
        // A wrong current password gives onotify; the new passwords are kept in the fields for the
        // next try.
        fill(R.id.currentpassedittext, "secret2", R.id.newpassedittext, "secret9", R.id.reppassedittext, "secret9");
        tap(R.string.btn_change_password);
        answer(R.string.onotify, R.string.done);
        // The new password stays as typed before and the repeat differs, so pnotify follows.
        fill(R.id.currentpassedittext, "secret1", R.id.reppassedittext, "secret8");
        tap(R.string.btn_change_password);
        answer(R.string.pnotify, R.string.done);
        app.back();
        // Changing the email to another existing account's email is refused with tresponce2.
        fill(R.id.oldEmail, "jelena@example.com", R.id.phUser, "+381641110000");
        tap(R.string.btn_save);
        answer(R.string.tresponce2, 0);
        // None of the refused changes reach the server's listing.
        has("marko@example.com / secret1  Marko Petrović +381641234567");
    }

    @Test
    public void noServerAndAWrongReplyShowTheirMessages() throws Exception {
        app.start(ActivityLogin.class);
        // Starting and at once stopping the server on the app's port leaves nothing listening, so
        // login fails with the connectivity message.
        DispatchServer.start(AppHost.port()).stop();
        logIn("marko@example.com", "secret1");
        answer(R.string.dialog_connectivity_error, R.string.done);
        // Binds the same port on loopback with a backlog of 50 so the app connects but gets no
        // usable reply.
        try (ServerSocket other = new ServerSocket(AppHost.port(), 50, InetAddress.getLoopbackAddress())) {
            // accept throws once the socket is closed by the try block, which ends the loop and
            // the thread.
            new Thread(() -> {   // something else takes the port: no TLS, no service
                try {
                    while (true)
                        other.accept().close();
                } catch (IOException closed) {
                }
            }).start();
            logIn("marko@example.com", "secret1");
            // A connection that gives no service shows the general error message, not the
            // connectivity one.
            answer(R.string.dialog_error_message, 0);
        }
        assertFalse(settings().getLoginActive());
    }

    private static LoginResponse reply(TaxiMessage request, String json) throws Exception {
        // A null string stands for no reply at all; each parsed response is cast to LoginResponse,
        // so Register and CancelOrder responses are read through it too.
        return (LoginResponse) request.parseResponseFromJson(json == null ? null : new JSONObject(json));
    }

    /** A reply counts only with its status: without it the response is 3, whatever else it holds. */
    @Test
    public void repliesCountOnlyWithTheirStatus() throws Exception {
        assertEquals(3, reply(new Login(), null).getResponse());   // no reply at all
        assertEquals(3, reply(new Login(), "{\"AppUserName\":\"Marko\"}").getResponse());
        LoginResponse login = reply(new Login(), "{\"LoginStatus\":2}");
        // LoginStatus alone is enough for a login: response 0, status 2 and an empty name, hence
        // the trailing space.
        assertEquals("0 2 ", login.getResponse() + " " + login.getLoginStatus() + " " + login.getName());
        RegisterResponse register = (RegisterResponse) reply(new Register(), "{\"LoginStatus\":0}");
        // A register reply with only LoginStatus is refused: response 3 and register status -1.
        assertEquals("3 -1", register.getResponse() + " " + register.getRegisterStatus());
        CancelOrder order = new CancelOrder(RuntimeEnvironment.getApplication());
        // CancelOrderStatus without LoginStatus still gives 3.
        assertEquals(3, reply(order, "{\"CancelOrderStatus\":1}").getResponse());
        CancelOrderResponse cancel = (CancelOrderResponse) reply(order, "{\"LoginStatus\":0}");   // reads 0, "cancelled": the response tells
        assertEquals("3 0", cancel.getResponse() + " " + cancel.getCancelOrderStatus());
        cancel = (CancelOrderResponse) reply(order, "{\"LoginStatus\":0,\"CancelOrderStatus\":1}");
        // With both statuses present the response is 0 and the cancel status is 1.
        assertEquals("0 1", cancel.getResponse() + " " + cancel.getCancelOrderStatus());
    }
}
