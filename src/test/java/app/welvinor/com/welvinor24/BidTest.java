/*
 * Drives the customer's order screens end to end against the test server at SERVER. fromMap starts
 * a map, fixes its camera and captures the intent a button sends, and bid opens the order form
 * from such an intent and waits until its form and replies are in place. The tests fill fields
 * with type and spinner dialogs with pick, save, and then read the orders back from the server
 * with call or order. Every check on saved data goes through the server's replies, never through
 * the app's own state.
 */
package app.welvinor.com.welvinor24;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.welvinor.com.welvinor24.view.activity.BidActivity;
import app.welvinor.com.welvinor24.view.activity.BidListActivity;
import app.welvinor.com.welvinor24.view.activity.MapsActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 and 10: create an order from the map, and the customer's orders. */
public class BidTest extends AppCase {

    /** The intent that the customer's map sends to screen c on a tap of the button, the camera at 55.75, 37.61. */
    static Intent fromMap(int button, Class<?> c) {
        // The map is built here rather than through open, so it is not in the list that AppCase
        // pauses after the test; the pause at the end of this method stands in for that.
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).setup();
        MapsActivity map = controller.get();
        // Waits until the button is shown, since clicking it while it is still hidden would start
        // nothing.
        waitFor(() -> map.findViewById(button).getVisibility() == View.VISIBLE);
        // Fixes the camera so the position the screen passes on is known; the first test reads it
        // back from the saved order as latitude "55.75".
        MapProbe.map(map, R.id.map).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.75, 37.61), 12));
        map.findViewById(button).performClick();
        // The condition never holds on its own, so this returns only once screen c has started, or
        // fails after the ten seconds that waitFor allows.
        Intent next = started(c, () -> false);
        // Stops the map's polling timers, which would otherwise keep running into later steps and
        // tests.
        controller.pause();
        return next;
    }

    /** Picks entry i of the dialog that a tap on the spinner opens. */
    static void pick(Activity activity, int spinner, int... items) {
        activity.findViewById(spinner).performClick();
        // The dialog's rows are laid out after the click, so clickOnItem would find no rows until
        // at least one child exists.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView().getChildCount() > 0);
        // Several indices click each entry in turn on the same dialog, which is how the
        // multi-choice spinner in the courier case gets more than one entry.
        for (int i : items) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
    }

    /**
     * Sets the text directly without key events, so an empty string clears the field.
     */
    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    BidActivity bid(Intent intent) {
        BidActivity bid = open(BidActivity.class, intent);
        // The form is inflated into R.id.frame after the screen starts; settle then lets
        // outstanding replies, such as spinner data, arrive before the fields are used.
        waitFor(() -> ((ViewGroup) bid.findViewById(R.id.frame)).getChildCount() > 0);
        settle();
        return bid;
    }

    /**
     * Looks the order up by id among the account's orders and returns null when it is gone, which
     * the removal check relies on.
     */
    static JsonObject order(String token, long id) {
        for (JsonElement o : call("ws/order/my", token(token)).getAsJsonArray()) {
            if (o.getAsJsonObject().get("id").getAsLong() == id) return o.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void truckingAndCourierOrdersWithRegionAndCityAreCreated() throws Exception {
        String token = account("CUSTOMER", "{}");
        signIn(token);
        Intent intent = fromMap(R.id.btn_bid, BidActivity.class);
        assertTrue(intent.hasExtra("LatLang"));

        BidActivity trucking = bid(intent);
        // With the length cleared, save is refused at once with a toast, before any request, so no
        // wait is needed.
        type(trucking, R.id.ed_lenght, "");
        trucking.findViewById(R.id.btn_save).performClick();
        assertEquals("Вы должны заполнить все поля!", ShadowToast.getTextOfLatestToast());
        type(trucking, R.id.ed_lenght, "4.5");
        type(trucking, R.id.et_passengers, "2");
        type(trucking, R.id.et_desc, "Пианино");
        // Toggles the switch once from its default state.
        trucking.findViewById(R.id.sw_popout).performClick();
        // Entry 1 of each dialog is the one the later checks read back as region id 2 and city
        // "Гатчина".
        pick(trucking, R.id.spinnerRegions, 1);
        pick(trucking, R.id.spinnerCities, 1);
        trucking.findViewById(R.id.btn_save).performClick();
        waitFor(trucking::isFinishing);
        assertEquals("Заявка добавлена!", ShadowToast.getTextOfLatestToast());

        // The same intent opens a second, fresh form.
        BidActivity courier = bid(intent);
        ((Spinner) courier.findViewById(R.id.spinnerType_Service)).setSelection(1);
        // Choosing the second service type swaps in the courier form; the trucking form's
        // R.id.et_amount disappearing shows that the swap has happened.
        waitFor(() -> courier.findViewById(R.id.et_amount) == null);
        type(courier, R.id.et_max_weight, "7");
        pick(courier, R.id.spinnerTypeService, 0, 2);
        courier.findViewById(R.id.btn_save).performClick();
        waitFor(courier::isFinishing);
        assertEquals("Заявка добавлена!", ShadowToast.getTextOfLatestToast());

        JsonArray mine = call("ws/order/my", token(token)).getAsJsonArray();
        // Orders come back in creation order, so index 0 is the trucking order and index 1 the
        // courier order.
        assertEquals(2, mine.size());
        JsonObject t = mine.get(0).getAsJsonObject();
        assertEquals(1, t.get("serviceCategory").getAsInt());
        assertEquals(4.5, t.get("length").getAsDouble(), 0);
        assertEquals(2, t.get("numberOfPassenger").getAsInt());
        assertEquals("Пианино", t.get("description").getAsString());
        assertEquals("Гатчина", t.getAsJsonObject("city").get("name").getAsString());
        assertEquals(2, t.getAsJsonObject("region").get("id").getAsInt());
        assertEquals("55.75", t.get("latitude").getAsString());
        JsonObject c = mine.get(1).getAsJsonObject();
        assertEquals(2, c.get("serviceCategory").getAsInt());
        assertEquals(7.0, c.get("maxWeightCourier").getAsDouble(), 0);
        assertEquals(JsonParser.parseString("[5]"), c.get("serviceTypes"));
    }

    @Test
    public void myOrdersListRowsOpenEditThatSavesAndRemoves() throws Exception {
        String token = account("CUSTOMER", "{}");
        // JsonParser.parseString is lenient, so single quotes and unquoted names are accepted
        // here.
        call("ws/order/create", JsonParser.parseString("{token:'" + token
                + "', serviceCategory:3, serviceTypes:[6,7], paymentForms:[1], description:'Кран'}"));
        call("ws/order/create", JsonParser.parseString("{token:'" + token
                + "', serviceCategory:2, serviceTypes:[5], vehicleTypes:[4], paymentForms:[1], maxWeightCourier:3}"));
        JsonArray mine = call("ws/order/my", token(token)).getAsJsonArray();
        // The ids are kept so each order can be found again after the edits.
        long master = mine.get(0).getAsJsonObject().get("id").getAsLong();
        long courier = mine.get(1).getAsJsonObject().get("id").getAsLong();
        signIn(token);

        BidListActivity list = open(BidListActivity.class, null);
        ListView rows = list.findViewById(R.id.list);
        waitFor(() -> rows.getChildCount() == 2);
        // Each row lists its service type names, each followed by a newline.
        assertEquals("САНТЕХНИК\nЭЛЕКТРИК\n", ((TextView) rows.getChildAt(0).findViewById(R.id.txt_service)).getText().toString());
        assertEquals("ДОСТАВКА ПОСЫЛОК\n", ((TextView) rows.getChildAt(1).findViewById(R.id.txt_service)).getText().toString());

        rows.getChildAt(0).performClick();
        // Tapping a row opens the form for that existing order; R.id.btn_remove is shown only in
        // this edit mode.
        BidActivity edit = bid(started(BidActivity.class, () -> false));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.btn_remove).getVisibility());
        type(edit, R.id.et_desc, "Кран течёт");
        edit.findViewById(R.id.btn_save).performClick();
        waitFor(edit::isFinishing);
        assertEquals("Изменения сохранены!", ShadowToast.getTextOfLatestToast());
        assertEquals("Кран течёт", order(token, master).get("description").getAsString());

        rows.getChildAt(1).performClick();
        BidActivity courierEdit = bid(started(BidActivity.class, () -> false));
        // A decimal comma is accepted and saved as 2.5.
        type(courierEdit, R.id.et_max_weight, "2,5");
        courierEdit.findViewById(R.id.btn_save).performClick();
        waitFor(courierEdit::isFinishing);
        assertEquals(2.5, order(token, courier).get("maxWeightCourier").getAsDouble(), 0);
        // Fields not edited on the form, such as vehicleTypes, keep their saved values through the
        // update.
        assertEquals(JsonParser.parseString("[4]"), order(token, courier).get("vehicleTypes"));

        rows.getChildAt(1).performClick();
        BidActivity remove = bid(started(BidActivity.class, () -> false));
        remove.findViewById(R.id.btn_remove).performClick();
        // Removing an order leads to the map, and waiting for that start means the delete has been
        // sent before the server is queried.
        started(MapsActivity.class, () -> false);
        assertNull(order(token, courier));
    }
}
