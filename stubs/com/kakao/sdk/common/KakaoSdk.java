// Stand-in for the Kakao SDK (a sign-in service, not served here): init keeps the app key.
package com.kakao.sdk.common;

import android.content.Context;

public class KakaoSdk {
    private static String appKey;

    public static void init(Context context, String appKey) {
        KakaoSdk.appKey = appKey;
    }
}
