/*
 * Tests BimActivity under Robolectric by calling the objects its pages reach through
 * StartApp.bridge and reading what ends up in the WebViews, mostly the last URL or script loaded.
 * Each test begins with launch() and follows most bridge calls with idle() before asserting, so
 * work queued on the main looper has run. State lives in static fields shared by the whole app:
 * BimActivity.navigation is the pager of pages, pluginManager holds their URLs by pager index,
 * BimNavigation.stack holds the back history, and tabbarView and bimInterface are read directly.
 */
package com.selnetec.bimlibrary;

import static com.selnetec.bimlibrary.StartApp.bridge;
import static com.selnetec.bimlibrary.StartApp.idle;
import static com.selnetec.bimlibrary.StartApp.lastUrl;
import static com.selnetec.bimlibrary.StartApp.launch;
import static com.selnetec.bimlibrary.StartApp.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** Jobs of the app and its pages, through BimActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startShowsTheAppPageHidesTheMissingTabbarAndOffersSettingsWhenPermissionsAreDenied() throws Exception {
        BimActivity activity = launch();

        // At start the pager holds only the app page, and the tab bar WebView has its page set but
        // stays GONE.
        assertEquals(1, BimActivity.navigation.getChildCount());
        assertEquals("file:///android_asset/app.html", shown().getUrl());
        assertEquals("file:///android_asset/COMPONENTS/tabbar/tabbar.html", BimActivity.tabbarView.getUrl());
        assertEquals(View.GONE, BimActivity.tabbarView.getVisibility());
        // Both WebViews must refuse file-URL cross access and never allow mixed content.
        for (WebView webView : new WebView[]{shown(), BimActivity.tabbarView}) {
            assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
            assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        }
        // The three permissions are requested together in this order, and the result array below
        // lines up with it by position.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Only CAMERA, the second entry, is denied, which is enough for the dialog; its positive
        // button must start the app's details screen in Settings.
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
        // bridge returns the object a page sees under the given JavaScript name, typed by the
        // variable it is assigned to.
        storyboard pages = bridge(shown(), "storyboard");
        String camera = "file:///android_asset/PLUGINS/Camera/camera.html?reloadBimPlugin=true&scrollTop=5";
        String login = "file:///android_asset/PLUGINS/LoginMain/login.html";

        pages.load("/PLUGINS/Camera/camera.html?reloadBimPlugin=true&scrollTop=5");
        idle();
        assertEquals(camera, shown().getUrl());
        assertEquals(Arrays.asList(camera), BimNavigation.stack);
        // The bootpay page is shown but pushed onto the stack as the word Hidden rather than its
        // URL.
        pages.load("/PLUGINS/bootpay/pay.html");
        idle();
        assertEquals("file:///android_asset/PLUGINS/bootpay/pay.html", shown().getUrl());
        assertEquals(Arrays.asList(camera, "Hidden"), BimNavigation.stack);
        // Loading the login page leaves the stack holding only the login URL, dropping the earlier
        // entries.
        pages.load("/PLUGINS/LoginMain/login.html");
        idle();
        assertEquals(Arrays.asList(login), BimNavigation.stack);

        // The camera page already sits at pager index 1 (app 0, camera 1, pay 2, login 3), so this
        // load returns to it instead of adding a fifth page: the count stays 4, the page reloads
        // once and is then told bim.plugin.onResume().
        pages.load("/PLUGINS/Camera/camera.html?reloadBimPlugin=true&scrollTop=5");
        idle();
        assertEquals(1, BimActivity.navigation.getCurrentItem());
        assertEquals(4, BimActivity.navigation.getChildCount());
        assertEquals(Arrays.asList(login, camera), BimNavigation.stack);
        assertEquals(1, shadowOf(shown()).getReloadInvocations());
        assertEquals("javascript:bim.plugin.onResume();", lastUrl(shown()));

        // Loading the app page with a query rewrites pluginManager entry 0 in place and selects
        // it, so the list still has 4 entries.
        pages.load("/app.html?start=1");
        idle();
        assertEquals("file:///android_asset/app.html?start=1", BimActivity.pluginManager.get(0));
        assertEquals(0, BimActivity.navigation.getCurrentItem());
        assertEquals(4, BimActivity.pluginManager.size());

        // a path without .html and a query parameter without a value
        pages.load("/PLUGINS/Camera/?edit");
        // The first load of this path creates its page; the second finds it at the current item,
        // whose entry keeps the bare ?edit parameter, and ends by calling onResume.
        idle();
        pages.load("/PLUGINS/Camera/?edit");
        idle();
        assertEquals("file:///android_asset/PLUGINS/Camera/?edit", BimActivity.pluginManager.get(BimActivity.navigation.getCurrentItem()));
        assertEquals("javascript:bim.plugin.onResume();", lastUrl(shown()));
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

        // The hardware back key does not move the pager itself; it asks the page to run
        // storyboard.goBack.
        activity.onBackPressed();
        idle();
        assertEquals("javascript:bim.app.storyboard.goBack();", lastUrl(shown()));
        // With back disabled, goBackPlugin leaves the pager on the camera page at index 2 (app 0,
        // login 1, camera 2).
        pages.backButtonDisabled("{\"set\":\"disable\"}");
        api.goBackPlugin();
        idle();
        assertEquals(2, BimActivity.navigation.getCurrentItem());
        // Enabling again with backplugin true lets the same call step to login at index 1 and pops
        // camera off the stack.
        pages.backButtonDisabled("{\"set\":\"enable\",\"backplugin\":true}");
        api.goBackPlugin();
        idle();
        assertEquals(1, BimActivity.navigation.getCurrentItem());
        assertEquals(Arrays.asList("file:///android_asset/PLUGINS/LoginMain/login.html"), BimNavigation.stack);

        // With login as the only stack entry, the first back shows a toast and keeps the activity
        // open; a second back finishes it.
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

        // With delay 0 the bar slides down at once, so translationY is positive; getTabbar answers
        // the string true while hidden and false once shown.
        api.hideTabbar("{\"delay\":\"0\"}");
        idle();
        assertEquals("true", api.getTabbar());
        assertTrue(tabbar.getTranslationY() > 0);
        api.showTabbar("{}");
        idle();
        assertEquals("false", api.getTabbar());

        // activeTabbar forwards its JSON to activeTabbarCallBack inside the tab bar page.
        api.activeTabbar("{\"index\":1}");
        idle();
        assertEquals("javascript:activeTabbarCallBack({\"index\":1});", lastUrl(tabbar));

        ((BimActivity.bridge_mainwebView) bridge(tabbar, "pluginsView")).load("/PLUGINS/Camera/camera.html");
        idle();
        assertEquals("javascript:window.storyboard.load('/PLUGINS/Camera/camera.html');", lastUrl(page));

        // setTabbar(true) asks the page to hide the tabbar component, and false asks it to show
        // it.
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

        // Each change is pushed to the page as bim.native.backButton.set, and getBackButtonDisable
        // reads the last value set.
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

        // createDB passes its JSON unchanged into the page's bim.app.data.db.create.
        dataset.createDB("{\"db\":\"a\"}");
        idle();
        assertEquals("javascript:bim.app.data.db.create({\"db\":\"a\"});", lastUrl(shown()));
        dataset.deleteFile("{\"file\":\"b\"}");
        idle();
        assertEquals("javascript:bim.app.data.db.create({\"file\":\"b\"});", lastUrl(shown()));

        // setData and getData keep values by key on bimInterface; an unknown key reads as the
        // empty string, not null.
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
        // The options come back unchanged inside the page's bim.native.cameraChooser.
        assertEquals("javascript:bim.native.cameraChooser({\"type\":\"photo\"});", lastUrl(shown()));
    }

    @Test
    public void backFromAHiddenPageShowsThePageBeforeIt() throws Exception {
        launch();
        storyboard pages = bridge(shown(), "storyboard");
        // After this load and the bootpay load the stack is [camera, Hidden] with pay at index 2;
        // going back must land on camera at index 1 and drop Hidden.
        pages.load("/PLUGINS/Camera/camera.html");
        idle();
        pages.load("/PLUGINS/bootpay/pay.html");
        idle();

        ((BimActivity.nativeApi) bridge(shown(), "native")).goBackPlugin();
        idle();
        assertEquals(1, BimActivity.navigation.getCurrentItem());
        assertEquals(Arrays.asList("file:///android_asset/PLUGINS/Camera/camera.html"), BimNavigation.stack);
    }

    @Test
    public void pageSettingsAreKeptResetAndHistoryIsCleared() throws Exception {
        launch();
        storyboard settings = bridge(shown(), "storyboard");
        BimActivity.nativeApi api = bridge(shown(), "native");
        settings.setAppId("app-4");
        // setSession turns the string true in its JSON into the boolean session field.
        settings.setSession("{\"session\":\"true\"}");
        settings.backButtonDisabled("{\"backplugin\":false}");
        assertEquals("app-4", settings.getAppId());
        assertTrue(settings.session);
        // backplugin was just set to false, so getBackPlugins reading true afterwards shows
        // setDefault restoring it.
        api.setDefault();
        api.getSettings();
        assertTrue(storyboard.getBackPlugins());
        // logout must clear the shown page's WebView history.
        settings.logout();
        idle();
        assertTrue(shadowOf(shown()).wasClearHistoryCalled());

        settings.load("/PLUGINS/Camera/camera.html");
        idle();
        settings.load("/PLUGINS/LoginMain/login.html");
        idle();
        // With pages app 0, camera 1 and login 2, removeHistory makes camera reload itself while
        // login keeps its URL, and the stack is cut back to login alone.
        api.removeHistory();
        idle();
        assertEquals("javascript:window.location.reload();", lastUrl(StartApp.page(1)));
        assertEquals("file:///android_asset/PLUGINS/LoginMain/login.html", lastUrl(StartApp.page(2)));
        assertEquals(Arrays.asList("file:///android_asset/PLUGINS/LoginMain/login.html"), BimNavigation.stack);
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void keyboardShownAndHiddenReachThePage() throws Exception {
        BimActivity activity = launch();
        View content = activity.findViewById(android.R.id.content);
        BimActivity.nativeApi api = bridge(shown(), "native");

        // the keyboard leaves 400 px of the 1000 px window visible
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(400);
        // The page hears of the keyboard only after a layout pass of the content view has run,
        // hence requestLayout and idle after each height change.
        content.requestLayout();
        idle();
        assertEquals("javascript:window.bim.native.keyboard.onOpen();", lastUrl(shown()));
        assertTrue(api.getKeyboardVisible());
        // Restoring the full 1000 px height reports the keyboard closed and clears
        // getKeyboardVisible.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(1000);
        content.requestLayout();
        idle();
        assertEquals("javascript:window.bim.native.keyboard.onClose();", lastUrl(shown()));
        assertFalse(api.getKeyboardVisible());
    }

    @Test
    public void photoIsSavedToDownloadsAndScannedOrTheErrorReachesThePage() throws Exception {
        launch();
        BimActivity.nativeApi api = bridge(shown(), "native");
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // The data URL carries bytes 1, 2, 3; they must land unchanged in one .png in the public
        // Downloads folder, go to the media scanner, and be followed by CBNativePhotoComplete.
        api.callNativePhoto("data:image/png;base64," + Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP));
        idle();
        File[] saved = downloads.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(saved[0].toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].toString()));
        assertEquals("javascript:CBNativePhotoComplete()", lastUrl(shown()));

        // A header with an extra /x segment after the MIME type must end in CBNativePhotoError.
        api.callNativePhoto("data:image/png/x;base64,AQID");
        idle();
        assertEquals("javascript:CBNativePhotoError()", lastUrl(shown()));
    }

    @Test
    public void linksOpenTheBrowserImagesDownloadAndUrlsAreShared() throws Exception {
        BimActivity activity = launch();
        WebView page = shown();
        BimActivity.nativeApi api = bridge(page, "native");

        // externalLink starts an activity whose data is the link itself, with no idle needed
        // first.
        api.externalLink("https://example.com/a");
        assertEquals(Uri.parse("https://example.com/a"), shadowOf(activity).getNextStartedActivity().getData());
        // ShareUrl wraps an intent carrying the URL as EXTRA_TEXT inside a chooser.
        api.ShareUrl("https://example.com/b");
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://example.com/b", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // A URL ending in .png is taken from the WebView: one DownloadManager request is queued
        // and the same URL is also opened in an activity.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/c.png"));
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(Uri.parse("https://example.com/c.png"), shadowOf(activity).getNextStartedActivity().getData());

        // checkAppVersionCallback serializes the JSONObject into the page's callback call.
        api.checkAppVersionCallback(new JSONObject().put("version", "1.0.9"));
        idle();
        assertEquals("javascript:bim.app.checkAppVersionCallback({\"version\":\"1.0.9\"})", lastUrl(page));
    }

    @Test
    public void fileInputGetsThePhotoTakenOrTheFilePicked() throws Exception {
        BimActivity activity = launch();
        WebView page = shown();
        List<Uri[]> received = new ArrayList<>();

        // received::add serves as the ValueCallback, so the answers of the three choosers land at
        // indexes 0, 1 and 2 in order.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, received::add, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // RESULT_OK with no data means a photo was taken, so the answer is the camera intent's
        // EXTRA_OUTPUT Uri.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, received.get(0));

        shadowOf(page).getWebChromeClient().onShowFileChooser(page, received::add, null);
        Uri picked = Uri.parse("content://media/external/images/media/12");
        // With data, the picked Uri is passed on as it came.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received.get(1));

        shadowOf(page).getWebChromeClient().onShowFileChooser(page, received::add, null);
        // Cancelling passes null, not an empty array.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received.get(2));
    }

    @Test
    public void extendedServicesConfigKeepsBothLists() throws Exception {
        launch();
        ((extendedServices) bridge(shown(), "extendedServices")).config("{\"allowed\":[\"https://a.example\"],\"close\":[\"https://b.example\"]}");

        // config keeps the allowed list in BimNavigation.whlist and the close list in
        // closeService, both as JSON arrays read by index.
        assertEquals("https://a.example", BimNavigation.whlist.getString(0));
        assertEquals("https://b.example", BimNavigation.closeService.getString(0));
    }
}
