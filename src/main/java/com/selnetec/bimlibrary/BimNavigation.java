/*
 * Pager adapter in which every page is a WebView that loads one URL from the shared pluginManager
 * list, so the page count follows that list. instantiateItem builds each page: it wires new
 * bridge, storyboard and extendedServices objects into static fields, exposes them to page
 * JavaScript, and installs clients for link handling and the camera or gallery file chooser.
 * getItemPosition drives refresh: a one-shot removePage flag drops a page, while the page whose
 * tag matches storyboard's current URL gets the reload and scrollTop options from its query plus
 * an onResume call. destroyItem also removes the URL from pluginManager, so list and pager shrink
 * together.
 */
package com.selnetec.bimlibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selnetec.mooch.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/** This class is CustomAdaptor (PagerAdapter), it extends the android's PagerAdapter*/
public class BimNavigation extends PagerAdapter {

    /**
     * Static, so each call to instantiateItem replaces it and the newest page's interface is the
     * one the clients and other classes see.
     */
    protected static BimInterfaceImpl bimInterface;
    public static AndroidBridge bridge;
    public static Activity activity;
    public static ValueCallback<Uri[]> mFilePathCallback;
    public static String currentPhotoPath;
    /**
     * Request code passed with the chooser intent in onShowFileChooser.
     */
    static final int FILECHOOSER_RESULTCODE = 1;
    public static Uri mCapturedImageURI;
    public static ViewPager navigation;
    public static String currentUrl;
    public static String pluginOnService;
    /**
     * Page URLs in pager order; getCount returns its size, and destroyItem removes entries from
     * it.
     */
    public static List<String> pluginManager;
    public static storyboard storyBoard;
    public static extendedServices extendedServices;
    /**
     * Shared navigation stack, also handed to storyboard; getItemPosition reads its last entry.
     */
    public static List<String> stack = new ArrayList<String>();
    /**
     * One-shot flag: when true, the next getItemPosition call reports its view removed and clears
     * the flag.
     */
    public static Boolean removePage;
    /**
     * Names pushed into plugin pages in onPageFinished.
     */
    public static List<String> externalServices = new ArrayList<String>();
    public static JSONArray closeService;
    public static JSONArray whlist;
    public static String filename;
    public boolean safeBrowsing = false;

    /**
     * The fields assigned here are static, so every instance shares them and a later adapter
     * overwrites them.
     */
    public BimNavigation(List<String> pluginManager, ViewPager navigation, Activity activity) {
        this.navigation = navigation;
        this.pluginManager = pluginManager;
        this.activity = activity;
    }

    public static Map<String, String> getQueryString(String url) throws UnsupportedEncodingException, MalformedURLException {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        URL tmp = new URL(url);
        String query = tmp.getQuery();
        if(query == null) {
            return query_pairs;
        }
        String[] pairs = query.split("&");
        for (String pair : pairs) {
            if (!pair.contains("=")) {
                pair = pair + "=";
            }
            // Only the first '=' splits, so "a=b=c" maps a to "b=c".
            int idx = pair.indexOf("=");
            query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
        }
        return query_pairs;
    }

    @Override
    public int getCount() {
        return pluginManager.size();
    }

