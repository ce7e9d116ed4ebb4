// Stand-in for Google Play services' GoogleApiClient (play-services-base): only the listener type the app
// implements; the app never builds a client.
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public abstract class GoogleApiClient {
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
