// Stand-in for the Facebook SDK: the Graph API "me" request, answered from the signed-in token's profile
// (only the fields asked for) on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mAccessToken == null) {
                mCallback.onCompleted(null, new GraphResponse(null, new FacebookException("No access token")));
                return;
            }
            JSONObject me = new JSONObject();
            try {
                // Only id, name and email are answered here, and other requested fields are
                // dropped. The real Graph API also returns fields such as first_name or picture.
                for (String field : mParameters.getString("fields", "id,name").split(",")) {
                    String value = field.equals("id") ? mAccessToken.mUserId
                            : field.equals("name") ? mAccessToken.mName : field.equals("email") ? mAccessToken.mEmail : null;
                    if (value != null) me.put(field, value);
                }
            } catch (JSONException e) {
                mCallback.onCompleted(null, new GraphResponse(null, new FacebookException(e.toString())));
                return;
            }
            mCallback.onCompleted(me, new GraphResponse(me, null));
        });
    }
}
