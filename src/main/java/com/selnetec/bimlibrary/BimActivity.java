/*
 * Hosts a hybrid app in which a ViewPager of WebView pages and a separate tab bar WebView talk to
 * native code through JavaScript interfaces. onCreate builds the tab bar first, because navtab
 * creates the shared bimInterface that every later step uses, then loads the page list from parse
 * and hands it to a BimNavigation adapter. Static fields hold the shared state (pager, tab bar,
 * interface object, navigation stack, flags), so the nested bridge classes, which JavaScript calls
 * off the UI thread, reach it without an activity reference and post WebView work back with
 * post(). The nativeApi bridge loads plugin classes by reflection from names in storyboard config,
 * keeps them in two maps keyed by plugin name, and later invokes their methods by name with
 * arguments taken from JSON. Back presses, keyboard changes and activity results pass between
 * native code and page script as javascript: URLs.
 */
package com.selnetec.bimlibrary;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selnetec.mooch.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single activity that owns the pager, the tab bar and all bridge objects; most state is static so
 * the JavaScript bridge classes and static helpers can use it, which means a second instance would
 * overwrite the same fields.
 */
public class BimActivity extends Activity {

    private static Lifecycle lifecycle;
    /**
     * Read here only for getAppId in nativeApi.load and nativeApi.plugin; other storyboard members
     * are reached as statics through the class name.
     */
    public static storyboard storyBoard;
    /**
     * Shared hub created in navtab; gives access to the context, activity, main WebView, stored
     * callback name and current plugin, and receives activity results this class does not handle
     * itself.
     */
    protected static BimInterfaceImpl bimInterface;
    public static BimNavigation bimNavigation;
    /**
     * Page list returned by parse.appLoader; its size sets the pager's offscreen limit and indexOf
     * maps a URL from the navigation stack to a pager position.
     */
    public static List pluginManager;
    public static WebView mWebView;
    public static WebView tabbarView;
    public static Activity bimActivityNS;
    /**
     * Updated only by the global layout listener in onCreate and reset by RunSetDefaultSetting; it
     * stops the keyboard open or close script from being sent again on every layout pass.
     */
    public static Boolean KeyboardVisible = false;
    public static Boolean BackButtonDisable = false;
    /**
     * Set true when hideTabbar runs its animation and false when showTabbar does; JavaScript reads
     * it as text through getTabbar.
     */
    public static Boolean TabbarHidden = false;
    /**
     * Reflection scratch fields shared by every nativeApi call: each load, loadService, call or
     * plugin overwrites them, so after a call they hold the last class and object it touched.
     */
    public static Class cls;
    public static Object o;
    public static BimPlugin bimPlugin;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; CloseAppWithAlert
     * compares the next press against it.
     */
    private static long lastTimeBackPressed;
    public static AndroidBridge bridge;
    public static touchEvents viewPagerExtends;
    public static ViewPager navigation; //Main Webview Navigation
    /**
     * Plugin classes keyed by plugin name; filled by load (only for entries of type activity) and
     * by loadService, read by call and plugin, so a plugin must be loaded before it can be called.
     */
    public static Map<String, Class> allNativePluginClasses = new HashMap<>();
    /**
     * Plugin instances under the same keys; plugin() calls methods on these stored objects, while
     * call() builds a fresh instance from the class map instead.
     */
    public static Map<String, Object> allNativePluginObjects = new HashMap<>();

    //TabBar asset
    String tabbarAsset = "file:///android_asset/COMPONENTS/tabbar/tabbar.html";

    //Initialize onCreate()
    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Change default color of status bar
        Window window = getWindow();
        // setStatusBarColor only takes effect when the window draws its own system bar
        // backgrounds, so the flag is added before the colour is set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.BLACK);

        // Parser instance whose appLoader result becomes pluginManager below.
        parse parser = new parse();

        //Add TabBar
        navtab();

        //Load app
        pluginManager = parser.appLoader();

        //Define swipe view
        navigation = findViewById(R.id.viewPager);
        // navtab must already have run: it creates bimInterface, which receives the pager right
        // after the adapter is set, and the adapter gets the same page list the parser returned.
        navigation.setAdapter(new BimNavigation(pluginManager, navigation, this));
        // Keeping as many offscreen pages as there are pages holds every page view in the pager,
        // so stopMediaWebView and removeHistory can reach all pages with getChildAt.
        navigation.setOffscreenPageLimit(pluginManager.size());

        //Set ViewPager for native callback
        bimInterface.setNavigation(navigation);

        //Permissions for camera and storage
        String [] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Requests the camera and storage permissions in one batch only when at least one is
        // missing; the reply arrives in onRequestPermissionsResult under code 20001.
        if(!hasPermissions(this, permissions)){
            ActivityCompat.requestPermissions(this, permissions, 20001);
        }

