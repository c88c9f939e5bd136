/*
 * Logs the URL, message and result object of each JavaScript confirm dialog, then leaves the
 * dialog to WebChromeClient's default handling.
 */
package com.selnetec.mooch.PLUGINS.bootpay.android;

import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class bootpayWebChromeClient extends WebChromeClient {
@Override
public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
    Log.d("TRACKID-urlCnf", url );
    Log.d("TRACKID-msgCnf", message );
    Log.d("TRACKID-urlJSres", String.valueOf(result) );
    return super.onJsConfirm(view, url, message, result);
}
}
