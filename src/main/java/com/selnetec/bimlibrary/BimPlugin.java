package com.selnetec.bimlibrary;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/** This class extends Android's Activity
* To create BIMPlugin developers must extend this class and override the onActivityResult if necessary
* And must take permissions of developer's consideration*/
public class BimPlugin extends Activity  {

    private String serviceName;
    public WebView webView;
    public Activity activity;
    public BimInterfaceImpl bim;

    /** This function will define the basic things to work with and use in the BIMPlugin*/
    @JavascriptInterface
    public void privateInitialize(String serviceName,  BimInterfaceImpl bim, WebView webView) {
        this.activity = activity;
        this.serviceName = serviceName;
        this.bim = bim;
        this.webView = webView;
    }

    public BimPlugin(Activity activity) {
        this.activity = activity;
    }

    /** BimPlugin constructor which does nothing*/
    public BimPlugin() {
    }

    /** This function will be executed when the intent result will be returned*/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("TRACKID-Intent", String.valueOf(intent));

    }

}
