/*
 * Lets the user find executors in two ways: by phone number, or by filling in a service form and
 * getting back a list of matching profiles for a map screen. onCreate wires the views and starts
 * loadCat, which fetches service categories. Once they arrive, the services spinner drives
 * replaceView, which swaps the form in frame for a trucking, courier or master view. onClick reads
 * the current form through IService into a SearchDTO and sends it to one of two endpoints chosen
 * by AccountHelper.isQuickToken(); ProfileByPhoneResponse and SearchResponse handle the replies and
 * open ExecuterInfoActivity or MapsActivity. The services list, view_frame, rcv and posUsersType
 * are shared state: the spinner and load callbacks write them and the click handler reads them.
 */
package app.welvinor.com.welvinor24.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import app.welvinor.com.welvinor24.App;
import app.welvinor.com.welvinor24.Constant;
import app.welvinor.com.welvinor24.R;
import app.welvinor.com.welvinor24.net.APIService;
import app.welvinor.com.welvinor24.net.model.Profile;
import app.welvinor.com.welvinor24.net.model.SearchDTO;
import app.welvinor.com.welvinor24.net.model.Service;
import app.welvinor.com.welvinor24.net.model.SignupForm;
import app.welvinor.com.welvinor24.net.model.StatusDTO;
import app.welvinor.com.welvinor24.util.ViewUtil;
import app.welvinor.com.welvinor24.util.helper.AccountHelper;
import app.welvinor.com.welvinor24.util.helper.NetUtil;
import app.welvinor.com.welvinor24.view.view.service.CourierView;
import app.welvinor.com.welvinor24.view.view.service.IService;
import app.welvinor.com.welvinor24.view.view.service.MasterView;
import app.welvinor.com.welvinor24.view.view.service.RegionCityView;
import app.welvinor.com.welvinor24.view.view.service.TruckingView;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchActivity extends AppCompatActivity implements View.OnClickListener
{
    private Button          btn_search, btn_show;
    /**
     * linear_main holds the search form and linear_load the loading placeholder, switched by
     * setVisibleContext; frame hosts the current service form.
     */
    private LinearLayout    linear_main, linear_main2, linear_load, frame;
    private LinearLayout    linear_services, linear_cat_users, linear_popout;

    private MaskedEditText  et_phone;
    /**
     * root is the subtree that showPB disables while a search runs, and pb_load is the progress
     * indicator shown meanwhile.
     */
    private View            root;
    private View            pb_load;


    /**
     * The service form currently shown in frame, built by replaceView; it is cast to IService to
     * read the selected ids.
     */
    View
            view_frame = null;

    private Spinner         spinnerType_Service, spinnerType_Users;
    /**
     * Index chosen in spinnerType_Users: 0 maps to SearchDTO.Type.ALL, 1 to FREE and 2 to
     * FAVORITES.
     */
    private int             posUsersType = 0;
    /**
     * Categories from the server, in the same order as the services spinner entries; replaceView
     * indexes it by spinner position, so it is null until loadCat gets a body.
     */
    private List<Service>   services;
    /**
     * Region and city picker, created only when replaceView runs with city true; onClick reads its
     * switch and selections.
     */
    RegionCityView          rcv;

    /**
     * Locks or unlocks the screen around a search: true disables every view under root and shows
     * pb_load, false re-enables them and hides it. Each search callback calls it with false on
     * both success and failure.
     */
    void showPB(boolean show)
    {
        if(show)
        {
            ViewUtil.enableViews(root, false);
            pb_load.setVisibility(View.VISIBLE);
        }
        else
        {
            ViewUtil.enableViews(root, true);
            pb_load.setVisibility(View.GONE);
        }
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        frame = (LinearLayout) findViewById(R.id.frame);
        linear_services = (LinearLayout) findViewById(R.id.linear_services);
        linear_cat_users = (LinearLayout) findViewById(R.id.linear_cat_users);
        linear_popout = (LinearLayout) findViewById(R.id.linear_popout);
        spinnerType_Service = (Spinner) findViewById(R.id.spinnerType_Service);
        spinnerType_Users = (Spinner) findViewById(R.id.spinnerType_Users);
        pb_load = findViewById(R.id.pb_load);
        root = findViewById(R.id.root);

        // The third users entry is offered only to accounts without a quick token, so position 2
        // can be chosen only then.
        String[] users;
        if(!AccountHelper.isQuickToken())
            users = new String[]{"Все","Свободные", "Избранные"};
        else
            users = new String[]{"Все","Свободные"};

        ArrayAdapter<?> adapter=new ArrayAdapter<Object>(this, R.layout.spinner_layout, users);
        spinnerType_Users.setAdapter(adapter);
        spinnerType_Users.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                posUsersType = position;

                // Position 2 searches the account's favorites list, so the service form is hidden;
                // any other choice shows it.
                if (position != 2)
                    linear_services.setVisibility(View.VISIBLE);
                else
                    linear_services.setVisibility(View.GONE);


                // Both remaining choices rebuild the form for the chosen category; position 0 also
                // attaches the region and city picker, position 1 builds the form without it.
                if(position == 1)
                    replaceView(spinnerType_Service.getSelectedItemPosition(), false);
                else
                if(position == 0)
                    replaceView(spinnerType_Service.getSelectedItemPosition(), true);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });


        linear_main = (LinearLayout) findViewById(R.id.linear_main);
        linear_main2 = (LinearLayout) findViewById(R.id.linear_main2);
        linear_load = (LinearLayout) findViewById(R.id.linear_load);
        btn_search = (Button) findViewById(R.id.btn_search);
        btn_show = (Button) findViewById(R.id.btn_show);
        et_phone = (MaskedEditText) findViewById(R.id.et_phone);

        btn_search.setOnClickListener(this);
        btn_show.setOnClickListener(this);
        // The screen starts in the loading state with the form hidden; loadCat reveals the form
        // only once categories arrive.
        setVisibleContext(false);
        loadCat();

        // Touching the background hides the soft keyboard
        linear_main2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                // Returning true consumes the touch, so it is not passed on further.
                return true;
            }
        });


        // The screen begins unlocked; showPB(true) is used only while a search request is in
        // flight.
        showPB(false);
    }



    /**
     * Rebuilds the form for category index pos, so services must be loaded and pos within its
     * size. Indices 0, 1 and 2 build trucking, courier and master forms; any other index builds
     * the plain master form. With city true a fresh RegionCityView is added to the form with its
     * switch turned off but visible, and stored in rcv; with city false rcv is cleared. The form is
     * then set to select all options, its description hidden, and it replaces whatever frame held.
     */
    void replaceView(int pos, Boolean city)
    {
        Service ser = services.get(pos);
        switch (pos)
        {
            case 0:
                view_frame = new TruckingView(this, ser, false, true);
            break;
            case 1:
                view_frame = new CourierView(this, ser, false, true);
            break;
            case 2:
            default:
                view_frame = new MasterView(this, ser, true);
            break;
        }



        if(city)
        {
            rcv = new RegionCityView(this, true);
            rcv.setValueSwitcher(false);
            ((IService) view_frame).addView(rcv);

            rcv.setVisibleSwitcher(true);
        }
        else rcv = null;

        ((IService) view_frame).setALLCheck();

        if(view_frame != null)
        {
            ((IService) view_frame).hideDESC();
            frame.removeAllViews();
            frame.addView(view_frame);
        }
    }


    /**
     * true shows the form and hides the loading placeholder, false does the reverse, so exactly
     * one of the two is visible.
     */
    void setVisibleContext(boolean isVisible)
    {
        if(isVisible)
        {
            linear_main.setVisibility(View.VISIBLE);
            linear_load.setVisibility(View.GONE);
        }
        else
        {
            linear_main.setVisibility(View.GONE);
            linear_load.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Requests the service categories. The reply is processed only when NetUtil.checkCode returns
     * false. A null body then shows an error toast and the loading state stays. A list reveals the
     * form, fills spinnerType_Service with the category names in list order and builds the first
     * category's form. A network failure shows a toast and also leaves the loading state.
     */
    private void loadCat()
    {
        APIService server = App.getAPISericeObject();

        server.getServiceCategiries().enqueue(new Callback<List<Service>>() {
            @Override public void onResponse(Call<List<Service>> call, Response<List<Service>> response)
            {
                services = response.body();
                if(!NetUtil.checkCode(SearchActivity.this, response)) {
                    if (services == null) {
                        Toast.makeText(SearchActivity.this, "Возникла ошибка при зaгрузке категорий  ", Toast.LENGTH_SHORT).show();
                    } else {
                        setVisibleContext(true);
                        List<String> types = new ArrayList<String>();
                        for (Service e : services) {
                            String name = e.getName();
                            types.add(name);
                        }
                        final ArrayAdapter<?> adapter = new ArrayAdapter<String>(SearchActivity.this, R.layout.spinner_layout, types);

                        spinnerType_Service.setAdapter(adapter);
                        // Picking a category rebuilds the form at the same index, with the region
                        // and city picker attached.
                        spinnerType_Service.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                replaceView(position, true);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

                        // The first category's form is shown at once, built without the region
                        // picker.
                        replaceView(0, false);
                    }
                }
            }

            @Override public void onFailure(Call<List<Service>> call, Throwable t) {
                Toast.makeText(SearchActivity.this, "Возникла ошибка при зaгрузке категорий (интернет-соединение потеряно) ", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * The toolbar's up arrow closes the screen; the event is still passed to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }


    /**
     * Handles both buttons with a SearchDTO built fresh on each click. btn_show runs either the
     * favorites lookup or the service search; btn_search looks an executor up by phone. Each
     * branch that sends a request calls showPB(true) first.
     */
    @Override
    public void onClick(View v)
    {
        SearchDTO s = new SearchDTO();
        switch (v.getId())
        {
            case R.id.btn_show:
                // The type is set from posUsersType for every btn_show click, though the favorites
                // branch below does not send this DTO.
                if(posUsersType == 1)
                    s.setType(SearchDTO.Type.FREE);
                if(posUsersType == 0)
                    s.setType(SearchDTO.Type.ALL);
                if(posUsersType == 2)
                    s.setType(SearchDTO.Type.FAVORITES);


                //Если выбрали избранных, то другой поиск
                if(posUsersType == 2)
                {
                    showPB(true);
                    // The favorites lookup sends only the account response; none of the form
                    // fields go with it.
                    Call<List<Profile>> spdtoCall = App.getAPISericeObject().getLitsFavorites(AccountHelper.getAccountResponse());
                    spdtoCall.enqueue(new Callback<List<Profile>>() {
                        @Override
                        public void onResponse(Call<List<Profile>> call, Response<List<Profile>> response)
                        {
                            SearchActivity.this.showPB(false);
                            // The body is read only when NetUtil.checkCode returns false;
                            // otherwise the callback just unlocks the screen.
                            if(!NetUtil.checkCode(SearchActivity.this, response))
                            {
                                List<Profile> profiles = response.body();

                                if(profiles == null)
                                    Toast.makeText(SearchActivity.this, "Возникла ошибка при поиске", Toast.LENGTH_SHORT).show();
                                else
                                {
                                    // Profiles are copied into a LinkedList and passed to
                                    // MapsActivity as a Serializable with IsFavorite set; an empty
                                    // list shows a not-found toast instead of opening the map.
                                    LinkedList<Profile> list_profiles =  new LinkedList<>();
                                    if(profiles != null)
                                        for(Profile pr : profiles)
                                            list_profiles.add(pr);

                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable(Constant.SearchExecuter, list_profiles);
                                    bundle.putBoolean(Constant.IsFavorite, true);

                                    Intent intent = new Intent(SearchActivity.this, MapsActivity.class);
                                    intent.putExtras(bundle);

                                    if (list_profiles.size() == 0)
                                         Toast.makeText(SearchActivity.this, "Исполнители не найдены", Toast.LENGTH_SHORT).show();
                                    else
                                        startActivity(intent);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<List<Profile>> call, Throwable t) {
                            SearchActivity.this.showPB(false);
                            Toast.makeText(SearchActivity.this, "Возникла ошибка при поиске", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                else
                //Поиск по выбору услуги
                {
                    //Выбираем регион, если в нем нет города, то пустой объект
                    if(rcv != null && rcv.sw_popout.isChecked())
                    {
                        // With the switch on, the region id is sent and the city id only when a
                        // city is selected. If reading either id throws, the exception is caught
                        // and ignored and the search goes ahead with whatever was already set.
                        StatusDTO.City city = rcv.getCityByPos();
                        StatusDTO.Region reg = rcv.getRegionByPos();
                        try
                        {
                            s.setRegion((long)reg.getId());

                            if(city == null) {
                                s.setCity(null);
                            }
                            else {
                                s.setCity((long) city.getId());
                            }
                        }
                        catch (Exception e)
                        {

                        }
                    }
                    else
                    {
                        // With the switch off, region and city are both sent as null.
                        s.setRegion(null);
                        s.setCity(null);
                    }

                    // ok turns false only when setProfileTruck rejects the truck details, and then
                    // the request is blocked with a fill-in-all-fields toast.
                    boolean ok = true;

                    IService iService = (IService) view_frame;

                    // Every form type supplies the category id and the selected payment-form and
                    // service-type ids through IService.
                    Long serviceCategory =                                 iService.getSeriviceID();
                    List<Long> paymentForm =             iService.getIDS(IService.TypeSpinner.Pay);
                    List<Long> serviceType =             iService.getIDS(IService.TypeSpinner.Service);

                    s.setServiceCategory(serviceCategory);
                    s.setPaymentForm(paymentForm);
                    s.setServiceTypes(serviceType);

                    // The user token is added only for accounts without a quick token, the same
                    // test that picks the endpoint below.
                    if(!AccountHelper.isQuickToken())
                        s.setToken(AccountHelper.getToken());

                    if( view_frame instanceof  TruckingView)
                    {
                        TruckingView tv = (TruckingView)view_frame;


                        // Truck forms also send the selected vehicle types and the truck profile.
                        TruckingView.ProfileTruck truck = tv.getProfileTruck();
                        //vecicle
                        List<Long> vehicle_type = iService.getIDS(IService.TypeSpinner.Vecicle);

                        s.setVehicleTypes(vehicle_type);

                        ok = ok && s.setProfileTruck(truck);
                    }

                    if( view_frame instanceof  CourierView)
                    {
                        CourierView cv = (CourierView)view_frame;
                        // An empty maximum weight leaves the switch before showPB, so no request
                        // is sent, no toast appears and the screen stays unlocked.
                        String weight = cv.getMaxWeight();
                        if(weight.isEmpty())
                            break;

                        List<Long> vehicle = new ArrayList<>();
                        vehicle.add(cv.getVecicle());

                        // Vehicle types come from the form's vehicle spinner, and the weight
                        // string is parsed as an integer for the DTO.
                        s.setVehicleTypes(iService.getIDS(IService.TypeSpinner.Vecicle));
                        s.setMaxWeightCourier(Integer.parseInt(weight));
                    }

                    if(!ok)
                    {
                        Toast.makeText(this, "Заполните все поля!", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    // The DTO is handed to SearchResponse so the query can travel on to the map
                    // screen with the results.
                    showPB(true);

                    // Accounts without a quick token use search, quick-token accounts use
                    // searchPublic; both replies go to the same handler.
                    if(!AccountHelper.isQuickToken())
                        App.getAPISericeObject().search(s).enqueue(new SearchActivity.SearchResponse(s));
                    else
                        App.getAPISericeObject().searchPublic(s).enqueue(new SearchActivity.SearchResponse(s));
                }
            break;
            case R.id.btn_search:
                 // The masked field yields only the typed digits and +7 is prepended, so a valid
                 // entry has ten raw digits: 2 + 10 = 12 characters. Any other length stops with a
                 // toast before a request is made.
                 String phone = et_phone.getRawText();
                phone = "+7" + phone;
                if(phone.length() != 12)
                {
                    Toast.makeText(this, "Введите номер телефона!", Toast.LENGTH_SHORT).show();
                    break;
                }
                s.setPhoneNumber(phone);
                if(!AccountHelper.isQuickToken())
                    s.setToken(AccountHelper.getToken());

                showPB(true);
                // As in the service search, both the token and the endpoint depend on whether the
                // account uses a quick token.
                if(!AccountHelper.isQuickToken())
                    App.getAPISericeObject().searchProfileByPhone(s).enqueue(new SearchActivity.ProfileByPhoneResponse());
                else
                    App.getAPISericeObject().searchProfileByPhonePublic(s).enqueue(new SearchActivity.ProfileByPhoneResponse());
            break;
        }
    }


    /**
     * Callback for the phone lookup. It unlocks the screen, then opens ExecuterInfoActivity with
     * the profile under the key Profile. A null body, a profile with no service category, or a
     * role matching the EXECUTOR check shows a not-found toast instead.
     */
    class ProfileByPhoneResponse implements Callback<Profile>
    {
        @Override
        public void onResponse(Call<Profile> call, Response<Profile> response)
        {
            SearchActivity.this.showPB(false);

            Profile profile = response.body();
            if (response.body() == null ||  profile.getServiceCategory() == null
                    || profile.getRole() == SignupForm.Account.Type.EXECUTOR.name()) {
                Toast.makeText(SearchActivity.this, "Исполнитель не найден", Toast.LENGTH_SHORT).show();
            }
            else {
                Intent intent = new Intent(SearchActivity.this, ExecuterInfoActivity.class);
                intent.putExtra(Constant.Profile, profile);
                SearchActivity.this.startActivity(intent);
            }
        }

        @Override
        public void onFailure(Call<Profile> call, Throwable t) {
            SearchActivity.this.showPB(false);
            Toast.makeText(SearchActivity.this, "Возникла ошибка при поиске", Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Callback for the service search; it keeps the SearchDTO that produced the request so it can
     * be passed on with the results.
     */
    class SearchResponse implements Callback<LinkedList<Profile>>
    {
        SearchDTO searchDTO;

        public SearchResponse(SearchDTO searchDTO) {
            this.searchDTO = searchDTO;
        }

        @Override
        public void onResponse(Call<LinkedList<Profile>> call, Response<LinkedList<Profile>> response)
        {
            SearchActivity.this.showPB(false);
            if(!NetUtil.checkCode(SearchActivity.this, response))
            {
                LinkedList<Profile> profiles = response.body();

                if(profiles == null)
                    Toast.makeText(SearchActivity.this, "Возникла ошибка при поиске", Toast.LENGTH_SHORT).show();
                else
                {
                    LinkedList<Profile> list_profiles =  new LinkedList<>();
                    // At most 100 profiles are forwarded: with 150 returned, x reaches 100 after
                    // the hundredth add and the loop stops, dropping the other 50.
                    int x = 0;
                    if(profiles != null)
                        for(Profile pr : profiles) {
                            list_profiles.add(pr);
                            ++ x;
                            if(x == 100)break;
                        }

                    Bundle bundle = new Bundle();
                    bundle.putSerializable(Constant.SearchExecuter,  list_profiles);
                    // The original query is passed under Constant.SearchDTO next to the profile
                    // list.
                    bundle.putSerializable(Constant.SearchDTO,       searchDTO);

                    // The flags follow posUsersType as it stands when the reply arrives: position
                    // 1 adds IsFree, position 2 adds IsPoput.
                    if(posUsersType == 1)
                        bundle.putBoolean(Constant.IsFree, true);
                    if(posUsersType == 2)
                        bundle.putBoolean(Constant.IsPoput, true);

                    Intent intent = new Intent(SearchActivity.this, MapsActivity.class);
                    intent.putExtras(bundle);

                    // An empty result shows a not-found toast, and the map is not opened.
                    if (list_profiles.size() == 0)
                         Toast.makeText(SearchActivity.this, "Исполнители не найдены", Toast.LENGTH_SHORT).show();
                    else
                        startActivity(intent);
                }
            }
        }

        @Override
        public void onFailure(Call<LinkedList<Profile>> call, Throwable t) {
            SearchActivity.this.showPB(false);
            Toast.makeText(SearchActivity.this, "Возникла ошибка при поиске", Toast.LENGTH_SHORT).show();
        }
    }

}
