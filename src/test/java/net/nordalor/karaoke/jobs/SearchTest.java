/*
 * Exercises the song search screen by text and by voice, and how the search history is stored,
 * shown and cleared. Before each test a fresh device logs in, opens the search screen from Home's
 * action bar and waits until the SearchView exists, leaving the screen in mSearch and the runner
 * in mRunner for the tests. Results reads song numbers from the result SongListFragment through
 * BrowseTest's List and Numbers helpers, History reads the history ListView's adapter, and the
 * keyword store is checked directly through SearchHistoryDBHelper. Voice input is driven through
 * Robolectric's shadow speech recognizer by triggering its result and error callbacks.
 */
package net.nordalor.karaoke.jobs;

import static net.nordalor.karaoke.jobs.BrowseTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.db.SearchHistoryDBHelper;
import net.nordalor.karaoke.ui.activity.HomeActivity;
import net.nordalor.karaoke.ui.activity.SearchSongActivity;
import net.nordalor.karaoke.ui.fragment.SongListFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Search by text and by voice, with the search history kept and cleared. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Set anew by OpenSearch before each test, so no state carries over between tests.
     */
    private AppRunner mRunner;
    private SearchSongActivity mSearch;

    @BeforeClass
    public static void Hosts() throws Exception {
        AppRunner.StartHosts();
    }

    @Before
    public void OpenSearch() throws Exception {
        // Each test starts from an empty device, so the history lists checked below hold only
        // keywords from this test.
        FreshDevice();
        mRunner = new AppRunner();
        HomeActivity home = StartApp(mRunner, VALID_ID, VALID_PASSWORD);
        shadowOf(home).clickMenuItem(R.id.menu_actionbar_home_search);
        mSearch = mRunner.RunUntil(SearchSongActivity.class, Duration.ofSeconds(10));
        assertNotNull(mSearch);
        // The SearchView is added after the activity starts, so tests that look it up would
        // otherwise get null.
        Until(mRunner, () -> Find(mSearch.getWindow().getDecorView(), SearchView.class) != null, Duration.ofSeconds(5));
    }

    @Test
    public void textSearchListsSongsAndTheHistoryIsKeptAndCleared() throws Exception {
        SearchView query = Find(mSearch.getWindow().getDecorView(), SearchView.class);
        // Passing true submits the query, which is what stores it in the history; false only
        // types.
        query.setQuery("rain", true);
        Until(mRunner, () -> Results().size() > 0, Duration.ofSeconds(10));
        assertEquals(List.of(10001), Results());

        query.setQuery("ing", true); // "Trial Singer" sings "Free Trial Song"; "Morning Rain"
        Until(mRunner, () -> Results().size() == 2, Duration.ofSeconds(10));
        // "ing" matches a singer's name as well as a title, and the song sung by that singer is
        // listed before 10001.
        assertEquals(List.of(30001, 10001), Results());

        query.setQuery("", false);
        // Clearing the query shows the history panel in place of results.
        Idle(mRunner, 200);
        assertEquals(View.VISIBLE, mSearch.findViewById(R.id.layout_activity_search_song_history).getVisibility());
        // "ing" was submitted last, so it heads the list.
        assertEquals("newest first", List.of("ing", "rain"), History());

        ListView history = mSearch.findViewById(R.id.listview_activity_search_song_history);
        // Child 1 is the older keyword "rain"; tapping it runs that search again, giving back
        // 10001 alone.
        history.getChildAt(1).findViewById(R.id.text_search_history_keyword).performClick();
        Until(mRunner, () -> Results().equals(List.of(10001)), Duration.ofSeconds(10));

        query.setQuery("", false);
        Idle(mRunner, 200);
        mSearch.findViewById(R.id.text_activity_search_song_history_delete_all).performClick();
        assertEquals(List.of(), History());
        // GetAllList returns null, not an empty list, when nothing is stored, so the delete-all
        // button cleared the database as well as the screen.
        assertNull("history cleared in the DB", SearchHistoryDBHelper.GetInstance(mSearch).GetAllList(mSearch));
    }

    @Test
    public void voiceSearchUsesTheRecognisersFirstResult() throws Exception {
        shadowOf(mSearch).clickMenuItem(R.id.menu_actionbar_search_stt);
        Idle(mRunner, 200);
        // The listening dialog shows when the menu item is picked, before any speech arrives.
        assertEquals(Text(R.string.dialog_msg_stt_reqeust), DialogMessage());
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(shadowOf(recognizer).getLastRecognizerIntent());

        Bundle results = new Bundle();
        // Two candidates are offered; the second, "paper coats", must be ignored.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("paper boats", "paper coats")));
        shadowOf(recognizer).triggerOnResults(results);
        Until(mRunner, () -> Results().size() > 0, Duration.ofSeconds(10));
        assertEquals(List.of(10003), Results());
        assertEquals("paper boats", Find(mSearch.getWindow().getDecorView(), SearchView.class).getQuery().toString());
        // A voice query is stored in the history at once, unlike typed text that is never
        // submitted.
        assertEquals(List.of("paper boats"), SearchHistoryDBHelper.GetInstance(mSearch).GetAllList(mSearch));
    }

    @Test
    public void recogniserErrorOffersARetry() throws Exception {
        shadowOf(mSearch).clickMenuItem(R.id.menu_actionbar_search_stt);
        Idle(mRunner, 200);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // ERROR_NO_MATCH is the recognizer failing to match any words.
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        Idle(mRunner, 200);
        assertEquals(Text(R.string.dialog_msg_stt_fail), DialogMessage());

        DialogButton(mRunner, R.id.dialog_positive); // retry listens again
        assertEquals(Text(R.string.dialog_msg_stt_reqeust), DialogMessage());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("morning")));
        // The recognizer is looked up again because the retry may have created a new one.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        Until(mRunner, () -> Results().equals(List.of(10001)), Duration.ofSeconds(10));
    }

    @Test
    public void typedKeywordIsKeptOnlyWhenAResultIsOpenedAndBannedSongsAreNotFound() throws Exception {
        SearchView query = Find(mSearch.getWindow().getDecorView(), SearchView.class);
        // Typing without submitting still searches after a pause; the one-second idle gives that
        // search time to finish.
        query.setQuery("closed", false); // 10004 "Closed Door" is on the ban list
        Idle(mRunner, 1000);
        SongListFragment list = List(mSearch, 5);
        assertEquals(List.of(), Results());
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.layout_empty_list_item).getVisibility());

        // The "r" search matches more songs; typing "paper" at once tests that the slower, older
        // result does not replace the newer one.
        query.setQuery("r", false); // typed on while "r" (four songs) is still searched
        query.setQuery("paper", false);
        Until(mRunner, () -> Results().size() > 0, Duration.ofSeconds(10));
        // Idling past the first result gives a stale "r" result time to arrive and overwrite it if
        // the screen accepted one.
        Idle(mRunner, 1000);
        assertEquals(List.of(10003), Results());
        assertNull("typing alone keeps nothing", SearchHistoryDBHelper.GetInstance(mSearch).GetAllList(mSearch));
        RowAction(mRunner, list, 10003, R.id.layout_song_list_item_reservation);
        // Reserving a song from the results is what stores the typed keyword.
        assertEquals(List.of("paper"), SearchHistoryDBHelper.GetInstance(mSearch).GetAllList(mSearch));
    }

    private List<Integer> Results() {
        // Song numbers of the result rows, in screen order.
        return Numbers(List(mSearch, 5));
    }

    private List<String> History() {
        List<String> keywords = new ArrayList<>();
        ListView history = mSearch.findViewById(R.id.listview_activity_search_song_history);
        // Reads the adapter rather than the child views, so keywords scrolled off screen still
        // count.
        for (int i = 0; i < history.getAdapter().getCount(); i++) keywords.add((String) history.getAdapter().getItem(i));
        return keywords;
    }

    /**
     * Depth-first search that checks the root itself before its children and returns the first
     * match, or null when none is of that type.
     */
    static <T extends View> T Find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = Find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
