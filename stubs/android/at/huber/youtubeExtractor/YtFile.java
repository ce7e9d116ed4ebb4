// Stand-in for android-youtubeExtractor: one media file of a video.
package at.huber.youtubeExtractor;

public class YtFile {
    private final int mItag;
    private final String mUrl;

    YtFile(int itag, String url) {
        mItag = itag;
        mUrl = url;
    }

    public int getItag() {
        return mItag;
    }

    public String getUrl() {
        return mUrl;
    }
}
