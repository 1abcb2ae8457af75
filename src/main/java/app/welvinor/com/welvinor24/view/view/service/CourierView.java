/*
 * Builds the courier form: it inflates the courier layout and fills the service-type, vehicle and
 * payment choosers from the given Service. When the profile's service category equals this
 * service's id, it prefills the form from the profile; otherwise it applies the default
 * selections. Every constructor sets profile and AllCheck before calling init, because init reads
 * both. The vehicle choice uses either the multi chooser or a single spinner, and the spinner's
 * position feeds getVecicle. The region/city view passed to addView(View) goes into the inner
 * frame and becomes rcv, which the inherited region and city getters read.
 */
package app.welvinor.com.welvinor24.view.view.service;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.welvinor.com.welvinor24.R;
import app.welvinor.com.welvinor24.net.model.IProfileInfo;
import app.welvinor.com.welvinor24.net.model.Service;
import app.welvinor.com.welvinor24.net.model.SignupForm;
import app.welvinor.com.welvinor24.util.helper.AccountHelper;
import app.welvinor.com.welvinor24.view.activity.SearchActivity;
import app.welvinor.com.welvinor24.view.view.multySpinner.MultiSpinner;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Courier view.
 */
public class CourierView extends IService {


    /**
     * Holds the same object the superclass stores in its own service field.
     */
    private final Service service;
    private MultiSpinner spinnerTypeService;
    private MultiSpinner spinnerTypeVicicle;
    private Spinner spinnerTypeVicicle2;
    private MultiSpinner spinnerTypePay;
    private EditText et_max_weight;
    private TextView txt_weight;
    private LinearLayout frame_popout;
    /**
     * When true, the single-choice vehicle spinner is shown instead of the multi chooser, and the
     * vehicle list gets no leading entry.
     */
    private final boolean isOneVecicle;
    /**
     * Holds x + 1 for the last payment form whose id is 1, and stays 0 when none has that id.
     */
    private int posPay;

    /**
     * Instantiates a new Courier view.
     *
     * @param context       the context
     * @param service       the service
     * @param isOneVecicle the is one vecicle
     */
    public CourierView(Context context, Service service, boolean isOneVecicle) {
        super(context, service);
        this.service = service;
        this.isOneVecicle = isOneVecicle;
        init();
    }

    /**
     * Instantiates a new Courier view.
     *
     * @param context       the context
     * @param service       the service
     * @param isOneVecicle the is one vecicle
     * @param profileInfo   the profile info
     */
    public CourierView(Context context, Service service, boolean isOneVecicle, IProfileInfo profileInfo) {
        super(context, service);
        this.service = service;
        this.isOneVecicle = isOneVecicle;
        // Must be assigned before init, which decides between prefill and defaults from it.
        this.profile = profileInfo;
        init();
    }

    /**
     * Instantiates a new Courier view.
     *
     * @param context       the context
     * @param service       the service
     * @param isOneVecicle the is one vecicle
     * @param profileInfo   the profile info
     * @param AllCheck      the all check
     */
    public CourierView(Context context, Service service, boolean isOneVecicle, IProfileInfo profileInfo, final boolean AllCheck) {
        super(context, service);
        this.service = service;
        this.isOneVecicle = isOneVecicle;
        this.profile = profileInfo;
        // Must be set before init, because every setMultipleSpinner overload checks it.
        this.AllCheck = AllCheck;
        init();
    }

    /**
     * Instantiates a new Courier view.
     *
     * @param context       the context
     * @param ser           the ser
     * @param isOneVecicle the is one vecicle
     * @param AllCheck      the all check
     */
    public CourierView(SearchActivity context, Service ser, boolean isOneVecicle, boolean AllCheck) {
        // No profile is passed here, so init always takes the default-selection branch.
        super(context, ser);
        this.service = ser;
        this.isOneVecicle = isOneVecicle;
        this.AllCheck = AllCheck;
        init();
    }

    /**
     * Init.
     */
    void init() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Inflated with no parent; the inflated view is attached to this layout at the end of init
        // with fill-parent params.
        View view = inflate(getContext(), R.layout.view_courier, null);
        spinnerTypeService = (MultiSpinner) view.findViewById(R.id.spinnerTypeService);
        spinnerTypeVicicle = (MultiSpinner) view.findViewById(R.id.spinnerTypeVicicle);
        spinnerTypeVicicle2 = (Spinner) view.findViewById(R.id.spinnerTypeVicicle2);
        spinnerTypePay = (MultiSpinner) view.findViewById(R.id.spinnerTypePay);
        et_max_weight = (EditText) view.findViewById(R.id.et_max_weight);
        txt_weight = (TextView) view.findViewById(R.id.txt_weight);
        et_desc = (EditText) view.findViewById(R.id.et_desc);
        frame_popout = (LinearLayout) view.findViewById(R.id.frame_popout);
        txt_desc = (TextView) view.findViewById(R.id.txt_desc);

