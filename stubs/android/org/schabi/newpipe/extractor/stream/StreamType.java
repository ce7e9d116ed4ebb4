// Stand-in for NewPipe Extractor: the kind of a stream.
package org.schabi.newpipe.extractor.stream;

public enum StreamType {
    NONE, VIDEO_STREAM, AUDIO_STREAM, LIVE_STREAM
}