    /** Reports the page as removed when removePage is set; otherwise, for the current page,
     * applies the reload/scrollTop query options and notifies the page that it resumed. */
    @Override
    public int getItemPosition(@NonNull Object object) {
        Log.d("getItemPosition", object.toString());
        Log.d("removePage;", String.valueOf(removePage));
        View viewer = (View) object;
        Log.d("pluginManager:", String.valueOf(pluginManager));
        // Returning POSITION_NONE makes the pager destroy this view through destroyItem. Because
        // the flag is cleared at once, only the first view queried after it is set is removed.
        // This expects removePage to be non-null, which instantiateItem ensures.
        if (removePage) {
            removePage = false;
            return PagerAdapter.POSITION_NONE;
        }

        // The tag is the raw URL set in instantiateItem. Views other than the current storyboard
        // URL are left untouched.
        final String tag = (String) viewer.getTag();
        String currentUrl = storyboard.getCurrentUrl();
        if (!tag.equals(currentUrl)) {
            return PagerAdapter.POSITION_UNCHANGED;
        }

        ViewGroup curView = (ViewGroup) object;
        final WebView webview = (WebView) curView.getChildAt(0);
        Boolean scroll = false;
        String scrollTo = "";
        Boolean reload = false;
        try {
            Map<String, String> queryString = getQueryString(tag);
            // String.valueOf turns a missing key into "null", so reload is true only for the
            // literal value "true".
            reload = String.valueOf(queryString.get("reloadBimPlugin")).equals("true");
            // A value of " ", which is how "scrollTop=+" decodes, is skipped. An empty value still
            // sets scroll and produces "bim.app.scrollTop();". For example, "scrollTop=120" loads
            // "javascript:bim.app.scrollTop(120);".
            if (queryString.containsKey("scrollTop") && !String.valueOf(queryString.get("scrollTop")).equals(" ")) {
                scrollTo = String.valueOf(queryString.get("scrollTop"));
                scroll = true;
            }
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            e.printStackTrace();
        }
        // The stack must be non-empty here, or get(-1) throws.
        String lastPage = stack.get(stack.size() - 1);
        if (lastPage.equals("Hidden") || (currentUrl.equals(lastPage) && lastPage != "BackBtn")) {
            if (reload) {
                webview.reload();
            }
            if (scroll) {
                webview.loadUrl("javascript:bim.app.scrollTop(" + scrollTo + ");");
            }

        }

        // These two steps run for the current page whatever the stack holds. Returning
        // POSITION_UNCHANGED keeps the view in place.
        BimActivity.RunSetDefaultSetting();
        webview.loadUrl("javascript:bim.plugin.onResume();");
        return PagerAdapter.POSITION_UNCHANGED;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Context context = container.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.webview, container, false);
        final WebView mWebView = view.findViewById(R.id.bimWebView);
        // Each page gets its own BimInterfaceImpl, AndroidBridge, storyboard and extendedServices.
        // They are stored in the static fields, and BimActivity.storyBoard points to the newest
        // one.
        bimInterface = new BimInterfaceImpl(mWebView, activity);

        bridge = new AndroidBridge(bimInterface, mWebView, activity);

        storyBoard = new storyboard(bimInterface, mWebView, activity, bridge, pluginManager, navigation, stack, this);
        BimActivity.storyBoard = storyBoard;
        extendedServices = new extendedServices(bimInterface, mWebView, activity, bridge, this);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // Cached copies are used whenever present, even stale ones. The network is used only on a
        // cache miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptEnabled(true);

