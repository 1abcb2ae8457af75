package app.welvinor.com.welvinor24.net.model;

/**
 * Price of one day of the tariff.
 */
public class Price {
    private long value;

    public long getValue() {
        return value;
    }
}
