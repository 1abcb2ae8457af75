/*
 * Executor status, exchanged with the token inherited from AuthorizationResponse. The type decides
 * which of the other fields carry meaning. Region and City are catalogue entries, and a Region
 * lists the cities that belong to it.
 */
package app.welvinor.com.welvinor24.net.model;

import java.io.Serializable;
import java.util.List;

/**
 * Status of an executor. An ASSOCIATED executor keeps the region, city and free capacity here;
 * a BUSY one the time (seconds) when it will be free.
 */
public class StatusDTO extends AuthorizationResponse {

    /**
     * Gson maps the JSON names onto these constants. MarkFactory gives FREE, BUSY and ASSOCIATED
     * their own markers and draws every other type with the order marker.
     */
    public enum Type {
        OFFLINE,
        FREE,
        BUSY,
        ASSOCIATED,
        /**
         * MarkFactory's switch falls to its default for this constant and uses the order marker.
         */
        Black
    }

    private Type type;
    /**
     * A primitive long, so a reply without this field reads as 0.
     */
    private long willBeFree;
    /**
     * Boxed, so the value is null when absent. Profile.getFreeWeight returns it as it is.
     */
    private Double freeWight;
    private Double freeVolume;
    private Region region;
    private City city;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public long getWillBeFree() {
        return willBeFree;
    }

    public void setWillBeFree(long willBeFree) {
        this.willBeFree = willBeFree;
    }

    public Double getFreeWight() {
        return freeWight;
    }

    public void setFreeWight(Double freeWight) {
        this.freeWight = freeWight;
    }

    public Double getFreeVolume() {
        return freeVolume;
    }

    public void setFreeVolume(Double freeVolume) {
        this.freeVolume = freeVolume;
    }

    public Region getRegion() {
        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public static class Region implements Serializable {
        private int id;
        private String name;
        /**
         * The cities listed under this region, each a City with its own id and name.
         */
        private List<City> cities;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public List<City> getCities() {
            return cities;
        }
    }

    public static class City implements Serializable {
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
