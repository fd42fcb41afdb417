/*
 * Stand-in for the taxi dispatch server the app talks to. The real server also commands the taxis, so it is not
 * rebuilt: this one runs on this machine over HTTPS (POST /NetCabAppServer.asmx/<Type>, JSON in, {"d": ...} out),
 * keeps accounts, a small fleet, addresses, orders, messages and ratings in memory and computes every reply from the
 * requests it has had. It also plays the Ekstra mode's servers on the same port, one path each (companies.txt): the
 * central host /ekstra/ (its companies, their tariffs, sign-in), the intermediate host /ekstra/wcf/ (every company's
 * taxis) and each company's server /<company path>/ with its own taxis, tariff and orders; the path / is the one
 * company of the default flavor. Nothing advances by itself: the driver-side control (USAGE below; stdin lines, or the static
 * methods of the same names from tests) moves an order through its stages and speaks for the driver.
 *
 * Start from the repository root:  java stubs/server/netcab/server/DispatchServer.java [port]   (default 44380)
 * Data files: system property netcab.data (default stubs/server/data). TLS key and the trust store the app's JVM
 * uses (javax.net.ssl.trustStore): system property netcab.certs (default target/certs), made with keytool when missing.
 */
package netcab.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Each HTTP handler and each static control method runs under the class lock, so the collections
 * below are never read and changed at the same time; the control methods reach the live object
 * through server(), and a reply is worked out from these collections alone, with no timers or
 * background threads.
 */
public class DispatchServer {

    /**
     * Radius around the point a GetNearestAddress request sends; addresses farther than 20 km from
     * that point are left out of the answer.
     */
    static final double SERVICE_AREA_METRES = 20000;
    /**
     * Used by main when no port argument is given.
     */
    public static final int DEFAULT_PORT = 44380;
    /**
     * Returned by control for an unknown word, a missing argument or an argument that is not a
     * number, so the caller sees the syntax again.
     */
    public static final String USAGE = String.join("\n",
            "Driver-side control (one per line; tests call DispatchServer.control(line) or the static method of the same name):",
            "  assign <idTarget> [unitId]   a taxi takes the order (the nearest free one unless given) and drives to the customer",
            "  arrive <idTarget>            the taxi waits at the pickup address",
            "  pickup <idTarget>            the customer is in the car",
            "  finish <idTarget>            the ride is done: fare computed, the taxi is free again",
            "  end <idTarget> <Handled|Unhandled|NoCustomerWithPhoneNumber>   the dispatcher ends the order",
            "  say <idTarget> <text>        the driver writes to the customer",
            "  publish <versionCode>        a newer app version is published (GetNewestAppVersion, its package under /app/)",
            "  verify <email>               the account's mail link is followed",
            "  users | orders               list the accounts (with passwords) | the orders",
            "  requests                     list the requests had so far: server path, type, account or device",
            "  quit                         stop the server (stdin only)");
    /**
     * PASS protects the key, the key store and the trust store alike. SITE is the context of the
     * company page. EKSTRA and INTERMEDIATE are compared with the site that handle cuts from the
     * request path. PATH only appears in main's printout.
     */
    private static final String PATH = "/NetCabAppServer.asmx/", SITE = "/company", PASS = "changeit", EKSTRA = "ekstra", INTERMEDIATE = "ekstra/wcf";
    /**
     * 30 km/h is about 8.333 m/s, so 2500 m of straight line takes 300 s, which GetStatus shows as
     * "05:00".
     */
    private static final double CITY_SPEED = 30 / 3.6;   // metres per second
    /**
     * The default host's tariff; WAIT_TIME_HOUR is only reported by GetDefaultTariff and never
     * enters a fare.
     */
    private static final double START_FEE = 150, PRICE_KM = 70, WAIT_TIME_HOUR = 600;
    /**
     * The only types end accepts; "Cancel" is set by CancelOrder alone and "Preop" is the value an
     * order starts with.
     */
    private static final List<String> END_TYPES = List.of("Handled", "Unhandled", "NoCustomerWithPhoneNumber");
    /**
     * Sentinel reply compared by identity in handle: any reply that returns it becomes a 404 with
     * no body.
     */
    private static final Object UNKNOWN = new Object();
    /**
     * STAMP dates the dispatch, pickup and drop-off of an order; CLOCK stamps chat messages.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"), CLOCK = DateTimeFormatter.ofPattern("HH:mm");
    /** The running server; all state is guarded by the class lock (requests and control alike). */
    private static DispatchServer instance;

    /** Lets a copy of this class in another class loader of the same JVM (a Robolectric sandbox) stop this one. */
    public interface Control {
        /**
         * The one method reachable through the platform MBean server, so start can stop a server
         * that another copy of this class runs.
         */
        void stop();
    }

    /**
     * Kept in the users map under key(email), so look-ups ignore case and surrounding spaces; id
     * is the map's size plus one when the account is added.
     */
    static class User {
        String email, password, name, surname, phone;
        boolean verified, loggedIn;
        int id;
    }

    /**
     * A taxi. Whether it is free, on its way or occupied is not stored here but derived from the
     * orders by unitStatus; only offline is fixed from the data file. image caches the drawn
     * picture as base64, null until first asked for.
     */
    static class Unit {
        String id, plate, imsi, driver, phone, model, image;
        double lat, lon, ratingSum, km;   // km: driven since the shift (the server) started
        int ratings;
        float bearing;
        boolean offline;
        String site = "";              // the path of the company's server it drives for

        /**
         * Jumps straight to the point. The bearing changes only when the position does, so a move
         * to the same spot keeps the old heading instead of the 0 that bearing gives for two equal
         * points; km grows by the straight great-circle distance.
         */
        void moveTo(double toLat, double toLon) {
            if (toLat != lat || toLon != lon)
                bearing = bearing(lat, lon, toLat, toLon);
            km += metres(lat, lon, toLat, toLon) / 1000;
            lat = toLat;
            lon = toLon;
        }
    }

    /**
     * A named point the address search can return.
     */
    static class Address {
        int id;
        String street;
        double lat, lon;
    }

    /**
     * One customer order. While running, status goes 1, 2, 3 and atPickup marks the wait inside
     * status 2; once running is false the order has ended and the control refuses it. fare and the
     * time strings stay 0 or empty until the stage that sets them.
     */
    static class Order {
        int id, people, status = 1;   // 1 searching, 2 taxi on its way (atPickup: waiting there), 3 customer in car
        boolean running = true, atPickup;
        User user;                     // null: anonymous, owned by imei
        String imei, address, destination, remark, forcedUnit, note, endType = "Preop", site;
        String dispatchAt = "", pickedUpAt = "", dropOffAt = "", rideTime = "";
        double lat, lon, destLat, destLon, fare;
        Unit unit;
        LocalDateTime pickedUp;
        Float rating;
        final List<Map<String, Object>> messages = new ArrayList<>();

        /**
         * Label for printouts: the account's e-mail address, or the device id of an anonymous
         * order.
         */
        String owner() {
            return user != null ? user.email : "imei " + imei;
        }

        /**
         * A destination at exactly 0,0 counts as none; n() gives 0 for missing fields, so an order
         * sent without destination coordinates has none.
         */
        boolean hasDestination() {
            return destLat != 0 || destLon != 0;
        }
    }

    /** A company behind the Ekstra central host: its server's path here, the circle it serves, its tariff. */
    static class Company {
        /**
         * site is the path segment this company's server answers on, matched against the site cut
         * from the request path; id is what the Ekstra replies call IdAlternateHost.
         */
        int id;
        String site;
        boolean enabled;
        double lat, lon, radius, startFee, priceKm;
    }

