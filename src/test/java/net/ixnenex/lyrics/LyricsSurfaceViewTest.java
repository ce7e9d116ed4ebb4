package net.ixnenex.lyrics;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The fill cursor as SongPlayer moves it: at each line's start, then the line (and its next one) drawn. */
@RunWith(RobolectricTestRunner.class)
public class LyricsSurfaceViewTest {

    /** A line drawn alone (its next line is an event), then the next line, with a free and then a full list. */
    @Test
    public void lineDrawnAfterTheLastQueuedOneFinishedIsFilledNext() {
        LyricsSurfaceView view = new LyricsSurfaceView(RuntimeEnvironment.getApplication(), null);
        view.SetLyricsList(new ArrayList<>(Arrays.asList("one", "two", "three")), new ArrayList<>(Arrays.asList(0, 1, 0)));
        view.PlayLyrics();
        for (int line = 0; line < 3; line++) {
            view.ChangeToNextDrawTargetLyricsLine();
            view.DrawNewLyricsLine(line, true);
            assertEquals(line, view.GetCurrentLyricsStringObject().GetIndex());
        }
    }
}
