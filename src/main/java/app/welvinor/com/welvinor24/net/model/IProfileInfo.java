/*
 * Abstract base for models that describe a profile or an order by id lists of vehicle, service,
 * loading and payment types, and that turn those ids into readable text. loadCat fetches all
 * service categories and keeps the one whose id equals serviceCategory. Only then does it call
 * loadLoadTypes, and OnCatLoad fires after both responses pass the status check with a body. The
 * getInst methods read the stored category and loading types, so they depend on that chain having
 * finished. It extends AuthorizationResponse, so an instance can be posted where the endpoints
 * expect the auth body.
 */
package app.welvinor.com.welvinor24.net.model;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import app.welvinor.com.welvinor24.App;
import app.welvinor.com.welvinor24.net.APIService;
import app.welvinor.com.welvinor24.util.helper.AccountHelper;
import app.welvinor.com.welvinor24.util.helper.NetUtil;

import java.io.Serializable;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

abstract public class IProfileInfo extends AuthorizationResponse implements Serializable {
    /**
     * Written only by loadLoadTypes and read by getInstLoadTypes; it is null before the first
     * response.
     */
    private List<Service.Value> loadTypesInst;//Для поиска/создания заказа
    private List<Long> loadingTypes;// Тип погрузки
    public Long serviceCategory;// Категории услуг
    private List<Long> vehicleTypes;// Тип транспорта
    public List<Long> serviceTypes;// Типы услуг
    public List<Long> paymentForms;// Формы оплаты
    /**
     * The whole category list from the latest loadCat response. It is null before that, or when
     * the response had no body.
     */
    private List<Service> services;// Категория услуг в "читабельном виде"
    /**
     * The category that matches serviceCategory, set by loadCat. getInstCat, getInstServiceType,
     * getInstPays and getInstVehicle dereference it, so they throw until it is set.
     */
    private Service service;// Выбранная категория в "читабельном виде"

    abstract public StatusDTO.Region getRegion();

    abstract public StatusDTO.City getCity();

    public List<Service> getServices() {
        return services;
    }

    public String getInstCat() {
        return service.getName();
    }

