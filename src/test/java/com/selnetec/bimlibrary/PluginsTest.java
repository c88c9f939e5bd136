/*
 * Drives the Camera, LoginMain and bootpay plugins through nativeApi.plugin, as their pages do,
 * and checks what comes back to the page. call registers a plugin with BridgeTest.load, sends its
 * method and params, and runs idle; a test then plays the other app's part by handing a result to
 * the started activity or firing bootpay listener events, and reads the JSON the page received
 * with callback. pay starts a payment and builds bootpayActivity from the intent the plugin asked
 * Android to start, so payment tests run inside that activity.
 */
package com.selnetec.bimlibrary;

import static com.selnetec.bimlibrary.StartApp.bridge;
import static com.selnetec.bimlibrary.StartApp.callback;
import static com.selnetec.bimlibrary.StartApp.idle;
import static com.selnetec.bimlibrary.StartApp.lastUrl;
import static com.selnetec.bimlibrary.StartApp.launch;
import static com.selnetec.bimlibrary.StartApp.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.kakao.sdk.user.UserApiClient;
import com.kakao.sdk.user.model.Account;
import com.kakao.sdk.user.model.Profile;
import com.kakao.sdk.user.model.User;
import com.selnetec.mooch.PLUGINS.Camera.android.camera;
import com.selnetec.mooch.PLUGINS.LoginMain.android.LoginMain;

import com.selnetec.mooch.PLUGINS.bootpay.android.bootpayActivity;
import com.selnetec.mooch.R;

import java.io.File;

