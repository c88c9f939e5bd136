/*
 * Routes navigation inside the payment WebView. Web and javascript: URLs stay in the WebView, and
 * any other scheme is parsed as an Android intent URI and opened as an external activity. When no
 * activity can handle that intent, the app-store page of the intent's package is opened instead.
 * The constructor parses the JSON parameter string into data for subclasses to read.
 * shouldOverrideUrlLoading calls isUrlStartsWithProtocol, isSchemeNotFound and startNewActivity in
 * that order.
 */
package com.selnetec.mooch.PLUGINS.bootpay.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URISyntaxException;

import org.json.JSONObject;

public abstract class bootPayWebViewClient extends WebViewClient {
    protected static final String MARKET_PREFIX = "market://details?id=";
    protected Boolean loadingFinished = false;
    Activity activity;
    protected JSONObject data;
    /**
     * If params is not valid JSON, the exception is only printed and data stays null.
     */
    public bootPayWebViewClient(Activity ctx, String params) {
        this.activity = ctx;
        Log.d("TRACKID-btpParams", params );
        try {
            this.data = new JSONObject(params);
            Log.d("TRACKID-bpwb", String.valueOf(data) );
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    protected boolean isUrlStartsWithProtocol(String url) {
        return url.startsWith("https://") || url.startsWith("http://") || url.startsWith("javascript:");
    }
    /**
     * Subclass hook: returning true suppresses the store fallback. This version always returns
     * false.
     */
    protected boolean isSchemeNotFound(String scheme) {
        return false;
    }

    protected void startNewActivity(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }
    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d("onPageFinished:", url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i("TRACKID-sh", "shouldOverrideUrlLoading: " + url);
        // Returning false lets the WebView load http, https and javascript: URLs itself.
        if (isUrlStartsWithProtocol(url)){
            return false;
        }

        Intent intent = null;
        Log.d("url:", url);
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

            if (intent == null) {
                return false;
            }

            // Only the intent's data URI is relaunched, as a plain VIEW intent, so other parts of
            // the intent URI such as its package are not passed along.
            startNewActivity(intent.getDataString());
            return true;
        } catch (URISyntaxException e) {
            return false;
        } catch (ActivityNotFoundException e) {
            if (isSchemeNotFound(intent.getScheme())) {
                return true;
            }

            // Send the user to the store page of the missing app
            String packageName = intent.getPackage();
            if (packageName == null) {
                return false;
            }

            startNewActivity(MARKET_PREFIX + packageName);
            return true;
        }
    }
}
