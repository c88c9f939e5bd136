/*
 * Starts the payment screen from the host bridge and relays its result back. requestPayment stores
 * the bridge in the static bimInterface, which the payment activity later uses to call into the
 * host page, and then launches bootpayActivity for a result. onActivityResult hands the returned
 * "response" extra to callback. requestPayment must run before the payment screen starts, so that
 * bimInterface is set.
 */
package com.selnetec.mooch.PLUGINS.bootpay.android;

import android.content.Intent;
import android.util.Log;

import com.selnetec.bimlibrary.BimInterfaceImpl;
import com.selnetec.bimlibrary.BimPlugin;
import com.selnetec.bimlibrary.CallbackContext;

import org.json.JSONException;
import org.json.JSONObject;

public class bootpay extends BimPlugin {
    Intent intent;
    static final int REQUEST_CODE = 0;
    static final String WEBVIEW_PATH = "file:///android_asset/PLUGINS/bootpay/bootpay.html";

    static final String bootpayPath = "PLUGINS/bootpay/bootpay.js";
    String script;
    static BimInterfaceImpl bimInterface;
    public CallbackContext callback;

    /**
     * paramsStr must be a JSON object with string fields "params" and "enable". getString throws
     * JSONException if either field is missing.
     */
    public void requestPayment(String paramsStr) throws JSONException {
        bimInterface = this.bim;
        intent = new Intent(bim.getActivity(), bootpayActivity.class);
        JSONObject jsonObject = new JSONObject(paramsStr);
        intent.putExtra("params", jsonObject.getString("params"));
        intent.putExtra("enable", jsonObject.getString("enable"));
        Log.d("jsonObject", String.valueOf(jsonObject));
        bim.getActivity().startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        Log.d("TRACKID-intentCbk", String.valueOf(result) );
        if (requestCode == REQUEST_CODE) {
            // A null result intent is ignored, and callback is not invoked.
            if(result != null) {
                String response = result.getExtras().getString("response");
                Log.d("TRACKID-response", response );
                callback.success(response);
            }
        }
    }
}
