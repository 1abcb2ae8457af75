/*
 * Exercises ProfileExecuterActivity and StatusActivity against the server: saving the name
 * together with the fields of the chosen category, each status type with the fields it needs, and
 * the connection error when a load fails. The save and update helpers click the button, wait for
 * the "Сохранено" toast, check that MapsActivity was started and reset the toasts, so the next
 * wait cannot be satisfied by old text. openStatus waits for linear_main to become visible, which
 * is how these tests know the loads have finished before they touch the form.
 */
package app.welvinor.com.welvinor24;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import app.welvinor.com.welvinor24.util.helper.AccountHelper;
import app.welvinor.com.welvinor24.view.activity.MapsActivity;
import app.welvinor.com.welvinor24.view.activity.ProfileExecuterActivity;
import app.welvinor.com.welvinor24.view.activity.StatusActivity;
import app.welvinor.com.welvinor24.view.view.service.CourierView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13 and 15: the executor's profile and status. */
public class ProfileStatusTest extends AppCase {

    @Test
    public void profileSavesNameAndTheFormOfTruckingAndCourier() throws Exception {
        String token = account("EXECUTOR", "{serviceCategory: 1}");
        signIn(token);
        ProfileExecuterActivity p = open(ProfileExecuterActivity.class, null);
        LinearLayout frame = p.findViewById(R.id.frame);
        // The form for the category is filled into frame only after the profile loads, so the test
        // waits for a child to appear.
        waitFor(() -> frame.getChildCount() > 0);
        // A new account shows an empty length and an empty description.
        assertEquals("", ((EditText) frame.findViewById(R.id.ed_lenght)).getText().toString());
        assertEquals("", ((EditText) frame.findViewById(R.id.et_desc)).getText().toString());
        // Every size field is filled with 3, so only the empty name can block the save.
        for (int id : new int[]{R.id.ed_lenght, R.id.et_width, R.id.et_height, R.id.et_max_weight, R.id.et_amount, R.id.et_passengers}) {
            text(frame, id, "3");
        }
        text(p.findViewById(R.id.root), R.id.et_name, "");
        p.findViewById(R.id.btn_save).performClick();
        // With the name empty the save is refused with a toast and nothing is sent.
        assertEquals("Вы должны заполнить все поля!", ShadowToast.getTextOfLatestToast());

        text(p.findViewById(R.id.root), R.id.et_name, "Иван");
        save(p);
        JsonObject held = current(token);
        assertEquals("Иван", held.get("name").getAsString());
        assertEquals(1, held.get("serviceCategory").getAsInt());
        // The length typed as "3" is stored on the server as 3.0.
        assertEquals(3.0, held.get("length").getAsDouble(), 0);
        // The locally held profile takes the new name as well.
        assertEquals("Иван", AccountHelper.getProfile().getName());

        ProfileExecuterActivity p2 = open(ProfileExecuterActivity.class, null);
        LinearLayout frame2 = p2.findViewById(R.id.frame);
        waitFor(() -> frame2.getChildCount() > 0);
        // The test settles before changing the spinner, so the loaded category does not overwrite
        // the new selection.
        settle();
        ((Spinner) p2.findViewById(R.id.spinnerType_Service)).setSelection(1);
        waitFor(() -> frame2.getChildAt(0) instanceof CourierView);
        // A comma decimal separator is accepted: "12,5" is stored as 12.5.
        text(frame2, R.id.et_max_weight, "12,5");
        save(p2);
        held = current(token);
        assertEquals(2, held.get("serviceCategory").getAsInt());
        assertEquals(12.5, held.get("maxWeightCourier").getAsDouble(), 0);
        assertEquals(2L, (long) AccountHelper.getProfile().getServiceCategory());
    }

