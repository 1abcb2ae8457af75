/*
 * Sign-in body with a phone number and a password, which Gson writes under these field names.
 */
package app.welvinor.com.welvinor24.net.model;

public class AuthorizationRequest {
    private String phoneNumber;
    private String password;

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
