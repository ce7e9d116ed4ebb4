// Stand-in for Google sign-in: what a sign-in asks for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);

    final String mIdToken;
    final boolean mEmail;

    private GoogleSignInOptions(String idToken, boolean email) {
        mIdToken = idToken;
        mEmail = email;
    }

    public static final class Builder {
        private String mIdToken;
        private boolean mEmail;

        public Builder(GoogleSignInOptions options) {
            mIdToken = options.mIdToken;
            mEmail = options.mEmail;
        }

        public Builder requestIdToken(String serverClientId) {
            mIdToken = serverClientId;
            return this;
        }

        /**
         * Only sets a flag; the real builder adds the email scope.
         */
        public Builder requestEmail() {
            mEmail = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mIdToken, mEmail);
        }
    }
}
