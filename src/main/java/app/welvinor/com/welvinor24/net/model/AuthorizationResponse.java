package app.welvinor.com.welvinor24.net.model;

import java.io.Serializable;

/**
 * The authorization content that the requests carry in their body.
 */
public class AuthorizationResponse implements Serializable {
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
