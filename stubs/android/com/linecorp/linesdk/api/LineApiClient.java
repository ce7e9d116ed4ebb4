// Stand-in for the LINE SDK: the API client; logging out has no LINE server to tell.
package com.linecorp.linesdk.api;

public interface LineApiClient {
    void logout();
}
