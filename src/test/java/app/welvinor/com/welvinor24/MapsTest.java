/*
 * Drives MapsActivity, BidActivity and AndroidLocationServices against the backend to check
 * several things: which markers each role sees, what a marker tap opens, how an order is placed
 * and moved, how a location fix reaches other users' maps, and the single ongoing notification.
 * Each test builds accounts whose descriptions carry a tag unique to the test, signs one in, opens
 * a screen and then polls with waitFor until the asynchronous reply shows up on the map through
 * MapProbe. The helpers at the end build executor JSON, create orders at a fixed point, look
 * orders up by description and finish the map step that BidActivity starts.
 */
package app.welvinor.com.welvinor24;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import app.welvinor.com.welvinor24.net.model.OrderDTO;
import app.welvinor.com.welvinor24.net.model.Profile;
import app.welvinor.com.welvinor24.services.AndroidLocationServices;
import app.welvinor.com.welvinor24.util.helper.AccountHelper;
import app.welvinor.com.welvinor24.view.activity.BidActivity;
import app.welvinor.com.welvinor24.view.activity.EnterActivity;
import app.welvinor.com.welvinor24.view.activity.ExecuterInfoActivity;
import app.welvinor.com.welvinor24.view.activity.MapsActivity;
import app.welvinor.com.welvinor24.view.activity.ProfileExecuterActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5, 6, 9, 17 and 18: the customer's and the executor's map, orders placed on it, location, notification. */
public class MapsTest extends AppCase {

    @Test
    public void customerMapMarksOnlineExecutorsWithCoordinatesAndTheSecondTapOpensTheCard() throws Exception {
        // Every marker title carries this tag, so markers that other tests leave on the same
        // server cannot satisfy the checks below.
        String t = tag();
        // These executors differ only in status and coordinates, and one of them has no
        // coordinates at all, which makes four cases for the customer's map.
        account("EXECUTOR", executor("Free " + t, 55.71, 37.61, "FREE"));
        account("EXECUTOR", executor("Busy " + t, 55.72, 37.62, "BUSY"));
        account("EXECUTOR", executor("Off " + t, 55.73, 37.63, "OFFLINE"));
        // This executor is FREE but has no latitude or longitude, so it is expected to be absent
        // from the map.
        account("EXECUTOR", "{description: 'Nowhere " + t + "', serviceCategory: 1, status: {type: 'FREE', willBeFree: 0}}");
        signIn(account("CUSTOMER", "{}"));

        MapsActivity map = open(MapsActivity.class, null);
        GoogleMap googleMap = MapProbe.map(map, R.id.map);
        // Markers arrive after an asynchronous load, so the test waits for the FREE one first;
        // once it is there, Busy must be present and Off (OFFLINE) and Nowhere (no coordinates)
        // must not.
        waitFor(() -> MapProbe.titles(googleMap).contains("Free " + t));
        assertTrue(MapProbe.titles(googleMap).contains("Busy " + t));
        assertFalse(MapProbe.titles(googleMap).contains("Off " + t));
        assertFalse(MapProbe.titles(googleMap).contains("Nowhere " + t));
        assertAt(MapProbe.marker(googleMap, "Free " + t), 55.71, 37.61);

        // The result is ignored on purpose: this call drains any activity already started, so the
        // null check after the first tap reflects only that tap.
        lastStarted(map);
        MapProbe.tap(googleMap, "Free " + t);
        // A first tap on a marker starts nothing.
        assertNull(lastStarted(map));
        MapProbe.tap(googleMap, "Free " + t);
        // A second tap on the same marker opens the executor card, whose Profile extra carries
        // that executor's description.
        assertEquals("Free " + t, cardOf(lastStarted(map)).getDescription());

        MapProbe.tap(googleMap, "Busy " + t);
        // For the busy executor the card is reached through its info window instead of a second
        // marker tap.
        assertNull(lastStarted(map));
        MapProbe.tapInfoWindow(googleMap, "Busy " + t);
        assertEquals("Busy " + t, cardOf(lastStarted(map)).getDescription());
    }

