/*
 * Tests the native plugin bridge by calling nativeApi's load, call and loadService with the JSON a
 * page would send, then checking BimActivity.allNativePluginObjects, where loaded plugins are kept
 * by name, and what reaches the page. picture makes a real file in the app's external Pictures
 * folder and returns its FileProvider content Uri, which activity results are built from; load
 * sends the name and callback payload that registers a plugin.
 */
package com.selnetec.bimlibrary;

import static com.selnetec.bimlibrary.StartApp.bridge;
import static com.selnetec.bimlibrary.StartApp.callback;
import static com.selnetec.bimlibrary.StartApp.idle;
import static com.selnetec.bimlibrary.StartApp.launch;
import static com.selnetec.bimlibrary.StartApp.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.selnetec.mooch.PLUGINS.Camera.android.camera;
import com.selnetec.mooch.PLUGINS.Echo.service;
import com.selnetec.mooch.PLUGINS.LoginMain.android.LoginMain;
import com.selnetec.mooch.PLUGINS.bootpay.android.bootpay;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native plugin bridge, called as a page calls it. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /** A file of the app's Pictures directory, as the FileProvider hands it out. */
    static Uri picture(Activity activity, String name) throws Exception {
        // getUriForFile throws IllegalArgumentException unless the authority matches a declared
        // FileProvider whose paths cover this folder.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        file.createNewFile();
        return FileProvider.getUriForFile(activity, "com.selnetec.mooch.fileprovider", file);
    }

    static void load(String name) throws Exception {
        ((BimActivity.nativeApi) bridge(shown(), "native")).load("{\"name\":\"" + name + "\",\"callback\":\"cb\"}");
    }

    @Test
    public void loadRegistersEachPluginOfPluginsJson() throws Exception {
        launch();
        // Each name must resolve to its own plugin class, and bootpay is also handed bimInterface
        // as its bim field.
        load("Camera");
        load("LoginMain");
        load("bootpay");

        assertEquals(camera.class, BimActivity.allNativePluginObjects.get("Camera").getClass());
        assertEquals(LoginMain.class, BimActivity.allNativePluginObjects.get("LoginMain").getClass());
        assertSame(BimActivity.bimInterface, ((bootpay) BimActivity.allNativePluginObjects.get("bootpay")).bim);
    }

    @Test
    public void pluginConfigIsReadFromPluginsJson() throws Exception {
        BimActivity activity = launch();
        parse parser = new parse();
        String pages = "file:///android_asset/PLUGINS/";

        // parse reads plugins.json: bundle lists the Camera, LoginMain and bootpay pages in that
        // order, and getPluginFileIndex cuts a page URL to its file name without extension or
        // query, so camera.html?x=1 gives camera.
        assertEquals(Arrays.asList("file:///android_asset/app.html"), parser.appLoader());
        assertEquals(Arrays.asList(pages + "Camera/camera.html", pages + "LoginMain/login.html", pages + "bootpay/pay.html"),
                parser.bundle(activity));
        assertEquals(Arrays.asList(pages + "Camera/camera.html"), parser.firstPlugin(activity));
        assertEquals("login", new JSONObject(parser.StoryboardConfig(BimActivity.bimInterface, "LoginMain")).getString("id"));
        assertEquals("camera", parser.getPluginFileIndex(pages + "Camera/camera.html?x=1"));
    }

    @Test
    public void activityStartedForAPluginReturnsItsResultToThatPlugin() throws Exception {
        BimActivity activity = launch();
        load("Camera");
        BimPlugin camera = (BimPlugin) BimActivity.allNativePluginObjects.get("Camera");
        load("LoginMain");

        Intent request = new Intent(Intent.ACTION_GET_CONTENT);
        // The result is routed to the plugin passed here, camera, even though LoginMain was loaded
        // after it; the page learns the picked file's name and that its type is image.
        BimActivity.bimInterface.startActivityForResult(camera, request, 5);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture(activity, "IMG_19.jpeg")));
        idle();

        JSONObject result = callback(shadowOf(shown()).getLastEvaluatedJavascript());
        assertEquals("IMG_19.jpeg", result.getString("name"));
        assertEquals("image", result.getString("type"));
    }

    @Test
    public void aPluginMissingFromPluginsJsonIsNotRegistered() throws Exception {
        launch();
        // A name absent from plugins.json leaves the registry without that key.
        load("Missing");

        assertFalse(BimActivity.allNativePluginObjects.containsKey("Missing"));
    }

    @Test
    public void callRunsTheMethodOnANewInstanceOfARegisteredPlugin() throws Exception {
        BimActivity activity = launch();
        load("Camera");
        Object registered = BimActivity.allNativePluginObjects.get("Camera");

        ((BimActivity.nativeApi) bridge(shown(), "native")).call(
                "{\"name\":\"Camera\",\"method\":\"openGallery\",\"callback\":\"cb\",\"params\":\"{}\"}");
        // call runs openGallery, which starts a GET_CONTENT request tagged cameraType gallery, and
        // the registry still holds the object load put there.
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("gallery", gallery.getStringExtra("cameraType"));
        assertSame(registered, BimActivity.allNativePluginObjects.get("Camera"));
    }

    @Test
    public void loadServiceRegistersTheClassAndRunsAServiceWithItsData() throws Exception {
        launch();
        String data = "{\"name\":\"Echo\",\"callback\":\"cb\",\"classPath\":\"service\",\"id\":\"echo\","
                + "\"bimStoragePath\":\"/echo\",\"type\":\"service\"}";
        ((BimActivity.nativeApi) bridge(shown(), "native")).loadService(data);

        // loadService registers the class named by classPath and runs it with the whole data
        // string exactly as sent.
        assertEquals(service.class, BimActivity.allNativePluginObjects.get("Echo").getClass());
        assertEquals(data, service.executed);

        ((BimActivity.nativeApi) bridge(shown(), "native")).call(
                "{\"name\":\"Echo\",\"method\":\"both\",\"callback\":\"cb\",\"params\":\"[\\\"a\\\",\\\"b\\\"]\"}");
        // params is a string holding a JSON array, and the both method turns [a, b] into a b.
        assertEquals("a b", service.executed);
    }
}
