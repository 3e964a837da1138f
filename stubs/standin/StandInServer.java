/*
 * Stand-in for what the driver app talks to and these machines cannot have: the company's server
 * (the REST API under api/), PubNub's service (the part of its HTTP protocol that pubnub-gson
 * 4.25.0 uses: publish, long-poll subscribe, leave, heartbeat, push channels, time), the
 * dispatcher that answers what drivers publish, and Cloudinary's signed image upload. One program
 * on one port of this machine (default 8765). Its state starts from seed.json (drivers, passengers,
 * jobs) and grows, in memory only, with what the app and other PubNub clients send it.
 * seed.json and photo.png are read from the class path (standin/...), else from stubs/standin/
 * under the working directory.
 * Start: java -cp <classes>:<gson jar> standin.StandInServer [port]
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer implements HttpHandler {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    /**
     * A subscribe that finds no message for its channels is answered empty after these 20 seconds
     * here; PubNub's service holds such a request open for minutes before it answers.
     */
    private static final long HOLD_MILLIS = 20000;     // a subscribe waits this long for a message
    private static final long RECENT_MILLIS = 300000;  // a position this recent counts for checkStatus
    private static final List<Integer> ACTIVE = Arrays.asList(2, 6, 7, 9);     // accepted, on the way, at pickup, on board
    private static final List<Integer> OPEN = Arrays.asList(-1, 0, 1, 3, 14);  // statuses in which any driver may take a job

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final JsonObject seed;
    private final Map<Integer, JsonObject> drivers = new LinkedHashMap<>(), passengers = new HashMap<>(), jobs = new LinkedHashMap<>();
    private final Map<Integer, List<double[]>> tracks = new HashMap<>();  // userId -> {server time, lon, lat}
    private final Map<Integer, JsonElement> sentQueues = new HashMap<>();  // userId -> the jobQueue its last api/pos1 sent
    private final Map<String, Set<String>> pushChannels = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Set<String> named = new HashSet<>();                     // image names the seed uses
    private final List<Object[]> messages = new ArrayList<>();             // {Long timetoken, channel, publisher uuid, message}
    private final byte[] placeholder;
    private long lastTimetoken = System.currentTimeMillis() * 10000;

    private static class Refusal extends RuntimeException {
        final int status;
        final JsonObject body;

        Refusal(int status, JsonObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private StandInServer(int port) throws IOException {
        String text = new String(resource("seed.json"), StandardCharsets.UTF_8);
        seed = new JsonParser().parse(text).getAsJsonObject();
        placeholder = resource("photo.png");
        Matcher m = Pattern.compile("/images/([\\w.-]+)").matcher(text);
        while (m.find()) named.add(m.group(1));
        for (JsonElement e : seed.getAsJsonArray("drivers")) drivers.put(num(e.getAsJsonObject(), "userId"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("passengers")) passengers.put(num(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("jobs")) {
            JsonObject j = e.getAsJsonObject();
            stamp(j);
            jobs.put(num(j, "orderNo"), j);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/", this);
        http.setExecutor(pool);
        http.start();
    }

    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/");
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/standin/" + name)) {
            if (in != null) return in.readAllBytes();
        }
        return Files.readAllBytes(Paths.get("stubs", "standin", name));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json";
        byte[] out;
        try {
            String[] s = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "").split("/");
            for (int i = 0; i < s.length; i++) s[i] = decode(s[i]);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> p = params(ex.getRequestURI().getRawQuery(), body, ctype);
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/";
            Object r = route(s, p, body, ctype, base);
            if (r instanceof byte[]) {
                out = (byte[]) r;
                type = "image/png";
            } else {
                synchronized (this) {
                    out = abs((JsonElement) r, base).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Refusal e) {
            status = e.status;
            out = e.body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (InterruptedException e) {
            ex.close();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = err(-1, String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Object route(String[] s, Map<String, String> p, byte[] body, String ctype, String base) throws Exception {
        switch (s[0]) {
            case "api":
                return api(s, p, base);
            case "publish":  // publish/{pub}/{sub}/0/{channel}/0/{message}, or the message as a POST body
                // Neither the publish key nor the subscribe key in the path is checked here, so
                // any keys are taken; PubNub refuses keys it does not know.
                return publish(s[4], s.length > 6 ? s[6] : new String(body, StandardCharsets.UTF_8), p.get("uuid"), base);
            case "v2":
                if (s[1].equals("subscribe")) return subscribe(s[2], s[3], p);
                JsonObject o = new JsonObject();  // presence: leave, heartbeat
                o.addProperty("status", 200);
                o.addProperty("message", "OK");
                o.addProperty("service", "Presence");
                o.addProperty("action", s[s.length - 1]);
                return o;
            case "v1":
                if (s.length > 5 && s[1].equals("push")) return push(s, p);
                break;
            case "v1_1":
                if (s.length > 3 && s[3].equals("upload")) return upload(s[1], body, ctype, base);
                break;
            case "time":
                JsonArray t = new JsonArray();
                t.add(nextTimetoken());
                return t;
            case "images":
                synchronized (this) {
                    if (s.length < 2) break;
                    byte[] img = uploads.get(s[1]);
                    if (img == null && named.contains(s[1])) img = placeholder;
                    if (img != null) return img;
                }
                break;
        }
        throw new Refusal(404, err(-1, "Not found"));
    }

    // ---------------------------------------------------------------- REST API

    private synchronized JsonElement api(String[] s, Map<String, String> p, String base) {
        String name = s.length > 1 ? s[1] : "";
        if (name.equals("login")) return login(p, base);
        if (name.equals("logout")) {
            for (JsonObject d : drivers.values()) {
                if (str(d, "session").length() > 0 && str(d, "session").equals(p.get("session"))) d.remove("session");
            }
            return ok(null);
        }
        JsonObject d = null;
        for (JsonObject x : drivers.values()) {
            if (str(x, "session").length() > 0 && str(x, "session").equals(p.get("session"))) d = x;
        }
        if (d == null) throw new Refusal(401, err(-2, "Invalid session"));
        int me = num(d, "userId");
        switch (name) {
            case "onDuty":
                d.addProperty("status", 0);
                return ok(null);
            case "userInfo":
                return ok(profile(d));
            case "pos":
            case "pos1": {
                JsonArray loc = new JsonParser().parse(p.get("loc")).getAsJsonArray();
                tracks.computeIfAbsent(me, k -> new ArrayList<>())
                        .add(new double[]{System.currentTimeMillis(), loc.get(0).getAsDouble(), loc.get(1).getAsDouble()});
                if (p.containsKey("status")) d.addProperty("status", (int) dbl(p.get("status")));
                if (name.equals("pos1")) sentQueues.put(me, parse(p.get("jobQueue")));
                return ok(null);
            }
            case "checkStatus": {
                List<double[]> t = tracks.get(me);
                if (t == null || System.currentTimeMillis() - t.get(t.size() - 1)[0] > RECENT_MILLIS) return err(0, "No recent position");
                double[] last = t.get(t.size() - 1);
                JsonObject o = new JsonObject();
                o.addProperty("time", ISO.format(Instant.ofEpochMilli((long) last[0])));
                JsonArray loc = new JsonArray();
                loc.add(last[1]);
                loc.add(last[2]);
                o.add("loc", loc);
                if (sentQueues.containsKey(me)) o.add("jobQueue", sentQueues.get(me));
                return ok(o);
            }
            case "getJobByDriver":
                return job(p.get("orderNo"));
            case "getDriverJob":
                return trips(Integer.parseInt(s[2]), p);
            case "jobStatus":
            case "ehailDriverAccept": {
                JsonObject j = job(s[2]);
                if (num(j, "driverId") != 0 && num(j, "driverId") != me) throw new Refusal(409, err(3, "Job taken by other driver"));
                j.addProperty("driverId", me);
                setStatus(j, p.containsKey("orderStatus") ? (int) dbl(p.get("orderStatus")) : 2);
                return ok(j);
            }
            case "fare": {
                JsonObject j = job(p.get("orderNo"));
                JsonObject f = fare(j, d);
                j.add("fareTotal", f.get("totalAmount"));
                JsonObject pa = passenger(j, p);
                f.addProperty("orderNo", num(j, "orderNo"));
                f.addProperty("isDispatch", bool(j, "isDispatch"));
                f.addProperty("isPrepaid", bool(j, "isPrepaid"));
                f.addProperty("hasCreditCard", str(pa, "card").length() > 0);
                f.addProperty("driverCashBucket", dbl(d, "cashBucket"));
                f.addProperty("passengerEmail", str(pa, "email"));
                f.addProperty("passengerUUID", str(pa, "uuid"));
                return ok(f);
            }
            case "passenger": {  // charge: the card on file; charge1: a card token from card entry
                JsonObject j = job(p.get("orderNo"));
                boolean onFile = s.length > 2 && s[2].equals("charge");
                String card = onFile ? str(passenger(j, p), "card") : p.getOrDefault("token", "").trim();
                if (card.isEmpty()) {
                    JsonObject r = new JsonObject(), msg = new JsonObject();
                    msg.addProperty("message", onFile ? "The passenger has no card on file" : "No card token");
                    r.addProperty("code", -4);
                    r.add("msg", msg);
                    return r;
                }
                j.addProperty("tollAmount", dbl(p.get("tollAmount")));
                JsonObject f = fare(j, d);
                j.addProperty("paymentType", "Credit Card");
                j.addProperty("card", card);
                j.add("paidAmount", f.get("totalAmount"));
                settle(d, f.get("totalAmount").getAsDouble(), false);
                f.addProperty("orderNo", num(j, "orderNo"));
                return ok(f);
            }
            case "jobPaymentType": {
                JsonObject j = job(s[2]);
                String type = p.getOrDefault("paymentType", "Cash");
                j.addProperty("paymentType", type);
                j.addProperty("tollAmount", dbl(p.get("tollAmount")));
                if (p.containsKey("tipPercentage")) j.addProperty("tipPercentage", dbl(p.get("tipPercentage")));
                if (p.containsKey("signature")) j.addProperty("signature", p.get("signature"));
                JsonObject f = fare(j, d);
                if (type.equals("Cash")) {
                    j.add("paidAmount", f.get("totalAmount"));
                    settle(d, f.get("totalAmount").getAsDouble(), true);
                }
                f.add("orginTotalAmount", j.has("fareTotal") ? j.get("fareTotal") : f.get("totalAmount"));
                f.addProperty("taxAmount", 0);
                return ok(f);
            }
            case "driverRateEmailPassenger": {
                JsonObject j = job(s[2]);
                j.addProperty("driverRatePassenger", p.getOrDefault("driverRatePassenger", ""));
                if (p.containsKey("passengerEmail")) j.addProperty("receiptEmail", p.get("passengerEmail"));
                return ok(null);
            }
            case "waybill": {
                JsonObject w = new JsonObject();
                for (String k : new String[]{"firstName", "lastName", "commercialLicenseNo", "driverLicenseNumber", "licensePlate", "photo", "vehiclePhoto", "fare"}) {
                    w.add(k, d.get(k));
                }
                JsonObject cur = null;  // the driver's current job: the active one picked up last, not a future one
                for (JsonObject j : jobs.values()) {
                    if (num(j, "driverId") == me && ACTIVE.contains(num(j, "orderStatus")) && millis(j, "pickupTime") <= System.currentTimeMillis()
                            && (cur == null || millis(j, "pickupTime") >= millis(cur, "pickupTime"))) cur = j;
                }
                if (cur != null) {
                    w.addProperty("orderNo", num(cur, "orderNo"));
                    w.addProperty("pickupTime", str(cur, "pickupTime"));
                    w.addProperty("passengerName", str(cur, "passengerName"));
                    w.addProperty("from", address(cur, "pickup", "passengerLocation"));
                    w.addProperty("to", address(cur, "dropoff", "dropoffLocation"));
                }
                return ok(w);
            }
        }
        throw new Refusal(404, err(-1, "Unknown request"));
    }

    /*
     * POST api/login (form, LoginActivity):
     *   userName=<the driver's email>  password=<password>  device=<text naming the device; optional>
     * Reply: {"code":1,"data":{<the profile, as api/userInfo gives it: userEmail, organizationId,
     *   organizationName, organizationPhoto, userId, userRole, firstName, lastName, status, photo, phone,
     *   vehiclePhone, phoneType, driverLicenseNumber, plan, channel, session, vehicleId, vehicleType, make,
     *   model, year, licensePlate, doors, maxPassengers, currentPassengers, vehiclePhoto, vehicleTypeName,
     *   jobQueue (a JSON array of order numbers)>, "localPhone":..., "countryPhoneCode":...,
     *   "partner":{"name", "driverAppName", "driverAppTitle", "contactUrl", "termsUrl", "privacyUrl",
     *   "facebookUrl", "twitterUrl", "stripeTestKey", "stripeLiveKey", "tripsUrl", "driverSignupUrl",
     *   "forgotPasswordUrl", "copyright"}}}  (all strings but the ids, status, vehicleType, doors, the
     *   passenger counts and jobQueue; photo and link paths come back as full http URLs of this server)
     * Refusal: {"code":-1,"msg":"Wrong email or password"}
     * A login of an account that already holds a session publishes {"code":21,"data":"<device>"} on
     * the driver's channel, and the old session stops working.
     */
    private JsonObject login(Map<String, String> p, String base) {
        String email = p.getOrDefault("userName", "").trim();
        for (JsonObject d : drivers.values()) {
            if (str(d, "userEmail").equalsIgnoreCase(email) && str(d, "password").equals(p.get("password"))) {
                String device = p.getOrDefault("device", "Unknown Device");
                if (str(d, "session").length() > 0) {
                    JsonObject m = new JsonObject();
                    m.addProperty("code", 21);
                    m.addProperty("data", device);
                    post(str(d, "channel"), m, "dispatcher");
                }
                d.addProperty("session", UUID.randomUUID().toString());
                d.addProperty("device", device);
                JsonObject data = profile(d);
                data.add("partner", seed.get("partner"));
                return ok(data);
            }
        }
        return err(-1, "Wrong email or password");
    }

    private JsonObject profile(JsonObject d) {
        JsonObject o = d.deepCopy();
        for (String k : new String[]{"password", "fare", "cashBucket", "device", "commercialLicenseNo"}) o.remove(k);
        JsonArray queue = new JsonArray();
        int seated = 0;
        for (JsonObject j : jobs.values()) {
            if (num(j, "driverId") != num(d, "userId") || !ACTIVE.contains(num(j, "orderStatus"))) continue;
            queue.add(num(j, "orderNo"));
            if (num(j, "orderStatus") == 9) seated += j.has("passengerNumber") ? num(j, "passengerNumber") : 1;
        }
        o.addProperty("currentPassengers", seated);
        o.add("jobQueue", queue);
        return o;
    }

    private JsonArray trips(int userId, Map<String, String> p) {
        boolean future = "1".equals(p.get("isFutureJob"));
        long now = System.currentTimeMillis();
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject j : jobs.values()) {
            if (num(j, "driverId") == userId && (millis(j, "pickupTime") > now) == future) l.add(j);
        }
        // future trips soonest first, the others latest first
        l.sort(Comparator.comparingLong(j -> future ? millis(j, "pickupTime") : -millis(j, "pickupTime")));
        int start = (int) dbl(p.get("start")), size = p.containsKey("size") ? (int) dbl(p.get("size")) : 10;
        JsonArray a = new JsonArray();
        for (int i = start; i < Math.min(l.size(), start + size); i++) {
            JsonObject c = l.get(i).deepCopy();
            if (c.has("fareTotal")) c.add("totalAmount", c.get("fareTotal"));
            a.add(c);
        }
        return a;
    }

    /**
     * The trip's fare from the job: a flat rate when it has totalAmount, else the driver's rates over
     * the distance of the positions the driver sent between pick-up (15) and drop-off (17) and the
     * time between them; the tip is the job's tip percentage of that, the promotion is the job's.
     */
    private JsonObject fare(JsonObject j, JsonObject d) {
        double base = dbl(j, "totalAmount");
        if (base <= 0) {
            JsonObject r = d.getAsJsonObject("fare");
            long to = j.has("dropoffTime") ? millis(j, "dropoffTime") : System.currentTimeMillis();
            long from = j.has("onboardTime") ? millis(j, "onboardTime") : to;
            double metres = 0;
            double[] prev = null;
            for (double[] q : tracks.getOrDefault(num(d, "userId"), new ArrayList<>())) {
                if (q[0] < from || q[0] > to) continue;
                if (prev != null) metres += metres(prev, q);
                prev = q;
            }
            double miles = metres / 1609.344, minutes = Math.max(0, to - from) / 60000.0;
            base = Math.max(dbl(r, "minFare"), dbl(r, "baseFare") + miles * dbl(r, "farePerMile")
                    + miles * 1.609344 * dbl(r, "farePerKm") + minutes * dbl(r, "farePerMinute"));
        }
        double tip = cents(base * dbl(j, "tipPercentage") / 100), toll = dbl(j, "tollAmount"), promo = dbl(j, "promotionAmount");
        JsonObject f = new JsonObject();
        f.addProperty("baseAmount", cents(base));
        f.addProperty("tipAmount", tip);
        f.addProperty("tipPercentage", dbl(j, "tipPercentage"));
        f.addProperty("tollAmount", toll);
        f.addProperty("promotionAmount", promo);
        f.addProperty("totalAmount", cents(Math.max(0, cents(base) + tip + toll - promo)));
        return f;
    }

    /** The cash bucket is what the company owes the driver: a card payment adds the driver's share, cash takes the company's. */
    private void settle(JsonObject d, double total, boolean cash) {
        double c = dbl(seed, "commission");
        d.addProperty("cashBucket", cents(dbl(d, "cashBucket") + (cash ? -c * total : (1 - c) * total)));
    }

    private JsonObject passenger(JsonObject j, Map<String, String> p) {
        JsonObject pa = passengers.get(num(j, "passengerId") != 0 ? num(j, "passengerId") : (int) dbl(p.get("userId")));
        return pa != null ? pa : new JsonObject();
    }

    private JsonObject job(String orderNo) {
        JsonObject j = jobs.get((int) dbl(orderNo));
        if (j == null) throw new Refusal(404, err(-1, "No such order"));
        return j;
    }

    private static void setStatus(JsonObject j, int status) {
        j.addProperty("orderStatus", status);
        String when = status == 7 ? "arriveTime" : status == 9 ? "onboardTime" : status == 10 ? "dropoffTime" : null;
        if (when != null) j.addProperty(when, ISO.format(Instant.now()));
    }

    private static void stamp(JsonObject j) {
        for (String k : new String[]{"orderTime", "pickupTime"}) {
            if (!j.has(k)) j.addProperty(k, ISO.format(Instant.now()));
        }
        if (!j.has("driverId")) j.addProperty("driverId", 0);
        if (!j.has("orderStatus")) j.addProperty("orderStatus", 0);
    }

    private static String address(JsonObject j, String prefix, String fallback) {
        if (str(j, prefix + "Address").isEmpty() && str(j, prefix + "City").isEmpty()) return str(j, fallback);
        return str(j, prefix + "Address") + ", " + str(j, prefix + "City") + ", " + str(j, prefix + "State");
    }

    // ---------------------------------------------------------------- PubNub and the dispatcher

    private synchronized long nextTimetoken() {
        lastTimetoken = Math.max(lastTimetoken + 1, System.currentTimeMillis() * 10000);
        return lastTimetoken;
    }

    private synchronized long post(String channel, JsonElement message, String uuid) {
        long tt = nextTimetoken();
        messages.add(new Object[]{tt, channel, uuid, message});
        if (messages.size() > 1000) messages.remove(0);
        notifyAll();
        return tt;
    }

    private synchronized JsonArray publish(String channel, String text, String uuid, String base) {
        // A message that is not valid JSON becomes JSON null here and is still stored, delivered
        // and answered as sent; PubNub refuses such a publish with an invalid-JSON error.
        JsonElement m = parse(text);
        // the app publishes strings that hold JSON; PubNub clients like curl may publish JSON itself
        JsonElement inner = m.isJsonPrimitive() && m.getAsJsonPrimitive().isString() ? parse(m.getAsString()) : m;
        boolean toDispatcher = channel.equals(str(seed, "publishChannel")) && inner.isJsonObject();
        if (!toDispatcher && inner.isJsonObject()) m = relay(inner.getAsJsonObject(), base);
        long tt = post(channel, m, uuid == null ? "" : uuid);
        if (toDispatcher) dispatch(inner.getAsJsonObject(), base);
        JsonArray r = new JsonArray();
        r.add(1);
        r.add("Sent");
        r.add(String.valueOf(tt));
        return r;
    }

    /** A job offer (2) on a driver's channel is kept, merged into the stored job, and relayed as the whole job; a passenger cancel (4) cancels it. */
    private JsonElement relay(JsonObject m, String base) {
        JsonObject data = m.has("data") && m.get("data").isJsonObject() ? m.getAsJsonObject("data") : null;
        if (data == null || !data.has("orderNo")) return m;
        JsonObject j = jobs.get(num(data, "orderNo"));
        if (num(m, "code") == 4 && j != null) setStatus(j, 5);
        if (num(m, "code") != 2) return m;
        if (j == null) jobs.put(num(data, "orderNo"), j = new JsonObject());
        for (Map.Entry<String, JsonElement> e : data.entrySet()) j.add(e.getKey(), e.getValue().deepCopy());
        stamp(j);
        JsonObject out = m.deepCopy();
        out.add("data", abs(j, base));
        return out;
    }

    /** The dispatcher's answers to what a driver publishes: 10 accept, 12 decline, 13 at pickup, 15 on board, 17 arrived. */
    private void dispatch(JsonObject m, String base) {
        JsonObject data = m.has("data") && m.get("data").isJsonObject() ? m.getAsJsonObject("data") : new JsonObject();
        JsonObject d = drivers.get(num(data, "driverId"));
        if (d == null) return;
        JsonObject j = jobs.get(num(data, "orderNo"));
        int code = num(m, "code"), me = num(d, "userId"), owner = j == null ? 0 : num(j, "driverId"), reply;
        if (j == null) {
            reply = 0;
        } else if (code == 10) {
            if (owner != 0 && owner != me && !OPEN.contains(num(j, "orderStatus"))) {
                reply = 3;
            } else {
                j.addProperty("driverId", me);
                setStatus(j, 2);
                reply = 11;
            }
        } else if (code == 12) {
            if (owner == 0 || owner == me) {
                j.addProperty("driverId", 0);
                setStatus(j, 0);
            }
            return;
        } else if (code != 13 && code != 15 && code != 17) {
            return;
        } else if (owner != me) {
            reply = 3;
        } else {
            setStatus(j, code == 13 ? 7 : code == 15 ? 9 : 10);
            reply = code + 1;
        }
        JsonObject out = new JsonObject();
        out.addProperty("code", reply);
        out.add("data", abs(j != null ? j : data, base));
        post(str(d, "channel"), out, "dispatcher");
    }

    private JsonObject subscribe(String sub, String channels, Map<String, String> p) throws InterruptedException {
        Set<String> cs = new HashSet<>(Arrays.asList(channels.split(",")));
        long tt = Long.parseLong(p.getOrDefault("tt", "0")), t = tt;
        JsonArray m = new JsonArray();
        synchronized (this) {
            if (tt == 0) {
                t = lastTimetoken;
            } else {
                long end = System.currentTimeMillis() + HOLD_MILLIS;
                while (true) {
                    for (Object[] o : messages) {
                        if ((Long) o[0] <= tt || !cs.contains(o[1])) continue;
                        JsonObject e = new JsonObject(), pt = new JsonObject();
                        pt.addProperty("t", String.valueOf(o[0]));
                        pt.addProperty("r", 1);
                        e.addProperty("a", "1");
                        e.addProperty("f", 0);
                        e.addProperty("i", (String) o[2]);
                        e.add("p", pt);
                        e.addProperty("k", sub);
                        e.addProperty("c", (String) o[1]);
                        e.add("d", (JsonElement) o[3]);
                        m.add(e);
                        t = Math.max(t, (Long) o[0]);
                    }
                    long left = end - System.currentTimeMillis();
                    if (m.size() > 0 || left <= 0) break;
                    wait(left);
                }
            }
        }
        JsonObject r = new JsonObject(), tk = new JsonObject();
        tk.addProperty("t", String.valueOf(t));
        tk.addProperty("r", 1);
        r.add("t", tk);
        r.add("m", m);
        return r;
    }

    /** v1/push/sub-key/{sub}/devices/{device}[/remove]?add=|remove=...&type=gcm */
    private synchronized JsonArray push(String[] s, Map<String, String> p) {
        // Registrations are only kept here, keyed by the device alone, and the type parameter is
        // ignored; nothing here ever sends a push to a device, while PubNub forwards a publish
        // that holds a push payload to the devices registered on its channel.
        Set<String> set = pushChannels.computeIfAbsent(s[5], k -> new TreeSet<>());
        JsonArray r = new JsonArray();
        if (s.length > 6) set.clear();
        if (p.containsKey("add")) set.addAll(Arrays.asList(p.get("add").split(",")));
        if (p.containsKey("remove")) set.removeAll(Arrays.asList(p.get("remove").split(",")));
        if (s.length == 6 && !p.containsKey("add") && !p.containsKey("remove")) {
            for (String c : set) r.add(c);
            return r;
        }
        r.add(1);
        r.add("Modified Channels");
        return r;
    }

    // ---------------------------------------------------------------- Cloudinary upload

    private synchronized JsonObject upload(String cloud, byte[] body, String ctype, String base) throws Exception {
        Map<String, String> f = new TreeMap<>();
        byte[] file = null;
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = ctype.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (!n.find()) continue;
            String v = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (n.group(1).equals("file")) file = v.getBytes(StandardCharsets.ISO_8859_1);
            else f.put(n.group(1), new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : f.entrySet()) {
            if (e.getValue().isEmpty() || Arrays.asList("api_key", "signature").contains(e.getKey())) continue;
            signed.append(signed.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        JsonObject c = seed.getAsJsonObject("cloudinary");
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest((signed + str(c, "secret")).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        // The timestamp field is only signed and never compared with the clock, so an old signed
        // request is still taken here; Cloudinary refuses a request whose timestamp is more than
        // an hour old.
        if (!cloud.equals(str(c, "cloud")) || !str(c, "apiKey").equals(f.get("api_key")) || !hex.toString().equals(f.get("signature")) || file == null) {
            JsonObject r = new JsonObject(), e = new JsonObject();
            e.addProperty("message", "upload refused: unknown cloud or key, wrong signature, or no file");
            r.add("error", e);
            throw new Refusal(401, r);
        }
        // The stored name is always a random one ending in .png, whatever public_id or file type
        // was sent, and the reply carries only url; Cloudinary honours a given public_id and
        // answers with more fields, such as public_id and secure_url.
        String id = "signature-" + UUID.randomUUID().toString().substring(0, 8);
        uploads.put(id + ".png", file);
        JsonObject r = new JsonObject();
        r.addProperty("url", base + "images/" + id + ".png");
        return r;
    }

    // ---------------------------------------------------------------- helpers

    /** Query string, then the body: a JSON object or a form (multipart is read by upload). */
    private static Map<String, String> params(String query, byte[] body, String ctype) {
        Map<String, String> p = new HashMap<>();
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{") || ctype.contains("json")) {
            JsonElement e = parse(text);
            if (e.isJsonObject()) {
                for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                    if (!x.getValue().isJsonNull()) p.put(x.getKey(), x.getValue().isJsonPrimitive() ? x.getValue().getAsString() : x.getValue().toString());
                }
            }
            text = "";
        }
        for (String form : new String[]{query, ctype.contains("multipart") ? "" : text}) {
            if (form == null || form.isEmpty()) continue;
            for (String kv : form.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) p.put(decode(kv.substring(0, i).replace('+', ' ')), decode(kv.substring(i + 1).replace('+', ' ')));
            }
        }
        return p;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static JsonElement parse(String s) {
        try {
            JsonElement e = new JsonParser().parse(s);
            return e == null ? JsonNull.INSTANCE : e;
        } catch (RuntimeException e) {
            return JsonNull.INSTANCE;
        }
    }

    /** A deep copy with the paths of this server ("/images/x.png", "/terms") made into full URLs. */
    private static JsonElement abs(JsonElement e, String base) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) o.add(x.getKey(), abs(x.getValue(), base));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(abs(x, base));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("/")) {
            return new JsonPrimitive(base + e.getAsString().substring(1));
        }
        return e.deepCopy();
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 1);
        if (data != null) o.add("data", data);
        return o;
    }

    private static JsonObject err(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static int num(JsonObject o, String k) {
        return (int) dbl(o, k);
    }

    private static double dbl(JsonObject o, String k) {
        return dbl(str(o, k));
    }

    private static double dbl(String s) {
        try {
            return Double.parseDouble(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static boolean bool(JsonObject o, String k) {
        return str(o, k).equals("true");
    }

    private static double cents(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static long millis(JsonObject j, String k) {
        try {
            return OffsetDateTime.parse(str(j, k)).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Great-circle distance in metres between two {time, lon, lat} points. */
    private static double metres(double[] a, double[] b) {
        double la1 = Math.toRadians(a[2]), la2 = Math.toRadians(b[2]), dla = la2 - la1, dlo = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
