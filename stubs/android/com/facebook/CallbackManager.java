// Stand-in for the Facebook SDK: hands activity results on to Facebook's callbacks. The login stand-in
// answers without an activity, so there is no result to hand on.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
