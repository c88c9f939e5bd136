package com.selnetec.bimlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import java.net.MalformedURLException;
import java.util.Stack;

/** This class implements BimInterface
*  Its methods thus can be accessed from other classes such as BimPlugin Class*/

public class BimInterfaceImpl implements BimInterface {

    String currentPhotoPath;
    Uri currentPhotoUri;
    protected Activity activity;
    protected String initCallbackService;
    protected BimPlugin activityResultCallback;
    protected int activityResultRequestCode;
    protected BimInterfaceImpl bim;
    protected AndroidBridge brid;
    protected ViewPager navigation;
    BimNavigation adapter;
    private static class ActivityResultHolder {
        private int requestCode;
        private int resultCode;
        private Intent intent;

        public ActivityResultHolder(int requestCode, int resultCode, Intent intent) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.intent = intent;
        }
    }
    protected ActivityResultHolder savedResult;
    String appId = "";

    /** Android's WebView passed in while initializing*/
    WebView webView;
    WebView tabbarView;

    public BimInterfaceImpl(BimInterfaceImpl bim, WebView webView, Activity activity, AndroidBridge brid) {
        this.bim = bim;
        this.webView = webView;
        this.activity = activity;
        this.brid = brid;
    }

    /**
    * @param webView is android's WebView
    * @param activity is the activity hosting the WebView
    *
    * This will be used by the developers to do bridging between android and WebView*/
    public BimInterfaceImpl(WebView webView, Activity activity) {

        this.webView = webView;
        this.activity = activity;
    }

    public void setCurrentPhotoPath(String currentPhotoPath) {
        this.currentPhotoPath = currentPhotoPath;
    }
    public String getCurrentPhotoPath() {
        return currentPhotoPath;
    }
    public void setCurrentPhotoUri(Uri currentPhotoUri) {
        this.currentPhotoUri = currentPhotoUri;
    }
    public Uri getCurrentPhotoUri() {
        return currentPhotoUri;
    }
    /** Launch an activity on behalf of a plugin
    * @param command BimPlugin reference of the plugin.
    * @param intent Intent of the plugin.
    * @param requestCode Request code of the plugin.*/
    @Override
    public void startActivityForResult(BimPlugin command, Intent intent, int requestCode) {
        this.setActivityResultCallback(command);
        try {
            this.activity.startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {
            this.activityResultCallback = null;
            throw e;
        }
    }

    @Override
    public void setActivityResultCallback(BimPlugin plugin) {
        this.activityResultCallback = plugin;
    }

    /**
     * Get the Android activity.
     *
     * @return the Activity
     */
    @Override
    public Activity getActivity() {
        return activity;
    }



    /**
     * Get the Android content.
     *
     * @return the Context
     */
    @Override
    public Context getContext() {
        return this.activity;
    }

    public WebView getWebView(){
        ViewGroup v =   (ViewGroup) navigation.getChildAt(navigation.getCurrentItem());
        return (WebView) v.getChildAt(0);
    }

    public void setNavigation(ViewPager navigation) {
        this.navigation = navigation;
    }

    public ViewPager getNavigation(){
        return navigation;
    }
    public void setAdapter(BimNavigation adapter) {
        this.adapter = adapter;
    }

    public BimNavigation getAdapter(){
        return this.adapter;
    }

    Stack<String> pageStack = new Stack<>() ;

    public void setPageStack (Stack<String> pageStack) {
        this.pageStack = pageStack;
    }

    public Stack<String> getPageStack(){
        return this.pageStack;
    }



    public void setActivityResultRequestCode(int requestCode) {
        this.activityResultRequestCode = requestCode;
    }

    /*
     * Called when an activity you launched exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.
     *
     * @param requestCode
     * @param resultCode
     * @param intent
     * @return true if processed
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) throws MalformedURLException {
        BimPlugin callback = this.activityResultCallback;
        if(callback == null && this.initCallbackService != null) {
            // No plugin is registered yet but a callback service was defined,
            // so keep the result for later.
            this.savedResult = new ActivityResultHolder(requestCode, resultCode, intent);
        }

        if(callback != null) {
            Log.d("CAMPROC--PluginACT", "Sending activity result to plugin");
            this.initCallbackService = null;
            this.savedResult = null;
            callback.onActivityResult(requestCode, resultCode, intent);
            return true;
        } else {
            Log.w("CAMPROC--NoPluginAct", "Got an activity result, but no plugin was registered to receive it" + (this.savedResult != null?" yet!":"."));
            return false;
        }
    }

    public void setData(String key, String data) {
        SharedPreferences preferences = getActivity().getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("value", data);
        editor.apply();

        Log.d("SETDATA CHECK", String.valueOf(preferences.getString("value", null)));
    }
    public String getData(String key) {
        Log.d("getData CHECK", key);
        String value = "";
        SharedPreferences preferences = getActivity().getSharedPreferences(key, Context.MODE_PRIVATE);
        if (preferences.contains("value")) {
            value = preferences.getString("value", null);
            Log.d("GETDATA CHECK", preferences.getString("value", null));
        } else {
            value = "";
        }
        return value;
    }

    public void setAppId(String appId) {
        Log.d("@@@@@ setAppId:", String.valueOf(appId));
        this.appId = appId;
    }
    public String getAppId() {
        Log.d("@@@@@ getAppId:", String.valueOf(this.appId));
        return this.appId;
    }

    public void setPlugin(BimPlugin plugin) {
        this.activityResultCallback = plugin;
    }

    public void setTabbarView(WebView tabbarView) {
        this.tabbarView = tabbarView;
    }
}
