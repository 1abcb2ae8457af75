/*
 * Sends a device location to the server from a background task: doInBackground copies the first
 * Location's coordinates and the stored account token into a LocationDTO and queues it with the
 * API service. The Retrofit call is enqueued, so the task finishes before the server answers, and
 * the callbacks only log the outcome.
 */
package app.welvinor.com.welvinor24.services;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import app.welvinor.com.welvinor24.App;
import app.welvinor.com.welvinor24.net.JsonResponse;
import app.welvinor.com.welvinor24.net.model.LocationDTO;
import app.welvinor.com.welvinor24.util.helper.AccountHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocationWebService extends AsyncTask<Location,String,Boolean> {

    private final Context context;
    private double latitude;
    private double longitude;

    public LocationWebService(Context context) {

        this.context = context;

    }



    @Override

    protected Boolean doInBackground(Location... locations) {


        // Only the first location is read; calling execute with no arguments fails here.
        Location loc = locations[0];

         latitude = loc.getLatitude();

          longitude = loc.getLongitude();

        LocationDTO locationDTO = new LocationDTO();
        locationDTO.setLatitude(latitude);
        locationDTO.setLongitude(longitude);
        locationDTO.setToken(AccountHelper.getToken());
        App.getAPISericeObject().sendLocation(locationDTO).enqueue(new Callback<JsonResponse>() {
            @Override
            public void onResponse(Call<JsonResponse> call, Response<JsonResponse> response) {
                Log.d("123","1234 ");
            }

            @Override
            public void onFailure(Call<JsonResponse> call, Throwable t) {
                Log.d("123","1256");
            }
        });





            // Returned right after enqueueing, so onPostExecute always receives null and never
            // learns whether the send succeeded.
            return null;

    }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

        }

}
