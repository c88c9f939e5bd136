package com.selnetec.bimlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs of the app and its pages, through BimActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startShowsTheAppPageHidesTheMissingTabbarAndAsksForPermissions() throws Exception {
        BimActivity activity = StartApp.launch();

        assertEquals(1, BimActivity.navigation.getChildCount());
        assertEquals("file:///android_asset/app.html", StartApp.page(BimActivity.navigation.getCurrentItem()).getUrl());
        assertEquals("file:///android_asset/COMPONENTS/tabbar/tabbar.html", BimActivity.tabbarView.getUrl());
        assertEquals(View.GONE, BimActivity.tabbarView.getVisibility());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
