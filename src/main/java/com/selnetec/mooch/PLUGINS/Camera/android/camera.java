/*
 * Lets JavaScript in a WebView take a photo, record a video or pick an image or video, each by
 * starting another activity for a result under its own request code. privateInitialize must run
 * first, because every other method reads the bim, activity and webView it sets. Before launching,
 * each entry point registers this object with bim through setPlugin. The photo path and URI are
 * kept both here and in bim, and onActivityResult reads bim's copy. onActivityResult then hands
 * the chosen URI to webViewCameraCallback, which describes it as JSON and posts a call to
 * bim.native.handleCallback in the page.
 */
package com.selnetec.mooch.PLUGINS.Camera.android;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.LifecycleRegistry;

import com.selnetec.bimlibrary.BimInterfaceImpl;
import com.selnetec.bimlibrary.BimPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class camera extends BimPlugin {
    /**
     * Absolute path of the last JPEG made by createImageFile, which openCameraPhoto also saves to
     * preferences and bim.
     */
    String currentPhotoPath;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on 111, 5 and 6 to tell
     * which activity returned.
     */
    static final int REQUEST_TAKE_PHOTO = 111;
    static final int FILECHOOSER_RESULTCODE = 2;
    static final int REQUEST_IMAGE_GALLERY = 5;
    static final int REQUEST_VIDEO_CAPTURE = 6;
    /**
     * FileProvider URI of the last photo file; onActivityResult logs it but sends the copy held by
     * bim.
     */
    private Uri cameraPhotoCropUri = null;
    private Uri mCapturedImageURI;
    private ValueCallback<Uri[]> mFilePathCallback;
    WebView webView;
    BimInterfaceImpl bim;
    private String serviceName;
    private LifecycleRegistry lifecycleRegistry;

    public camera() {
    }

    /**
     * Passes the activity to BimPlugin; privateInitialize later replaces it with bim's activity.
     */
    public camera(Activity activity) {
        super(activity);
    }

    @JavascriptInterface
    @Override
    public final void privateInitialize(String serviceName, BimInterfaceImpl  bim, WebView webview) {
        this.serviceName = serviceName;
        this.bim = bim;
        this.activity = bim.getActivity();
        this.webView = bim.getWebView();
    }

    @JavascriptInterface
    public void openCameraPhoto(String arg) throws JSONException {
        Log.d("NATIVEMETHOD:", arg);
        Log.d("OPEN CAMERA PHOTO", "@@@");
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        // If the file cannot be created, photoFile stays null, so no camera starts and JavaScript
        // gets no callback.
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {

        }

        if (photoFile != null) {
            // The authority is the package name plus ".fileprovider", for this app
            // com.selnetec.mooch.fileprovider, the same string isFileProviderUri tests for.
            String packageName = activity.getApplicationContext().getPackageName() + ".fileprovider";
            Uri photoURI = FileProvider.getUriForFile(webView.getContext(), packageName, photoFile);
            Log.d("WEEEEEE:", String.valueOf(webView));
            cameraPhotoCropUri = photoURI;
            // Kept in bim so that onActivityResult can find the photo once the camera returns.
            bim.setCurrentPhotoUri(photoURI);
            Log.d("cameraPhotoCropUri:",String.valueOf(cameraPhotoCropUri));
            Log.d("geteget:",String.valueOf(bim.getCurrentPhotoUri()));
            // With EXTRA_OUTPUT the camera writes the full image to this URI, so the
            // REQUEST_TAKE_PHOTO branch reads the stored URI rather than the result intent.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            SharedPreferences.Editor editor;
            SharedPreferences preferences = bim.getActivity().getSharedPreferences("preferences",
                    Context.MODE_PRIVATE);
            editor = preferences.edit();
            // apply writes the "preferences" file in the background and does not block the caller.
            editor.putString("currentPhotoPath", currentPhotoPath);
            editor.apply();
            Log.d("SharedPreferences main:",String.valueOf(preferences));
            Log.d("check currentPhotoPath:",String.valueOf(currentPhotoPath));
            Log.d("cameraPhotoCropUri:",String.valueOf(cameraPhotoCropUri));
            bim.setCurrentPhotoPath(currentPhotoPath);
            bim.setPlugin(this);
            // Unlike the gallery and video paths, this launch goes through bim and passes this
            // plugin along with the intent.
            bim.startActivityForResult(this, takePictureIntent,REQUEST_TAKE_PHOTO);
        }
    }

    @JavascriptInterface
    public void openGallery(String arg) throws JSONException {
        Log.d("CAMPROC-NATIVEMETHOD:", arg);
        Intent openGallery = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // setType clears the data URI given to the constructor, so the picker is filtered by the
        // MIME types only.
        openGallery.setType("*/*");
        // Both image and video types are offered, so the result may be either, and
        // webViewCameraCallback labels it from its MIME type.
        openGallery.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        Log.d("CAMPROC-OPEN GALLERY", String.valueOf(openGallery));

        SharedPreferences preference = bim.getActivity().getSharedPreferences("MyPreferences",
                Context.MODE_PRIVATE);
        Log.d("CAMPROC-preferences", String.valueOf(preference));
        // The "test" entry of MyPreferences is only read here to be logged.
        if (preference.contains("test")) {
            String name = preference.getString("test", null);
            Log.d("CAMPROC-test", String.valueOf(name));
        }

        openGallery.putExtra("cameraType", "gallery");
        bim.setPlugin(this);
        // Started directly on the activity under code 5; the "cameraType" extra travels with the
        // request intent.
        bim.getActivity().startActivityForResult(openGallery, REQUEST_IMAGE_GALLERY);
    }

    @JavascriptInterface
    public void openVideoCamera(String arg) throws JSONException {
        Log.d("NATIVEMETHOD:", arg);
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        Log.d("OPEN VIDEO", String.valueOf(takeVideoIntent));

        // If no installed app can handle video capture, the method returns without launching or
        // calling back.
        if (takeVideoIntent.resolveActivity(bim.getActivity().getPackageManager()) != null) {
            bim.setPlugin(this);
            // No output URI is given, so the recorder returns the video's URI as the result
            // intent's data, which onActivityResult reads.
            bim.getActivity().startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
        }
    }

    /**
     * Creates an empty file named IMG_<millis>_<random digits>.jpeg in the app's external Pictures
     * folder and records its path here and in bim.
     */
    public File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = this.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Log.d("DIRECTORY_PICTURES:", String.valueOf(Environment.DIRECTORY_PICTURES));
        Log.d("storageDir:", String.valueOf(storageDir));
        // createTempFile adds a random part between prefix and suffix; if getExternalFilesDir
        // returned null it falls back to the system temp directory.
        File image = File.createTempFile(imageFileName, ".jpeg", storageDir);
        currentPhotoPath = image.getAbsolutePath();
        bim.setCurrentPhotoPath(currentPhotoPath);
        Log.d("currentPhotoPath", currentPhotoPath);
        Log.d("imageFileName", imageFileName);
        return image;
    }

    public String getURLExtension(Uri _uri) throws MalformedURLException {
        Log.d("getURLExtension:",FilenameUtils.getExtension(_uri.getPath()));
        return FilenameUtils.getExtension(_uri.getPath());
    }

    /**
     * Returns the last segment of the URI path, for example "42" or "IMG_1_2.jpeg".
     */
    public String getURLName(Uri _uri) throws MalformedURLException {
        Log.d("getURLName:",FilenameUtils.getName(_uri.getPath()));
        return FilenameUtils.getName(_uri.getPath());
    }

    /**
     * Resolves the URI's last segment inside the Pictures folder and returns that path only when
     * the file exists, otherwise null.
     */
    public String getFileProviderPath(Context context, Uri uri) {
        final File root = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        final File file = new File(root, uri.getLastPathSegment());
        return file.exists() ? file.toString() : null;
    }

    /**
     * Checks for the same authority openCameraPhoto builds; a URI without an authority gives
     * false.
     */
    public boolean isFileProviderUri(Context context, Uri uri) {
        final String packageName = context.getPackageName();
        final String providerName = packageName + ".fileprovider";

        return providerName.equals(uri.getAuthority());
    }

    /**
     * These checks compare a literal with the authority, so a null authority gives false instead
     * of throwing.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
    public static boolean isMediaGallery(Uri uri) {
        return "media".equals(uri.getAuthority());
    }

    /**
     * Picks a lookup by the URI's authority and returns a file path, or "" when no branch applies
     * or the lookup finds nothing.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {

        String[] proj = {MediaStore.Images.Media.DATA};
        String result = "";
        String filePath = "";
        Cursor cursor = null;

        // Download documents go through the same lookup in the images table as media documents.
        if (isMediaDocument(contentUri) || isDownloadsDocument(contentUri)) {
            String wholeID = DocumentsContract.getDocumentId(contentUri);

            // The part after the colon, or the whole id where it has none
            filePath = wholeID.substring(wholeID.indexOf(":") + 1);

            String[] column = { MediaStore.Images.Media.DATA };

            // where id is equal to
            String sel = MediaStore.Images.Media._ID + "=?";

            // This branch queries through the activity's resolver, not through the context passed
            // in.
            cursor = activity.getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{ filePath }, null);

            // Get column index
            int columnIndex = cursor.getColumnIndex(column[0]);

            // With no matching row, result stays "".
            if (cursor.moveToFirst()) {
                result = cursor.getString(columnIndex);
            }
            // manage cursor and return value
            cursor.close();
            return result;

        } else if (isMediaGallery(contentUri)) {
            try {
                cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // If the cursor is empty, getString throws, and the catch below returns "".
                cursor.moveToFirst();
                return   cursor.getString(column_index);
            } catch (Exception e) {
                Log.d("TRACKID82023",String.valueOf(e));
                return result;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else if (isExternalStorageDocument(contentUri)) {
            String docId = DocumentsContract.getDocumentId(contentUri);
            String[] split = docId.split(":");
            String type = split[0];

            if ("primary".equalsIgnoreCase(type)) {
                // For "primary:DCIM/a.jpg" this gives the external storage root plus
                // "/DCIM/a.jpg"; other volumes fall through to "".
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        }
        // FileProvider URIs from openCameraPhoto match no branch above, so camera photos come back
        // as "".
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.d("CAMPROC-PhotoPath1:", String.valueOf(bim.getCurrentPhotoPath()));
        Log.d("CAMPROC-PhotoPath2:", String.valueOf(bim.getCurrentPhotoUri()));
        Log.d("CAMPROC-PhotoCropUri:", String.valueOf(cameraPhotoCropUri));
        switch (requestCode) {
            case REQUEST_VIDEO_CAPTURE:
            case REQUEST_IMAGE_GALLERY:
                // These branches do not check resultCode; a cancelled picker returns no data, so
                // nothing is sent.
                if (intent != null && intent.getData() != null) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        Log.d("CAMPROC-webview",webView.toString());
                        webViewCameraCallback(uri);
                    }
                }
                break;
            case REQUEST_TAKE_PHOTO:
                // The camera's result intent carries no data when EXTRA_OUTPUT is used, so the URI
                // saved in bim is used, and only on RESULT_OK.
                if (resultCode == RESULT_OK && bim.getCurrentPhotoUri() != null) {
                    webViewCameraCallback(bim.getCurrentPhotoUri());
                }
                break;

        }
    }

    public void webViewCameraCallback(Uri imageUri) {
        try {
            Log.d("imageUri:",String.valueOf(imageUri));
            if (imageUri == null) {
                new Exception();
            }
            Log.d("webView:",webView.toString());
            // The resolved path is only logged; the JSON sent to the page carries the URI itself.
            String result = getRealPathFromURI(webView.getContext(), imageUri);
            String documentType = webView.getContext().getContentResolver().getType(imageUri);
            String extension = getURLExtension(imageUri);
            String url_name = getURLName(imageUri);
            Log.d("TRACKID-FULLPATH",result);
            Log.d("type:", String.valueOf(documentType));
            // A null MIME type becomes "null", so index is -1 and the item is labelled video;
            // "image/jpeg" gives 0 and is labelled image.
            int index = String.valueOf(documentType).indexOf("image");
            Log.d("mimeType:", index > -1 ? "image":"video");
            JSONObject response = new JSONObject();
            // The Uri is written into the JSON as its string form.
            response.put("source", imageUri);
            response.put("type", index > -1 ? "image":"video");
            // The "mime" key holds the file extension, such as "jpeg", or "" for content URIs
            // whose last segment has no dot.
            response.put("mime", extension);
            response.put("name", url_name);
            String setResponse = response.toString();
            // evaluateJavascript must run on the UI thread, and post queues the call there
            // whatever thread this runs on.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // The JSON is passed as a quoted JS string literal
                    webView.evaluateJavascript("bim.native.handleCallback(" + JSONObject.quote(setResponse) + ")", null);
                }
            });
        } catch (Exception e) {
            // Any failure, such as a JSONException, is printed, and the page receives no callback.
            e.printStackTrace();
        }
    }

    /**
     * Returns the MediaStore image URI whose DATA column equals absPath; row id 42 gives
     * EXTERNAL_CONTENT_URI with "/42" appended.
     */
    public static Uri getImageContentUri(Context context, String absPath) {
        Cursor cursor = context.getContentResolver()
                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
                        new String[] { absPath }, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // When no row matches, a new row holding only the path is inserted and its URI
            // returned; an empty path gives null.
            if (!absPath.isEmpty()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, absPath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Copies image to outputBaseDir as IMG_yyyyMMdd_HHmmss.jpg and returns the new file, or null
     * if the folder cannot be made.
     */
    private File exportFile(File image, File outputBaseDir) throws IOException {

        FileChannel dest = null;
        // mkdir creates only the last folder level, so the parent of outputBaseDir must already
        // exist.
        if (!outputBaseDir.exists() && !outputBaseDir.mkdir()) {
            return null;
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File outputFile = new File(outputBaseDir.getPath() + File.separator + "IMG_" +
                timeStamp + ".jpg");
        FileChannel src = null;
        try{
            src = new FileInputStream(image).getChannel();
            dest = new FileOutputStream(outputFile).getChannel();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // One transferTo call copies src.size() bytes from position 0, and the finally block
            // closes both channels even when the copy throws.
            src.transferTo(0L, src.size(), dest);
        } finally{
            if(src!=null) {
                src.close();
            }
            if(dest!=null) {
                dest.close();
            }
        }
        return outputFile;
    }
}
