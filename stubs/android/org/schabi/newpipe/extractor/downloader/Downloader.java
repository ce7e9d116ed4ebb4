// Stand-in for NewPipe Extractor: the HTTP client that the extractor fetches through (the app supplies it).
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

public abstract class Downloader {
    /** Answers the HTTP status code of a HEAD request for url. */
    public abstract int head(String url) throws IOException;
}