        List<String> typesSer = new ArrayList<>();
        List<String> typesVic = new ArrayList<>();
        List<String> typespPay = new ArrayList<>();
        // On Weight Edit text visible
        try {
            // When the quick-token check passes, the short-circuit skips getRole, so a missing
            // profile is never dereferenced there. Any exception is swallowed and the default
            // label is kept.
            if (AccountHelper.getProfile()!=null  || AccountHelper.isQuickToken()) {
                if (AccountHelper.isQuickToken() ||(AccountHelper.getProfile().getRole().equals(SignupForm.Account.Type.CUSTOMER.name()))) {
                    txt_weight.setText("Масксимальный вес от кг.  :");
                    et_max_weight.setText("0");
                }
            }
        }catch (Exception e){

            }
        // Entry 0 of every multi-choice list is the leading "all" entry. setMultipleSpinner
        // and getIDS both rely on this one-position offset.
        typesSer.add("Все");
        spinnerTypeService.setNeedFirstMultyChooser(false);
        spinnerTypeVicicle.setNeedFirstMultyChooser(false);
        // With no leading entry, spinner position p is index p of getVehicleTypes(), which is the
        // index getVecicle reads.
        if(isOneVecicle)
        {
            spinnerTypeVicicle.setVisibility(View.GONE);
            spinnerTypeVicicle2.setVisibility(View.VISIBLE);
        }else
        {
            spinnerTypeVicicle.setVisibility(View.VISIBLE);
            typesVic.add("Все");
            spinnerTypeVicicle2.setVisibility(View.GONE);
        }

        for (Service.Value e : service.getServiceTypes()) {
            String name = e.getName();
            typesSer.add(name);
        }
        for (Service.Value e : service.getVehicleTypes()) {
            String name = e.getName();
            typesVic.add(name);
        }
        typespPay.add("Любой способ оплаты");



        // The adapter is attached even when this spinner is hidden, so it always holds typesVic.
        ArrayAdapter<?> vehicleAdapter = new ArrayAdapter<>(getContext(),R.layout.spinner_layout, typesVic);
        spinnerTypeVicicle2.setAdapter(vehicleAdapter);
        spinnerTypeVicicle2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // getVecicle uses this value directly as an index into
                    // service.getVehicleTypes().
                    posTypeVehicle = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        int x = 0;
        for (Service.Value e : service.getPaymentForms()) {
            String name = e.getName();
            typespPay.add(name);
            // The Long id is unboxed and compared numerically. For example, ids [3, 1, 2] match at
            // x = 1, which gives posPay = 2.
            if(e.getId() == 1.0)
            {
                posPay = x + 1;
            }
            x++;
        }


        Long serCat = null;
        if (profile != null)
            serCat = profile.getServiceCategory();


        // Prefill happens only when the profile's category matches this service. A null profile or
        // a null category falls through to the defaults.
        if (profile != null && serCat != null && serCat.intValue() == service.getId().longValue()) {
            // textOf turns an unset value into an empty field instead of the text "null".
            String weight = textOf(profile.getMaxWeightCourier());
            String desc = textOf(profile.getDescription());
            et_max_weight.setText(weight);
            et_desc.setText(desc);

            List<Long> sers = profile.getServiceTypes();
            List<Long> pays = profile.getPaymentForms();
            List<Long> vehics = profile.getVehicleTypes();
            // These are positions inside each default list, not ids. setMultipleSpinner
            // shifts them past the leading entry, so position 0 selects list entry 1.
            List<Integer> listSers = convertList(sers, service.getServiceTypes());
            List<Integer> listVehics = convertList(vehics, service.getVehicleTypes());
            List<Integer> listPays = convertList(pays, service.getPaymentForms());


            setMultipleSpinner(spinnerTypeService, typesSer, TypeSpinner.Service, listSers);
            setMultipleSpinner(spinnerTypeVicicle, typesVic, TypeSpinner.Vecicle, listVehics);
            // The single spinner takes the first matched position unshifted, or position 0 when
            // the profile has no matching vehicle.
            if(listVehics.size() == 0)
                spinnerTypeVicicle2.setSelection(0);
            else
                spinnerTypeVicicle2.setSelection(listVehics.get(0));
            setMultipleSpinner(spinnerTypePay, typespPay, TypeSpinner.Pay, listPays);
        } else {
            // The 3-argument overload passes init 0, which selects list entry 1, or -1 when
            // AllCheck is set, which selects the leading entry that getIDS expands to every type.
            setMultipleSpinner(spinnerTypeService, typesSer, TypeSpinner.Service);
            setMultipleSpinner(spinnerTypeVicicle, typesVic, TypeSpinner.Vecicle);
            // AllCheck still overrides posPay inside setMultipleSpinner.
            setMultipleSpinner(spinnerTypePay, typespPay, TypeSpinner.Pay, posPay);
        }
        addView(view, layoutParams);

    }



    /**
     * Returns the raw field text unparsed, so it may be empty or non-numeric.
     */
    public String getMaxWeight() {
        return et_max_weight.getText().toString();
    }
    @Override
    public void addView(final View v) {
        // Adds the view to the inner frame, not to this layout, unlike the two-argument addView
        // used at the end of init. The cast that follows expects a RegionCityView, and a view of
        // any other type throws after it has already been added.
        frame_popout.addView(v);
        rcv = (RegionCityView) v;

    }

}
