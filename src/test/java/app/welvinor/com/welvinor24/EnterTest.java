/*
 * Covers the sign-in screen: checking the form, signing in with the server, starting straight from
 * a saved token, and entering without an account. Each test leaves its outcome in toasts, in the
 * intents the screen starts, and in values saved through Setting, and asserts on those.
 * assertFormBack is the shared check that a sign-in ended without a map and left the form usable.
 * failing makes chosen server paths fail for the rest of a test, so a step that breaks partway can
 * be tested.
 */
package app.welvinor.com.welvinor24;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import app.welvinor.com.welvinor24.util.Setting;
import app.welvinor.com.welvinor24.util.helper.AccountHelper;
import app.welvinor.com.welvinor24.view.activity.EnterActivity;
import app.welvinor.com.welvinor24.view.activity.MapsActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 2: sign in, and enter without registration. */
public class EnterTest extends AppCase {

    @Test
    public void signInSavesTokenAndPriceThenOpensMapAndNextLaunchGoesStraightThere() throws Exception {
        String phone = newPhone();
        register(phone, "secret", "CUSTOMER");
        EnterActivity enter = open(EnterActivity.class, null);
        ((EditText) enter.findViewById(R.id.phone_input)).setText(phone);

        enter.findViewById(R.id.btn_enter).performClick();
        // A missing password is reported at once, before any request, so the toast is read without
        // waiting.
        assertEquals("Вы должны ввести пароль!", ShadowToast.getTextOfLatestToast());

        ((EditText) enter.findViewById(R.id.et_password)).setText("wrong");
        enter.findViewById(R.id.btn_enter).performClick();
        waitFor(() -> "Неверный логин или пароль".equals(ShadowToast.getTextOfLatestToast()));
        // A refused sign-in starts no screen.
        assertNull(shadowOf(enter).getNextStartedActivity());

        ((EditText) enter.findViewById(R.id.et_password)).setText("secret");
        enter.findViewById(R.id.btn_enter).performClick();
        waitFor(() -> shadowOf(enter).peekNextStartedActivity() != null);
        assertEquals(MapsActivity.class.getName(), shadowOf(enter).getNextStartedActivity().getComponent().getClassName());
        // The token saved by the sign-in is checked against the server; phoneNumber carries the +7
        // prefix, which substring(2) drops.
        String token = Setting.getString(Constant.Token);
        assertEquals(phone, current(token).get("phoneNumber").getAsString().substring(2));
        // The sign-in also stores a price under "price", and this asserts its value is 100.
        assertEquals(100, Setting.getLong("price"));

        // The next launch has the token saved and signs in from it, opening the map without any
        // input.
        EnterActivity again = open(EnterActivity.class, null);
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(MapsActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /** The screen after a sign-in that ended without a map: the form shown and usable again. */
    private static void assertFormBack(EnterActivity enter) {
        assertEquals(View.VISIBLE, enter.findViewById(R.id.linear_content).getVisibility());
        assertEquals(View.GONE, enter.findViewById(R.id.pb_load).getVisibility());
        assertTrue(enter.findViewById(R.id.btn_enter).isEnabled());
        // getNextStartedActivity also takes the intent off the queue, so each call checks only
        // what was started since the last one.
        assertNull(shadowOf(enter).getNextStartedActivity());
    }

    @Test
    public void signInNeedsAPhoneKeepsNoPasswordAndAFailedStepGivesTheFormBack() throws Exception {
        // A saved token whose account has role ADMIN ends with the error toast below and the form
        // shown again.
        AccountHelper.setToken(account("CUSTOMER", "{role: 'ADMIN'}"));
        EnterActivity enter = open(EnterActivity.class, null);
        waitFor(() -> "Возникла ошибка при логировании".equals(ShadowToast.getTextOfLatestToast()));
        assertFormBack(enter);

        String phone = newPhone();
        register(phone, "secret", "CUSTOMER");
        ((EditText) enter.findViewById(R.id.et_password)).setText("secret");
        enter.findViewById(R.id.btn_enter).performClick();
        // The phone is checked before anything is sent, so the toast appears at once.
        assertEquals("Вы должны ввести номер телефона!", ShadowToast.getTextOfLatestToast());

        ((EditText) enter.findViewById(R.id.phone_input)).setText(phone);
        // The login itself still succeeds; only loading the profile afterwards fails.
        failing("ws/account/current");
        enter.findViewById(R.id.btn_enter).performClick();
        waitFor(() -> enter.findViewById(R.id.pb_load).getVisibility() == View.GONE);
        settle();
        assertFormBack(enter);
        // After the failed step the saved password is empty.
        assertEquals("", Setting.getString(Constant.Pass));

        // At the next start the saved token's profile fails to load again, and no password is
        // kept to sign in with.
        EnterActivity next = open(EnterActivity.class, null);
        // The form is shown only after the saved token's attempt ends, so waiting for it makes the
        // following checks meaningful.
        waitFor(() -> next.findViewById(R.id.linear_content).getVisibility() == View.VISIBLE);
        settle();
        assertFormBack(next);
    }

    @Test
    public void aLostPriceStillOpensTheMap() throws Exception {
        AccountHelper.setToken(account("CUSTOMER", "{}"));
        // Fetching the price fails, and the map must open all the same.
        failing("price/last");
        EnterActivity enter = open(EnterActivity.class, null);
        waitFor(() -> shadowOf(enter).peekNextStartedActivity() != null);
        assertEquals(MapsActivity.class.getName(), shadowOf(enter).getNextStartedActivity().getComponent().getClassName());
        // Lets the replies still on their way arrive before the test ends.
        settle();
    }

    @Test
    public void withoutRegistrationTheMapShowsExecutorsAndNoBidButton() throws Exception {
        // An executor marked FREE at a set position, whose description is later found as a marker
        // title on the map.
        account("EXECUTOR", "{description: 'Грузчики', serviceCategory: 1, latitude: 55.7, longitude: 37.6,"
                + " status: {type: 'FREE', willBeFree: 0}}");
        EnterActivity enter = open(EnterActivity.class, null);
        enter.findViewById(R.id.btn_enter_without_reg).performClick();
        // Robolectric records the intent without starting the screen, so it is opened below by
        // hand.
        Intent intent = shadowOf(enter).getNextStartedActivity();
        // Entering without registration leaves the quick token in place.
        assertTrue(AccountHelper.isQuickToken());

        MapsActivity map = open(MapsActivity.class, intent);
        GoogleMap googleMap = MapProbe.map(map, R.id.map);
        waitFor(() -> MapProbe.titles(googleMap).contains("Грузчики"));
        // Without an account the map shows no order button.
        assertEquals(View.GONE, map.findViewById(R.id.btn_bid).getVisibility());
    }
}