    @Test
    public void statusSavesEachTypeAndShowsTheBusyTimeAgain() throws Exception {
        String token = account("EXECUTOR", "{serviceCategory: 1}");
        signIn(token);
        StatusActivity s = openStatus();
        s.findViewById(R.id.rb_offline).performClick();
        update(s);
        assertEquals("OFFLINE", status(token).get("type").getAsString());

        s = openStatus();
        s.findViewById(R.id.rb_busy).performClick();
        // Busy with the switch turned on requires a time, so updating before one is picked only
        // shows a toast.
        s.findViewById(R.id.sw_busy).performClick();
        s.findViewById(R.id.btn_update).performClick();
        assertEquals("Вы должны указать дату", ShadowToast.getTextOfLatestToast());
        s.findViewById(R.id.txt_time).performClick();
        // The time picker is the latest dialog, and its OK button hands 23:59 back to the screen.
        Dialog picker = ShadowDialog.getLatestDialog();
        TimePicker time = picker.findViewById(R.id.mTimePicker);
        time.setHour(23);
        time.setMinute(59);
        picker.findViewById(R.id.btn_ok).performClick();
        update(s);
        // The expected willBeFree is today at 23:59:00 in seconds; the Calendar still holds the
        // current milliseconds, but dividing by 1000 drops them, and 23:59 is the last minute of
        // the day, so it is never earlier than now.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 0);
        assertEquals("BUSY", status(token).get("type").getAsString());
        assertEquals(c.getTimeInMillis() / 1000, status(token).get("willBeFree").getAsLong());
        s = openStatus();
        // Reopening the screen shows the saved time again, formatted as 23:59.
        assertEquals("23:59", ((TextView) s.findViewById(R.id.txt_time)).getText().toString());

        // The truck radio button saves the status as ASSOCIATED; a region and a city are picked
        // but weight and volume are still empty, so the update is refused.
        s.findViewById(R.id.rb_truck).performClick();
        pick(s, R.id.spinnerRegions, 1);
        pick(s, R.id.spinnerCities, 1);
        s.findViewById(R.id.btn_update).performClick();
        assertEquals("Все поля должны быть заполнены", ShadowToast.getTextOfLatestToast());
        text(s.findViewById(R.id.root), R.id.et_weight, "150");
        text(s.findViewById(R.id.root), R.id.et_amount, "2.5");
        update(s);
        JsonObject held = status(token);
        assertEquals("ASSOCIATED", held.get("type").getAsString());
        // Position 1 in each list is checked through the server's data: a region with id 2 and the
        // city "Гатчина".
        assertEquals("Гатчина", held.getAsJsonObject("city").get("name").getAsString());
        assertEquals(2, held.getAsJsonObject("region").get("id").getAsInt());
        // freeWight is the field name as the server stores it.
        assertEquals(150.0, held.get("freeWight").getAsDouble(), 0);
        assertEquals(2.5, held.get("freeVolume").getAsDouble(), 0);
        s = openStatus();
        s.findViewById(R.id.rb_free).performClick();
        update(s);
        assertEquals("FREE", status(token).get("type").getAsString());
    }

    @Test
    public void statusReportsALostLoadAndAskForARegionWhenTheSavedOneIsGone() throws Exception {
        // The saved status points at region 99, which the regions list does not contain, so the
        // form must ask for a region again.
        signIn(account("EXECUTOR", "{serviceCategory: 1, status: {type: 'FREE', willBeFree: 0,"
                + " region: {id: 99, name: 'Нет', cities: [{id: 990, name: 'Нигде'}]}}}"));
        StatusActivity s = openStatus();
        s.findViewById(R.id.rb_truck).performClick();
        text(s.findViewById(R.id.root), R.id.et_weight, "150");
        text(s.findViewById(R.id.root), R.id.et_amount, "2.5");
        s.findViewById(R.id.btn_update).performClick();
        // Even with weight and volume filled, the update is refused because the saved region is
        // not on the list.
        assertEquals("Все поля должны быть заполнены", ShadowToast.getTextOfLatestToast());

        // Each of the two loads the screen makes on opening is failed on its own; either failure
        // must show the connection toast and hide the progress bar.
        for (String lost : new String[]{"ws/account/current", "regions"}) {
            failing(lost);
            StatusActivity f = open(StatusActivity.class, null);
            waitFor(() -> "Возникла ошибка (интернет-соединение потеряно)".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, f.findViewById(R.id.pb_load).getVisibility());
            // The toasts are reset, so the next pass waits for its own toast instead of finding
            // this one.
            ShadowToast.reset();
        }
    }

    private static void text(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    private static void save(ProfileExecuterActivity p) {
        p.findViewById(R.id.btn_save).performClick();
        waitFor(() -> "Сохранено".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(MapsActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        ShadowToast.reset();
    }

    private StatusActivity openStatus() {
        StatusActivity s = open(StatusActivity.class, null);
        waitFor(() -> s.findViewById(R.id.linear_main).getVisibility() == View.VISIBLE);
        return s;
    }

    private static void update(StatusActivity s) {
        s.findViewById(R.id.btn_update).performClick();
        waitFor(() -> "Сохранено".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(MapsActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        ShadowToast.reset();
    }

    /**
     * Clicking one of these spinners opens an AlertDialog list, and item is a position in that
     * list.
     */
    private static void pick(StatusActivity s, int spinner, int item) {
        s.findViewById(spinner).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
    }

    /**
     * The status object inside the server's current profile for this token.
     */
    private static JsonObject status(String token) {
        return current(token).getAsJsonObject("status");
    }
}
