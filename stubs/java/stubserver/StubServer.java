// Stand-in for the booking API: the project cannot reach the real service, so this is an in-memory
// HTTP server (the JDK's com.sun.net.httpserver with org.json) answering the endpoints the app calls.
// Its state is seeded from stubs/data/seed.json (classpath /stubdata/seed.json) and lives in memory.
// It also serves the card-authorisation page the app scrapes, which declines unless a test calls
// setCardApproval(true), and the placeholder images of stubs/data/images/. Tests start it in-process.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    private static final String SEED_RESOURCE = "/stubdata/seed.json";
    private static final String IMAGE_RESOURCE_DIR = "/stubdata/images/";
    private static final String CARD_PAGE = "/CardAuthorization";
    private static final int SLOT_STEP = 30;                 // availability is offered every 30 min
    // model.AppointmentStatus
    private static final int BOOKED = 1;
    private static final int CLOSED = 3;
    private static final int CANCELLED = 5;
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final String[] ADDRESS_KEYS = {"street", "city", "provinceName", "postalCode",
            "provinceAcronym", "countryName", "countryAcronym"};
    private static final String[] PHONE_KEYS = {"phoneNumber", "extension", "formatedPhoneNumber"};

    private static final Map<Integer, StubServer> RUNNING = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int port;
    private final String baseUrl;
    private volatile String accountToken;
    private final List<HttpServer> servers = new ArrayList<>();
    private ExecutorService executor;
    private volatile Thread keeper;
    private final Map<String, Handler> routes = new HashMap<>();  // "METHOD /path" -> handler

    // ---- state, guarded by "this" ----
    private final Map<Integer, JSONObject> spas = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> groups = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> treatments = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> addOns = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> technicians = new LinkedHashMap<>();
    private final List<JSONObject> promotions = new ArrayList<>();
    private final List<Customer> customers = new ArrayList<>();
    private final List<Appt> appointments = new ArrayList<>();
    private final Map<String, Integer> userTokens = new HashMap<>();      // UserToken -> customer id
    private final Map<String, CardSession> cardSessions = new HashMap<>();
    private final Map<String, Integer> cardTokens = new HashMap<>();      // token the card page issued -> customer id
    private final List<String> passwordResetRequests = new ArrayList<>();
    private boolean cardApproval;
    private int nextCustomerId;
    private int nextAppointmentId;
    private int nextLineId;

    // =============================================================================================
    // Test-facing API
    // =============================================================================================

    /** Starts the server on 127.0.0.1 (and ::1 when present); returns the running one if already up on that port. */
    public static synchronized StubServer start(int port, String accountToken) {
        StubServer running = RUNNING.get(port);
        if (running != null) {
            running.accountToken = accountToken;
            return running;
        }
        StubServer server = new StubServer(port, accountToken);
        server.open();
        RUNNING.put(port, server);
        return server;
    }

    /** Reseeds all state from the data file: customers, appointments, tokens, card tokens; card approval off. */
    public synchronized void reset() {
        try {
            seed(new JSONObject(readSeed()));
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed data " + SEED_RESOURCE, e);
        }
    }

    private void seed(JSONObject seed) throws JSONException {
        spas.clear();
        groups.clear();
        treatments.clear();
        addOns.clear();
        technicians.clear();
        promotions.clear();
        customers.clear();
        appointments.clear();
        userTokens.clear();
        cardSessions.clear();
        cardTokens.clear();
        passwordResetRequests.clear();
        cardApproval = false;
        nextCustomerId = 1100;
        nextAppointmentId = 40100;
        nextLineId = 50001;
        putAll(spas, seed.getJSONArray("spas"));
        putAll(groups, seed.getJSONArray("serviceGroups"));
        putAll(treatments, seed.getJSONArray("treatments"));
        putAll(addOns, seed.getJSONArray("addOns"));
        putAll(technicians, seed.getJSONArray("technicians"));
        for (JSONObject p : objects(seed.getJSONArray("promotions"))) {
            promotions.add(p);
        }
        LocalDate today = LocalDate.now();
        for (JSONObject s : objects(seed.getJSONArray("customers"))) {
            Customer c = new Customer(s.getInt("id"));
            c.email = s.getString("email");
            c.password = s.has("password") ? s.getString("password") : null;
            c.facebookId = s.has("facebookId") ? s.getString("facebookId") : null;
            if (s.has("token")) {
                userTokens.put(s.getString("token"), c.id);
            }
            applyPersonFields(c, s);
            for (JSONObject p : objects(s.optJSONArray("packages"))) {
                JSONObject pack = copy(p);
                pack.put("expiryDate", DATE_TIME.format(today.plusDays(p.getInt("expiresInDays")).atStartOfDay()));
                pack.remove("expiresInDays");
                c.packages.put(pack);
            }
            for (JSONObject t : objects(s.optJSONArray("purchases"))) {
                int time = t.getInt("time");
                LocalDateTime purchased = today.plusDays(t.getInt("daysFromToday")).atTime(time / 60, time % 60);
                c.purchases.put(new JSONObject()
                        .put("transactionID", t.getInt("transactionID"))
                        .put("locationName", spas.get(t.getInt("spaId")).getString("name"))
                        .put("purchaseDate", DATE_TIME.format(purchased))
                        .put("transactionLogLines", t.getJSONArray("lines")));
            }
            customers.add(c);
            for (JSONObject a : objects(s.optJSONArray("appointments"))) {
                LocalDate day = today.plusDays(a.getInt("daysFromToday"));
                Appt appt = new Appt(a.getInt("id"), c.id, a.getInt("spaId"), day);
                for (JSONObject l : objects(a.getJSONArray("lines"))) {
                    JSONObject service = treatments.get(l.getInt("serviceId"));
                    List<JSONObject> extras = new ArrayList<>();
                    for (int id : ints(l.optJSONArray("addOnIds"))) {
                        extras.add(addOns.get(id));
                    }
                    Line line = new Line(l.getInt("requestTypeID"), service, extras, 0);
                    appt.lines.add(new ApptLine(nextLineId++, line, technicians.get(l.getInt("technicianId")),
                            l.getInt("start"), line.price));
                }
                appt.status = appt.endsAt().isBefore(LocalDateTime.now()) ? CLOSED : BOOKED;
                appointments.add(appt);
            }
        }
    }

    /** The only way to make the card page approve (default and after reset(): declined). */
    public synchronized void setCardApproval(boolean approve) {
        cardApproval = approve;
    }

    /** Only the keeper thread calls this, when interrupted (see open() and stopKeeper()). */
    private void stop() {
        synchronized (StubServer.class) {
            RUNNING.remove(port, this);
        }
        synchronized (servers) {
            for (HttpServer s : servers) {
                s.stop(0);
            }
            servers.clear();
        }
        if (executor != null) {
            executor.shutdownNow();
        }
        Thread k = keeper;
        keeper = null;
        if (k != null && k != Thread.currentThread()) {
            k.interrupt();
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** The customer as /Customer/GetCustomerProfile answers it, or null. A copy: changing it changes nothing. */
    public synchronized JSONObject findCustomerByEmail(String email) {
        Customer c = customerByEmail(email);
        if (c == null) {
            return null;
        }
        try {
            return profileJson(c);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The appointments of a customer as /Appointment/GetAppointments answers them (copies); empty if unknown. */
    public synchronized List<JSONObject> appointmentsOf(String email) {
        Customer c = customerByEmail(email);
        List<JSONObject> out = new ArrayList<>();
        try {
            if (c != null) {
                for (Appt a : appointmentsOf(c)) {
                    out.add(appointmentJson(a));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** Number of appointments (all customers) that are booked and not yet over. */
    public synchronized int bookedAppointmentsCount() {
        int n = 0;
        for (Appt a : appointments) {
            if (statusNow(a) == BOOKED) {
                n++;
            }
        }
        return n;
    }

    /** E-mail addresses for which /Account/SendForgotPassword was accepted, in order. */
    public synchronized List<String> passwordResetRequests() {
        return new ArrayList<>(passwordResetRequests);
    }

    // =============================================================================================
    // Server plumbing
    // =============================================================================================

    private StubServer(int port, String accountToken) {
        this.port = port;
        this.accountToken = accountToken;
        this.baseUrl = "http://localhost:" + port;
        defineRoutes();
    }

    private void open() {
        reset();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-booking-api");
            t.setDaemon(true);
            return t;
        });
        try {
            try {
                bind("127.0.0.1");
            } catch (BindException e) {
                // Robolectric loads this class once per sandbox, so a server started from another
                // sandbox of this JVM may hold the port: its keeper thread stops it when interrupted.
                if (!stopKeeper(port)) {
                    throw e;
                }
                bind("127.0.0.1");
            }
        } catch (IOException e) {
            throw new UncheckedIOException("the stand-in cannot listen on 127.0.0.1:" + port, e);
        }
        try {
            bind("::1");  // "localhost" may resolve to the IPv6 loopback first
        } catch (IOException | RuntimeException ignored) {
            // no IPv6 loopback here: 127.0.0.1 is enough
        }
        keeper = new Thread(() -> {
            try {
                for (;;) {
                    Thread.sleep(60_000);
                }
            } catch (InterruptedException e) {
                stop();
            }
        }, "stubserver-keeper-" + port);
        keeper.setDaemon(true);
        keeper.start();
    }

    private static boolean stopKeeper(int port) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("stubserver-keeper-" + port)) {
                t.interrupt();
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return true;
            }
        }
        return false;
    }

    private void bind(String host) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 50);
        s.createContext("/", this::handle);
        s.setExecutor(executor);
        s.start();
        servers.add(s);
    }

    private interface Handler {
        Reply handle(Req r) throws JSONException;
    }

    /** A request failure; answered as HTTP 500 {"message": "Return code is <code> - <text>"}. */
    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    /** An HTTP answer: status, Content-Type and body. */
    private static final class Reply {
        public int status;
        public String contentType;
        public byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, String json) {
            return new Reply(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A request to an endpoint: the exchange, its decoded query and its body text. */
    private static final class Req {
        public HttpExchange exchange;
        public Map<String, String> query;
        public String body;

        Req(HttpExchange exchange, Map<String, String> query, String body) {
            this.exchange = exchange;
            this.query = query;
            this.body = body;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String q(String name) {
            String v = query.get(name);
            if (v == null || v.isEmpty()) {
                throw new ApiError(-10, "query parameter " + name + " is missing");
            }
            return v;
        }

        int qInt(String name) {
            double d = qDouble(name);
            if (d != Math.rint(d)) {
                throw new ApiError(-11, "query parameter " + name + " is not a whole number");
            }
            return (int) d;
        }

        double qDouble(String name) {
            try {
                return Double.parseDouble(q(name).trim());
            } catch (NumberFormatException e) {
                throw new ApiError(-11, "query parameter " + name + " is not a number");
            }
        }

        JSONObject json() {
            if (body.trim().isEmpty()) {
                throw new ApiError(-10, "the request has no JSON body");
            }
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                throw new ApiError(-11, "the body is not a JSON object");
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(ex);
        } catch (ApiError e) {
            reply = error(e.code, e.getMessage());
        } catch (JSONException e) {
            reply = error(-11, "bad JSON input");
        } catch (RuntimeException e) {
            reply = status(500, "Stand-in server failure: " + e);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            ex.close();
        }
    }

    private Reply dispatch(HttpExchange ex) throws IOException, JSONException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        if (path.startsWith("/images/")) {
            return "GET".equals(method) ? image(path.substring("/images/".length())) : status(405, "use GET");
        }
        if (path.equals(CARD_PAGE)) {
            return "GET".equals(method) ? cardPage(query.get("session")) : status(405, "use GET");
        }
        Handler handler = routes.get(method + " " + path);
        if (handler == null) {
            boolean known = routes.containsKey("GET " + path) || routes.containsKey("POST " + path);
            return status(known ? 405 : 404, (known ? "wrong method for " : "no such endpoint: ") + path);
        }
        if (!accountToken.equals(ex.getRequestHeaders().getFirst("AccountToken"))) {
            throw new ApiError(-1, "the AccountToken header does not hold the business token");
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (this) {
            return handler.handle(new Req(ex, query, body));
        }
    }

    private static Reply error(int code, String text) {
        return status(500, "Return code is " + code + " - " + text);
    }

    private static Reply status(int status, String message) {
        return Reply.json(status, "{\"message\": " + JSONObject.quote(message) + "}");
    }

    private static Reply ok(Object json) {
        return Reply.json(200, json.toString());
    }

    /** Raw query to map; %XX is decoded, "+" is kept (the app encodes a space as %20, not "+"). */
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
            } catch (IllegalArgumentException | IOException e) {
                // keep it raw
            }
            out.put(key, value);
        }
        return out;
    }

    private void defineRoutes() {
        routes.put("GET /Customer/GetCustomerProfile", r -> ok(profileJson(user(r))));
        routes.put("POST /Account/Login", this::login);
        routes.put("POST /Account/LoginFacebook", this::loginFacebook);
        routes.put("GET /Account/SendForgotPassword", this::forgotPassword);
        routes.put("POST /Account/CheckUser", this::checkUser);
        routes.put("POST /Account/Register", this::register);
        routes.put("POST /Account/RegisterFBCustomer", this::registerFacebook);
        routes.put("POST /Customer/UpdateCustomer", this::updateCustomer);
        routes.put("POST /Customer/ChangePassword", this::changePassword);
        routes.put("GET /Locations/GetLocations", r -> ok(allLocations()));
        routes.put("GET /Locations/GetLocationsByProximity", r ->
                ok(nearbyLocations(r.qDouble("lattitude"), r.qDouble("longitude"), r.qDouble("scope"))));
        routes.put("GET /Locations/GetLocation", r -> ok(locationJson(spa(r.qInt("locationID")), 0)));
        routes.put("GET /Locations/GetLocationHours", r -> ok(hoursJson(spa(r.qInt("locationID")))));
        routes.put("GET /Service/GetServiceGroups", this::serviceGroups);
        routes.put("GET /Service/GetServiceTypes", this::serviceTypes);
        routes.put("GET /Service/GetServiceType", r ->
                ok(treatmentJson(treatmentAt(spa(r.qInt("locationId")), r.qInt("service_type_id")))));
        routes.put("GET /Service/GetAddonServices", this::addOnServices);
        routes.put("GET /Appointment/GetTechnicians", this::technicians);
        routes.put("POST /Appointment/SearchAvailability", this::searchAvailability);
        routes.put("GET /Payment/GetCreditCardAuthURL", this::cardAuthUrl);
        routes.put("POST /Appointment/BookAppointment", this::bookAppointment);
        routes.put("GET /Appointment/GetAppointments", this::getAppointments);
        routes.put("POST /Appointment/CancelAppoinment", this::cancelAppointment);
        routes.put("GET /MarketingMessage/GetMarketingMessages", r -> ok(promotionsJson()));
        routes.put("GET /Package/GetPackageHistory", r -> ok(ownCustomer(r).packages));
        routes.put("GET /Transaction/GetRetailTransactionHistory", r -> ok(ownCustomer(r).purchases));
    }

    // =============================================================================================
    // Accounts and customers (/Account/*, /Customer/*, /Package/*, /Transaction/*)
    // =============================================================================================

    private static final class Customer {
        final int id;
        String email;
        String password;
        String facebookId;
        // firstname, lastname, sex, birthday, birthYear, promo flags, homeAddress, homePhone
        final JSONObject info = new JSONObject();
        final JSONArray packages = new JSONArray();
        final JSONArray purchases = new JSONArray();

        Customer(int id) throws JSONException {
            this.id = id;
            info.put("homeAddress", new JSONObject().put("id", id).put("addressType", 0));
            info.put("homePhone", new JSONObject().put("id", id).put("phoneType", 4));
        }

        boolean hasLogin() {
            return password != null || facebookId != null;
        }
    }

    /** The customer of the UserToken header; -1 TOKEN_INVALID otherwise. */
    private Customer user(Req r) throws JSONException {
        String token = r.header("UserToken");
        Integer id = token == null ? null : userTokens.get(token);
        if (id == null) {
            throw new ApiError(-1, "the UserToken header is missing or unknown");
        }
        return customerById(id);
    }

    /**
     * For /Package/GetPackageHistory and /Transaction/GetRetailTransactionHistory: the UserToken's
     * customer, who must be the customerID asked for.
     */
    private Customer ownCustomer(Req r) throws JSONException {
        Customer c = user(r);
        if (r.qInt("customerID") != c.id) {
            throw new ApiError(-8, "customerID is not the customer of the UserToken");
        }
        return c;
    }

    private Customer customerById(int id) {
        for (Customer c : customers) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    private Customer customerByEmail(String email) {
        if (email == null || email.trim().isEmpty()) {
            return null;
        }
        for (Customer c : customers) {
            if (c.email != null && c.email.equalsIgnoreCase(email.trim())) {
                return c;
            }
        }
        return null;
    }

    private String issueToken(Customer c) {
        String token = "ut-" + randomHex(16);
        userTokens.put(token, c.id);
        return token;
    }

    private static Reply tokenReply(String token, int code) throws JSONException {
        return ok(new JSONObject().put("token", token == null ? "" : token).put("returnCodeValue", code));
    }

    private Reply login(Req r) throws JSONException {
        JSONObject b = r.json();
        Customer c = customerByEmail(b.optString("loginID"));
        if (b.optInt("authenticationType", 1) != 1) {
            return tokenReply(null, -20);                                  // INVALID_USER_TYPE
        }
        if (c == null || c.password == null) {
            return tokenReply(null, -18);                                  // USER_NOT_EXIST
        }
        if (!c.password.equals(b.optString("password"))) {
            return tokenReply(null, -19);                                  // INVALID_PASSWORD
        }
        return tokenReply(issueToken(c), 200);
    }

    private Reply loginFacebook(Req r) throws JSONException {
        JSONObject b = r.json();
        String fbId = b.optString("loginID");
        if (fbId.isEmpty() || b.optString("password").isEmpty()) {
            return tokenReply(null, -506);                                 // NO_AUTHENTICATION_INFO
        }
        for (Customer c : customers) {
            if (fbId.equals(c.facebookId)) {
                return tokenReply(issueToken(c), 200);
            }
        }
        return tokenReply(null, -503);                                     // NO_USER_FOUND
    }

    private Reply forgotPassword(Req r) throws JSONException {
        String email = r.q("email");
        Customer c = customerByEmail(email);
        if (c == null) {
            throw new ApiError(-504, "no customer has the e-mail " + email);
        }
        if (c.password == null) {
            throw new ApiError(-503, "the customer has no password login");
        }
        passwordResetRequests.add(c.email);
        return ok(new JSONObject().put("returnCodeValue", 200));
    }

    private Reply checkUser(Req r) throws JSONException {
        JSONObject b = r.json();
        String email = b.optString("loginID");
        if (email.trim().isEmpty()) {
            return tokenReply(null, -10);                                  // EMPTY_INPUT
        }
        Customer c = customerByEmail(email);
        if (c == null) {
            return tokenReply(null, -504);                                 // NO_CUSTOMER_FOUND: new customer
        }
        if (customers.stream().filter(o -> email.trim().equalsIgnoreCase(o.email)).count() > 1) {
            return tokenReply(null, -501);                                 // MULTIPLE_CUSTOMERS_FOUND
        }
        if (!c.hasLogin()) {
            return tokenReply(null, -503);                                 // NO_USER_FOUND: spa customer without login
        }
        if (c.password != null && c.password.equals(b.optString("password"))) {
            return tokenReply(null, 200);                                  // already a user
        }
        return tokenReply(null, -500);                                     // DUPLICATE_USER: e-mail in use
    }

    private Reply register(Req r) throws JSONException {
        JSONObject b = r.json();
        JSONObject account = b.optJSONObject("userAccount");
        String password = r.query.get("password");
        if ((password == null || password.isEmpty()) && account != null) {
            password = account.optString("password");
        }
        String email = b.optString("email", account == null ? "" : account.optString("loginID"));
        if (email.trim().isEmpty() || password == null || password.isEmpty()) {
            return tokenReply(null, -10);
        }
        Customer c = customerByEmail(email);
        if (c != null && c.hasLogin()) {
            return tokenReply(null, -500);                                 // DUPLICATE_USER
        }
        if (c == null) {
            c = new Customer(nextCustomerId++);
            customers.add(c);
        }
        c.email = email.trim();
        c.password = password;
        applyPersonFields(c, b);
        return tokenReply(issueToken(c), 200);
    }

    private Reply registerFacebook(Req r) throws JSONException {
        JSONObject b = r.json();
        JSONObject account = b.optJSONObject("userAccount");
        String fbId = account == null ? "" : account.optString("loginID");
        if (fbId.isEmpty()) {
            return tokenReply(null, -506);                                 // NO_AUTHENTICATION_INFO
        }
        for (Customer other : customers) {
            if (fbId.equals(other.facebookId)) {
                return tokenReply(null, -500);
            }
        }
        String email = b.optString("email").trim();
        Customer c = customerByEmail(email);
        if (c != null && c.hasLogin()) {
            return tokenReply(null, -500);
        }
        if (c == null) {
            c = new Customer(nextCustomerId++);
            c.email = email;
            customers.add(c);
        }
        c.facebookId = fbId;
        applyPersonFields(c, b);
        return tokenReply(issueToken(c), 200);
    }

    private Reply updateCustomer(Req r) throws JSONException {
        Customer c = user(r);
        JSONObject b = r.json();
        String email = b.optString("email").trim();
        if (!email.isEmpty() && !email.equalsIgnoreCase(c.email)) {
            if (customerByEmail(email) != null) {
                throw new ApiError(-505, "another customer has the e-mail " + email);
            }
            c.email = email;
        }
        String sex = b.optString("sex");
        if (!sex.isEmpty() && !sex.equals("M") && !sex.equals("F")) {
            throw new ApiError(-11, "sex must be M or F");
        }
        applyPersonFields(c, b);
        return ok(new JSONObject().put("returnCodeValue", 200));
    }

    private Reply changePassword(Req r) throws JSONException {
        Customer c = user(r);
        String current = r.q("currentPassword");
        String next = r.q("newPassword");
        if (c.password == null || !c.password.equals(current)) {
            throw new ApiError(-19, "the current password is wrong");
        }
        c.password = next;
        return ok(new JSONObject().put("returnCodeValue", 200));
    }

    /** Takes the person fields a body carries (absent keys keep their value). */
    private static void applyPersonFields(Customer c, JSONObject b) throws JSONException {
        for (String k : new String[]{"firstname", "lastname", "sex", "birthday", "birthYear",
                "sendPromoViaEmail", "sendPromoViaMail"}) {
            if (b.has(k) && !b.isNull(k)) {
                c.info.put(k, b.get(k));
            }
        }
        copyKeys(b.optJSONObject("homeAddress"), c.info.getJSONObject("homeAddress"), ADDRESS_KEYS);
        copyKeys(b.optJSONObject("homeAddress"), c.info.getJSONObject("homeAddress"), "addressType");
        copyKeys(b.optJSONObject("homePhone"), c.info.getJSONObject("homePhone"), PHONE_KEYS);
        copyKeys(b.optJSONObject("homePhone"), c.info.getJSONObject("homePhone"), "phoneType");
    }

    private static void copyKeys(JSONObject from, JSONObject to, String... keys) throws JSONException {
        if (from == null) {
            return;
        }
        for (String k : keys) {
            if (from.has(k) && !from.isNull(k)) {
                to.put(k, from.get(k));
            }
        }
    }

    /** Customer as model.Person reads it (customerPersonInfo). */
    private static JSONObject personJson(Customer c) throws JSONException {
        String first = c.info.optString("firstname");
        String last = c.info.optString("lastname");
        String sex = c.info.optString("sex");
        String initials = (first.isEmpty() ? "" : first.substring(0, 1)) + (last.isEmpty() ? "" : last.substring(0, 1));
        return new JSONObject()
                .put("id", c.id).put("firstname", first).put("lastname", last)
                .put("initials", initials).put("fullname", (first + " " + last).trim())
                .put("email", c.email == null ? "" : c.email)
                .put("birthday", c.info.optString("birthday")).put("birthYear", c.info.optInt("birthYear"))
                .put("sex", sex).put("isMale", sex.equals("M")).put("isFemale", sex.equals("F"));
    }

    /** Customer as model.Customer reads it (/Customer/GetCustomerProfile). The password is never sent back. */
    private static JSONObject profileJson(Customer c) throws JSONException {
        JSONObject o = personJson(c);
        if (c.hasLogin()) {
            o.put("userAccount", new JSONObject()
                    .put("userID", c.id)
                    .put("loginID", c.password != null ? c.email : c.facebookId)
                    .put("machineId", "").put("isOnline", true).put("locationId", 0)
                    .put("authenticationType", c.password != null ? 1 : 2)
                    .put("numDaysTillTokenExp", 0));
        }
        JSONObject address = copy(c.info.getJSONObject("homeAddress"));
        JSONObject phone = copy(c.info.getJSONObject("homePhone"));
        for (String k : ADDRESS_KEYS) {
            if (!address.has(k)) {
                address.put(k, "");
            }
        }
        for (String k : PHONE_KEYS) {
            if (!phone.has(k)) {
                phone.put(k, "");
            }
        }
        return o.put("homeAddress", address).put("homePhone", phone)
                .put("sendPromoViaEmail", c.info.optBoolean("sendPromoViaEmail"))
                .put("sendPromoViaMail", c.info.optBoolean("sendPromoViaMail"));
    }

    // =============================================================================================
    // Spas, services, technicians, promotions (/Locations/*, /Service/*, /Appointment/GetTechnicians,
    // /MarketingMessage/GetMarketingMessages)
    // =============================================================================================

    private JSONObject spa(int id) throws JSONException {
        JSONObject s = spas.get(id);
        if (s == null) {
            throw new ApiError(-4, "no location has the id " + id);       // LOCATION_NOT_FOUND
        }
        return s;
    }

    private static boolean offers(JSONObject spa, int serviceId) throws JSONException {
        for (int id : ints(spa.getJSONArray("serviceIds"))) {
            if (id == serviceId) {
                return true;
            }
        }
        return false;
    }

    private JSONObject treatmentAt(JSONObject spa, int serviceId) throws JSONException {
        JSONObject t = treatments.get(serviceId);
        if (t == null || !offers(spa, serviceId)) {
            // INVALID_SERVICE
            throw new ApiError(-203, "service " + serviceId + " is not offered at location " + spa.getInt("id"));
        }
        return t;
    }

    private String absolute(String path) {
        return path.startsWith("/") ? baseUrl + path : path;
    }

    private JSONObject imageJson(String path, int sortOrder, String caption, int imageType) throws JSONException {
        return new JSONObject().put("path", absolute(path)).put("sortOrder", sortOrder)
                .put("caption", caption).put("imageType", imageType).put("deviceType", 2);
    }

    private JSONObject locationJson(JSONObject s, double distance) throws JSONException {
        JSONObject address = copy(s.getJSONObject("address")).put("id", s.getInt("id")).put("addressType", 0);
        JSONArray images = new JSONArray();
        JSONArray seedImages = s.getJSONArray("images");
        for (int i = 0; i < seedImages.length(); i++) {
            JSONObject im = seedImages.getJSONObject(i);
            images.put(imageJson(im.getString("path"), i + 1, im.optString("caption"), im.getInt("imageType")));
        }
        JSONObject locale = new JSONObject().put("id", 1).put("languageDescription", "English")
                .put("languageShortCode", "en");
        return new JSONObject()
                .put("id", s.getInt("id")).put("name", s.getString("name"))
                .put("confirmTerms", s.optString("confirmTerms"))
                .put("currencySymbol", "$").put("currencyDecimalDigits", 2).put("onlineEnabled", true)
                .put("phoneNumber", s.optString("phoneNumber")).put("address", address)
                .put("locale", locale)
                .put("timeZone", s.getJSONObject("timeZone"))
                .put("latitude", s.getDouble("latitude")).put("longitude", s.getDouble("longitude"))
                .put("distanceFromTarget", distance).put("images", images).put("isActive", true)
                .put("description", s.optString("description")).put("menuTagLine", s.optString("menuTagLine"));
    }

    private JSONArray allLocations() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject s : spas.values()) {
            out.put(locationJson(s, 0));
        }
        return out;
    }

    /**
     * /Locations/GetLocationsByProximity: spas within scope (miles) of the point, nearest first, with
     * distanceFromTarget in miles.
     */
    private JSONArray nearbyLocations(double lat, double lng, double scope) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject s : spas.values()) {
            double d = miles(lat, lng, s.getDouble("latitude"), s.getDouble("longitude"));
            if (d <= scope) {
                list.add(locationJson(s, Math.round(d * 10) / 10.0));
            }
        }
        list.sort(Comparator.comparingDouble(o -> o.optDouble("distanceFromTarget")));
        return new JSONArray(list);
    }

    private static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** /Locations/GetLocationHours: one row per day, dayOfWeek 0 = Sunday .. 6 = Saturday. */
    private static JSONArray hoursJson(JSONObject spa) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray hours = spa.getJSONArray("hours");
        for (int day = 0; day < 7; day++) {
            JSONArray h = hours.getJSONArray(day);
            out.put(new JSONObject().put("dayOfWeek", day).put("startTime", h.getInt(0))
                    .put("endTime", h.getInt(1)).put("isOnline", true));
        }
        return out;
    }

    private JSONObject groupJson(JSONObject g) throws JSONException {
        return new JSONObject().put("id", g.getInt("id")).put("name", g.getString("name"))
                .put("classId", g.optInt("classId"))
                .put("images", new JSONArray()
                        .put(imageJson(g.getString("thumbnail"), 1, g.getString("name"), 1))
                        .put(imageJson(g.getString("image"), 2, g.getString("name"), 2)));
    }

    private JSONObject treatmentJson(JSONObject t) throws JSONException {
        JSONObject o = new JSONObject().put("id", t.getInt("id")).put("groupId", t.getInt("groupId"))
                .put("name", t.getString("name")).put("price", t.getDouble("price"))
                .put("duration", t.getInt("duration"));
        for (String k : new String[]{"description", "extendedDescription", "warningNotes", "extendedWarningNotes",
                "extendedSuggestion"}) {
            o.put(k, t.optString(k));
        }
        JSONObject image = imageJson(t.getString("image"), 1, t.getString("name"), 2);
        return o.put("showFootNote", false).put("callToBook", false).put("noRequestTypeOnline", false)
                .put("oneAddOn", true).put("complimentaryServiceId", 0).put("contentType", 0).put("isActive", true)
                .put("imagesCollection", new JSONArray().put(image));
    }

    private Reply serviceGroups(Req r) throws JSONException {
        JSONObject spa = spa(r.qInt("locationId"));
        JSONArray out = new JSONArray();
        for (JSONObject g : groups.values()) {
            for (JSONObject t : treatments.values()) {
                if (t.getInt("groupId") == g.getInt("id") && offers(spa, t.getInt("id"))) {
                    out.put(groupJson(g));
                    break;
                }
            }
        }
        return ok(out);
    }

    private Reply serviceTypes(Req r) throws JSONException {
        JSONObject spa = spa(r.qInt("locationId"));
        int groupId = r.qInt("service_group_id");
        if (!groups.containsKey(groupId)) {
            throw new ApiError(-5, "no service group has the id " + groupId);
        }
        JSONArray out = new JSONArray();
        for (JSONObject t : treatments.values()) {
            if (t.getInt("groupId") == groupId && offers(spa, t.getInt("id"))) {
                out.put(treatmentJson(t));
            }
        }
        return ok(out);
    }

    private Reply addOnServices(Req r) throws JSONException {
        JSONObject t = treatmentAt(spa(r.qInt("locationId")), r.qInt("primary_service_id"));
        JSONArray out = new JSONArray();
        for (int id : ints(t.getJSONArray("addOnIds"))) {
            JSONObject a = addOns.get(id);
            out.put(new JSONObject().put("id", id).put("groupId", t.getInt("groupId")).put("name", a.getString("name"))
                    .put("price", a.getDouble("price")).put("duration", a.getInt("duration"))
                    .put("description", a.optString("description")).put("isActive", true)
                    .put("imagesCollection", new JSONArray()));
        }
        return ok(out);
    }

    private static JSONObject technicianJson(JSONObject t) throws JSONException {
        return new JSONObject().put("id", t.getInt("id"))
                .put("fullNameDisplayed", t.getString("firstName") + " " + t.getString("lastName"))
                .put("firstNameDisplayed", t.getString("firstName"))
                .put("gender", t.getString("gender")).put("onlineEnabled", t.getBoolean("onlineEnabled"));
    }

    private static boolean performs(JSONObject tech, int serviceId) throws JSONException {
        for (int id : ints(tech.getJSONArray("serviceIds"))) {
            if (id == serviceId) {
                return true;
            }
        }
        return false;
    }

    private Reply technicians(Req r) throws JSONException {
        JSONObject spa = spa(r.qInt("locationID"));
        int serviceId = treatmentAt(spa, r.qInt("serviceTypeID")).getInt("id");
        JSONArray out = new JSONArray();
        for (JSONObject t : technicians.values()) {
            if (t.getInt("spaId") == spa.getInt("id") && performs(t, serviceId)) {
                out.put(technicianJson(t));
            }
        }
        return ok(out);
    }

    private JSONArray promotionsJson() throws JSONException {
        List<JSONObject> list = new ArrayList<>(promotions);
        list.sort(Comparator.comparingInt(p -> p.optInt("sortOrder")));
        JSONArray out = new JSONArray();
        for (JSONObject p : list) {
            out.put(new JSONObject().put("id", p.getInt("id")).put("title", p.getString("title")).put("isActive", true)
                    .put("subtitle", p.optString("subtitle")).put("description", p.optString("description"))
                    .put("disclaimer", p.optString("disclaimer")).put("imageURL", absolute(p.getString("image")))
                    .put("sortOrder", p.getInt("sortOrder")));
        }
        return out;
    }

    // =============================================================================================
    // Availability and appointments (/Appointment/SearchAvailability, BookAppointment, GetAppointments,
    // CancelAppoinment)
    // =============================================================================================

    /** One line of a booking filter, resolved against the data. */
    private static final class Line {
        final int requestType;     // 601 no preference, 602 that technician, 603 any female, 604 any male
        final JSONObject service;
        final List<JSONObject> addOns;
        final int technicianId;
        final int duration;
        final double price;

        Line(int requestType, JSONObject service, List<JSONObject> addOns, int technicianId) throws JSONException {
            this.requestType = requestType;
            this.service = service;
            this.addOns = addOns;
            this.technicianId = technicianId;
            int d = service.getInt("duration");
            double p = service.getDouble("price");
            for (JSONObject a : addOns) {
                d += a.getInt("duration");
                p += a.getDouble("price");
            }
            this.duration = d;
            this.price = p;
        }
    }

    /** A checked BookingFilter: spa, day, opening hours that day, earliest start and lines. */
    private static final class Plan {
        JSONObject spa;
        LocalDate date;
        int open;
        int close;
        int from;
        final List<Line> lines = new ArrayList<>();
    }

    private static final class Appt {
        final int id;
        final int customerId;
        final int spaId;
        final LocalDate date;
        int status;
        final List<ApptLine> lines = new ArrayList<>();

        Appt(int id, int customerId, int spaId, LocalDate date) {
            this.id = id;
            this.customerId = customerId;
            this.spaId = spaId;
            this.date = date;
        }

        int start() {
            int s = Integer.MAX_VALUE;
            for (ApptLine l : lines) {
                s = Math.min(s, l.start);
            }
            return s;
        }

        LocalDateTime endsAt() {
            int e = 0;
            for (ApptLine l : lines) {
                e = Math.max(e, l.end());
            }
            return date.atStartOfDay().plusMinutes(e);
        }
    }

    /** One booked (or, in a search, offered) line: technician and minutes of the day. */
    private static final class ApptLine {
        public int id;
        public Line line;
        public JSONObject tech;
        public int start;
        public double price;

        ApptLine(int id, Line line, JSONObject tech, int start, double price) {
            this.id = id;
            this.line = line;
            this.tech = tech;
            this.start = start;
            this.price = price;
        }

        int end() {
            return start + line.duration;
        }
    }

    private Plan plan(JSONObject f) throws JSONException {
        Plan p = new Plan();
        p.spa = spa(f.optInt("locationId"));
        String date = f.optString("date");
        try {
            p.date = LocalDate.parse(date.length() >= 10 ? date.substring(0, 10) : date);
        } catch (RuntimeException e) {
            throw new ApiError(-7, "date must be yyyy-MM-dd'T'HH:mm:ss, got " + date);   // INVALID_DATE
        }
        if (p.date.isBefore(LocalDate.now())) {
            throw new ApiError(-229, "the date " + p.date + " is past");                 // BOOK_ON_PAST_DATE
        }
        p.from = f.optInt("startTime", 0);
        if (p.from < 0 || p.from >= 24 * 60) {
            throw new ApiError(-103, "startTime must be minutes since midnight");
        }
        JSONArray hours = p.spa.getJSONArray("hours").getJSONArray(p.date.getDayOfWeek().getValue() % 7);
        p.open = hours.getInt(0);
        p.close = hours.getInt(1);
        JSONArray lines = f.optJSONArray("lines");
        if (lines == null || lines.length() == 0) {
            throw new ApiError(-202, "the filter has no lines");                         // EMPTY_LINES
        }
        for (int i = 0; i < lines.length(); i++) {
            JSONObject l = lines.optJSONObject(i);
            if (l == null) {
                throw new ApiError(-11, "line " + i + " is not an object");
            }
            int type = l.optInt("requestTypeID");
            if (type < 601 || type > 604) {
                throw new ApiError(-105, "requestTypeID must be 601-604");                // INVALID_REQUEST_TYPE
            }
            JSONObject service = treatmentAt(p.spa, l.optInt("serviceID"));
            List<JSONObject> extras = new ArrayList<>();
            for (int id : ints(l.optJSONArray("addonServiceID"))) {
                if (!ints(service.getJSONArray("addOnIds")).contains(id)) {
                    throw new ApiError(-203, "add-on " + id + " does not go with service " + service.getInt("id"));
                }
                extras.add(addOns.get(id));
            }
            int techId = l.optInt("technicianId", 0);
            Line line = new Line(type, service, extras, type == 602 ? techId : 0);
            if (type == 602) {
                JSONObject tech = technicians.get(techId);
                if (tech == null || !eligible(p, line, tech)) {
                    throw new ApiError(-204, "technician " + techId + " does not do this service here online");
                }
            }
            p.lines.add(line);
        }
        return p;
    }

    /** Works at the spa, online, performs the service and fits the request type. */
    private static boolean eligible(Plan p, Line line, JSONObject tech) throws JSONException {
        if (tech.getInt("spaId") != p.spa.getInt("id") || !tech.getBoolean("onlineEnabled")
                || !performs(tech, line.service.getInt("id"))) {
            return false;
        }
        switch (line.requestType) {
            case 602:
                return tech.getInt("id") == line.technicianId;
            case 603:
                return tech.getString("gender").equals("F");
            case 604:
                return tech.getString("gender").equals("M");
            default:
                return true;
        }
    }

    private static boolean overlaps(int s1, int e1, int s2, int e2) {
        return s1 < e2 && s2 < e1;
    }

    /** Technician has no other appointment (not cancelled) nor pending line overlapping [start, end). */
    private boolean technicianFree(int techId, LocalDate date, int start, int end, List<ApptLine> pending)
            throws JSONException {
        for (Appt a : appointments) {
            if (a.status == CANCELLED || !a.date.equals(date)) {
                continue;
            }
            for (ApptLine l : a.lines) {
                if (l.tech.getInt("id") == techId && overlaps(start, end, l.start, l.end())) {
                    return false;
                }
            }
        }
        for (ApptLine l : pending) {
            if (l.tech.getInt("id") == techId && overlaps(start, end, l.start, l.end())) {
                return false;
            }
        }
        return true;
    }

    /** Earliest minute of the plan's day still bookable (now, if the day is today). */
    private static int earliest(Plan p) {
        int from = Math.max(p.from, p.open);
        if (p.date.equals(LocalDate.now())) {
            LocalDateTime now = LocalDateTime.now();
            from = Math.max(from, now.getHour() * 60 + now.getMinute() + 1);
        }
        return from;
    }

    /**
     * Slot groups: for each start time (every SLOT_STEP minutes from the requested time on), the
     * lines one after another, each with the first eligible technician free for its whole duration.
     */
    private List<List<ApptLine>> findGroups(Plan p) throws JSONException {
        int total = 0;
        for (Line l : p.lines) {
            total += l.duration;
        }
        List<List<ApptLine>> found = new ArrayList<>();
        int first = (earliest(p) + SLOT_STEP - 1) / SLOT_STEP * SLOT_STEP;
        for (int t = first; t + total <= p.close; t += SLOT_STEP) {
            List<ApptLine> group = new ArrayList<>();
            int start = t;
            for (Line line : p.lines) {
                JSONObject chosen = null;
                for (JSONObject tech : technicians.values()) {
                    if (eligible(p, line, tech)
                            && technicianFree(tech.getInt("id"), p.date, start, start + line.duration, group)) {
                        chosen = tech;
                        break;
                    }
                }
                if (chosen == null) {
                    break;
                }
                group.add(new ApptLine(0, line, chosen, start, line.price));
                start += line.duration;
            }
            if (group.size() == p.lines.size()) {
                found.add(group);
            }
        }
        return found;
    }

    private static JSONObject resultJson(ApptLine s) throws JSONException {
        JSONObject tech = technicianJson(s.tech);
        return new JSONObject().put("technicianId", s.tech.getInt("id"))
                .put("technicianName", tech.getString("fullNameDisplayed"))
                .put("startTime", s.start).put("price", s.line.price).put("duration", s.line.duration)
                .put("technician", tech);
    }

    /**
     * /Appointment/SearchAvailability: one BookingSearchMatchedResult per filter line, in line order;
     * [] when nothing is free.
     */
    private Reply searchAvailability(Req r) throws JSONException {
        Plan p = plan(r.json());
        List<List<ApptLine>> groups = findGroups(p);
        JSONArray out = new JSONArray();
        if (groups.isEmpty()) {
            return ok(out);
        }
        for (int i = 0; i < p.lines.size(); i++) {
            JSONArray results = new JSONArray();
            for (List<ApptLine> g : groups) {
                results.put(resultJson(g.get(i)));
            }
            out.put(new JSONObject().put("startTime", groups.get(0).get(i).start).put("results", results));
        }
        return ok(out);
    }

    /**
     * /Appointment/BookAppointment: checks the card token (one the card page issued to this customer),
     * the coupon and every slot again, then stores a BOOKED appointment.
     */
    private Reply bookAppointment(Req r) throws JSONException {
        Customer c = user(r);
        JSONObject b = r.json();
        String card = b.optString("creditCardToken").trim();
        if (card.isEmpty()) {
            throw new ApiError(-223, "no credit card token");                            // EMPTY_CREDIT_CARD
        }
        String[] parts = card.split("\\|", -1);
        if (parts.length != 5 || !parts[1].equals("s") || blank(parts[0]) || blank(parts[4])) {
            throw new ApiError(-224, "the credit card token is not type|s|month|year|token"); // INVALID_CREDIT_CARD
        }
        Integer holder = cardTokens.get(parts[4]);
        if (holder == null || holder != c.id) {
            throw new ApiError(-224, "the card page did not issue this credit card token to this customer");
        }
        double discount = 0;
        String coupon = b.optString("couponNumber").trim();
        if (!coupon.isEmpty()) {
            JSONObject promo = null;
            for (JSONObject pr : promotions) {
                if (coupon.equalsIgnoreCase(pr.optString("couponCode"))) {
                    promo = pr;
                }
            }
            if (promo == null) {
                throw new ApiError(-227, "unknown promo code " + coupon);                // INVALID_COUPON
            }
            discount = promo.getDouble("discountPercent") / 100.0;
        }
        JSONObject filter = b.optJSONObject("filter");
        if (filter == null) {
            throw new ApiError(-10, "the booking has no filter");
        }
        Plan p = plan(filter);
        JSONObject result = b.optJSONObject("result");
        JSONArray results = result == null ? null : result.optJSONArray("results");
        if (results == null || results.length() != p.lines.size()) {
            throw new ApiError(-11, "result.results must hold one slot per filter line");
        }
        int earliest = earliest(p);
        List<ApptLine> chosen = new ArrayList<>();
        for (int i = 0; i < p.lines.size(); i++) {
            Line line = p.lines.get(i);
            JSONObject slot = results.optJSONObject(i);
            if (slot == null) {
                throw new ApiError(-11, "slot " + i + " is missing");
            }
            int techId = slot.optInt("technicianId", 0);
            if (techId <= 0 && slot.optJSONObject("technician") != null) {
                techId = slot.getJSONObject("technician").optInt("id");
            }
            JSONObject tech = technicians.get(techId);
            if (tech == null || !eligible(p, line, tech)) {
                throw new ApiError(-204, "technician " + techId + " cannot take line " + i);
            }
            int start = slot.optInt("startTime", -1);
            int end = start + line.duration;
            if (start < earliest || end > p.close) {
                throw new ApiError(-103, "start time " + start + " is outside the bookable hours");
            }
            if (!technicianFree(techId, p.date, start, end, chosen)) {
                throw new ApiError(-216, "that time is no longer free");                 // TIME_CONFLICT
            }
            for (ApptLine other : chosen) {
                if (overlaps(start, end, other.start, other.end())) {
                    throw new ApiError(-217, "two lines of the booking overlap");
                }
            }
            for (Appt mine : appointmentsOf(c)) {
                if (mine.status == CANCELLED || !mine.date.equals(p.date)) {
                    continue;
                }
                for (ApptLine l : mine.lines) {
                    if (overlaps(start, end, l.start, l.end())) {
                        throw new ApiError(-216, "you already have an appointment then");
                    }
                }
            }
            double price = Math.round(line.price * (1 - discount) * 100) / 100.0;
            chosen.add(new ApptLine(nextLineId++, line, tech, start, price));
        }
        Appt appt = new Appt(nextAppointmentId++, c.id, p.spa.getInt("id"), p.date);
        appt.status = BOOKED;
        appt.lines.addAll(chosen);
        appointments.add(appt);
        return ok(appointmentJson(appt));
    }

    private List<Appt> appointmentsOf(Customer c) {
        List<Appt> list = new ArrayList<>();
        for (Appt a : appointments) {
            if (a.customerId == c.id) {
                list.add(a);
            }
        }
        list.sort(Comparator.comparing((Appt a) -> a.date).thenComparingInt(Appt::start));
        return list;
    }

    /** BOOKED turns CLOSED once it is over. */
    private static int statusNow(Appt a) {
        return a.status == BOOKED && a.endsAt().isBefore(LocalDateTime.now()) ? CLOSED : a.status;
    }

    private JSONObject appointmentJson(Appt a) throws JSONException {
        int status = statusNow(a);
        int start = a.start();
        JSONArray lines = new JSONArray();
        for (ApptLine l : a.lines) {
            JSONArray extras = new JSONArray();
            for (JSONObject x : l.line.addOns) {
                extras.put(new JSONObject().put("id", l.id * 10 + extras.length() + 1).put("serviceID", x.getInt("id"))
                        .put("serviceName", x.getString("name")).put("price", x.getDouble("price")));
            }
            lines.put(new JSONObject()
                    .put("id", l.id).put("requestTypeID", l.line.requestType)
                    .put("serviceID", l.line.service.getInt("id")).put("serviceName", l.line.service.getString("name"))
                    .put("customerStartTime", l.start).put("customerEndTime", l.end())
                    .put("technicianId", l.tech.getInt("id"))
                    .put("technicianStartTime", l.start).put("technicianEndTime", l.end())
                    .put("equipmentID", 0).put("equipmentName", "").put("facilityID", 0).put("facilityName", "")
                    .put("price", l.price).put("technician", technicianJson(l.tech)).put("addOn", extras));
        }
        return new JSONObject()
                .put("id", a.id).put("status", status)
                .put("statusDescription", status == BOOKED ? "Booked" : status == CLOSED ? "Closed" : "Cancelled")
                .put("locationId", a.spaId).put("locationName", spas.get(a.spaId).getString("name"))
                .put("date", DATE_TIME.format(a.date.atStartOfDay().plusMinutes(start)))
                .put("customerID", a.customerId).put("customerPersonInfo", personJson(customerById(a.customerId)))
                .put("currencySymbol", "$").put("currencyDecimalDigits", 2)
                .put("customerNotes", "").put("internalNotes", "")
                .put("lines", lines);
    }

    private Reply getAppointments(Req r) throws JSONException {
        Customer c = user(r);
        int skip = Math.max(0, r.qInt("skip"));
        int top = Math.max(0, r.qInt("top"));
        List<Appt> list = appointmentsOf(c);
        JSONArray out = new JSONArray();
        for (int i = skip; i < list.size() && i < skip + top; i++) {
            out.put(appointmentJson(list.get(i)));
        }
        return ok(out);
    }

    /** /Appointment/CancelAppoinment: the whole body is the return code as plain integer text. */
    private Reply cancelAppointment(Req r) throws JSONException {
        Customer c = user(r);
        int id = r.qInt("appointmentID");
        Appt appt = null;
        for (Appt a : appointments) {
            if (a.id == id) {
                appt = a;
            }
        }
        int code;
        if (appt == null) {
            code = -5;                                            // INVALID_OBJECT_KEY
        } else if (appt.customerId != c.id) {
            code = -201;                                          // INVALID_CUSTOMER
        } else if (appt.status == CANCELLED) {
            code = -206;                                          // INVALID_STATUS
        } else if (!appt.date.atStartOfDay().plusMinutes(appt.start()).isAfter(LocalDateTime.now())) {
            code = -226;                                          // EXCEED_CANCEL_PERIOD: it has begun
        } else {
            appt.status = CANCELLED;
            code = 200;
        }
        return new Reply(200, "text/plain; charset=utf-8", String.valueOf(code).getBytes(StandardCharsets.UTF_8));
    }

    // =============================================================================================
    // Card authorisation (/Payment/GetCreditCardAuthURL, /CardAuthorization) and images (/images/)
    // =============================================================================================

    /** A page handed out by /Payment/GetCreditCardAuthURL: whose it is, the spa, and its card token once approved. */
    private static final class CardSession {
        final int customerId;
        final int spaId;
        String token;

        CardSession(int customerId, int spaId) {
            this.customerId = customerId;
            this.spaId = spaId;
        }
    }

    /** /Payment/GetCreditCardAuthURL: the page URL as a JSON string (the app strips the quotes). */
    private Reply cardAuthUrl(Req r) throws JSONException {
        Customer c = user(r);
        JSONObject spa = spa(r.qInt("locationID"));
        String session = randomHex(12);
        cardSessions.put(session, new CardSession(c.id, spa.getInt("id")));
        return Reply.json(200, "\"" + baseUrl + CARD_PAGE + "?session=" + session + "\"");
    }

    /**
     * /CardAuthorization: the billing page; its script lines carry the hidden fields model.CreditCardAuth
     * reads. On approval it issues the session's card token to the session's customer (see cardTokens).
     */
    private synchronized Reply cardPage(String session) throws JSONException {
        CardSession s = session == null ? null : cardSessions.get(session);
        if (s == null) {
            byte[] page = "<html><body><p>Unknown card authorisation session.</p></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            return new Reply(404, "text/html; charset=utf-8", page);
        }
        Map<String, String> fields = new LinkedHashMap<>();
        if (cardApproval) {
            if (s.token == null) {
                s.token = "ctok-" + randomHex(12);
                cardTokens.put(s.token, s.customerId);
            }
            fields.put("_hdResponseCode", "1");
            fields.put("_hdResponseMessage", "Approved");
            fields.put("_hdToken", s.token);
            fields.put("_hdMaskedCardNumber", "************1111");
            fields.put("_hdCardType", "VISA");
            fields.put("_hdExpiryMonth", "12");
            fields.put("_hdExpiryYear", String.format("%02d", (LocalDate.now().getYear() + 3) % 100));
        } else {
            fields.put("_hdResponseCode", "2");
            fields.put("_hdResponseMessage", "Declined");
        }
        StringBuilder html = new StringBuilder()
                .append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Card authorisation</title>")
                .append("</head>\n<body>\n")
                .append("<h1>Card authorisation</h1>\n<p>Stand-in billing service for ")
                .append(spas.get(s.spaId).getString("name")).append(".</p>\n");
        for (String id : fields.keySet()) {
            html.append("<input type=\"hidden\" id=\"").append(id).append("\">\n");
        }
        html.append("<script>\nfunction $(sel) { return { val: function (v) {\n")
                .append("  var e = document.getElementById(sel.substring(1)); if (e) { e.value = v; } } }; }\n");
        for (Map.Entry<String, String> f : fields.entrySet()) {
            html.append("$('#").append(f.getKey()).append("').val('").append(f.getValue()).append("');\n");
        }
        html.append("</script>\n</body></html>\n");
        return new Reply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply image(String name) throws IOException {
        if (!name.matches("[A-Za-z0-9_-]+\\.png")) {
            return status(404, "no such image");
        }
        try (InputStream in = StubServer.class.getResourceAsStream(IMAGE_RESOURCE_DIR + name)) {
            if (in == null) {
                return status(404, "no such image");
            }
            return new Reply(200, "image/png", in.readAllBytes());
        }
    }

    // =============================================================================================
    // Helpers
    // =============================================================================================

    private static String readSeed() {
        try (InputStream in = StubServer.class.getResourceAsStream(SEED_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("seed data " + SEED_RESOURCE + " is not on the classpath");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void putAll(Map<Integer, JSONObject> map, JSONArray array) throws JSONException {
        for (JSONObject o : objects(array)) {
            map.put(o.getInt("id"), o);
        }
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                out.add(array.getJSONObject(i));
            }
        }
        return out;
    }

    private static List<Integer> ints(JSONArray array) throws JSONException {
        if (array == null) {
            return Collections.emptyList();
        }
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            out.add(array.optInt(i));
        }
        return out;
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty() || s.equals("null");
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
