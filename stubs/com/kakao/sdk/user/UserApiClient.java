// Stand-in for the Kakao SDK's UserApiClient (a sign-in service, not served here). There is no
// Kakao server: it signs in only the account that a run or a test puts in `account`, and
// otherwise answers the callback with an error.
package com.kakao.sdk.user;

import android.content.Context;
import android.content.pm.PackageManager;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.model.User;

import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public class UserApiClient {
    private static final UserApiClient instance = new UserApiClient();

    /** The Kakao account that this machine can sign in; null when there is none. */
    public static User account;
    private OAuthToken token;

    public static UserApiClient getInstance() {
        return instance;
    }

    public boolean isKakaoTalkLoginAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.kakao.talk", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void loginWithKakaoTalk(Context context, Function2<OAuthToken, Throwable, Unit> callback) {
        login(callback);
    }

    public void loginWithKakaoAccount(Context context, Function2<OAuthToken, Throwable, Unit> callback) {
        login(callback);
    }

    private void login(Function2<OAuthToken, Throwable, Unit> callback) {
        if (account == null) {
            callback.invoke(null, new IllegalStateException("no Kakao account to sign in"));
            return;
        }
        token = new OAuthToken(UUID.randomUUID().toString());
        callback.invoke(token, null);
    }

    public void me(Function2<User, Throwable, Unit> callback) {
        if (token == null) {
            callback.invoke(null, new IllegalStateException("not signed in"));
        } else {
            callback.invoke(account, null);
        }
    }

    public void logout(Function1<Throwable, Unit> callback) {
        endSignIn(callback);
    }

    public void unlink(Function1<Throwable, Unit> callback) {
        endSignIn(callback);
    }

    private void endSignIn(Function1<Throwable, Unit> callback) {
        if (token == null) {
            callback.invoke(new IllegalStateException("not signed in"));
            return;
        }
        token = null;
        callback.invoke(null);
    }
}
