// Stand-in for the app's back end, which can't be had: a small server on the JDK's HTTP server that
// answers each call of com.quameren.networking.ApiInterface from in-memory state. The state lives
// only as long as the process (a new start() begins afresh). Run it with
//     java stubs/server/com/quameren/server/OrbisServer.java [port]
// (default 8089, the port of the app's base_url), or from a test with start(port) / stop().
package com.quameren.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class OrbisServer {

    public static final int DEFAULT_PORT = 8089;
    /** The one user the server knows: log in with this number. */
    public static final String DEMO_NUMBER = "07700900100";

    /** Signal types that are alerts: each one received adds a notification for its user. */
    private static final List<String> ALERTS = Arrays.asList("EMG", "MAND", "AMEXP", "FDA");

    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpServer server;
    private static State state;

    private OrbisServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Orbis server stand-in on http://127.0.0.1:" + port + "/ (user " + DEMO_NUMBER
                + "; state at /admin/state)");
    }

    public static synchronized void start(int port) throws IOException {
        synchronized (LOCK) {
            state = new State();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", OrbisServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The one-time code last sent to the number and not used yet, or null. */
    public static String codeFor(String number) {
        synchronized (LOCK) {
            User user = state.users.get(number);
            return user == null ? null : user.otp;
        }
    }

    /**
     * A copy of every signal, location update and kill-signal request received so far (known number
     * or not), oldest first, with the field names the app posts.
     */
    public static List<Map<String, String>> signals() {
        synchronized (LOCK) {
            return new ArrayList<>(state.signals);
        }
    }

    /** The whole state as JSON, as GET /admin/state gives it. */
    public static String stateJson() {
        synchronized (LOCK) {
            return json(state.dump());
        }
    }

    // ---- HTTP ----

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, List<String>> form = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), form);
        parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), form);
        String path = exchange.getRequestURI().getPath();
        int code = 200;
        Object reply;
        try {
            synchronized (LOCK) {
                reply = route(path, new Form(form));
            }
            if (reply == null) {
                code = 404;
                reply = obj("error", "1", "msg", "No such route: " + path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            reply = obj("error", "1", "msg", String.valueOf(e));
        }
        byte[] body = json(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Object route(String path, Form f) {
        User user;
        switch (path) {
            // -- login --
            case "/api/login":
                user = state.users.get(f.get("number"));
                if (user == null) {
                    if (f.get("number").isEmpty()) {
                        return obj("status", "0");
                    }
                    // A number that the centre hasn't enrolled yet is enrolled on its first login.
                    int id = state.users.size() + 1;
                    user = new User(f.get("number"), "User " + f.get("number"), "", String.valueOf(1000 + id),
                            String.valueOf(500 + id));
                    state.users.put(user.number, user);
                }
                // The code goes nowhere but the line printed below and codeFor, so whoever runs
                // the server, or a test, must read it there before calling /api/verify-otp.
                user.otp = String.format("%06d", RANDOM.nextInt(1000000));
                // The SMS gateway: the app's SMS retriever needs "<#>" and the app hash around the code.
                System.out.println("SMS to " + user.number + ": <#> Your Orbis Red Alert code is " + user.otp
                        + " " + f.get("app_hash"));
                return obj("status", "1");
            case "/api/verify-otp":
                user = state.users.get(f.get("number"));
                if (user == null || user.otp == null || !user.otp.equals(f.get("otp"))) {
                    return obj("status", "0", "message", "Invalid OTP");
                }
                user.otp = null;
                user.loggedIn = true;
                for (String key : new String[]{"app_name", "app_version", "imei", "app_type", "device_type",
                        "device_id", "device_token", "carrier", "model", "os_version"}) {
                    user.device.put(key, f.get(key));
                }
                return obj("status", "1", "message", "OTP verified", "data", user.profile());
            case "/api/settings":
                user = state.byRef(f.get("ref_id"));
                if (user == null) {
                    return obj("status", "0");
                }
                return obj("status", "1", "data", user.settings);
            case "/api/logout":
                user = state.users.get(f.get("number"));
                if (user == null) {
                    return obj("status", "0", "message", "Unknown number");
                }
                user.loggedIn = false;
                return obj("status", "1", "message", "Logged out");

            // -- signals --
            case "/api/signal":
                user = state.users.get(f.get("number"));
                // Nothing received is passed on to any other service: a signal is only appended to
                // the in-memory list, and an alert type only adds a notification whose text says
                // the alarm receiving centre is dealing with it.
                state.record("signal", f);
                if (user != null && ALERTS.contains(f.get("message_type"))) {
                    user.addNotification(alertTitle(f.get("message_type")), alertText(user, f), "Orbis");
                }
                return obj("status", user == null ? "0" : "1");
            case "/api/location":
                user = state.users.get(f.get("number"));
                state.record("location", f);
                return obj("status", user == null ? "0" : "1");
            case "/api/kill-signal":
                user = state.byRef(f.get("ref_id"));
                state.record("kill", f);
                if (user == null) {
                    return obj("status", "0");
                }
                return obj("status", "1", "data", obj("signal_status", user.signalStatus));

            // -- HomeSafe geofence --
            case "/api/geofence":
                user = state.byLindex(f.get("l_index"));
                if (user == null) {
                    return obj("error", 1, "msg", "Unknown user");
                }
                user.geofence = obj("name", f.get("location_name"), "latitude", f.get("latitude"),
                        "longitude", f.get("longitude"), "radius", f.get("radius"));
                return obj("error", 0, "msg", "HomeSafe saved");
            case "/api/geofence/delete":
                user = state.byLindex(f.get("l_index"));
                if (user == null || user.geofence == null) {
                    return obj("error", 1, "msg", "No HomeSafe to delete");
                }
                user.geofence = null;
                return obj("error", 0, "msg", "HomeSafe deleted");

            // -- escalation contacts --
            case "/api/escalation/local":
            case "/api/escalation/global":
                user = state.byLindex(f.get("l_index"));
                if (user == null) {
                    return obj("status", "0", "data", new ArrayList<>());
                }
                return obj("status", "1", "data", path.endsWith("local") ? user.localContacts : state.globalContacts);
            case "/api/escalation/add":
                user = state.byLindex(f.get("l_index"));
                if (user == null) {
                    return obj("error", "1", "msg", "Unknown user");
                }
                Map<String, Object> contact = obj("CustomerContactIdentifier", "C" + state.nextId++);
                setContact(contact, f);
                contact.put("GroupId", f.get("group_id"));
                user.localContacts.add(contact);
                return obj("error", "0", "msg", "Contact added");
            case "/api/escalation/update":
                user = state.byLindex(f.get("l_index"));
                contact = user == null ? null : user.contact(f.get("identifier"));
                if (contact == null) {
                    return obj("error", "1", "msg", "No such contact");
                }
                setContact(contact, f);
                return obj("error", "0", "msg", "Contact updated");
            case "/api/escalation/delete":
                user = state.byLindex(f.get("l_index"));
                contact = user == null ? null : user.contact(f.get("identifier"));
                if (contact == null) {
                    return obj("error", "1", "msg", "No such contact");
                }
                user.localContacts.remove(contact);
                return obj("error", "0", "msg", "Contact deleted");
            case "/api/escalation/order":
                // Each entry is "name,l_index,identifier"; the name may hold commas, the rest can't.
                List<String> order = f.all("position[]");
                user = null;
                List<Map<String, Object>> sorted = new ArrayList<>();
                for (String entry : order) {
                    String[] parts = entry.split(",");
                    if (parts.length < 3) {
                        continue;
                    }
                    user = user != null ? user : state.byLindex(parts[parts.length - 2]);
                    contact = user == null ? null : user.contact(parts[parts.length - 1]);
                    if (contact != null && !sorted.contains(contact)) {
                        sorted.add(contact);
                    }
                }
                if (user == null) {
                    return obj("error", "1", "msg", "Unknown user");
                }
                for (Map<String, Object> rest : user.localContacts) {
                    if (!sorted.contains(rest)) {
                        sorted.add(rest);
                    }
                }
                user.localContacts = sorted;
                return obj("error", "0", "msg", "Priority updated");

            // -- notifications --
            case "/api/notifications":
                user = state.users.get(f.get("number"));
                if (user == null) {
                    return obj("status", "0", "data", new ArrayList<>());
                }
                return obj("status", "1", "data", user.notifications);
            case "/api/notifications/clear":
                user = state.users.get(f.get("number"));
                if (user == null) {
                    return obj("status", "0", "message", "Unknown number");
                }
                user.notifications.clear();
                return obj("status", "1", "message", "Notifications cleared");
            case "/api/notifications/delete":
            case "/api/notifications/body":
                for (User each : state.users.values()) {
                    for (Map<String, Object> n : each.notifications) {
                        if (!n.get("message_broadcast_id").equals(f.get("message_broadcast_id"))) {
                            continue;
                        }
                        if (path.endsWith("delete")) {
                            each.notifications.remove(n);
                            return obj("status", "1", "message", "Notification deleted");
                        }
                        if (n.get("message_compose_id").equals(f.get("message_compose_id"))) {
                            n.put("read_status", "1");
                            return obj("status", "1", "data", n);
                        }
                    }
                }
                return obj("status", "0", "message", "No such notification");

            // -- diagnostics and configuration --
            case "/api/diagnostics":
                user = state.byLindex(f.get("l_index"));
                if (user == null) {
                    return obj("error", "1", "msg", "Unknown user");
                }
                Map<String, Object> report = obj("received", now());
                report.putAll(f.first());
                state.diagnostics.add(report);
                return obj("error", "0", "msg", "Diagnostics received");
            case "/api/configuration":
                user = state.users.get(f.get("number"));
                if (user == null) {
                    return obj("error", "1", "msg", "Unknown number");
                }
                user.configuration = obj("received", now());
                user.configuration.putAll(f.first());
                return obj("error", "0", "msg", "Configuration saved");

            // -- for tests and the README --
            case "/admin/state":
                return state.dump();
            case "/admin/notify":
                user = state.users.get(f.get("number"));
                if (user == null) {
                    return obj("status", "0", "message", "Unknown number");
                }
                return obj("status", "1", "data", user.addNotification(f.get("title"), f.get("message"),
                        f.get("from") == null ? "Orbis" : f.get("from")));
            case "/admin/kill":
                user = state.users.get(f.get("number"));
                if (user == null) {
                    return obj("status", "0", "message", "Unknown number");
                }
                user.signalStatus = f.get("signal_status");
                return obj("status", "1", "message", "signal_status is " + user.signalStatus);
            default:
                return null;
        }
    }

    private static void setContact(Map<String, Object> contact, Form f) {
        contact.put("Name", f.get("name"));
        contact.put("PhoneNumber", f.get("phone_number"));
        contact.put("WorkNumber", f.get("work_number"));
        contact.put("MobileNumber", f.get("mobile_number"));
        contact.put("EmailAddress", f.get("email"));
    }

    private static String alertTitle(String type) {
        switch (type) {
            case "EMG":
                return "Red alert";
            case "MAND":
                return "Man down";
            case "AMEXP":
                return "Amber timer expired";
            default:
                return "Fall detected";
        }
    }

    private static String alertText(User user, Form f) {
        String where = f.get("lat") == null || f.get("lat").trim().isEmpty() ? "no location"
                : "location " + f.get("lat") + ", " + f.get("lng");
        return alertTitle(f.get("message_type")) + " received from " + user.fullname + " (" + user.number + ") at "
                + now() + ", " + where + ". The alarm receiving centre is dealing with it.";
    }

    // ---- state ----

    private static final class State {
        final Map<String, User> users = new LinkedHashMap<>();
        final List<Map<String, String>> signals = new ArrayList<>();
        final List<Map<String, Object>> diagnostics = new ArrayList<>();
        /** The company's contacts, the same for each of its users. */
        final List<Map<String, Object>> globalContacts = new ArrayList<>();
        int nextId = 1;

        State() {
            User demo = new User(DEMO_NUMBER, "Sam Taylor", "sam.taylor@example.com", "1001", "501");
            globalContacts.add(obj("CustomerContactIdentifier", "G1", "Name", "Alarm Receiving Centre",
                    "PhoneNumber", "", "WorkNumber", "01632960010", "MobileNumber", "",
                    "EmailAddress", "arc@example.com"));
            users.put(demo.number, demo);
        }

        void record(String endpoint, Form f) {
            Map<String, String> signal = new LinkedHashMap<>();
            signal.put("endpoint", endpoint);
            signal.put("received", now());
            signal.putAll(f.first());
            signals.add(signal);
        }

        User byLindex(String lindex) {
            for (User user : users.values()) {
                if (user.lindex.equals(lindex)) {
                    return user;
                }
            }
            return null;
        }

        User byRef(String ref) {
            for (User user : users.values()) {
                if (user.ref.equals(ref)) {
                    return user;
                }
            }
            return null;
        }

        Map<String, Object> dump() {
            List<Object> all = new ArrayList<>();
            for (User user : users.values()) {
                all.add(obj("number", user.number, "fullname", user.fullname, "ref", user.ref,
                        "lindex", user.lindex, "logged_in", user.loggedIn, "signal_status", user.signalStatus,
                        "device", user.device, "settings", user.settings, "geofence", user.geofence,
                        "local_contacts", user.localContacts,
                        "notifications", user.notifications, "configuration", user.configuration));
            }
            return obj("users", all, "global_contacts", globalContacts, "signals", signals, "diagnostics", diagnostics);
        }
    }

    private static final class User {
        final String number, fullname, email, ref, lindex;
        String otp;
        boolean loggedIn;
        String signalStatus = "1";
        final Map<String, Object> device = new LinkedHashMap<>();
        Map<String, Object> geofence;
        Map<String, Object> configuration;
        /** Kept apart from the template; a key left out is one the app keeps its own value for. */
        final Map<String, Object> settings = obj("redalertnumber", "01632960002",
                "redalertsmsnumber", "07700900123", "amberalertnumber", "01632960001");
        List<Map<String, Object>> localContacts = new ArrayList<>();
        final List<Map<String, Object>> notifications = new ArrayList<>();

        User(String number, String fullname, String email, String ref, String lindex) {
            this.number = number;
            this.fullname = fullname;
            this.email = email;
            this.ref = ref;
            this.lindex = lindex;
        }

        /** The verified login's data: profile, the settings template and the HomeSafe geofence. */
        Map<String, Object> profile() {
            boolean unread = false;
            for (Map<String, Object> n : notifications) {
                unread |= "0".equals(n.get("read_status"));
            }
            Map<String, Object> data = obj("fullname", fullname, "ref", ref, "emailaddress", email,
                    "contractarea", "North Site", "office", "Head Office", "lindex", lindex,
                    "unread_messages", unread ? "1" : "0");
            data.putAll(obj("updateTemplateSettings", "1", "settingId", "1", "settingName", "Standard",
                    "triggerSos", "1", "ripAlarm", "0", "escalation_status", "1", "fallDetect", "0",
                    "fallSenstivity", "3", "gpsposcriteria", "4",
                    "minmandowntimerminutes", "5", "minmandowntimerseconds", "0",
                    "maxmandowntimerminutes", "60", "maxmandowntimerseconds", "0",
                    "minambertimerhours", "0", "minambertimerminutes", "5",
                    "maxambertimerhours", "12", "maxambertimerminutes", "0",
                    "amber_timer_pre_alert_minutes", "2", "presslabel", "1", "finger_print_lock", "0",
                    "sms", "1", "calendar", "0", "coordinateRefreshRate", "45", "gpsfrequencyupdate", "15",
                    "settings", "1", "activity_based_locations", "0"));
            data.put("geofence_settings", geofence == null ? "0" : "1");
            data.put("geofence_latitude", geofence == null ? "" : geofence.get("latitude"));
            data.put("geofence_longitude", geofence == null ? "" : geofence.get("longitude"));
            data.put("geofence_name", geofence == null ? "" : geofence.get("name"));
            data.put("geofence_radius", geofence == null ? "" : geofence.get("radius"));
            return data;
        }

        Map<String, Object> contact(String identifier) {
            for (Map<String, Object> contact : localContacts) {
                if (contact.get("CustomerContactIdentifier").equals(identifier)) {
                    return contact;
                }
            }
            return null;
        }

        /** Newest first, unread. */
        Map<String, Object> addNotification(String title, String text, String from) {
            int id = state.nextId++;
            Map<String, Object> n = obj("message_compose_id", "M" + id, "message_broadcast_id", "B" + id,
                    "message_title", title, "message_mainmessage", text, "message_from", from,
                    "read_status", "0");
            notifications.add(0, n);
            return n;
        }
    }

    // ---- form and JSON ----

    private static final class Form {
        final Map<String, List<String>> values;

        Form(Map<String, List<String>> values) {
            this.values = values;
        }

        String get(String key) {
            List<String> all = values.get(key);
            return all == null ? null : all.get(0);
        }

        List<String> all(String key) {
            List<String> all = values.get(key);
            return all == null ? new ArrayList<>() : all;
        }

        Map<String, String> first() {
            Map<String, String> map = new LinkedHashMap<>();
            for (String key : values.keySet()) {
                map.put(key, get(key));
            }
            return map;
        }
    }

    private static void parseForm(String text, Map<String, List<String>> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String json(Object value) {
        StringBuilder out = new StringBuilder();
        writeJson(out, value);
        return out.toString();
    }

    private static void writeJson(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Map) {
            out.append('{');
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> entry = it.next();
                writeJson(out, String.valueOf(entry.getKey()));
                out.append(':');
                writeJson(out, entry.getValue());
                out.append(it.hasNext() ? "," : "");
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            Iterator<?> it = ((Collection<?>) value).iterator();
            while (it.hasNext()) {
                writeJson(out, it.next());
                out.append(it.hasNext() ? "," : "");
            }
            out.append(']');
        } else {
            out.append('"');
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }
    }
}
