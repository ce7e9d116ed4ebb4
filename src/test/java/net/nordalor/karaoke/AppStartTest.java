/*
 * Starts the app from its launcher intent under Robolectric, follows it through IntroActivity to
 * HomeActivity, then keeps stepping the home screen until a song list shows at least one song
 * group. AppRunner is used in a set order: its hosts start once for the class, the device is
 * prepared at the start of the test, and only then is a runner made and the launch intent started.
 * The runner keeps the screens it reached in mScreens, which the test prints and puts in its
 * failure message. When the screenshot property is set, the home screen is saved before the last
 * assertion, so the file is written even if no song is listed.
 */
package net.nordalor.karaoke;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.time.Duration;

import net.nordalor.karaoke.ui.activity.HomeActivity;
import net.nordalor.karaoke.ui.activity.IntroActivity;
import net.nordalor.karaoke.ui.fragment.SongListFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as the README's start command runs it: from the launcher through IntroActivity (version
 * check, init info, song DB and files) to HomeActivity with the replacement server's songs listed. With
 * -Dkaraoke.screenshot=FILE it also writes the home screen to FILE.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @BeforeClass
    public static void StartHosts() throws Exception {
        // Runs once before any test of the class, because of @BeforeClass, so the test talks to
        // hosts that are already up.
        AppRunner.StartHosts();
    }

    @Test
    public void launcherReachesHomeWithTheServersSongs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Called before the runner is made and before the launch intent is resolved.
        AppRunner.PrepareDevice();
        AppRunner runner = new AppRunner();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the package's launcher entry is IntroActivity, so the run starts where a
        // real launch starts. If no launch intent resolves, the call on a null intent throws here
        // instead of failing later.
        assertTrue(launch.getComponent().getClassName().equals(IntroActivity.class.getName()));
        runner.Start(launch);

        // RunUntil returns null if HomeActivity is not reached within 60 seconds. The message then
        // lists every screen that was reached.
        HomeActivity home = runner.RunUntil(HomeActivity.class, Duration.ofSeconds(60));
        assertNotNull("home screen not reached; screens: " + runner.mScreens, home);

        // songs adds up the group counts of every SongListFragment that has a view, so a list of
        // 12 groups gives 12.
        int songs = 0;
        long end = System.currentTimeMillis() + 30000;
        // The loop ends once any group is counted or when 30 seconds of wall-clock time have
        // passed. Each pass steps the runner for 200 ms so the list's loading gets time to run.
        while (songs == 0 && System.currentTimeMillis() < end) {
            runner.RunUntil(HomeActivity.class, Duration.ofMillis(200));
            for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                // Fragments whose view is not created yet, or is already gone, are skipped.
                if (fragment instanceof SongListFragment && fragment.getView() != null) {
                    ExpandableListView list = fragment.getView().findViewById(R.id.listview_fragment_song_list);
                    ExpandableListAdapter adapter = list.getExpandableListAdapter();
                    // The adapter stays null until the list is first filled, and such a list
                    // counts as 0.
                    if (adapter != null) songs += adapter.getGroupCount();
                }
            }
        }
        // Printed on every run, whether it passes or fails, so the log shows the path the app
        // took.
        for (android.app.Activity screen : runner.mScreens) System.out.println("screen reached: " + screen.getClass().getSimpleName());
        String screenshot = System.getProperty("karaoke.screenshot");
        // Runs before the song assertion, so a run that lists no songs still leaves its
        // screenshot.
        if (screenshot != null) AppRunner.Screenshot(home, new File(screenshot));
        assertTrue("no songs listed", songs > 0);
    }
}
