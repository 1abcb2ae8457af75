package app.welvinor.com.welvinor24.net.model;

import java.io.Serializable;
import java.util.List;

/**
 * A service category with its service types, payment forms and vehicle types.
 */
public class Service implements Serializable {
    private Long id;
    private String name;
    private List<Value> serviceTypes;
    private List<Value> paymentForms;
    private List<Value> vehicleTypes;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Value> getServiceTypes() {
        return serviceTypes;
    }

    public List<Value> getPaymentForms() {
        return paymentForms;
    }

    public List<Value> getVehicleTypes() {
        return vehicleTypes;
    }

    /**
     * An entry of a catalogue: id and display name.
     */
    public static class Value implements Serializable {
        private long id;
        private String name;

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
