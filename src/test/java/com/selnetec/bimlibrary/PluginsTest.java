package com.selnetec.bimlibrary;

import static com.selnetec.bimlibrary.StartApp.bridge;
import static com.selnetec.bimlibrary.StartApp.callback;
import static com.selnetec.bimlibrary.StartApp.idle;
import static com.selnetec.bimlibrary.StartApp.launch;
import static com.selnetec.bimlibrary.StartApp.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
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
}
