// Stand-in for the Kakao SDK's profile model (a sign-in service, not served here).
package com.kakao.sdk.user.model;

public class Profile {
    private final String nickname;

    public Profile(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }
}
