/*
 * Bridges page JavaScript calls to native navigation over a ViewPager of plugin pages. load runs
 * on the WebView's thread and turns an asset path into a URL. It then either adds that URL to the
 * shared pluginManager list or replaces the list's first entry, records the URL in a back stack,
 * refreshes the pager and jumps to that page. Most state lives in static fields: the lists, the
 * pager and the back flags. The newest instance and all static readers therefore share one copy.
 * Other bridge methods set the session flag, the back-button flags and the app id, or clear the
 * WebView history.
 */
package com.selnetec.bimlibrary;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class storyboard extends BimInterfaceImpl {

    public static WebView mWebView;
    /**
     * Page URLs backing the pager. A URL's index here is the pager position that load jumps to.
     */
    public static List<String> pluginManager;
    public static BimNavigation bimNavigation;
    public static String currentUrl;
    public static BimInterfaceImpl bim;
    /**
     * Back stack of visited URLs. The string "Hidden" stands in for pages marked hidden in
     * plugins.json.
     */
    public static List<String> stack;
    public static ViewPager navigation;
    /**
     * Set by setSession and kept per instance, unlike most fields here.
     */
    public  Boolean session = false;
    String appId = "";
    /**
     * Set true by backButtonDisabled and reset to false at the start of every load.
     */
    public static Boolean BackButtonDisable = false;
    /**
     * Changed only when backButtonDisabled receives a "backplugin" key.
     */
    public static boolean BackPlugins = true;
    public static List<String> pluginsNames = new ArrayList<>();


    public static String getCurrentUrl() {
        return currentUrl;
    }

    public static void setCurrentUrl(String currentUrl) {
        storyboard.currentUrl = currentUrl;
    }


    /**
     * Most arguments go into static fields, so after construction every instance and static reader
     * sees this instance's lists, pager and navigation.
     */
    public storyboard(BimInterfaceImpl bim, WebView mWebView, Activity activity, AndroidBridge mAndroidBridge, List<String> values, ViewPager navigation,List<String> stack, BimNavigation bimNavigation) {
        super(bim, mWebView, activity, mAndroidBridge);
        this.bim = bim;
        this.mWebView = mWebView;
        this.pluginManager = values;
        this.navigation  = navigation;
        this.bimNavigation  = bimNavigation;
        this.stack=stack;
        this.currentUrl=currentUrl;
    }

    public static Boolean getBackPlugins() {
        return BackPlugins;
    }


    @JavascriptInterface
    public void load(String data) {
        // Bridge methods run off the UI thread, so all list, stack and pager work is posted to the
        // WebView's thread.
        mWebView.post(new Runnable() {
            public void run() {
                String newUrl = "file:///android_asset"+data;
                URL aURL;
                Log.d("TRACKID-addPlugin",newUrl);
                currentUrl=newUrl;
                BackButtonDisable=false;
                try {
                    aURL = new URL(newUrl);
                    // A URL already in the list is never added again. Otherwise the new page's
                    // base name is compared with that of entry 0. The same name with a different
                    // query replaces entry 0 in place. The same name and query, or a different
                    // name, adds a new entry. With an empty list, addNew keeps its previous value.
                    if (!pluginManager.contains(newUrl)) {
                        // String.valueOf turns a missing query into "null", so two URLs without a
                        // query compare as equal here.
                        String query = String.valueOf(aURL.getQuery());
                        String file = aURL.getPath();
                        String folderName = file.substring(file.lastIndexOf("/") + 1, file.contains(".html") ? file.indexOf(".html") : file.length());

                        if(pluginManager.size() > 0){
                            URL bURL = new URL(pluginManager.get(0));
                            String file2 = bURL.getPath();
                            String folderName2 = file2.substring(file2.lastIndexOf("/") + 1, file2.contains(".html") ? file2.indexOf(".html") : file2.length());
                            Log.d("TRACKID-same>", folderName2 + " ? " + folderName);
                            if(folderName2.equals(folderName)){
                                String qr = String.valueOf(bURL.getQuery());
                                Log.d("TRACKID-same>", String.valueOf(qr.equals(query)));
                                if (!qr.equals(query)) {
                                    pluginManager.set(0, newUrl);
                                    addNew=false;
                                }else{
                                    addNew=true;
                                }
                            }else{
                                addNew=true;
                            }
                        }
                    }else{
                        addNew=false;
                    }

                    Log.d("TRACKID-addNew", String.valueOf(addNew));

                    if(addNew) {
                        addNew = false;
                        pluginManager.add(newUrl);
                    }




                    String storyboard = "";
                    boolean pageHidden = false;

                    try {
                        int start = newUrl.lastIndexOf("/");
                        String currentStr = newUrl.substring(0, start);
                        start = currentStr.lastIndexOf("/") + 1;
                        int end = newUrl.lastIndexOf("/");
                        String file = newUrl.substring(start, end);
                        String configJson = new parse().StoryboardConfigBundle(storyboard.this.getContext());
                        JSONArray jsonarray = new JSONArray(configJson);
                        JSONObject jsonObject = jsonarray.getJSONObject(0);
                        JSONObject jsonObject2 = jsonObject.getJSONObject(file);
                        // If any lookup throws, the values read so far are kept. A folder missing
                        // from the config leaves the page visible with an empty storyboard.
                        pageHidden = jsonObject2.getBoolean("hidden");

                        storyboard = jsonarray.getJSONObject(0).getJSONObject(file).getString("storyboard");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Hidden pages are tracked in the stack with a "Hidden" marker
                    if (!pageHidden){
                        // A storyboard value of "0" empties the back stack, so this page becomes
                        // its only entry.
                        if("0".equals(storyboard)){
                            stack.clear();
                        }

                        int size = stack.size();
                        if (size == 0) {
                            stack.add(newUrl);
                        }
                        else {
                            // A trailing "Hidden" marker is dropped, then the URL is pushed unless
                            // it equals the old top. E.g. [A, Hidden] loading B gives [A, B], and
                            // [A] loading A stays [A].
                            String message = !(stack.get(size - 1).equals("Hidden")) ? stack.get(size - 1) : "Hidden" ;
                            if (stack.get(size - 1).equals("Hidden")) {
                                stack.remove(size - 1);
                            }
                            if (!message.equals(newUrl)) {
                                stack.add(newUrl);
                            }
                        }
                    }else{
                        // A hidden page pushes a "Hidden" marker rather than its URL. Nothing is
                        // pushed only when the top already equals this URL, so repeated hidden
                        // loads each push another marker.
                        int size = stack.size();
                        if (size == 0) {
                            stack.add("Hidden");
                        }
                        else {
                            String message = !(stack.get(size - 1).equals(newUrl)) ? stack.get(size - 1) : newUrl ;
                            if (!message.equals(newUrl)) stack.add("Hidden");
                        }
                    }

                    // The offscreen limit equals the list size, so the pager keeps every plugin
                    // page loaded. indexOf is read after any add or replace.
                    bimNavigation.setData(pluginManager);
                    Objects.requireNonNull(navigation.getAdapter()).notifyDataSetChanged();
                    navigation.setOffscreenPageLimit(pluginManager.size());
                    int indexOf = pluginManager.indexOf(newUrl);

                    // The jump uses BimActivity's static pager, not this instance's field, and
                    // runs without animation.
                    BimActivity.navigation.setCurrentItem(indexOf, false);
                    BimActivity.stopMediaWebView(indexOf);

                } catch (MalformedURLException ex) {
                    // A malformed URL skips the list, stack and pager updates, but currentUrl and
                    // BackButtonDisable have already been changed.
                    Log.d("TRACKID-error", ex.toString());
                }

            }
        });
    }

    /**
     * Expects {"session": ...}. Any value other than "false" turns the session on. Bad JSON or a
     * missing key leaves it unchanged.
     */
    @JavascriptInterface
    public void setSession(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            String sessionCall = jsonObject.getString("session");

            if (sessionCall.equals("false")){session=false;}else {session=true;}
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Both keys are optional. "set" blocks back on disable or disabled and allows it for any other
     * value. If "backplugin" cannot be read as a boolean, the exception skips the "set" handling.
     */
    @JavascriptInterface
    public void backButtonDisabled(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);

            if (jsonObject.has("backplugin")) {
                BackPlugins  = jsonObject.getBoolean("backplugin");
            }
            if (jsonObject.has("set")) {
                Log.d("TRACKIDkbwe: ", "has set key");
                String backValue = jsonObject.getString("set");

                if (backValue.equals("disable") || backValue.equals("disabled")) {
                    BackButtonDisable = true;
                    Log.d("TRACKID8ueb: ", String.valueOf(BackButtonDisable));
                }else if (backValue.equals("enable") || backValue.equals("enabled")){
                    BackButtonDisable = false;
                    Log.d("TRACKID834: ", String.valueOf(BackButtonDisable));

                }else{
                    BackButtonDisable = false;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only clears the WebView's back/forward history on its thread. pluginManager and the back
     * stack are left as they are.
     */
    @JavascriptInterface
    public void logout() {

        mWebView.post(new Runnable() {
            public void run() {
                mWebView.clearHistory();

                Log.d("history is cleared:", "@");
                int currentSize = mWebView.copyBackForwardList().getSize();
                Log.d("currentSize:", String.valueOf(currentSize));

            }
        });
    }

    /**
     * appId is an instance field, so the value is visible only through this same instance's
     * getAppId.
     */
    @Override
    @JavascriptInterface
    public void setAppId(String data){
        this.appId = data;
        Log.d("@@@@@ setAppId:",data);
    }

    @Override
    @JavascriptInterface
    public String getAppId() {
        Log.d("@@@@@ getAppId:", appId);
        return appId;
    }

    /**
     * Read and written inside load. It starts true and is cleared after each add, so an empty list
     * gains an entry only while the flag is still true.
     */
    boolean addNew =true;


}
