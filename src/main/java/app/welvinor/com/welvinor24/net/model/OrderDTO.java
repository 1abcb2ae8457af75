/*
 * Order model posted to and read from the order endpoints. It inherits the type id lists and
 * category loading from IProfileInfo and adds location, owner, executor, size and passenger
 * fields. setProfileTruck copies truck sizes from a form only when every value is filled, and
 * getTestInst builds a fixed sample. Region and city are held as StatusDTO objects, while free
 * weight and volume have no fields behind them.
 */
package app.welvinor.com.welvinor24.net.model;

import app.welvinor.com.welvinor24.view.view.service.TruckingView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Заказ
 */
public class OrderDTO extends IProfileInfo implements Serializable {
    private Long id;
    /**
     * Coordinates are kept as text, for example the "13" that getTestInst uses, not as numbers.
     */
    private String latitude;
    private String longitude;
    private String address;
    private Long owner;
    private String ownerPhone;

    private Long executor;
    private String description;

    private Double maxWeightCourier;
    private String name;
    private Double width;
    private Double height;
    private Double length;
    private Integer numberOfPassenger;
    private Double weight;
    private Double volume;
    private String phoneNumber;
    private StatusDTO.City city;
    private StatusDTO.Region region;

    public StatusDTO.City getCity() {
        return city;
    }

    public void setCity(StatusDTO.City city) {
        this.city = city;
    }

    public StatusDTO.Region getRegion() {
        return region;
    }

    /**
     * Always returns -1 for an order, whatever else is set; getFreeVolume does the same.
     */
    @Override
    public Double getFreeWeight() {
        return -1D;
    }

    @Override
    public Double getFreeVolume() {
        return -1D;
    }

    public void setRegion(StatusDTO.Region region) {
        this.region = region;
    }

    public String getOwnerPhone() {
        return ownerPhone;
    }

    public void setOwnerPhone(String ownerPhone) {
        this.ownerPhone = ownerPhone;
    }

    /**
     * Builds a sample with category 3, payment form 1 and service type 1. Id, region, city and all
     * sizes stay null, so their getters return null for it.
     */
    public static OrderDTO getTestInst() {
        String latitude = "13";
        String longitude = "13";
        String address = "adress adress";
        Long owner = 10L;
        Long serviceCategory = 3L;
        List<Long> paymentForms = new ArrayList<>();
        List<Long> serviceTypes = new ArrayList<>();
        paymentForms.add(1L);
        String description = "desc";
        long serviceType = 1L;
        serviceTypes.add(serviceType);

        OrderDTO orderDTO = new OrderDTO();
        orderDTO.setLatitude(latitude);
        orderDTO.setLongitude(longitude);
        orderDTO.setAddress(address);
        orderDTO.setOwner(owner);
        orderDTO.setDescription(description);
        orderDTO.setServiceType(serviceTypes);
        orderDTO.setServiceCategory(serviceCategory);
        orderDTO.setPaymentForms(paymentForms);
        return orderDTO;
    }

    /**
     * Reads ownerPhone; setPhoneNumber writes the separate phoneNumber field.
     */
    public String getPhoneNumber() {
        return ownerPhone;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * The form values are strings, and all six must be non-empty; && skips the remaining checks
     * after the first empty one. Only then are all six parsed and set, so a partly filled form
     * changes nothing and returns false. Example: height "2.5", length "6", width "2", passengers
     * "1", volume "30" and weight "1500" store 2.5, 6.0, 2.0, 1, 30.0 and 1500.0 and return true.
     * Text that valueOf cannot parse throws after the earlier setters have already run. Loading
     * types are not copied here.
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
            this.setNumberOfPassenger(Integer.valueOf(profileTruck.numberOfPassenger));
            this.setVolume(Double.valueOf(profileTruck.volume));
            this.setWeight(Double.valueOf(profileTruck.weight));
        }

        return isShouldBeFilled;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Long getOwner() {
        return owner;
    }

    public void setOwner(Long owner) {
        this.owner = owner;
    }

    public Long getExecutor() {
        return executor;
    }

    public void setExecutor(Long executor) {
        this.executor = executor;
    }

    /**
     * Implements the abstract getter by returning the public paymentForms field inherited from
     * IProfileInfo.
     */
    public List<Long> getPaymentForms() {
        return paymentForms;
    }

    public void setPaymentForms(List<Long> paymentForms) {
        this.paymentForms = paymentForms;
    }

    /**
     * Alias over the inherited serviceTypes list, the same one getServiceTypes returns;
     * getTestInst fills it through setServiceType.
     */
    public List<Long> getServiceType() {
        return serviceTypes;
    }

    public void setServiceType(List<Long> serviceType) {
        this.serviceTypes = serviceType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Double getMaxWeightCourier() {
        return maxWeightCourier;
    }

    @Override
    public String getName() {
        return "name test";
    }

    public void setMaxWeightCourier(Double maxWeightCourier) {
        this.maxWeightCourier = maxWeightCourier;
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
}
