/*
 * Base for the list screens. It inflates activity_list, sets the toolbar title and the up arrow,
 * and exposes the list and the progress bar to subclasses.
 */
package app.welvinor.com.welvinor24.view.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import app.welvinor.com.welvinor24.R;

/**
 * A list screen of the menu (my orders, favourites): toolbar with the way back, the list and the
 * progress bar.
 */
public abstract class ListScreenActivity extends AppCompatActivity {

    /**
     * Set in onCreate. Subclasses use both in their request callbacks.
     */
    protected ListView list;
    protected View pb_load;

    /**
     * Subclasses call this overload with their title in place of the plain onCreate.
     */
    protected void onCreate(Bundle savedInstanceState, String title) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        list = findViewById(R.id.list);
        pb_load = findViewById(R.id.pb_load);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen, and the item is still passed on to the framework.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
