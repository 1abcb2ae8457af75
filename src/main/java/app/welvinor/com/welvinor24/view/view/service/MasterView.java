package app.welvinor.com.welvinor24.view.view.service;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.welvinor.com.welvinor24.R;
import app.welvinor.com.welvinor24.net.model.IProfileInfo;
import app.welvinor.com.welvinor24.net.model.Service;
import app.welvinor.com.welvinor24.view.view.multySpinner.MultiSpinner;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Master view.
 */
public class MasterView extends IService {

    /**
     * The Spinner type service.
     */
    private MultiSpinner spinnerTypeService;
    /**
     * The Spinner type pay.
     */
    private MultiSpinner spinnerTypePay;

    private final Service service;
    /**
     * The Frame popout.
     */
    private LinearLayout frame_popout;

    /**
     * Position in typespPay of the payment form with id 1. It stays 0 when no form has that id.
     */
    private int posPay;

    /**
     * Instantiates a new Master view.
     *
     * @param context the context
     * @param service the service
     */
    public MasterView(Context context, Service service) {
        super(context, service);
        this.service = service;
        // init() runs last because it reads profile and AllCheck, which keep their defaults here.
        init();
    }

    /**
     * Instantiates a new Master view.
     *
     * @param context  the context
     * @param service  the service
     * @param AllCheck the all check
     */
    public MasterView(Context context, Service service, final boolean AllCheck) {
        super(context, service);
        this.service = service;
        this.AllCheck = AllCheck;
        init();
    }

    /**
     * Instantiates a new Master view.
     *
     * @param context     the context
     * @param service     the service
     * @param profileInfo the profile info
     */
    public MasterView(Context context, Service service, IProfileInfo profileInfo) {
        super(context, service);

        this.service = service;
        this.profile = profileInfo;

        init();
    }

    /**
     * Instantiates a new Master view.
     *
     * @param context     the context
     * @param service     the service
     * @param profileInfo the profile info
     * @param AllCheck    the all check
     */
    public MasterView(Context context, Service service, IProfileInfo profileInfo, final boolean AllCheck) {
        super(context, service);

        this.service = service;
        this.profile = profileInfo;
        this.AllCheck = AllCheck;
        // profile and AllCheck must be assigned before init(), which reads them.
        init();
    }

    /**
     * Init.
     */
    void init() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Inflated without a parent. It is attached to this view at the end of init().
        View view = inflate(getContext(), R.layout.view_master, null);
        spinnerTypeService = (MultiSpinner) view.findViewById(R.id.spinnerTypeService);
        spinnerTypePay = (MultiSpinner) view.findViewById(R.id.spinnerTypePay);
        et_desc = (EditText) view.findViewById(R.id.et_desc);
        frame_popout = (LinearLayout) view.findViewById(R.id.frame_popout);
        txt_desc = (TextView) view.findViewById(R.id.txt_desc);

        List<String> typesSer = new ArrayList<>();
        // Only the service and payment spinners are filled here. keyPairVecicle stays empty, so
        // getIDS(Vecicle) returns an empty list.
        List<String> typesVic = new ArrayList<>();
        List<String> typespPay = new ArrayList<>();

        // The leading "any" entry at index 0 gives the offset that setMultipleSpinner and
        // getIDS expect.
        typespPay.add("Любой способ оплаты");


        typesSer.add("Все");
        for (Service.Value e : service.getServiceTypes()) {
            String name = e.getName();
            typesSer.add(name);
        }
        for (Service.Value e : service.getVehicleTypes()) {
            String name = e.getName();
            typesVic.add(name);
        }

        int x = 0;
        for (Service.Value e : service.getPaymentForms()) {
            String name = e.getName();
            typespPay.add(name);
            // The id is compared numerically against 1. If several forms have id 1, the last one
            // wins.
            if(e.getId() == 1.0)
            {
                posPay = x + 1;
            }
            x++;
        }

        spinnerTypeService.setNeedFirstMultyChooser(false);

        Long serCat = null;
        if (profile != null)
            serCat = profile.getServiceCategory();


        // Prefill from the profile only when its service category equals this service's id.
        if (profile != null && serCat != null && serCat.intValue() == service.getId().longValue()) {



            List<Long> sers = profile.getServiceTypes();
            List<Long> pays = profile.getPaymentForms();
            List<Long> vehics = profile.getVehicleTypes();
            // These are positions inside the default lists, not ids, and are shifted past the
            // leading entry when selected.
            List<Integer> listSers = convertList(sers, service.getServiceTypes());
            convertList(vehics, service.getVehicleTypes());
            List<Integer> listPays = convertList(pays, service.getPaymentForms());

            String desc = textOf(profile.getDescription());
            et_desc.setText(desc);
            setMultipleSpinner(spinnerTypeService, typesSer, TypeSpinner.Service, listSers);
            setMultipleSpinner(spinnerTypePay, typespPay, TypeSpinner.Pay, listPays);
        } else {
            // The default is the leading "all" entry when AllCheck is set, otherwise the first
            // real entry. AllCheck also overrides posPay.
            setMultipleSpinner(spinnerTypeService, typesSer, TypeSpinner.Service);
            setMultipleSpinner(spinnerTypePay, typespPay, TypeSpinner.Pay, posPay);
        }

        // The two-argument LinearLayout.addView attaches the layout to this view, not to
        // frame_popout.
        addView(view, layoutParams);

    }

    @Override
    public void addView(final View v) {
        // frame_popout exists only after init(). v must be a RegionCityView or the cast throws.
        frame_popout.addView(v);
        rcv = (RegionCityView) v;
    }


}
