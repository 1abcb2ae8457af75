// Stand-in for the app's REST server (the calls of net/APIService.java), for local runs and tests.
// It keeps all state in memory. Its SMS gateway is a stand-in too: it only logs "number code".
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: Server [port=8085] [data file=stubs/server/catalog.json] [log file].
 * Profiles and orders are kept as Gson JsonObjects named like the app's model fields.
 * Failures answer {"status":"ERROR"}; HTTP 401 without a valid token, 404 for unknown things.
 */
public class Server implements HttpHandler {

    static final String OK = "OK";
    static final String ERROR = "ERROR";
    /** Id lists of profiles and orders; left out they are stored as empty lists. */
    static final String[] ID_LISTS = {"serviceTypes", "paymentForms", "vehicleTypes", "loadingTypes"};
    /** Fields a posted profile or order may carry that the server does not store. */
    static final String[] NOT_STORED = {"token", "password", "loadTypesInst", "services", "service"};
    /** Profile fields the server keeps when an update leaves them out. */
    static final String[] KEPT_IF_ABSENT = {"role", "status", "latitude", "longitude"};
    /** Search filters that ask for at least this much. */
    static final String[] MINIMUMS = {"width", "height", "length", "weight", "volume",
            "numberOfPassenger", "maxWeightCourier"};
    static final Pattern ORDER_PATH = Pattern.compile("ws/order/(\\d+)(/update|/remove)?");

    /** An account: its profile as the app sees it, plus what only the server knows. */
    static class Account {
        JsonObject profile;
        String password;
        final Set<Long> favorites = new LinkedHashSet<Long>();
    }

