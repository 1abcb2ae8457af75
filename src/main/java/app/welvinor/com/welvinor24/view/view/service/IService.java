package app.welvinor.com.welvinor24.view.view.service;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.welvinor.com.welvinor24.net.model.IProfileInfo;
import app.welvinor.com.welvinor24.net.model.Service;
import app.welvinor.com.welvinor24.net.model.StatusDTO;
import app.welvinor.com.welvinor24.view.view.multySpinner.KeyPairBoolData;
import app.welvinor.com.welvinor24.view.view.multySpinner.MultiSpinner;
import app.welvinor.com.welvinor24.view.view.multySpinner.SpinnerListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Service view.
 */
public abstract class IService extends LinearLayout {

    /** The Load types. */
    public static List<Service.Value> loadTypes;
    /**
     * The Service.
     */
    public Service service;
    /**
     * The Rcv.
     */
    RegionCityView rcv;

    /** The Key pair pay. */
    public List<KeyPairBoolData> keyPairPay = new ArrayList<>();
    /** The Key pair load. */
    public List<KeyPairBoolData> keyPairLoad = new ArrayList<>();
    /** The Key pair vecicle. */
    public List<KeyPairBoolData> keyPairVecicle = new ArrayList<>();
    /** The Key pair services. */
    public List<KeyPairBoolData> keyPairServices = new ArrayList<>();


    /** The profile info. */
    public IProfileInfo profile;
    /** The Et desc. */
    public EditText et_desc;

    /**
     * The Txt desc.
     */
    public TextView txt_desc;


    /**
     * The enum Type spinner.
     */
    public enum TypeSpinner {Service, Vecicle, Load, Pay}

    /**
     * The All check.
     */
    public boolean AllCheck = false;
    /**
     * The Pos type service.
     */
    int posTypeService = 0;
    /**
     * The Pos type vehicle.
     */
    long posTypeVehicle = 0;
    /**
     * The One mode.
     */
    boolean oneMode = false;

    /**
     * Instantiates a new Service view.
     *
     * @param context the context
     * @param service the service
     */
    public IService(Context context, Service service) {
        // Subclass fields are still unset at this point. Subclasses assign them and then call
        // init() themselves.
        super(context);
        this.service = service;
    }

    /**
     * Is switch cheched for rc boolean.
     *
     * @return the boolean
     */
    public boolean isSwitchChechedForRC() {
        // Unlike the getters below, there is no null check. This needs addView(View) to have run
        // first.
        return rcv.isSwitchChechedForRC();
    }


    /**
     * Gets city by pos.
     *
     * @return the city by pos
     */
    public StatusDTO.City getCityByPos() {
        // Null until a RegionCityView has been added.
        if (rcv != null)
            return rcv.getCityByPos();
        return null;
    }


    /**
     * Gets region by pos.
     *
     * @return the region by pos
     */
    public StatusDTO.Region getRegionByPos() {
        if (rcv != null)
            return rcv.getRegionByPos();
        return null;
    }


    /**
     * The text a form field shows for a profile value: empty while the value is unset.
     */
    static String textOf(Object value) {
        return value == null ? "" : "" + value;
    }

    /**
     * Convert list list.
     *
     * @param longList    the long list
     * @param defaultList the default list
     * @return the list
     */
    public List<Integer> convertList(List<Long> longList, List<Service.Value> defaultList) {
        // Collects positions in defaultList whose entry matches an id in longList, in defaultList
        // order. A repeated id yields a repeated position, and unmatched ids are dropped.
        List<Integer> listRes = new ArrayList<>();
        int x = 0;
        for (Service.Value e : defaultList) {
            for (Long typeId : longList) {
                if (e.getId() == typeId) {
                    listRes.add(x);
                }
            }
            x++;
        }
        return listRes;
    }

    /**
     * Gets vecicle.
     *
     * @return the vecicle
     */
    public Long getVecicle() {
        // posTypeVehicle must be a valid index into getVehicleTypes(). It defaults to 0 and is
        // only updated by CourierView's single vehicle spinner.
        List<Service.Value> vehicleTypes = service.getVehicleTypes();
        Service.Value vehicle = vehicleTypes.get((int) posTypeVehicle);
        return vehicle.getId();
    }


    /**
     * Set all check.
     */
    public void setALLCheck() {
        AllCheck = true;
    }


    /**
     * Constain obj boolean.
     *
     * @param set the set
     * @param x   the x
     * @return the boolean
     */
    public static boolean constainObj(List<Integer> set, Integer x) {

        // Linear scan using equals(), so boxed values compare by value.
        for (Integer e : set) {
            if (x.equals(e))
                return true;
        }
        return false;
    }

