package app.welvinor.com.welvinor24.net;

/**
 * Reply of the server to a command: OK is success, any other status a failure.
 */
public class JsonResponse {

    public enum Status {
        OK,
        ERROR
    }

    private Status status;

    public Status getStatus() {
        return status;
    }
}
