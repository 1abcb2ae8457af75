/*
 * Shows two searchable spinners for picking a region and then a city within it, plus a switch that
 * shows or hides them. The region list lives in a static field, so the first instance fetches it
 * from the API and later instances reuse it. Once the list is available, update() picks the
 * order's region and city, or the first ones, and passes them to setRegionSpinner and
 * setCitiesSpinner. Choosing a region rebuilds the city spinner. The chosen indexes are kept in
 * posTypeRegion and posTypeCity and read back through getRegionByPos and getCityByPos.
 */
package app.welvinor.com.welvinor24.view.view.service;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import app.welvinor.com.welvinor24.App;
import app.welvinor.com.welvinor24.R;
import app.welvinor.com.welvinor24.net.model.OrderDTO;
import app.welvinor.com.welvinor24.net.model.StatusDTO;
import app.welvinor.com.welvinor24.util.helper.NetUtil;
import app.welvinor.com.welvinor24.view.view.multySpinner.KeyPairBoolData;
import app.welvinor.com.welvinor24.view.view.multySpinner.SingleSpinnerSearch;
import app.welvinor.com.welvinor24.view.view.multySpinner.SpinnerListener;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegionCityView extends LinearLayout {

    /**
     * Static, so it is shared by every instance. Once it is set, init skips the network request.
     * posTypeRegion is an index into this list.
     */
    private static List<StatusDTO.Region> regions;
    private SingleSpinnerSearch spinnerCities;
    private SingleSpinnerSearch spinnerRegions;
    /**
     * Index into regions of the chosen region. The region spinner listeners overwrite it.
     */
    private int posTypeRegion;
    /**
     * Index into the chosen region's cities. -1 means no city is chosen.
     */
    private int posTypeCity;
    private LinearLayout linear_main;
    public Switch sw_popout;
    private List<KeyPairBoolData> regionsKeyPair = new ArrayList<>();
    private List<KeyPairBoolData> citiesKeyPair = new ArrayList<>();
    Context context;
    private OrderDTO orderDTO;
    /**
     * When true, a city filled in by default is shown unselected rather than preselected.
     */
    private boolean needFirstCityCheck;

    public RegionCityView(Context context, boolean needFirstCityCheck) {
        super(context);
        this.context = context;
        this.needFirstCityCheck = needFirstCityCheck;
        init();

    }

    public RegionCityView(Context context, OrderDTO orderDTO, boolean needFirstCityCheck) {
        super(context);
        this.context = context;
        this.orderDTO = orderDTO;
        this.needFirstCityCheck = needFirstCityCheck;
        init();
    }

    /**
     * Looks up the region at posTypeRegion first, then its city at posTypeCity. For example,
     * posTypeRegion 2 and posTypeCity 0 give the first city of the third region. A negative
     * posTypeCity gives null.
     */
    public StatusDTO.City getCityByPos() {

        StatusDTO.Region r = regions.get(posTypeRegion);
        return posTypeCity>=0 ? r.getCities().get(posTypeCity) : null;
    }


    public StatusDTO.Region getRegionByPos() {
        // Returns null until the region list has loaded.
        return regions == null ? null : regions.get(posTypeRegion);
    }

    public void setVisibleSwitcher(boolean b) {

        if (b) {
            sw_popout.setVisibility(VISIBLE);
        } else {
            sw_popout.setVisibility(GONE);
        }

    }

    /**
     * Inflates the layout and wires the switch. Both spinners stay disabled until update() runs
     * with data.
     */
    void init() {
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View view = inflate(getContext(), R.layout.view_region_city, null);

        spinnerCities = (SingleSpinnerSearch) view.findViewById(R.id.spinnerCities);
        spinnerRegions = (SingleSpinnerSearch) view.findViewById(R.id.spinnerRegions);
        sw_popout = (Switch) view.findViewById(R.id.sw_popout);
        linear_main = (LinearLayout) view.findViewById(R.id.linear_main);

        sw_popout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    linear_main.setVisibility(View.VISIBLE);
                } else {

                    linear_main.setVisibility(View.GONE);
                }
            }
        });
        // Switch starts unchecked, so this call fires the listener and linear_main is left
        // visible. The switch itself stays hidden until setVisibleSwitcher(true).
        sw_popout.setChecked(true);
        sw_popout.setVisibility(GONE);
        spinnerCities.setEnabled(false);
        spinnerRegions.setEnabled(false);


        // Regions cached by an earlier instance are used at once. Otherwise update() runs later,
        // from the request callback.
        if (regions != null) {
            update();
        } else
            App.getAPISericeObject().getRegions().enqueue(new Callback<List<StatusDTO.Region>>() {
                @Override
                public void onResponse(Call<List<StatusDTO.Region>> call, Response<List<StatusDTO.Region>> response) {

                    // When checkCode returns true the callback stops here, and the spinners stay
                    // disabled.
                    if (NetUtil.checkCode(context, response))
                        return;

                    if (response.body() != null) {

                        // Stored in the static field so that later instances skip the request.
                        regions = response.body();

                        update();

                    }

                }

                @Override
                public void onFailure(Call<List<StatusDTO.Region>> call, Throwable t) {

                }
            });

        // Added before any response arrives, so the disabled spinners are on screen while the
        // request is running.
        addView(view, layoutParams);
    }

    /**
     * Region and city come from orderDTO when it has them. Otherwise the first region and its
     * first city are used. Only a defaulted city sets begin, so an order's own city stays selected
     * even with needFirstCityCheck. regions must not be empty, and a defaulted region needs at
     * least one city.
     */
    private void update() {
        spinnerCities.setEnabled(true);
        spinnerRegions.setEnabled(true);
        StatusDTO.Region region = null;
        StatusDTO.City city = null;
        if(orderDTO!=null){
            region = orderDTO.getRegion();
            city = orderDTO.getCity();
        }

        boolean begin = false;
        if(region==null) {
            region = regions.get(0);
        }
        if(city==null) {
            city =  region.getCities().get(0);
            begin = true;
        }

        setRegionSpinner(region);
        setCitiesSpinner(region, city, begin);

    }

    public void setCitiesSpinner(StatusDTO.Region region, StatusDTO.City city, boolean isBegin) {

        // Linear search by id. With no match, selection ends equal to the list size, which the
        // size check below turns into -1. For example, city ids 5, 7, 9: id 7 gives 1, while id 8
        // gives 3 and then -1.
        int selection = 0;
        for (StatusDTO.City x : region.getCities()) {
            if (x.getId() == city.getId()) {
                break;
            }
            selection++;
        }
        posTypeCity = selection;

        // With needFirstCityCheck, a default first city is not preselected. -1 shows the spinner
        // with nothing chosen.
        if(isBegin){
            if(needFirstCityCheck) {
                spinnerCities.updateClear();
                posTypeCity = -1;
            }
        }
        List<String> list = getCitiesList(region);
        // Cleared so that rebuilding for another region replaces the old items instead of adding
        // to them.
        citiesKeyPair.clear();

        if(posTypeCity>=list.size()) {
            posTypeCity = -1;
            spinnerCities.updateClear();
        }

                for (int i = 0; i < list.size(); i++) {
                    KeyPairBoolData h = new KeyPairBoolData();
                    // Ids are 1-based list positions, not the cities' own ids.
                    h.setId(i + 1);
                    h.setName(list.get(i));
                    if (posTypeCity == i) {
                        h.setSelected(true);
                    } else {
                        h.setSelected(false);
                    }
                    citiesKeyPair.add(h);
                }

        // The listener takes the last selected item as the position. If no item is selected,
        // posTypeCity keeps its previous value.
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

    public void setRegionSpinner(StatusDTO.Region region) {
        // Same id search as for cities. With no match, the index ends equal to regions.size(), and
        // no item below is marked selected.
        int selection = 0;
        for (StatusDTO.Region x : regions) {
            if (x.getId() == region.getId()) {
                break;
            }
            selection++;
        }
        posTypeRegion = selection;
        List<String> list = getRegionsList();

                for (int i = 0; i < list.size(); i++) {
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
        // Picking a region rebuilds the city list for it with isBegin true. With needFirstCityCheck
        // this leaves no city chosen, and the new region must have at least one city.
        spinnerRegions.setOnItemSelect(new SingleSpinnerSearch.OnItemSelect() {
            @Override
            public void onItemSelect(List<KeyPairBoolData> items) {

                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).isSelected()) {
                        posTypeRegion = i;
                    }
                }
                // posTypeRegion has just been updated from items, so the city list is built for
                // the newly picked region.
                StatusDTO.Region r = regions.get(posTypeRegion);
                setCitiesSpinner(r,r.getCities().get(0),true);
            }
        });


    }

    /**
     * Names follow the order of regions, so a list index equals the region index. The list is
     * empty while regions is null.
     */
    public List<String> getRegionsList() {
        List<String> listRegions = new ArrayList<>();
        if (regions != null)
            for (StatusDTO.Region e : regions) {
                listRegions.add(e.getName());
            }
        return listRegions;

    }

    public List<String> getCitiesList(StatusDTO.Region region) {
        List<String> listCitys = new ArrayList<>();
        // The guard checks the static list, not the region argument, so region and its cities must
        // not be null here.
        if (regions != null) {
            for (StatusDTO.City e : region.getCities()) {
                listCitys.add(e.getName());
            }
        }
        return listCitys;

    }

    public boolean isSwitchChechedForRC() {
        // True while the region and city block is shown. The switch listener ties linear_main's
        // visibility to this state.
        return sw_popout.isChecked();
    }

    public void setValueSwitcher(boolean checked) {
        sw_popout.setChecked(checked);
    }

}