    /** The default host's tariff (path /, no company), for a site or an id that names no company. */
    private static final Company HOME_TARIFF = new Company();
    static {
        // Only the fee fields are set: this tariff has no site, circle or id.
        HOME_TARIFF.startFee = START_FEE;
        HOME_TARIFF.priceKm = PRICE_KM;
    }

    /**
     * The port this server listens on; start compares it to decide whether to reuse the running
     * server.
     */
    private final int port;
    private final HttpsServer server;
    /**
     * Accounts by key(email), in the order they were added, which is also the order users() lists
     * them.
     */
    private final Map<String, User> users = new LinkedHashMap<>();
    /**
     * Units in the order of fleet.txt; an admin request's IdDriver is a place in this list counted
     * from 1.
     */
    private final List<Unit> fleet = new ArrayList<>();
    private final List<Address> addresses = new ArrayList<>();
    /**
     * Orders in creation order; new ids are the last id plus one, so ids grow and the last order
     * has the highest.
     */
    private final List<Order> orders = new ArrayList<>();
    /**
     * Push tokens by device id; a later token for the same device replaces the earlier.
     */
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final List<Company> companies = new ArrayList<>();
    /**
     * Device id to the id AddAnonymousAppUserLocallyForEkstra hands out: 1 for the first device
     * seen, 2 for the next, and so on.
     */
    private final Map<String, Integer> ekstraIds = new LinkedHashMap<>();
    /**
     * One line per request, site, type and who sent it, kept for the requests control command.
     */
    private final List<String> requests = new ArrayList<>();
    private final Random random = new Random();
    /** The newest published app version: the app's own (BuildConfig.VERSION_CODE 80) until the control publishes one. */
    private int publishedVersion = 80;

    /**
     * Reads the data files first and only then sets up TLS and starts listening, so a request can
     * never see half-loaded state; a missing data file or a bad number in one makes the
     * constructor throw.
     */
    private DispatchServer(int port) throws Exception {
        this.port = port;
        String data = System.getProperty("netcab.data", "stubs/server/data");
        // users.txt fields: email, password, name, surname, phone, verified.
        for (String[] f : rows(data, "users.txt"))
            addUser(f[0], f[1], f[2], f[3], f[4], Boolean.parseBoolean(f[5]));
        // fleet.txt fields: id, plate, imsi, driver, phone, model, rating, lat, lon, then
        // optionally "offline" and the company site.
        for (String[] f : rows(data, "fleet.txt")) {
            Unit u = new Unit();
            u.id = f[0]; u.plate = f[1]; u.imsi = f[2]; u.driver = f[3]; u.phone = f[4]; u.model = f[5];
            u.ratingSum = Double.parseDouble(f[6]);
            // A rating in the file counts as one vote, so a unit listed with 4.5 starts with an
            // average of 4.5 and its first rating from the app moves it halfway.
            u.ratings = u.ratingSum > 0 ? 1 : 0;
            u.lat = Double.parseDouble(f[7]);
            u.lon = Double.parseDouble(f[8]);
            // Only the exact word "offline" takes the unit off shift; without an eleventh field
            // the unit drives for the default host at path /.
            u.offline = f.length > 9 && f[9].equals("offline");
            u.site = f.length > 10 ? f[10] : "";
            fleet.add(u);
        }
        // companies.txt fields: id, site, enabled, lat, lon, radius, start fee, price per km.
        for (String[] f : rows(data, "companies.txt")) {
            Company c = new Company();
            c.id = Integer.parseInt(f[0]); c.site = f[1]; c.enabled = Boolean.parseBoolean(f[2]);
            c.lat = Double.parseDouble(f[3]); c.lon = Double.parseDouble(f[4]); c.radius = Double.parseDouble(f[5]);
            c.startFee = Double.parseDouble(f[6]); c.priceKm = Double.parseDouble(f[7]);
            companies.add(c);
        }
        // addresses.txt fields: id, street, lat, lon.
        for (String[] f : rows(data, "addresses.txt")) {
            Address a = new Address();
            a.id = Integer.parseInt(f[0]); a.street = f[1]; a.lat = Double.parseDouble(f[2]); a.lon = Double.parseDouble(f[3]);
            addresses.add(a);
        }
        Path certs = Paths.get(System.getProperty("netcab.certs", "target/certs"));
        // Must run before the key store is opened: on a first run it creates server.p12 that the
        // next lines load.
        makeKey(certs);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(certs.resolve("server.p12"))) {
            keys.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No trust managers are needed because the server asks clients for no certificate.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Bound to the loopback address only, so only this machine can connect; backlog 0 leaves
        // the queue length to the system.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // The longest matching context wins, so /app/ and /company go to their own handlers and
        // every other path ends up in handle.
        server.createContext("/", this::handle);
        server.createContext("/app/", this::download);
        server.createContext(SITE, this::site);
        server.start();
    }

    // ---------------------------------------------------------------- start, stop, control

    /** Starts the server on the port (making the TLS key first), or returns the one this JVM already runs there. */
    public static synchronized DispatchServer start(int port) {
        if (instance != null && instance.port == port)
            return instance;
        if (instance != null)
            instance.stop();
        try {
            MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("netcab:type=DispatchServer,port=" + port);
            if (beans.isRegistered(name))
                beans.invoke(name, "stop", null, null);
            instance = new DispatchServer(port);
            // Registered under the port's name so that a later start from any copy of this class
            // can stop this server.
            beans.registerMBean(new StandardMBean((Control) instance::stop, Control.class), name);
            return instance;
        } catch (IOException e) {
            // Checked exceptions become unchecked so start can be called from tests without throws
            // clauses; an IOException keeps its type as the cause.
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stops listening at once (no wait for open exchanges), drops the MBean, and clears the static
     * field only when it still points at this server, so stopping an old server cannot forget a
     * newer one.
     */
    public void stop() {
        server.stop(0);
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName("netcab:type=DispatchServer,port=" + port));
        } catch (Exception notRegistered) {
            // already gone
        }
        // Same lock as the static synchronized methods, so a control call sees either this server
        // or none.
        synchronized (DispatchServer.class) {
            if (instance == this)
                instance = null;
        }
    }

    /**
     * Reads control lines from stdin until "quit" or the end of input and prints each non-empty
     * answer.
     */
    public static void main(String[] args) throws IOException {
        DispatchServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        Path certs = Paths.get(System.getProperty("netcab.certs", "target/certs")).toAbsolutePath();
        System.out.println("Stand-in dispatch server on https://localhost:" + s.port + PATH + "<Type>");
        System.out.println("Trust store for the app's JVM: " + certs.resolve("truststore.p12") + " (PKCS12, password " + PASS + ")");
        System.out.println(USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // quit is handled here only: control treats it as an unknown word and answers with the
            // usage.
            if (line.trim().equals("quit")) {
                s.stop();
                return;
            }
            String out = control(line);
            if (!out.isEmpty())
                System.out.println(out);
        }
    }

