/*
 * Bridges a WebView page to Google Sign-In and the Kakao login SDK. The page calls the
 * JavaScript-exposed methods to start sign-in, sign-out or unlink flows. Each outcome goes back to
 * the page as a javascript: URL that calls bim.native.handleCallback with a JSON object holding a
 * "type" of "G" or "K" and a "result" string. privateInitialize must run first: it stores the
 * bridge, activity and WebView that the other methods read, and it initializes the Kakao SDK.
 * Google login finishes through onActivityResult, Kakao results arrive in SDK callbacks, and a
 * login token can be kept in or removed from the "OZ_PREF" shared preferences.
 */
package com.selnetec.mooch.PLUGINS.LoginMain.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.selnetec.bimlibrary.BimInterfaceImpl;
import com.selnetec.bimlibrary.BimPlugin;
import com.selnetec.bimlibrary.CallbackContext;
import com.selnetec.mooch.R;
import com.kakao.sdk.common.KakaoSdk;
import com.kakao.sdk.user.UserApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructors leave the WebView and the bridge unset, so an instance is not usable by the
 * other methods until privateInitialize has run on it.
 */
public class LoginMain extends BimPlugin {
    private static final String DEFAULT_VALUE_STRING = "";

    /**
     * Set only by the Context constructor, and not read by any method here.
     */
    private Context context;
    public CallbackContext callback;

    public LoginMain(){}

    public LoginMain(Activity activity){
        super(activity);
    }

    public LoginMain(Context context){
        this.context = context;
    }

    private String serviceName;
    private static Context mContext;
    /**
     * Static, so each privateInitialize call replaces the bridge for every instance and for the
     * static nativeCallBack.
     */
    private static BimInterfaceImpl bim;
    static BimInterfaceImpl bimInterface;
    /**
     * Name of the private SharedPreferences file shared by setLoginToken and deleteLoginToken.
     */
    public final String PREFERENCE = "OZ_PREF";
    Activity activity;
    WebView webView;

    /**
     * bim must be stored before activity and webView, because both are read from it. The webView
     * parameter is not used; the WebView comes from bim.getWebView(). KakaoSdk.init with the app
     * key from resources has to happen before any UserApiClient call in the Kakao methods below.
     */
    @Override
    @JavascriptInterface
    public final void privateInitialize(String serviceName, BimInterfaceImpl bim, WebView webView) {
        this.serviceName = serviceName;
        this.bim = bim;
        this.activity=bim.getActivity();
        this.webView = bim.getWebView();
        bim.setPlugin(this);
        KakaoSdk.init(bim.getContext(), bim.getContext().getResources().getString(R.string.kakao_app_key)); // KAKAO
    }

    /**
     * Only googleLogin keeps its client in this field; sign-out and delete each build a local
     * client.
     */
    GoogleSignInClient mGoogleSignInClient;
    /**
     * Ties the sign-in activity's result back to this plugin; onActivityResult ignores any other
     * request code.
     */
    private final int RC_SIGN_IN = 222;

