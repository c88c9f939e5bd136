package com.selnetec.bimlibrary;

import android.webkit.WebView;

import org.json.JSONObject;

/** Hands a plugin's result to the shown page through bim.native.handleCallback*/
public class CallbackContext {

    public void success(final String message) {
        final WebView wv = BimActivity.bimInterface.getWebView();
        wv.post(new Runnable() {
            @Override
            public void run() {
                wv.evaluateJavascript("bim.native.handleCallback(" + JSONObject.quote(message) + ")", null);
            }
        });
    }
}
