/*
 * Account model that fills the getters declared by IProfileInfo. Identity, position, vehicle sizes
 * and courier capacity are held here. Region, city and free capacity are read through the
 * StatusDTO. setProfileTruck copies the vehicle fields typed on the trucking form, as strings,
 * into the numeric fields. paymentForms is not declared here, so it is the field inherited from
 * IProfileInfo.
 */
package app.welvinor.com.welvinor24.net.model;

import app.welvinor.com.welvinor24.view.view.service.TruckingView;

import java.util.List;

/**
 * Account of a customer or an executor. Region, city and free capacity are those of the status,
 * where an ASSOCIATED executor keeps them.
 */
public class Profile extends IProfileInfo {
    /**
     * Boxed types stay null when the server's JSON omits the field, because Gson leaves absent
     * fields at their default value.
     */
    private Long id;
    private String role;
    /**
     * The four overrides below read through status without a check, so status must be set before
     * they are called.
     */
    private StatusDTO status;
    private Double latitude;
    private Double longitude;
    private String name;
    private String description;
    private String phoneNumber;
    private Double width;
    private Double height;
    private Double length;
    private Double weight;
    private Double volume;
    private Integer numberOfPassenger;
    private Double maxWeightCourier;

    @Override
    public StatusDTO.Region getRegion() {
        return status.getRegion();
    }

    @Override
    public StatusDTO.City getCity() {
        return status.getCity();
    }

    @Override
    public Double getFreeVolume() {
        return status.getFreeVolume();
    }

    @Override
    public Double getFreeWeight() {
        // Reads freeWight, which StatusDTO spells that way, so that a field rename there must be
        // matched here.
        return status.getFreeWight();
    }

    /**
     * Same rule as OrderDTO.setProfileTruck: the sizes and loading types are copied only when all
     * six strings are non-empty.
     */
    public boolean setProfileTruck(TruckingView.ProfileTruck profileTruck) {
        // isEmpty treats a string of spaces as filled, and such a string then fails to parse
        // below. A null string in profileTruck throws NullPointerException here, before any field
        // changes.
        boolean isShouldBeFilled = !profileTruck.height.isEmpty() && !profileTruck.length.isEmpty()
                && !profileTruck.width.isEmpty() && !profileTruck.numberOfPassenger.isEmpty()
                && !profileTruck.volume.isEmpty() && !profileTruck.weight.isEmpty();
        if (isShouldBeFilled) {
            // Double.valueOf throws NumberFormatException on non-numeric text. Fields assigned
            // before the failing one keep their new values: with height "2.5" and length "x",
            // height becomes 2.5 and then the exception leaves the method.
            height = Double.valueOf(profileTruck.height);
            length = Double.valueOf(profileTruck.length);
            width = Double.valueOf(profileTruck.width);
            // The loading types are copied together with the sizes, through the setter that
            // IProfileInfo provides.
            setLoadingTypes(profileTruck.loadingTypes);
            numberOfPassenger = Integer.valueOf(profileTruck.numberOfPassenger);
            volume = Double.valueOf(profileTruck.volume);
            weight = Double.valueOf(profileTruck.weight);
        }
        // If volume is "" and the other five are filled, the result is false and no field is
        // touched. The caller learns from this value whether the form was applied.
        return isShouldBeFilled;
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public StatusDTO getStatus() {
        return status;
    }

    public void setStatus(StatusDTO status) {
        this.status = status;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public Double getHeight() {
        return height;
    }

    @Override
    public Double getLength() {
        return length;
    }

    @Override
    public Double getWidth() {
        return width;
    }

    @Override
    public Double getWeight() {
        return weight;
    }

    @Override
    public Double getVolume() {
        return volume;
    }

    @Override
    public Integer getNumberOfPassenger() {
        return numberOfPassenger;
    }

    @Override
    public Double getMaxWeightCourier() {
        return maxWeightCourier;
    }

    public void setMaxWeightCourier(Double maxWeightCourier) {
        this.maxWeightCourier = maxWeightCourier;
    }

    @Override
    public List<Long> getPaymentForms() {
        // Returns the list held by the inherited field; setPaymentForms replaces that reference.
        return paymentForms;
    }

    public void setPaymentForms(List<Long> paymentForms) {
        this.paymentForms = paymentForms;
    }
}
