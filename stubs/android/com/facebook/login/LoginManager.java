// Stand-in for the Facebook SDK's login: no Facebook app or server here. A login completes with the profile
// of the system property "karaoke.signin.facebook" ("id,name,email") and is cancelled when it is not set.
// The outcome reaches the registered callback on the main thread, as the real login answers later.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager sInstance = new LoginManager();
    private FacebookCallback<LoginResult> mCallback;
    private AccessToken mAccessToken;

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String profile = System.getProperty("karaoke.signin.facebook");
            if (mCallback == null) return;
            if (profile == null || profile.isEmpty()) {
                mCallback.onCancel();
                return;
            }
            String[] p = (profile + ",,").split(",", -1);
            mAccessToken = new AccessToken(p[0], p[1], p[2]);
            mCallback.onSuccess(new LoginResult(mAccessToken));
        });
    }

    public void logOut() {
        mAccessToken = null;
    }
}
