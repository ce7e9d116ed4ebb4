// Stand-in for the LINE SDK: a permission that a LINE login asks for.
package com.linecorp.linesdk;

public class Scope {
    public static final Scope PROFILE = new Scope("profile");

    private final String mCode;

    private Scope(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }
}
