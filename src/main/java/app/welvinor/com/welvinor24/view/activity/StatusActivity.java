/*
 * Lets the user view and change their account status and the free weight and volume, then sends it
 * to the server. onCreate locks the screen, loads the current account and stores it through
 * AccountHelper, then loads the region list. Only after both arrive does updateStatus fill the
 * radio buttons, spinners, fields and time from the stored profile. The spinner listeners keep
 * posTypeRegion and posTypeCity as indexes into regions and the chosen region's cities, and date
 * holds the busy-until time in seconds. onClick writes the controls back into the profile's status
 * and posts it; on a reply with a body it saves the status and moves to MapsActivity.
 */
package app.welvinor.com.welvinor24.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.welvinor.com.welvinor24.App;
import app.welvinor.com.welvinor24.R;
import app.welvinor.com.welvinor24.net.JsonResponse;
import app.welvinor.com.welvinor24.net.model.AuthorizationResponse;
import app.welvinor.com.welvinor24.net.model.Profile;
import app.welvinor.com.welvinor24.net.model.StatusDTO;
import app.welvinor.com.welvinor24.util.HideKeyBoardUtil;
import app.welvinor.com.welvinor24.util.ViewUtil;
import app.welvinor.com.welvinor24.util.helper.AccountHelper;
import app.welvinor.com.welvinor24.util.helper.NetUtil;
import app.welvinor.com.welvinor24.view.dialog.TimePickerDialog;
import app.welvinor.com.welvinor24.view.view.multySpinner.KeyPairBoolData;
import app.welvinor.com.welvinor24.view.view.multySpinner.SingleSpinnerSearch;
import app.welvinor.com.welvinor24.view.view.multySpinner.SpinnerListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StatusActivity extends BaseActivity implements View.OnClickListener {

    private View root;
    private View linear_main;


    /**
     * Index of the chosen region in regions; it equals regions.size() when the profile's region id
     * is not in the list.
     */
    private int posTypeRegion;
    /**
     * Index of the chosen city among the current region's cities, or -1 when no city is chosen.
     */
    private int posTypeCity;


    private View pb_load;


    private TextView txt_time;

    private RadioButton rb_offline;
    private RadioButton rb_free;
    private RadioButton rb_busy;
    private RadioButton rb_truck;
    private EditText et_weight;

    private EditText et_amount;
    private Switch sw_busy;
    private SingleSpinnerSearch spinnerCities;
    private SingleSpinnerSearch spinnerRegions;

    /**
     * Spinner items built from regions and cities; each is replaced by the list its spinner hands
     * back on selection.
     */
    private List<KeyPairBoolData> regionsKeyPair = new ArrayList<>();
    private List<KeyPairBoolData> citiesKeyPair = new ArrayList<>();
    /**
     * Regions from the server, in server order; null until the regions request returns a body.
     */
    List<StatusDTO.Region> regions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_status);
        rb_offline = (RadioButton) findViewById(R.id.rb_offline);
        rb_free = (RadioButton) findViewById(R.id.rb_free);
        rb_busy = (RadioButton) findViewById(R.id.rb_busy);
        rb_truck = (RadioButton) findViewById(R.id.rb_truck);

        txt_time = (TextView) findViewById(R.id.txt_time);
        sw_busy = (Switch) findViewById(R.id.sw_busy);
        et_weight = (EditText) findViewById(R.id.et_weight);
        et_amount = (EditText) findViewById(R.id.et_amount);
        pb_load = findViewById(R.id.pb_load);
        root = findViewById(R.id.root);
        linear_main = findViewById(R.id.linear_main);
        spinnerCities = (SingleSpinnerSearch) findViewById(R.id.spinnerCities);
        spinnerRegions = (SingleSpinnerSearch) findViewById(R.id.spinnerRegions);


        // The form stays hidden until updateStatus has both the profile and the regions to fill
        // it.
        linear_main.setVisibility(View.GONE);

        Button btn_update = (Button) findViewById(R.id.btn_update);
        btn_update.setOnClickListener(this);

        HideKeyBoardUtil.setupUI(findViewById(R.id.root), this);

        // Disables every view under root until the regions response or a failure arrives.
        showPB(true);

        final AuthorizationResponse authResponse = AccountHelper.getAccountResponse();
        App.getAPISericeObject().getCurrentAccount(authResponse).enqueue(new Callback<Profile>() {
            @Override
            public void onResponse(Call<Profile> call, Response<Profile> response) {

                // When checkCode returns true, handling ends here and the regions request is never
                // made.
                if (NetUtil.checkCode(StatusActivity.this, response)) return;

                // A reply without a body keeps whatever profile AccountHelper already holds, and
                // updateStatus reads that one.
                if (response.body() != null) {
                    Profile profile = response.body();
                    AccountHelper.setProfile(profile);
                }

                //get regions ---------------------------------------------------------------------------------------------
                App.getAPISericeObject().getRegions().enqueue(new Callback<List<StatusDTO.Region>>() {
                    @Override
                    public void onResponse(Call<List<StatusDTO.Region>> call, Response<List<StatusDTO.Region>> response) {
                        if (NetUtil.checkCode(StatusActivity.this, response)) return;
                        showPB(false);

                        if (response.body() != null) {
                            // Regions are requested only after the profile is stored, so
                            // updateStatus sees both the new profile and the list.
                            regions = response.body();
                            updateStatus();
                        }
                    }

                    @Override
                    public void onFailure(Call<List<StatusDTO.Region>> call, Throwable t) {
                        showPB(false);
                        Toast.makeText(StatusActivity.this, "Возникла ошибка (интернет-соединение потеряно)", Toast.LENGTH_SHORT).show();
                    }
                });
                //get regions ---------------------------------------------------------------------------------------------
            }

            @Override
            public void onFailure(Call<Profile> call, Throwable t) {
                showPB(false);
                Toast.makeText(StatusActivity.this, "Возникла ошибка (интернет-соединение потеряно)", Toast.LENGTH_SHORT).show();
            }
        });

        txt_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog tpd = new TimePickerDialog(StatusActivity.this, new TimePickerDialog.OnTimeGet() {
                    @Override
                    public void onTimeGet(long time) {
                        // The picker reports seconds and setTime takes milliseconds. Example: 3600
                        // s becomes 3,600,000 ms, and setTime stores 3600 back in date.
                        setTime(time * 1000);
                    }
                });
                tpd.show();
            }
        });
    }

    /**
     * Rebuilds the city spinner for region and marks city as selected. The position is city's
     * index among the region's cities, matched by id; an id not found gives the list size, which
     * is then turned into -1. Example: cities with ids 5, 7 and 9 and a city id of 7 give
     * posTypeCity 1; id 4 gives 3 and then -1. With isBegin the spinner is cleared and no city is
     * preselected.
     */
    public void setCitiesSpinner(StatusDTO.Region region, StatusDTO.City city, boolean isBegin) {
        //get position of city by User account -------------------------------------------------------------------------------
        int i = 0;
        for (StatusDTO.City x : region.getCities()) {
            if (x.getId() == city.getId()) {
                break;
            } else {
                i++;
            }
        }
        posTypeCity = i;
        if (isBegin) {
            spinnerCities.updateClear();
            posTypeCity = -1;
        }
        //get position of city by User account -------------------------------------------------------------------------------

        List<String> list2 = getCitiesList(region);

        // Cleared so that items from a previously shown region do not stay in the list.
        citiesKeyPair.clear();
        if (posTypeCity >= list2.size()) {
            posTypeCity = -1;
            spinnerCities.updateClear();
        }
        //build spinner items, marking the selected city
        for (i = 0; i < list2.size(); i++) {
            KeyPairBoolData h = new KeyPairBoolData();
            // Item ids start at 1, while posTypeCity is 0-based.
            h.setId(i + 1);
            h.setName(list2.get(i));

            if (posTypeCity == i) {
                h.setSelected(true);
            } else {
                h.setSelected(false);
            }

            citiesKeyPair.add(h);
        }

        // The listener keeps the index of the last selected item, so posTypeCity stays unchanged
        // when nothing is selected.
        spinnerCities.setItems(citiesKeyPair, posTypeCity, new SpinnerListener() {
            @Override
            public void onItemsSelected(List<KeyPairBoolData> items) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).isSelected()) {
                        posTypeCity = i;
                    }
                }
                citiesKeyPair = items;
            }
        });
    }

    /**
     * Finds region's index in regions by id, builds the region spinner items in the same order as
     * regions, and wires two listeners. If the region is not in the list, posTypeRegion stays at
     * regions.size() and no item is marked.
     */
    public void setRegionSpinner(final StatusDTO.Region region) {
        //get position of region by User account -------------------------------------------------------------------------------
        int i = 0;
        for (StatusDTO.Region x : regions) {
            if (x.getId() == region.getId()) {
                break;
            } else {
                i++;
            }
        }
        posTypeRegion = i;
        //get position of region by User account -------------------------------------------------------------------------------

        List<String> list = getRegionsList();


        for (i = 0; i < list.size(); i++) {
            KeyPairBoolData h = new KeyPairBoolData();
            h.setId(i + 1);
            h.setName(list.get(i));

            if (posTypeRegion == i) {
                h.setSelected(true);
            } else {
                h.setSelected(false);
            }
            regionsKeyPair.add(h);
        }
        // Items are appended to regionsKeyPair, whose contents are kept between calls.
        spinnerRegions.setItems(regionsKeyPair, posTypeRegion, new SpinnerListener() {
            @Override
            public void onItemsSelected(List<KeyPairBoolData> items) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).isSelected()) {
                        posTypeRegion = i;
                    }
                }
                regionsKeyPair = items;
            }
        });

        // Picking a region rebuilds the city spinner with isBegin true. This clears the city and
        // sets posTypeCity to -1. The new region must have at least one city, because its first
        // city is read here.
        spinnerRegions.setOnItemSelect(new SingleSpinnerSearch.OnItemSelect() {
            @Override
            public void onItemSelect(List<KeyPairBoolData> items) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).isSelected()) {
                        posTypeRegion = i;
                    }
                }
                StatusDTO.Region newRegionSelected = regions.get(posTypeRegion);
                setCitiesSpinner(newRegionSelected, newRegionSelected.getCities().get(0), true);
            }
        });
    }

    /**
     * Names are in the same order as regions, so a spinner position maps straight to an index into
     * regions. The list is empty while regions is null.
     */
    public List<String> getRegionsList() {
        List<String> listRegions = new ArrayList<>();
        if (regions != null) {
            for (StatusDTO.Region e : regions) {
                listRegions.add(e.getName());
            }
        }
        return listRegions;
    }

    /**
     * Names of region's cities in order; an empty list is returned while regions is still null.
     */
    public List<String> getCitiesList(StatusDTO.Region region) {
        List<String> listCitys = new ArrayList<>();
        if (regions != null) {
            for (StatusDTO.City e : region.getCities()) {
                listCitys.add(e.getName());
            }
        }
        return listCitys;
    }

    /**
     * Fills the form from the stored profile's status. A profile without a region needs regions to
     * be loaded and non-empty.
     */
    private void updateStatus() {
        if (isDestroyed() || this == null) {
            return;
        }

        Profile profile = AccountHelper.getProfile();

        final StatusDTO status = profile.getStatus();
        StatusDTO.Region region = status.getRegion();
        StatusDTO.City city = status.getCity();
        // isBegin becomes true only when the city is missing, so a defaulted first city is not
        // shown as chosen.
        boolean isBegin = false;

        if (region == null) {
            //if account region is empty - set first
            region = regions.get(0);
        }
        if (city == null) {
            //if account city is empty - set first
            city = region.getCities().get(0);
            isBegin = true;
        }

        setRegionSpinner(region);
        setCitiesSpinner(region, city, isBegin);

        linear_main.setVisibility(View.VISIBLE);

        // Only BUSY keeps willBeFree; each of the other three types resets it to 0 on the status
        // object.
        switch (status.getType()) {
            case OFFLINE:
                rb_offline.setChecked(true);
                status.setWillBeFree(0);
                break;
            case FREE:
                rb_free.setChecked(true);
                status.setWillBeFree(0);
                break;
            case BUSY:
                rb_busy.setChecked(true);
                break;
            case ASSOCIATED:
                status.setWillBeFree(0);
                rb_truck.setChecked(true);
                break;
        }

        //show count of weight amount
        if (status.getFreeVolume() != null) {
            et_amount.setText(status.getFreeVolume() + "");
        }
        if (status.getFreeWight() != null) {
            et_weight.setText(status.getFreeWight() + "");
        }

        // A positive willBeFree is treated as seconds: setTime shows it after conversion to
        // milliseconds, and it stays in date so that an unchanged resend keeps it. Zero or a
        // negative value is stored as 0, and the switch is left as it is.
        long currentDate = status.getWillBeFree();
        Date getedTime = new Date(currentDate);

        if (currentDate <= 0 && currentDate <= getedTime.getTime()) {
            status.setWillBeFree(0);
        } else {
            //show switcher
            sw_busy.setChecked(true);
            setTime(getedTime.getTime() * 1000);
            date = currentDate;
        }
    }

    /**
     * Busy-until time in seconds, 0 when no time is set. onClick rejects BUSY with the switch on
     * while this is 0.
     */
    long date = 0;

    /**
     * Takes milliseconds, stores seconds in date, and shows HH:mm in the device's default zone.
     * Example: 5,400,000 ms stores 5400 and shows 01:30 when the default zone is UTC.
     */
    void setTime(long date) {
        this.date = date / 1000;

        TimeZone tz = TimeZone.getDefault();
        SimpleDateFormat destFormat = new SimpleDateFormat("HH:mm");
        destFormat.setTimeZone(tz);
        String result = destFormat.format(date);
        txt_time.setText(result);
    }

    /**
     * Passes the opposite flag to ViewUtil.enableViews for root while showing or hiding pb_load,
     * so the form and the progress bar switch together.
     */
    void showPB(boolean show) {
        if (show == true) {
            ViewUtil.enableViews(root, false);
            pb_load.setVisibility(View.VISIBLE);
        } else {
            ViewUtil.enableViews(root, true);
            pb_load.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // On every resume, a mode other than 1 sends the user to MapsActivity and closes this
        // screen.
        if (AccountHelper.getCurrentMode() != 1) {
            Intent intent = new Intent(StatusActivity.this, MapsActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {

        // OFFLINE is the fallback when no radio button is checked. Later checks override earlier
        // ones.
        StatusDTO.Type type = StatusDTO.Type.OFFLINE;
        boolean offline = rb_offline.isChecked();
        boolean free = rb_free.isChecked();
        boolean busy = rb_busy.isChecked();
        boolean truck = rb_truck.isChecked();

        final Profile profile = AccountHelper.getProfile();
        final StatusDTO status = profile.getStatus();


        //check what type was selected

        if (offline) {
            type = StatusDTO.Type.OFFLINE;
        }
        if (free) {
            type = StatusDTO.Type.FREE;
        }
        // Cleared before the BUSY check, so only a busy status with the switch on carries a time.
        status.setWillBeFree(0);
        if (busy) {
            type = StatusDTO.Type.BUSY;
            if (sw_busy.isChecked()) {
                if (date == 0) {
                    Toast.makeText(this, "Вы должны указать дату", Toast.LENGTH_SHORT).show();
                    return;
                }
                status.setWillBeFree(date);
            } else {
                status.setWillBeFree(0);
            }
        }



        if (truck) {
            //read Data

            type = StatusDTO.Type.ASSOCIATED;
            // Region and city come from the spinner positions. A city position of -1 sends no
            // city; a saved region missing from regions leaves no region chosen.
            if (posTypeRegion >= regions.size()) {
                Toast.makeText(this, "Все поля должны быть заполнены", Toast.LENGTH_SHORT).show();
                return;
            }
            StatusDTO.Region region = regions.get(posTypeRegion);
            if (posTypeCity >= 0) {
                StatusDTO.City city = region.getCities().get(posTypeCity);
                status.setCity(city);
            } else {
                status.setCity(null);
            }
            status.setRegion(region);

            // Both fields must be non-empty before they are parsed with Double.parseDouble into
            // the free weight and volume.
            String strWeight = et_weight.getText().toString();
            String strAmount = et_amount.getText().toString();

            if (strWeight.isEmpty()) {
                Toast.makeText(this, "Все поля должны быть заполнены", Toast.LENGTH_SHORT).show();
                return;
            }
            if (strAmount.isEmpty()) {
                Toast.makeText(this, "Все поля должны быть заполнены", Toast.LENGTH_SHORT).show();
                return;
            }
            Double weight = Double.parseDouble(strWeight);
            Double amount = Double.parseDouble(strAmount);

            status.setFreeWight(weight);
            status.setFreeVolume(amount);
        }

        status.setType(type);

        showPB(true);

        // The current token is attached to the status just before it is sent.
        status.setToken(AccountHelper.getToken());
        App.getAPISericeObject().sendStatus(status).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                // The progress bar is hidden first, so the form is usable again whatever checkCode
                // decides.
                showPB(false);
                if (NetUtil.checkCode(StatusActivity.this, response)) return;
                JsonResponse jsonResponse = response.body();

                // A reply without a body shows the response message and leaves the screen open. A
                // reply with a body counts as success: the status is saved into the profile, and
                // MapsActivity is opened.
                if (jsonResponse == null) {
                    Toast.makeText(StatusActivity.this, response.message(), Toast.LENGTH_SHORT).show();
                } else {
                    StatusActivity.this.finish();
                    profile.setStatus(status);
                    AccountHelper.setProfile(profile);
                    Toast.makeText(StatusActivity.this, "Сохранено", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(StatusActivity.this, MapsActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                showPB(false);
                Toast.makeText(StatusActivity.this, "Возникла ошибка ", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
