// Stand-in for android-youtubeExtractor: what is known of a video.
package at.huber.youtubeExtractor;

public class VideoMeta {
    private final String mVideoId;

    VideoMeta(String videoId) {
        mVideoId = videoId;
    }

    public String getVideoId() {
        return mVideoId;
    }
}
