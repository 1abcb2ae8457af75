/*
 * Lets the user pick an account mode from a spinner and save it through AccountHelper. onCreate
 * fills the spinner from AccountHelper.getModeStrings, selects the current mode, and keeps the
 * content transparent behind the progress indicator while a description text is fetched. The
 * content appears once that request answers or fails. The save button passes the last selected
 * position to AccountHelper.setCurrentMode. Its callback closes the screen and calls
 * MapsActivity.resetSE.
 */
package app.welvinor.com.welvinor24.view.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.welvinor.com.welvinor24.App;
import app.welvinor.com.welvinor24.R;
import app.welvinor.com.welvinor24.net.model.Profile;
import app.welvinor.com.welvinor24.net.model.TextModel;
import app.welvinor.com.welvinor24.util.ViewUtil;
import app.welvinor.com.welvinor24.util.helper.AccountHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ModeChooseActivity extends AppCompatActivity implements View.OnClickListener {


    private Spinner spinMode;
    /**
     * Last position reported by the spinner listener, starting at 0, and the value the save button
     * submits. Because the current mode is also used as the spinner index, positions and mode
     * numbers line up.
     */
    private int posType = 0;
    private View btn_save, pb_load;
    private View root;

    /**
     * Passes false to ViewUtil.enableViews for root and shows pb_load during a request; show false
     * reverses both.
     */
    void showPB(boolean show)
    {
        if (show)
        {
            ViewUtil.enableViews(root,false);

            pb_load.setVisibility(View.VISIBLE);
        } else {
            ViewUtil.enableViews(root,true);
            pb_load.setVisibility(View.GONE);
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_choose);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        spinMode = (Spinner) findViewById(R.id.spinMode);

        btn_save = findViewById(R.id.btn_save);
        pb_load  = findViewById(R.id.pb_load);
        root = findViewById(R.id.root);
        // The content stays fully transparent until the description request finishes, and both
        // callbacks restore alpha 1.
        root.setAlpha(0);

        btn_save.setOnClickListener(this);

        String[] types = AccountHelper.getModeStrings();
        ArrayAdapter<?> adapter = new ArrayAdapter<Object>(this, R.layout.spinner_layout, types);
        spinMode.setAdapter(adapter);
        // The value from AccountHelper.getCurrentMode is used directly as the spinner position.
        spinMode.setSelection(AccountHelper.getCurrentMode());

        spinMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                posType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Requests text id 1 for textView25. A null body or a failed call both fall back to the
        // R.string.mode_desc resource, so a network problem still leaves a description on screen.
        showPB(true);
        App.getAPISericeObject().getTextForId(1).enqueue(new Callback<TextModel>() {
            @Override
            public void onResponse(Call<TextModel> call, Response<TextModel> response) {
                root.setAlpha(1);
                showPB(false);
                TextModel body = response.body();
                if (body != null) {
                    ((TextView)findViewById(R.id.textView25)).setText(body.getText());
                } else {
                    ((TextView)findViewById(R.id.textView25)).setText(getResources().getString(R.string.mode_desc));
                }
            }

            @Override
            public void onFailure(Call<TextModel> call, Throwable t) {
                root.setAlpha(1);
                showPB(false);
                ((TextView)findViewById(R.id.textView25)).setText(getResources().getString(R.string.mode_desc));
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btn_save:
                showPB(true);
                // Only posType is submitted; the spinner itself is not read again. The progress
                // indicator stays until the listener fires. The listener finishes the activity
                // before showing the toast, using this activity as the toast's context.
                AccountHelper.setCurrentMode(posType, this, new AccountHelper.OnGetModeListner() {

                    @Override public void onGetMode(Profile profile) {
                        showPB(false);
                        finish();
                        MapsActivity.resetSE();
                            Toast.makeText(ModeChooseActivity.this,"Режим изменен",Toast.LENGTH_SHORT).show();
                    }
                });


                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
