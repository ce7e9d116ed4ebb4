// Stand-in for Google sign-in: no Google account service here. The sign-in intent names this stand-in;
// the result it gives back completes with the profile of the system property "karaoke.signin.google"
// ("id,name,email") and fails when it is not set.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String profile = System.getProperty("karaoke.signin.google");
        if (data == null || profile == null || profile.isEmpty()) return new GoogleSignInResult(null);
        String[] p = (profile + ",,").split(",", -1);
        return new GoogleSignInResult(new GoogleSignInAccount(p[0], p[1], p[2]));
    }
}