    /**
     * Walks the chosen category's types in their own order and appends a name plus a newline once
     * for each matching id in getServiceTypes. Example: category types {1 Van, 2 Truck} with ids
     * [2, 1] give "Van\nTruck\n". A repeated id repeats its line, and an id absent from the
     * category is dropped.
     */
    public String getInstServiceType() {
        StringBuilder sb = new StringBuilder();
        List<Service.Value> values = service.getServiceTypes();
        for (Service.Value value : values) {
            for (Long aLong : getServiceTypes()) {
                if (aLong.equals(value.getId())) {
                    sb.append(value.getName() + "\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Uses the same matching as getInstServiceType over payment forms. getPaymentForms is abstract
     * here, so the subclass supplies the ids.
     */
    public String getInstPays() {
        StringBuilder sb = new StringBuilder();
        List<Service.Value> values = service.getPaymentForms();
        for (Service.Value value : values) {
            for (Long aLong : getPaymentForms()) {
                Log.d("123", "123");
                if (aLong.equals(value.getId())) {
                    sb.append(value.getName() + "\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Uses the same matching over vehicle types, reading the vehicleTypes list that getVehicleType
     * also returns.
     */
    public String getInstVehicle() {
        StringBuilder sb = new StringBuilder();
        List<Service.Value> values = service.getVehicleTypes();
        for (Service.Value value : values) {
            for (Long aLong : getVehicleTypes()) {
                if (aLong.equals(value.getId())) {
                    sb.append(value.getName() + "\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Matches against loadTypesInst instead of the category, so loadLoadTypes must have stored a
     * non-null list first. The id is boxed into a Long before equals because Long.equals returns
     * false for any other type.
     */
    public String getInstLoadTypes() {
        StringBuilder sb = new StringBuilder();
        List<Service.Value> values = loadTypesInst;
        for (Service.Value value : values) {
            for (Long aLong : getLoadingTypes()) {
                if (aLong.equals(new Long(value.getId()))) {
                    sb.append(value.getName() + "\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Posts the stored account response to fetch loading types. The body is stored before the
     * status check, so any reply, even a null body, replaces loadTypesInst. onCatLoad runs only
     * when NetUtil.checkCode returns false and the body is non-null; a null body or a network
     * failure shows a toast and never calls it.
     */
    public void loadLoadTypes(Context context, OnCatLoad onCatLoad) {
        App.getAPISericeObject().getLoadTypes(AccountHelper.getAccountResponse()).enqueue(new Callback<List<Service.Value>>() {
            @Override
            public void onResponse(Call<List<Service.Value>> call, Response<List<Service.Value>> response) {
                loadTypesInst = response.body();
                if (!NetUtil.checkCode(context, response)) {
                    if (loadTypesInst == null) {
                        Toast.makeText(context, "Возникла ошибка при зaгрузке категорий ", Toast.LENGTH_SHORT).show();
                    } else {
                        if (onCatLoad != null) {
                            onCatLoad.onCatLoad();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Service.Value>> call, Throwable t) {
                Toast.makeText(context, "Возникла ошибка при зaгрузке категорий ", Toast.LENGTH_SHORT).show();
            }
        });
    }

    abstract public Long getId();

    abstract public String getName();

    abstract public String getDescription();

    abstract public String getPhoneNumber();

    abstract public Double getHeight();

    abstract public Double getLength();

    abstract public Double getWidth();

    abstract public Double getWeight();

    abstract public Double getVolume();

    abstract public Integer getNumberOfPassenger();

    abstract public Double getMaxWeightCourier();

    abstract public Double getFreeVolume();

    abstract public Double getFreeWeight();


    /**
     * First step of the chain. It stores the list, then compares each id with serviceCategory; for
     * example 3L becomes int 3 and is compared as Long 3. serviceCategory must be non-null. When
     * several categories match, the last one wins. When none match and no category was stored
     * earlier, a toast is shown and loading types are not fetched.
     */
    public void loadCat(Context context, final OnCatLoad onCatLoad) {
        APIService server = App.getAPISericeObject();
        server.getServiceCategiries().enqueue(new Callback<List<Service>>() {
            @Override
            public void onResponse(Call<List<Service>> call, Response<List<Service>> response) {
                services = response.body();
                if (!NetUtil.checkCode(context, response)) {
                    if (services == null) {
                        Toast.makeText(context, "Возникла ошибка при зaгрузке категорий  ", Toast.LENGTH_SHORT).show();
                    } else {
                        int catId = serviceCategory.intValue();
                        for (Service service : services) {
                            if (service.getId().equals(new Long(catId))) {
                                IProfileInfo.this.service = service;
                            }
                        }
                        if (IProfileInfo.this.service == null) {
                            Toast.makeText(context, "Возникла ошибка при зaгрузке категорий  ", Toast.LENGTH_SHORT).show();
                        } else {
                            loadLoadTypes(context,onCatLoad);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Service>> call, Throwable t) {
                Toast.makeText(context, "Возникла ошибка при зaгрузке категорий (интернет-соединение потеряно) ", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Takes no arguments, so the listener reads the results back from this object through the
     * getInst methods.
     */
    public interface OnCatLoad {
        void onCatLoad();
    }

    public List<Long> getLoadingTypes() {
        return loadingTypes;
    }

    public void setLoadingTypes(List<Long> loadingTypes) {
        this.loadingTypes = loadingTypes;
    }

    public List<Long> getVehicleTypes() {
        return vehicleTypes;
    }

    public void setVehicleTypes(List<Long> vehicleTypes) {
        this.vehicleTypes = vehicleTypes;
    }

    public List<Long> getServiceTypes() {
        return serviceTypes;
    }

    public void setServiceTypes(List<Long> serviceTypes) {
        this.serviceTypes = serviceTypes;
    }

    public Long getServiceCategory() {
        return serviceCategory;
    }

    public void setServiceCategory(Long serviceCategory) {
        this.serviceCategory = serviceCategory;
    }

    abstract public List<Long> getPaymentForms();

    /**
     * Alias of getVehicleTypes over the same list; both setters replace the same field.
     */
    public List<Long> getVehicleType() {
        return vehicleTypes;
    }

    public void setVehicleType(List<Long> vehicleType) {
        this.vehicleTypes = vehicleType;
    }
}
