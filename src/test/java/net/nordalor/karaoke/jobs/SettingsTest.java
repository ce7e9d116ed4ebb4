/*
 * Covers the settings screen and the version screen, each started directly through an AppRunner
 * the way the Home drawer would open it. The tests check what each setting changes (the stored
 * score flag, the loaded licence page, a downloaded movie file, the stored language) and the
 * screens or intents the app starts after it. The language test needs System.exit to throw rather
 * than end the JVM, so it installs NoExit around the confirming click and puts the previous
 * security manager back afterwards. The version test lowers the server's version again in a
 * finally block so later tests see it equal to the installed one.
 */
package net.nordalor.karaoke.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.Locale;

import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ui.activity.AppVersionActivity;
import net.nordalor.karaoke.ui.activity.IntroActivity;
import net.nordalor.karaoke.ui.activity.SettingActivity;
import net.nordalor.karaoke.ui.activity.WebViewActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen (score display, licence page, background movies, language) and the version screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Robolectric makes a new application per test, and JUnit makes a new instance of this class
     * per test method, so each test has its own app and runner.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AppRunner mRunner = new AppRunner();

    @BeforeClass
    public static void StartHosts() throws Exception {
        AppRunner.StartHosts();
    }

    @Before
    public void PrepareDevice() throws Exception {
        // Resets the device before each test, so the language test starts from Thai and the movie
        // file is absent.
        AppRunner.PrepareDevice();
    }

    // score display switched and kept, the licence page, the optional background movies fetched
    @Test
    public void settingsSwitchScoreShowLicenceAndFetchMovies() throws Exception {
        SettingActivity settings = OpenSettings();
        CheckBox score = settings.findViewById(R.id.check_activity_setting_item_score);
        boolean before = GlobalDefine.IsScoreDisplay(mApp);
        assertEquals(before, score.isChecked());
        // The click goes to the row layout, not the checkbox; both the box and the stored flag
        // must flip, whatever the starting value.
        settings.findViewById(R.id.layout_activity_setting_item_score).performClick();
        assertEquals(!before, score.isChecked());
        assertEquals(!before, GlobalDefine.IsScoreDisplay(mApp));

        settings.findViewById(R.id.layout_activity_setting_item_opensource_license).performClick();
        WebViewActivity licence = mRunner.RunUntil(WebViewActivity.class, Duration.ofSeconds(5));
        String url = shadowOf((WebView) licence.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("file:///android_asset/license.html", url);
        // Opening the asset throws if license.html is missing, so the URL is shown to point at a
        // real file.
        mApp.getAssets().open(url.substring("file:///android_asset/".length())).close();

        File movie = new File(GlobalDefine.GetMovieDirectory(mApp), "00002_beach.dat"); // listed optional by the server
        assertFalse(movie.exists());
        settings.findViewById(R.id.layout_activity_setting_item_download_optional_background_movies).performClick();
        StartTest.FindDialog(R.string.dialog_msg_download_optional_background_movies).findViewById(R.id.dialog_positive).performClick();
        // The toast marks the end of the download; the file size is only checked after it.
        StartTest.RunUntil(() -> mApp.getString(R.string.toast_msg_download_optional_background_movies).equals(ShadowToast.getTextOfLatestToast()),
                Duration.ofSeconds(15));
        assertTrue("optional movie not fetched", movie.length() > 0);
    }

    // picking the language in use changes nothing; another one is stored and the app restarts in it
    @Test
    public void languageChoiceRestartsTheAppInIt() throws Exception {
        SettingActivity settings = OpenSettings();
        assertEquals("th", GlobalDefine.GetUseLanguage(mApp));
        PickLanguage(settings, R.string.dialog_list_language_thai);
        // PickLanguage clears earlier dialogs first, so null here means no restart dialog was
        // shown for this pick.
        assertNull("asked to restart for the same language", StartTest.FindDialog(R.string.dialog_request_change_language_and_restart_app));

        PickLanguage(settings, R.string.dialog_list_language_english);
        Dialog restart = StartTest.FindDialog(R.string.dialog_request_change_language_and_restart_app);
        SecurityManager system = System.getSecurityManager();
        // Confirming the restart calls System.exit; NoExit turns that into a SecurityException so
        // the test process survives.
        System.setSecurityManager(new NoExit());
        try {
            restart.findViewById(R.id.dialog_positive).performClick();
        } catch (SecurityException exit) {
            // the app ends its process here
        } finally {
            // The previous manager is restored even if the click fails, so later tests can exit
            // normally.
            System.setSecurityManager(system);
        }
        assertEquals("en-US", GlobalDefine.GetUseLanguage(mApp));
        // The app starts IntroActivity before exiting, and that intent is replayed below as the
        // new process.
        Intent relaunch = shadowOf(mApp).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), relaunch.getComponent().getClassName());

        // the new process comes up in the device's language, then the app applies its own
        Locale.setDefault(Locale.FRANCE);
        // Both the JVM default and the resource qualifiers are set to French, so the English seen
        // next must come from the stored choice.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        IntroActivity intro = mRunner.Start(relaunch);
        assertEquals("en-US", intro.getResources().getConfiguration().getLocales().get(0).toLanguageTag());
    }

    // a newer server version offers the store update; the same version says it is the latest
    @Test
    public void versionScreenOffersStoreUpdateOnlyForNewerServerVersion() throws Exception {
        int installed = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).versionCode;
        SettingActivity settings = OpenSettings();
        // The server now reports a version code one above the installed one, so an update must be
        // offered.
        StartTest.SetServerVersion(installed + 1, 100);
        try {
            settings.findViewById(R.id.layout_activity_setting_item_version).performClick();
            AppVersionActivity version = mRunner.RunUntil(AppVersionActivity.class, Duration.ofSeconds(5));
            View update = version.findViewById(R.id.btn_activity_appversion_need_update);
            StartTest.RunUntil(() -> update.getVisibility() == View.VISIBLE, Duration.ofSeconds(10));
            assertEquals("update not offered", View.VISIBLE, update.getVisibility());
            assertTrue(((TextView) version.findViewById(R.id.text_activity_appversion_current_version)).getText().toString()
                    .contains(mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).versionName));
            update.performClick();
            // The update button opens the store's details page for this package.
            assertEquals(Uri.parse("market://details?id=" + mApp.getPackageName()), shadowOf(mApp).getNextStartedActivity().getData());
        } finally {
            // Reset inside finally, so a failed assertion does not leave the server reporting a
            // newer version.
            StartTest.SetServerVersion(installed, 100);
        }
        AppVersionActivity latest = mRunner.Start(new Intent(settings, AppVersionActivity.class));
        View label = latest.findViewById(R.id.text_activity_appversion_latest_version);
        StartTest.RunUntil(() -> label.getVisibility() == View.VISIBLE, Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, label.getVisibility());
        // With equal versions the latest-version label shows and no update is offered.
        assertEquals(View.GONE, latest.findViewById(R.id.btn_activity_appversion_need_update).getVisibility());
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    /** The settings screen as the Home drawer opens it. */
    SettingActivity OpenSettings() {
        // Started directly rather than through the drawer; each call makes a new activity
        // instance.
        return mRunner.Start(new Intent(mApp, SettingActivity.class));
    }

    void PickLanguage(SettingActivity settings, int language) {
        // Clearing the shown dialogs makes getLatestDialog and StartTest.FindDialog see only what
        // this pick opens.
        ShadowDialog.reset();
        settings.findViewById(R.id.layout_activity_setting_item_change_language).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches on the localized label, so the list must show the names from the current
            // language's resources.
            if (mApp.getString(language).equals(list.getAdapter().getItem(i))) {
                // Position and id are both i; no row view is passed.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no list entry has the label, so a missing language fails clearly
        // rather than as a later assertion.
        throw new AssertionError("language not offered");
    }

    /** Stands in for the process end: System.exit throws instead. */
    static class NoExit extends SecurityManager {
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            // The status is kept in the message; the test catches the exception and does not read
            // it.
            throw new SecurityException("exit " + status);
        }
    }
}
