/*
 * Injects the bundled payment script into the local payment page and starts the payment once that
 * page has loaded. onPageFinished ignores every other URL. It reads the asset bootpay.js and
 * base64-encodes it. Then, on the UI thread, it appends the script as a script element in the page
 * head and calls pgTest with the "params" extra.
 */
package com.selnetec.mooch.PLUGINS.bootpay.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

public class bootpayPaymentWebViewClient extends bootPayWebViewClient {
    static final String bootpayPath = "PLUGINS/bootpay/bootpay.js";
    static final String bootpayUrl = "file:///android_asset/PLUGINS/bootpay/bootpay.html";
    Bundle extras;

    public bootpayPaymentWebViewClient(Activity activity, String params, Bundle extras) {
        super(activity, params);
        this.extras = extras;
    }
    @Override
    public void onPageFinished(final WebView view, String url) {
        // Redirects and other pages that finish loading in this WebView get no injection.
        if(!url.equals(bootpayUrl)) {
            return;
        }

        final String params = extras.getString("params");
        try {
            InputStream is = activity.getApplicationContext().getAssets().open(bootpayPath);

            // The buffer is sized by available() and filled by a single read.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // NO_WRAP keeps the base64 text on one line, so it fits inside the single-quoted
            // JavaScript string passed to atob.
            final String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Inject the bundled script into the page head, then start the payment
                    view.loadUrl("javascript:"
                            + "function pgTest(params) {};"
                            + "var parent = document.getElementsByTagName('head').item(0);"
                            + "var script = document.createElement('script');"
                            + "script.type = 'text/javascript';"
                            + "script.innerHTML = window.atob('" + encoded + "');"
                            + "parent.appendChild(script)");

                    // The empty pgTest declared in the first script makes sure the name exists
                    // even if the injected script does not define it. The call runs 800 ms after
                    // injection, with params inserted as raw JavaScript, so params must be a valid
                    // expression.
                    view.loadUrl("javascript: setTimeout(function () { pgTest(" + params + "); }, 800);", null);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
