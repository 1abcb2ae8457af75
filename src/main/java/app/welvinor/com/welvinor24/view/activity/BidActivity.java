/*
 * Lets the user create, edit or delete an order through a form chosen by service category.
 * onCreate wires the buttons and starts an asynchronous category load; the load response fills the
 * spinner, and each selection rebuilds the category form through replaceView with a region/city
 * picker inside it. Save copies the form's values into an OrderDTO, reusing the order passed in
 * when editing. It then sends a create or update request, or hands the order to MapsActivity when
 * coordinates are still to be picked. While a request runs, showPB disables the whole screen.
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import app.welvinor.com.welvinor24.App;
import app.welvinor.com.welvinor24.Constant;
import app.welvinor.com.welvinor24.R;
import app.welvinor.com.welvinor24.net.APIService;
import app.welvinor.com.welvinor24.net.JsonResponse;
import app.welvinor.com.welvinor24.net.model.OrderDTO;
import app.welvinor.com.welvinor24.net.model.Service;
import app.welvinor.com.welvinor24.net.model.StatusDTO;
import app.welvinor.com.welvinor24.util.ViewUtil;
import app.welvinor.com.welvinor24.util.helper.AccountHelper;
import app.welvinor.com.welvinor24.util.helper.NetUtil;
import app.welvinor.com.welvinor24.view.view.service.CourierView;
import app.welvinor.com.welvinor24.view.view.service.IService;
import app.welvinor.com.welvinor24.view.view.service.IService.TypeSpinner;
import app.welvinor.com.welvinor24.view.view.service.MasterView;
import app.welvinor.com.welvinor24.view.view.service.RegionCityView;
import app.welvinor.com.welvinor24.view.view.service.TruckingView;
import app.welvinor.com.welvinor24.view.view.service.TruckingView.ProfileTruck;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles clicks for all four buttons in onClick; onCreate registers this activity as their
 * listener.
 */
public class BidActivity extends AppCompatActivity implements View.OnClickListener {

    private Spinner spinnerType_Service;
    /**
     * Replaced wholesale by the server's category list, so an index here equals a spinner position
     * and a replaceView argument.
     */
    List<Service> services = new ArrayList<Service>();
    /**
     * The form currently shown in frame; onClick casts it to IService and, for the vehicle fields,
     * to TruckingView or CourierView.
     */
    View view_frame = null;
    RegionCityView rcv = null;
    /**
     * Last position reported by the spinner listener; the reset button rebuilds the form for it.
     */
    int currentPos = 0;
    private View btn_save;
    private View btn_reset;
    private View btn_coordinat;
    private LinearLayout frame;
    /**
     * Non-null only when the intent carries an order, which puts the screen in edit mode: remove
     * button shown, forms prefilled, update instead of create.
     */
    private OrderDTO mOrder;
    /**
     * Optional position from the intent; when absent, the order's latitude and longitude are left
     * as they were.
     */
    LatLang locationNow;
    private View pb_load;

    private LinearLayout linear_main;
    private LinearLayout linear_load;
    private LinearLayout linear_main2;
    private View root;
    private View btn_remove;