    /** Runs one control line as main reads it; returns what it prints (an error, or the usage for a bad line). */
    public static String control(String line) {
        // The limit of 3 keeps spaces in the last part, so "say 4 see you soon" gives order 4 the
        // text "see you soon". A blank line splits to one empty word and answers "".
        String[] w = line.trim().split("\\s+", 3);
        try {
            switch (w[0]) {
                case "": return "";
                case "assign": return "order " + w[1] + " taken by unit " + assign(Integer.parseInt(w[1]), w.length > 2 ? w[2] : null);
                case "arrive": arrive(Integer.parseInt(w[1])); break;
                case "pickup": pickup(Integer.parseInt(w[1])); break;
                case "finish": finish(Integer.parseInt(w[1])); break;
                case "end": end(Integer.parseInt(w[1]), w[2]); break;
                case "say": say(Integer.parseInt(w[1]), w[2]); break;
                case "publish": publish(Integer.parseInt(w[1])); break;
                case "verify": verify(w[1]); break;
                case "users": return users();
                case "orders": return orders();
                case "requests": return requests();
                default: return USAGE;
            }
            return "ok";
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            return USAGE;
        } catch (RuntimeException e) {
            return "error: " + e.getMessage();
        }
    }

    /**
     * Every static control method goes through here, so a call before start or after stop fails
     * with this message.
     */
    private static DispatchServer server() {
        if (instance == null)
            throw new IllegalStateException("the server is not running");
        return instance;
    }

    /**
     * Lets the nearest free unit take the order.
     */
    public static String assign(int idTarget) {
        return assign(idTarget, null);
    }

    /** A taxi takes a searching order (status 1 to 2): the given unit, else the one the order asked for, else the nearest free one. */
    public static synchronized String assign(int idTarget, String unitId) {
        // The order must be running and searching, else an IllegalStateException names its actual
        // state.
        DispatchServer s = server();
        Order o = s.order(idTarget, 1);
        // forcedUnit is "" when the request had no forceOrderOnUnitId, so an empty want means no
        // preference.
        String want = unitId != null ? unitId : o.forcedUnit;
        // A named unit is looked up in the whole fleet; otherwise only the free units of the
        // order's own site compete and the one with the shortest great-circle distance to the
        // pickup wins. An unknown id or no free unit leaves u null.
        Unit u = !want.isEmpty() ? s.unit(want) : s.fleet(o.site).stream().filter(x -> s.unitStatus(x) == 0)
                .min(Comparator.comparingDouble(x -> metres(x.lat, x.lon, o.lat, o.lon))).orElse(null);
        // A named unit that is offline or busy is refused the same way as a missing one.
        if (u == null || s.unitStatus(u) != 0)
            throw new IllegalStateException("no free unit " + want);
        o.unit = u;
        o.status = 2;
        o.dispatchAt = LocalDateTime.now().format(STAMP);
        // The taxi only turns toward the customer; its position stays until arrive or pickup moves
        // it, so GetStatus counts down from its starting point.
        u.bearing = bearing(u.lat, u.lon, o.lat, o.lon);
        return u.id;
    }

    /**
     * Status stays 2; the unit is placed at the pickup point. Calling it again is allowed and
     * moves nothing.
     */
    public static synchronized void arrive(int idTarget) {
        Order o = server().order(idTarget, 2);
        o.atPickup = true;
        o.unit.moveTo(o.lat, o.lon);
    }

    /**
     * Allowed straight from status 2 with or without arrive: moving the unit to the pickup again
     * covers the case where arrive was skipped.
     */
    public static synchronized void pickup(int idTarget) {
        Order o = server().order(idTarget, 2);
        o.unit.moveTo(o.lat, o.lon);
        if (o.hasDestination())
            o.unit.bearing = bearing(o.lat, o.lon, o.destLat, o.destLon);
        o.status = 3;
        o.atPickup = false;
        // Kept as a time so finish can compute the ride time; the formatted copy is what GetTarget
        // returns.
        o.pickedUp = LocalDateTime.now();
        o.pickedUpAt = o.pickedUp.format(STAMP);
    }

    /** The ride is done: the taxi is at the destination, the fare follows from the tariff and the route length. */
    public static synchronized void finish(int idTarget) {
        Order o = server().order(idTarget, 3);
        double km = o.hasDestination() ? metres(o.lat, o.lon, o.destLat, o.destLon) / 1000 : 0;
        if (o.hasDestination())
            o.unit.moveTo(o.destLat, o.destLon);
        Company c = Objects.requireNonNullElse(server().company(o.site), HOME_TARIFF);
        // Rounded to two decimals: 325.456 becomes 325.46.
        o.fare = Math.round((c.startFee + c.priceKm * km) * 100) / 100.0;
        LocalDateTime now = LocalDateTime.now();
        o.dropOffAt = now.format(STAMP);
        // Minutes rounded up: a ride of 90 seconds is 1.5 minutes and shows as "00:02".
        o.rideTime = hhmm(Duration.between(o.pickedUp, now).toSeconds() / 60.0);
        // endType stays "Preop", so a finished order reads as Preop to GetCanceledTargetStatus;
        // the unit is free again because unitStatus only looks at running orders.
        o.running = false;
    }

    /** The dispatcher ends a running order: Handled, Unhandled or NoCustomerWithPhoneNumber. */
    public static synchronized void end(int idTarget, String type) {
        // Checked before the order is looked up, so a bad type is reported even for an unknown
        // order.
        if (!END_TYPES.contains(type))
            throw new IllegalArgumentException("the end type is one of " + END_TYPES);
        // Any running stage can be ended; the unit, if any, becomes free with it.
        Order o = server().order(idTarget, 1, 2, 3);
        o.running = false;
        o.endType = type;
    }

    /** The driver writes to the customer of a running order. */
    public static synchronized void say(int idTarget, String text) {
        // Marked FromDriver true and kept with the order, where GetMessagesForCurrentRide returns
        // it.
        server().order(idTarget, 1, 2, 3).messages.add(message(text, true));
    }

    /** Publishes a newer version of the app; versions only go up. */
    public static synchronized void publish(int versionCode) {
        DispatchServer s = server();
        // Strictly greater: publishing the current or an older version fails, and download then
        // serves every version up to the new one.
        if (versionCode <= s.publishedVersion)
            throw new IllegalArgumentException("version " + s.publishedVersion + " is published already");
        s.publishedVersion = versionCode;
    }

    /** Follows the verification link mailed to the account. */
    public static synchronized void verify(String email) {
        // Found case-insensitively through key(email).
        User u = server().user(email);
        if (u == null)
            throw new IllegalArgumentException("no account " + email);
        u.verified = true;
    }

    /** The account's current password (after ResetPassword the one "mailed"), or null. */
    public static synchronized String password(String email) {
        // The only way to read a password reset by ResetPassword besides the printed "mail".
        User u = server().user(email);
        return u == null ? null : u.password;
    }

    /** The account's name, surname and phone, as a login answers them, or null. */
    public static synchronized String[] profile(String email) {
        User u = server().user(email);
        return u == null ? null : new String[] {u.name, u.surname, u.phone};
    }

    /** The id of the newest order, 0 when there is none. */
    public static synchronized int lastIdTarget() {
        // The last order in the list has the highest id, since ids only grow.
        List<Order> orders = server().orders;
        return orders.isEmpty() ? 0 : orders.get(orders.size() - 1).id;
    }

    public static synchronized String users() {
        // One line per account in the order they were added, passwords shown in clear.
        return server().users.values().stream().map(u -> String.format("%d %s / %s  %s %s %s  %s%s", u.id, u.email, u.password,
                u.name, u.surname, u.phone, u.verified ? "verified" : "not verified", u.loggedIn ? ", signed in" : ""))
                .collect(Collectors.joining("\n"));
    }

    public static synchronized String orders() {
        // Indexed by status 1 to 3; index 0 is never used by a running order.
        String[] stages = {"", "searching", "taxi on its way", "customer in car"};
        return server().orders.stream().map(o -> String.format("%d %s: %s -> %s  %s%s", o.id, o.owner(), o.address, o.destination,
                o.running ? stages[o.status] + (o.atPickup ? ", taxi at pickup" : "") : "ended " + o.endType,
                o.unit != null ? ", unit " + o.unit.id : "") + (o.rating != null ? ", rated " + o.rating + " stars \"" + o.note + "\"" : ""))
                .collect(Collectors.joining("\n"));
    }