    /**
     * Set multiple spinner.
     *
     * @param multiSpinner                the multi spinner
     * @param list                        the list
     * @param typeSpinner                 the type spinner
     */
    public void setMultipleSpinner(final MultiSpinner multiSpinner, List<String> list, TypeSpinner typeSpinner) {
        // -1 selects the leading "all" entry. 0 selects the first real entry.
        if (AllCheck)
            setMultipleSpinner(multiSpinner, list, typeSpinner, -1);
        else
            setMultipleSpinner(multiSpinner, list, typeSpinner, 0);

    }

    /**
     * Set multiple spinner.
     *
     * @param multiSpinner                the multi spinner
     * @param list                        the list
     * @param typeSpinner                 the type spinner
     * @param init                        the init
     */
    public void setMultipleSpinner(final MultiSpinner multiSpinner, List<String> list, TypeSpinner typeSpinner, int init) {
        // AllCheck overrides whatever init was passed.
        List<Integer> set = new ArrayList<>();
        if (AllCheck)
            set.add(-1);
        else
            set.add(init);

        setMultipleSpinner(multiSpinner, list, typeSpinner, set);
    }

    /**
     * Set multiple spinner.
     *
     * @param multiSpinner                the multi spinner
     * @param list                        the list
     * @param typeSpinner                 the type spinner
     * @param init                        the init
     */
    public void setMultipleSpinner(final MultiSpinner multiSpinner, List<String> list, final TypeSpinner typeSpinner, List<Integer> init) {

        List<KeyPairBoolData> keyPairs = null;

        // Each type has its own key-pair list. Entries are appended and never cleared here, so
        // each type should be filled once per view or getIDS's position mapping shifts.
        switch (typeSpinner) {
            case Service:
                keyPairs = keyPairServices;
                break;
            case Vecicle:
                keyPairs = keyPairVecicle;
                break;
            case Load:
                keyPairs = keyPairLoad;
                break;
            case Pay:
                keyPairs = keyPairPay;
        }
        KeyPairBoolData h;
        // init holds positions relative to the real entries, so item i is selected when i-1 is in
        // init. For example, with [all, A, B, C], init [0,2] selects A and C, and init [-1]
        // selects "all".
        for (int i = 0; i < list.size(); i++) {
            h = new KeyPairBoolData();
            // Ids are 1-based list positions, not service ids.
            h.setId(i + 1);
            h.setName(list.get(i));
            if (constainObj(init, i - 1))
                h.setSelected(true);
            else
                h.setSelected(false);

            keyPairs.add(h);
        }
        multiSpinner.setItems(keyPairs, new SpinnerListener() {
            @Override
            public void onItemsSelected(List<KeyPairBoolData> items) {
            }
        });
    }


    /**
     * Adds the region/city view into this view's container.
     *
     * @param view the view
     */
    public abstract void addView(final View view);

    /**
     * Hide desc.
     */
    public void hideDESC() {
        // et_desc and txt_desc are bound in the subclass init(), so this must run after
        // construction.
        et_desc.setVisibility(View.GONE);
        txt_desc.setVisibility(View.GONE);
    }


    /**
     * Gets seriviceID.
     *
     * @return the seriviceID
     */
    public Long getSeriviceID() {
        return service.getId();
    }

    /**
     * Get ids list.
     *
     * @param typeSpinner the type spinner
     * @return the list
     */
    public List<Long> getIDS(TypeSpinner typeSpinner) {
        List<KeyPairBoolData> keyPairs = null;
        List<Service.Value> listDefault = null;
        switch (typeSpinner) {
            case Service:
                keyPairs = keyPairServices;
                listDefault = service.getServiceTypes();
                break;
            case Vecicle:
                keyPairs = keyPairVecicle;
                listDefault = service.getVehicleTypes();
                break;
            case Load:
                keyPairs = keyPairLoad;
                // The static loadTypes must be set before getIDS(Load) is called.
                listDefault = loadTypes;
                break;
            case Pay:
                keyPairs = keyPairPay;
                listDefault = service.getPaymentForms();
        }

        List<Long> res = new ArrayList<>();
        int x = 0;
        boolean skip = false;
        // x is 1-based. If the leading "all" entry is selected, every later entry's id is returned
        // regardless of its flag. Otherwise entry x maps to listDefault.get(x - 2). For example,
        // with [all, A, B, C] and only B selected the result is [id of B], with "all" selected it
        // is all three ids, and with nothing selected it is empty.
        for (KeyPairBoolData e : keyPairs) {
            x++;
            if (e.isSelected() && x == 1) {
                skip = true;
                continue;
            } else if (e.isSelected() || skip) {
                Service.Value value = listDefault.get(x - 2);
                res.add(value.getId());
            }
        }
        return res;
    }

    /**
     * Gets desc.
     *
     * @return the desc
     */
    public String getDesc() {
        // Returns the current description text.
        return (et_desc.getText().toString() != null) ? et_desc.getText().toString() : "";
    }


}
