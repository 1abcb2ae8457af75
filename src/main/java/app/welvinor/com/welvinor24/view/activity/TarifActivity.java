/*
 * Shows the daily account price, takes a number of days and an agreement checkbox, then opens a
 * payment form in a WebView. onCreate loads the price from Setting into tarif_price. The days
 * watcher keeps cost at price times days, and the checkbox enables the pay button unless the price
 * is 0. Pressing pay with a non-empty days field hides the info panel and loads an HTML form
 * carrying cost and the profile id, which its script submits at once to an external payment page.
 * The agreement text is read from an asset file and shown in a dialog.
 */
package app.welvinor.com.welvinor24.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.welvinor.com.welvinor24.R;
import app.welvinor.com.welvinor24.util.HideKeyBoardUtil;
import app.welvinor.com.welvinor24.util.Setting;
import app.welvinor.com.welvinor24.util.ViewUtil;
import app.welvinor.com.welvinor24.util.helper.AccountHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TarifActivity extends AppCompatActivity implements View.OnClickListener {
    private WebView mWebView;
    /**
     * Price per day, shared by all instances; it is -1 until onCreate reads it from Setting.
     */
    static long tarif_price = -1;

    /**
     * With show true, swaps the info panel for the web panel and loads a form holding the current
     * cost and the profile id; its script submits the form as soon as it loads. With false, only
     * the panels are swapped back.
     */
    void showWeb(boolean show) {
        if (show) {
            linear_web.setVisibility(View.VISIBLE);
            linear_info.setVisibility(View.GONE);

            long id = AccountHelper.getProfile().getId();

            this.myHtmlString = "<form id=\"myform\" " +
                    "action=\"https://money.yandex.ru/eshop.xml\" method=\"post\">" +
                    "<input" +
                    " name=\"shopId\" value=\"YOUR_SHOP_ID\" type=\"hidden\"/>" +
                    "<input" +
                    " name=\"scid\" value=\"YOUR_SCID\" type=\"hidden\"/>" +

                    "<input name = \"sum\" value = \" " + cost + ".0 \" type = \"hidden\" >" +
                    "<input name = \"paymentType\" value = \"AC\" type = \"hidden\" / >" +
                    "<input name = \"customerNumber\" value = \""+id+"  \" type = \"hidden\" / >" +
                    "<input name = \"orderNumber\" value = \"\" type = \"hidden\" / >" +

                    "</form ><script >setTimeout(function() {document.getElementById('myform').submit();},0);</script >";
            mWebView.loadDataWithBaseURL("blarg://ignored", myHtmlString, "text/html", "utf-8", "");

        } else {
            linear_web.setVisibility(View.GONE);
            linear_info.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps every followed link inside mWebView and shows pb_load from the start to the end of
     * each page load.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            pb_load.setVisibility(View.VISIBLE);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            pb_load.setVisibility(View.GONE);
        }
    }


    private View pb_load;
    private LinearLayout linear_info;
    private LinearLayout linear_web;
    private View root;
    private TextView txt_day_cost;
    private CheckBox cb_check;
    private View btn_pay;
    private TextView txt_condition;
    private EditText et_days;
    private TextView txt_cost;

    /**
     * Price times the entered days, 0 when the field is empty; sent as the payment sum.
     */
    private long cost;

    private String myHtmlString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tarif);

        pb_load = findViewById(R.id.pb_load);
        root = findViewById(R.id.root);
        linear_info = (LinearLayout) findViewById(R.id.linear_info);
        linear_web = (LinearLayout) findViewById(R.id.linear_web);
        txt_day_cost = (TextView) findViewById(R.id.txt_day_cost);
        cb_check = (CheckBox) findViewById(R.id.cb_check);
        btn_pay = findViewById(R.id.btn_pay);
        et_days = (EditText) findViewById(R.id.et_days);
        txt_cost = (TextView) findViewById(R.id.txt_cost2);

        txt_cost.setText("0");


        et_days.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: a price of 50 and an input of "30" give cost = 1500. The field takes
                // at most 9 digits, so the product fits in a long.
                String tmp = s + "";
                if (tmp.isEmpty()) {
                    cost = 0;
                    txt_cost.setText("0");
                } else {
                    cost = tarif_price * Long.valueOf(tmp);

                    txt_cost.setText(cost + "");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btn_pay.setOnClickListener(this);

        cb_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setCheck(isChecked);
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Starts with pay disabled, matching the unchecked box.
        setCheck(false);

        HideKeyBoardUtil.setupUI(findViewById(R.id.root), this);

        mWebView = (WebView) findViewById(R.id.myWebView);
        this.txt_condition = (TextView) findViewById(R.id.txt_condition);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.getSettings().setUserAgentString("Android");

        showWeb(false);


        this.txt_condition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = readAsset();

                AlertDialog.Builder builder = new AlertDialog.Builder(TarifActivity.this);
                builder.setTitle("Пользовательское соглашение")
                        .setMessage(msg)
                        .setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        tarif_price = Setting.getLong("price");

        setPrice();
        // Pay starts disabled whatever the price; only checking the box can enable it.
        btn_pay.setEnabled(false);
    }

    /**
     * Returns the asset text with each line ended by a newline. A read error returns what was read
     * up to that point, and the reader is closed in finally.
     */
    String readAsset() {
        StringBuilder returnString = new StringBuilder();
        BufferedReader input = null;
        try {
            input = new BufferedReader(new InputStreamReader(getAssets().open("user_condition.txt"), "UTF-8"));

            String mLine;
            while ((mLine = input.readLine()) != null) {
                returnString.append(mLine + "\n");
            }
        } catch (IOException e) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return returnString.toString();
    }

    void setPrice() {
        txt_day_cost.setText("Стоимость аккаунта: " + tarif_price + " руб. в день");

    }

    /**
     * While the web view has history, back steps through it, and the screen also closes once a
     * step leaves no history. Without history, back behaves normally.
     */
    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            if (mWebView.canGoBack() == false) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A price of 0 keeps pay disabled regardless of the checkbox.
     */
    void setCheck(boolean check) {
        if (tarif_price == 0) {
            btn_pay.setEnabled(false);
        } else {
            btn_pay.setEnabled(check);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On every resume, a mode other than 1 sends the user to MapsActivity and closes this
        // screen.
        if (AccountHelper.getCurrentMode() != 1) {
            Intent intent = new Intent(TarifActivity.this, MapsActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_pay:

                String daysStr = et_days.getText().toString();

                // Only emptiness is checked here; the sum sent is the cost already computed by the
                // text watcher.
                if (daysStr.isEmpty()) {
                    Toast.makeText(this, "Вы должны ввести количество дней", Toast.LENGTH_SHORT).show();
                    return;
                }


                showWeb(true);
                break;
        }
    }



    /**
     * Enables or disables the views under root together with the progress bar, then sets pay's
     * enabled state from the checkbox alone.
     */
    void showPB(boolean show) {
        if (show == true) {
            ViewUtil.enableViews(root, false);
            pb_load.setVisibility(View.VISIBLE);
        } else {
            ViewUtil.enableViews(root, true);
            pb_load.setVisibility(View.GONE);
        }

        btn_pay.setEnabled(cb_check.isChecked());
    }
}
