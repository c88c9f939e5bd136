package com.selnetec.bimlibrary;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/** This class is for bridging between the WebView and the specific libraries such as Camera, Output file etc.
*  This class is being loaded in the WebView via the AddJavascriptInterface
*  BIMPlugin Class is part of this interface and this class create context for it with method getContext*/

public class AndroidBridge {

    public WebView mWebView;
    public BimInterfaceImpl bim;

    public Activity activity;

    // Constructor
    public AndroidBridge(BimInterfaceImpl bim, WebView view, Activity ac) {
        this.mWebView = view;
        this.bim = bim;
        this.activity = ac;
    }

    /* This functions create context for the BIMPlugin Class
    * And returns the BimInterfaceImpl*/
    @JavascriptInterface
    public BimInterfaceImpl getContext() {
        return bim;
    }

}
