/*
 * Base screen that fills the options menu and routes each item to a screen. Subclasses supply
 * their layout through the two-argument onCreate. Under the quick token the menu is cut down to
 * logout alone.
 */
package app.welvinor.com.welvinor24.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import app.welvinor.com.welvinor24.R;
import app.welvinor.com.welvinor24.util.helper.AccountHelper;

/**
 * Screen with the app's menu: profile, status, mode, tariff, orders, favourites and logout. With
 * the quick token there is no account, so only the way back to sign-in is offered.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Subclasses call this overload with their layout id instead of setting the content view
     * themselves.
     */
    protected void onCreate(Bundle savedInstanceState, int layoutId) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Every item except logout is hidden, and the loop checks each item of the inflated menu.
        if (AccountHelper.isQuickToken()) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(menu.getItem(i).getItemId() == R.id.menu_logout);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> screen;
        switch (item.getItemId()) {
            case R.id.menu_profile:
                screen = ProfileExecuterActivity.class;
                break;
            case R.id.menu_status:
                screen = StatusActivity.class;
                break;
            case R.id.menu_mode:
                screen = ModeChooseActivity.class;
                break;
            case R.id.menu_tarif:
                screen = TarifActivity.class;
                break;
            case R.id.menu_orders:
                screen = BidListActivity.class;
                break;
            case R.id.menu_favorites:
                screen = FavoriteListActivity.class;
                break;
            // The account is cleared, and this screen finishes so that Back cannot return to it.
            // The sign-in screen still starts below.
            case R.id.menu_logout:
                AccountHelper.logout(this);
                screen = EnterActivity.class;
                finish();
                break;
            default:
                // Item ids not handled here go to the framework.
                return super.onOptionsItemSelected(item);
        }
        // Screens other than sign-in open on top of this one, which stays in the back stack.
        startActivity(new Intent(this, screen));
        return true;
    }
}
