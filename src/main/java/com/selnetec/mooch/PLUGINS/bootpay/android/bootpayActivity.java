/*
 * Hosts the payment page in a BootpayWebView. onCreate turns on JavaScript, storage and cookies,
 * loads the local bootpay.html and attaches the client that injects the payment script once the
 * page loads. Payment events arrive through the EventListener. Error, cancel, done and close each
 * forward their JSON to bootpayCallback and close the screen, while confirm is answered back into
 * the page through doJavascript. bootpayCallback reaches the host page through the static
 * bimInterface, which bootpay.requestPayment sets.
 */
package com.selnetec.mooch.PLUGINS.bootpay.android;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import com.selnetec.mooch.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kr.co.bootpay.BootpayWebView;
import kr.co.bootpay.listener.EventListener;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class bootpayActivity extends bootpay{
    BootpayWebView wv;
    Application application;
    Resources resources;
    String packageName;
    Bundle extras;
    bootPayWebViewClient webViewClient;
    Boolean isDone = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = this.getApplication();
        packageName = application.getPackageName();
        resources = application.getResources();
        Log.d("TRACKID-isSetAct", String.valueOf( bimInterface));
        // The layout is looked up by name at run time in the application's package.
        setContentView(resources.getIdentifier("bootpay", "layout", packageName));
        wv = findViewById(R.id.bootpay);
        WebSettings webSettings = wv.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // A secure page may not load insecure http content.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(wv, true);

        extras = getIntent().getExtras();
        // The same extras bundle goes to the WebView client, which reads this "params" key again
        // when the page finishes loading.
        String params = extras.getString("params");

        isDone = false;

        wv.setOnResponseListener(new EventListener() {
            @Override
            public void onError(String data) {
                bootpayCallback(data);
                finish();
            }
            @Override
            public void onCancel(String data) {
                bootpayCallback(data);
                finish();
            }
            @Override
            public void onReady(String data) {
            }

            @Override
            public void onConfirm(String data) {
                // data is spliced into the script unquoted, so it must be a valid JavaScript
                // expression, such as a JSON object.
                doJavascript("BootPay.transactionConfirm( "+data +");");
            }

            @Override
            public void onDone(String data) {
                // isDone is set before bootpayCallback runs, so the receipt URL of a completed
                // payment gets encoded.
                isDone = true;
                bootpayCallback(data);
                finish();
            }

            @Override
            public void onClose(String data) {
                bootpayCallback(data);
                finish();
            }});

        wv.loadUrl(WEBVIEW_PATH);

        webViewClient = new bootpayPaymentWebViewClient(this, params, extras);
        wv.setWebViewClient(webViewClient);
        wv.setWebChromeClient(new bootpayWebChromeClient());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the history, the cache and the view itself. wv is null afterwards, so nothing may
        // use it once the screen is destroyed.
        wv.clearHistory();
        wv.clearCache(true);
        wv.destroy();
        wv = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
    }

    private void onCancelPayment() {
        Intent intent = new Intent();
        intent.putExtra("url", "http://detectchangingwebview/iamport/cor?imp_success=false&error_code=IAMPORT_CORDOVA");
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * The script is wrapped in an immediately invoked function and loaded on the UI thread, where
     * WebView calls must run.
     */
    void doJavascript(final String script) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wv.loadUrl("javascript:(function(){" + script + "})()");
            }
        });
    }

    /**
     * Percent-encodes in the style of JavaScript's encodeURIComponent: in the URLEncoder output, +
     * becomes %20 and the characters ! ' ( ) ~ are restored. For example, "a b!" becomes "a+b%21",
     * then "a%20b%21", then "a%20b!". If UTF-8 were unsupported, the input would be returned
     * unchanged.
     */
    public static String encodeURIComponent(String s) {
        String result;

        try {
            result = URLEncoder.encode(s, "UTF-8")
                    .replaceAll("\\+", "%20")
                    .replaceAll("\\%21", "!")
                    .replaceAll("\\%27", "'")
                    .replaceAll("\\%28", "(")
                    .replaceAll("\\%29", ")")
                    .replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
            result = s;
        }

        return result;
    }

    public void bootpayCallback(String data) {
        System.out.println(data);
        JSONParser parser = new JSONParser();
        try {
            // Malformed text raises ParseException, which is only printed, so nothing reaches the
            // host page.
            JSONObject jsonObj = (JSONObject) parser.parse(data);

            // Percent-encode the receipt URL of a finished payment
            if(isDone && jsonObj.get("receipt_url") != null) {
                jsonObj.put("receipt_url", encodeURIComponent(jsonObj.get("receipt_url").toString()));
            }
            // The call is posted to the host WebView's thread. The JSON object's text form becomes
            // the argument to bim.native.handleCallback.
            bimInterface.getWebView().post(new Runnable() {
                @Override
                public void run() {
                    bimInterface.getWebView().loadUrl("javascript:bim.native.handleCallback(" + jsonObj + ")");
                }
            });

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
