package com.selnetec.bimlibrary;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class parse {


    /**
     * Returns the value stored under the key newUrl in plugins.json, or newUrl unchanged if no
     * element has that key. Returns null if the asset cannot be read.
     */
    public String  StoryboardConfig(BimInterface bimInterface,String newUrl){
        String json = null;
        InputStream is = null;
        try{
            is = bimInterface.getContext().getAssets().open("plugins.json");

            Log.d("TRACKID-IS:", String.valueOf(is));
            // The whole asset is read in one call into a buffer sized by available().
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            json = new String(buffer, "UTF-8");
            newUrl = JSONParse(json, newUrl);
        }catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return newUrl;

    }

    /**
     * Returns the full text of plugins.json, or null if the asset cannot be opened or read.
     */
    public String StoryboardConfigBundle(Context context){
        String json;
        InputStream is;
        try{
            is = context.getAssets().open("plugins.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");

        }catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return json;

    }

    /**
     * Yields one URL per folder entry that has a "page" key, across every array element, in
     * names() order.
     */
    public List<String> bundle(Context context){
        List<String> urls=new ArrayList<>();
        String json = StoryboardConfigBundle(context);
        try {
            JSONArray jsonarray = new JSONArray(json);
            for(int i = 0 ; i < jsonarray.length() ; i++) {
                JSONObject jsonObject = jsonarray.getJSONObject(i);
                String baseUrl ="file:///android_asset/";
                String pluginUrl = "PLUGINS/";
                for (int a = 0; a < jsonObject.names().length(); a++){
                    String pluginFolder = jsonObject.names().getString(a);
                    JSONObject res = (JSONObject) jsonObject.get(pluginFolder);
                    if(res.has("page")){
                        String pageName = res.getString("page");
                        String url = baseUrl+pluginUrl + pluginFolder+"/"+pageName;
                        urls.add(url);
                    }
                }
            }
        } catch (JSONException e) {
            Log.d("TRACKID-e", String.valueOf(e));
            e.printStackTrace();
        }
        return urls;
    }

    public List<String> appLoader(){
        List<String> urls=new ArrayList<>();
        String baseUrl ="file:///android_asset/";
        String appLoader = "app.html";
        String url = baseUrl+appLoader;
        urls.add(url);
        return urls;
    }

    /**
     * Looks only at the first name returned by names() in each non-empty element, so it adds one
     * URL per non-empty element.
     */
    public List<String> firstPlugin(Context context){
        List<String> urls=new ArrayList<>();
        String json = StoryboardConfigBundle(context);
        try {
            JSONArray jsonarray = new JSONArray(json);
            for(int i = 0 ; i < jsonarray.length() ; i++) {
                JSONObject jsonObject = jsonarray.getJSONObject(i);
                if(jsonObject.names().length() >0){
                    String pluginFolder = jsonObject.names().getString(0);

                    JSONObject res = (JSONObject) jsonObject.get(pluginFolder);
                    // Only element 0 can yield a plugin page, and only when it has "page". Every
                    // other non-empty element, or element 0 without "page", adds the app.html URL
                    // instead.
                    if(i == 0 && res.has("page")){
                        String baseUrl ="file:///android_asset/";
                        String pluginUrl = "PLUGINS/";
                        String pageName = res.getString("page");
                        String url = baseUrl+pluginUrl + pluginFolder+"/"+pageName;
                        urls.add(url);
                    }else{
                        String baseUrl ="file:///android_asset/";
                        String pluginUrl = "app.html";
                        urls.add(baseUrl+pluginUrl);
                    }
                }
            }
        } catch (JSONException e) {
            Log.d("TRACKID-e", String.valueOf(e));
            e.printStackTrace();
        }
        return urls;
    }


    /**
     * Treats newUrl as a key to look up in each array element in turn. The loop stops at the first
     * element that lacks the key, because getString throws. The returned value is the one from the
     * last element read before that.
     */
    public String JSONParse(String json,String newUrl) {
        try {
            JSONArray jsonarray = new JSONArray(json);
            for(int i = 0 ; i < jsonarray.length() ; i++) {
                JSONObject jsonObject = jsonarray.getJSONObject(i);
                String pluginName = jsonObject.getString(newUrl);
                newUrl=pluginName;
                Log.d("pluginName: ",pluginName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newUrl;
    }


    public String getPluginFileIndex(String newUrl){
        try {
            URL aURL = new URL(newUrl);
            String file = aURL.getPath();
            String folderName = file.substring(file.lastIndexOf("/") + 1, file.contains(".html") ? file.indexOf(".html") : file.length());
            return folderName;

        }catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }




}
