/*
 * Robolectric tests that drive the account screens and check the results with direct server calls.
 * AppCase supplies these calls, sign-in and waiting. Replies arrive asynchronously, so
 * server-backed outcomes are awaited with waitFor or waitForToast. Checks made on the input fields
 * are asserted at once, since their toast appears inside the click itself.
 */
package app.welvinor.com.welvinor24;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.welvinor.com.welvinor24.util.Setting;
import app.welvinor.com.welvinor24.util.helper.AccountHelper;
import app.welvinor.com.welvinor24.view.activity.EnterActivity;
import app.welvinor.com.welvinor24.view.activity.ForgetPassActivity;
import app.welvinor.com.welvinor24.view.activity.ModeChooseActivity;
import app.welvinor.com.welvinor24.view.activity.RegisterActivity;
import app.welvinor.com.welvinor24.view.activity.TarifActivity;
import app.welvinor.com.welvinor24.view.activity.TestActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 4, 14, 16 and 21: register, reset password, mode, tariff and the test payment page. */
public class AccountScreensTest extends AppCase {

    /**
     * Walks registration from start to end. It covers the terms dialog, a too-short phone number,
     * the checkbox gate, a missing code and a wrong code, then success with the account type
     * chosen in the spinner.
     */
    @Test
    public void registerChecksCodeThenCreatesTheAccountWithTheChosenType() throws Exception {
        RegisterActivity reg = openFromEnter(R.id.btn_register, RegisterActivity.class);
        // Tapping the terms text opens a dialog whose message must match the user_condition.txt
        // asset exactly.
        reg.findViewById(R.id.txt_condition).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(asset("user_condition.txt"), message.getText().toString());

        ((EditText) reg.findViewById(R.id.phone)).setText("912");
        reg.findViewById(R.id.btn_send_sms2).performClick();
        // Asserted without waiting, so the number is rejected before any request goes out.
        assertEquals("Вы должны ввести номер телефона!", ShadowToast.getTextOfLatestToast());
        String phone = newPhone();
        ((EditText) reg.findViewById(R.id.phone)).setText(phone);
        reg.findViewById(R.id.btn_send_sms2).performClick();
        waitForToast("СМС отправлена, срок доставки до 2-х минут");

        View register = reg.findViewById(R.id.btn_register);
        // Register stays disabled until the terms checkbox is ticked.
        assertFalse(register.isEnabled());
        ((CheckBox) reg.findViewById(R.id.cb_check)).setChecked(true);
        assertTrue(register.isEnabled());
        ((EditText) reg.findViewById(R.id.et_pass)).setText("pw1");
        // checkedPerformClick clicks only a view that is shown and enabled, and fails the test
        // otherwise.
        shadowOf(register).checkedPerformClick();
        assertEquals("Вы должны ввести cмс!", ShadowToast.getTextOfLatestToast());

        ((EditText) reg.findViewById(R.id.et_sms)).setText("0000");
        // With a code that is not the one sent, the request goes out and the server's refusal
        // comes back as an error toast.
        shadowOf(register).checkedPerformClick();
        waitForToast("Ошибка регистрация");

        ((EditText) reg.findViewById(R.id.et_sms)).setText(smsCode("+7" + phone));
        ((Spinner) reg.findViewById(R.id.spinnerAccount)).setSelection(1); // "Заказчик"
        settle();
        shadowOf(register).checkedPerformClick();
        waitForToast("Регистрация успешна");
        // A successful registration closes the screen.
        assertTrue(reg.isFinishing());
        // Spinner position 1 has to produce the CUSTOMER role on the server.
        assertEquals("CUSTOMER", current(login(phone, "pw1")).get("role").getAsString());
    }

    /**
     * Resets a password with the SMS code. The new password must sign in, and the old one must no
     * longer work.
     */
    @Test
    public void resetPasswordNeedsTheCodeThenTheNewPasswordSignsIn() throws Exception {
        String phone = newPhone();
        register(phone, "old", "CUSTOMER");
        ForgetPassActivity forget = openFromEnter(R.id.btn_forget_pass, ForgetPassActivity.class);
        ((EditText) forget.findViewById(R.id.phone)).setText(phone);
        forget.findViewById(R.id.btn_send_sms).performClick();
        waitForToast("СМС отправлена, время действия 15 минут");

        ((EditText) forget.findViewById(R.id.et_pass)).setText("new");
        forget.findViewById(R.id.btn_save).performClick();
        assertEquals("Вы должны ввести cмс!", ShadowToast.getTextOfLatestToast());

        ((EditText) forget.findViewById(R.id.et_sms)).setText(smsCode("+7" + phone));
        forget.findViewById(R.id.btn_save).performClick();
        waitForToast("Пароль изменен");
        assertNotNull(login(phone, "new"));
        JsonObject old = new JsonObject();
        old.addProperty("phoneNumber", "+7" + phone);
        old.addProperty("password", "old");
        // Logging in with the old password at ws/login must now give a null reply. The number
        // carries the +7 prefix.
        assertNull(call("ws/login", old));
    }

