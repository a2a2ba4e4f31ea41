// Replacement for the app's web server (tests and the start example): in-memory, plain HTTP on loopback.
package com.talmetro.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Replacement for the app's web server, used by tests and the start example: plain HTTP on loopback
 * answering every command of both app hosts by path, from accounts, tags, join requests,
 * notifications and photos kept in memory. Tags exist once registered with seedTag (the maker's
 * inventory); /device/longinfo waits for changes.
 */
public class TalmetroServer {
    static class User {
        String uid, email, password, name, ePhone, eEmail, photo, gps, fbId, pushToken;
        long update;
        boolean policy;
        Set<String> helped = new HashSet<>();
    }

    static class Device {
        String uuid, name, pin, photo, gps;
        int type, missing;
        long update, ref;
        User owner;
        Set<User> trackers = new LinkedHashSet<>(), watchers = new LinkedHashSet<>(),
                connectors = new LinkedHashSet<>(), reporters = new LinkedHashSet<>(), pending = new LinkedHashSet<>();
    }

    static class Notif {
        long time;
        int type, accept;
        Device dev;
        User req, owner;
    }

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private static final String[] ID_KEYS = {"owned_devices_id", "tracked_devices_id", "watched_devices_id", "connected_devices_id"};
    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final Map<String, User> mTokens = new HashMap<>();
    private final Map<String, Device> mDevices = new LinkedHashMap<>();
    private final Map<User, List<Notif>> mNotifs = new HashMap<>();
    private final Map<String, byte[]> mPhotos = new HashMap<>();
    private final List<JSONObject> mContacts = new ArrayList<>();
    private final Map<String, Integer> mFailNext = new HashMap<>();
    private long mClock, mPollTimeout = 30000;
    private int mNextUid = 10001;
    private String mLatest = "1.0.0", mMin = "1.0.0", mBase;
    private HttpServer mServer;
    private ExecutorService mPool;

