/*
 * Builds the trucking service form: dimension, weight, volume and passenger fields, plus choosers
 * for service, vehicle, payment and loading types. Options come from the given Service. When a
 * profile for the same service category is supplied, its values fill the fields and preselect the
 * choices. Loading types come from the inherited loadTypes, which is fetched from the API when it
 * is null; the load spinner stays disabled until it is filled. getProfileTruck reads the entered
 * values back, and the single-argument addView places a region and city view inside frame_popout.
 */
package app.welvinor.com.welvinor24.view.view.service;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.welvinor.com.welvinor24.App;
import app.welvinor.com.welvinor24.R;
import app.welvinor.com.welvinor24.net.model.IProfileInfo;
import app.welvinor.com.welvinor24.net.model.Service;
import app.welvinor.com.welvinor24.net.model.SignupForm;
import app.welvinor.com.welvinor24.util.helper.AccountHelper;
import app.welvinor.com.welvinor24.util.helper.NetUtil;
import app.welvinor.com.welvinor24.view.activity.SearchActivity;
import app.welvinor.com.welvinor24.view.view.multySpinner.MultiSpinner;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TruckingView extends IService {
    private EditText ed_lenght;
    private EditText et_width;
    private EditText et_height;
    private EditText et_max_weight;
    private EditText et_amount;
    private EditText et_passengers;

    private TextView txt_len;
    private TextView txt_width;
    private TextView txt_height;
    private TextView txt_weight;
    private TextView txt_pass;
    private TextView txt_amount;

    /**
     * Position of the payment form with id 1 in typespPay. It is 1-based because the leading
     * catch-all entry sits at 0, and it stays 0 when no form has id 1.
     */
    int posPay = 0;
    /**
     * Single-choice spinner shown in oneMode in place of the multi-choice vehicle spinner.
     */
    private Spinner spinnerTypeVicicle2;
    private MultiSpinner spinnerTypeVicicle;
    private MultiSpinner spinnerTypeLoad;
    private MultiSpinner spinnerTypePay;
    private MultiSpinner spinnerTypeService;
    private LinearLayout frame_popout;

    public TruckingView(Context context, Service service, boolean oneMode) {
        super(context, service);
        this.oneMode =oneMode;
        init();
    }

    public TruckingView(Context context, Service service, boolean oneMode, IProfileInfo profile) {
        super(context, service);
        this.oneMode = oneMode;
        this.profile = profile;
        // With this constructor oneMode ends up true, whatever the argument.
        this.oneMode = true;
        init();
    }
    public TruckingView(Context context, Service service, boolean oneMode, IProfileInfo profile,boolean allCheck) {
        super(context, service);
        this.oneMode = oneMode;
        this.profile = profile;
        this.AllCheck = allCheck;
        init();
    }

    /**
     * profile is not set here, so every chooser starts with its default selection.
     */
    public TruckingView(SearchActivity context, Service service, boolean oneMode,boolean allCheck) {
        super(context, service);
        this.AllCheck = allCheck;
        this.oneMode = oneMode;
        init();
    }

    void init() {
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View view = inflate(getContext(), R.layout.view_trucking, null);
        spinnerTypeLoad = (MultiSpinner) view.findViewById(R.id.spinnerTypeLoad);
        spinnerTypeService = (MultiSpinner) view.findViewById(R.id.spinnerTypeService);
        spinnerTypeVicicle = (MultiSpinner) view.findViewById(R.id.spinnerTypeVicicle);
        spinnerTypeVicicle2 = (Spinner) view.findViewById(R.id.spinnerTypeVicicle2);
        spinnerTypePay = (MultiSpinner) view.findViewById(R.id.spinnerTypePay);
        frame_popout = (LinearLayout) view.findViewById(R.id.frame_popout);
        ed_lenght = (EditText) view.findViewById(R.id.ed_lenght);
        et_width = (EditText) view.findViewById(R.id.et_width);
        et_height = (EditText) view.findViewById(R.id.et_height);
        et_max_weight = (EditText) view.findViewById(R.id.et_max_weight);
        et_amount = (EditText) view.findViewById(R.id.et_amount);
        et_passengers = (EditText) view.findViewById(R.id.et_passengers);
        et_desc = (EditText) view.findViewById(R.id.et_desc);
        txt_desc = (TextView) view.findViewById(R.id.txt_desc);
        txt_len = (TextView) view.findViewById(R.id.txt_len);
        txt_width = (TextView) view.findViewById(R.id.txt_width);
        txt_height = (TextView) view.findViewById(R.id.txt_height);
        txt_weight = (TextView) view.findViewById(R.id.txt_weight);
        txt_pass = (TextView) view.findViewById(R.id.txt_pass);
        txt_amount = (TextView) view.findViewById(R.id.txt_amount);


       // For a quick-token user or a customer, the labels are replaced and the numeric fields
       // start at "0". Any exception thrown while checking is swallowed, and the layout's own
       // texts stay.
       try{
        if (AccountHelper.getProfile() != null || AccountHelper.isQuickToken()) {
            // isQuickToken is tested first. The outer condition then ensures getProfile() is
            // non-null whenever getRole() is reached.
            if (AccountHelper.isQuickToken() || AccountHelper.getProfile().getRole().equals(SignupForm.Account.Type.CUSTOMER.name())) {

                txt_len.setText("Длина:");
                txt_width.setText("Ширина:");
                txt_height.setText("Высота:");
                txt_weight.setText("Грузоподъемность, кг.:");
                txt_pass.setText("Пассажировместимость, чел:");
                txt_amount.setText("Объем, куб. м.:");

                ed_lenght.setText("0");
                et_width.setText("0");
                et_height.setText("0");
                et_max_weight.setText("0");
                et_amount.setText("0");
                et_passengers.setText("0");


            }
        }}catch (Exception E){

        }
        et_desc.setText("");

        List<String> typesSer = new ArrayList<>();
        List<String> typesVic = new ArrayList<>();
        List<String> typespPay = new ArrayList<>();

        // In oneMode the vehicle list has no leading catch-all entry, so spinner positions match
        // getVehicleTypes() indexes directly. In multi mode every index is shifted by one.
        if(oneMode) {
            spinnerTypeVicicle.setVisibility(GONE);
            spinnerTypeVicicle2.setVisibility(VISIBLE);
            spinnerTypeService.setNeedFirstMultyChooser(false);
        }else {
            typesVic.add("Все");
            spinnerTypeVicicle.setVisibility(VISIBLE);
            spinnerTypeVicicle2.setVisibility(GONE);
        }

        // Both the service and payment lists start with a catch-all entry, so item i of the
        // service's list sits at index i + 1.
        typesSer.add("Все");
        typespPay.add("Любой способ оплаты");
        for (Service.Value e : service.getServiceTypes()) {
            String name = e.getName();
            typesSer.add(name);
        }
        for (Service.Value e : service.getVehicleTypes()) {
            String name = e.getName();

            typesVic.add(name);
        }
        // For example, payment forms with ids 3, 1, 2: id 1 is met at x = 1, so posPay becomes 2.
        int x = 0;
        for (Service.Value e : service.getPaymentForms()) {
            String name = e.getName();
            typespPay.add(name);
             if(e.getId()==1){
                 posPay = x+1; }
            x++;
        }


        spinnerTypeVicicle2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes typesVic as built above, which has no leading entry in
                // oneMode.
                posTypeVehicle = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ArrayAdapter<?> vehicleAdapter = new ArrayAdapter<>(this.getContext(), R.layout.spinner_layout, typesVic);
        spinnerTypeVicicle2.setAdapter(vehicleAdapter);
        Long serCat = null;
        if(profile!=null)
        serCat = profile.getServiceCategory();

        // Profile values are applied only when the profile's service category equals this
        // service's id. Otherwise every chooser gets defaults, with payment preselected at posPay.
        if (profile == null || serCat==null || serCat.intValue() != service.getId().longValue()) {
            setMultipleSpinner(spinnerTypeService, typesSer, TypeSpinner.Service);
            setMultipleSpinner(spinnerTypeVicicle, typesVic, TypeSpinner.Vecicle);
            setMultipleSpinner(spinnerTypePay, typespPay, TypeSpinner.Pay, posPay);
        } else {
            // An unset value leaves its field empty.
            String lenght = textOf(profile.getLength());
            String width = textOf(profile.getWidth());
            String height = textOf(profile.getHeight());
            String volume = textOf(profile.getVolume());
            String weight = textOf(profile.getWeight());
            String passg = textOf(profile.getNumberOfPassenger());
            String desc = textOf(profile.getDescription());

            ed_lenght.setText(lenght);
            et_width.setText(width);
            et_height.setText(height);
            et_max_weight.setText(weight);
            et_amount.setText(volume);
            et_passengers.setText(passg);
            et_desc.setText(desc);

            List<Long> sers = profile.getServiceTypes();
            List<Long> pays = profile.getPaymentForms();
            List<Long> vehics = profile.getVehicleTypes();

            // The converted positions are passed as selections to setMultipleSpinner.
            List<Integer> listSers = convertList(sers, service.getServiceTypes());
            List<Integer> listVehics = convertList(vehics, service.getVehicleTypes());
            List<Integer> listPays = convertList(pays, service.getPaymentForms());


            setMultipleSpinner(spinnerTypeService,typesSer, TypeSpinner.Service, listSers);
            setMultipleSpinner(spinnerTypeVicicle,typesVic, TypeSpinner.Vecicle, listVehics);
            // The single vehicle spinner takes the first converted position, or 0 when the profile
            // has no vehicle types.
            spinnerTypeVicicle2.setSelection(listVehics.isEmpty() ? 0 : listVehics.get(0));
            setMultipleSpinner(spinnerTypePay, typespPay, TypeSpinner.Pay, listPays);
        }

        // Kept disabled until setLoadTypes fills it.
        spinnerTypeLoad.setEnabled(false);
       // A loadTypes value already set is reused without a request.
       if(loadTypes!=null)
           setLoadTypes();
       else
          App.getAPISericeObject().getLoadTypes().enqueue(new Callback<List<Service.Value>>() {
            @Override
            public void onResponse(Call<List<Service.Value>> call, Response<List<Service.Value>> response) {
                // Stored even on an error response. When checkCode returns false but the body is
                // null, setLoadTypes shows the error toast.
                loadTypes = response.body();
                if( ! NetUtil.checkCode(getContext(),response))
                    setLoadTypes();
            }

            @Override
            public void onFailure(Call<List<Service.Value>> call, Throwable t) {
                // After a failure the load spinner stays disabled.
                Toast.makeText(getContext(),"Возникла ошибка при зaгрузке категорий ",Toast.LENGTH_SHORT).show();
                    }
        });

        addView(view, layoutParams);
    }



    /**
     * Builds the names with a leading catch-all entry. It preselects the profile's loading types
     * when any convert to positions, and enables the spinner only after the list is set.
     */
    void setLoadTypes(){
        if(loadTypes==null) {
            Toast.makeText(getContext(),"Возникла ошибка при зaгрузке категорий ",Toast.LENGTH_SHORT).show();
            return;
        }
        List<String> types = new ArrayList<>();
        types.add("Все");
        for (Service.Value e : loadTypes) {
            String name = e.getName();
            types.add(name);
        }
        if (profile != null) {
            List<Long> loads = profile.getLoadingTypes();
            List<Integer> listLoads = convertList(loads, loadTypes);

            // When no profile loading types convert to positions, the default selection is used
            // instead.
            if(listLoads.size()!=0)
                setMultipleSpinner(spinnerTypeLoad, types, TypeSpinner.Load, listLoads);
            else
                setMultipleSpinner(spinnerTypeLoad, types, TypeSpinner.Load);
        } else {
            setMultipleSpinner(spinnerTypeLoad, types, TypeSpinner.Load);
        }
        spinnerTypeLoad.setEnabled(true);
    }


    /**
     * Returns the field texts unparsed, so empty or non-numeric input passes through as is. The
     * load types come from getIDS for the load chooser.
     */
    public ProfileTruck getProfileTruck() {

        String width = et_width.getText().toString();
        String height = et_height.getText().toString();
        String length = ed_lenght.getText().toString();
        String numberOfPassenger = et_passengers.getText().toString();
        String weight = et_max_weight.getText().toString();
        String volume = et_amount.getText().toString();
        // Argument order follows the constructor: width, height, length, passengers, load ids,
        // weight, volume.
        return new ProfileTruck(width, height, length, numberOfPassenger, getIDS(TypeSpinner.Load),weight,volume);
    }

    /**
     * Only the one-argument addView is overridden, so init's two-argument call still attaches the
     * layout to this view. A single child added through this method goes into frame_popout and is
     * cast to RegionCityView, so any other view type throws after it has been added.
     */
    @Override
    public void addView(View v) {
            frame_popout.addView(v);
            rcv = (RegionCityView) v;

    }

    /**
     * Holds the values read by getProfileTruck. As an inner class, each instance keeps a reference
     * to its TruckingView.
     */
    public class ProfileTruck {
        public String width;
        public String height;
        public String length;
        public String numberOfPassenger;
        public List<Long> loadingTypes;
        public String weight;
        public String volume;


        public ProfileTruck(String width,
        String height,
         String length,
         String numberOfPassenger,
        List<Long>  loadingType,
         String  weight,
         String volume){
            this.width = width;
            this.height = height;
            this.length = length;
            this.numberOfPassenger = numberOfPassenger;
            this.loadingTypes = loadingType;
            this.weight = weight;
            this.volume = volume;
        }

    }
}