    @Test
    public void executorMapMarksTheOrdersOfItsCategoryAndTheSecondTapOpensTheOrder() throws Exception {
        String t = tag();
        // This executor has no serviceCategory, so the map sends it to the profile screen and
        // finishes itself.
        signIn(account("EXECUTOR", "{description: 'No category " + t + "'}"));
        MapsActivity lost = open(MapsActivity.class, null);
        assertEquals(ProfileExecuterActivity.class.getName(), lastStarted(lost).getComponent().getClassName());
        assertTrue(lost.isFinishing());

        String customer = account("CUSTOMER", "{}");
        // The orders are in categories 2 and 3, and the executor signed in next has category 2, so
        // only Parcel may be marked.
        createOrder(customer, 2, "Parcel " + t);
        createOrder(customer, 3, "Plumber " + t);
        signIn(account("EXECUTOR", "{description: 'Courier " + t + "', serviceCategory: 2,"
                + " status: {type: 'FREE', willBeFree: 0}}"));
        MapsActivity map = open(MapsActivity.class, null);
        GoogleMap googleMap = MapProbe.map(map, R.id.map);
        waitFor(() -> MapProbe.titles(googleMap).contains("Parcel " + t));
        assertFalse(MapProbe.titles(googleMap).contains("Plumber " + t));
        // 55.1 and 37.2 are the fixed coordinates that createOrder sends.
        assertAt(MapProbe.marker(googleMap, "Parcel " + t), 55.1, 37.2);

        lastStarted(map);
        MapProbe.tap(googleMap, "Parcel " + t);
        assertNull(lastStarted(map));
        MapProbe.tap(googleMap, "Parcel " + t);
        Intent intent = lastStarted(map);
        assertEquals(ExecuterInfoActivity.class.getName(), intent.getComponent().getClassName());
        ExecuterInfoActivity card = open(ExecuterInfoActivity.class, intent);
        long id = orderOf(customer, "Parcel " + t).get("id").getAsLong();
        // The order screen's title contains the id taken from the customer's own order list, which
        // proves the tapped marker opened that exact order.
        assertEquals("Заявка " + id, card.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void executorOrdersRefreshAfterALostReplyAndAfterAReplyThatCameWhilePaused() throws Exception {
        String t = tag();
        String customer = account("CUSTOMER", "{}");
        signIn(account("EXECUTOR", "{serviceCategory: 2, status: {type: 'FREE', willBeFree: 0}}"));
        // With ws/order/search failing, the first load of orders must end in the error toast.
        failing("ws/order/search");
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).setup();
        // Sets the private deltaTime to 300 by reflection before any waiting, so the map's
        // repeated loads fall inside the test's short waits.
        Field period = MapsActivity.class.getDeclaredField("deltaTime");
        period.setAccessible(true);
        period.set(controller.get(), 300L);
        GoogleMap googleMap = MapProbe.map(controller.get(), R.id.map);
        waitFor(() -> "Возникла ошибка при загрузке заявок!".equals(ShadowToast.getTextOfLatestToast()));
        // A path that matches nothing makes requests succeed again, and the next load must show
        // First without the screen being reopened.
        failing("no such path");
        createOrder(customer, 2, "First " + t);
        waitFor(() -> MapProbe.titles(googleMap).contains("First " + t));

        // This sequence checks the second half of the test name: a request goes out after resume,
        // its reply is delivered while the screen is paused, and after the next resume the refresh
        // must still go on, so Later appears.
        controller.pause();
        controller.resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));  // the resume's request goes out
        controller.pause();
        // The real sleep lets the network reply arrive; the idle that follows delivers it on the
        // main looper while the activity is paused.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();  // and its reply comes while paused
        controller.resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        settle();
        createOrder(customer, 2, "Later " + t);
        waitFor(() -> MapProbe.titles(googleMap).contains("Later " + t));
        controller.pause();
    }

    @Test
    public void anOrderIsPlacedAndThenMovedAtTheCentreOfTheMap() throws Exception {
        String t = tag();
        String customer = account("CUSTOMER", "{}");
        signIn(customer);

        BidActivity bid = open(BidActivity.class, null);
        waitFor(() -> bid.findViewById(R.id.linear_main).getVisibility() == View.VISIBLE);
        ((Spinner) bid.findViewById(R.id.spinnerType_Service)).setSelection(2);
        shadowOf(getMainLooper()).idle();
        ((EditText) bid.findViewById(R.id.frame).findViewById(R.id.et_desc)).setText("Shelf " + t);
        // This button only starts the map picker, so the progress bar must stay hidden.
        bid.findViewById(R.id.btn_coordinat).performClick();
        assertEquals(View.GONE, bid.findViewById(R.id.pb_load).getVisibility());
        // The new order gets the point the camera was moved to (55.31, 37.42) and the "order
        // added" toast.
        confirmAt(lastStarted(bid), 55.31, 37.42, "Заявка добавлена!");
        JsonObject placed = orderOf(customer, "Shelf " + t);
        assertEquals(3, placed.get("serviceCategory").getAsInt());
        assertEquals(55.31, placed.get("latitude").getAsDouble(), 1e-9);
        assertEquals(37.42, placed.get("longitude").getAsDouble(), 1e-9);

        // Putting the saved order, as an OrderDTO under Constant.Order, into the intent reopens
        // the form in edit mode for that same order.
        Intent edit = new Intent(app, BidActivity.class)
                .putExtra(Constant.Order, GSON.fromJson(placed, OrderDTO.class));
        BidActivity same = open(BidActivity.class, edit);
        waitFor(() -> same.findViewById(R.id.linear_main).getVisibility() == View.VISIBLE);
        same.findViewById(R.id.btn_coordinat).performClick();
        // The point is passed as null, so the camera is not moved and the latitude on the server
        // stays at 55.31.
        confirmAt(lastStarted(same), null, null, "Изменения сохранены!");
        assertEquals(55.31, orderOf(customer, "Shelf " + t).get("latitude").getAsDouble(), 1e-9);

        BidActivity again = open(BidActivity.class, edit);
        waitFor(() -> again.findViewById(R.id.linear_main).getVisibility() == View.VISIBLE);
        again.findViewById(R.id.btn_coordinat).performClick();
        // This time the order is moved to 55.52, 37.83; it keeps its id and the customer still has
        // exactly one order, so editing did not create a new one.
        confirmAt(lastStarted(again), 55.52, 37.83, "Изменения сохранены!");
        JsonObject moved = orderOf(customer, "Shelf " + t);
        assertEquals(placed.get("id"), moved.get("id"));
        assertEquals(55.52, moved.get("latitude").getAsDouble(), 1e-9);
        assertEquals(37.83, moved.get("longitude").getAsDouble(), 1e-9);
        assertEquals(1, call("ws/order/my", token(customer)).getAsJsonArray().size());
    }

    @Test
    public void locationFixesReachTheServerAndMoveTheExecutorOnCustomersMaps() throws Exception {
        String t = tag();
        // The executor starts at 55.01, 37.01, and the customer's map must first show it there.
        String executor = account("EXECUTOR", executor("Van " + t, 55.01, 37.01, "FREE"));
        String customer = account("CUSTOMER", "{}");
        signIn(customer);
        GoogleMap before = MapProbe.map(open(MapsActivity.class, null), R.id.map);
        waitFor(() -> MapProbe.titles(before).contains("Van " + t));
        assertAt(MapProbe.marker(before, "Van " + t), 55.01, 37.01);
        pauseScreens();

        signIn(executor);
        while (shadowOf(app).getNextStartedService() != null) continue;
        open(MapsActivity.class, null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AndroidLocationServices.class.getName(), started.getComponent().getClassName());
        // The permission is granted before the service is created, and the fix is given a time and
        // an elapsed realtime so that it counts as a complete location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<AndroidLocationServices> service = Robolectric.buildService(AndroidLocationServices.class).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.42);
        fix.setLongitude(37.53);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The fix reaches the server asynchronously, so the test polls the executor's current
        // profile until its latitude is 55.42.
        waitFor(() -> current(executor).has("latitude") && current(executor).get("latitude").getAsDouble() == 55.42);
        assertEquals(37.53, current(executor).get("longitude").getAsDouble(), 1e-9);
        // The service is destroyed so that it stops sending fixes before the user is switched
        // back.
        service.destroy();
        pauseScreens();

        signIn(customer);
        GoogleMap after = MapProbe.map(open(MapsActivity.class, null), R.id.map);
        waitFor(() -> MapProbe.titles(after).contains("Van " + t));
        // A freshly opened customer map shows the executor at the simulated fix instead of its
        // starting point.
        assertAt(MapProbe.marker(after, "Van " + t), 55.42, 37.53);
    }

    @Test
    public void theMapPostsOneOngoingNotificationThatOpensTheAppAndLogoutClearsIt() throws Exception {
        signIn(account("CUSTOMER", "{}"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
        open(MapsActivity.class, null);
        // The map is opened twice, yet only one notification must be posted.
        open(MapsActivity.class, null);

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        // The notification is ongoing, uses custom_notification as its big view, and a tap on it
        // starts EnterActivity.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.layout.custom_notification, notification.bigContentView.getLayoutId());
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(EnterActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        AccountHelper.logout(app);
        // Logout removes the notification.
        assertEquals(0, shadowOf(manager).size());
    }

    /** The map that BidActivity opened: wait for its confirm button, pan to the point (if any), confirm. */
    private void confirmAt(Intent intent, Double latitude, Double longitude, String toast) {
        assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());
        // The ConfirmOrder extra is what puts the map in pick-and-confirm mode.
        assertTrue(intent.hasExtra(Constant.ConfirmOrder));
        MapsActivity map = open(MapsActivity.class, intent);
        View confirm = map.findViewById(R.id.btn_confirm);
        // The confirm button appears only after the map is ready, so clicking it earlier would do
        // nothing.
        waitFor(() -> confirm.getVisibility() == View.VISIBLE && confirm.isEnabled());
        // The camera moves to the point at zoom 14; the callers then expect this centre to be
        // saved as the order's location.
        if (latitude != null) MapProbe.map(map, R.id.map).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 14));
        // The toasts are reset first, so an earlier toast with the same text cannot satisfy the
        // wait.
        ShadowToast.reset();
        confirm.performClick();
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Marker positions are compared within 1e-9 degrees.
     */
    static void assertAt(Marker marker, double latitude, double longitude) {
        assertEquals(latitude, marker.getPosition().latitude, 1e-9);
        assertEquals(longitude, marker.getPosition().longitude, 1e-9);
    }

    /** A short text unique to the test, for descriptions (marker titles). */
    static String tag() {
        // Keeps the characters after the first six of a new phone number as the tag.
        return newPhone().substring(6);
    }

    /**
     * Builds lenient JSON for an executor of category 1 with willBeFree 0; for example,
     * executor("Van x", 55.01, 37.01, "FREE") gives {description: 'Van x', serviceCategory: 1,
     * latitude: 55.01, longitude: 37.01, status: {type: 'FREE', willBeFree: 0}}.
     */
    static String executor(String description, double latitude, double longitude, String status) {
        return "{description: '" + description + "', serviceCategory: 1, latitude: " + latitude
                + ", longitude: " + longitude + ", status: {type: '" + status + "', willBeFree: 0}}";
    }

    static void createOrder(String token, int category, String description) {
        // The object from token() is extended with the order fields and sent as the request body,
        // and the coordinates go as the strings "55.1" and "37.2".
        JsonObject order = token(token);
        order.addProperty("serviceCategory", category);
        order.addProperty("latitude", "55.1");
        order.addProperty("longitude", "37.2");
        order.addProperty("description", description);
        call("ws/order/create", order);
    }

    /** The customer's order with this description (ws/order/my), or null. */
    static JsonObject orderOf(String token, String description) {
        // Returns the first order whose description matches, in the order the server lists them.
        for (JsonElement order : call("ws/order/my", token(token)).getAsJsonArray()) {
            if (description.equals(order.getAsJsonObject().get("description").getAsString())) return order.getAsJsonObject();
        }
        return null;
    }

    /**
     * Checks that the intent targets the executor card, then reads the Profile passed as a
     * serializable extra.
     */
    static Profile cardOf(Intent intent) {
        assertEquals(ExecuterInfoActivity.class.getName(), intent.getComponent().getClassName());
        return (Profile) intent.getSerializableExtra("Profile");
    }



}
