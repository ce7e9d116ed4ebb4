// Stand-in for the Facebook SDK: the token of a signed-in Facebook user, holding the profile that the
// sign-in stand-in (com.facebook.login.LoginManager) was given.
package com.facebook;

public final class AccessToken {
    final String mUserId, mName, mEmail;

    public AccessToken(String userId, String name, String email) {
        mUserId = userId;
        mName = name;
        mEmail = email;
    }

    public String getUserId() {
        return mUserId;
    }
}
