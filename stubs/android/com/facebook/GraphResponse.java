// Stand-in for the Facebook SDK: the answer of a Graph API request.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject mObject;
    private final FacebookException mError;

    GraphResponse(JSONObject object, FacebookException error) {
        mObject = object;
        mError = error;
    }

    public FacebookException getError() {
        return mError;
    }

    @Override
    public String toString() {
        return "{Response: object: " + mObject + ", error: " + mError + "}";
    }
}