    /** Ends a request with an HTTP error code. */
    static class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        HttpError(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject catalog;
    private final PrintWriter logFile;

    private final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
    private final Map<String, Long> tokens = new HashMap<String, Long>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Map<Long, JsonObject> orders = new LinkedHashMap<Long, JsonObject>();
    private long nextAccountId = 1;
    private long nextOrderId = 1;

    Server(JsonObject catalog, PrintWriter logFile) {
        this.catalog = catalog;
        this.logFile = logFile;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        String dataPath = args.length > 1 ? args[1] : "stubs/server/catalog.json";
        PrintWriter logFile = null;
        if (args.length > 2) {
            File file = new File(args[2]).getAbsoluteFile();
            file.getParentFile().mkdirs();
            logFile = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(file, true), StandardCharsets.UTF_8));
        }
        JsonObject catalog;
        try (Reader reader = new InputStreamReader(new FileInputStream(dataPath), StandardCharsets.UTF_8)) {
            catalog = JsonParser.parseReader(reader).getAsJsonObject();
        }
        Server server = new Server(catalog, logFile);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", server);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        server.log("server stand-in listening on http://127.0.0.1:" + port + "/");
    }

    synchronized void log(String line) {
        System.out.println(line);
        if (logFile != null) {
            logFile.println(line);
            logFile.flush();
        }
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JsonElement reply;
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JsonObject body = parseBody(exchange.getRequestBody());
            reply = route(path, query, body);
        } catch (HttpError e) {
            code = e.code;
            reply = status(ERROR);
        } catch (JsonParseException e) {
            code = 400;
            reply = status(ERROR);
        } catch (RuntimeException e) {
            log("error: " + e);
            code = 500;
            reply = status(ERROR);
        }
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Query values are percent-decoded; a raw "+" stays a "+" (phone numbers). */
    static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(decode(name), decode(value));
        }
        return query;
    }

    static String decode(String s) throws IOException {
        return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    }

    /** An empty body counts as {}. */
    static JsonObject parseBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        JsonElement json = JsonParser.parseString(text);
        if (!json.isJsonObject()) throw new JsonParseException("body is not a JSON object");
        return json.getAsJsonObject();
    }

    // ---------------------------------------------------------------- routes

    synchronized JsonElement route(String path, Map<String, String> query, JsonObject body) {
        if (path.startsWith("ws/") && !path.equals("ws/login")) {
            Account me = accountOf(body);
            if (me == null) throw new HttpError(401);
            return routeSignedIn(path, query, body, me);
        }
        switch (path) {
            case "send_sms":
                return sendSms(query.get("phoneNumber"));
            case "signup":
                return signup(body);
            case "reset_password":
                return resetPassword(body);
            case "ws/login":
                return login(body);
            case "account/search":
                return search(body, accountOf(body));
            case "account/search_phone":
                return searchPhone(body);
            case "loading_type/list":
                return catalog.get("loadingTypes");
            case "service_category/list":
                return catalog.get("serviceCategories");
            case "regions":
                return catalog.get("regions");
            case "text":
                return text(query.get("id"));
            case "price/last":
                return catalog.get("price");
            default:
                throw new HttpError(404);
        }
    }

    private JsonElement routeSignedIn(String path, Map<String, String> query, JsonObject body, Account me) {
        switch (path) {
            case "ws/account/current": {
                JsonObject profile = me.profile.deepCopy();
                profile.addProperty("token", str(body, "token"));
                return profile;
            }
            case "ws/account/update":
                return updateProfile(me, body);
            case "ws/account/status":
                me.profile.add("status", without(body, "token"));
                return status(OK);
            case "ws/account/location":
                copyOrRemove(body, me.profile, "latitude");
                copyOrRemove(body, me.profile, "longitude");
                return status(OK);
            case "ws/account/search":
                return search(body, me);
            case "ws/account/search_phone":
                return searchPhone(body);
            case "ws/account/favorites/add": {
                Long id = parseId(query.get("id"));
                if (id == null || !accounts.containsKey(id)) return status(ERROR);
                me.favorites.add(id);
                return status(OK);
            }
            case "ws/account/favorites/remove": {
                Long id = parseId(query.get("id"));
                if (id == null) return status(ERROR);
                me.favorites.remove(id);
                return status(OK);
            }
            case "ws/account/favorites/list": {
                JsonArray list = new JsonArray();
                for (Long id : me.favorites) {
                    if (accounts.containsKey(id)) list.add(accounts.get(id).profile.deepCopy());
                }
                return list;
            }
            case "ws/order/create":
                return createOrder(me, body);
            case "ws/order/my":
            case "ws/order/list":
                return ordersOf(me);
            case "ws/order/search":
                return ordersForExecutor(me);
            default:
                break;
        }
        Matcher m = ORDER_PATH.matcher(path);
        if (!m.matches()) throw new HttpError(404);
        long id = Long.parseLong(m.group(1));
        JsonObject order = orders.get(id);
        if (m.group(2) == null) {
            if (order == null) throw new HttpError(404);
            return order.deepCopy();
        }
        if (order == null || !isOwner(me, order)) return status(ERROR);
        if (m.group(2).equals("/remove")) {
            orders.remove(id);
        } else {
            JsonObject updated = cleanOrder(body);
            updated.add("id", order.get("id"));
            updated.add("owner", order.get("owner"));
            updated.add("ownerPhone", order.get("ownerPhone"));
            orders.put(id, updated);
        }
        return status(OK);
    }

    // ---------------------------------------------------------------- accounts

    private JsonElement sendSms(String phone) {
        if (phone == null || phone.isEmpty()) return status(ERROR);
        String code = String.valueOf(1000 + random.nextInt(9000));
        smsCodes.put(phone, code);
        log(phone + " " + code); // the SMS gateway stand-in
        return status(OK);
    }

    /** The last code sent to the number; it is used up by a successful signup or reset. */
    private boolean takeSmsCode(String phone, String code) {
        if (phone == null || code == null || !code.equals(smsCodes.get(phone))) return false;
        smsCodes.remove(phone);
        return true;
    }

    private JsonElement signup(JsonObject form) {
        String phone = str(form, "phoneNumber");
        String password = str(form, "password");
        if (phone == null || phone.isEmpty() || password == null || password.isEmpty()
                || accountByPhone(phone) != null || !takeSmsCode(phone, str(form, "smsCode"))) {
            return status(ERROR);
        }
        String role = str(form, "accountType");
        if (!"EXECUTOR".equals(role)) role = "CUSTOMER";
        JsonObject profile = new JsonObject();
        profile.addProperty("id", nextAccountId++);
        profile.addProperty("role", role);
        profile.addProperty("phoneNumber", phone);
        Account account = new Account();
        account.profile = cleanProfile(profile);
        account.password = password;
        accounts.put(idOf(account), account);
        return status(OK);
    }

    private JsonElement resetPassword(JsonObject form) {
        String phone = str(form, "phoneNumber");
        String password = str(form, "password");
        Account account = accountByPhone(phone);
        if (account == null || password == null || password.isEmpty()
                || !takeSmsCode(phone, str(form, "smsCode"))) {
            return status(ERROR);
        }
        account.password = password;
        return status(OK);
    }

    private JsonElement login(JsonObject request) {
        Account account = accountByPhone(str(request, "phoneNumber"));
        if (account == null || !account.password.equals(str(request, "password"))) throw new HttpError(401);
        String token = new BigInteger(128, random).toString(16);
        tokens.put(token, idOf(account));
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        return reply;
    }

    private JsonElement updateProfile(Account me, JsonObject posted) {
        JsonObject profile = posted.deepCopy();
        for (String key : KEPT_IF_ABSENT) {
            if (absent(profile, key) && me.profile.has(key)) profile.add(key, me.profile.get(key));
        }
        profile.add("id", me.profile.get("id"));
        profile.add("phoneNumber", me.profile.get("phoneNumber"));
        me.profile = cleanProfile(profile);
        return status(OK);
    }

    /** Executors with a service category that match every filter set in the SearchDTO. */
    private JsonArray search(JsonObject filter, Account me) {
        JsonArray found = new JsonArray();
        for (Account account : accounts.values()) {
            JsonObject p = account.profile;
            if (!"EXECUTOR".equals(str(p, "role")) || num(p, "serviceCategory") == null) continue;
            if ("FAVORITES".equals(str(filter, "type")) && (me == null || !me.favorites.contains(idOf(account)))) {
                continue;
            }
            if (matches(filter, p)) found.add(p.deepCopy());
        }
        return found;
    }

    private static boolean matches(JsonObject filter, JsonObject p) {
        Double category = num(filter, "serviceCategory");
        if (category != null && !category.equals(num(p, "serviceCategory"))) return false;
        for (String key : ID_LISTS) {
            List<Double> wanted = ids(filter, key);
            if (wanted.isEmpty()) continue;
            boolean shared = false;
            for (Double id : wanted) shared = shared || ids(p, key).contains(id);
            if (!shared) return false;
        }
        Double vehicle = num(filter, "vehicleType");
        if (vehicle != null && !ids(p, "vehicleTypes").contains(vehicle)) return false;
        for (String key : MINIMUMS) {
            Double wanted = num(filter, key);
            Double have = num(p, key);
            if (wanted != null && (have == null || have < wanted)) return false;
        }
        JsonObject status = obj(p, "status");
        String type = str(filter, "type");
        if (("FREE".equals(type) || "ASSOCIATED".equals(type)) && !type.equals(str(status, "type"))) return false;
        return placeMatches(num(filter, "region"), obj(status, "region"))
                && placeMatches(num(filter, "city"), obj(status, "city"));
    }

    private static boolean placeMatches(Double wanted, JsonObject place) {
        if (wanted == null || wanted == -1) return true;
        return wanted.equals(num(place, "id"));
    }

    private JsonElement searchPhone(JsonObject filter) {
        Account account = accountByPhone(str(filter, "phoneNumber"));
        if (account == null) throw new HttpError(404);
        return account.profile.deepCopy();
    }

    // ---------------------------------------------------------------- orders

    private JsonElement createOrder(Account me, JsonObject posted) {
        JsonObject order = cleanOrder(posted);
        long id = nextOrderId++;
        order.addProperty("id", id);
        order.addProperty("owner", idOf(me));
        order.add("ownerPhone", me.profile.get("phoneNumber"));
        orders.put(id, order);
        return status(OK);
    }

    private JsonArray ordersOf(Account me) {
        JsonArray mine = new JsonArray();
        for (JsonObject order : orders.values()) {
            if (isOwner(me, order)) mine.add(order.deepCopy());
        }
        return mine;
    }

    /** Orders in the caller's service category. */
    private JsonArray ordersForExecutor(Account me) {
        JsonArray found = new JsonArray();
        Double category = num(me.profile, "serviceCategory");
        for (JsonObject order : orders.values()) {
            if (category != null && category.equals(num(order, "serviceCategory"))) found.add(order.deepCopy());
        }
        return found;
    }

    private JsonElement text(String id) {
        JsonObject texts = obj(catalog, "texts");
        if (id == null || texts == null || !texts.has(id)) throw new HttpError(404);
        JsonObject reply = new JsonObject();
        reply.add("text", texts.get(id));
        return reply;
    }

    // ---------------------------------------------------------------- helpers

    private Account accountOf(JsonObject body) {
        Long id = tokens.get(str(body, "token"));
        return id == null ? null : accounts.get(id);
    }

    private Account accountByPhone(String phone) {
        if (phone == null) return null;
        for (Account account : accounts.values()) {
            if (phone.equals(str(account.profile, "phoneNumber"))) return account;
        }
        return null;
    }

    /** A profile as stored: no client-side fields, id lists present, a status object. */
    private static JsonObject cleanProfile(JsonObject profile) {
        JsonObject p = cleanOrder(profile);
        if (absent(p, "name")) p.addProperty("name", "");
        if (absent(p, "description")) p.addProperty("description", "");
        JsonObject status = obj(p, "status");
        if (status == null) {
            status = new JsonObject();
            status.addProperty("type", "OFFLINE");
            status.addProperty("willBeFree", 0);
        }
        p.add("status", without(status, "token"));
        return p;
    }

    /** An order as stored: no client-side fields, id lists present. */
    private static JsonObject cleanOrder(JsonObject posted) {
        JsonObject o = posted.deepCopy();
        for (String key : NOT_STORED) o.remove(key);
        for (String key : ID_LISTS) {
            if (!(o.get(key) instanceof JsonArray)) o.add(key, new JsonArray());
        }
        return o;
    }

    private static JsonObject without(JsonObject object, String key) {
        JsonObject copy = object.deepCopy();
        copy.remove(key);
        return copy;
    }

    private static void copyOrRemove(JsonObject from, JsonObject to, String key) {
        if (absent(from, key)) to.remove(key);
        else to.add(key, from.get(key));
    }

    static JsonObject status(String status) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        return reply;
    }

    private static long idOf(Account account) {
        return account.profile.get("id").getAsLong();
    }

    private static boolean isOwner(Account me, JsonObject order) {
        Double owner = num(order, "owner");
        return owner != null && owner == idOf(me);
    }

    private static Long parseId(String text) {
        try {
            return text == null ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean absent(JsonObject object, String key) {
        return object == null || object.get(key) == null || object.get(key).isJsonNull();
    }

    private static String str(JsonObject object, String key) {
        if (absent(object, key) || !object.get(key).isJsonPrimitive()) return null;
        return object.get(key).getAsString();
    }

    /** A number (or numeric string), else null. Ids are compared as doubles too. */
    private static Double num(JsonObject object, String key) {
        if (absent(object, key) || !object.get(key).isJsonPrimitive()) return null;
        try {
            return object.get(key).getAsDouble();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JsonObject obj(JsonObject object, String key) {
        if (absent(object, key) || !object.get(key).isJsonObject()) return null;
        return object.getAsJsonObject(key);
    }

    private static List<Double> ids(JsonObject object, String key) {
        List<Double> ids = new ArrayList<Double>();
        if (absent(object, key) || !object.get(key).isJsonArray()) return ids;
        for (JsonElement e : object.getAsJsonArray(key)) {
            if (e.isJsonPrimitive()) {
                try {
                    ids.add(e.getAsDouble());
                } catch (NumberFormatException ignored) {
                    // not an id
                }
            }
        }
        return ids;
    }
}
