/*
 * Runs battle mode end to end under Robolectric: each test opens the game hub, taps the first
 * battle song and follows the app through matching, the battle screen or the lack dialog, then
 * checks rubies, coins and the result panel. ShortSong builds a tiny encrypted song file and
 * registers media tracks and pass-through decoders so the battle screen can play it.
 * SingIntoTheMicrophone writes an in-tune recording and hands its path over in a system property.
 * Peer plays a second phone on the game server's websocket and answers the app's messages. A Peer
 * is kept in mPeer so Close can shut its socket, and Close also clears the microphone property so
 * no later test inherits a singer.
 */
package net.nordalor.karaoke.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.MediaFormat;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ui.activity.BattleSongPlayActivity;
import net.nordalor.karaoke.ui.activity.GameActivity;
import net.nordalor.karaoke.ui.dialog.BattleDialog;
import net.nordalor.karaoke.ui.dialog.LackDialog;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** A battle from the hub's battle list, against another player through the game server or the AI. */
@RunWith(RobolectricTestRunner.class)
public class BattleTest {
    /**
     * The user id the device is logged in as; the matching dialog shows it as the player's own id
     * and the result panel as a nickname.
     */
    private static final String ME = "0811111111";
    /** Syllable times of the short song (ticks at 120 BPM, 480 a beat); every note is an A4 (MIDI 69). */
    private static final int[] TICKS = {576, 720, 864, 1152, 1296, 1440, 1728, 1872};
    private static final int NOTE = 69;

    /**
     * The rival of the current test, or null when the test makes none; Close shuts it after each
     * test.
     */
    private Peer mPeer;

    /**
     * Starts the local hosts once for the class, before any test runs.
     */
    @BeforeClass
    public static void Hosts() throws Exception {
        AppRunner.StartHosts();
    }

    /**
     * Runs after every test, passed or failed: it drops the microphone recording so the next test
     * sings silence unless it sets one, and waits until the rival's socket has closed.
     */
    @After
    public void Close() throws Exception {
        System.clearProperty("karaoke.mic.pcm");
        if (mPeer != null) mPeer.closeBlocking();
    }