     /**
      * Blocks all input under root while the progress indicator shows, so a second tap cannot
      * start a duplicate request.
      */
     void showPB(boolean show){
        if(show) {
            ViewUtil.enableViews(root,false);
            pb_load.setVisibility(View.VISIBLE);
        }
        else {
            ViewUtil.enableViews(root,true);
            pb_load.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bid);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        pb_load=findViewById(R.id.pb_load);
        root=findViewById(R.id.root);
        // Starts with the screen enabled and the indicator hidden, whatever the layout's defaults
        // are.
        showPB(false);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        frame= (LinearLayout) findViewById(R.id.frame);
        spinnerType_Service= (Spinner) findViewById(R.id.spinnerType_Service);

        btn_save=findViewById(R.id.btn_save);
        btn_reset=findViewById(R.id.btn_reset);
        btn_remove=findViewById(R.id.btn_remove);
        btn_coordinat=findViewById(R.id.btn_coordinat);

        btn_remove.setVisibility(View.GONE);

        btn_reset.setOnClickListener(this);
        btn_save.setOnClickListener(this);
        btn_remove.setOnClickListener(this);
        btn_coordinat.setOnClickListener(this);
        linear_main= (LinearLayout) findViewById(R.id.linear_main);
        linear_load= (LinearLayout) findViewById(R.id.linear_load);
        linear_main2= (LinearLayout) findViewById(R.id.linear_main2);

        // Only enqueues the request. Retrofit on Android delivers the response on the main thread
        // after onCreate returns, so mOrder read below is already set when the callback uses it.
        loadCat();

        // Shows the loading panel instead of the form until categories arrive; it stays visible if
        // loading fails.
        setVisibleContext(false);

        final Intent intent = getIntent();
        if(intent.hasExtra(Constant.LatLang)){
            locationNow= (LatLang) intent.getSerializableExtra(Constant.LatLang);
        }

        if(intent.hasExtra(Constant.Order)){
            mOrder= (OrderDTO) intent.getSerializableExtra(Constant.Order);
            btn_remove.setVisibility(View.VISIBLE);
            getSupportActionBar().setTitle("Редактировать заявку");
        }

        // Returns true, so every touch on this container is consumed after the keyboard is hidden.
        linear_main2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hide the soft keyboard when tapping outside of an input
                if (getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(getCurrentFocus()
                            .getWindowToken(), 0);
                return true;
            }
        });
    }

    /**
     * Spinner positions map to fixed views: 0 is trucking, 1 is courier and 2 is master; any
     * other category gets the plain master form.
     */
    void replaceView(int pos){
        // Each call creates a fresh form, so values typed into the previous one are lost. When
        // editing, the new form is filled from mOrder.
        Service ser = services.get(pos);
        switch (pos){
            case 0:
                view_frame=new TruckingView(this,ser,false,mOrder,true);
                break;
            case 1:
                view_frame=new CourierView(this,ser,false,mOrder,true);
                break;
            case 2:
            default:
                view_frame=new MasterView(this,ser,mOrder,true);
                break;
        }
        // Clears the old form before the new one is added, so frame holds at most one form.
        if(view_frame!=null) {
            frame.removeAllViews();
            if(mOrder!=null){
                rcv = new RegionCityView(this,mOrder,false);
                // The region/city switch starts on only when the edited order already has a
                // region; new orders start with it off.
                if(mOrder.getRegion()==null) rcv.setValueSwitcher(false);
                else rcv.setValueSwitcher(true);
            }
            else  {
                rcv = new RegionCityView(this,false);
                rcv.setValueSwitcher(false);
            }
            ((IService) view_frame).addView(rcv);
            rcv.setVisibleSwitcher(true);
            frame.addView(view_frame);
        }
    }

    private void loadCat()
    {
        APIService server = App.getAPISericeObject();

        server.getServiceCategiries()
                .enqueue(new Callback<List<Service>>() {
                    @Override
                    public void onResponse(Call<List<Service>> call, Response<List<Service>> response) {
                        // The body is stored before the code check, so services may be replaced by
                        // null on a failed response.
                        services = response.body();
                        if(NetUtil.checkCode(BidActivity.this,response)) return;

                        // A null body leaves the loading panel up and the spinner empty, so no
                        // form is ever built.
                        if (services == null) {
                            Toast.makeText(BidActivity.this, "Возникла ошибка при зaгрузке категорий  ", Toast.LENGTH_SHORT).show();
                        } else {
                            setVisibleContext(true);
                            // Spinner entries are category names in server order, keeping a
                            // spinner position equal to an index into services.
                            List<String> types = new ArrayList<String>();
                            for (Service service : services) {
                                types.add(service.getName());
                            }

                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(BidActivity.this, R.layout.spinner_layout, types);
                            spinnerType_Service.setAdapter(adapter);
                            spinnerType_Service.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                    replaceView(position);
                                    currentPos = position;
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                            // The order's category value is used as a 1-based position. For
                            // example, category 3 becomes position 2 and so a MasterView; with no
                            // order or no category, position 0 (trucking) is used.
                            int pos = 1;
                            if(mOrder!=null) {
                                Long cat = mOrder.getServiceCategory();
                                if(cat!=null) pos = cat.intValue();
                            }

                            // Builds the form directly as well as selecting it, so a form exists
                            // even before the spinner listener reports a selection.
                            replaceView(pos-1);
                            spinnerType_Service.setSelection(pos - 1);
                        }
                    }
                    @Override
                    public void onFailure(Call<List<Service>> call, Throwable t) {
                        // Network failure only shows a message; the loading panel stays and no
                        // retry is made.
                        Toast.makeText(BidActivity.this, "Возникла ошибка при зaгрузке категорий (интернет-соединение потеряно) ", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    void setVisibleContext(boolean visible){
        if(visible){
            linear_main.setVisibility(View.VISIBLE);
            linear_load.setVisibility(View.GONE);

        }
        else{
            linear_main.setVisibility(View.GONE);
            linear_load.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen, returning to whatever started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        boolean isCoord=false;
        switch (v.getId()){
            // No break: the coordinates button falls through into the save path with isCoord set,
            // so both collect and check the same fields.
            case R.id.btn_coordinat:
                isCoord=true;
            case R.id.btn_save:
                MapsActivity.resetSE();
                boolean isAll=true;
                // Every form class shown in replaceView implements IService; the shared fields are
                // read through it.
                IService iService = (IService) view_frame;
                Long serviceCategory = iService.getSeriviceID();
                List<Long> paymentForm = iService.getIDS(TypeSpinner.Pay);
                String description = iService.getDesc();
                List<Long> serviceType = iService.getIDS(TypeSpinner.Service);

                OrderDTO order=new OrderDTO();

                // When editing, the passed-in order itself is changed, even if validation then
                // fails. A later reset rebuilds the form from these changed values.
                if(mOrder!=null)order=mOrder;

                order.setToken(AccountHelper.getToken());
                order.setServiceCategory(serviceCategory);
                order.setPaymentForms(paymentForm);
                order.setServiceType(serviceType);
                order.setDescription(description);

                if(locationNow!=null){
                    // Coordinates are stored as text by string concatenation, for example 55.75
                    // becomes "55.75".
                    order.setLatitude(""+locationNow.latitude);
                    order.setLongitude(""+locationNow.longitude);
                }

                if(view_frame instanceof TruckingView) {
                    TruckingView tv = (TruckingView) view_frame;

                    ProfileTruck profile = tv.getProfileTruck();
                    List<Long> vehicle = tv.getIDS(TypeSpinner.Vecicle);
                    List<Long> loads = tv.getIDS(TypeSpinner.Load);

                    order.setVehicleType(vehicle);
                    order.setLoadingTypes(loads);
                    // The truck profile decides completeness here; a false result blocks sending
                    // below.
                    isAll=order.setProfileTruck(profile);
                }

                if(view_frame instanceof CourierView) {
                    CourierView cv = (CourierView) view_frame;
                    List<Long> vehicle = cv.getIDS(TypeSpinner.Vecicle);

                    String max_weight = cv.getMaxWeight();

                    // An empty max weight leaves the switch at once, so nothing is sent and no
                    // message is shown. A comma counts as the decimal point; other text fails
                    // the check below.
                    if(max_weight.isEmpty())break;
                    order.setVehicleType(vehicle);
                    try {
                        // For example "2,5" becomes "2.5" and parses to 2.5.
                        order.setMaxWeightCourier( Double.parseDouble(max_weight.replace(',', '.')) );
                    } catch (NumberFormatException e) {
                        isAll=false;
                    }

                }

                // With the switch off, region and city are cleared, so saving an edited order with
                // the switch off removes its region and city.
                if(iService.isSwitchChechedForRC()) {
                    StatusDTO.City city = iService.getCityByPos();
                    StatusDTO.Region region = iService.getRegionByPos();
                    order.setRegion(region);
                    order.setCity(city);
                }
                else {
                    order.setRegion(null);
                    order.setCity(null);
                }

                // Only the truck profile and courier weight checks can set isAll to false; other
                // fields are sent as the form returns them.
                if(!isAll)
                    Toast.makeText(this,"Вы должны заполнить все поля!",Toast.LENGTH_SHORT).show();
                else {
                    showPB(true);

                    // The coordinates path sends nothing itself; MapsActivity receives the order
                    // and the isUpdate flag instead.
                    if(isCoord)
                    {
                        boolean isUpdate=false;
                        if(mOrder!=null)isUpdate=true;
                        getCoordinat(order,isUpdate);
                    }
                    else
                        if (mOrder != null) updateOrder(order);
                        else createOrder(order);
                }
                break;
            case R.id.btn_reset:
                // Rebuilds the current category's form, discarding typed values; when editing, it
                // refills from mOrder.
                if(view_frame!=null) this.replaceView(currentPos);
                break;
            case R.id.btn_remove:
                // mOrder is non-null here because the remove button is visible only in edit mode.
                showPB(true);
                mOrder.setToken(AccountHelper.getToken());
                APIService server = App.getAPISericeObject();
                // The order is addressed by its id as text, together with the stored account data.
                server.removeOrder(mOrder.getId()+"",AccountHelper.getAccountResponse())
                .enqueue(new Callback<JsonResponse>() {
                        @Override
                        public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                            if(NetUtil.checkCode(BidActivity.this,response)) return;
                            showPB(false);
                            if(response.body()==null) {
                                Toast.makeText(BidActivity.this, "Возникла ошибка!", Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                // After a successful delete the map screen is opened; this screen
                                // is not finished.
                                Intent intent = new Intent(BidActivity.this, MapsActivity.class);
                                startActivity(intent);
                            }
                        }
                        @Override
                        public void onFailure(Call<JsonResponse> call, Throwable t) {
                            showPB(false);
                            Toast.makeText(BidActivity.this, "Возникла ошибка!", Toast.LENGTH_SHORT).show();
                        }

                    });
                break;
        }

    }

    /**
     * Called only in edit mode, so order is mOrder and its id names the server record to replace.
     */
    private void updateOrder(final OrderDTO order){
        AccountHelper.getProfile();
        APIService server = App.getAPISericeObject();
        server.updateOrder(order.getId()+"",order)
                .enqueue(new Callback<JsonResponse>() {
                    @Override
                    public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                        // Re-enables the screen before the code check, so it is usable again
                        // whatever the response.
                        showPB(false);
                        if(NetUtil.checkCode(BidActivity.this,response)) return;
                        if(response.body()==null) {
                            Toast.makeText(BidActivity.this, "Возникла ошибка!", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(BidActivity.this, "Изменения сохранены!", Toast.LENGTH_SHORT).show();
                            // Closes this screen only after the server confirms with a non-null
                            // body; on error the user stays to retry.
                            finish();
                        }
                    }
                    @Override
                    public void onFailure(Call<JsonResponse> call, Throwable t) {
                        showPB(false);
                        Toast.makeText(BidActivity.this, "Возникла ошибка!", Toast.LENGTH_SHORT).show();
                    }

                });
    }

    /**
     * Called only when mOrder is null, so a success always shows the added-order message and
     * closes the screen.
     */
    private void createOrder(final OrderDTO order){
        APIService server = App.getAPISericeObject();
        server.createOrder(order)
                .enqueue(new Callback<JsonResponse>() {
                    @Override
                    public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                        // If the code check returns early, the progress indicator stays up and the
                        // screen stays disabled.
                        if(NetUtil.checkCode(BidActivity.this,response)) return;
                        showPB(false);
                        if(response.body()==null) {
                            Toast.makeText(BidActivity.this, "Возникла ошибка!", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            if(mOrder==null)
                                Toast.makeText(BidActivity.this, "Заявка добавлена!", Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(BidActivity.this, "Изменения сохранены!", Toast.LENGTH_SHORT).show();

                            finish();
                        }
                    }
                    @Override
                    public void onFailure(Call<JsonResponse> call, Throwable t) {
                        showPB(false);
                        Toast.makeText(BidActivity.this, "Возникла ошибка!", Toast.LENGTH_SHORT).show();
                    }

                });
    }

    /**
     * The order goes to MapsActivity as a Serializable extra. This activity stays open underneath,
     * usable again when the user comes back.
     */
    private void getCoordinat(OrderDTO order, boolean isUpdate){

        Bundle extras = new Bundle();
        extras.putSerializable(Constant.ConfirmOrder,order);
        extras.putBoolean(Constant.IsUpdate,isUpdate);

        Intent intent = new Intent(this,MapsActivity.class);
        intent.putExtras(extras);
        startActivity(intent);
        // Nothing is awaited on this path, so the screen is re-enabled right away.
        showPB(false);
    }

    /**
     * Position passed in the intent under Constant.LatLang; Serializable so it can travel as an
     * extra, and its fields are read directly in onClick.
     */
    public static class LatLang implements Serializable{
        double latitude;
        double longitude;
    }
}
