package app.welvinor.com.welvinor24;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import app.welvinor.com.welvinor24.net.APIService;
import app.welvinor.com.welvinor24.util.Setting;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the one APIService of the app. The server address is the setting server_url.
 */
public class App extends Application {

    private static APIService apiService;

    @Override
    public void onCreate() {
        super.onCreate();
        Setting.setContext(this);
        // Replies reach the callbacks on the main thread, as on a device.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        apiService = new Retrofit.Builder()
                .baseUrl(getString(R.string.server_url))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build()
                .create(APIService.class);
    }

    public static APIService getAPISericeObject() {
        return apiService;
    }
}
