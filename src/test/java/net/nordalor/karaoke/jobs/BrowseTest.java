/*
 * Tests the home screen's song tabs and its banners and popups against the local hosts, and holds
 * static helpers that other test classes import. The helpers fall into setup (FreshDevice resets
 * app statics, StartApp logs in and waits for the first lists), time control (Until and Idle
 * advance Robolectric's main looper in 50 ms steps while real time passes for background threads),
 * and lookups and taps on song lists and dialogs. Song lists are found by list type among a
 * screen's fragments and read through their expandable adapter's groups.
 */
package net.nordalor.karaoke.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.ixnenex.song.SongInfo;
import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.UserData;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.db.SearchHistoryDBHelper;
import net.nordalor.karaoke.network.mqtt.Mqtt;
import net.nordalor.karaoke.ui.activity.HomeActivity;
import net.nordalor.karaoke.ui.fragment.SongListFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The home screen's Top, New, Genre and Favourite tabs filled from the server replacement
 * and the song DB. The static helpers here are shared by the Search, PlayList and Favorite tests.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Starts the local hosts once for the class.
     */
    @BeforeClass
    public static void Hosts() throws Exception {
        AppRunner.StartHosts();
    }

    @Before
    public void Device() throws Exception {
        FreshDevice();
    }

    @Test
    public void homeTabsListTheServersSongsWithoutBannedOrRepeatedOnes() throws Exception {
        AppRunner runner = new AppRunner();
        HomeActivity home = StartApp(runner, VALID_ID, VALID_PASSWORD);

        // List type 1 is the Top tab and 2 the New tab, as the assertion messages below name them.
        SongListFragment top = List(home, 1);
        // Scrolls to the end so the Top list loads any further page before it is counted.
        ScrollToEnd(runner, top);
        List<Integer> topSongs = Numbers(top);
        assertEquals("top list, each song once (10004 is banned): " + topSongs, 4, topSongs.size());
        assertTrue(topSongs.containsAll(List.of(10001, 10002, 10003, 30001))); // ordered by plays, which other tests add
        assertEquals("new list, newest first", List.of(30001, 10002, 10001, 10003), Numbers(List(home, 2)));

        home.findViewById(R.id.layout_activity_home_tab_genre).performClick();
        // After the Genre tab is tapped, its list uses type 100.
        SongListFragment genre = List(home, 100);
        assertEquals("Pop: the top songs of genre 001", List.of(10001), Numbers(genre));
        com.google.android.material.tabs.TabLayout tabs = genre.getView().findViewById(R.id.tab_fragment_song_list_year);
        // Tab index 4, the fifth tab, is expected to switch the list to genre 005.
        tabs.getTabAt(4).select();
        // Waits up to 10 s for the reloaded genre list to have rows.
        Until(runner, () -> Numbers(genre).size() > 0, Duration.ofSeconds(10));
        assertEquals("Ballad: genre 005", List.of(10002), Numbers(genre));

        home.findViewById(R.id.layout_activity_home_tab_favorite).performClick();
        // Gives the favourite tab's list time to create its view, since List skips fragments
        // without one.
        Idle(runner, 300);
        SongListFragment favourites = List(home, 3);
        assertEquals(List.of(), Numbers(favourites));
        assertEquals(View.VISIBLE, favourites.getView().findViewById(R.id.layout_empty_list_item).getVisibility());
    }

    @Test
    public void popupsAndBannersShowAndDontShowAgainIsKept() throws Exception {
        AppRunner runner = new AppRunner();
        HomeActivity home = StartApp(runner, VALID_ID, VALID_PASSWORD);
        View banners = home.findViewById(R.id.layout_activity_home_banner_main), popups = home.findViewById(R.id.layout_activity_home_popup_main);
        Until(runner, () -> banners.getVisibility() == View.VISIBLE, Duration.ofSeconds(10));
        assertEquals(2, ((ViewPager) home.findViewById(R.id.viewpager_activity_home_banner)).getAdapter().getCount());
        assertEquals(View.VISIBLE, popups.getVisibility());
        assertEquals("a member sees the notice and the promotion", 2, ((ViewPager) home.findViewById(R.id.viewpager_activity_home_popup)).getAdapter().getCount());

        // Don't show again hides the popups at once and is expected to be remembered.
        home.findViewById(R.id.btn_activity_home_popup_not_show).performClick();
        assertEquals(View.GONE, popups.getVisibility());

        // The home screen is finished and a new runner starts the app again, as a user reopening
        // it would.
        home.finish();
        AppRunner again = new AppRunner();
        HomeActivity next = StartApp(again, VALID_ID, VALID_PASSWORD);
        Until(again, () -> next.findViewById(R.id.layout_activity_home_banner_main).getVisibility() == View.VISIBLE, Duration.ofSeconds(10));
        assertEquals("popups closed with 'don't show again' stay closed", View.GONE, next.findViewById(R.id.layout_activity_home_popup_main).getVisibility());
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // shared helpers

    public static final String VALID_ID = "0811111111", VALID_PASSWORD = "ticket1234";
    public static final String EXPIRED_ID = "0822222222", EXPIRED_PASSWORD = "expired1234";

    /** AppRunner.PrepareDevice, and the app's statics as a new process has them (tests share one JVM). */
    public static void FreshDevice() throws Exception {
        AppRunner.PrepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        // Logged out, an empty play list and ban table, no rewarded plays and battle mode off,
        // whatever an earlier test left.
        GlobalDefine.SetLogout(app);
        GlobalDefine.ClearPlayList();
        GlobalDefine.ClearBanSongTable();
        GlobalDefine.SetAdsPlayCount(0);
        GlobalDefine.SetBattleMode(false);
        // Closes the MQTT connection and the song DB instance held in statics.
        Mqtt.Close();
        KaraokeSongDBHelper.CloseInstance();
        // SearchHistoryDBHelper's static mInstance is private, so it is set to null through
        // reflection; set(null, ...) addresses the static field.
        Field history = SearchHistoryDBHelper.class.getDeclaredField("mInstance");
        history.setAccessible(true);
        history.set(null, null);
    }

    /**
     * Starts the app from its launcher, logged in with the saved login the login screen writes when id is
     * not null, and runs it until the home screen's Top and New lists are filled.
     */
    public static HomeActivity StartApp(AppRunner runner, String id, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With a null id no login is saved.
        if (id != null) GlobalDefine.SaveLoginData(app, new UserData(id, password));
        // The launcher intent of the app's own package, as a tap on its icon sends.
        runner.Start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Up to 60 s for the home screen; fails with the screens seen on the way.
        HomeActivity home = runner.RunUntil(HomeActivity.class, Duration.ofSeconds(60));
        assertNotNull("home screen not reached: " + runner.mScreens, home);
        // Both lists must have rows; Numbers of a null fragment is empty, so a New list not yet
        // created keeps the wait going instead of failing.
        Until(runner, () -> List(home, 1) != null && Numbers(List(home, 1)).size() > 0 && Numbers(List(home, 2)).size() > 0,
                Duration.ofSeconds(30));
        Idle(runner, 200);
        return home;
    }

    /** Idles the main looper until the condition holds; activities the app starts meanwhile stay unstarted. */
    public static void Until(AppRunner runner, BooleanSupplier condition, Duration timeout) throws Exception {
        // The deadline is wall-clock time while each step advances the looper's clock by 50 ms, so
        // the looper runs ahead: each step sleeps at least 10 ms, and a 10 s timeout can advance
        // it by up to about 50 s.
        long end = System.currentTimeMillis() + timeout.toMillis();
        // The condition is checked before the deadline, so one already true returns at once even
        // with a zero timeout; one still false after the deadline fails the assertion.
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in " + timeout, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep gives background threads, such as network replies, time to post their
            // results.
            Thread.sleep(10);
        }
    }

    /**
     * Idles for millis of wall-clock time whatever the app does; Idle(runner, 300) takes at most
     * about 30 steps and may run up to about 1.5 s of main-looper time.
     */
    public static void Idle(AppRunner runner, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** The song list fragment of the given list type on a screen. */
    public static SongListFragment List(FragmentActivity screen, int listType) {
        // Returns the first match in the manager's order; a fragment without a view yet is
        // skipped, and null means none is shown.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SongListFragment && ((SongListFragment) fragment).GetListType() == listType
                    && fragment.getView() != null) return (SongListFragment) fragment;
        }
        return null;
    }

    public static ExpandableListView ListView(SongListFragment fragment) {
        return fragment.getView().findViewById(R.id.listview_fragment_song_list);
    }

    /** The song numbers a list shows, in order. */
    public static List<Integer> Numbers(SongListFragment fragment) {
        List<Integer> numbers = new ArrayList<>();
        // A null fragment or a list without an adapter yields an empty list instead of an
        // exception.
        ExpandableListAdapter adapter = fragment == null ? null : ListView(fragment).getExpandableListAdapter();
        // Each group is a song row whose group object is a SongInfo.
        for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) numbers.add(((SongInfo) adapter.getGroup(i)).GetSongNumber());
        return numbers;
    }

    /** Scrolls a list to its last row as a user would, so that it asks for its next page. */
    public static void ScrollToEnd(AppRunner runner, SongListFragment fragment) throws Exception {
        ExpandableListView list = ListView(fragment);
        // Selects the last row, then idles 1.5 s for the next page to arrive.
        list.setSelection(list.getCount() - 1);
        Idle(runner, 1500);
    }

    /** Taps a song's row to open it, then the button actionId in its opened part. */
    public static void RowAction(AppRunner runner, SongListFragment fragment, int songNumber, int actionId) throws Exception {
        ExpandableListView list = ListView(fragment);
        // The group index is the song's position among the rows, as Numbers reads them.
        int group = Numbers(fragment).indexOf(songNumber);
        assertTrue("song " + songNumber + " not listed", group >= 0);
        // An already opened row is not tapped, since a tap on a group toggles it and would close
        // it.
        if (!list.isGroupExpanded(group)) {
            // The flat position also counts the children of any open groups above the row.
            int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
            list.setSelection(flat);
            Idle(runner, 200);
            // getChildAt takes an index among the views laid out, so the flat position is offset
            // by the first visible one: flat 12 with row 10 at the top gives child 2.
            list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, group);
            Idle(runner, 1000);
        }
        // Child 0 of the group holds the action buttons; it is scrolled into view before its view
        // is looked up.
        int child = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
        list.setSelection(child);
        Idle(runner, 300);
        View button = list.getChildAt(child - list.getFirstVisiblePosition()).findViewById(actionId);
        // Fails if the button exists but is not shown.
        assertTrue(button.isShown());
        button.performClick();
        Idle(runner, 300);
    }

    /** The message of the dialog on top, or null. */
    public static String DialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog, or one already dismissed, gives null.
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(R.id.dialog_message);
        // Dialogs use one of two message ids; if neither is found the result is an empty string,
        // not null.
        if (message == null) message = dialog.findViewById(R.id.text_dialog_message);
        return message == null ? "" : message.getText().toString();
    }

    /** Taps a button (R.id.dialog_positive, dialog_negative, dialog_one_button) of the dialog on top. */
    public static void DialogButton(AppRunner runner, int buttonId) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog shown", dialog != null && dialog.isShowing());
        dialog.findViewById(buttonId).performClick();
        // Waits 300 ms after the tap for the dialog's action to run.
        Idle(runner, 300);
    }

    /**
     * A string resource of the app, for comparing against shown texts.
     */
    public static String Text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static Intent NextStarted() {
        // Each call takes one intent off Robolectric's queue of started activities, null when it
        // is empty, so a call also consumes what it returns.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
