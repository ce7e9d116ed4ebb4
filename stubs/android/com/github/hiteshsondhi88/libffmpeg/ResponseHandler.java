// Stand-in for FFmpegAndroid (hiteshsondhi88): told when a run starts and finishes.
package com.github.hiteshsondhi88.libffmpeg;

public interface ResponseHandler {
    void onStart();

    void onFinish();
}
