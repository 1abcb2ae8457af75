/*
 * Checks the ways a session ends and the options menu of the map screen. The first test logs out
 * through the menu while only the saved profile copy exists, then has a request rejected because
 * the token is unknown, and both paths must reach EnterActivity with the token and profile
 * cleared. The second test clicks each menu item in turn, then enters without registering and
 * checks that only logout is visible in that mode.
 */
package app.welvinor.com.welvinor24;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.PopupMenu;

import app.welvinor.com.welvinor24.services.AndroidLocationServices;
import app.welvinor.com.welvinor24.util.Setting;
import app.welvinor.com.welvinor24.util.helper.AccountHelper;
import app.welvinor.com.welvinor24.view.activity.BidListActivity;
import app.welvinor.com.welvinor24.view.activity.EnterActivity;
import app.welvinor.com.welvinor24.view.activity.FavoriteListActivity;
import app.welvinor.com.welvinor24.view.activity.MapsActivity;
import app.welvinor.com.welvinor24.view.activity.ModeChooseActivity;
import app.welvinor.com.welvinor24.view.activity.ProfileExecuterActivity;
import app.welvinor.com.welvinor24.view.activity.StatusActivity;
import app.welvinor.com.welvinor24.view.activity.TarifActivity;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19 and 20: logout, session expiry and the menu. */
public class NavigationTest extends AppCase {

    /**
     * An executor with a category and a FREE status, so MapsActivity stays open instead of
     * redirecting to the profile screen.
     */
    static final String EXECUTOR = "{serviceCategory: 1, status: {type: 'FREE', willBeFree: 0}}";

    @Test
    public void logoutSendsOfflineClearsTheSessionAndA401SignsOut() throws Exception {
        String token = account("EXECUTOR", EXECUTOR);
        signIn(token);
        MapsActivity map = open(MapsActivity.class, null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The map posts one notification, which logout must remove.
        assertEquals(1, shadowOf(nm).size());
        while (shadowOf(app).getNextStoppedService() != null) ;

        Field cached = AccountHelper.class.getDeclaredField("profile");  // as after a restart: only the saved copy
        cached.setAccessible(true);
        cached.set(null, null);
        shadowOf(map).clickMenuItem(R.id.menu_logout);
        assertEquals(EnterActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        // OFFLINE is sent to the server asynchronously, so the test polls the executor's status.
        waitFor(() -> "OFFLINE".equals(current(token).getAsJsonObject("status").get("type").getAsString()));
        // Logout empties the token and mode settings, drops the profile, removes the notification
        // and stops AndroidLocationServices.
        assertEquals("", Setting.getString(Constant.Token));
        assertEquals("", Setting.getString("ModeConst"));
        assertNull(AccountHelper.getProfile());
        assertEquals(0, shadowOf(nm).size());
        assertEquals(AndroidLocationServices.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        signIn(account("EXECUTOR", EXECUTOR));
        // The server does not know this token, so StatusActivity's load is rejected and the app
        // must sign out by itself.
        AccountHelper.setToken("unknown-" + newPhone());
        StatusActivity status = open(StatusActivity.class, null);
        // The rejection arrives asynchronously, so the test waits until the screen starts another
        // activity.
        waitFor(() -> shadowOf(status).peekNextStartedActivity() != null);
        Intent exit = shadowOf(status).getNextStartedActivity();
        assertEquals(EnterActivity.class.getName(), exit.getComponent().getClassName());
        // The exit intent carries EXIT=true, and the token is emptied as well.
        assertTrue(exit.getBooleanExtra("EXIT", false));
        assertEquals("", AccountHelper.getToken());
        assertNull(AccountHelper.getProfile());
    }

    @Test
    public void menuOpensEachScreenAndTheQuickTokenOnlyLogsOut() throws Exception {
        signIn(account("EXECUTOR", EXECUTOR));
        MapsActivity map = open(MapsActivity.class, null);
        // Two parallel arrays: the item at index i must start the screen at index i, and logout
        // leads to EnterActivity.
        int[] items = {R.id.menu_profile, R.id.menu_status, R.id.menu_mode, R.id.menu_tarif, R.id.menu_orders, R.id.menu_favorites, R.id.menu_logout};
        Class<?>[] screens = {ProfileExecuterActivity.class, StatusActivity.class, ModeChooseActivity.class, TarifActivity.class,
                BidListActivity.class, FavoriteListActivity.class, EnterActivity.class};
        Menu menu = menuOf(map);
        for (int i = 0; i < items.length; i++) {
            assertTrue(menu.findItem(items[i]).isVisible());
            shadowOf(map).clickMenuItem(items[i]);
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only its own click.
            assertEquals(screens[i].getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        }

        EnterActivity enter = open(EnterActivity.class, null);
        // Entering without registration starts the map in quick mode; opening that very intent
        // builds the menu for that mode.
        enter.findViewById(R.id.btn_enter_without_reg).performClick();
        MapsActivity quick = open(MapsActivity.class, shadowOf(enter).getNextStartedActivity());
        Menu quickMenu = menuOf(quick);
        for (int item : items) {
            // In quick mode the only visible item is logout.
            assertEquals(item == R.id.menu_logout, quickMenu.findItem(item).isVisible());
        }
    }

    /** The options menu as the window builds it: BaseActivity's onCreateOptionsMenu on a fresh menu. */
    private static Menu menuOf(Activity activity) {
        // A PopupMenu supplies a real Menu instance without needing an action bar.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }
}
