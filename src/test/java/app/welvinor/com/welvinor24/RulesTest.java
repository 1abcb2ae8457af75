/*
 * Checks helpers behind the screens on local objects, using the server only where sign-in, logout
 * or catalogue loading need it. The service views are built on a bare Activity from the fixed
 * SERVICE catalogue; the tests cover their selection lists, the mapping from ids to positions and
 * the all-or-nothing truck setters. Further tests cover sign-up type lookup, mode and logout, 401
 * handling, profile serialisation, catalogue names and the clamp in the time picker.
 * IService.loadTypes is a static that trucking views read, so truck() sets it and the @After
 * method clears it after every test.
 */
package app.welvinor.com.welvinor24;

import android.app.Activity;
import android.content.Intent;
import android.widget.TimePicker;

import app.welvinor.com.welvinor24.net.model.OrderDTO;
import app.welvinor.com.welvinor24.net.model.Profile;
import app.welvinor.com.welvinor24.net.model.SearchDTO;
import app.welvinor.com.welvinor24.net.model.Service;
import app.welvinor.com.welvinor24.net.model.SignupForm;
import app.welvinor.com.welvinor24.util.Serialazer;
import app.welvinor.com.welvinor24.util.Setting;
import app.welvinor.com.welvinor24.util.helper.AccountHelper;
import app.welvinor.com.welvinor24.util.helper.NetUtil;
import app.welvinor.com.welvinor24.view.activity.EnterActivity;
import app.welvinor.com.welvinor24.view.dialog.TimePickerDialog;
import app.welvinor.com.welvinor24.view.view.multySpinner.KeyPairBoolData;
import app.welvinor.com.welvinor24.view.view.multySpinner.MultiSpinner;
import app.welvinor.com.welvinor24.view.view.service.IService;
import app.welvinor.com.welvinor24.view.view.service.IService.TypeSpinner;
import app.welvinor.com.welvinor24.view.view.service.MasterView;
import app.welvinor.com.welvinor24.view.view.service.TruckingView;

