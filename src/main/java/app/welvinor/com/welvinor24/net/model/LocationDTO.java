/*
 * A position with latitude and longitude, sent along with the token field inherited from
 * AuthorizationResponse.
 */
package app.welvinor.com.welvinor24.net.model;

public class LocationDTO extends AuthorizationResponse {
    private double latitude;
    private double longitude;

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
