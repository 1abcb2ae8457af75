/*
 * Search filter posted to the account search endpoints. It extends AuthorizationResponse directly,
 * so it carries what that type holds, such as the token, but none of IProfileInfo's category
 * loading. Single-value and list forms of the same filter sit side by side, such as vehicleType
 * and vehicleTypes, next to a Type scope and city and region ids. setProfileTruck fills the size
 * filters from a truck form, and getTest builds a fixed sample.
 */
package app.welvinor.com.welvinor24.net.model;

import app.welvinor.com.welvinor24.view.view.service.TruckingView;

import java.util.ArrayList;
import java.util.List;

/**
 * Данные для поиск
 */
public class SearchDTO extends AuthorizationResponse {
    private Long serviceCategory;
    /**
     * Declared as Integer here, while OrderDTO keeps maxWeightCourier as a Double.
     */
    private Integer maxWeightCourier;
    private Long vehicleType;
    private Double width;
    private Double height;
    private Double length;
    private Integer numberOfPassenger;
    private Double weight;
    private Double volume;
    /**
     * A list, although its accessors are the singular getPaymentForm and setPaymentForm; getTest
     * assigns it directly.
     */
    private List<Long> paymentForms;
    private String phoneNumber;
    private List<Long> loadingTypes;
    private List<Long> serviceTypes;
    private List<Long> vehicleTypes;
    private Type type;
    /**
     * Both start at -1 instead of null, so a filter that never had a city or region set still
     * holds -1.
     */
    private Long city = -1L;
    private Long region = -1L;

    /**
     * Scope of the search. The type field has no initializer, so it stays null until setType is
     * called.
     */
    public static enum Type {
        ALL,
        FAVORITES,
        FREE,
        ASSOCIATED
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Long getCity() {
        return city;
    }

    public void setCity(Long city) {
        this.city = city;
    }

    public Long getRegion() {
        return region;
    }

    public void setRegion(Long region) {
        this.region = region;
    }

    /**
     * Sample filter with category 3, payment form 1 and a fixed phone number. Every other field
     * keeps its default, so city and region stay at -1.
     */
    public static SearchDTO getTest() {
        SearchDTO searchDTO = new SearchDTO();
        searchDTO.serviceCategory = 3L;
        List<Long> pay = new ArrayList<>();
        pay.add(1L);
        searchDTO.setPhoneNumber("+79990000000");
        searchDTO.paymentForms = pay;
        return searchDTO;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Long getServiceCategory() {
        return serviceCategory;
    }

    public void setServiceCategory(Long serviceCategory) {
        this.serviceCategory = serviceCategory;
    }

    public Integer getMaxWeightCourier() {
        return maxWeightCourier;
    }

    public void setMaxWeightCourier(Integer maxWeightCourier) {
        this.maxWeightCourier = maxWeightCourier;
    }

    public Long getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(Long vehicleType) {
        this.vehicleType = vehicleType;
    }

    public Double getWidth() {
        return width;
    }

    public void setWidth(Double width) {
        this.width = width;
    }

    public Double getHeight() {
        return height;
    }

    public void setHeight(Double height) {
        this.height = height;
    }

    public Double getLength() {
        return length;
    }

    public void setLength(Double length) {
        this.length = length;
    }

    public Integer getNumberOfPassenger() {
        return numberOfPassenger;
    }

    public void setNumberOfPassenger(Integer numberOfPassenger) {
        this.numberOfPassenger = numberOfPassenger;
    }

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public Double getVolume() {
        return volume;
    }

    public void setVolume(Double volume) {
        this.volume = volume;
    }

    public List<Long> getPaymentForm() {
        return paymentForms;
    }

    public void setPaymentForm(List<Long> paymentForm) {
        this.paymentForms = paymentForm;
    }

    public List<Long> getLoadingTypes() {
        return loadingTypes;
    }

    public void setLoadingTypes(List<Long> loadingTypes) {
        this.loadingTypes = loadingTypes;
    }

    public List<Long> getServiceTypes() {
        return serviceTypes;
    }

    public void setServiceTypes(List<Long> serviceTypes) {
        this.serviceTypes = serviceTypes;
    }

    public List<Long> getVehicleTypes() {
        return vehicleTypes;
    }

    public void setVehicleTypes(List<Long> vehicleTypes) {
        this.vehicleTypes = vehicleTypes;
    }
    /**
     * Follows the same all-or-nothing rule as the order version: all six strings must be non-empty
     * before any field is set, otherwise it returns false and changes nothing. Unlike the order
     * version, it also copies loadingTypes from the form. Example: weight "" leaves every field
     * untouched and returns false. Text that valueOf cannot parse throws partway through, after
     * the earlier setters have run.
     */
    public boolean setProfileTruck(TruckingView.ProfileTruck profileTruck) {
        boolean isShouldBeFilled = true;

        isShouldBeFilled = isShouldBeFilled && !profileTruck.height.isEmpty();
        isShouldBeFilled = isShouldBeFilled && !profileTruck.length.isEmpty();
        isShouldBeFilled = isShouldBeFilled && !profileTruck.width.isEmpty();
        isShouldBeFilled = isShouldBeFilled && !profileTruck.numberOfPassenger.isEmpty();
        isShouldBeFilled = isShouldBeFilled && !profileTruck.volume.isEmpty();
        isShouldBeFilled = isShouldBeFilled && !profileTruck.weight.isEmpty();

        if (isShouldBeFilled) {
            this.setHeight(Double.valueOf(profileTruck.height));
            this.setLength(Double.valueOf(profileTruck.length));
            this.setWidth(Double.valueOf(profileTruck.width));
            this.setLoadingTypes(profileTruck.loadingTypes);
            this.setNumberOfPassenger(Integer.valueOf(profileTruck.numberOfPassenger));
            this.setVolume(Double.valueOf(profileTruck.volume));
            this.setWeight(Double.valueOf(profileTruck.weight));
        }

        return isShouldBeFilled;
    }
}