    /** Starts on 127.0.0.1 (port 0 = any free port) and returns the base URL, e.g. http://127.0.0.1:8123. */
    public synchronized String start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mPool = Executors.newCachedThreadPool());
        mServer.start();
        return mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mPool.shutdownNow();
    }

    /** Registers a tag as it leaves the factory: known, unowned, of the given type (1 guardian, 2 puppy). */
    public synchronized void seedTag(String uuid, int type) {
        if (!mDevices.containsKey(uuid)) {
            Device d = new Device();
            d.uuid = uuid;
            d.type = type;
            d.update = d.ref = tick();
            mDevices.put(uuid, d);
        }
    }

    /** Latest and minimum app versions for /app/info; below min is a forced update, below latest a suggested one. */
    public synchronized void setVersions(String latest, String min) {
        mLatest = latest;
        mMin = min;
    }

    /** Longest wait of an incremental /device/longinfo, in ms. */
    public synchronized void setPollTimeout(long ms) {
        mPollTimeout = ms;
    }

    /** The next request to the path gets the given result code instead of its answer (a failing server). */
    public synchronized void failNext(String path, int code) {
        mFailNext.put(path, code);
    }

    /** Arguments: port, then tags to seed as uuid:type. */
    public static void main(String[] args) throws Exception {
        TalmetroServer server = new TalmetroServer();
        for (int i = 1; i < args.length; i++) {
            int c = args[i].lastIndexOf(':');
            server.seedTag(args[i].substring(0, c), Integer.parseInt(args[i].substring(c + 1)));
        }
        System.out.println(server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes(), out;
            if (path.startsWith("/uploads/")) {
                synchronized (this) {
                    out = mPhotos.get(path.substring(9));
                }
                ex.getResponseHeaders().set("Content-Type", "image/png");
            } else {
                int code = 0;
                JSONObject data = new JSONObject();
                try {
                    String type = ex.getRequestHeaders().getFirst("Content-Type");
                    JSONObject in = new JSONObject();
                    byte[] photo = null;
                    if (type != null && type.startsWith("multipart/")) {
                        String s = new String(body, ISO_8859_1);
                        for (String part : s.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
                            int h = part.indexOf("\r\n\r\n");
                            Matcher m = Pattern.compile(" name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
                            if (!m.find()) continue;
                            byte[] bytes = part.substring(h + 4, part.length() - 2).getBytes(ISO_8859_1);
                            if (m.group(1).equals("data")) in = new JSONObject(new String(bytes, UTF_8));
                            if (m.group(1).equals("photo")) photo = bytes;
                        }
                    } else {
                        for (String kv : new String(body, UTF_8).split("&")) {
                            if (kv.startsWith("data=")) in = new JSONObject(URLDecoder.decode(kv.substring(5), "UTF-8"));
                        }
                    }
                    data = dispatch(path, in, photo, ex.getRequestHeaders().getFirst("WZ-UserToken"));
                } catch (Fail f) {
                    code = f.code;
                } catch (JSONException | NumberFormatException e) {
                    code = -200;
                }
                out = data == null ? null : new JSONObject().put("code", code).put("reason", code == 0 ? "success" : "error")
                        .put("data", data).toString().getBytes(UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
            if (out != null) ex.getResponseBody().write(out);
        } catch (InterruptedException e) {
            // stopped while a poll waited
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private synchronized JSONObject dispatch(String path, JSONObject in, byte[] photo, String token) throws Exception {
        JSONObject out = new JSONObject();
        User me = token == null ? null : mTokens.get(token);
        Integer fail = mFailNext.remove(path);
        if (fail != null) throw new Fail(fail);
        switch (path) {
            case "/user/login": {
                User u = byEmail(need(in, "email"));
                if (u == null || !Objects.equals(u.password, in.optString("password"))) throw new Fail(-301);
                return session(u);
            }
            case "/user/signup": {
                String email = need(in, "email"), password = need(in, "password");
                if (byEmail(email) != null) throw new Fail(-300);
                User u = newUser();
                u.email = email;
                u.password = password;
                u.name = str(in, "user_name");
                u.ePhone = str(in, "emergency_phone");
                return session(u);
            }
            case "/social/social_login": {
                String fbId = need(in, "uid");
                need(in, "token");
                User u = null;
                for (User x : mUsers.values()) if (fbId.equals(x.fbId)) u = x;
                boolean exists = u != null;
                if (!exists) (u = newUser()).fbId = fbId;
                return session(u).put("is_exist", exists ? 1 : 0);
            }
            case "/user/forgot_password":
                if (byEmail(need(in, "email")) == null) throw new Fail(-200);
                return out;
            case "/app/info": {
                String v = in.optString("version");
                JSONObject android = new JSONObject().put("version", mLatest).put("min_version", mMin)
                        .put("app_store_url", "market://details?id=com.talmetro.guardian").put("app_talmetro_url", mBase + "/uploads/guardian.apk");
                JSONObject ios = new JSONObject().put("version", mLatest).put("min_version", mMin).put("app_store_url", "");
                return out.put("update_type", compare(v, mMin) < 0 ? 2 : compare(v, mLatest) < 0 ? 1 : 0).put("ios", ios).put("android", android)
                        .put("need_check_policy", me != null && me.policy ? 0 : 1).put("google_analytics_trace_id", "UA-00000000-0");
            }
            case "/app/contact":
                need(in, "contact_email");
                need(in, "contact_messages");
                mContacts.add(in);
                return out;
        }
        if (me == null) throw new Fail(-302);
        switch (path) {
            case "/user/token":
                me.pushToken = str(in, "device_token");
                break;
            case "/user/info": {
                JSONArray users = new JSONArray(), uids = in.optJSONArray("uids");
                Set<User> seen = new HashSet<>();
                for (int i = 0; uids != null && i < uids.length(); i++) {
                    User u = mUsers.get(uids.optString(i));
                    if (u != null && seen.add(u)) users.put(new JSONObject().put("uid", u.uid).put("name", n(u.name)).put("photo_url", n(u.photo)));
                }
                return out.put("me", userJson(me, true)).put("users", users);
            }
            case "/user/update":
                if (in.has("old_password") && !Objects.equals(me.password, in.optString("old_password"))) throw new Fail(-301);
                if (in.has("user_name")) me.name = str(in, "user_name");
                if (in.has("password")) me.password = need(in, "password");
                if (in.has("emergency_email")) me.eEmail = str(in, "emergency_email");
                if (in.has("emergency_phone")) me.ePhone = str(in, "emergency_phone");
                if (in.has("gps")) me.gps = gps(in);
                touch(me);
                out.put("update_date", me.update).put("photo_url", n(me.photo)).put("token", token).put("uid", me.uid);
                break;
            case "/photo/update": {
                if (photo == null) throw new Fail(-900);
                String file = UUID.randomUUID().toString().replace("-", "") + ".png";
                if (in.has("device_uuid")) {
                    Device d = device(in);
                    if (d.owner != me && !d.trackers.contains(me)) throw new Fail(-403);
                    d.photo = mBase + "/uploads/" + file;
                    d.update = tick();
                } else {
                    if (!me.uid.equals(in.optString("uid"))) throw new Fail(-303);
                    me.photo = mBase + "/uploads/" + file;
                    touch(me);
                }
                mPhotos.put(file, photo);
                break;
            }
            case "/social/deauthorize_provider":
            case "/social/revoke_provider_login":
                me.fbId = null;
                break;
            case "/app/policy_agree":
                me.policy = true;
                break;
            case "/device/update": {
                Device d = device(in);
                long t = tick();
                if (in.has("owner_uid")) {
                    if (!me.uid.equals(in.optString("owner_uid"))) throw new Fail(-303);
                    if (d.owner != null && d.owner != me) throw new Fail(-401);
                    d.owner = me;
                    d.ref = t;
                } else if (d.owner == null) {
                    throw new Fail(-404);
                }
                if ((d.owner != me && !d.trackers.contains(me))
                        && (in.has("device_name") || in.has("pin_code") || in.has("missing_state") || in.has("is_user_watching"))) throw new Fail(-403);
                if (in.has("device_name")) d.name = str(in, "device_name");
                if (in.has("pin_code")) d.pin = str(in, "pin_code");
                if (in.has("gps")) d.gps = gps(in);
                if (in.has("missing_state")) {
                    d.missing = in.getInt("missing_state");
                    if (d.missing == 1) d.reporters.add(me); else d.reporters.clear();
                }
                if (in.has("device_name") || in.has("pin_code") || in.has("gps") || in.has("missing_state")) d.update = t;
                if (in.has("is_user_watching")) {
                    if (in.getInt("is_user_watching") == 1) d.watchers.add(me); else d.watchers.remove(me);
                    d.ref = t;
                }
                if (in.has("is_user_connecting")) {
                    if (in.getInt("is_user_connecting") != 1) d.connectors.remove(me);
                    else if (d.connectors.add(me) && d.missing == 1 && d.owner != me) me.helped.add(d.uuid);
                    d.ref = t;
                }
                break;
            }
            case "/device/updategps": {
                JSONArray list = in.getJSONArray("devices");
                long t = tick();
                for (int i = 0; i < list.length(); i++) {
                    Device d = mDevices.get(list.getJSONObject(i).optString("device_uuid"));
                    if (d != null && d.owner != null) {
                        d.gps = gps(list.getJSONObject(i));
                        d.update = t;
                    }
                }
                break;
            }
            case "/device/remove": {
                Device d = device(in);
                if (d.owner == me) {
                    for (User u : related(d)) notify(u, 0, d, me, 0);
                    d.owner = null;
                    d.name = d.pin = d.photo = d.gps = null;
                    d.missing = 0;
                    for (Set<User> s : List.of(d.trackers, d.watchers, d.connectors, d.reporters, d.pending)) s.clear();
                } else if (related(d).contains(me)) {
                    for (Set<User> s : List.of(d.trackers, d.watchers, d.connectors)) s.remove(me);
                    notify(me, 0, d, me, 0);
                } else {
                    throw new Fail(-403);
                }
                d.update = d.ref = tick();
                break;
            }
            case "/device/info": {
                JSONArray list = new JSONArray();
                for (String uuid : uuids(in)) if (mDevices.containsKey(uuid)) list.put(deviceJson(mDevices.get(uuid)));
                return out.put("devices", list);
            }
            case "/device/longinfo": {
                long last = in.optLong("last_time"), end = System.currentTimeMillis() + mPollTimeout;
                Set<String> asked = uuids(in);
                for (JSONObject r; ; wait(Math.max(1, end - System.currentTimeMillis()))) {
                    if ((r = longInfo(me, asked, last)) != null) return r;
                    if (System.currentTimeMillis() >= end) return out.put("notifications", new JSONArray());
                }
            }
            case "/tracker/join": {
                Device d = device(in);
                if (d.owner == null) throw new Fail(-404);
                if (d.owner == me || d.trackers.contains(me) || !d.pending.add(me)) throw new Fail(402);
                notify(d.owner, 1, d, me, 0);
                break;
            }
            case "/tracker/response": {
                Device d = device(in);
                if (d.owner != me) throw new Fail(-403);
                User u = mUsers.get(in.optString("uid"));
                int state = in.getInt("state");
                if (state == 2) {
                    if (u == null || !(d.trackers.remove(u) | d.watchers.remove(u) | d.connectors.remove(u))) throw new Fail(401);
                    notify(u, 0, d, me, 0);
                } else if (state == 0 || state == 1) {
                    if (u == null || !d.pending.remove(u)) throw new Fail(401);
                    notifs(me).removeIf(x -> x.dev == d && x.req == u);
                    if (state == 0) d.trackers.add(u);
                    notify(u, 2, d, u, state == 0 ? 1 : 0);
                } else {
                    throw new Fail(-200);
                }
                d.ref = tick();
                break;
            }
            default:
                return null;
        }
        notifyAll();
        return out;
    }

    /** Everything for last_time 0/absent; otherwise only what changed after it, or null when nothing did. */
    private JSONObject longInfo(User me, Set<String> asked, long last) throws JSONException {
        boolean full = last <= 1;
        JSONObject r = new JSONObject();
        if (full || me.update > last) r.put("user", userJson(me, false));
        JSONArray devices = new JSONArray(), notifications = new JSONArray();
        for (Device d : mDevices.values()) {
            if (d.owner != null && (related(d).contains(me) || asked.contains(d.uuid)) && (full || Math.max(d.update, d.ref) > last)) devices.put(deviceJson(d));
        }
        for (Notif x : notifs(me)) {
            if ((full || x.time > last) && !(x.type == 0 && related(x.dev).contains(me))) notifications.put(notifJson(x));
        }
        if (devices.length() > 0) r.put("devices", devices);
        return full || r.length() > 0 || notifications.length() > 0 ? r.put("notifications", notifications) : null;
    }

    private long tick() {
        return mClock = Math.max(mClock + 1, System.currentTimeMillis());
    }

    private User newUser() {
        User u = new User();
        u.uid = String.valueOf(mNextUid++);
        u.update = tick();
        mUsers.put(u.uid, u);
        return u;
    }

    private JSONObject session(User u) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, u);
        return new JSONObject().put("token", token).put("uid", u.uid);
    }

    private User byEmail(String email) {
        for (User u : mUsers.values()) if (email.equalsIgnoreCase(u.email)) return u;
        return null;
    }

    /** A user's own change; devices around the user change too, as they carry the user's name and photo. */
    private void touch(User u) {
        u.update = tick();
        for (Device d : mDevices.values()) if (related(d).contains(u)) d.ref = u.update;
    }

    private Device device(JSONObject in) {
        Device d = mDevices.get(need(in, "device_uuid"));
        if (d == null) throw new Fail(-404);
        return d;
    }

    private static Set<User> related(Device d) {
        Set<User> s = new LinkedHashSet<>();
        if (d.owner != null) s.add(d.owner);
        s.addAll(d.trackers);
        s.addAll(d.watchers);
        s.addAll(d.connectors);
        return s;
    }

    private List<Notif> notifs(User u) {
        return mNotifs.computeIfAbsent(u, k -> new ArrayList<>());
    }

    /** Queues a notification for a user, replacing the one with the same request user and device (all of the device for type 0). */
    private void notify(User to, int type, Device d, User req, int accept) {
        Notif x = new Notif();
        x.time = tick();
        x.type = type;
        x.dev = d;
        x.req = req;
        x.owner = d.owner;
        x.accept = accept;
        notifs(to).removeIf(o -> o.dev == d && (type == 0 || o.req == req));
        notifs(to).add(x);
    }

    private JSONObject userJson(User u, boolean ids) throws JSONException {
        JSONObject o = new JSONObject().put("uid", u.uid).put("email", n(u.email)).put("user_name", n(u.name)).put("photo_url", n(u.photo))
                .put("emergency_email", n(u.eEmail)).put("emergency_phone", n(u.ePhone)).put("gps", n(u.gps))
                .put("helped_guardians_count", u.helped.size()).put("update_date", u.update);
        for (int i = 0; ids && i < 4; i++) {
            JSONArray a = new JSONArray();
            for (Device d : mDevices.values()) {
                if (i == 0 ? d.owner == u : List.of(d.trackers, d.watchers, d.connectors).get(i - 1).contains(u)) a.put(d.uuid);
            }
            o.put(ID_KEYS[i], a);
        }
        return o;
    }

    private static JSONObject brief(User u) throws JSONException {
        return new JSONObject().put("uid", u.uid).put("name", n(u.name)).put("photo_url", n(u.photo))
                .put("emergency_phone", n(u.ePhone)).put("emergency_email", n(u.eEmail));
    }

    private static JSONArray users(Set<User> users) throws JSONException {
        JSONArray a = new JSONArray();
        for (User u : users) a.put(brief(u));
        return a;
    }

    private static JSONObject deviceJson(Device d) throws JSONException {
        JSONObject o = new JSONObject().put("device_uuid", d.uuid).put("device_name", n(d.name)).put("photo_url", n(d.photo))
                .put("device_type", d.type).put("missing_state", d.missing).put("gps", n(d.gps))
                .put("device_update", d.update).put("device_ref_update", d.ref)
                .put("owner", d.owner == null ? new JSONObject().put("uid", JSONObject.NULL).put("name", JSONObject.NULL) : brief(d.owner))
                .put("trackers", users(d.trackers)).put("watchers", users(d.watchers))
                .put("connectors", users(d.connectors)).put("reporters", users(d.reporters));
        return d.pin == null ? o : o.put("PIN_code", d.pin);
    }

    private static JSONObject notifJson(Notif x) throws JSONException {
        return new JSONObject().put("notify_update_time", x.time).put("notify_type", x.type)
                .put("notify_device_uuid", x.dev.uuid).put("notify_device_name", n(x.dev.name)).put("notify_device_photo", n(x.dev.photo))
                .put("notify_request_uuid", x.req.uid).put("notify_request_name", n(x.req.name)).put("notify_request_hpto", n(x.req.photo))
                .put("notify_request_accept", x.accept).put("notify_device_owner_name", n(x.owner == null ? null : x.owner.name))
                .put("notify_device_owner_photo", n(x.owner == null ? null : x.owner.photo));
    }

    private static Object n(Object v) {
        return v == null ? JSONObject.NULL : v;
    }

    private static String str(JSONObject in, String key) {
        Object v = in.opt(key);
        return v == null || v == JSONObject.NULL || v.toString().isEmpty() ? null : v.toString();
    }

    private static String need(JSONObject in, String key) {
        String v = str(in, key);
        if (v == null) throw new Fail(-200);
        return v;
    }

    /** Requests carry gps as {"lat","lon"}; answers carry "lat,lon". */
    private static String gps(JSONObject in) throws JSONException {
        JSONObject g = in.getJSONObject("gps");
        return g.getDouble("lat") + "," + g.getDouble("lon");
    }

    private static Set<String> uuids(JSONObject in) {
        Set<String> s = new LinkedHashSet<>();
        JSONArray a = in.optJSONArray("devices_uuids");
        for (int i = 0; a != null && i < a.length(); i++) s.add(a.optString(i));
        return s;
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }
}
