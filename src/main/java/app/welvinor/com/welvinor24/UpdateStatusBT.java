/*
 * Background task that wraps the stored token in a new AuthorizationResponse off the UI thread,
 * then yields null.
 */
package app.welvinor.com.welvinor24;

import android.os.AsyncTask;

import app.welvinor.com.welvinor24.net.model.AuthorizationResponse;
import app.welvinor.com.welvinor24.util.helper.AccountHelper;

public class UpdateStatusBT extends AsyncTask<Void, String, Boolean> {

    @Override
    protected Boolean doInBackground(Void... voids) {
        AuthorizationResponse ar = new AuthorizationResponse();
        ar.setToken(AccountHelper.getToken());
        // The built object is not passed on, so onPostExecute receives null.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
    }
}
