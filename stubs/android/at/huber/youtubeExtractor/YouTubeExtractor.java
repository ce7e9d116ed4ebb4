// Stand-in for android-youtubeExtractor: YouTube can't be reached here. The video id of a watch URL maps to
// "<base><id>.mp4" under the base address of the system property "karaoke.youtube.url"; the file is
// offered as itags 22 (720p) and 18 (360p) when that address answers it, and extraction fails (null)
// when the property is not set or the file is not there. The result reaches onExtractionComplete on the
// main thread.
package at.huber.youtubeExtractor;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.net.HttpURLConnection;
import java.net.URL;

public abstract class YouTubeExtractor {
    public YouTubeExtractor(Context context) {
    }

    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);

    public void extract(final String youtubeLink, boolean parseDashManifest, boolean includeWebM) {
        new Thread(() -> {
            String id = Uri.parse(youtubeLink).getQueryParameter("v");
            String base = System.getProperty("karaoke.youtube.url");
            SparseArray<YtFile> files = null;
            if (base != null && id != null && Exists(base + id + ".mp4")) {
                files = new SparseArray<>();
                files.put(22, new YtFile(22, base + id + ".mp4"));
                files.put(18, new YtFile(18, base + id + ".mp4"));
            }
            final SparseArray<YtFile> result = files;
            new Handler(Looper.getMainLooper()).post(() -> onExtractionComplete(result, result == null ? null : new VideoMeta(id)));
        }).start();
    }

    private static boolean Exists(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            connection.disconnect();
            return ok;
        } catch (Exception e) {
            return false;
        }
    }
}
