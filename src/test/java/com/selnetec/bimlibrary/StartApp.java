package com.selnetec.bimlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android starts the manifest's launcher and prints what the screen holds.
 * Run it with: mvn -q test -Dtest=StartApp . The tests start the app through launch(). */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Starts the manifest's launcher activity in a fresh app state and lets its main thread run. */
    public static BimActivity launch() throws Exception {
        // Robolectric gives each test new app folders, where one process would keep them
        Field fileProviderCache = FileProvider.class.getDeclaredField("sCache");
        fileProviderCache.setAccessible(true);
        ((Map<?, ?>) fileProviderCache.get(null)).clear();
        BimNavigation.stack.clear();
        BimActivity.allNativePluginClasses.clear();
        BimActivity.allNativePluginObjects.clear();
        storyboard.BackPlugins = true;
        storyboard.BackButtonDisable = false;
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        BimActivity activity = (BimActivity) Robolectric.buildActivity(launcher, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The WebView of page i in the pager. */
    public static WebView page(int i) {
        return (WebView) ((ViewGroup) BimActivity.navigation.getChildAt(i)).getChildAt(0);
    }

    public static WebView shown() {
        return page(BimActivity.navigation.getCurrentItem());
    }

    /** The JavaScript interface that a WebView holds under name, as its page reaches it. */
    @SuppressWarnings("unchecked")
    public static <T> T bridge(WebView webView, String name) {
        return (T) shadowOf(webView).getJavascriptInterface(name);
    }

    public static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The JSON that a bim.native.handleCallback(...) script hands to the page, quoted or not. */
    public static JSONObject callback(String script) throws JSONException {
        Object value = new JSONTokener(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))).nextValue();
        return value instanceof JSONObject ? (JSONObject) value : new JSONObject((String) value);
    }

    @Test
    public void start() throws Exception {
        launch();
        for (int i = 0; i < BimActivity.navigation.getChildCount(); i++) {
            System.out.println("page " + i + ": " + page(i).getUrl());
        }
        System.out.println("shown: " + BimActivity.pluginManager.get(BimActivity.navigation.getCurrentItem()));
        System.out.println("tabbar: " + (BimActivity.tabbarView.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
