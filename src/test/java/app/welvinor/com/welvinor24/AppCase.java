package app.welvinor.com.welvinor24;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.welvinor.com.welvinor24.net.APIService;

import app.welvinor.com.welvinor24.util.helper.AccountHelper;
import app.welvinor.com.welvinor24.util.helper.NotificationHelper;
import app.welvinor.com.welvinor24.view.activity.MapsActivity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app as Robolectric runs it, and direct calls to the server stand-in to
 * set up accounts, orders and data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    static final String SERVER = "http://127.0.0.1:8085/";
    static final Gson GSON = new Gson();
    private static final AtomicLong PHONES = new AtomicLong(System.currentTimeMillis() % 100000000L);

    protected Application app;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** The app's statics outlive a test; each test starts signed out. */
    @Before
    public void signedOut() {
        app = RuntimeEnvironment.getApplication();
        AccountHelper.setToken("");
        AccountHelper.setProfile(null);
        MapsActivity.resetSE();
        NotificationHelper.close(app);
    }

    /** Starts the screen with the intent (null: none), as Android does. */
    public <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Pausing stops the maps' polling timers, which would go on into the next test. */
    @After
    public void pauseScreens() {
        for (ActivityController<?> controller : opened) controller.pause();
        opened.clear();
    }

    /** The activity started last (null if none since the previous call); permission requests left out. */
    public static Intent lastStarted(Activity activity) {
        Intent last = null;
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {  // newest first
            if (last == null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) last = i;
        }
        return last;
    }

    /** Waits for the app to start screen c (skipping other intents such as permission requests); null once done holds. */
    public static Intent started(Class<?> c, BooleanSupplier done) {
        Intent[] found = {null};
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) found[0] = i;
            }
            return found[0] != null || done.getAsBoolean();
        });
        return found[0];
    }

    /** Runs the main looper, its clock going on with the real one, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the replies that are on their way arrive. */
    public static void settle() {
        long end = System.currentTimeMillis() + 700;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** POSTs body as JSON (GET when null) to the stand-in; the parsed reply, or null on an HTTP error. */
    public static JsonElement call(String path, Object body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** From now on (this test only) the app's requests whose path holds part fail as a lost connection does. */
    public static void failing(String part) throws Exception {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().contains(part)) throw new IOException("connection lost");
            return chain.proceed(chain.request());
        }).build();
        Handler main = new Handler(Looper.getMainLooper());
        Field service = App.class.getDeclaredField("apiService");
        service.setAccessible(true);
        service.set(null, new Retrofit.Builder().baseUrl(SERVER).client(client).addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(main::post).build().create(APIService.class));
    }

    public static JsonObject token(String token) {
        JsonObject o = new JsonObject();
        o.addProperty("token", token);
        return o;
    }

    /** A new ten-digit number, as typed into the phone fields (the app adds +7). */
    public static String newPhone() {
        return "9" + String.format("%09d", PHONES.incrementAndGet() % 1000000000L);
    }

    /** The last SMS code that the stand-in's gateway logged for the number. */
    public static String smsCode(String number) throws Exception {
        String code = null;
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("server.log")), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.startsWith(number + " ")) code = line.substring(number.length() + 1).trim();
        }
        return code;
    }

    /** Registers the number (+7 raw) with the password; type is CUSTOMER or EXECUTOR. */
    public static void register(String raw, String password, String type) throws Exception {
        call("send_sms?phoneNumber=%2B7" + raw, null);
        JsonObject form = new JsonObject();
        form.addProperty("phoneNumber", "+7" + raw);
        form.addProperty("password", password);
        form.addProperty("smsCode", smsCode("+7" + raw));
        form.addProperty("accountType", type);
        call("signup", form);
    }

    public static String login(String raw, String password) {
        JsonObject request = new JsonObject();
        request.addProperty("phoneNumber", "+7" + raw);
        request.addProperty("password", password);
        return call("ws/login", request).getAsJsonObject().get("token").getAsString();
    }

    /** A new account with its changes (a JSON object) applied; returns its token. */
    public static String account(String type, String changes) throws Exception {
        String raw = newPhone();
        register(raw, "pass", type);
        String token = login(raw, "pass");
        JsonObject profile = call("ws/account/current", token(token)).getAsJsonObject();
        JsonObject update = JsonParser.parseString(changes).getAsJsonObject();
        for (String key : update.keySet()) profile.add(key, update.get(key));
        profile.addProperty("token", token);
        call("ws/account/update", profile);
        return token;
    }

    public static JsonObject current(String token) {
        return call("ws/account/current", token(token)).getAsJsonObject();
    }

    /** The app signed in with the token, as EnterActivity leaves it. */
    public void signIn(String token) {
        AccountHelper.setToken(token);
        AccountHelper.loadAccountByToken(app, token, false, null);
        waitFor(() -> AccountHelper.getProfile() != null);
        settle();
    }
}
