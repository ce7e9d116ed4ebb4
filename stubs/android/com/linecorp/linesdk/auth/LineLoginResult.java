// Stand-in for the LINE SDK: the outcome of a LINE login.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

public class LineLoginResult {
    private final LineApiResponseCode mResponseCode;
    private final LineProfile mLineProfile;
    private final LineApiError mErrorData;

    LineLoginResult(LineApiResponseCode responseCode, LineProfile profile, LineApiError errorData) {
        mResponseCode = responseCode;
        mLineProfile = profile;
        mErrorData = errorData;
    }

    public LineApiResponseCode getResponseCode() {
        return mResponseCode;
    }

    public LineProfile getLineProfile() {
        return mLineProfile;
    }

    /**
     * Gives an empty credential with no access token whenever a profile exists; the real one
     * carries the token and scopes.
     */
    public LineCredential getLineCredential() {
        return mLineProfile == null ? null : new LineCredential();
    }

    public LineApiError getErrorData() {
        return mErrorData;
    }
}
