/*
 * Opens a WebView on an inline HTML page whose only content is a form of hidden fields (shop ids,
 * a sum of 1.50, and the number 12 as both customer and order number) that posts to a payment
 * endpoint. A script on the page submits the form as soon as it runs, so the user sees the
 * endpoint's response rather than the form.
 */
package app.welvinor.com.welvinor24.view.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.welvinor.com.welvinor24.R;
import app.welvinor.com.welvinor24.view.view.multySpinner.KeyPairBoolData;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends AppCompatActivity {

    private List<KeyPairBoolData> stationsKeyPair = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        WebView mWebView = findViewById(R.id.myWebView);
        String  summ = "1.50";
        String num = "12";
        String paym = "";
        String myHtmlString;
        // payment form that submits itself as soon as the page is loaded
        myHtmlString = "<form id=\"myform\" action=\"https://demomoney.yandex.ru/eshop.xml\" " +
                "method=\"post\"><input name=\"shopId\" value=\"" + "SHOP_ID_PLACEHOLDER" + "\" " +
                "type=\"hidden\"/><input name=\"scid\" value=\"" + "SCID_PLACEHOLDER" + "\" " +
                "type=\"hidden\"/>" + "<input name = \"sum\" value = \"" + summ + "\" " +
                "type = \"hidden\" >" + "<input name = \"paymentType\" value = \"" + paym + "\" " +
                "type = \"hidden\" / >" + "<input name = \"customerNumber\" value = \"" + num + "\" " +
                "type = \"hidden\" / >" + "<input name = \"orderNumber\" value = \"" + num + "\" " +
                "type = \"hidden\" / ></form >" + "<script >setTimeout(function() {" +
                "document.getElementById('myform').submit();},0);</script >";

        // JavaScript must be on, or the setTimeout script never runs and the form, whose fields
        // are all hidden, stays unsent on a blank page.
        mWebView.getSettings().setJavaScriptEnabled(true);
        // With this client set, the POST response and any later links or redirects open inside
        // this WebView rather than in an outside browser.
        mWebView.setWebViewClient(new MyWebViewClient());
        // The form's action is an absolute URL, so the base URL given here does not change where
        // the form posts.
        mWebView.loadDataWithBaseURL("blarg://ignored", myHtmlString, "text/html", "utf-8", "");

    }
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in the same view and returning true tells the WebView the navigation
            // has been handled.
            view.loadUrl(url);
            return true;
        }
    }
}
