/*
 * Edits the executer's profile: the name plus the fields of a service-specific sub-view chosen by
 * category. onCreate shows a loading layout and calls loadCat. Its callback fills the category
 * spinner from the server list, reveals the main layout and builds the sub-view for the profile's
 * saved category through replaceView. The save button reads the current sub-view through IService,
 * copies its values onto the profile from AccountHelper, validates, and sends updateProfile. On
 * success it stores the profile, closes this screen and opens MapsActivity.
 */
package app.welvinor.com.welvinor24.view.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import app.welvinor.com.welvinor24.App;
import app.welvinor.com.welvinor24.R;
import app.welvinor.com.welvinor24.net.APIService;
import app.welvinor.com.welvinor24.net.JsonResponse;
import app.welvinor.com.welvinor24.net.model.Profile;
import app.welvinor.com.welvinor24.net.model.Service;
import app.welvinor.com.welvinor24.util.ViewUtil;
import app.welvinor.com.welvinor24.util.helper.AccountHelper;
import app.welvinor.com.welvinor24.util.helper.NetUtil;
import app.welvinor.com.welvinor24.view.view.service.CourierView;
import app.welvinor.com.welvinor24.view.view.service.IService;
import app.welvinor.com.welvinor24.view.view.service.MasterView;
import app.welvinor.com.welvinor24.view.view.service.TruckingView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileExecuterActivity extends AppCompatActivity implements View.OnClickListener {

    private  LinearLayout frame;
    private Spinner spinnerType_Service;
    private View btn_save, pb_load;
    private EditText et_name;
    private View root;
    private LinearLayout linear_main,linear_load,linear2;
    /**
     * Categories from the server in spinner order. The loadCat response replaces the whole list,
     * and replaceView indexes it by spinner position.
     */
    List<Service> services = new ArrayList<>();

    /**
     * Passes false to ViewUtil.enableViews for root and shows pb_load during the save request;
     * show false reverses both.
     */
    void showPB(boolean show) {
        if (show) {
            ViewUtil.enableViews(root, false);
            pb_load.setVisibility(View.VISIBLE);
        } else {
            ViewUtil.enableViews(root, true);
            pb_load.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_executer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        frame = (LinearLayout) findViewById(R.id.frame);
        spinnerType_Service = (Spinner) findViewById(R.id.spinnerType_Service);

        btn_save = findViewById(R.id.btn_save);
        pb_load  = findViewById(R.id.pb_load);
        root = findViewById(R.id.root);
        et_name = (EditText) findViewById(R.id.et_name);

        linear_main = (LinearLayout)findViewById(R.id.linear_main);
        linear_load = (LinearLayout)findViewById(R.id.linear_load);
        linear2 = (LinearLayout)findViewById(R.id.linear2);

        btn_save.setOnClickListener(this);

        loadCat();

        // The main content stays hidden behind linear_load until loadCat receives a list; after a
        // failed call or a null list it is not revealed.
        setVisibleContext(false);


            // Prefills the name field from the stored profile.
            et_name.setText(AccountHelper.getProfile().getName());


        // Touches on linear2 hide the soft keyboard if some view has focus. Returning true
        // consumes the touch so it goes no further.
        linear2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }

                return true;
            }
        });

        showPB(false);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // only the executer mode may stay on this screen
        if ( AccountHelper.getCurrentMode() != 1)
        {
            Intent intent = new Intent(this, MapsActivity.class);
            startActivity(intent);
            finish();
        }

    }







    /**
     * Returns false at the first permission not granted. Below API 23 (Build.VERSION_CODES.M), or
     * when context or permissions is null, nothing is checked and it returns true. An empty
     * permissions array also returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Shows exactly one of linear_main and linear_load and hides the other.
     */
    void setVisibleContext(boolean visible)
    {
        if ( visible )
        {
            linear_main.setVisibility(View.VISIBLE);
            linear_load.setVisibility(View.GONE);
        } else
        {
            linear_main.setVisibility(View.GONE);
            linear_load.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Current service sub-view. It is null until replaceView builds one, and onClick reads it as
     * an IService.
     */
    View view_frame = null;
    /**
     * Builds the sub-view for spinner position pos: 0 trucking, 1 courier, 2 master, each given
     * its Service entry and the stored profile. pos must be a valid index into services, since get
     * runs before the switch. For a position above 2 the switch assigns nothing, so the previous
     * sub-view, if any, is put back into the frame.
     */
    void replaceView(int pos) {


        Service service =  services.get(pos);

        Profile profile = AccountHelper.getProfile();
        switch (pos)
        {
            case 0:
                view_frame = new TruckingView(this, service, true, profile);
                break;
            case 1:
                view_frame = new CourierView(this, service, true, profile);
                break;
            case 2:
                view_frame = new MasterView(this, service, profile);
                break;
        }

        if (view_frame!=null) {
            // Clearing the frame first means it holds a single sub-view at a time.
            frame.removeAllViews();
            frame.addView(view_frame);
        }
    }

    private void loadCat()
    {
        final APIService server = App.getAPISericeObject();
        server.getServiceCategiries().enqueue(new Callback<List<Service>>() {
            @Override
            public void onResponse(Call<List<Service>> call, Response<List<Service>> response) {
                // services is overwritten before the response code is checked, so a rejected
                // response still replaces the list.
                services = response.body();
                // When NetUtil.checkCode returns true, this callback does nothing further and the
                // loading layout stays.
                if (NetUtil.checkCode(ProfileExecuterActivity.this, response)) {

                } else {
                    if (services == null) {
                        Toast.makeText(ProfileExecuterActivity.this, "Возникла ошибка при зaгрузке категорий  ", Toast.LENGTH_SHORT).show();
                    } else {
                        // Spinner labels are the category names in list order, so a spinner
                        // position and a services index refer to the same category.
                        List<String> types = new ArrayList<>();
                        for (Service service : services) {
                            types.add(service.getName());
                        }

                        setVisibleContext(true);
                        ArrayAdapter<?> adapter = new ArrayAdapter<String>(ProfileExecuterActivity.this, R.layout.spinner_layout, types);
                        spinnerType_Service.setAdapter(adapter);


                        spinnerType_Service.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view,
                                                       int position, long id) {
                                // the first selection comes from setSelection below and is skipped
                                if (first)
                                    first = !first;
                                else
                                    replaceView(position);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

                        // The saved category id is treated as a one-based position and defaults to
                        // 1 when absent. For example, id 2 gives index 1, a CourierView.
                        // replaceView runs before setSelection, and the listener skips its first
                        // callback, so the view is built once.
                        Long categoryId =  AccountHelper.getProfile().getServiceCategory();
                        int cat = 1;
                        if ( categoryId!=null )
                            cat = categoryId.intValue();
                        replaceView(cat-1);
                        spinnerType_Service.setSelection(cat - 1);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Service>> call, Throwable t) {
                // Only shows a toast; the loading layout stays visible.
                Toast.makeText(ProfileExecuterActivity.this, "Возникла ошибка при зaгрузке категорий (интернет-соединение потеряно) ", Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void onClick(View v) {

        APIService server;

        switch (v.getId()) {
            case R.id.btn_save:

                final String name = et_name.getText().toString();
                boolean fulledFields = true;
                final Profile profile;

                // The cast requires the current sub-view to implement IService. The common values
                // (category id, payment and service-type ids, description) are read before any
                // type-specific branch.
                IService iService = ((IService) view_frame);
                Long serviceCategory =iService.getSeriviceID();
                List<Long> paymentForm = iService.getIDS(IService.TypeSpinner.Pay);
                String description = iService.getDesc();
                List<Long> serviceType = iService.getIDS(IService.TypeSpinner.Service);

                // The fields are written onto the object returned by AccountHelper.getProfile
                // before validation runs; the token also comes from AccountHelper.
                profile = AccountHelper.getProfile();

                profile.setName(name);
                profile.setServiceCategory(serviceCategory);
                profile.setPaymentForms(paymentForm);
                profile.setDescription(description);
                profile.setServiceTypes(serviceType);
                profile.setToken(AccountHelper.getToken());
                        // Trucking: the single selected vehicle id becomes a one-element list, and
                        // the return value of setProfileTruck decides whether the form counts as
                        // complete.
                        if (view_frame instanceof TruckingView) {

                            TruckingView tv = ((TruckingView) view_frame);
                            TruckingView.ProfileTruck profileTruck = tv.getProfileTruck();
                            List<Long> vehicle = new ArrayList<Long>(); vehicle.add(tv.getVecicle());
                            profile.setVehicleTypes(vehicle);
                            fulledFields = profile.setProfileTruck(profileTruck);
                        }
                        if (view_frame instanceof CourierView) {
                            CourierView cv = ((CourierView) view_frame);
                            String max_weight = cv.getMaxWeight();
                            // An empty weight ends the switch with a message and no request. A
                            // comma counts as the decimal point; other text fails the check below.
                            if (max_weight.isEmpty()) {
                                Toast.makeText(this, "Вы должны заполнить все поля!", Toast.LENGTH_SHORT).show();
                                break;
                            }
                            List<Long> vehicle = new ArrayList<Long>(); vehicle.add(cv.getVecicle());
                            profile.setVehicleTypes(vehicle);
                            // For example, "2,5" is stored as 2.5. A NumberFormatException marks
                            // the form incomplete rather than ending the method.
                            try {
                                profile.setMaxWeightCourier(Double.parseDouble(max_weight.replace(',', '.')));
                            } catch (NumberFormatException e) {
                                fulledFields = false;
                            }
                        }

                // MasterView adds no checks of its own. For every view, a blank name or an
                // incomplete form stops here with a toast before any request.
                if (!fulledFields || name.isEmpty()) {
                    Toast.makeText(this, "Вы должны заполнить все поля!", Toast.LENGTH_SHORT).show();
                    break;
                }

                    showPB(true);
                    server = App.getAPISericeObject();
                    server.updateProfile(profile).enqueue(new Callback<JsonResponse>() {
                        @Override
                        public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                            showPB(false);

                            // Any non-null body is treated as saved, with no status check. A null
                            // body shows the HTTP status message from response.message().
                            JsonResponse result = response.body();
                            if (result == null) {
                                Toast.makeText(ProfileExecuterActivity.this,response.message(),Toast.LENGTH_SHORT).show();
                            } else {

                                // The stored profile is replaced only after the server answers
                                // with a body, and MapsActivity is started as this screen closes.
                                finish();
                                AccountHelper.setProfile(profile);
                                Toast.makeText(ProfileExecuterActivity.this, "Сохранено", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(ProfileExecuterActivity.this, MapsActivity.class);
                                startActivity(intent);
                            }

                        }

                        @Override
                        public void onFailure(Call<JsonResponse> call, Throwable t) {
                            showPB(false);
                            Toast.makeText(ProfileExecuterActivity.this, "Возникла ошибка ", Toast.LENGTH_SHORT).show();
                        }
                    });

                break;
        }
    }

    /**
     * Starts true so the first selection callback, the one caused by setSelection in loadCat, is
     * ignored; every later selection rebuilds the sub-view.
     */
    boolean first = true;
}
