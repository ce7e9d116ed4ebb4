// Stand-in for FFmpegAndroid: told whether the ffmpeg binary can be used.
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegLoadBinaryResponseHandler extends ResponseHandler {
    void onFailure();

    void onSuccess();
}
