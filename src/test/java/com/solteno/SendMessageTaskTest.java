package com.solteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solteno.requests.Login;
import com.solteno.requests.TaxiMessage;
import com.solteno.responses.LoginResponse;
import com.solteno.responses.TaxiMessageResponse;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import netcab.server.DispatchServer;

/** The request pipe: requests go through SendMessageTask over HTTPS to the stand-in server, as the activities send them. */
@RunWith(RobolectricTestRunner.class)
public class SendMessageTaskTest {

    @Before
    public void server() {
        // DispatchServer.start returns the copy already running on this port in this class loader;
        // otherwise it stops whatever is registered under the port and starts a new server from
        // the data files.
        DispatchServer.start(AppHost.port());
    }

    /** Runs the task as the app does and returns what its listener got. */
    static TaxiMessageResponse send(TaxiMessage msg, String forcedUrl) throws Exception {
        // A one-slot array, so the lambda can store the response; a local variable would have to
        // be effectively final.
        TaxiMessageResponse[] got = new TaxiMessageResponse[1];
        SendMessageTask.OnTaxiServiceResponseListener listener = (m, r) -> got[0] = r;
        SendMessageTask task = forcedUrl == null ? new SendMessageTask(listener, RuntimeEnvironment.getApplication())
                : new SendMessageTask(listener, RuntimeEnvironment.getApplication(), forcedUrl, false);
        task.execute(msg);
        // get waits only for the background work, and throws after 40 seconds so that a hang fails
        // the test. Idling the main looper next runs what the task posted there, so the listener
        // has run before got[0] is read.
        task.get(40, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        return got[0];
    }

    static Login login(String email, String password) {
        // The IMEI is empty, so the server's request log names this login by its e-mail only.
        return new Login().setEmail(email).setPassword(password).setImei("").setDeviceType("android");
    }

    @Test
    public void loginWithTheRightPasswordGivesTheUsersName() throws Exception {
        LoginResponse r = (LoginResponse) send(login("marko@example.com", "secret1"), null);
        assertEquals(0, r.getResponse());
        assertEquals(LoginResponse.LOGIN_STATUS_LOGED_IN, r.getLoginStatus());
        assertEquals("Marko", r.getName());
        // The server numbers its accounts from 1 as it adds them, so any stored account has a
        // positive id.
        assertTrue(r.getIdAppUser() > 0);
    }

    @Test
    public void loginStatusTellsAWrongLoginAndAnUnverifiedAccountApart() throws Exception {
        assertEquals(LoginResponse.LOGINSTATUS_INVALID, ((LoginResponse) send(login("marko@example.com", "nope"), null)).getLoginStatus());
        assertEquals(LoginResponse.LOGIN_STATUS_NOT_VERIFIED, ((LoginResponse) send(login("jelena@example.com", "secret2"), null)).getLoginStatus());
        // The server gives a wrong password and an unknown address the same status (3); only a
        // known, correct but unverified account gets 2.
        assertEquals(LoginResponse.LOGINSTATUS_INVALID, ((LoginResponse) send(login("nobody@example.com", "x"), null)).getLoginStatus());
    }

    @Test
    public void nothingListeningGivesResponse1() throws Exception {
        int port;
        // Binding port 0 gets a free port from the system; closing the socket at once leaves
        // nothing listening there, so the connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        assertEquals(1, send(login("marko@example.com", "secret1"), "https://localhost:" + port + "/NetCabAppServer.asmx/").getResponse());
    }

    @Test
    public void aNon200OrNonJsonReplyGivesResponse3() throws Exception {
        // The server reads the site from the path: "/NoSuchService.asmx/Login" gives the site
        // "NoSuchService.asmx", which names no company, so the reply is 404.
        assertEquals(3, send(login("marko@example.com", "secret1"), "https://localhost:" + AppHost.port() + "/NoSuchService.asmx/").getResponse());
        HttpServer plain = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A plain HTTP server on a free port, answering every path with 200 and an HTML body, so
        // only the JSON parse can fail.
        plain.createContext("/", ex -> {
            byte[] body = "<html>maintenance</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        plain.start();
        try {
            assertEquals(3, send(login("marko@example.com", "secret1"), "http://localhost:" + plain.getAddress().getPort() + "/").getResponse());
        } finally {
            // Stopped in finally, so its port is freed even when the assertion fails.
            plain.stop(0);
        }
    }
}
