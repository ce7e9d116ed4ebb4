// Stand-in for the LINE SDK's login: no LINE app or server here. The login intent names this stand-in;
// the result it gives back completes with the profile of the system property "karaoke.signin.line"
// ("id,name") and is cancelled when it is not set.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;

public class LineLoginApi {
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.LOGIN";

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        return new Intent(ACTION_LOGIN).putExtra("channel_id", channelId);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        String profile = System.getProperty("karaoke.signin.line");
        if (data == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, new LineApiError("No result"));
        }
        if (profile == null || profile.isEmpty()) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, new LineApiError("Cancelled"));
        }
        String[] p = (profile + ",").split(",", -1);
        return new LineLoginResult(LineApiResponseCode.SUCCESS, new LineProfile(p[0], p[1]), LineApiError.DEFAULT);
    }
}
