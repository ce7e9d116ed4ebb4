// Stand-in for NewPipe Extractor: one video stream of a video.
package org.schabi.newpipe.extractor.stream;

public class VideoStream {
    private final String mUrl;

    VideoStream(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }
}
