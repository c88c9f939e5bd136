// Stand-in for the Kakao SDK's account model (a sign-in service, not served here).
package com.kakao.sdk.user.model;

public class Account {
    private final Profile profile;
    private final String email;

    public Account(Profile profile, String email) {
        this.profile = profile;
        this.email = email;
    }

    public Profile getProfile() {
        return profile;
    }

    public String getEmail() {
        return email;
    }
}