    /**
     * A short song (two seconds of lyrics) under the number of a game-list song, as the favourites folder
     * holds it once downloaded, and the media the player's decoders open for it.
     */
    static void ShortSong(Context context, int number) throws Exception {
        // 480 ticks a beat; the sequence has no tempo event, so the MIDI default of 120 BPM holds
        // and a beat lasts 0.5 s.
        Sequence sequence = new Sequence(Sequence.PPQ, 480);
        Track track = sequence.createTrack();
        // One syllable per entry of TICKS: tick 576 is 576 / 480 = 1.2 beats = 0.6 s in, and the
        // last, 1872, is 3.9 beats = 1.95 s, inside the two seconds of lyrics.
        for (int tick : TICKS) {
            // Meta type 0x05 is the standard MIDI lyric event, here carrying a one-byte syllable.
            track.add(new MidiEvent(new MetaMessage(0x05, new byte[] {'x'}, 1), tick));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, NOTE, 100), tick));
            // Each note lasts 96 ticks, a fifth of a beat or 0.1 s.
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, NOTE, 0), tick + 96));
        }
        // A fresh temporary directory holds the MIDI and lyrics parts and receives the combined
        // output under out.
        File dir = Files.createTempDirectory("song").toFile();
        File midi = new File(dir, number + ".mid"), lyrics = new File(dir, "lyrics.txt");
        // Written as a type 0 MIDI file with its single track.
        MidiSystem.write(sequence, 0, midi);
        // the plain (0x01) container copies whole 1024-byte blocks: pad both parts to one block
        Files.write(midi.toPath(), Arrays.copyOf(Files.readAllBytes(midi.toPath()), 1024));
        // Plain ASCII text, so its length in chars equals its length in UTF-8 bytes, which the
        // fill below relies on.
        String text = "<TITLE>Short</TITLE>\n<CLASS>\n[1]Hel_lo world\nsing a_long[/1]\n\n[0]la la\n</LYRIC MAIN>\n";
        byte[] bytes = Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), 1024);
        // copyOf pads with zero bytes; the fill turns that padding into newlines, so it reads as
        // blank lines rather than NUL characters.
        Arrays.fill(bytes, text.length(), bytes.length, (byte) '\n');
        Files.write(lyrics.toPath(), bytes);
        // Combines the MIDI and the lyrics into a version 01 song named after the number with .tbo
        // under dir/out; no MP3 is written, only the path none.mp3 is passed. The assertion stops
        // the test if combining fails.
        assertTrue(KaraokeDefine.CombineEncryptionFile(context, new byte[] {KaraokeDefine.SONG_FILE_VERSION_01},
                dir + "/none.mp3", midi.getPath(), lyrics.getPath(), dir + "/out"));
        // The favourites folder path for this number; its parent folder is created first, since a
        // fresh device may lack it.
        File song = new File(GlobalDefine.GenerateSongFilePath(GlobalDefine.GetSongDirectory(context), number));
        song.getParentFile().mkdirs();
        // REPLACE_EXISTING lets a later call with the same number overwrite the earlier file.
        Files.move(new File(dir, "out/" + number + ".tbo").toPath(), song.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // the result panel's sounds (raw resources) play through MediaPlayer
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Registers, for the two media files the player opens from the internal song temp
        // directory, a track at that path and a decoder for its MIME type.
        for (String[] media : new String[][] {{KaraokeDefine.MIDI_FILE_NAME, "audio/midi"}, {KaraokeDefine.VOCAL_FILE_NAME, "audio/mpeg"}}) {
            MediaFormat format = MediaFormat.createAudioFormat(media[1], 44100, 2);
            // KEY_DURATION is in microseconds: 3 s, longer than the 1.95 s the notes span.
            format.setLong(MediaFormat.KEY_DURATION, 3_000_000L);
            // The sample data is 3 s of 16-bit stereo at 44100 Hz: 3 × 44100 × 2 channels × 2
            // bytes = 529200 bytes.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(KaraokeDefine.GetInternalSongTempDirectory(context) + "/" + media[0]),
                    format, new byte[3 * 44100 * 4]);
            // Input and output buffers of 4096 bytes; the codec copies each input buffer to its
            // output unchanged.
            ShadowMediaCodec.addDecoder(media[1], new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        }
    }

    /** A singer holding an A4 (440 Hz) into the microphone for ten seconds. */
    static void SingIntoTheMicrophone() throws Exception {
        // Ten seconds of 16-bit mono samples at 44100 Hz, stored little-endian: 10 × 44100 × 2 =
        // 882000 bytes.
        ByteBuffer pcm = ByteBuffer.allocate(10 * 44100 * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Sample i is 8000 · sin(2π · 440 · i / 44100), a 440 Hz sine at about a quarter of full
        // 16-bit scale (8000 of 32767); the loop ends when the buffer is full.
        for (int i = 0; pcm.hasRemaining(); i++) pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100)));
        File file = File.createTempFile("mic", ".pcm");
        Files.write(file.toPath(), pcm.array());
        // The file is handed over by its path in this property, which Close clears after the test.
        System.setProperty("karaoke.mic.pcm", file.getPath());
    }

    /** A second player on another phone: a websocket client speaking the game server's JSON. */
    static class Peer extends WebSocketClient {
        /**
         * Every message from the server, in arrival order; it is written on the socket's thread
         * and read on the test thread, and the copy-on-write list lets Received iterate a snapshot
         * without concurrent-modification errors.
         */
        final List<JSONObject> mReceived = new CopyOnWriteArrayList<>();
        /**
         * Sent in both join and start; the device id is the user id with a peer- prefix.
         */
        final String mDeviceId, mUserId;
        /**
         * Set from the connection message on the socket's thread and null until then; volatile so
         * a read on another thread sees the write.
         */
        volatile String mEnemyDeviceId;

        /** Connects and asks for a battle on the song. */
        Peer(String userId, int songNum) throws Exception {
            // The server address comes from the karaoke.game.url system property.
            super(new URI(System.getProperty("karaoke.game.url")));
            mDeviceId = "peer-" + userId;
            mUserId = userId;
            // Fails the test unless the handshake completes within 5 s; join goes out only after
            // that, since send needs an open socket.
            assertTrue(connectBlocking(5, TimeUnit.SECONDS));
            // join asks for a partner on songNum, at level 3.
            send(new JSONObject().put("type", "join").put("device_id", mDeviceId).put("userId", mUserId).put("level", 3).put("songNum", songNum).toString());
        }

        void SendData(JSONObject data) throws Exception {
            // Wraps data in a data message addressed to the paired device, so it is meaningful
            // only once mEnemyDeviceId has been set.
            send(new JSONObject().put("type", "data").put("enemy_device_id", mEnemyDeviceId).put("data", data).toString());
        }

        /**
         * Messages of the given type, narrowed to data.state equal to state when state is 0 or
         * more; a negative state skips reading data, so it also suits types such as connection and
         * disconnection. getJSONObject throws if a matched message has no data.
         */
        List<JSONObject> Received(String type, int state) throws Exception {
            List<JSONObject> found = new CopyOnWriteArrayList<>();
            for (JSONObject json : mReceived) {
                if (json.getString("type").equals(type) && (state < 0 || json.getJSONObject("data").getInt("state") == state)) found.add(json);
            }
            return found;
        }

        @Override
        public void onMessage(String message) {
            try {
                JSONObject json = new JSONObject(message);
                // Recorded before it is handled, so Received also finds the messages that trigger
                // replies.
                mReceived.add(json);
                String type = json.getString("type");
                if (type.equals("connection")) {
                    // the app asked for the same song: confirm the pair
                    mEnemyDeviceId = json.getString("enemy_device_id");
                    // start echoes both device ids and the level sent in join.
                    send(new JSONObject().put("type", "start").put("enemy_device_id", mEnemyDeviceId).put("device_id", mDeviceId)
                            .put("userId", mUserId).put("level", 3).toString());
                } else if (type.equals("data") && json.getJSONObject("data").getInt("state") == 0 && json.getJSONObject("data").getInt("value") == 1) {
                    // the app's song is prepared: start, then sing every note "great"
                    SendData(new JSONObject().put("state", 0).put("value", 2));
                    // One state-1 message per note of TICKS: note_num 0 to 7, each scored 3 with a
                    // running score of 75.0 and a combo that grows to 8; 3 of a possible 4 per
                    // note is the 75 the rival finishes with.
                    for (int i = 0; i < TICKS.length; i++) {
                        SendData(new JSONObject().put("state", 1).put("note_num", i).put("note_score", 3).put("score", "75.0").put("combo", i + 1));
                    }
                }
            } catch (Exception e) {
                // onMessage cannot throw checked exceptions, so a JSON error is rethrown unchecked
                // on the socket's thread.
                throw new IllegalStateException(e);
            }
        }

        /**
         * Nothing to do on open: the constructor waits with connectBlocking and sends join itself.
         */
        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        /**
         * Errors are not recorded; a test sees them only as messages that never arrive.
         */
        @Override
        public void onError(Exception ex) {
        }
    }

    /** Taps the first song of the hub's battle list. */
    static void TapBattleSong(GameActivity game) {
        // Child 0 is the first row the list has laid out.
        GameHubTest.List(game, 8).getChildAt(0).performClick();
    }

    /**
     * Runs the app up to 30 s until the battle screen is up, then up to 20 s more until its score
     * panel is visible; fails with the screens seen so far if no battle screen came.
     */
    static BattleSongPlayActivity UntilResult(AppRunner runner) throws Exception {
        BattleSongPlayActivity battle = runner.RunUntil(BattleSongPlayActivity.class, Duration.ofSeconds(30));
        assertNotNull("no battle; screens: " + runner.mScreens, battle);
        // Looked up once before waiting, so the condition only reads its visibility.
        View result = battle.findViewById(R.id.layout_activity_song_play_battle_score);
        GameHubTest.Until("battle result", () -> result.getVisibility() == View.VISIBLE, Duration.ofSeconds(20));
        return battle;
    }

    /**
     * No peer waits on song 10001 and the singer is in tune, so the app is expected to fall back
     * to an AI rival after its matching wait.
     */
    @Test
    public void aiOpponentSingsWhenNobodyPairs() throws Exception {
        AppRunner runner = new AppRunner();
        GameActivity game = GameHubTest.OpenGame(runner);
        Context app = game.getApplicationContext();
        // Placed before the tap so the battle screen finds the song downloaded.
        ShortSong(app, 10001);
        SingIntoTheMicrophone();
        TapBattleSong(game);
        BattleDialog matching = GameHubTest.Shown(BattleDialog.class);
        assertEquals(ME, GameHubTest.Text(matching, R.id.dialog_battle_id_my));

        // nobody else asks for the song: after the wait an AI opponent with its note list plays
        BattleSongPlayActivity battle = UntilResult(runner);
        // The AI's name on the battle screen is also part of its note file's name on the server.
        String ai = GameHubTest.Text(battle, R.id.text_activity_song_play_note_profile_texture_enemy);
        JsonObject notes;
        // Fetches ktv/note_10001_<name>.json from the server at karaoke.server.url, the note list
        // the AI sang.
        try (InputStreamReader in = new InputStreamReader(new URL(System.getProperty("karaoke.server.url") + "ktv/note_10001_" + ai + ".json").openStream())) {
            notes = JsonParser.parseReader(in).getAsJsonObject();
        }
        int aiSum = 0;
        // Sums noteScore over the first TICKS.length entries of the file's data array, one per
        // note of the short song.
        for (int i = 0; i < TICKS.length; i++) aiSum += notes.getAsJsonArray("data").get(i).getAsJsonObject().get("noteScore").getAsInt();

        // sung in tune, every note is perfect: 100 against the AI's share of its note scores
        assertEquals(4, GlobalDefine.GetRubyCnt(app));
        assertEquals(ME, GameHubTest.Text(battle, R.id.tv_layout_battle_score_profile_nickname_winner));
        assertEquals("100", GameHubTest.Text(battle, R.id.tv_layout_battle_score_result_value_winner));
        assertEquals(ai, GameHubTest.Text(battle, R.id.tv_layout_battle_score_profile_nickname_loser));
        // The loser's score is the AI's sum as a percentage of 4 points a note: with all eight
        // notes at 3, 24 × 100 / 32 = 75.
        assertEquals(String.valueOf(Math.round(aiSum * 100f / (TICKS.length * 4))), GameHubTest.Text(battle, R.id.tv_layout_battle_score_result_value_loser));
        // The coin balance is expected 500 over 1000000 after this win, against 100 over after the
        // loss in the match test.
        assertEquals(1000000 + 500, GlobalDefine.GetKcoinCnt(app));
        battle.findViewById(R.id.btn_layout_battle_score_cancel).performClick();
        // Cancel on the result panel finishes the battle screen.
        assertTrue(battle.isFinishing());
    }

    /**
     * The peer joins song 10001 before the tap, so the app's request pairs with it; the app has no
     * microphone file, since Close cleared the property.
     */
    @Test
    public void matchAgainstAnotherPlayerThroughTheGameServer() throws Exception {
        AppRunner runner = new AppRunner();
        GameActivity game = GameHubTest.OpenGame(runner);
        Context app = game.getApplicationContext();
        ShortSong(app, 10001);
        mPeer = new Peer("Rival", 10001);
        TapBattleSong(game);

        // the app sings silence: each note is a miss; the rival's notes come over the socket
        BattleSongPlayActivity battle = UntilResult(runner);
        assertEquals("Rival", GameHubTest.Text(battle, R.id.text_activity_song_play_note_profile_texture_enemy));
        // The rival's running score shows with two decimals: the peer's last 75.0 becomes 75.00.
        assertEquals("75.00", GameHubTest.Text(battle, R.id.activity_battle_song_play_scoring_text_texture_enemy));
        assertEquals("Rival", GameHubTest.Text(battle, R.id.tv_layout_battle_score_profile_nickname_winner));
        // The result panel shows whole points: 75.
        assertEquals("75", GameHubTest.Text(battle, R.id.tv_layout_battle_score_result_value_winner));
        assertEquals(ME, GameHubTest.Text(battle, R.id.tv_layout_battle_score_profile_nickname_loser));
        assertEquals("0", GameHubTest.Text(battle, R.id.tv_layout_battle_score_result_value_loser));
        assertEquals(4, GlobalDefine.GetRubyCnt(app));
        assertEquals(1000000 + 100, GlobalDefine.GetKcoinCnt(app));
        // The app's own note messages as the peer received them: one per note, the last numbered
        // 7.
        List<JSONObject> notes = mPeer.Received("data", 1);
        assertEquals(TICKS.length, notes.size());
        assertEquals(TICKS.length - 1, notes.get(TICKS.length - 1).getJSONObject("data").getInt("note_num"));

        // closing the result leaves the battle: the rival is told
        battle.findViewById(R.id.btn_layout_battle_score_cancel).performClick();
        assertTrue(battle.isFinishing());
        // Polls up to 5 s for a disconnection message at the peer; Received's checked exception is
        // rethrown unchecked because the condition cannot throw.
        GameHubTest.Until("rival told", () -> {
            try {
                return !mPeer.Received("disconnection", -1).isEmpty();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, Duration.ofSeconds(5));
    }

    /**
     * No song is placed and no peer waits; the matching is cancelled after a second.
     */
    @Test
    public void cancelWhileMatchingSpendsNothingAndLeavesTheQueue() throws Exception {
        AppRunner runner = new AppRunner();
        GameActivity game = GameHubTest.OpenGame(runner);
        Context app = game.getApplicationContext();
        TapBattleSong(game);
        // Gives the matching dialog a second to show before its cancel button is tapped.
        GameHubTest.Idle(1000);
        GameHubTest.Shown(BattleDialog.class).findViewById(R.id.img_dialog_battle_cancel).performClick();
        assertEquals("Canceled", ShadowToast.getTextOfLatestToast());

        // a player asking for the song now waits: the app is no longer in the queue
        mPeer = new Peer("Late", 10001);
        // Up to 5 s for the server's first reply to the late peer's join.
        GameHubTest.Until("peer answered", () -> !mPeer.mReceived.isEmpty(), Duration.ofSeconds(5));
        assertEquals("wait", mPeer.mReceived.get(0).getString("type"));
        // and no AI battle follows the cancelled wait
        assertNull(runner.RunUntil(BattleSongPlayActivity.class, Duration.ofSeconds(12)));
        // Five rubies: the cancelled wait spent none.
        assertEquals(5, GlobalDefine.GetRubyCnt(app));
    }

    /**
     * With no rubies the tap must not join the server; the ad's reward lets the battle run without
     * spending a ruby.
     */
    @Test
    public void withoutRubiesAWatchedAdPaysForTheBattle() throws Exception {
        AppRunner runner = new AppRunner();
        GameActivity game = GameHubTest.OpenGame(runner);
        Context app = game.getApplicationContext();
        ShortSong(app, 10001);
        // Zero rubies before the tap, with a peer already waiting, so any join would pair at once
        // and show up at the peer as a connection message.
        GlobalDefine.SetRubyCnt(app, 0);
        mPeer = new Peer("Rival", 10001);
        TapBattleSong(game);

        // no ruby: the lack dialog, no matching; its ad button shows once the ad has loaded
        LackDialog lack = GameHubTest.Shown(LackDialog.class);
        assertEquals(game.getString(R.string.lack_dialog_title_ruby), GameHubTest.Text(lack, R.id.tv_dialog_lack_item_title));
        // The view with id iv_dialog_lack_cancel is the ad button here; it stays hidden until the
        // ad has loaded.
        View watchAd = lack.findViewById(R.id.iv_dialog_lack_cancel);
        GameHubTest.Until("ad loaded", () -> watchAd.getVisibility() == View.VISIBLE, Duration.ofSeconds(5));
        // No connection message reached the peer, so the app never joined.
        assertTrue(mPeer.Received("connection", -1).isEmpty());

        // the ad's reward is one play: the battle runs and uses it; the rubies stay at 0
        watchAd.performClick();
        BattleSongPlayActivity battle = runner.RunUntil(BattleSongPlayActivity.class, Duration.ofSeconds(20));
        assertNotNull("no battle; screens: " + runner.mScreens, battle);
        // The rewarded play count drops to 0 once the battle uses it; checked for up to 10 s.
        GameHubTest.Until("play used", () -> GlobalDefine.GetAdsPlayCount() == 0, Duration.ofSeconds(10));
        assertFalse(GlobalDefine.isAvailableAdsPlay());
        assertEquals(0, GlobalDefine.GetRubyCnt(app));
    }
}