    /**
     * The mode screen must show the server text with id 1. Saving position 1 must turn the account
     * into an EXECUTOR and move the local mode from 0 to 1.
     */
    @Test
    public void modeShowsTheServerTextAndSwitchesToExecutor() throws Exception {
        String token = account("CUSTOMER", "{}");
        signIn(token);
        ModeChooseActivity mode = open(ModeChooseActivity.class, null);
        // Fetched straight from the server, so the screen is compared with the live value.
        String text = call("text?id=1", null).getAsJsonObject().get("text").getAsString();
        TextView desc = mode.findViewById(R.id.textView25);
        // Polled, because the screen loads the text asynchronously.
        waitFor(() -> text.equals(desc.getText().toString()));
        assertEquals(0, AccountHelper.getCurrentMode());

        ((Spinner) mode.findViewById(R.id.spinMode)).setSelection(1); // "Исполнитель"
        settle();
        mode.findViewById(R.id.btn_save).performClick();
        waitForToast("Режим изменен");
        assertEquals("EXECUTOR", current(token).get("role").getAsString());
        assertEquals(1, AccountHelper.getCurrentMode());
    }

    @Test
    public void tariffCostsDaysTimesPriceAndPayLoadsTheFormWithTheSum() throws Exception {
        String token = account("EXECUTOR", "{}");
        signIn(token);
        // Stored before the screen opens, since the daily price shown is read from the price
        // setting.
        Setting.setLong("price", 37);
        TarifActivity tarif = open(TarifActivity.class, null);
        assertEquals("Стоимость аккаунта: 37 руб. в день",
                ((TextView) tarif.findViewById(R.id.txt_day_cost)).getText().toString());

        View pay = tarif.findViewById(R.id.btn_pay);
        assertFalse(pay.isEnabled());
        ((CheckBox) tarif.findViewById(R.id.cb_check)).setChecked(true);
        shadowOf(pay).checkedPerformClick();
        // With the checkbox ticked but no day count, the tap is refused at once.
        assertEquals("Вы должны ввести количество дней", ShadowToast.getTextOfLatestToast());

        ((EditText) tarif.findViewById(R.id.et_days)).setText("12345678901");
        assertEquals("4567901193", ((TextView) tarif.findViewById(R.id.txt_cost2)).getText().toString());
        ((EditText) tarif.findViewById(R.id.et_days)).setText("3");
        // 3 days times 37 gives 111, and the text updates as soon as the day count is typed.
        assertEquals("111", ((TextView) tarif.findViewById(R.id.txt_cost2)).getText().toString());
        shadowOf(pay).checkedPerformClick();
        String form = lastLoaded(tarif).data;
        // The posted sum must be 111.0. (?s) lets .* cross line breaks, and the \s* parts allow
        // spacing around = and inside the value.
        assertTrue(form, form.matches("(?s).*<form .*name\\s*=\\s*\"sum\"\\s*value\\s*=\\s*\"\\s*111\\.0\\s*\".*"));
        // The form must carry the account's id from the server, right after a double quote.
        assertTrue(form, form.contains("\"" + current(token).get("id").getAsLong()));
        assertEquals(View.VISIBLE, tarif.findViewById(R.id.linear_web).getVisibility());
    }

    /**
     * Opens TestActivity alone. Its WebView must receive HTML whose form submits itself by script.
     */
    @Test
    public void testPageLoadsItsSelfSubmittingForm() {
        Intent intent = new Intent(app, TestActivity.class);
        TestActivity test = open(TestActivity.class, intent);
        ShadowWebView.LoadDataWithBaseURL page = lastLoaded(test);
        assertNotNull("nothing loaded into the WebView", page);
        assertEquals("text/html", page.mimeType);
        assertTrue(page.data, page.data.contains("<form id=\"myform\""));
        assertTrue(page.data, page.data.contains("document.getElementById('myform').submit()"));
    }

    /**
     * Opens the sign-in screen and taps the button. It checks that the started intent targets
     * screen, then opens screen with that same intent.
     */
    private <T extends Activity> T openFromEnter(int button, Class<T> screen) {
        EnterActivity enter = open(EnterActivity.class, null);
        enter.findViewById(button).performClick();
        Intent intent = shadowOf(enter).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    /**
     * Waits until the latest toast has exactly this text.
     */
    private static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Returns the last loadDataWithBaseURL call on myWebView, or null when nothing was loaded.
     */
    private static ShadowWebView.LoadDataWithBaseURL lastLoaded(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.myWebView)).getLastLoadDataWithBaseURL();
    }

    private String asset(String name) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = app.getAssets().open(name)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the asset. The bytes are
            // decoded as UTF-8 afterwards, so a character split across chunks stays whole.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
