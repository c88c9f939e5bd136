// Stand-in for the Kakao SDK's user model (a sign-in service, not served here).
package com.kakao.sdk.user.model;

public class User {
    private final Account kakaoAccount;

    public User(Account kakaoAccount) {
        this.kakaoAccount = kakaoAccount;
    }

    public Account getKakaoAccount() {
        return kakaoAccount;
    }
}