    public static synchronized String requests() {
        return String.join("\n", server().requests);
    }

    /** The push tokens the devices sent (UpdateFirebaseInstanceId), by device id. */
    public static synchronized Map<String, String> tokens() {
        // A copy taken under the lock, so the caller can read and change it without touching the
        // server's map.
        return new LinkedHashMap<>(server().tokens);
    }

    // ---------------------------------------------------------------- HTTP

    /** Serves /<site>/NetCabAppServer.asmx/<Type> (a slash doubled on the way counts once) and the intermediate host's /ekstra/wcf/<Type>. */
    private void handle(HttpExchange ex) throws IOException {
        // Example: "/ekstra//NetCabAppServer.asmx/Login" becomes
        // "/ekstra/NetCabAppServer.asmx/Login", type "Login".
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        String type = path.substring(path.lastIndexOf('/') + 1);
        // The text between the first and last slash, with a trailing "NetCabAppServer.asmx/" and
        // then a trailing slash cut off: "/NetCabAppServer.asmx/Login" gives site "",
        // "/ekstra/NetCabAppServer.asmx/Login" gives "ekstra" and "/ekstra/wcf/GetData" gives
        // "ekstra/wcf".
        String site = path.substring(1, path.lastIndexOf('/') + 1).replaceFirst("/?NetCabAppServer\\.asmx/$", "").replaceFirst("/$", "");
        int code = 200;
        byte[] body = new byte[0];
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            @SuppressWarnings("unchecked")
            Map<String, Object> q = text.isBlank() ? new LinkedHashMap<>() : (Map<String, Object>) Json.parse(text);
            Object d;
            synchronized (DispatchServer.class) {
                // A site that is neither the default host, an Ekstra host nor a company's path is
                // answered 404, but the request is still logged.
                boolean known = site.isEmpty() || site.equals(EKSTRA) || site.equals(INTERMEDIATE) || company(site) != null;
                String who = s(q, "email").isBlank() ? s(q, "imei").isBlank() ? "" : " imei " + s(q, "imei") : " " + s(q, "email");
                requests.add("/" + site + " " + type + who);
                // The Host header is passed on because GetAlternateConnections builds the
                // companies' URLs from it.
                d = known ? reply(site, type, q, ex.getRequestHeaders().getFirst("Host")) : UNKNOWN;
            }
            // Every other reply is wrapped as {"d": reply}, also when it is a bare list, boolean
            // or null.
            if (d == UNKNOWN)
                code = 404;
            else
                body = Json.write(Collections.singletonMap("d", d)).getBytes(UTF_8);
        } catch (RuntimeException e) {
            // Bad JSON, a non-numeric field read as a number or any other runtime failure gives a
            // 500 with no body and a line on stderr.
            code = 500;
            System.err.println(type + ": " + e);
        }
        send(ex, code, "application/json; charset=utf-8", body);
    }

    /** Writes a reply: the code, and the body (none when empty) with its content type. */
    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        // A length of -1 tells the exchange there is no body; the stream is still closed so the
        // exchange completes.
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** GET /app/netcab-<versionCode>.apk: a published version's package (a placeholder naming the version: no build is served here). */
    private void download(HttpExchange ex) throws IOException {
        // Only this exact path form matches; the version named must be published, so netcab-80.apk
        // is served from the start and netcab-81.apk only after "publish 81".
        Matcher m = Pattern.compile("/app/netcab-(\\d+)\\.apk").matcher(ex.getRequestURI().getPath());
        byte[] body = new byte[0];
        synchronized (DispatchServer.class) {
            if (m.matches() && Integer.parseInt(m.group(1)) <= publishedVersion)
                body = ("NetCab package, version code " + m.group(1) + "\n").getBytes(UTF_8);
        }
        send(ex, body.length == 0 ? 404 : 200, "application/vnd.android.package-archive", body);
    }

    /** The company's website (the app's company_website setting): its fleet as it is now. */
    private void site(HttpExchange ex) throws IOException {
        String html;
        synchronized (DispatchServer.class) {
            html = "<html><body><h1>Taxi company</h1><p>" + fleet("").size() + " taxis, " + fleet("").stream().filter(x -> unitStatus(x) == 0).count()
                    + " free now, " + orders.stream().filter(o -> !o.running).count() + " orders done.</p></body></html>";
        }
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    /** The value under "d" for one request, or UNKNOWN. */
    private Object reply(String site, String type, Map<String, Object> q, String host) {
        User u = user(s(q, "email"));
        // 0 when the account exists, the password matches and the account is verified; see check
        // for the other values.
        int st = check(u, s(q, "password"));   // the login status, for the types that carry email and password
        boolean anonymous = b(q, "anonymous");
        Order o = order((int) n(q, "idTarget"));
        // The same id at another site is hidden, so each company's server only sees its own
        // orders.
        if (o != null && !o.site.equals(site))
            o = null;                           // another company's order: this server does not know it
        Company company = company(site);
        Unit unit = unit(s(q, "unitId"));
        switch (type) {
            case "Login":
                // On failure only the status is returned, with no profile fields.
                if (st != 0)
                    return obj(st);
                u.loggedIn = true;
                return obj(0, "AppUserName", u.name, "AppUserSurname", u.surname, "AppUserPhoneNumber", u.phone, "IdAppUser", u.id);
            case "LogOff":
                // Signing off needs the right credentials; the status is returned either way.
                if (st == 0)
                    u.loggedIn = false;
                return obj(st);
            case "Register": {
                // RegisterStatus 1 when any of the five fields is blank, 2 when the e-mail address
                // is taken (in any case), 0 for a new, unverified account; LoginStatus is always 0
                // here.
                int registered = 0;
                if (List.of(s(q, "name"), s(q, "surname"), s(q, "phone"), s(q, "email"), s(q, "password")).stream().anyMatch(String::isBlank))
                    registered = 1;
                else if (u != null)
                    registered = 2;
                else {
                    addUser(s(q, "email"), s(q, "password"), s(q, "name"), s(q, "surname"), s(q, "phone"), false);
                    mailVerification(s(q, "email"));
                }
                return obj(0, "RegisterStatus", registered);
            }
            case "UpdateUserStatus": {
                // old must sign in with oldPassword; an unverified account gets login 2 and so
                // cannot update. other is the account already holding the new address.
                User old = user(s(q, "oldEmail")), other = user(s(q, "newEmail"));
                int login = check(old, s(q, "oldPassword"));
                // 1 when the old credentials do not sign in, 2 when another account has the new
                // address, 0 otherwise; changing only the case of one's own address is allowed
                // since other is then the same account.
                int updated = login != 0 ? 1 : other != null && other != old ? 2 : 0;
                if (updated == 0) {
                    if (!s(q, "newEmail").isBlank()) {
                        // The account is re-keyed under the new address, so later look-ups find it
                        // there and not under the old one.
                        users.remove(key(old.email));
                        old.email = s(q, "newEmail");
                        users.put(key(old.email), old);
                    }
                    // A blank new password keeps the old one, but name, surname and phone are
                    // replaced even when sent blank.
                    old.password = or(s(q, "newPassword"), old.password);
                    old.name = s(q, "name");
                    old.surname = s(q, "surname");
                    old.phone = s(q, "phone");
                }
                return obj(login, "UserStatus", updated);
            }
            case "ResendValidation":
                if (u != null && !u.verified)
                    mailVerification(u.email);
                // ValidationStatus 2 for no such account, 1 when already verified, 0 when the mail
                // was sent again.
                return obj(0, "ValidationStatus", u == null ? 2 : u.verified ? 1 : 0);
            case "ResetPassword":
                if (u != null) {
                    // Eight characters drawn from the 31 of the string, indexes 0 to 30; no old
                    // password is needed and the account stays verified or not as it was.
                    u.password = random.ints(8, 0, 31).mapToObj(i -> String.valueOf("abcdefghjkmnpqrstuvwxyz23456789".charAt(i)))
                            .collect(Collectors.joining());
                    System.out.println("mail to " + u.email + ": new password " + u.password);
                }
                // ResetStatus 2 for a blank address, 1 for no such account, 0 after the reset.
                return obj(0, "ResetStatus", s(q, "email").isBlank() ? 2 : u == null ? 1 : 0);
            case "AddExistingUserFromSavedData":
                // An existing account (or a blank address) is not touched; the answer is then the
                // login status of the given credentials, so the right password gives 0.
                if (u != null || s(q, "email").isBlank())
                    return obj(st);
                // Unlike Register, the account is created verified, so it can sign in at once.
                addUser(s(q, "email"), s(q, "password"), s(q, "name"), s(q, "surname"), s(q, "phone"), true);
                return obj(0);
            case "UpdateFirebaseInstanceId":
                // The answer is a bare true, not an object with LoginStatus.
                tokens.put(s(q, "imei"), s(q, "refreshedToken"));
                return true;
            case "GetData": case "GetAdminData": case "GetAllAvailableUnits":
                // At the intermediate host every unit of a known company is listed; at any other
                // host only that site's own units. No sign-in is needed. IdAlternateHost is 0 for
                // units of the default host.
                return fleet.stream().filter(x -> site.equals(INTERMEDIATE) ? company(x.site) != null : x.site.equals(site))
                        .map(x -> map("Lat", x.lat, "Lon", x.lon, "Title", x.id, "Imsi", x.imsi, "Status", unitStatus(x),
                                "IdAlternateHost", company(x.site) == null ? 0 : company(x.site).id, "Bearing", x.bearing)).collect(Collectors.toList());
            case "GetAvailableTaxiNumber":
                // Counts free units of this site only; LoginStatus is the result of the sent
                // credentials even though the count does not depend on it.
                return obj(st, "Free", fleet(site).stream().filter(x -> unitStatus(x) == 0).count());
            case "GetNearestAddress": case "GetNearestAddressByName": {
                // Case-insensitive substring match; a blank search matches every street. Both
                // types answer the same way, nearest first.
                String search = s(q, "search").toLowerCase();
                double lat = n(q, "lat"), lon = n(q, "lon");
                // only the company's service area has addresses: a point far away (e.g. 0,0) has none
                return addresses.stream().filter(a -> a.street.toLowerCase().contains(search) && metres(lat, lon, a.lat, a.lon) <= SERVICE_AREA_METRES)
                        .sorted(Comparator.comparingDouble(a -> metres(lat, lon, a.lat, a.lon)))
                        .map(a -> map("Id", a.id, "Lat", a.lat, "Lon", a.lon, "Street", a.street,
                                "Distance", Math.round(metres(lat, lon, a.lat, a.lon)))).collect(Collectors.toList());
            }
            case "InsertTarget": case "InsertTargetAnonymous": {
                // The type decides, overriding any anonymous field in the request; anonymous
                // orders skip the sign-in check.
                anonymous = type.equals("InsertTargetAnonymous");
                if (anonymous)
                    st = 0;
                // Refused with TargetStatus 1 and IdTarget 0 when the credentials fail, the
                // address is blank, an anonymous order has no device id, or the owner already has
                // a running order at this site.
                if (st != 0 || s(q, "address").isBlank() || (anonymous && s(q, "imei").isBlank()) || current(site, anonymous ? null : u, s(q, "imei")) != null)
                    return obj(st, "TargetStatus", 1, "IdTarget", 0);
                Order added = new Order();
                // 1 for the first order, then one more than the newest.
                added.id = orders.isEmpty() ? 1 : orders.get(orders.size() - 1).id + 1;
                added.user = anonymous ? null : u;
                added.site = site;
                added.imei = s(q, "imei"); added.remark = s(q, "remark"); added.forcedUnit = s(q, "forceOrderOnUnitId");
                added.address = s(q, "address"); added.lat = n(q, "lat"); added.lon = n(q, "lon");
                added.destination = s(q, "destinationAddress"); added.destLat = n(q, "destinationLat"); added.destLon = n(q, "destinationLon");
                added.people = (int) n(q, "numb_of_people");
                orders.add(added);
                // preorder and bookattime are only printed; the order is searching for a taxi at
                // once like any other.
                System.out.println("order " + added.id + " from " + added.owner() + " at /" + site + ": " + added.address + " -> " + added.destination
                        + (b(q, "preorder") ? " at " + s(q, "bookattime") : "") + " (control: assign " + added.id + ")");
                return obj(0, "TargetStatus", 0, "IdTarget", added.id);
            }
            case "GetStatus": {
                // With anonymous set, the device's anonymous order; otherwise the account's order,
                // only when the credentials sign in. An order at another site is not found.
                Order now = anonymous ? current(site, null, s(q, "imei")) : st == 0 ? current(site, u, "") : null;
                Unit taxi = now == null ? null : now.unit;
                // The value passed to hhmm here is seconds, so it reads as minutes:seconds: 2500 m
                // at city speed is 300 s, "05:00".
                String arrival = "";   // minutes:seconds, as the app's countdown takes one off each second
                if (taxi != null && now.status == 2)
                    arrival = hhmm(now.atPickup ? 0 : metres(taxi.lat, taxi.lon, now.lat, now.lon) / CITY_SPEED);
                else if (taxi != null && now.hasDestination())
                    arrival = hhmm(metres(taxi.lat, taxi.lon, now.destLat, now.destLon) / CITY_SPEED);
                // Coordinates go out as millionths of a degree: 46.05 becomes 46050000. With no
                // running order every field is empty or 0 and CarPlate is a single space.
                return obj(anonymous ? 0 : st, "Status", now == null ? 0 : now.status, "IdTarget", now == null ? 0 : now.id,
                        "UnitLat", taxi == null ? 0 : Math.round(taxi.lat * 1E6), "UnitLon", taxi == null ? 0 : Math.round(taxi.lon * 1E6),
                        "CarPlate", taxi == null ? " " : taxi.plate, "UnitId", taxi == null ? "" : taxi.id,
                        "DriverAtLocation", now != null && now.atPickup, "ArrivalTime", arrival, "DriverName", taxi == null ? "" : taxi.driver,
                        "DriverGsm", taxi == null ? null : taxi.phone, "CarModel", taxi == null ? null : taxi.model);
            }
            case "CancelOrder": {
                // Found the same way as in GetStatus.
                Order now = anonymous ? current(site, null, s(q, "imei")) : st == 0 ? current(site, u, "") : null;
                // CancelOrderStatus 3 when a signed-in request fails the login, 2 with no running
                // order, 1 once the customer is in the car, 0 when cancelled.
                int cancelled = !anonymous && st != 0 ? 3 : now == null ? 2 : now.status == 3 ? 1 : 0;
                if (cancelled == 0) {
                    now.running = false;
                    now.endType = "Cancel";
                }
                return obj(anonymous ? 0 : st, "CancelOrderStatus", cancelled);
            }
            case "GetCanceledTargetStatus":
                // "Preop" for an unknown or running order; an ended one gives its endType, which
                // is "Preop" again for a finished ride.
                return map("TargetCancelType", o == null || o.running ? "Preop" : o.endType);
            case "MobileAppTargetHasNoTaxi":
                // A bare boolean: true only after the dispatcher ended the order as Unhandled.
                return o != null && !o.running && o.endType.equals("Unhandled");
            case "GetInformationAboutUnit":
                // An unknown unit gets LoginStatus alone. The average is rounded to one decimal:
                // 14 over 3 ratings is 4.666…, times 10 rounds to 47, giving 4.7; the image may be
                // null.
                return unit == null ? obj(0) : obj(0, "UnitCode", unit.id, "DriverName", unit.driver, "CarPlate", unit.plate,
                        "Base64EncodedImage", image(unit), "AverageRating", unit.ratings == 0 ? 0.0 : Math.round(unit.ratingSum / unit.ratings * 10) / 10.0);
            case "GetDriverImage":
                // A bare base64 string, or null for an unknown unit or when no picture could be
                // drawn.
                return unit == null ? null : image(unit);
            case "RequestCategories":
                return obj(0, "DriverCategories", List.of("Non-smoker", "Speaks English", "Pets welcome"),
                        "VehicleCategories", List.of("Estate car", "Minivan", "Child seat"));
            case "GetRouteBetweenPoints": {
                double lat1 = n(q, "startLat"), lon1 = n(q, "startLon"), lat2 = n(q, "endLat"), lon2 = n(q, "endLon");
                List<Object> points = new ArrayList<>();
                // Five points on the straight line, both ends included: from 0 to 1 the latitudes
                // are 0, 0.25, 0.5, 0.75 and 1.
                for (int i = 0; i <= 4; i++)
                    points.add(map("Lat", lat1 + (lat2 - lat1) * i / 4, "Lon", lon1 + (lon2 - lon1) * i / 4));
                return points;
            }
            case "GetRouteSummaryBetweenPoints":
                // Seconds at city speed over the straight distance: 5 km gives 600.
                return obj(0, "TotalTime", Math.round(metres(n(q, "startLat"), n(q, "startLon"), n(q, "endLat"), n(q, "endLon")) / CITY_SPEED));
            case "RateDriverRideCustomerApp":
                // Only the first rating of an order counts; later ones are ignored but still
                // answered with 0. The order may be running or ended but must belong to this site.
                if (o != null && o.rating == null) {
                    o.rating = (float) n(q, "rating");
                    o.note = s(q, "note");
                    if (o.unit != null) {
                        // Added to the unit's totals, so GetInformationAboutUnit's average
                        // includes it at once.
                        o.unit.ratingSum += o.rating;
                        o.unit.ratings++;
                    }
                }
                return obj(0);
            case "GetTarget":
                return o == null ? obj(0, "IdTarget", 0) : target(o);
            case "GetDefaultTariff": {
                // A site with no company (the default host or either Ekstra host) gets the default
                // tariff.
                Company c = Objects.requireNonNullElse(company, HOME_TARIFF);
                return map("StartFee", c.startFee, "PriceKm", c.priceKm, "WaitTimeHour", WAIT_TIME_HOUR);
            }
            case "GetAlternateConnections":
                // Served by the central host only; elsewhere it is a 404. The URL is the Host
                // header plus the company's path, for example "localhost:44380/acme", with no
                // scheme.
                return !site.equals(EKSTRA) ? UNKNOWN : companies.stream().map(c -> map("IdAlternateHost", c.id, "ConnectionUrl", host + "/" + c.site,
                        "IsEnabled", c.enabled, "Lat", c.lat, "Lon", c.lon, "Radius", c.radius)).collect(Collectors.toList());
            case "GetCompanyDefaultTariff": {
                // id 0 (no company chosen yet): the tariff of the default host's company
                Company c = companies.stream().filter(x -> x.id == n(q, "idCompany")).findFirst().orElse(HOME_TARIFF);
                return !site.equals(EKSTRA) ? UNKNOWN : map("StartFee", c.startFee, "PriceKm", c.priceKm);
            }
            case "AddAnonymousAppUserLocallyForEkstra":
                // The size is read before the insert, so new devices get 1, 2, 3… and a device
                // asking again keeps its first id.
                ekstraIds.putIfAbsent(s(q, "imei"), ekstraIds.size() + 1);
                return obj(0, "EkstraIdAppUser", ekstraIds.get(s(q, "imei")));
            case "AddAppUserLocallyForEkstra":
                // Nothing is stored; any request gets LoginStatus 0.
                return obj(0);
            case "GetOrderHistory": {
                List<Object> history = new ArrayList<>();
                // The account's ended orders of every site, newest first because each is put at
                // the front; cancelled and dispatcher-ended orders are included. A request that
                // does not sign in gets an empty list.
                for (Order done : orders)
                    if (st == 0 && done.user == u && !done.running)
                        history.add(0, target(done));
                return history;
            }
            case "GetMessagesForCurrentRide":
                // The list the order keeps, both sides' messages in the order they were added; an
                // unknown order gives an empty list.
                return obj(0, "MessagingList", o == null ? List.of() : o.messages);
            case "GetActiveVehicles": {   // the units on shift (not offline), when the stored credentials sign in
                List<Object> active = new ArrayList<>();
                // IdVehicle and IdDriver are the unit's place in the whole fleet counted from 1,
                // the number driver() reads back; VehicleNumber needs a numeric unit id, else the
                // request ends in a 500.
                for (int i = 0; st == 0 && i < fleet.size(); i++)
                    if (!fleet.get(i).offline && fleet.get(i).site.equals(site))
                        active.add(map("IdVehicle", i + 1, "VehicleNumber", Integer.parseInt(fleet.get(i).id),
                                "DriverName", fleet.get(i).driver, "IdDriver", i + 1));
                return active;
            }
            case "GetActiveTargetsByDriver": {   // IdDriver: the unit's place in the fleet, from 1
                Unit driven = driver(q);
                // The unit's running orders, at any site; an unknown IdDriver gives an empty list.
                return orders.stream().filter(x -> driven != null && x.running && x.unit == driven).map(x -> map("IdTarget", x.id,
                        "Address", x.address, "Destination", x.destination, "Status", x.status, "DispatchAt", x.dispatchAt))
                        .collect(Collectors.toList());
            }
            case "GetDriverShiftStatistic": {   // the shift is the server's run: the orders the unit took since
                Unit driven = driver(q);
                // jobs are all orders ever given to the unit, at any site and in any state; done
                // are those with a drop-off time, that is finished ones.
                List<Order> jobs = orders.stream().filter(x -> driven != null && x.unit == driven).collect(Collectors.toList());
                List<Order> done = jobs.stream().filter(x -> !x.dropOffAt.isEmpty()).collect(Collectors.toList());
                double km = driven == null ? 0 : driven.km;   // the taximeter counts from 0 at the shift's start, the car's whole way
                // Taken distance sums the straight pickup-to-destination lengths of finished
                // rides; MaxSpeed is 30 once the unit has moved at all, since 8.333 m/s × 3.6
                // rounds to 30. CancelledJobCount counts only customer cancellations, not
                // dispatcher ends.
                return obj(0, "TaximeterStartKm", 0, "TaximeterEndKm", km, "TotalDistanceTravelled", km,
                        "TakenDistanceTravelled", done.stream().mapToDouble(x -> x.hasDestination() ? metres(x.lat, x.lon, x.destLat, x.destLon) / 1000 : 0).sum(),
                        "DoneJobsCount", done.size(), "DispatchedJobsCount", jobs.size(), "StreetPickupCount", 0, "AuctionCount", 0,
                        "RefusedJobCount", 0, "CancelledJobCount", jobs.stream().filter(x -> x.endType.equals("Cancel")).count(),
                        "MaxSpeed", km > 0 ? Math.round(CITY_SPEED * 3.6) : 0, "LateJobsCount", 0,
                        "TotalPaid", done.stream().mapToDouble(x -> x.fare).sum(), "PurchaseOrderCount", 0, "TotalPurchaseOrder", 0);
            }
            case "GetNewestAppVersion":
                // FileName matches the pattern download serves, so the app can fetch
                // /app/netcab-80.apk at once.
                return obj(0, "VersionCode", publishedVersion, "FileName", "netcab-" + publishedVersion + ".apk");
            case "SendMessageToCurrentDriver":
                if (o != null && o.running) {
                    // Only while the order runs; Success tells the app whether the message was
                    // kept.
                    o.messages.add(message(s(q, "message"), false));
                    System.out.println("to the driver of order " + o.id + ": " + s(q, "message") + " (control: say " + o.id + " <reply>)");
                }
                return obj(0, "Success", o != null && o.running);
            default:
                return UNKNOWN;
        }
    }

    // ---------------------------------------------------------------- state helpers

    private void addUser(String email, String password, String name, String surname, String phone, boolean verified) {
        // The id is the map's size plus one; the map never shrinks (UpdateUserStatus removes and
        // puts back one entry), so ids stay distinct.
        User u = new User();
        u.email = email; u.password = password; u.name = name; u.surname = surname; u.phone = phone; u.verified = verified;
        u.id = users.size() + 1;
        users.put(key(email), u);
    }

    private static void mailVerification(String email) {
        // Printed instead of sent; the printed control line is how the account gets verified.
        System.out.println("mail to " + email + ": please confirm your account (control: verify " + email + ")");
    }

    private static String key(String email) {
        return email.trim().toLowerCase();
    }

    private User user(String email) {
        return users.get(key(email));
    }

    /** Login status as ActivityLogin reads it: 0 ok, 2 not verified, 3 wrong e-mail address or password. */
    private static int check(User u, String password) {
        // A wrong password wins over an unverified account, so an unverified account with the
        // wrong password gets 3, not 2.
        return u == null || !u.password.equals(password) ? 3 : !u.verified ? 2 : 0;
    }

    /** The running order of an account, or (user null) the anonymous one of a device, at one company's server. */
    private Order current(String site, User u, String imei) {
        // With an account, its order is matched and the device id is ignored; without one, only
        // anonymous orders of that device match. The first running match is returned.
        for (Order o : orders)
            if (o.running && o.site.equals(site) && (u != null ? o.user == u : o.user == null && o.imei.equals(imei)))
                return o;
        return null;
    }

    private Order order(int id) {
        return orders.stream().filter(o -> o.id == id).findFirst().orElse(null);
    }

    /** The running order with this id in one of these statuses, else an IllegalStateException. */
    private Order order(int id, int... statuses) {
        // Looks at running and ended orders alike.
        Order o = order(id);
        // Ended orders are refused before their status is checked; the message says whether the
        // order is missing, ended or in another status.
        if (o == null || !o.running || Arrays.stream(statuses).noneMatch(st -> st == o.status))
            throw new IllegalStateException("order " + id + (o == null ? " does not exist" : o.running ? " is in status " + o.status : " has ended"));
        return o;
    }

    /** The unit an admin request's IdDriver names (its place in the fleet, from 1), or null. */
    private Unit driver(Map<String, Object> q) {
        // A fractional id is cut to a whole number; 3 gives the third unit, 0 or a number past the
        // fleet gives null.
        int i = (int) n(q, "idDriver");
        return i >= 1 && i <= fleet.size() ? fleet.get(i - 1) : null;
    }

    private List<Unit> fleet(String site) {
        // "" gives the default host's units; the Ekstra hosts have none of their own.
        return fleet.stream().filter(x -> x.site.equals(site)).collect(Collectors.toList());
    }

    private Company company(String site) {
        // The default host matches only if some company row has an empty site.
        return companies.stream().filter(c -> c.site.equals(site)).findFirst().orElse(null);
    }

    private Unit unit(String id) {
        return fleet.stream().filter(u -> u.id.equals(id)).findFirst().orElse(null);
    }

    /** -1 offline, 0 free, 1 on its way to a customer, 2 waiting at the pickup, 3 occupied. */
    private int unitStatus(Unit u) {
        // Offline wins even over a running order the unit holds.
        if (u.offline)
            return -1;
        for (Order o : orders)
            if (o.running && o.unit == u)
                return o.status == 3 ? 3 : o.atPickup ? 2 : 1;
        return 0;
    }

    private static Map<String, Object> target(Order o) {
        // The same fields for GetTarget and the history; fare is 0 and the times empty until the
        // stage that sets them.
        return obj(0, "IdTarget", o.id, "DriverFare", o.fare, "Address", o.address, "Destination", o.destination,
                "NumberOfCustomers", o.people, "DispatchAt", o.dispatchAt, "PickedUpAt", o.pickedUpAt, "DropOffAt", o.dropOffAt,
                "RideTime", o.rideTime, "Remark", o.remark);
    }

    private static Map<String, Object> message(String text, boolean fromDriver) {
        // Stamped with the server's local time when added.
        return map("Message", text, "FromDriver", fromDriver, "Time", LocalDateTime.now().format(CLOCK));
    }

    /** A small driver picture as base64 PNG, or null where the JDK cannot draw. */
    private static String image(Unit u) {
        if (u.image == null) {
            try {
                // Set only when no one chose a mode, and before the first AWT image is made, so
                // drawing works without a display.
                if (System.getProperty("java.awt.headless") == null)
                    System.setProperty("java.awt.headless", "true");
                BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                // floorMod keeps the hue between 0 and 359 even for a negative hash, so each unit
                // id gets its own fixed colour.
                g.setColor(Color.getHSBColor(Math.floorMod(u.id.hashCode() * 37, 360) / 360f, 0.35f, 0.9f));
                g.fillRect(0, 0, 64, 64);
                g.setColor(Color.DARK_GRAY);
                g.fillOval(20, 8, 24, 24);
                g.fillRoundRect(10, 36, 44, 36, 20, 20);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                u.image = Base64.getEncoder().encodeToString(out.toByteArray());
            } catch (Exception | LinkageError e) {
                // A failure is not cached, so the next request tries again.
                return null;
            }
        }
        return u.image;
    }

    // ---------------------------------------------------------------- small helpers

    private static List<String[]> rows(String dir, String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        // Blank lines and lines starting with # are skipped; a missing file throws, which stops
        // the constructor.
        for (String line : Files.readAllLines(Paths.get(dir, file), UTF_8))
            if (!line.isBlank() && !line.startsWith("#"))
                rows.add(Arrays.stream(line.split("\\|", -1)).map(String::trim).toArray(String[]::new));
        return rows;
    }

    /** Makes server.p12 (a self-signed key for localhost) and truststore.p12 (its certificate) when missing. */
    private static void makeKey(Path dir) throws IOException, InterruptedException {
        Path key = dir.resolve("server.p12"), trust = dir.resolve("truststore.p12");
        // Both files are made again when either one is missing, so the key and the trust store
        // always belong together.
        if (Files.exists(key) && Files.exists(trust))
            return;
        Files.createDirectories(dir);
        // Made inside the target folder so the final moves stay on one file system, which
        // ATOMIC_MOVE needs.
        Path tmp = Files.createTempDirectory(dir, "keygen");
        // keytool of the JDK that runs this server.
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        String k = tmp.resolve("server.p12").toString(), cer = tmp.resolve("server.cer").toString(), t = tmp.resolve("truststore.p12").toString();
        run(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", k, "-storepass", PASS, "-keypass", PASS);
        run(keytool, "-exportcert", "-alias", "localhost", "-keystore", k, "-storepass", PASS, "-file", cer);
        run(keytool, "-importcert", "-noprompt", "-alias", "localhost", "-file", cer, "-storetype", "PKCS12", "-keystore", t, "-storepass", PASS);
        // the trust store first: a JVM that finds server.p12 also finds the trust store that goes with it
        Files.move(Paths.get(t), trust, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        Files.move(Paths.get(k), key, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        // The folder can only be deleted once empty, so the exported certificate goes first.
        Files.delete(Paths.get(cer));
        Files.delete(tmp);
    }

    private static void run(String... command) throws IOException, InterruptedException {
        // Error output is merged in so a failure message carries keytool's complaint.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waiting, so the process cannot block on a full
        // pipe.
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (p.waitFor() != 0)
            throw new IOException(String.join(" ", command) + ": " + out);
    }

    private static String s(Map<String, Object> q, String k) {
        // A missing key and a JSON null both give ""; numbers and booleans give their text, a Long
        // 5 gives "5".
        Object v = q.get(k);
        return v == null ? "" : v.toString();
    }

    private static double n(Map<String, Object> q, String k) {
        Object v = q.get(k);
        // JSON numbers are used as they are; a numeric string like "12.5" is parsed; a blank or
        // missing value is 0; any other text throws, which handle answers with a 500.
        return v instanceof Number ? ((Number) v).doubleValue() : s(q, k).isBlank() ? 0 : Double.parseDouble(s(q, k).trim());
    }

    private static boolean b(Map<String, Object> q, String k) {
        // true, "true" and "1" count as true; a JSON number 1 arrives as Long 1, whose text "1"
        // also counts.
        return Boolean.TRUE.equals(q.get(k)) || s(q, k).equals("true") || s(q, k).equals("1");
    }

    private static String or(String value, String old) {
        // Keeps the old value when the new one is blank.
        return value.isBlank() ? old : value;
    }

    private static Map<String, Object> map(Object... kv) {
        // Keys and values alternate; keys must be strings and the count even. The insertion order
        // is kept, so JSON fields come out in the order written.
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** An object reply: LoginStatus first, then the pairs. */
    private static Map<String, Object> obj(int loginStatus, Object... kv) {
        // LoginStatus is put first, so it leads the written JSON object.
        Map<String, Object> m = map("LoginStatus", loginStatus);
        m.putAll(map(kv));
        return m;
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        // Haversine on a sphere of radius 6371 km: 0.01° of latitude comes to about 1112 m.
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    static float bearing(double lat1, double lon1, double lat2, double lon2) {
        // Initial great-circle bearing in degrees clockwise from north, in [0, 360): due east
        // gives 90, due north 0, equal points 0.
        double f1 = Math.toRadians(lat1), f2 = Math.toRadians(lat2), dLon = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLon) * Math.cos(f2), x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dLon);
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    /** Minutes as "HH:MM" (or seconds as "MM:SS"), rounded up. */
    static String hhmm(double minutes) {
        // Fractions round up: 125 gives "02:05" and 0.2 gives "00:01".
        long m = (long) Math.ceil(minutes);
        return String.format("%02d:%02d", m / 60, m % 60);
    }

    // ---------------------------------------------------------------- JSON

    /** A minimal JSON reader and writer: objects as LinkedHashMap, arrays as List, numbers as Long or Double. */
    static final class Json {
        /**
         * JSON's number grammar; group 2 is the fraction and group 3 the exponent.
         */
        private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");
        private final String s;
        /**
         * Read position in s; peek and next move it past whitespace and consumed characters.
         */
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            // peek returns 0 at the end, so any non-blank text after the first value is an error.
            if (p.peek() != 0)
                throw p.error();
            return v;
        }

        private char peek() {
            // The whitespace is consumed, not just skipped over for this call.
            while (i < s.length() && Character.isWhitespace(s.charAt(i)))
                i++;
            // 0 marks the end of the text.
            return i < s.length() ? s.charAt(i) : 0;
        }

        private boolean next(char c) {
            if (peek() != c)
                return false;
            i++;
            return true;
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + i);
        }

        private Object value() {
            if (next('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                // If the closing brace comes at once the loop body never runs; otherwise members
                // are read as long as a comma follows. A trailing comma fails at the quote check.
                for (boolean more = !next('}'); more; more = next(',')) {
                    if (peek() != '"')
                        throw error();
                    String k = string();
                    if (!next(':'))
                        throw error();
                    // A repeated key keeps the later value.
                    m.put(k, value());
                }
                // An empty object already consumed its brace in the loop start, so the closing
                // brace is needed only after members.
                if (!m.isEmpty() && !next('}'))
                    throw error();
                return m;
            }
            if (next('[')) {
                List<Object> l = new ArrayList<>();
                // Arrays work like objects: "[]" is empty at once and "[1,]" fails because ] is
                // not a value.
                for (boolean more = !next(']'); more; more = next(','))
                    l.add(value());
                if (!l.isEmpty() && !next(']'))
                    throw error();
                return l;
            }
            if (peek() == '"')
                return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) {
                    i += w.length();
                    return w.equals("null") ? null : Boolean.valueOf(w.equals("true"));
                }
            Matcher m = NUMBER.matcher(s).region(i, s.length());
            if (!m.lookingAt())
                throw error();
            i = m.end();
            // The casts to Object stop the conditional from promoting the Long to double, so "42"
            // stays a Long while "4.2" and "4e2" become Double; an integer too large for a long
            // throws.
            return m.group(2) == null && m.group(3) == null ? (Object) Long.parseLong(m.group()) : (Object) Double.parseDouble(m.group());
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            // Entered with i on the opening quote; an unterminated string runs past the end and
            // throws, which handle answers with a 500.
            i++;
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                // Raw control characters are not allowed inside a JSON string.
                if (c < 0x20)
                    throw error();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                int at = "bfnrt".indexOf(e);
                if (at >= 0)
                    b.append("\b\f\n\r\t".charAt(at));
                else if (e == 'u') {
                    // Exactly four hex digits; characters outside the 16-bit range arrive as two
                    // escapes and join into a surrogate pair by themselves.
                    b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else if (e == '"' || e == '\\' || e == '/')
                    b.append(e);
                else
                    throw error();
            }
            return b.toString();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        /**
         * Map keys are written with toString; an empty map or collection becomes "{}" or "[]".
         */
        private static void write(StringBuilder b, Object v) {
            if (v instanceof Map) {
                String sep = "{";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    quote(b, e.getKey().toString());
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append(sep.equals("{") ? "{}" : "}");
            } else if (v instanceof Collection) {
                String sep = "[";
                for (Object o : (Collection<?>) v) {
                    b.append(sep);
                    write(b, o);
                    sep = ",";
                }
                b.append(sep.equals("[") ? "[]" : "]");
            } else if (v instanceof String)
                quote(b, (String) v);
            else
                b.append(v);   // numbers, booleans, null
        }

        private static void quote(StringBuilder b, String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\')
                    b.append('\\').append(c);
                else if (c < 0x20)
                    b.append(String.format("\\u%04x", (int) c));
                else
                    b.append(c);
            }
            b.append('"');
        }
    }
}