    /**
     * options is not read. Opens the Google account chooser and asks for the email on top of the
     * default sign-in scopes. Nothing is sent to the page here; the result comes back later
     * through onActivityResult and handleSignInResult.
     */
    @JavascriptInterface
    public void googleLogin(String options) throws JSONException { //구글 로그인 SDK
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build();
        mGoogleSignInClient = GoogleSignIn.getClient(webView.getContext(), gso);

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        bim.getActivity().startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * signOut returns a task that is not observed here, so {"type":"G","result":"logout"} is
     * posted as soon as the request is made.
     */
    @JavascriptInterface
    public void googleSignOut(String options) throws JSONException { //구글 로그아웃 SDK
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(webView.getContext(), gso);
        mGoogleSignInClient.signOut();

        JSONObject o = new JSONObject();
        try {
            o.put("type", "G");
            o.put("result", "logout");
            String setResponse = o.toString();

            // loadUrl has to run on the WebView's own thread, and JavascriptInterface methods are
            // called on a background thread, so the call is posted to the view.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:bim.native.handleCallback('" + setResponse + "')");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * revokeAccess disconnects the app from the Google account. Like sign-out, it reports "delete"
     * right after the request, without waiting for the returned task.
     */
    @JavascriptInterface
    public void googleDelete(String options) throws JSONException { //구글 계정 연결 해제 SDK
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(webView.getContext(), gso);
        mGoogleSignInClient.revokeAccess();

        JSONObject o = new JSONObject();
        try {
            o.put("type", "G");
            o.put("result", "delete");
            String setResponse = o.toString();

            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:bim.native.handleCallback('" + setResponse + "')");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The super call runs first. Only RC_SIGN_IN is handled. A cancelled or failed chooser still
     * reaches handleSignInResult, where the failure shows up as an ApiException.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN){
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }
    private final String TAG = "GOOGLE_AUTH";
    public void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed. That path only logs the status
            // code, so the page gets no callback for a failed Google login.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                String personName = account.getDisplayName();
                String personGivenName = account.getGivenName();
                String personFamilyName = account.getFamilyName();
                String personEmail = account.getEmail();
                String personId = account.getId();

                Log.d(TAG, "handleSignInResult:personName " + personName);
                Log.d(TAG, "handleSignInResult:personGivenName " + personGivenName);
                Log.d(TAG, "handleSignInResult:personEmail " + personEmail);
                Log.d(TAG, "handleSignInResult:personId " + personId);
                Log.d(TAG, "handleSignInResult:personFamilyName " + personFamilyName);

                WebView wv = bim.getWebView();
                // Builds
                // {"type":"G","result":"login","personName":…,"personEmail":…,"personId":…}.
                // org.json drops a key whose value is null, so a missing name or email is absent
                // from the JSON rather than null.
                JSONObject o = new JSONObject();
                try {
                    o.put("type", "G");
                    o.put("result", "login");
                    o.put("personName", personName);
                    o.put("personEmail", personEmail);
                    o.put("personId", personId);
                    // escape for embedding in a single-quoted JS string
                    String setResponse = o.toString().replace("\\", "\\\\").replace("'", "\\'");
                    // Example: the name O'Neil is escaped to O\'Neil, so it does not close the
                    // quoted JS string early. Backslashes are doubled before quotes are escaped;
                    // the reverse order would turn \' into \\' and break the string.
                    wv.post(new Runnable() {
                        @Override
                        public void run() {
                            wv.loadUrl("javascript:bim.native.handleCallback('" + setResponse + "')");
                        }
                    });
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (ApiException e) {
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        }
    }

    /**
     * options is not read. Uses the Kakao Talk app login when the SDK reports it is available on
     * the device, and otherwise falls back to Kakao account login. Both paths send the page the
     * same JSON shapes.
     */
    @JavascriptInterface
    public void kakaoLogin(String options) throws JSONException {
        Context context = webView.getContext();
        if (UserApiClient.getInstance().isKakaoTalkLoginAvailable(context)) { // 기기에 카카오톡이 있는 경우
            Log.d("KAKAO_TEST : ", "App O");
            kakaoAppLogin();
        } else {
            Log.d("KAKAO_TEST : ", "App X");
            kakaoAccountLogin();
        }
    }
    /**
     * The callback gets either an error, which is reported as "login_error", or a token. With a
     * token, a second request, me(), fetches the profile. The token value is read but neither
     * stored nor sent to the page.
     */
    public void kakaoAppLogin() {
        UserApiClient.getInstance().loginWithKakaoTalk (webView.getContext(), (token, error) -> {
            if (error != null) {
                Log.e("kakaoAppLogin", "로그인 실패", error);
                JSONObject o = new JSONObject();
                try {
                    o.put("type", "K");
                    o.put("result", "login_error");
                    String setResponse = o.toString();
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:bim.native.handleCallback('" + setResponse + "')");
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (token != null) {
                token.getAccessToken();
                Log.i("kakaoAppLogin", "로그인 성공(토큰)");
                // A failed profile request is reported as "get_userinfo_error", separately from a
                // failed login, so the page can tell the two apart.
                UserApiClient.getInstance().me((user, meError) -> {
                    if (meError != null) {
                        Log.e("kakaoAppLogin", "사용자 정보 요청 실패", meError);
                        JSONObject o = new JSONObject();
                        try {
                            o.put("type", "K");
                            o.put("result", "get_userinfo_error");
                            String setResponse = o.toString();
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:bim.native.handleCallback('" + setResponse + "')");
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.i("kakaoAppLogin", "사용자 정보 요청 성공");
                        JSONObject o = new JSONObject();
                        try {
                            o.put("type", "K");
                            o.put("result", "login");
                            // Sends
                            // {"type":"K","result":"login","personName":nickname,"personEmail":email}.
                            // Unlike the Google result it has no personId.
                            o.put("personName", user.getKakaoAccount().getProfile().getNickname());
                            o.put("personEmail", user.getKakaoAccount().getEmail());
                            // escape for embedding in a single-quoted JS string
                            String setResponse = o.toString().replace("\\", "\\\\").replace("'", "\\'");
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:bim.native.handleCallback('" + setResponse + "')");
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The Kakao SDK callbacks are Kotlin functions returning Unit, so the Java
                    // lambdas must return null.
                    return null;
                });
            }
            return null;
        });
    }

    /**
     * Same flow and JSON as kakaoAppLogin, but it starts the account login instead of the app
     * login. Keep the two in step, because the page cannot tell which one ran.
     */
    public void kakaoAccountLogin() {
        UserApiClient.getInstance().loginWithKakaoAccount (webView.getContext(), (token, error) -> {
            if (error != null) {
                Log.e("kakaoAccountLogin", "로그인 실패", error);
                JSONObject o = new JSONObject();
                try {
                    o.put("type", "K");
                    o.put("result", "login_error");
                    String setResponse = o.toString();
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:bim.native.handleCallback('" + setResponse + "')");
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (token != null) {
                token.getAccessToken();
                Log.i("kakaoAccountLogin", "로그인 성공(토큰)");
                UserApiClient.getInstance().me((user, meError) -> {
                    if (meError != null) {
                        Log.e("kakaoAccountLogin", "사용자 정보 요청 실패", meError);
                        JSONObject o = new JSONObject();
                        try {
                            o.put("type", "K");
                            o.put("result", "get_userinfo_error");
                            String setResponse = o.toString();
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:bim.native.handleCallback('" + setResponse + "')");
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.i("kakaoAccountLogin", "사용자 정보 요청 성공");
                        JSONObject o = new JSONObject();
                        try {
                            o.put("type", "K");
                            o.put("result", "login");
                            o.put("personName", user.getKakaoAccount().getProfile().getNickname());
                            o.put("personEmail", user.getKakaoAccount().getEmail());
                            // escape for embedding in a single-quoted JS string
                            String setResponse = o.toString().replace("\\", "\\\\").replace("'", "\\'");
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:bim.native.handleCallback('" + setResponse + "')");
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                });
            }
            return null;
        });
    }

    /**
     * The SDK reports the logout outcome through error, which is null on success. Either outcome
     * is sent as "logout" or "logout_error". The log text records that the SDK deletes its token
     * in both cases.
     */
    @JavascriptInterface
    public void kakaoLogout(String options) throws JSONException {
        UserApiClient.getInstance().logout(error -> {
            String txt = "";
            if (error != null) {
                txt = "logout_error";
                Log.e("GOOGLE_AUTH", "로그아웃 실패, SDK에서 토큰 삭제됨", error);
            } else {
                txt = "logout";
                Log.e("GOOGLE_AUTH", "로그아웃 성공, SDK에서 토큰 삭제됨");
            }

            JSONObject o = new JSONObject();
            try {
                o.put("type", "K");
                o.put("result", txt );
                String setResponse = o.toString();
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:bim.native.handleCallback('" + setResponse + "')");
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        });
    }

    /**
     * unlink disconnects the app from the Kakao account. A null error gives "delete", and any
     * other error gives "delete_error".
     */
    @JavascriptInterface
    public void kakaoDelete(String options) throws JSONException {
        UserApiClient.getInstance().unlink(error -> {
            String txt = "";
            if (error != null) {
                txt = "delete_error";
                Log.e("GOOGLE_AUTH", "탈퇴 실패", error);
            } else {
                txt = "delete";
                Log.e("GOOGLE_AUTH", "탈퇴 성공");
            }

            JSONObject o = new JSONObject();
            try {
                o.put("type", "K");
                o.put("result", txt );
                String setResponse = o.toString();
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:bim.native.handleCallback('" + setResponse + "')");
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        });
    }

    /**
     * Static, and uses the static bim, so it only works after some instance has run
     * privateInitialize. The JSON is placed in the call unquoted, so the page receives an object
     * literal where the other methods send a string.
     */
    public static void nativeCallBack( final JSONObject json) throws JSONException {
        final String setResponse = json.toString();

        bim.getWebView().post(new Runnable() {
            @Override
            public void run() {
                bim.getWebView().loadUrl("javascript:bim.native.handleCallback(" + setResponse + ")");
            }
        });
    }

    /**
     * Saves under the "token" key. commit() writes synchronously and returns a success flag, which
     * is not checked here. The method needs webView, so privateInitialize must have run.
     */
    public void setLoginToken(String token) {
        Context context = webView.getContext();
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        pref.edit().putString("token", token).commit();
    }

    /**
     * Removes the same "token" key that setLoginToken writes. If no token is stored, nothing
     * changes.
     */
    public void deleteLoginToken() {
        Context context = webView.getContext();
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        pref.edit().remove("token").commit();
    }
}