        //Detect Keyboard
        final View root = getWindow().getDecorView().findViewById(android.R.id.content);
        // Every layout pass of the content view compares the window height with the visible frame
        // to infer whether the soft keyboard is showing and tells the current page once per
        // change.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                Rect r = new Rect();
                root.getWindowVisibleDisplayFrame(r);
                // Example: a root view 2000 px tall with a visible frame ending at 1200 gives
                // heightDiff 800, above the 500 px threshold, so the keyboard counts as open; a
                // frame ending at 1900 gives 100 and counts as closed.
                int heightDiff = root.getRootView().getHeight() - r.bottom;
                // Treats the pager child at the current item's index as a ViewGroup whose first
                // child is the page WebView; the keyboard script goes to that page only.
                WebView mWebView = (WebView)((ViewGroup) navigation.getChildAt(navigation.getCurrentItem())).getChildAt(0);
                if (heightDiff > 500) {
                    // if more than 500 pixels, its probably a keyboard...
                    if (KeyboardVisible) {
                        // Already marked open, so nothing is sent; the flag turns repeated layout
                        // passes into one onOpen call.
                        return;
                    }
                    KeyboardVisible = true;
                    mWebView.loadUrl("javascript:window.bim.native.keyboard.onOpen();");
                } else {
                    if(!KeyboardVisible) {
                        // Already marked closed, so onClose is not sent again.
                        return;
                    }
                    KeyboardVisible = false;
                    mWebView.loadUrl("javascript:window.bim.native.keyboard.onClose();");
                }
            }
        });

        //Disable Debugging for Webviews
        WebView.setWebContentsDebuggingEnabled(false);

    }

    //Resume activity
    @Override
    protected void onResume() {
        super.onResume();

    }

    //onPause
    @Override
    protected void onPause() {
        super.onPause();
    }

    //onDestroy
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //Load App Tabbar Component-----------------------------------------------------//
    private void navtab() {

        // Tab bar WebView from the layout; bimActivityNS is stored here because hideTabbar,
        // showTabbar and ShareUrl need an activity from static code.
        tabbarView = findViewById(R.id.tabbar);
        bimActivityNS = this;

        //Addvanced Setup
        WebSettings tabbarSettings = tabbarView.getSettings();
        //Advanced Settings
        tabbarSettings.setSupportMultipleWindows(true);
        tabbarSettings.setAllowFileAccess(true);
        tabbarSettings.setAllowContentAccess(true);
        tabbarSettings.setAllowFileAccessFromFileURLs(false);
        tabbarSettings.setAllowUniversalAccessFromFileURLs(false);
        tabbarSettings.setDomStorageEnabled(true);
        tabbarSettings.setAppCacheEnabled(true);
        tabbarSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        tabbarSettings.setLoadsImagesAutomatically(true);
        // Pages never load http content inside an https page.
        tabbarSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); //For Lollipop+ webviews
        tabbarSettings.setJavaScriptEnabled(true);

        //Add tabbar bridge
        tabbarView.addJavascriptInterface(new bridge_mainwebView(), "pluginsView");
        // Page script sees these objects as window.pluginsView, window.native and window.dataset;
        // each exposes only its @JavascriptInterface methods.
        tabbarView.addJavascriptInterface(new nativeApi(), "native");
        tabbarView.addJavascriptInterface(new dataset(), "dataset");

        //Tabbar Setup
        tabbarView.loadUrl(tabbarAsset);
        // onCreate calls setWebContentsDebuggingEnabled(false) after navtab returns, so that later
        // call decides the final setting.
        WebView.setWebContentsDebuggingEnabled(true);

        tabbarView.setVerticalScrollBarEnabled(false);
        tabbarView.setHorizontalScrollBarEnabled(false);
        tabbarView.setScrollContainer(false);
        tabbarView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // A transparent background lets the pager show through areas the tab bar page does not
        // paint, and bringToFront keeps the tab bar drawn over the pager.
        tabbarView.setBackgroundColor(Color.TRANSPARENT);
        tabbarView.bringToFront();

        //Set Tabbar WebView
        bimInterface = new BimInterfaceImpl(mWebView, this);
        // The interface object is built with the static mWebView field and then given the tab bar
        // view.
        bimInterface.setTabbarView(tabbarView);

        // Probes the tab bar asset after loadUrl; if it cannot be opened, the tab bar view is
        // hidden so it takes no space.
        AssetManager am = getResources().getAssets();
        //Check if tabbar exists through try catch
        try {
            // AssetManager.open throws FileNotFoundException for a missing asset, which is handled
            // by the catch below; an opened stream is closed straight away because only its
            // existence matters.
            InputStream exists = am.open("COMPONENTS/tabbar/tabbar.html");
            if(exists == null){
                tabbarView.setVisibility(View.GONE);
                try {
                    Log.d("No File -> ", "There is no tabbar");
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                exists.close();
            }
        } catch (FileNotFoundException ex) {
            // Missing asset: the tab bar is hidden and the stack trace is printed.
            Log.d("No File -> ", "There is no tabbar");
            tabbarView.setVisibility(View.GONE);
            ex.printStackTrace();
        } catch (Exception ex){
            tabbarView.setVisibility(View.GONE);
            ex.printStackTrace();
        }

    }

    /**
     * Handles the reply to the 20001 request from onCreate; other request codes are ignored here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 20001) {
            boolean allGranted = true;
            // A single denied permission is enough to show the dialog; an empty result array
            // leaves allGranted true and shows nothing.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if(!allGranted) {
                // The dialog is built on bimInterface's context; the positive button opens system
                // settings and the negative button only dismisses.
                new AlertDialog.Builder(BimActivity.bimInterface.getContext())
                        .setTitle("권한 설정").setMessage("권한 거절로 인해 일부기능이 제한됩니다.")
                        .setPositiveButton("권한 설정하러 가기", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // First tries the app's own details screen, addressed by a
                                    // package: URI built from the context's package name.
                                    Intent appDetail = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(Uri.parse("package:" + BimActivity.bimInterface.getContext().getPackageName()));
                                    BimActivity.bimInterface.getActivity().startActivity(appDetail);
                                } catch (ActivityNotFoundException ex) {
                                    ex.printStackTrace();
                                    // When no activity handles the details screen, falls back to
                                    // the general application list.
                                    Intent appList = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                    BimActivity.bimInterface.getActivity().startActivity(appList);
                                }
                            }
                        })
                        .setNegativeButton("취소하기", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                        .create().show();
            }
        }
    }

    /**
     * Returns false at the first permission not granted; a null context or null array skips the
     * loop and returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    //THIS CODE IS FOR TOOLBAR ANIMATIONS IF APP USES IT
    public void animateObject(WebView obj, String direction, int length, int time){
        // Animates the named float property of the view (for example "translationY") to length
        // over time milliseconds, starting from its current value.
        ObjectAnimator animation = ObjectAnimator.ofFloat(obj, direction, length);
        Log.d("ANI:", String.valueOf(animation));
        Log.d("webview:", String.valueOf(obj));
        Log.d("direction:", String.valueOf(direction));
        Log.d("length:", String.valueOf(length));
        animation.setDuration(time);
        animation.start();
    }

    /**
     * Splits results: the WebView file chooser code is answered here, every other code is
     * forwarded to bimInterface.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        String TAG = "CAMPROC-onActivityRes";
        Log.d(TAG, "Incoming Result. Request code = " + requestCode);
        Log.d("CAMPROC-requestCode", String.valueOf(requestCode));
        Log.d("CAMPROC-mCaptImageURI", String.valueOf(BimNavigation.mCapturedImageURI));
        Log.d("CAMPROC-currentPhPath:", String.valueOf(BimNavigation.currentPhotoPath));
        //Check if its a file chooser request
        if (requestCode == BimNavigation.FILECHOOSER_RESULTCODE) {
            // results stays null unless a URI is found, and the file chooser callback is cleared
            // after it is answered so it is not reused.
            Uri[] results = null;
            // A cancelled or failed pick answers the page with null.
            if (resultCode != RESULT_OK) {
                BimNavigation.mFilePathCallback.onReceiveValue(null);
                BimNavigation.mFilePathCallback = null;
            } else if (intent == null) {
                // With no returned intent the pick is taken to be a camera capture, and the URI
                // BimNavigation stored before launching the camera is returned; when that URI is
                // null the callback is neither answered nor cleared here.
                if(BimNavigation.mCapturedImageURI != null) {
                    // If there is not data, then we may have taken a photo
                    results = new Uri[]{Uri.parse(String.valueOf(BimNavigation.mCapturedImageURI))};
                    Log.d("RESULTS:", String.valueOf(results));
                    BimNavigation.mFilePathCallback.onReceiveValue(results);
                    BimNavigation.mFilePathCallback = null;
                }
            } else {
                // A normal pick returns the single URI in the intent's data string; with no data
                // string the page receives null.
                String dataString = intent.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
                BimNavigation.mFilePathCallback.onReceiveValue(results);
                BimNavigation.mFilePathCallback = null;
            } Log.d("RESULTS:", String.valueOf(results));

        } else {
            // Non file chooser results go to bimInterface, which also knows the request code
            // recorded in startActivityForResult.
            try {
                bimInterface.onActivityResult(requestCode, resultCode, intent);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    //Set the default Toolbar, Tabbar and BackButton settings
    public static void RunSetDefaultSetting() {
        //Set Default status for Webviews if not set

        TabbarHidden = false;
        // Resets the native tab bar, back button and keyboard flags and re-enables storyboard back
        // handling; called from nativeApi.setDefault.
        BackButtonDisable = false;
        KeyboardVisible = false;
        storyboard.BackPlugins = true;
        Log.d("SETDEFAULT@@:", "@");
    }

    //Back Button for storyboard Plugins
    public static void BackPluginMethod(){
        // bimNavigation.stack holds page URLs in visit order, the last entry being the page on
        // screen.
        Log.d("BackPluginM:", String.valueOf(bimNavigation));
        Log.d("BackPluginM:", String.valueOf(bimNavigation.stack));
        Log.d("BackPluginM:", String.valueOf(bimNavigation.stack.size()));
        // Back handling is skipped entirely when the storyboard turns plugin back handling off or
        // disables its back button.
        if(!storyboard.getBackPlugins()){
            return;
        }
        else {
            if(storyboard.BackButtonDisable){
                return;
            } else {
                // With fewer than two stack entries there is no page to return to, so the press
                // counts toward the double press exit.
                if(bimNavigation.stack.size() < 2){
                   CloseAppWithAlert("한 번 더 누르면 앱이 종료됩니다.", bimInterface.getContext());
                }

                else {
                    // The pager and stack changes are posted to the main WebView's queue so they
                    // run on the UI thread, since this method can be reached from a bridge thread.
                    bimInterface.getWebView().post(new Runnable() {
                        @Override
                        public void run() {
                            // Example: stack [home, list, detail] gives currentview 2 and
                            // BackBtnView 1, so the target is list.
                            int currentview = bimNavigation.stack.size() - 1;
                            int BackBtnView = currentview - 1;

                            //Disable HTML5 video/audio exception if any selected
                            if("Hidden".equals(bimNavigation.stack.get(currentview))){
                                // A top entry marked Hidden is renamed BackBtn before the entry is
                                // removed below.
                                bimNavigation.stack.set(currentview, "BackBtn");
                            }

                            // The target URL becomes the storyboard's current URL, and its
                            // position in pluginManager is the pager page to show.
                            storyboard.setCurrentUrl(bimNavigation.stack.get(BackBtnView));
                            // indexOf returns -1 when the URL is not in pluginManager.
                            int current = pluginManager.indexOf(bimNavigation.stack.get(BackBtnView));
                            int nextpages = pluginManager.size();

                            //PAUSE HTML5 videos and AUDIO
                            stopMediaWebView(current);

                            //REMOVE LAST URL FROM STACK
                            PagerAdapter pagerAdapter = navigation.getAdapter();
                            // The adapter is told the data changed before the top stack entry is
                            // removed.
                            Objects.requireNonNull(pagerAdapter).notifyDataSetChanged();
                            bimNavigation.stack.remove(currentview);
                            // The offscreen limit is restored to the full page count so no page
                            // view is dropped.
                            navigation.setOffscreenPageLimit(nextpages);
                            // Switches pages without the swipe animation.
                            navigation.setCurrentItem(current, false);
                        }
                    });
                }
            }
        }
    }

    //Press back twice to close the application
    public static void CloseAppWithAlert(String message, Context context){
        // Two presses within 1500 ms finish the activity; example: first press at 10000 ms, second
        // at 11200 ms gives 1200 and exits, while a second at 12000 ms gives 2000, shows the toast
        // again and restarts the window.
        if (System.currentTimeMillis() - lastTimeBackPressed < 1500) {
            bimInterface.getActivity().finish();
            return;
        }
        //else
        lastTimeBackPressed = System.currentTimeMillis();
        // The first press of a pair only shows the toast and stores the time.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
    /**
     * The press is not passed to super, so the system never finishes the activity here; the page's
     * storyboard script decides what back means.
     */
    @Override
    public void onBackPressed() {

        Log.d("bimNavigation;", String.valueOf(bimNavigation));

        // loadUrl on a WebView must run on its UI thread, hence the post.
        bimInterface.getWebView().post(new Runnable() {
            @Override
            public void run() {
                bimInterface.getWebView().loadUrl("javascript:bim.app.storyboard.goBack();");
            }
        });
    }

    /**
     * Pauses the pages in the pager and then resumes the one at currentItem so only its HTML5
     * audio and video keep playing.
     */
    public static void stopMediaWebView(int currentItem){
        try {
            //Pause all HTML5 Media Elements
            int childcount = navigation.getChildCount();
            // The loop starts at child 1, so child 0 is not paused here.
            for(int b=1; b<childcount; b++) {
                // Each pager child is expected to be a ViewGroup whose first child is the page
                // WebView; any other layout makes the cast throw, which the catch below logs.
                WebView tempWebview = (WebView) ((ViewGroup) navigation.getChildAt(b)).getChildAt(0);
                // WebView.onPause and onResume are called through reflection; any failure,
                // including a bad index, is logged and stops the remaining steps.
                Class.forName("android.webkit.WebView").getMethod("onPause").invoke(tempWebview, (Object[]) null);
            }
            //Play HTML5 Current Element
            WebView mWebView = (WebView) ((ViewGroup) BimActivity.navigation.getChildAt(currentItem)).getChildAt(0);
            // The resumed view is the pager child at position currentItem; BackPluginMethod passes
            // the pager position of the back target.
            Class.forName("android.webkit.WebView").getMethod("onResume").invoke(mWebView, (Object[]) null);
        } catch(Exception e) {
            Log.d("TRACKID-Exception-s", e.toString());
        }
    }

    /**
     * Resumes only the page at currentItem without pausing the others; failures, including a null
     * URL in the log call, are caught and logged.
     */
    public static void restartMediaWebView(int currentItem){
        try {
            //Start last HTML5 media element
            WebView mWebView = (WebView) ((ViewGroup) BimActivity.navigation.getChildAt(currentItem)).getChildAt(0);
            Log.d("TRACKID-play", mWebView.getUrl());
            Class.forName("android.webkit.WebView").getMethod("onResume").invoke(mWebView, (Object[]) null);
        } catch(Exception e) {
            Log.d("TRACKID-Exception-r", e.toString());
        }
    }

    //DATABASE and FILE ACCESS
    public static class dataset {
        //BUILD TABBAR
        @JavascriptInterface
        public void components(final String data) {
            // data is inserted into the script unquoted, so it must already be a valid JavaScript
            // expression, typically a JSON object.
            tabbarView.post(new Runnable() {
                @Override public void run() {
                    tabbarView.loadUrl("javascript:bim.app.navtab.build("+data+");");
                }
            });
        }

        //DATABASE
        @JavascriptInterface
        public void createDB(final String data) {
            // The database script goes to the page currently shown in the pager, found by the same
            // child lookup as the keyboard listener.
            Log.d("TRACKID-currentItem", String.valueOf(BimActivity.navigation.getCurrentItem()));
            //Define which webview is being used
            final WebView vWebView = (WebView) ((ViewGroup) BimActivity.navigation.getChildAt(BimActivity.navigation.getCurrentItem())).getChildAt(0);
            vWebView.post(new Runnable() {
                @Override public void run() {
                    vWebView.loadUrl("javascript:bim.app.data.db.create("+data+");");
                }
            });
        }

        //Delete a file
        @JavascriptInterface
        public void deleteFile(final String data) {
            // Targets bimInterface's main WebView and runs the same bim.app.data.db.create script
            // that createDB uses.
            final WebView mWebView = bimInterface.getWebView();
            mWebView.post(new Runnable() {
                @Override public void run() {
                    mWebView.loadUrl("javascript:bim.app.data.db.create("+data+");");
                }
            });
        }

    }

    /**
     * Records every request code on bimInterface before launching, so
     * bimInterface.onActivityResult can recognise its own results.
     */
    @Override
    public void startActivityForResult(Intent intent,  int requestCode, Bundle options) {
        bimInterface.setActivityResultRequestCode(requestCode);
        super.startActivityForResult(intent, requestCode, options);
    }

    //NATIVE API CLASS
    public static class nativeApi {

        //API Call events
        @JavascriptInterface
        public void load(String data) throws JSONException {
            // Expects JSON with name and callback; the callback name is stored on bimInterface
            // under __bridgeCallback__ for the plugin to use.
            Log.d("TRACKID872: ", data);
            Log.d("DATA:", data);

            String classPath = "";
            StringBuilder finalPath;

            //get the package name
            Context context = bimInterface.getContext();
            String packageName = context.getPackageName();
            Log.d("PACKAGE_NAME: ", packageName);

            // Flow: storyboard config for the named plugin, then its capability array, then each
            // capability's android.native array, then one class per entry, loaded and possibly
            // initialised.
            try {
                JSONObject jObject = new JSONObject(data);
                Log.d("TRACKID9243g: ", String.valueOf(jObject));
                String pluginName = jObject.getString("name");
                String callback = jObject.getString("callback");
                bimInterface.setData("__bridgeCallback__", callback);
                //Check if the APPID is set for the storyboard
                parse parser = new parse();

                Log.d("getAppIdgetAppId", storyBoard.getAppId());
                String appId = storyBoard.getAppId();

                //Get the JSON for the plugin/coms
                String result = parser.StoryboardConfig(bimInterface, pluginName);
                // StoryboardConfig returns the plugin's config as a JSON string with at least
                // capability and id fields.
                Log.d("RESULT IS NOT NULL", result);
                Log.d("RESULT: ", result);

                if (result != null || result.length() > 0) {
                    Log.d("jObject: ", String.valueOf(jObject));

                    //Plugin configuration - Parse it
                    JSONObject configObj = new JSONObject(result);
                    // capability is a JSON array in string form; each element carries an android
                    // object whose native field is itself an array of class entries.
                    String capability = configObj.getString("capability");
                    Log.d("temp: ", capability);

                    if (capability.length() > 0) {
                        try {
                            JSONArray jsonArray = new JSONArray(capability);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                final String nativedata = jsonObject.getString("android");
                                final String serviceId = configObj.getString("id");

                                if (nativedata != null) {
                                    JSONObject nativeJsonObject = new JSONObject(nativedata);
                                    Log.d("nativeJsonObject: ", String.valueOf(nativeJsonObject));

                                    String nativeFileArr = nativeJsonObject.getString("native");

                                    if (nativeFileArr.length() > 0) {
                                        //get the native file by its package and name in the config
                                        JSONArray nativearr = new JSONArray(nativeFileArr);

                                        // Each native entry has the form ClassName:type and must
                                        // contain a colon, because the class name is taken before
                                        // it and the type after it.
                                        for (int n = 0; n < nativearr.length(); n++) {
                                            String nativeFilePath = nativearr.get(n).toString();
                                            Log.d("nativeFilePath: ", nativeFilePath);

                                            int targetType = nativeFilePath.indexOf(':');
                                            String className = nativeFilePath.substring(0, targetType);
                                            Log.d("classNameclassName:", className);

                                            // Example: package com.example, plugin camera and
                                            // entry Scanner:activity give the class
                                            // com.example.PLUGINS.camera.android.Scanner with type
                                            // activity.
                                            finalPath = new StringBuilder();
                                            finalPath
                                                    .append("PLUGINS.")
                                                    .append(pluginName)
                                                    .append(".")
                                                    .append("android")
                                                    .append(".")
                                                    .append(className);

                                            classPath = finalPath.toString();
                                            Log.d("path@@@", classPath);

                                            // The class must exist in the app's package and have a
                                            // public no argument constructor for newInstance to
                                            // work.
                                            cls = Class.forName(packageName + "." + classPath);
                                            o = cls.newInstance();

                                            Log.d("OBJ@@@", String.valueOf(o.getClass()));

                                            // Every instance is cast to BimPlugin and set as
                                            // bimInterface's current plugin, whether or not its
                                            // type is activity.
                                            bimInterface.setPlugin((BimPlugin) o);

                                            //PRIVATE INITIALIZE THE PLUGIN CLASS WITH ALL BRIDGES
                                            if (cls != null) {

                                                //Get the Bridge Type
                                                String type = nativeFilePath.substring(targetType + 1, nativeFilePath.length());
                                                Log.d("type@@@", type);
                                                // privateInitialize is looked up with the signature
                                                // (String, BimInterfaceImpl, WebView) and receives
                                                // the plugin name, the shared interface and the main
                                                // WebView.
                                                Class[] map = new Class[3];

                                                if (type.equals("activity")) {
                                                    //Special task for activity only
                                                    Log.d("this is activity", "@");
                                                    map[0] = String.class;
                                                    map[1] = BimInterfaceImpl.class;
                                                    map[2] = WebView.class;

                                                    // Only activity entries are initialised and
                                                    // registered in the maps; an entry of any other type
                                                    // is instantiated and set as current plugin but kept
                                                    // nowhere else.
                                                    Method initializer = cls.getMethod("privateInitialize", map);
                                                    initializer.invoke(o, pluginName, bimInterface, bimInterface.getWebView());

                                                    //Put the classes and Objects in variables to be used later in an API Call
                                                    allNativePluginClasses.put(pluginName, cls);
                                                    allNativePluginObjects.put(pluginName, o);

                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void loadService(String data) throws JSONException {
            Log.d("TRACKID872: ", data);
            Log.d("DATA:", data);
            String classPath = "";
            StringBuilder finalPath;

            //get the package name
            Context context = bimInterface.getContext();
            String packageName = context.getPackageName();
            Log.d("PACKAGE_NAME: ", packageName);

            try {
                JSONObject jObject = new JSONObject(data);
                Log.d("JSONObject: ", String.valueOf(jObject));
                String pluginName = jObject.getString("name");
                String callback = jObject.getString("callback");
                String nativeName = jObject.getString("classPath");
                String serviceId = jObject.getString("id");
                // Unlike load, the class path comes straight from the request's classPath field,
                // and the remaining fields are read but only name, callback, classPath and type
                // steer the code below.
                String bimStoragePath = jObject.getString("bimStoragePath");
                String serviceType = jObject.getString("type");
                bimInterface.setData("__bridgeCallback__", callback);

                //Get the JSON for the plugin/coms
                String result = new parse().StoryboardConfig(bimInterface, pluginName);
                Log.d("RESULT IS NOT NULL", result);
                Log.d("RESULT: ", result);

                Log.d("classPath:", nativeName);

                //get the native file by its package and name in the config
                finalPath = new StringBuilder();
                // Example: plugin push and classPath android.Sync give PLUGINS.push.android.Sync
                // under the package name.
                finalPath
                        .append("PLUGINS.")
                        .append(pluginName)
                        .append(".")
                        .append(nativeName);
                classPath = finalPath.toString();
                Log.d("path@@@", classPath);

                // The class must be public with a no argument constructor, implement BimPlugin,
                // and declare privateInitialize(String, BimInterfaceImpl, WebView).
                cls = Class.forName(packageName + "." + classPath);
                o = cls.newInstance();

                Log.d("OBJ@@@", String.valueOf(o.getClass()));

                bimInterface.setPlugin((BimPlugin) o);

                //PRIVATE INITIALIZE THE PLUGIN CLASS WITH ALL BRIDGES
                if (cls != null) {

                    //Get the Bridge Type
                    Log.d("type@@@", serviceType);
                    Log.d("this is service", "@");
                    Class[] map = new Class[3];
                    map[0] = String.class;
                    map[1] = BimInterfaceImpl.class;
                    map[2] = WebView.class;

                    // Here privateInitialize runs for every type, not only for activity.
                    Method initializer = cls.getMethod("privateInitialize", map);
                    initializer.invoke(o, pluginName, bimInterface, bimInterface.getWebView());

                    // For type service the plugin's execute(String) is then invoked with the whole
                    // raw request JSON.
                    if (serviceType.equals("service")) {
                        //Load the service
                        Class[] map1 = new Class[1];
                        map1[0] = String.class;
                        Method execute = cls.getMethod("execute", map1);
                        execute.invoke(o, data);
                    }

                    //Put the classes and Objects in variables to be used later in an API Call
                    allNativePluginClasses.put(pluginName, cls);
                    // Registration happens after initialisation, so a later call or plugin request
                    // finds this class and object under the plugin name.
                    allNativePluginObjects.put(pluginName, o);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        /**
         * Expects JSON with name, method and callback, plus an optional params field; runs the
         * named method on a new instance of a registered plugin class.
         */
        @JavascriptInterface
        public void call(String data) throws JSONException {

            //get the package name
            Context context = bimInterface.getContext();
            String packageName = context.getPackageName();

            try {
                JSONObject params = new JSONObject(data);
                Log.d("params:", String.valueOf(params));
                String method = "";
                String pluginName = params.getString("name");
                String methodTmp = params.getString("method");
                String callback;

                // getString throws JSONException when callback is absent, so the field is required
                // even though its value is not used below.
                if (!params.getString("callback").equals("")){
                    callback = params.getString("callback");
                }

                //Get the Object based on name, method, call the plugin and pass data to the bridge
                Log.d("TRACKID-all:", String.valueOf(allNativePluginObjects));

                // The class must already be registered by load or loadService under this name.
                cls = allNativePluginClasses.get(pluginName);
                // A fresh instance is created on every call, so state kept on the registered
                // object is not seen here.
                o = cls.newInstance();

                Class[] map = new Class[3];
                map[0] = String.class;
                map[1] = BimInterfaceImpl.class;
                map[2] = WebView.class;

                // The new instance gets the same privateInitialize bridges as at load time before
                // its method runs.
                Method initializer = cls.getMethod("privateInitialize", map);
                initializer.invoke(o, pluginName, bimInterface, bimInterface.getWebView());

                //Check if params exists
                String parameters = "";
                // params is read as a string: a plain value for one argument or a JSON array in
                // string form for several.
                if (params.has("params")) {
                    parameters = params.getString("params");
                }

                List parameterTypes = new ArrayList();
                int paramCount = 0;

                // Without params, paramCount stays 0 and the method is called with no arguments,
                // so a no argument overload with that name must exist.
                if (params.has("params")) {
                    // Matches by name among declared methods; with overloads, the last match in
                    // the returned order sets the count and types, and the list only grows, so
                    // types are read from its start.
                    Method[] methods = cls.getDeclaredMethods();
                    for (Method m : methods) {
                        String methodName = m.getName();
                        if (methodName.equals(methodTmp)) {
                            paramCount = m.getParameterCount();
                            Parameter[] params1 = m.getParameters();
                            for (Parameter p : params1) {
                                parameterTypes.add(p.getType());
                            }
                        }
                    }
                }

                // The method is then fetched with getMethod, which finds public methods only; a
                // non-public match ends in NoSuchMethodException, which is caught and printed.
                if (paramCount == 0) {
                    method = methodTmp;
                    cls.getMethod(method).invoke(o);
                } else if (paramCount > 0) {
                    //Use custom Signature for parameters
                    Class<?>[] PT = new Class<?>[paramCount];
                        for (int i = 0; i < paramCount; i++) {
                        PT[i] = (Class<?>) parameterTypes.get(i);
                    }

                    method = methodTmp;
                    Method mx = cls.getMethod(method, PT);
                    Object[] passed = new Object[paramCount];

                    // One parameter: the params string is passed as is, and an empty string skips
                    // the call altogether.
                    if (paramCount == 1) {
                        if(!parameters.equals("") && parameters.length() > 0) {
                            mx.invoke(o, parameters);
                        } else {
                            //Parameter is required
                        }
                    } else {
                        // Several parameters: params is parsed as a JSON array and element i
                        // becomes argument i; example: params "[\"a\",\"b\"]" for a method taking
                        // two Strings invokes it with a and b.
                        for (int i = 0; i < paramCount; i++) {
                            // The array is parsed again on each pass; JSONArray.get returns
                            // Integer, String, JSONObject and so on, which must match the declared
                            // parameter types or invoke throws.
                            passed[i] = new JSONArray(parameters).get(i);
                        }
                        mx.invoke(o, passed);
                    }
                }
            } catch (JSONException | IllegalAccessException e) {
                e.printStackTrace();
                e.printStackTrace();
            } catch (NoSuchMethodException | InvocationTargetException | InstantiationException e) {
                e.printStackTrace();
            }
        }

        //Plugin as setup by BIM
        @JavascriptInterface
        public void plugin(String data) throws JSONException {

            //Defaults
            String inputParameters = "";

            //package name
            Context context = bimInterface.getContext();
            String packageName = context.getPackageName();

            // Like call, but uses the stored plugin object from load and walks the plugin's
            // config, so the method is invoked once for each native entry across all capability
            // entries.
            try {
                JSONObject jObject = new JSONObject(data);
                String pluginName = jObject.getString("name");
                String methodTitle = jObject.getString("method");
                String callback = jObject.getString("callback");
                // params is optional; inputParameters keeps its empty default when absent.
                if (jObject.has("params")) {
                    inputParameters = jObject.getString("params");
                }

                Log.d("paramData: ", inputParameters + "zzz");
                // Stores the callback name on bimInterface before any plugin code runs.
                bimInterface.setData("__bridgeCallback__", callback);

                if (jObject.has("method")) {

                    parse parser = new parse();

                    //Get the plugin config
                    String result = parser.StoryboardConfig(bimInterface, pluginName);

                    //Check for appId
                    String appId = storyBoard.getAppId();
                    // The config's id field must be present, or the JSONException jumps to the
                    // outer catch and nothing is invoked.
                    String serviceId = new JSONObject(result).getString("id");

                    if (result != null || result.length() > 0) {
                        //Plugin configuration - Parse it
                        String capability = new JSONObject(result).getString("capability");
                        if (capability.length() > 0) {
                            try {
                                JSONArray jsonArray = new JSONArray(capability);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    String nativedata = jsonObject.getString("android");
                                    if (nativedata != null) {
                                        JSONObject nativeJsonObject = new JSONObject(nativedata);
                                        String nativeFileArr = nativeJsonObject.getString("native");

                                        if (nativeFileArr.length() > 0) {
                                            //get the native file by its package and name in the config
                                            JSONArray nativearr = new JSONArray(nativeFileArr);

                                            // Each native entry must contain a colon, since its
                                            // type is read after it below.
                                            for (int n = 0; n < nativearr.length(); n++) {
                                                String nativeFilePath = nativearr.get(n).toString();
                                                int targetType = nativeFilePath.indexOf(':');
                                                String className = nativeFilePath.substring(0, targetType);

                                                // Class and object come from the maps filled by load
                                                // or loadService, and the same stored object becomes
                                                // bimInterface's current plugin.
                                                cls = allNativePluginClasses.get(pluginName);
                                                o = allNativePluginObjects.get(pluginName);

                                                bimInterface.setPlugin((BimPlugin) o);

                                                List parameterTypes = new ArrayList();
                                                int paramCount = 0;
                                                String method;
                                                Method mx;

                                                // Same method lookup as in call: without params the
                                                // method runs with no arguments, otherwise the
                                                // declared parameter list of the last same-named
                                                // method is used.
                                                if (jObject.has("params")) {
                                                    Method[] methods = cls.getDeclaredMethods();

                                                    for (Method m : methods) {
                                                        String methodName = m.getName();
                                                        if (methodName.equals(methodTitle)) {
                                                            paramCount = m.getParameterCount();
                                                            Parameter[] params = m.getParameters();
                                                            for (Parameter p : params) {
                                                                parameterTypes.add(p.getType());
                                                            }
                                                        }
                                                    }
                                                }

                                                //PRIVATE INITIALIZE THE PLUGIN CLASS WITH ALL BRIDGES
                                                if (cls != null) {
                                                    // For activity entries the stored object's
                                                    // privateInitialize runs again before every
                                                    // invocation, refreshing its bridges with the
                                                    // current WebView.
                                                    Class[] map = new Class[3];

                                                    allNativePluginObjects.put(pluginName, allNativePluginObjects.get(pluginName));

                                                    //Get the Bridge Type
                                                    String type = nativeFilePath.substring(targetType + 1, nativeFilePath.length());
                                                    if (type.equals("activity")) {
                                                        //Special task for activity only
                                                        Log.d("this is activity", "@");
                                                        map[0] = String.class;
                                                        map[1] = BimInterfaceImpl.class;
                                                        map[2] = WebView.class;

                                                        Method initializer = cls.getMethod("privateInitialize", map);
                                                        initializer.invoke(o, pluginName, bimInterface, bimInterface.getWebView());

                                                    }
                                                }

                                                //FIRE THE PLUGIN
                                                if (paramCount == 0) {
                                                    // The no argument form needs a public method with
                                                    // that exact name and no parameters.
                                                    method = methodTitle;
                                                    cls.getMethod(method).invoke(o);
                                                } else if (paramCount > 0) {
                                                    //Use custom Signature for parameters
                                                    Class<?>[] PT = new Class<?>[paramCount];
                                                    for (int i1 = 0; i1 < paramCount; i1++) {
                                                        PT[i1] = (Class<?>) parameterTypes.get(i1);
                                                    }

                                                    method = methodTitle;
                                                    mx = cls.getMethod(method, PT);
                                                    Object[] passed = new Object[paramCount];

                                                    // One parameter gets the raw params string; an empty
                                                    // string skips the call.
                                                    if (paramCount == 1) {
                                                        if (!inputParameters.equals("") && inputParameters.length() > 0) {
                                                            mx.invoke(o, inputParameters);
                                                        } else {
                                                            //Parameter is required
                                                        }
                                                    } else {
                                                        // Several parameters are taken in order from params
                                                        // parsed as a JSON array.
                                                        for (int z = 0; z < paramCount; z++) {
                                                            passed[z] = new JSONArray(inputParameters).get(z);
                                                        }
                                                        mx.invoke(o, passed);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //PHOTOLIBRARY
        @JavascriptInterface
        public void callNativePhoto(String data){
            // Expects a data URL; the decoded bytes are written to a new file in the public
            // Downloads directory.
            File path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);

            //Determine the type of file and add extension accordingly
            String fileType = data.substring(
                    data.indexOf("/") + 1,
                    data.indexOf(";")
            );

            //Give the file a timestamp in case its being saved multiple times
            String filename = System.currentTimeMillis() + "." + fileType;


            //Create path along with filename
            File dwldFile = new File(path, filename);

            // Example: data:image/jpeg;base64,... gives the text between the first slash and the
            // first semicolon, jpeg, and a file named after the current time in milliseconds with
            // extension .jpeg; input without both characters throws before this try.
            try {
                //Make sure the directory and the file exists
                if(!path.exists())
                    path.mkdirs();

                // Parent directories are created when missing, and the file is created empty
                // before writing.
                if(!dwldFile.exists())
                    dwldFile.createNewFile();

                //Decode incomming base64 data
                data = data.substring(data.indexOf(",") + 1);
                // Only the text after the first comma is Base64; flag 0 is Base64.DEFAULT.
                byte[] decodedString = Base64.decode(data, 0);

                // try-with-resources closes the stream even when write throws.
                try (OutputStream os = new FileOutputStream(dwldFile)) {
                    os.write(decodedString);
                }

                // Registers the new file with the media scanner so galleries can list it; the
                // listener only logs the path and URI.
                MediaScannerConnection.scanFile(
                        bimInterface.getContext(),
                        new String[] {dwldFile.toString()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.i("ExternalStorage", "Scanned " + path + ":");
                                Log.i("ExternalStorage", "-> uri=" + uri);
                            }
                        });

                //Send callback to APP - You must know what to do next here
                final WebView wv = bimInterface.getWebView();
                // Success is reported to the main page by calling its global
                // CBNativePhotoComplete; an IOException while writing calls CBNativePhotoError
                // instead.
                wv.post(new Runnable() {
                    public void run() {
                        wv.loadUrl("javascript:CBNativePhotoComplete()");
                    }
                });

            } catch (FileNotFoundException e) {
                e.printStackTrace();

                //Send callback to APP - You must know what to do next here
                final WebView wv = bimInterface.getWebView();
                wv.post(new Runnable() {
                    public void run() {
                        wv.loadUrl("javascript:CBNativePhotoError()");
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();

                //Send callback to APP - You must know what to do next here
                final WebView wv = bimInterface.getWebView();
                wv.post(new Runnable() {
                    public void run() {
                        wv.loadUrl("javascript:CBNativePhotoError()");
                    }
                });

            }

        }

        //Pass the app version check result to the app
        public void checkAppVersionCallback(JSONObject response) {
            // Not annotated, so JavaScript cannot call it; native code passes the version check
            // result, which reaches the page as a JSON literal in bim.app.checkAppVersionCallback.
            final String setResponse = response.toString();

            WebView wv = bimInterface.getWebView();
            wv.post(new Runnable() {
                @Override public void run() {
                    bimInterface.getWebView().loadUrl("javascript:bim.app.checkAppVersionCallback("+setResponse+")");
                }
            });
        }

        //HYBRID CALL TO DEFAULT BROWSER
        @JavascriptInterface
        public void externalLink(String url) throws Exception {
        // Opens the URL with whatever app handles ACTION_VIEW; when none does, startActivity
        // throws ActivityNotFoundException back to the bridge caller.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        bimInterface.getActivity().startActivity(i);
        }

        //CAMERA CHOOSER
        @JavascriptInterface
        public void cameraChooser(final String data) {
            // Relays the request to the main page's bim.native.cameraChooser, inserting data
            // unquoted as a JavaScript expression.
            final WebView mWebView = bimInterface.getWebView();
            Log.d("TRACKID872: ", data);
            mWebView.post(new Runnable() {
                @Override public void run() {
                    mWebView.loadUrl("javascript:bim.native.cameraChooser("+data+");");
                }
            });
        }

        //Reload the other pages and reset the stack to the current url
        @JavascriptInterface
        public void removeHistory() {
            // Reloads every page except the one showing the current storyboard URL, then leaves
            // that URL as the only stack entry.
            final String currentUrl = storyboard.getCurrentUrl();
            final int childcount = navigation.getChildCount();

            // Starts at child 1, like stopMediaWebView, so child 0 is not reloaded.
            for(int b=1; b<childcount; b++) {
                final WebView vWebView = (WebView) ((ViewGroup) BimActivity.navigation.getChildAt(b)).getChildAt(0);
                vWebView.post(new Runnable() {
                    @Override public void run() {
                        // Runs later on each WebView's thread; a page already at the current URL
                        // is left alone.
                        if(currentUrl.equals(vWebView.getUrl())) {
                            return;
                        } else {
                            vWebView.loadUrl("javascript:window.location.reload();");
                        }
                    }
                });
            }

            //Reset stack back to activeUrl
            bimNavigation.stack.clear();
            // The stack reset runs at once, before the posted reloads; afterwards BackPluginMethod
            // sees one entry and treats back as an exit press.
            bimNavigation.stack.add(currentUrl);
        }

        //Reset the app Toolbar, Tabbar and BackButton settings
        @JavascriptInterface
        public void setDefault() {
            // Delegates to the shared reset of the native flags and storyboard back handling.
            RunSetDefaultSetting();
        }

        /**
         * Only writes the three flags to the log; JavaScript receives nothing back.
         */
        @JavascriptInterface
        public void getSettings() {
            Log.d("getSettings@@@@@:", "@");
            Log.d("TabbarHidden@@:", String.valueOf(TabbarHidden));
            Log.d("BackButtonDisable@@:", String.valueOf(BackButtonDisable));
            Log.d("KeyboardVisible@@:", String.valueOf(KeyboardVisible));
        }

        /**
         * Not exposed to JavaScript; the parameter shadows the static TabbarHidden, so this only
         * asks the main page to hide or show its tab bar component and leaves the static flag
         * unchanged.
         */
        public void setTabbar(final Boolean TabbarHidden){
            final WebView mWebView = bimInterface.getWebView();
            mWebView.post(new Runnable() {
                @Override public void run() {
                    if(TabbarHidden){
                        //Hide navbar for if hidden is true
                        //APP view does not have a parent
                        mWebView.loadUrl("javascript:bim.component.hide({type:'tabbar'});");
                    }
                    else {
                        //Show navbar if it should not be hidden
                        //APP view does not have a parent
                        mWebView.loadUrl("javascript:bim.component.show({type:'tabbar'});");
                    }
                    Log.d("TabbarHidden@@@:", String.valueOf(TabbarHidden));
                }
            });
        }
        /**
         * Returns the flag as the text true or false.
         */
        @JavascriptInterface
        public String getTabbar(){
            return TabbarHidden.toString();
        }

        /**
         * Not exposed to JavaScript; the parameter shadows the static flag, which stays unchanged
         * while the main page is told to disable or enable its back button.
         */
        public void setBackButtonDisable(final Boolean BackButtonDisable){
            final WebView mWebView = bimInterface.getWebView();
            mWebView.post(new Runnable() {
                @Override public void run() {
                    if(BackButtonDisable){
                        mWebView.loadUrl("javascript:bim.native.backButton.set({set:'disable'});");
                    }
                    else{
                        mWebView.loadUrl("javascript:bim.native.backButton.set({set:'enable'});");
                    }
                    Log.d("BackButtonDisable@@@:", String.valueOf(BackButtonDisable));
                }
            });

        }

        @JavascriptInterface
        public Boolean getBackButtonDisable(){
            return BackButtonDisable;
        }

        @JavascriptInterface
        public void setKeyboardVisible(final Boolean KeyboardVisible){
        }

        //KEYBOARD VISIBILITY FOR COMPONENTS USE AND RESPONSE
        @JavascriptInterface
        public Boolean getKeyboardVisible(){
            // Reports the state kept by the keyboard listener in onCreate.
            return KeyboardVisible;
        }

        //METHODS FOR MAIN TABBAR CONTROLER
        @JavascriptInterface
        public void hideTabbar(final String data) {
            // Expects JSON with an optional delay in milliseconds; an absent or empty delay means
            // 500.
            final int time;
            try {
                Log.d("TRACKID8734b", "It should hide tabbar");
                JSONObject params = new JSONObject(data);
                // Example: {"delay":"300"} animates for 300 ms; a non-numeric delay throws
                // NumberFormatException, which the catch below logs, and no animation runs.
                if (!params.has("delay") || params.getString("delay").isEmpty()) {
                    time = 500; //Default animation length
                } else {
                    time = Integer.parseInt(params.getString("delay"));
                }
                Resources resources = bimActivityNS.getResources();
                // Looks up the platform navigation_bar_height dimension by name; when the resource
                // is not found the id is 0 and the extra distance is 0.
                int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                int defaultNavbar;
                if (resourceId > 0) {
                    defaultNavbar = resources.getDimensionPixelSize(resourceId);
                } else {
                    defaultNavbar = 0;
                }

                tabbarView.post(new Runnable() {
                    @Override
                    public void run() {

                        //SET TABBAR SETTING FOR ACTIVETABBAR CALLBACK
                        TabbarHidden = true;
                        // Slides the tab bar down by its own height plus the system navigation bar
                        // height so it fully leaves the screen; example: 168 px tab bar and 126 px
                        // navigation bar give translationY 294.
                        ObjectAnimator go = ObjectAnimator.ofFloat(tabbarView, "translationY", defaultNavbar + tabbarView.getHeight());
                        go.setDuration(time);
                        go.start();
                    }
                });

            } catch (Exception e) {
                // Any failure, including invalid JSON, is only logged.
                Log.d("TRACKID745", String.valueOf(e));
            }
        }


        /**
         * Slides the tab bar back to translationY 0 over a fixed 500 ms and clears TabbarHidden;
         * the navigation bar height computed here does not enter the animation.
         */
        @JavascriptInterface
        public void showTabbar(String data) {
            Resources resources = bimActivityNS.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            int defaultNavbar;
            if (resourceId > 0) {
                defaultNavbar = resources.getDimensionPixelSize(resourceId);
            } else {
                defaultNavbar = 0;
            }

            tabbarView.post(new Runnable() {
                @Override public void run() {

                    //Tabbar Settings
                    TabbarHidden = false;
                    // Animating to 0 undoes any offset hideTabbar applied, whatever its size.
                    ObjectAnimator go = ObjectAnimator.ofFloat(tabbarView, "translationY", 0);
                    go.setDuration(500);
                    go.start();

                }
            });
        }

        /**
         * Forwards data unquoted to the tab bar page's global activeTabbarCallBack.
         */
        @JavascriptInterface
        public void activeTabbar(final String data) {
            tabbarView.post(new Runnable() {
                @Override public void run() {
                    tabbarView.loadUrl("javascript:activeTabbarCallBack("+data+");");
                }
            });
        }

        //Back Button for storyboard Plugins
        @JavascriptInterface
        public void goBackPlugin(){

            // new Handler() binds to the calling thread's Looper, so BackPluginMethod runs on that
            // thread after this call returns; its pager work is then posted to the main WebView.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    BackPluginMethod();
                }
            });
        }

        //Share a url through the system chooser
        @JavascriptInterface
        public void ShareUrl(final String url) {
        // Wraps the URL in an ACTION_SEND text/plain intent inside a system chooser started from
        // the stored activity; failures are printed and not reported to the page.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                    sendIntent.setType("text/plain");

                    // A null title leaves the chooser with the system's default title.
                    String title = null;
                    // Create intent to show chooser
                    Intent shareIntent = Intent.createChooser(sendIntent, title);

                    bimActivityNS.startActivity(shareIntent);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                        }
                    });
        }
    }

    //PAGE CALLBACKS
    public class bridge_mainwebView {
        /**
         * Inner, not static, class registered as window.pluginsView on the tab bar; it forwards a
         * load request to the storyboard's main WebView.
         */
        @JavascriptInterface
        public void load(final String data) {
            storyboard.mWebView.post(new Runnable() {
                    @Override public void run() {
                        // data is placed between single quotes, so it reaches
                        // window.storyboard.load as a JavaScript string literal rather than as an
                        // object.
                        storyboard.mWebView.loadUrl("javascript:window.storyboard.load('"+data+"');");
                    }
            });
        }
    }
}