import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Response;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class RulesTest extends AppCase {

    /**
     * Three service types, two payment forms and two vehicle types; the views add an "all" entry
     * in front, so the service list has four entries.
     */
    static final String SERVICE = "{id: 1, name: 'T', serviceTypes: [{id: 11, name: 'a'}, {id: 12, name: 'b'}, {id: 13, name: 'c'}],"
            + " paymentForms: [{id: 1, name: 'cash'}, {id: 2, name: 'card'}], vehicleTypes: [{id: 31, name: 'v1'}, {id: 32, name: 'v2'}]}";

    @After
    public void noLoadTypes() {
        // loadTypes is static, so a value set by one test would otherwise stay in place for the
        // tests that follow.
        IService.loadTypes = null;
    }

    /**
     * A plain Activity is enough as the context for the views and dialogs.
     */
    private Activity host() {
        return open(Activity.class, null);
    }

    /**
     * Builds a List<Long> because getIDS returns Long values, and a list of Integer would never be
     * equal to it.
     */
    private static List<Long> ids(long... ids) {
        List<Long> list = new ArrayList<>();
        for (long id : ids) list.add(id);
        return list;
    }

    private static List<Boolean> flags(List<KeyPairBoolData> items) {
        List<Boolean> list = new ArrayList<>();
        for (KeyPairBoolData item : items) list.add(item.isSelected());
        return list;
    }

    private TruckingView truck(Profile profile) {
        // Load types are set before the view is built, so its load list holds L1 and L2 and
        // loadingTypes [2] can select an entry.
        IService.loadTypes = GSON.fromJson("[{id: 1, name: 'L1'}, {id: 2, name: 'L2'}]", new TypeToken<List<Service.Value>>() {}.getType());
        return new TruckingView(host(), GSON.fromJson(SERVICE, Service.class), false, profile, false);
    }

    /** getIDS: "all" gives every id, some entries their ids (offset past "all"), none nothing; convertList maps ids to positions. */
    @Test
    public void serviceViewIdsAndPositions() {
        Profile p = GSON.fromJson("{serviceCategory: 1, serviceTypes: [13, 11], paymentForms: [2], vehicleTypes: [32], loadingTypes: [2]}", Profile.class);
        TruckingView view = truck(p);
        // The profile's types 13 and 11 select entries 3 and 1 (entry 0 is "all"), and "all"
        // itself stays unselected.
        assertEquals(Arrays.asList(false, true, false, true), flags(view.keyPairServices));
        // Ids come back in catalogue order, 11 then 13, and not in the profile's order 13, 11.
        assertEquals(ids(11, 13), view.getIDS(TypeSpinner.Service));
        assertEquals(ids(2), view.getIDS(TypeSpinner.Pay));
        assertEquals(ids(32), view.getIDS(TypeSpinner.Vecicle));
        assertEquals(ids(2), view.getIDS(TypeSpinner.Load));
        view.keyPairServices.get(0).setSelected(true);
        assertEquals(ids(11, 12, 13), view.getIDS(TypeSpinner.Service));
        for (KeyPairBoolData e : view.keyPairServices) e.setSelected(false);
        assertEquals(ids(), view.getIDS(TypeSpinner.Service));
        List<Service.Value> types = view.service.getServiceTypes();
        // convertList walks the catalogue and adds a position for every matching id: 11 gives 0,
        // 13 gives 2 and 99 is dropped, while 12 given twice gives position 1 twice.
        assertEquals(Arrays.asList(0, 2), view.convertList(ids(13, 99, 11), types));
        assertEquals(Arrays.asList(1, 1), view.convertList(ids(12, 12), types));
        assertEquals(Arrays.asList(), view.convertList(ids(99), types));
    }

    /** setMultipleSpinner selects entry i for init position i-1; AllCheck selects only "all". */
    @Test
    public void multipleSpinnerSelectsFromInitPositions() {
        Activity host = host();
        MasterView view = new MasterView(host, GSON.fromJson(SERVICE, Service.class));
        List<String> names = Arrays.asList("all", "A", "B", "C");
        // Init positions 0 and 2 select entries 1 and 3 ("A" and "C"), since entry 0 is "all".
        view.setMultipleSpinner(new MultiSpinner(host, null), names, TypeSpinner.Vecicle, Arrays.asList(0, 2));
        assertEquals(Arrays.asList(false, true, false, true), flags(view.keyPairVecicle));
        assertEquals("B", view.keyPairVecicle.get(2).getName());
        // With AllCheck set, only "all" is selected, and the init position 2 is ignored.
        view.AllCheck = true;
        view.setMultipleSpinner(new MultiSpinner(host, null), names, TypeSpinner.Load, 2);
        assertEquals(Arrays.asList(true, false, false, false), flags(view.keyPairLoad));
    }

    /**
     * Calls the seven getters by reflection, so the same check runs on three classes that share no
     * type.
     */
    private static List<Object> sizes(Object o) throws Exception {
        List<Object> list = new ArrayList<>();
        for (String g : new String[]{"getWidth", "getHeight", "getLength", "getNumberOfPassenger", "getWeight", "getVolume", "getLoadingTypes"})
            list.add(o.getClass().getMethod(g).invoke(o));
        return list;
    }

    /** setProfileTruck of OrderDTO, SearchDTO and Profile: one empty field sets nothing; all filled are parsed. */
    @Test
    public void profileTruckIsAllOrNothing() throws Exception {
        TruckingView view = truck(null);
        List<Long> loads = ids(1, 2);
        for (Class<?> type : new Class<?>[]{OrderDTO.class, SearchDTO.class, Profile.class}) {
            // Passes 0 to 5 each blank one of the six strings, and pass 6 leaves them all filled;
            // the loads list is never blanked.
            for (int i = 0; i <= 6; i++) {
                String[] v = {"1.5", "2", "3", "4", "5", "6"};
                if (i < 6) v[i] = "";
                Object o = type.getDeclaredConstructor().newInstance();
                Object set = type.getMethod("setProfileTruck", TruckingView.ProfileTruck.class)
                        .invoke(o, view.new ProfileTruck(v[0], v[1], v[2], v[3], loads, v[4], v[5]));
                assertEquals(type + " " + i, i == 6, set);
                // OrderDTO keeps no loading types, so its last getter stays null even in the
                // filled case.
                assertEquals(type + " " + i, i < 6 ? Arrays.asList(null, null, null, null, null, null, null)
                        : Arrays.asList(1.5, 2.0, 3.0, 4, 5.0, 6.0, type == OrderDTO.class ? null : loads), sizes(o));
            }
        }
    }

    /** Sign-up types: position 0 executor, 1 customer, any other customer; labels in the same order. */
    @Test
    public void signupTypeByPosition() {
        assertEquals(SignupForm.Account.Type.EXECUTOR, SignupForm.getTypeByPos(0));
        assertEquals(SignupForm.Account.Type.CUSTOMER, SignupForm.getTypeByPos(1));
        assertEquals(SignupForm.Account.Type.CUSTOMER, SignupForm.getTypeByPos(2));
        assertEquals(SignupForm.Account.Type.CUSTOMER, SignupForm.getTypeByPos(-1));
        assertArrayEquals(new String[]{"Исполнитель", "Заказчик"}, SignupForm.getTypes());
    }

    /** Mode from the saved role, executor check, and logout clearing token, profile and mode (quick: no status sent). */
    @Test
    public void modeExecutorAndLogout() throws Exception {
        for (String role : new String[]{"", "CUSTOMER", "ADMIN"}) {
            Setting.setString("ModeConst", role);
            // Any saved role that is not the executor's, the empty one included, gives mode 0.
            assertEquals(role, 0, AccountHelper.getCurrentMode());
        }
        assertFalse(AccountHelper.isExecuter());
        // A profile whose role is CUSTOMER is not an executor.
        AccountHelper.setProfile(GSON.fromJson("{role: 'CUSTOMER'}", Profile.class));
        assertFalse(AccountHelper.isExecuter());
        String token = account("EXECUTOR", "{serviceCategory: 1, status: {type: 'FREE', willBeFree: 0}}");
        signIn(token);
        assertEquals(1, AccountHelper.getCurrentMode());
        assertTrue(AccountHelper.isExecuter());
        // Logout empties the token and all three stored keys and drops the profile, so the mode
        // falls back to 0.
        AccountHelper.logout(app);
        assertEquals("", AccountHelper.getToken());
        assertNull(AccountHelper.getProfile());
        assertEquals(0, AccountHelper.getCurrentMode());
        assertFalse(AccountHelper.isExecuter());
        for (String key : new String[]{Constant.Token, Constant.ProfileEntry, "ModeConst"}) assertEquals("", Setting.getString(key));
        // The OFFLINE status reaches the server asynchronously, after logout has returned.
        waitFor(() -> "OFFLINE".equals(current(token).getAsJsonObject("status").get("type").getAsString()));
        // Logging out with the quick token still empties the token.
        AccountHelper.setToken(AccountHelper.quickToken);
        AccountHelper.logout(app);
        assertEquals("", AccountHelper.getToken());
    }

    /** checkCode: 401 logs out and opens EnterActivity with EXIT; 200 passes; with the quick token 401 does not log out. */
    @Test
    public void checkCodeLogsOutOn401() {
        Activity host = host();
        // A 401 response with an empty body and no media type.
        Response<Object> unauthorized = Response.error(401, ResponseBody.create(null, ""));
        AccountHelper.setToken("t401");
        AccountHelper.setProfile(GSON.fromJson("{role: 'EXECUTOR', status: {type: 'FREE'}}", Profile.class));
        // A successful response returns false and leaves the token alone.
        assertFalse(NetUtil.checkCode(host, Response.success("ok")));
        assertEquals("t401", AccountHelper.getToken());
        assertTrue(NetUtil.checkCode(host, unauthorized));
        assertEquals("", AccountHelper.getToken());
        assertNull(AccountHelper.getProfile());
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(EnterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("EXIT", false));
        // With the quick token a 401 returns false, keeps the token and starts no activity.
        AccountHelper.setToken(AccountHelper.quickToken);
        assertFalse(NetUtil.checkCode(host, unauthorized));
        assertEquals(AccountHelper.quickToken, AccountHelper.getToken());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    /** Serialazer keeps a profile with its status region and city; unreadable text gives null. */
    @Test
    public void serializerRoundTrip() {
        Profile p = GSON.fromJson("{name: 'Иван', role: 'EXECUTOR', serviceTypes: [2], status: {type: 'ASSOCIATED', freeWight: 500,"
                + " region: {id: 2, name: 'Ленинградская область'}, city: {id: 4, name: 'Гатчина'}}}", Profile.class);
        Profile back = Serialazer.deserialize(Serialazer.serialize(p), Profile.class);
        assertEquals("Иван", back.getName());
        assertEquals("EXECUTOR", back.getRole());
        assertEquals(ids(2), back.getServiceTypes());
        assertEquals("ASSOCIATED", back.getStatus().getType().name());
        assertEquals(500.0, back.getFreeWeight(), 0);
        assertEquals(2, back.getRegion().getId());
        assertEquals("Ленинградская область", back.getRegion().getName());
        assertEquals(4, back.getCity().getId());
        assertEquals("Гатчина", back.getCity().getName());
        assertNull(Serialazer.deserialize("", Profile.class));
        assertNull(Serialazer.deserialize("not a stream", Profile.class));
    }

    /** After loadCat the getInst* names come in catalogue order, each followed by a line break. */
    @Test
    public void instNamesAfterLoadCat() {
        Profile p = GSON.fromJson("{serviceCategory: 1, serviceTypes: [3, 1], paymentForms: [2], vehicleTypes: [3, 1], loadingTypes: [3, 1]}", Profile.class);
        // A one-element array lets the lambda set the flag that the wait then reads.
        boolean[] loaded = {false};
        p.loadCat(app, () -> loaded[0] = true);
        // loadCat completes asynchronously, so the names are read only after its callback has run.
        waitFor(() -> loaded[0]);
        assertEquals("Грузоперевозки", p.getInstCat());
        assertEquals("Переезд\nУслуги грузчиков\n", p.getInstServiceType());
        assertEquals("Банковская карта\n", p.getInstPays());
        assertEquals("Газель\nФура\n", p.getInstVehicle());
        assertEquals("Задняя\nВерхняя\n", p.getInstLoadTypes());
    }

    /**
     * The value the dialog should report: the picked time today at second 0, raised to the current
     * minute when it is earlier, in seconds; at 10:30:45, picking 0:00 gives 10:30:00.
     */
    private static long clamped(int h, int m) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long now = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        return Math.max(now, c.getTimeInMillis()) / 1000;
    }

    /** btn_ok reports today's picked time in seconds, raised to the current minute when earlier. */
    @Test
    public void timePickerRaisesEarlierTimeToNow() {
        // Midnight and 0:59 are earlier than now for most of the day, and 23:59 is later except
        // during its own minute, so both branches are exercised.
        for (int[] t : new int[][]{{0, 0}, {0, 59}, {23, 59}}) {
            long[] got = {0};
            TimePickerDialog dialog = new TimePickerDialog(host(), time -> got[0] = time);
            dialog.show();
            TimePicker picker = dialog.findViewById(R.id.mTimePicker);
            // Clears the picker's change listener before the hour and minute are set.
            picker.setOnTimeChangedListener(null);
            picker.setCurrentHour(t[0]);
            picker.setCurrentMinute(t[1]);
            // The clamp is computed before and after the click, so the test still passes if the
            // minute changes during the click.
            long before = clamped(t[0], t[1]);
            dialog.findViewById(R.id.btn_ok).performClick();
            long after = clamped(t[0], t[1]);
            assertTrue(t[0] + ":" + t[1] + " gave " + got[0], got[0] == before || got[0] == after);
        }
    }
}
