// Stand-in for the LINE SDK: the error detail of a LINE call.
package com.linecorp.linesdk;

public class LineApiError {
    public static final LineApiError DEFAULT = new LineApiError("");

    private final String mMessage;

    public LineApiError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return "LineApiError{message='" + mMessage + "'}";
    }
}