import kr.co.bootpay.BootpayWebView;
import kr.co.bootpay.listener.EventListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The plugins of plugins.json, called through the bridge as their pages call them. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /** Registers the plugin, then calls its method in the shape that nativeApi.plugin reads. */
    static void call(String name, String method, String params) throws Exception {
        BridgeTest.load(name);
        ((BimActivity.nativeApi) bridge(shown(), "native")).plugin(new JSONObject().put("name", name).put("method", method).put("callback", "cb").put("params", params).toString());
        // Running the looper here lets results posted to the page arrive before the caller reads
        // lastUrl.
        idle();
    }

    @Test
    public void recordedVideoReachesThePage() throws Exception {
        BimActivity activity = launch();
        ResolveInfo recorder = new ResolveInfo();
        recorder.activityInfo = new ActivityInfo();
        recorder.activityInfo.packageName = "com.example.recorder";
        recorder.activityInfo.name = "Recorder";
        // Gives the package manager an activity for ACTION_VIDEO_CAPTURE, so the capture intent
        // resolves.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), recorder);

        call("Camera", "openVideoCamera", "{}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.getAction());
        // The returned VID_22.mp4 must be reported as type video with mime mp4, taken from the
        // file's extension.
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
        bootpayActivity payment = pay(activity);
        BootpayWebView gateway = payment.findViewById(R.id.bootpay);
        // The gateway WebView refuses mixed content, like the app's own pages.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, gateway.getSettings().getMixedContentMode());
        // Once the gateway page finishes, the price params from pay are injected into pgTest after
        // an 800 ms timeout.
        shadowOf(gateway).getWebViewClient().onPageFinished(gateway, gateway.getUrl());
        idle();
        assertEquals("javascript: setTimeout(function () { pgTest({\"price\":1000}); }, 800);", lastUrl(gateway));
        // the WebView shows the gateway's confirm dialog itself
        assertFalse(shadowOf(gateway).getWebChromeClient().onJsConfirm(gateway, gateway.getUrl(), "Pay?", null));

        // onConfirm answers inside the gateway WebView, not the page, with transactionConfirm
        // carrying its data.
        gateway.getOnResponseListener().onConfirm("{\"receipt_id\":\"r1\"}");
        idle();
        assertEquals("javascript:(function(){BootPay.transactionConfirm( {\"receipt_id\":\"r1\"});})()", lastUrl(gateway));
        gateway.getOnResponseListener().onDone("{\"receipt_url\":\"https://pay.example/r?id=1\"}");
        idle();
        assertEquals("https%3A%2F%2Fpay.example%2Fr%3Fid%3D1", callback(lastUrl(shown())).getString("receipt_url"));
        assertTrue(payment.isFinishing());
    }

    @Test
    public void pluginCallHandsItsParamsToTheMethodAndTheLoginTokenIsKept() throws Exception {
        BimActivity activity = launch();
        SharedPreferences preferences = activity.getSharedPreferences("OZ_PREF", Context.MODE_PRIVATE);

        // Empty params store no token; a non-empty string is stored as token in the OZ_PREF
        // preferences, and deleteLoginToken removes it.
        call("LoginMain", "setLoginToken", "");
        assertFalse(preferences.contains("token"));
        call("LoginMain", "setLoginToken", "token-15");
        assertEquals("token-15", preferences.getString("token", null));
        call("LoginMain", "deleteLoginToken", "{}");
        assertFalse(preferences.contains("token"));

        // nativeCallBack is static and sends its JSON to the page's bim.native.handleCallback.
        LoginMain.nativeCallBack(new JSONObject().put("type", "K").put("result", "login"));
        idle();
        assertEquals("javascript:bim.native.handleCallback({\"type\":\"K\",\"result\":\"login\"})", lastUrl(shown()));
    }

    @Test
    public void photoTakenReachesThePage() throws Exception {
        BimActivity activity = launch();
        call("Camera", "openCameraPhoto", "{}");
        // A cancelled capture must leave the page without any evaluated script.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(shadowOf(shown()).getLastEvaluatedJavascript());

        call("Camera", "openCameraPhoto", "{}");
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // the camera writes to EXTRA_OUTPUT and returns no data
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        // The result names the EXTRA_OUTPUT Uri as source and its last path segment as name, with
        // type image and mime jpeg.
        JSONObject result = callback(shadowOf(shown()).getLastEvaluatedJavascript());
        assertEquals(photo.toString(), result.getString("source"));
        assertEquals("image", result.getString("type"));
        assertEquals("jpeg", result.getString("mime"));
        assertEquals(photo.getLastPathSegment(), result.getString("name"));
    }

    @Test
    public void galleryItemReachesThePageAsImageOrVideo() throws Exception {
        BimActivity activity = launch();
        call("Camera", "openGallery", "{}");
        // PNG and MP4 files from the gallery are told apart as image and video.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(BridgeTest.picture(activity, "IMG_21.png")));
        idle();
        assertEquals("image", callback(shadowOf(shown()).getLastEvaluatedJavascript()).getString("type"));

        call("Camera", "openGallery", "{}");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(BridgeTest.picture(activity, "VID_21.mp4")));
        idle();
        assertEquals("video", callback(shadowOf(shown()).getLastEvaluatedJavascript()).getString("type"));

        // a file whose provider reports no MIME type
        call("Camera", "openGallery", "{}");
        // Even with no MIME type, the name still comes from the Uri's last segment.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/IMG_20.jpg")));
        idle();
        assertEquals("IMG_20.jpg", callback(shadowOf(shown()).getLastEvaluatedJavascript()).getString("name"));
    }

    @Test
    public void cameraHelpersReadUrisAndPaths() throws Exception {
        BimActivity activity = launch();
        BridgeTest.load("Camera");
        camera helpers = (camera) BimActivity.allNativePluginObjects.get("Camera");
        Uri photo = BridgeTest.picture(activity, "IMG_23.jpeg");

        // Extension and name come from the Uri's last path segment, and the FileProvider path maps
        // back to the Pictures file; an authority with no provider gives null.
        assertEquals("jpeg", helpers.getURLExtension(photo));
        assertEquals("IMG_23.jpeg", helpers.getURLName(photo));
        assertTrue(helpers.isFileProviderUri(activity, photo));
        assertEquals(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_23.jpeg").toString(),
                helpers.getFileProviderPath(activity, photo));
        assertNull(helpers.getFileProviderPath(activity, Uri.parse("content://x/IMG_none.jpeg")));
        // For an external storage document with id primary:DCIM/a.jpg, the path is the external
        // storage root plus /DCIM/a.jpg, while FileProvider and downloads documents give the empty
        // string.
        Uri document = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:DCIM/a.jpg");
        assertEquals(Environment.getExternalStorageDirectory() + "/DCIM/a.jpg", helpers.getRealPathFromURI(activity, document));
        assertEquals("", helpers.getRealPathFromURI(activity, photo));
        assertEquals("", helpers.getRealPathFromURI(activity, DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "12")));
        // A media document image:<id> resolves to a path that getImageContentUri maps back to the
        // inserted row's Uri; an empty path gives null.
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_23.jpg");
        image.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
        Uri indexed = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        Uri mediaDocument = DocumentsContract.buildDocumentUri("com.android.providers.media.documents",
                "image:" + indexed.getLastPathSegment());
        String path = helpers.getRealPathFromURI(activity, mediaDocument);
        assertEquals(indexed, camera.getImageContentUri(activity, path));
        assertNull(camera.getImageContentUri(activity, ""));
    }

    @Test
    public void googleSignInSignOutAndDeleteReachThePage() throws Exception {
        BimActivity activity = launch();
        call("LoginMain", "googleLogin", "{}");
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // Google sign-in is started for result with request code 222, and the result intent
        // carries the account and status extras.
        assertEquals(222, signIn.requestCode);
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"g-24\",\"email\":\"ann@example.com\","
                + "\"displayName\":\"Ann\",\"expirationTime\":\"0\",\"obfuscatedIdentifier\":\"g\",\"grantedScopes\":[\"email\"]}");
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        idle();
        // The page gets type G, result login, and the account's name, email and id.
        JSONObject login = callback(lastUrl(shown()));
        assertEquals("G", login.getString("type"));
        assertEquals("login", login.getString("result"));
        assertEquals("Ann", login.getString("personName"));
        assertEquals("ann@example.com", login.getString("personEmail"));
        assertEquals("g-24", login.getString("personId"));

        // Sign-out and delete report logout and delete in the result field.
        call("LoginMain", "googleSignOut", "{}");
        assertEquals("logout", callback(lastUrl(shown())).getString("result"));
        call("LoginMain", "googleDelete", "{}");
        assertEquals("delete", callback(lastUrl(shown())).getString("result"));
    }

    @Test
    public void kakaoSignInSignOutAndDeleteReachThePage() throws Exception {
        BimActivity activity = launch();
        // UserApiClient.account is static and is set for each case; with none, kakaoLogin reports
        // login_error.
        UserApiClient.account = null;
        call("LoginMain", "kakaoLogin", "{}");
        assertEquals("login_error", callback(lastUrl(shown())).getString("result"));

        PackageInfo talk = new PackageInfo();
        talk.packageName = "com.kakao.talk";
        // This login runs with com.kakao.talk installed and an account set, and reports type K
        // with the profile name and email.
        shadowOf(activity.getPackageManager()).installPackage(talk);
        UserApiClient.account = new User(new Account(new Profile("Kim"), "kim@example.com"));
        call("LoginMain", "kakaoLogin", "{}");
        JSONObject login = callback(lastUrl(shown()));
        assertEquals("K", login.getString("type"));
        assertEquals("login", login.getString("result"));
        assertEquals("Kim", login.getString("personName"));
        assertEquals("kim@example.com", login.getString("personEmail"));

        call("LoginMain", "kakaoLogout", "{}");
        assertEquals("logout", callback(lastUrl(shown())).getString("result"));
        // A second logout in a row reports logout_error; deleting after a fresh login reports
        // delete, and a second delete reports delete_error.
        call("LoginMain", "kakaoLogout", "{}");
        assertEquals("logout_error", callback(lastUrl(shown())).getString("result"));
        call("LoginMain", "kakaoLogin", "{}");
        call("LoginMain", "kakaoDelete", "{}");
        assertEquals("delete", callback(lastUrl(shown())).getString("result"));
        call("LoginMain", "kakaoDelete", "{}");
        assertEquals("delete_error", callback(lastUrl(shown())).getString("result"));
    }

    /** Starts the payment activity as bootpay.requestPayment asks Android to. */
    static bootpayActivity pay(BimActivity activity) throws Exception {
        // params holds the price later injected into the gateway page, and enable is passed as the
        // string true.
        call("bootpay", "requestPayment", "{\"params\":{\"price\":1000},\"enable\":\"true\"}");
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(bootpayActivity.class, started).setup().get();
    }

    @Test
    public void paymentErrorCancelAndCloseReachThePageAndCloseThePayment() throws Exception {
        BimActivity activity = launch();
        // Each event gets a fresh payment activity; the page must receive the event name and an
        // unencoded receipt_url, and the payment must finish.
        for (String event : new String[]{"error", "cancel", "close"}) {
            bootpayActivity payment = pay(activity);
            EventListener listener = ((BootpayWebView) payment.findViewById(R.id.bootpay)).getOnResponseListener();
            String data = "{\"event\":\"" + event + "\",\"receipt_url\":\"https://pay.example/r?id=1\"}";
            if (event.equals("error")) listener.onError(data);
            if (event.equals("cancel")) listener.onCancel(data);
            if (event.equals("close")) listener.onClose(data);
            idle();
            JSONObject result = callback(lastUrl(shown()));
            assertEquals(event, result.getString("event"));
            assertEquals("https://pay.example/r?id=1", result.getString("receipt_url"));
            assertTrue(payment.isFinishing());
        }
    }

    @Test
    public void paymentLinksOpenTheirAppOrItsStorePageAndWebLinksOpenNoApp() throws Exception {
        BimActivity activity = launch();
        bootpayActivity payment = pay(activity);
        // Starts left over from opening the payment are cleared so getNextStartedActivity below
        // sees only these links.
        shadowOf(payment).clearNextStartedActivities();
        BootpayWebView gateway = payment.findViewById(R.id.bootpay);
        WebViewClient links = shadowOf(gateway).getWebViewClient();
        Application application = RuntimeEnvironment.getApplication();
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves, so only the two registered URIs can open.
        shadowOf(application).checkActivities(true);
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        Uri storePage = Uri.parse("market://details?id=kr.example.bank");
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, storePage), store);
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("examplepay://pay?id=1")), store);

        assertTrue(links.shouldOverrideUrlLoading(gateway, "intent://pay?id=1#Intent;scheme=examplepay;end"));
        assertEquals(Uri.parse("examplepay://pay?id=1"), shadowOf(payment).getNextStartedActivity().getData());
        assertTrue(links.shouldOverrideUrlLoading(gateway, "intent://pay#Intent;scheme=bankpay;package=kr.example.bank;end"));
        assertEquals(storePage, shadowOf(payment).getNextStartedActivity().getData());
        // Web and javascript URLs stay in the WebView and start nothing.
        assertFalse(links.shouldOverrideUrlLoading(gateway, "https://pay.example/step"));
        assertFalse(links.shouldOverrideUrlLoading(gateway, "javascript:void(0)"));
        assertNull(shadowOf(payment).getNextStartedActivity());
    }
}
