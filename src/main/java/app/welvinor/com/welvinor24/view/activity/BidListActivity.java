/*
 * Lists the customer's orders through two requests chained one after the other. The service
 * categories come first, then the orders. The adapter is built from both lists. Every failure path
 * ends in showError.
 */
package app.welvinor.com.welvinor24.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import app.welvinor.com.welvinor24.App;
import app.welvinor.com.welvinor24.net.model.OrderDTO;
import app.welvinor.com.welvinor24.net.model.Service;
import app.welvinor.com.welvinor24.util.helper.AccountHelper;
import app.welvinor.com.welvinor24.util.helper.NetUtil;
import app.welvinor.com.welvinor24.view.adapter.list.BidListAdapter;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The customer's orders; a row opens BidActivity to edit or remove the order.
 */
public class BidListActivity extends ListScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "Мои заявки");
    }

    /**
     * Reloads on every return, so an order edited or removed in BidActivity shows as it is now.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The progress bar shows until a list is set or an error is reported.
        pb_load.setVisibility(View.VISIBLE);
        App.getAPISericeObject().getServiceCategiries().enqueue(new Callback<List<Service>>() {
            @Override
            public void onResponse(Call<List<Service>> call, Response<List<Service>> response) {
                // The body is taken before the code check, and it is kept final so the inner
                // callback can use it.
                final List<Service> services = response.body();
                // When NetUtil.checkCode returns true the callback stops here, and the progress
                // bar stays visible.
                if (NetUtil.checkCode(BidListActivity.this, response)) return;
                if (services == null) {
                    showError();
                    return;
                }
                // The orders are requested only after the categories arrive, since BidListAdapter
                // needs both.
                App.getAPISericeObject().getMyOrders(AccountHelper.getAccountResponse()).enqueue(new Callback<List<OrderDTO>>() {
                    @Override
                    public void onResponse(Call<List<OrderDTO>> call, Response<List<OrderDTO>> response) {
                        // The same early return as for the first request, and here too the
                        // progress bar stays visible.
                        if (NetUtil.checkCode(BidListActivity.this, response)) return;
                        if (response.body() == null) {
                            showError();
                        } else {
                            pb_load.setVisibility(View.GONE);
                            // A new adapter replaces the old one on each resume.
                            list.setAdapter(new BidListAdapter(BidListActivity.this, response.body(), services));
                        }
                    }

                    @Override
                    public void onFailure(Call<List<OrderDTO>> call, Throwable t) {
                        showError();
                    }
                });
            }

            @Override
            public void onFailure(Call<List<Service>> call, Throwable t) {
                showError();
            }
        });
    }

    /**
     * Shared by both requests: it hides the progress bar, then shows one message for any failure.
     */
    private void showError() {
        pb_load.setVisibility(View.GONE);
        Toast.makeText(this, "Возникла ошибка при загрузке заявок!", Toast.LENGTH_SHORT).show();
    }
}
