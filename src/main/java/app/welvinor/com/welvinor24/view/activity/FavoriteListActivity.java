/*
 * Loads the favourite executors with one request on each resume and shows them through
 * FavoriteListAdapter.
 */
package app.welvinor.com.welvinor24.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.welvinor.com.welvinor24.App;
import app.welvinor.com.welvinor24.net.model.Profile;
import app.welvinor.com.welvinor24.util.helper.AccountHelper;
import app.welvinor.com.welvinor24.util.helper.NetUtil;
import app.welvinor.com.welvinor24.view.adapter.list.FavoriteListAdapter;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The favourite executors; a row opens ExecuterInfoActivity with the remove button.
 */
public class FavoriteListActivity extends ListScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "Избранное");
    }

    /**
     * Reloads on every return, so a favourite removed in ExecuterInfoActivity is gone.
     */
    @Override
    protected void onResume() {
        super.onResume();
        pb_load.setVisibility(View.VISIBLE);
        App.getAPISericeObject().getLitsFavorites(AccountHelper.getAccountResponse()).enqueue(new Callback<List<Profile>>() {
            @Override
            public void onResponse(Call<List<Profile>> call, Response<List<Profile>> response) {
                // When NetUtil.checkCode returns true the callback stops here, and the progress
                // bar stays visible.
                if (NetUtil.checkCode(FavoriteListActivity.this, response)) return;
                // Hidden before the body check, so both the error branch and the list branch leave
                // it gone.
                pb_load.setVisibility(View.GONE);
                if (response.body() == null) {
                    Toast.makeText(FavoriteListActivity.this, "Возникла ошибка ", Toast.LENGTH_SHORT).show();
                } else {
                    // A new adapter replaces the previous one on each resume.
                    list.setAdapter(new FavoriteListAdapter(FavoriteListActivity.this, response.body()));
                }
            }

            @Override
            public void onFailure(Call<List<Profile>> call, Throwable t) {
                // A network failure is reported with the same toast as a null body.
                pb_load.setVisibility(View.GONE);
                Toast.makeText(FavoriteListActivity.this, "Возникла ошибка ", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
