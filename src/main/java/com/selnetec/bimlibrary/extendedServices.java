/*
 * Exposes a JavaScript-callable config method that parses a JSON object and stores its "allowed"
 * and "close" arrays in static fields of BimNavigation. The constructor also keeps the WebView and
 * BimNavigation in static fields, so the newest instance's values replace those of any earlier
 * one.
 */
package com.selnetec.bimlibrary;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public class extendedServices extends BimInterfaceImpl {
    public static WebView mWebView;
    public static BimNavigation bimNavigation;

    public extendedServices(BimInterfaceImpl bim, WebView mWebView, Activity activity, AndroidBridge mAndroidBridge, BimNavigation bimNavigation) {
        super(bim, mWebView, activity, mAndroidBridge);
        this.mWebView = mWebView;
        this.bimNavigation = bimNavigation;
    }

    /**
     * Both keys must hold JSON arrays. If "allowed" fails, neither field changes. If only "close"
     * fails, whlist has already been replaced.
     */
    @JavascriptInterface
    public void config(String dataJson) {
        try {
            JSONObject jsonObject = new JSONObject(dataJson);
            BimNavigation.whlist = jsonObject.getJSONArray("allowed");
            BimNavigation.closeService = jsonObject.getJSONArray("close");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
