package net.nordalor.karaoke.jobs;

import static net.nordalor.karaoke.jobs.SongPlayTest.Engine;
import static net.nordalor.karaoke.jobs.SongPlayTest.Message;
import static net.nordalor.karaoke.jobs.SongPlayTest.Player;
import static net.nordalor.karaoke.jobs.SongPlayTest.Search;
import static net.nordalor.karaoke.jobs.SongPlayTest.Started;
import static net.nordalor.karaoke.jobs.SongPlayTest.TapPlay;
import static net.nordalor.karaoke.jobs.SongPlayTest.Until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ui.activity.LoginActivity;
import net.nordalor.karaoke.ui.activity.SearchSongActivity;
import net.nordalor.karaoke.ui.activity.SongPlayActivity;
import net.nordalor.karaoke.ui.activity.TicketActivity;
import net.nordalor.karaoke.ui.fragment.SongListFragment;
import net.nordalor.karaoke.ui.view.CustomDialogLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The "Free" choice of the player's join dialog (no login) and of the list's no-ticket dialog
 * (expired ticket) runs a rewarded ad (the ad stand-in) and grants the plays its reward gives; the other
 * choice of each dialog leads to login or to the ticket shop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SongPlayTest.ShadowPhoneAudio.class)
public class AdsTest {

    AppRunner mRunner;

    @BeforeClass
    public static void StartHosts() throws Exception {
        SongPlayTest.StartHosts();
    }

    @Before
    public void SetUp() throws Exception {
        mRunner = new AppRunner();
        SongPlayTest.Device();
    }

    @After
    public void TearDown() throws Exception {
        SongPlayTest.Close(mRunner);
        System.clearProperty("karaoke.ads.reward");
    }

    /** The player's own dialog (join or buy ticket), once its ad has loaded and the dialog has faded in. */
    static View DialogWithAd(SongPlayActivity player, int message) throws Exception {
        View dialog = player.findViewById(R.id.layout_custom_dialog);
        View free = dialog.findViewById(R.id.btn_custom_dialog_negative);
        Until("dialog", () -> dialog.getVisibility() == View.VISIBLE, Duration.ofSeconds(20));
        assertEquals(player.getString(message), ((TextView) dialog.findViewById(R.id.text_custom_dialog_message)).getText().toString());
        Until("ad loaded", free::isShown, Duration.ofSeconds(5));
        Until("faded in", () -> ((CustomDialogLayout) dialog).GetViewStatus() == 0, Duration.ofSeconds(2));
        return dialog;
    }

    /** The list's no-ticket dialog of a member whose ticket has expired. */
    static Dialog NoTicketDialog(SongListFragment list) throws Exception {
        TapPlay(list);
        Until("no-ticket dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), Duration.ofSeconds(10));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.dialog_msg_not_exist_ticket), Message(dialog));
        return dialog;
    }

    /** Without login a song other than a trial song asks to join; "Free" watches an ad and sings the song in full. */
    @Test
    public void freeChoiceOfTheJoinDialogPlaysTheSongForAnAd() throws Exception {
        System.setProperty("karaoke.ads.reward", "2");
        TapPlay(Search(mRunner, "Morning"));
        SongPlayActivity player = Player(mRunner);
        View dialog = DialogWithAd(player, R.string.dialog_msg_need_join);
        assertFalse(Engine(player).IsPreparingSong() || Engine(player).IsPlayingSong());

        dialog.findViewById(R.id.btn_custom_dialog_negative).performClick();
        Started(player);
        assertEquals(-1, Engine(player).GetPlayLimitTime());
        assertEquals("two plays earned, one used", 1, GlobalDefine.GetAdsPlayCount());
    }

    /** A member whose ticket has expired gets the no-ticket dialog from the list; "Free" watches an ad and sings. */
    @Test
    public void freeChoiceOfTheNoTicketDialogPlaysTheSongForAnAd() throws Exception {
        SongPlayTest.Login(SongPlayTest.EXPIRED, SongPlayTest.EXPIRED_PW);
        Dialog dialog = NoTicketDialog(Search(mRunner, "Paper"));
        View free = dialog.findViewById(R.id.dialog_negative);
        Until("ad loaded", free::isShown, Duration.ofSeconds(5));

        free.performClick();
        SongPlayActivity player = Player(mRunner);
        Started(player);
        assertEquals(-1, Engine(player).GetPlayLimitTime());
        assertEquals(0, GlobalDefine.GetAdsPlayCount());
    }

    /** The no-ticket dialog's other choice opens the ticket shop on its purchase page. */
    @Test
    public void buyChoiceOfTheNoTicketDialogOpensTheTicketShop() throws Exception {
        SongPlayTest.Login(SongPlayTest.EXPIRED, SongPlayTest.EXPIRED_PW);
        NoTicketDialog(Search(mRunner, "Paper")).findViewById(R.id.dialog_positive).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TicketActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(GlobalDefine.INTENT_EXTRA_BUY_TICKET, false));
    }

    /** The join dialog's other choice closes the player, and the list opens the login screen. */
    @Test
    public void joinChoiceOfTheJoinDialogLeadsToLogin() throws Exception {
        TapPlay(Search(mRunner, "Morning"));
        SongPlayActivity player = Player(mRunner);
        DialogWithAd(player, R.string.dialog_msg_need_join).findViewById(R.id.btn_custom_dialog_positive).performClick();
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());

        SearchSongActivity search = (SearchSongActivity) mRunner.mScreens.get(0);
        shadowOf(search).receiveResult(player.getIntent(), Activity.RESULT_OK, shadowOf(player).getResultIntent());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
