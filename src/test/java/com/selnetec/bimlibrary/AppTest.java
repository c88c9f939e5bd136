package com.selnetec.bimlibrary;

import static com.selnetec.bimlibrary.StartApp.bridge;
import static com.selnetec.bimlibrary.StartApp.idle;
import static com.selnetec.bimlibrary.StartApp.lastUrl;
import static com.selnetec.bimlibrary.StartApp.launch;
import static com.selnetec.bimlibrary.StartApp.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs of the app and its pages, through BimActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startShowsTheAppPageHidesTheMissingTabbarAndOffersSettingsWhenPermissionsAreDenied() throws Exception {
        BimActivity activity = launch();

        assertEquals(1, BimActivity.navigation.getChildCount());
        assertEquals("file:///android_asset/app.html", shown().getUrl());
        assertEquals("file:///android_asset/COMPONENTS/tabbar/tabbar.html", BimActivity.tabbarView.getUrl());
        assertEquals(View.GONE, BimActivity.tabbarView.getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void openingPagesFollowsPluginsJsonInTheStackAndThePager() throws Exception {
        launch();
        storyboard pages = bridge(shown(), "storyboard");
        String camera = "file:///android_asset/PLUGINS/Camera/camera.html?reloadBimPlugin=true&scrollTop=5";
        String login = "file:///android_asset/PLUGINS/LoginMain/login.html";

        pages.load("/PLUGINS/Camera/camera.html?reloadBimPlugin=true&scrollTop=5");
        idle();
        assertEquals(camera, shown().getUrl());
        assertEquals(Arrays.asList(camera), BimNavigation.stack);
        pages.load("/PLUGINS/bootpay/pay.html");
        idle();
        assertEquals("file:///android_asset/PLUGINS/bootpay/pay.html", shown().getUrl());
        assertEquals(Arrays.asList(camera, "Hidden"), BimNavigation.stack);
        pages.load("/PLUGINS/LoginMain/login.html");
        idle();
        assertEquals(Arrays.asList(login), BimNavigation.stack);

        pages.load("/PLUGINS/Camera/camera.html?reloadBimPlugin=true&scrollTop=5");
        idle();
        assertEquals(1, BimActivity.navigation.getCurrentItem());
        assertEquals(4, BimActivity.navigation.getChildCount());
        assertEquals(Arrays.asList(login, camera), BimNavigation.stack);
        assertEquals(1, shadowOf(shown()).getReloadInvocations());
        assertEquals("javascript:bim.plugin.onResume();", lastUrl(shown()));

        pages.load("/app.html?start=1");
        idle();
        assertEquals("file:///android_asset/app.html?start=1", BimActivity.pluginManager.get(0));
        assertEquals(0, BimActivity.navigation.getCurrentItem());
        assertEquals(4, BimActivity.pluginManager.size());
    }

    @Test
    public void backGoesToThePreviousPageUnlessHeldAndFinishesOnASecondBackAtTheRoot() throws Exception {
        BimActivity activity = launch();
        storyboard pages = bridge(shown(), "storyboard");
        pages.load("/PLUGINS/LoginMain/login.html");
        idle();
        pages.load("/PLUGINS/Camera/camera.html");
        idle();
        BimActivity.nativeApi api = bridge(shown(), "native");

        activity.onBackPressed();
        idle();
        assertEquals("javascript:bim.app.storyboard.goBack();", lastUrl(shown()));
        pages.backButtonDisabled("{\"set\":\"disable\"}");
        api.goBackPlugin();
        idle();
        assertEquals(2, BimActivity.navigation.getCurrentItem());
        pages.backButtonDisabled("{\"set\":\"enable\",\"backplugin\":true}");
        api.goBackPlugin();
        idle();
        assertEquals(1, BimActivity.navigation.getCurrentItem());
        assertEquals(Arrays.asList("file:///android_asset/PLUGINS/LoginMain/login.html"), BimNavigation.stack);

        api.goBackPlugin();
        idle();
        assertEquals("한 번 더 누르면 앱이 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        api.goBackPlugin();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabbarIsBuiltMovedActivatedAndLoadsPagesWhileThePageHearsOfIt() throws Exception {
        launch();
        WebView page = shown();
        WebView tabbar = BimActivity.tabbarView;
        BimActivity.nativeApi api = bridge(page, "native");

        ((BimActivity.dataset) bridge(page, "dataset")).components("{\"tabs\":2}");
        idle();
        assertEquals("javascript:bim.app.navtab.build({\"tabs\":2});", lastUrl(tabbar));

        api.hideTabbar("{\"delay\":\"0\"}");
        idle();
        assertEquals("true", api.getTabbar());
        assertTrue(tabbar.getTranslationY() > 0);
        api.showTabbar("{}");
        idle();
        assertEquals("false", api.getTabbar());

        api.activeTabbar("{\"index\":1}");
        idle();
        assertEquals("javascript:activeTabbarCallBack({\"index\":1});", lastUrl(tabbar));

        ((BimActivity.bridge_mainwebView) bridge(tabbar, "pluginsView")).load("/PLUGINS/Camera/camera.html");
        idle();
        assertEquals("javascript:window.storyboard.load('/PLUGINS/Camera/camera.html');", lastUrl(page));

        api.setTabbar(true);
        idle();
        assertEquals("javascript:bim.component.hide({type:'tabbar'});", lastUrl(page));
        api.setTabbar(false);
        idle();
        assertEquals("javascript:bim.component.show({type:'tabbar'});", lastUrl(page));
    }

    @Test
    public void backButtonStateReachesThePage() throws Exception {
        launch();
        BimActivity.nativeApi api = bridge(shown(), "native");

        api.setBackButtonDisable(true);
        idle();
        assertEquals("javascript:bim.native.backButton.set({set:'disable'});", lastUrl(shown()));
        api.setBackButtonDisable(false);
        idle();
        assertEquals("javascript:bim.native.backButton.set({set:'enable'});", lastUrl(shown()));
        assertFalse(api.getBackButtonDisable());
    }

    @Test
    public void pageDataReachesThePageAndIsKeptPerKey() throws Exception {
        launch();
        BimActivity.dataset dataset = bridge(shown(), "dataset");

        dataset.createDB("{\"db\":\"a\"}");
        idle();
        assertEquals("javascript:bim.app.data.db.create({\"db\":\"a\"});", lastUrl(shown()));
        dataset.deleteFile("{\"file\":\"b\"}");
        idle();
        assertEquals("javascript:bim.app.data.db.create({\"file\":\"b\"});", lastUrl(shown()));

        BimActivity.bimInterface.setData("one", "1");
        BimActivity.bimInterface.setData("two", "2");
        assertEquals("1", BimActivity.bimInterface.getData("one"));
        assertEquals("2", BimActivity.bimInterface.getData("two"));
        assertEquals("", BimActivity.bimInterface.getData("none"));
    }

    @Test
    public void cameraChooserReachesThePage() throws Exception {
        launch();
        ((BimActivity.nativeApi) bridge(shown(), "native")).cameraChooser("{\"type\":\"photo\"}");
        idle();
        assertEquals("javascript:bim.native.cameraChooser({\"type\":\"photo\"});", lastUrl(shown()));
    }
}