        // The second argument is the global name by which page JavaScript reaches each object.
        mWebView.addJavascriptInterface(new BimActivity.dataset(), "dataset");
        mWebView.addJavascriptInterface(storyBoard, "storyboard");
        mWebView.addJavascriptInterface(new BimActivity.nativeApi(), "native");
        mWebView.addJavascriptInterface(extendedServices, "extendedServices");

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);

        // This gives getItemPosition a non-null flag to unbox.
        removePage = false;

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only pages under the plugin asset folder receive the list. Its toString form,
                // such as "[a, b]", is passed inside single quotes.
                if (url.contains("file:///android_asset/PLUGINS")) {
                    if (externalServices.size() > 0) {
                        mWebView.loadUrl("javascript:bim.plugin.extendedServices.set('" + externalServices.toString() + "');");
                    }
                }
                mWebView.setVisibility(View.VISIBLE);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // Records the shown URL in the static currentUrl, which shouldOverrideUrlLoading
                // logs.
                currentUrl = view.getUrl();
                BimNavigation.this.safeBrowsing = true;
            }

            @Override
            public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
                Log.d("Testing-PG-f",failingUrl);
            }


           @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
               Log.d("TRACKID-EService", url);
               Log.d("TRACKID-currentUrl", currentUrl);
               // image links are downloaded to the public Downloads folder
               if (url.toLowerCase().endsWith(".jpg") || url.toLowerCase().endsWith(".png") ) {
                   DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                   request.allowScanningByMediaScanner();
                   request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                   String[] splitted = url.split("/");
                   request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, splitted[splitted.length - 1]);
                   DownloadManager downloadManager = (DownloadManager) bimInterface.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                   downloadManager.enqueue(request);
               }

               if (url.contains("https://")) {
                   Log.d("TRACKID-Intent", "INTENT CREATED");
                   Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                   activity.startActivity(browserIntent);
                   return true;
               }

              return false;
            }

        });

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A chooser still pending is answered with null, which cancels it before the new
                // callback replaces it.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;

                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File imageStorageDir = new File(
                        Environment.getExternalStorageDirectory()
                        , "/APP-61306cf046fc6");
                if (!imageStorageDir.exists()) {
                    imageStorageDir.mkdirs();
                }
                String timeStamp = String.valueOf(System.currentTimeMillis());
                String prefix = "IMG_" + timeStamp + "_";

                File photoFile = null;
                try {
                    String storageDir = Environment.DIRECTORY_PICTURES;
                    // Creates a file named like IMG_<millis>_<random>.jpeg in the app's external
                    // Pictures folder. Its path is stored on bimInterface and, further down, in
                    // the "preferences" file.
                    photoFile = File.createTempFile(
                            prefix,  /* prefix */
                            ".jpeg",         /* suffix */
                            activity.getExternalFilesDir(storageDir)      /* directory */
                    );
                    currentPhotoPath = photoFile.getAbsolutePath();
                    bimInterface.setCurrentPhotoPath(currentPhotoPath);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // If the temp file could not be created, the camera intent is sent without
                // EXTRA_OUTPUT.
                if (photoFile != null) {

                    // FileProvider needs this authority (package name plus ".fileprovider") to
                    // match a provider declared by the app, or it throws IllegalArgumentException.
                    Uri photoURI = FileProvider.getUriForFile(webView.getContext(),
                            activity.getApplicationContext().getPackageName() + ".fileprovider",
                            photoFile);
                    Log.d("WEEEEEE:", String.valueOf(webView));
                    mCapturedImageURI = photoURI;
                    bimInterface.setCurrentPhotoUri(mCapturedImageURI);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    //Camera Intent added.
                    SharedPreferences preferences = bimInterface.getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("currentPhotoPath",currentPhotoPath);
                    editor.apply();

                }
                //Gallery intent
                Intent galleryIntent = new Intent(
                        Intent.ACTION_PICK,
                        null);
                galleryIntent.setType("image/* video/*");

                SharedPreferences getPrefs = bimInterface.getActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
                Log.d("CAMPROC-preferences", String.valueOf(getPrefs));

                Log.d("CAMPROC-Test", String.valueOf(mCapturedImageURI));
              Intent videoCameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
              Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
              Log.d("Intent chooser:", String.valueOf(chooserIntent));
              // The gallery pick is the chooser's main intent, and the camera capture is offered
              // as an extra initial choice.
              chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent);
              chooserIntent.putExtra(Intent.EXTRA_TITLE, "Select from:");
              chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
              Log.d("CHOOSER", String.valueOf(chooserIntent));
              Log.d("cameraIntent", String.valueOf(cameraIntent));


                activity.startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);

                // Returning true tells the WebView that the app handles the request and will
                // answer mFilePathCallback.
                return true;
            }
        });


        mWebView.loadUrl(pluginManager.get(position));
        // The tag is matched against the storyboard's current URL in getItemPosition.
        view.setTag(pluginManager.get(position));
        container.addView(view);
        return view;
    }

    /**Removes a page from the PagerAdapter that was previously added via instantiateItem(ViewGroup, int).*/
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Log.d("destroyItem:", object.toString());
        // With an empty list nothing is removed.
        if (pluginManager.size() < 1) {
            return;
        }
        container.removeView((View) object);
        // Removing the URL lowers getCount. The position given by the pager must therefore still
        // index the same entry in pluginManager.
        pluginManager.remove(position);
        Log.d("pluginManager@:", String.valueOf(pluginManager));
    }

    public void updateData(){
        // The pager then calls getItemPosition for each view, which runs the remove and refresh
        // logic above.
        notifyDataSetChanged();
    }

    public void setData(List<String> list) {
        // Replaces the static list that every instance shares.
        this.pluginManager = list;
    }

    @Override
    public void  notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }


    // each page's key object is its own view
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the inflated view itself as the page's key.
        return view == object;
    }
}
