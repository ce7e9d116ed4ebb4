// Stand-in for the Facebook SDK: what its debug log covers.
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}
