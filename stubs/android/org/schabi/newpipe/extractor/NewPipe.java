// Stand-in for NewPipe Extractor: holds the downloader and localization the app initialises it with.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.Localization;

public class NewPipe {
    private static Downloader sDownloader;
    private static Localization sLocalization;

    public static void init(Downloader downloader, Localization localization) {
        sDownloader = downloader;
        sLocalization = localization;
    }

    public static Downloader getDownloader() {
        return sDownloader;
    }
}
