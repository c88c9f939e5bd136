package com.selnetec.bimlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android starts the manifest's launcher and prints what the screen holds.
 * Run it with: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Starts the manifest's launcher activity and lets its main thread run; the tests share it. */
    public static BimActivity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        BimActivity activity = (BimActivity) Robolectric.buildActivity(launcher, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The WebView of page i in the pager. */
    public static WebView page(int i) {
        return (WebView) ((ViewGroup) BimActivity.navigation.getChildAt(i)).getChildAt(0);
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
