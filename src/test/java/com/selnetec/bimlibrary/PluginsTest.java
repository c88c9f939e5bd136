package com.selnetec.bimlibrary;

import static com.selnetec.bimlibrary.StartApp.bridge;
import static com.selnetec.bimlibrary.StartApp.callback;
import static com.selnetec.bimlibrary.StartApp.idle;
import static com.selnetec.bimlibrary.StartApp.lastUrl;
import static com.selnetec.bimlibrary.StartApp.launch;
import static com.selnetec.bimlibrary.StartApp.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;

import com.selnetec.mooch.PLUGINS.bootpay.android.bootpayActivity;
import com.selnetec.mooch.R;

import kr.co.bootpay.BootpayWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The plugins of plugins.json, called through the bridge as their pages call them. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /** Registers the plugin, then calls its method in the shape that nativeApi.plugin reads. */
    static void call(String name, String method, String params) throws Exception {
        BimActivity.nativeApi api = bridge(shown(), "native");
        api.load("{\"name\":\"" + name + "\",\"callback\":\"cb\"}");
        JSONObject config = new JSONObject(new parse().StoryboardConfig(BimActivity.bimInterface, name));
        api.plugin(new JSONObject().put("name", name).put("method", method).put("callback", "cb").put("params", params)
                .put(name, config).put("capability", config.getJSONArray("capability")).toString());
        idle();
    }

    @Test
    public void recordedVideoReachesThePage() throws Exception {
        BimActivity activity = launch();
        ResolveInfo recorder = new ResolveInfo();
        recorder.activityInfo = new ActivityInfo();
        recorder.activityInfo.packageName = "com.example.recorder";
        recorder.activityInfo.name = "Recorder";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), recorder);

        call("Camera", "openVideoCamera", "{}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().setData(BridgeTest.picture(activity, "VID_22.mp4")));
        idle();

        JSONObject result = callback(shadowOf(shown()).getLastEvaluatedJavascript());
        assertEquals("video", result.getString("type"));
        assertEquals("mp4", result.getString("mime"));
    }

    @Test
    public void paymentRunsTheGatewayPageAndHandsItsEventsToThePage() throws Exception {
        BimActivity activity = launch();
        call("bootpay", "requestPayment", "{\"params\":{\"price\":1000},\"enable\":\"true\"}");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        bootpayActivity payment = Robolectric.buildActivity(bootpayActivity.class, started).setup().get();
        BootpayWebView gateway = payment.findViewById(R.id.bootpay);
        shadowOf(gateway).getWebViewClient().onPageFinished(gateway, gateway.getUrl());
        idle();
        assertEquals("javascript: setTimeout(pgTest({\"price\":1000}), 800);", lastUrl(gateway));

        gateway.getOnResponseListener().onConfirm("{\"receipt_id\":\"r1\"}");
        idle();
        assertEquals("javascript:(function(){BootPay.transactionConfirm( {\"receipt_id\":\"r1\"});})()", lastUrl(gateway));
        gateway.getOnResponseListener().onDone("{\"receipt_url\":\"https://pay.example/r?id=1\"}");
        idle();
        assertEquals("https%3A%2F%2Fpay.example%2Fr%3Fid%3D1", callback(lastUrl(shown())).getString("receipt_url"));
        assertTrue(payment.isFinishing());
    }
}
