// Stand-in for NewPipe Extractor: YouTube can't be reached here. The video id of a watch URL maps to
// "<base><id>.mp4" under the base address of the system property "karaoke.youtube.url", checked through the
// app's downloader; without the property, a downloader or the file, extraction fails.
package org.schabi.newpipe.extractor.stream;

import android.net.Uri;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class StreamInfo {
    private final List<VideoStream> mVideoStreams;

    private StreamInfo(String url) {
        mVideoStreams = Collections.singletonList(new VideoStream(url));
    }

    public static StreamInfo getInfo(String url) throws IOException, ExtractionException {
        String base = System.getProperty("karaoke.youtube.url");
        String id = Uri.parse(url).getQueryParameter("v");
        if (base == null || id == null || NewPipe.getDownloader() == null) {
            throw new ExtractionException("No stream for " + url);
        }
        String media = base + id + ".mp4";
        int code = NewPipe.getDownloader().head(media);
        if (code != 200) throw new ExtractionException("HTTP " + code + " for " + media);
        return new StreamInfo(media);
    }

    public StreamType getStreamType() {
        return StreamType.VIDEO_STREAM;
    }

    public String getHlsUrl() {
        return "";
    }

    public List<VideoStream> getVideoStreams() {
        return mVideoStreams;
    }
}
