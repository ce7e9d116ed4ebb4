// Stand-in for the LINE SDK: the profile of a LINE user.
package com.linecorp.linesdk;

public class LineProfile {
    private final String mUserId, mDisplayName;

    public LineProfile(String userId, String displayName) {
        mUserId = userId;
        mDisplayName = displayName;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
}
