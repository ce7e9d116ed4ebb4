/*
 * Plays one single game from the hub. OpenGame gives a logged-in hub, BattleTest.ShortSong and
 * SingIntoTheMicrophone prepare song 10002 and the microphone input, and the second row of the
 * single list (type 9) is clicked. The test then waits up to 20 seconds for the battle score
 * layout and checks the single result, the ruby spent and the coins earned. The karaoke.mic.pcm
 * system property is cleared after each test.
 */
package net.nordalor.karaoke.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;

import java.time.Duration;

import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ui.activity.GameActivity;
import net.nordalor.karaoke.ui.activity.SongPlayActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A single game from the hub's single list, sung in the player in battle mode (game mode 1). */
@RunWith(RobolectricTestRunner.class)
public class GameSingleTest {
    @BeforeClass
    public static void Hosts() throws Exception {
        AppRunner.StartHosts();
    }

    @After
    public void Close() {
        // System properties last for the whole JVM, so clearing this keeps its value from reaching
        // later tests.
        System.clearProperty("karaoke.mic.pcm");
    }

    @Test
    public void singleGameScoresTheSongForARuby() throws Exception {
        AppRunner runner = new AppRunner();
        GameActivity game = GameHubTest.OpenGame(runner);
        Context app = game.getApplicationContext();
        BattleTest.ShortSong(app, 10002);
        BattleTest.SingIntoTheMicrophone();
        game.findViewById(R.id.layout_activity_game_tab_single).performClick();
        GameHubTest.List(game, 9).getChildAt(1).performClick();

        // no opponent and no matching: the player starts at once, in game mode 1
        SongPlayActivity player = runner.RunUntil(SongPlayActivity.class, Duration.ofSeconds(10));
        // The failure message lists the screens the runner saw, which shows where the flow went
        // instead.
        assertNotNull("no player; screens: " + runner.mScreens, player);
        assertEquals(1, GlobalDefine.GetCurrentGameMode());
        View result = player.findViewById(R.id.layout_activity_song_play_battle_score);
        GameHubTest.Until("single result", () -> result.getVisibility() == View.VISIBLE, Duration.ofSeconds(20));
        assertEquals(View.VISIBLE, player.findViewById(R.id.layout_battle_result_single).getVisibility());
        assertEquals("0811111111", GameHubTest.Text(player, R.id.tv_layout_battle_score_profile_single));
        assertEquals("100", GameHubTest.Text(player, R.id.tv_layout_battle_score_result_value_single));
        // The seeded 5 rubies drop to 4, so the game costs one ruby. The score of 100 pays 100
        // coins on top of the seeded 1,000,000.
        assertEquals(4, GlobalDefine.GetRubyCnt(app));
        assertEquals(1000000 + 100, GlobalDefine.GetKcoinCnt(app));
    }
}
