/*
 * Checks, through the SearchHistoryDBHelper singleton, that a keyword is stored only once and that
 * inserting it again returns false without moving it. It also checks that GetAllList lists the
 * keywords newest first, that a single keyword can be removed, and that once all are cleared the
 * list comes back as null rather than empty.
 */
package net.nordalor.karaoke.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The search history that the search screen keeps, lists newest first and clears. */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryDBHelperTest {

    @Test
    public void historyKeepsEachKeywordOnceNewestFirstAndClears() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SearchHistoryDBHelper helper = SearchHistoryDBHelper.GetInstance(context);
        assertTrue(helper.InsertSearchHistorySong(context, "love"));
        // Keeps the two inserts at least 5 ms apart, so "rain" is saved clearly after "love" and
        // the newest-first order between them is fixed.
        Thread.sleep(5);
        assertTrue(helper.InsertSearchHistorySong(context, "rain"));
        // The duplicate insert returns false. The list below still has "rain" first, so the
        // repeated "love" did not become the newest entry.
        assertFalse(helper.InsertSearchHistorySong(context, "love"));
        assertEquals(Arrays.asList("rain", "love"), helper.GetAllList(context));

        helper.RemoveSearchHistory("rain");
        assertEquals(Arrays.asList("love"), helper.GetAllList(context));
        helper.RemoveAllSearchHistory();
        // Once the history is cleared, GetAllList returns null, not an empty list.
        assertNull(helper.GetAllList(context));
    }
}
