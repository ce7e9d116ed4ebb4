package net.nordalor.karaoke.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.song.SongPlayer;
import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ShadowAudioOutput;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.SearchSongActivity;
import net.nordalor.karaoke.ui.activity.SongPlayActivity;
import net.nordalor.karaoke.ui.fragment.SongListFragment;
import net.nordalor.karaoke.util.EchoAudio;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Playing a song with scoring, and voice recording while singing, from a row of the song list
 * through the list's checks and the player's to the score. The device: a wired headset
 * (AudioManager's plug state, which the app reads through the hidden AudioSystem), a speaker that plays in
 * real time, the microphone stand-in (karaoke.mic.pcm) and Robolectric's media players and codecs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SongPlayTest.ShadowPhoneAudio.class)
public class SongPlayTest {

    /** The phone's wired headset as the hidden AudioSystem reports it: plugged as AudioManager holds it. */
    @Implements(AudioSystem.class)
    public static class ShadowPhoneAudio extends ShadowAudioOutput {
        @Implementation
        protected static int getDeviceConnectionState(int device, String address) {
            AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
            return device == AudioSystem.DEVICE_OUT_WIRED_HEADSET && audio.isWiredHeadsetOn() ? 1 : 0;
        }
    }

    static final String VALID = "0811111111", VALID_PW = "ticket1234", EXPIRED = "0822222222", EXPIRED_PW = "expired1234";

    AppRunner mRunner;

    @BeforeClass
    public static void StartHosts() throws Exception {
        AppRunner.StartHosts();
        System.setProperty("karaoke.youtube.url", Server() + "ktv/YouTube/");
    }

    @Before
    public void SetUp() throws Exception {
        mRunner = new AppRunner();
        Device();
    }

    @After
    public void TearDown() throws Exception {
        Close(mRunner);
        System.clearProperty("karaoke.mic.pcm");
        FreeSession();
    }

    static String Server() {
        return System.getProperty("karaoke.server.url");
    }

    static void Until(String what, BooleanSupplier done, Duration timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout.toMillis();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting: " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * The phone after the app's start (IntroActivity): its ANDROID_ID and device id, the push token, the
     * song DB downloaded and installed, nobody logged in, empty play list; its speaker, headset (plugged)
     * and media decoders.
     */
    static Application Device() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppRunner.PrepareDevice();
        // as in a new process, the app reads its settings (karaoke.server.url) afresh, whatever ran before in this JVM
        ReflectionHelpers.setStaticField(GlobalDefine.class, "sApplicationFeatures", null);
        GlobalDefine.InitializeFeatures(app);
        RetrofitClient.ClearClient();
        KaraokeDefine.GenerateDeviceUUID(app);
        GlobalDefine.MESSAGE_TOKEN = FirebaseMessaging.getInstance().getToken().getResult();
        KaraokeSongDBHelper.CloseInstance();
        try (InputStream in = new URL(Server() + "ktv/SongDB/karaoke_v2_240601.db").openStream()) {
            Files.copy(in, new File(GlobalDefine.GetDatabaseDirectory(app), KaraokeSongDBHelper.DATABASE_NAME).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        KaraokeSongDBHelper songs = KaraokeSongDBHelper.getInstance(app);
        songs.CreateFavoriteSongTable(songs.getWritableDatabase());
        GlobalDefine.SetLogout(app);
        GlobalDefine.ClearSavedLoginData(app);
        GlobalDefine.InitializeContentStateDefine();
        GlobalDefine.ClearPlayList();
        GlobalDefine.ClearBanSongTable();
        GlobalDefine.SetAdsPlayCount(0);
        SetHeadset(true);
        SongLength(61);
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // a speaker plays what it is given in real time: a write returns once the sound has gone out
        ShadowAudioTrack.addAudioDataListener((track, data, audioFormat) -> {
            long bytesPerSecond = (long) audioFormat.getSampleRate() * audioFormat.getChannelCount() * 2;
            try {
                Thread.sleep(data.length * 1000L / bytesPerSecond);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return app;
    }

    /** The song's music lasts the given seconds: its MIDI and its vocal track (16-bit PCM as decoded). */
    static void SongLength(int seconds) {
        // MIDI and the trial video through MediaPlayer, score sounds and clips of two seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.toString().endsWith(KaraokeDefine.MIDI_FILE_NAME) ? seconds * 1000 : source.toString().endsWith(".mp4") ? 5_000 : 2_000, 0));
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, seconds * 1_000_000L);
        ShadowMediaExtractor.reset();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(KaraokeDefine.GetInternalSongTempDirectory(RuntimeEnvironment.getApplication())
                + "/" + KaraokeDefine.VOCAL_FILE_NAME), format, new byte[seconds * 44100 * 4]);
    }

    static void SetHeadset(boolean plugged) {
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(plugged);
    }

    /** Logs in with the server's answer as LoginActivity.ResponseLogin does. */
    static void Login(String id, String password) throws Exception {
        OttConnectTest.Login(RuntimeEnvironment.getApplication(), id, password);
    }

    /** A query on the server outside the app (session state, play counts). */
    static JsonObject Ask(String path) throws Exception {
        try (InputStreamReader in = new InputStreamReader(new URL(Server() + path).openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    static JsonObject Session(String id, String password) throws Exception {
        return Ask("smartktvthai/api/getConnection?account_type=ezok&song=10001&id=" + id + "&pw=" + password).getAsJsonObject("content");
    }

    /** Ends the play session of the ticket account, whichever phone holds it (the server is shared by all tests). */
    static void FreeSession() throws Exception {
        JsonObject session = Session(VALID, VALID_PW);
        if (session.get("device_connection").getAsString().equals("y")) {
            Ask("smartktvthai/api/changeConnection?account_type=ezok&type=delete&id=" + VALID + "&pw=" + VALID_PW + "&device_uuid="
                    + session.get("device_uuid").getAsString());
        }
    }

    static int Plays(int song) throws Exception {
        return Ask("stub/plays?song=" + song).get("plays").getAsInt();
    }

    /** Home ▸ Search: types the keyword and opens the first row found. */
    static SongListFragment Search(AppRunner runner, String keyword) throws Exception {
        SearchSongActivity search = runner.Start(new Intent(RuntimeEnvironment.getApplication(), SearchSongActivity.class));
        SongListFragment list = null;
        for (Fragment fragment : search.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SongListFragment) list = (SongListFragment) fragment;
        }
        search.onQueryTextChange(keyword);
        ExpandableListView songs = list.getView().findViewById(R.id.listview_fragment_song_list);
        Until("songs listed", () -> songs.getChildCount() > 0 && songs.getChildAt(0).findViewById(R.id.text_song_list_item_title) != null, Duration.ofSeconds(10));
        songs.performItemClick(songs.getChildAt(0), 0, songs.getItemIdAtPosition(0));
        Until("row opened", () -> Play(songs) != null, Duration.ofSeconds(5));
        return list;
    }

    static View Play(ExpandableListView songs) {
        View play = songs.findViewById(R.id.layout_song_list_item_play);
        return play != null && play.isShown() ? play : null;
    }

    /** Taps Play in the opened row. */
    static void TapPlay(SongListFragment list) {
        Play((ExpandableListView) list.getView().findViewById(R.id.listview_fragment_song_list)).performClick();
    }

    static SongPlayActivity Player(AppRunner runner) throws Exception {
        SongPlayActivity player = runner.RunUntil(SongPlayActivity.class, Duration.ofSeconds(10));
        assertNotNull("player not started; screens " + runner.mScreens, player);
        return player;
    }

    /** The player's song has started: lyrics run and the judge listens (the song title shows until then). */
    static void Started(SongPlayActivity player) throws Exception {
        View info = player.findViewById(R.id.layout_activity_song_play_songinfo);
        Until("song prepared", () -> info.getVisibility() == View.VISIBLE, Duration.ofSeconds(20));
        Until("song started", () -> Engine(player).IsPlayingSong() && info.getVisibility() == View.GONE, Duration.ofSeconds(20));
    }

    /** The player, with the singer at the microphone once the song is prepared (split), until the song starts. */
    static SongPlayActivity SingingPlayer(AppRunner runner) throws Exception {
        SongPlayActivity player = Player(runner);
        View info = player.findViewById(R.id.layout_activity_song_play_songinfo);
        Until("song prepared", () -> info.getVisibility() == View.VISIBLE, Duration.ofSeconds(20));
        Singer(player);
        Started(player);
        return player;
    }

    /** The song runs to its score, which the singer's melody earns. */
    static void Scored(SongPlayActivity player) throws Exception {
        View score = player.findViewById(R.id.layout_activity_song_play_score);
        Until("score shown", () -> score.getVisibility() == View.VISIBLE, Duration.ofSeconds(90));
        assertTrue("score " + EchoAudio.getInstance().getKaraokeScore(), EchoAudio.getInstance().getKaraokeScore() >= 60);
    }

    static SongPlayer Engine(SongPlayActivity player) {
        return ReflectionHelpers.getField(player, "mSongPlayer");
    }

    static String Message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }

    /**
     * The singer: sings the melody of the song the player has split (its MIDI notes, on the MIDI clock)
     * into the microphone stand-in, as a sine tone on each note.
     */
    static void Singer(Context context) throws Exception {
        Sequence sequence = MidiSystem.getSequence(new File(KaraokeDefine.GetInternalSongTempDirectory(context), KaraokeDefine.MIDI_FILE_NAME));
        double microsPerTick = 500000.0 / sequence.getResolution();
        for (Track track : sequence.getTracks()) {
            for (int i = 0; i < track.size(); i++) {
                if (track.get(i).getMessage() instanceof MetaMessage && ((MetaMessage) track.get(i).getMessage()).getType() == 0x51) {
                    byte[] tempo = ((MetaMessage) track.get(i).getMessage()).getData();
                    microsPerTick = ((tempo[0] & 0xFF) << 16 | (tempo[1] & 0xFF) << 8 | tempo[2] & 0xFF) / (double) sequence.getResolution();
                }
            }
        }
        int rate = 44100;
        ByteBuffer pcm = ByteBuffer.allocate((int) (2 * rate * (sequence.getTickLength() * microsPerTick / 1e6 + 1))).order(ByteOrder.LITTLE_ENDIAN);
        for (Track track : sequence.getTracks()) {
            long[] on = new long[128];
            for (int i = 0; i < track.size(); i++) {
                MidiEvent event = track.get(i);
                if (!(event.getMessage() instanceof ShortMessage)) continue;
                ShortMessage message = (ShortMessage) event.getMessage();
                if (message.getCommand() == ShortMessage.NOTE_ON && message.getData2() > 0) {
                    on[message.getData1()] = event.getTick();
                } else if (message.getCommand() == ShortMessage.NOTE_OFF || message.getCommand() == ShortMessage.NOTE_ON) {
                    int key = message.getData1();
                    double hz = 440 * Math.pow(2, (key - 69) / 12.0);
                    int from = (int) (on[key] * microsPerTick * rate / 1e6), to = (int) (event.getTick() * microsPerTick * rate / 1e6);
                    for (int s = from; s < to && 2 * s < pcm.capacity(); s++) pcm.putShort(2 * s, (short) (8000 * Math.sin(2 * Math.PI * hz * (s - from) / rate)));
                }
            }
        }
        File mic = File.createTempFile("singer", ".pcm");
        Files.write(mic.toPath(), pcm.array());
        System.setProperty("karaoke.mic.pcm", mic.getPath());
    }

    /** Ends the screens as the system would when the test is over (their players, threads and sessions). */
    @SuppressWarnings("unchecked")
    static void Close(AppRunner runner) {
        List<ActivityController<? extends Activity>> controllers = ReflectionHelpers.getField(runner, "mControllers");
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished
            }
        }
        if (EchoAudio.getInstance() != null) EchoAudio.getInstance().DestroyEchoAudio(true);
    }

    static int FilledKeyCircles(SongPlayActivity player) {
        int filled = 0;
        for (int i = 0; ; i++) {
            ImageView circle = player.findViewById(player.getResources().getIdentifier("image_activity_song_play_current_key_circle_" + i, "id", player.getPackageName()));
            if (circle == null) return filled;
            if (shadowOf(circle.getBackground()).getCreatedFromResId() == R.drawable.activity_song_play_current_key_value_filled_circle) filled++;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Playing a song with scoring

    /**
     * A member with a ticket plays a song from the list: the list registers this phone as the account's one
     * playing device, the song downloads, the lyrics and notes run with the music, the singer raises the key
     * twice, sings the melody and gets a score at the end; the play is counted and the session is given up
     * when the player closes. A second play in the same run scores too.
     */
    @Test
    public void memberWithTicketSingsASongToItsScore() throws Exception {
        Login(VALID, VALID_PW);
        FreeSession();
        int plays = Plays(10002);
        TapPlay(Search(mRunner, "River"));
        SongPlayActivity player = SingingPlayer(mRunner);
        assertEquals(KaraokeDefine.GetDeviceUUID(), Session(VALID, VALID_PW).get("device_uuid").getAsString());
        assertEquals(-1, Engine(player).GetPlayLimitTime());

        player.findViewById(R.id.lyricssurfaceview_activity_song_play_lyrics).performClick();
        View keyUp = player.findViewById(R.id.layout_activity_song_play_control_key_control_increase);
        keyUp.performClick(); // the guide vocal is on: its key stays
        assertEquals(player.getString(R.string.toast_msg_remove_to_vocal), ShadowToast.getTextOfLatestToast());
        player.findViewById(R.id.btn_activity_song_play_control_switch_vocal).performClick();
        keyUp.performClick();
        keyUp.performClick();
        assertEquals(2, Engine(player).GetPitch());
        assertEquals(2 + Engine(player).GetMaxPitchValue() + 1, FilledKeyCircles(player));

        Scored(player);
        assertEquals(plays + 1, Plays(10002));

        Until("player closed after the score", player::isFinishing, Duration.ofSeconds(20));
        Until("session given up", () -> {
            try {
                return Session(VALID, VALID_PW).get("device_connection").getAsString().equals("n");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, Duration.ofSeconds(5));

        Close(mRunner); // the system ends the finished player
        TapPlay(Search(mRunner, "River"));
        Scored(SingingPlayer(mRunner));
    }

    /** A trial song (type 300-399) plays without login: its video comes through the YouTube stand-in, with no time limit. */
    @Test
    public void trialSongPlaysWithoutLoginThroughTheYouTubeStandIn() throws Exception {
        int plays = Plays(30001);
        TapPlay(Search(mRunner, "Trial"));
        SongPlayActivity player = Player(mRunner);
        View score = player.findViewById(R.id.layout_activity_song_play_score);
        Until("video played to its score", () -> score.getVisibility() == View.VISIBLE, Duration.ofSeconds(20));
        assertEquals(Server() + "ktv/YouTube/trialsong01.mp4", Engine(player).GetCurrentSongInfo().GetYouTubeStreamURL());
        assertEquals(-1, Engine(player).GetPlayLimitTime());
        assertEquals(plays + 1, Plays(30001));
    }

    /**
     * A member whose ticket the server has not confirmed in this run (the login answer was lost at the
     * start, so the app holds no content state) plays on the stored offline allowance, for 60 seconds: an
     * 80-second song stops at the limit, with no score, and the player closes.
     */
    @Test
    public void memberWithUnconfirmedTicketSingsForOneMinute() throws Exception {
        Login(VALID, VALID_PW);
        GlobalDefine.InitializeContentStateDefine();
        SongLength(80);
        TapPlay(Search(mRunner, "Paper"));
        SongPlayActivity player = Player(mRunner);
        Started(player);
        long start = System.currentTimeMillis();
        assertEquals(GlobalDefine.SONG_PLAY_LIMIT_TIME, Engine(player).GetPlayLimitTime());
        View score = player.findViewById(R.id.layout_activity_song_play_score);
        boolean[] scored = new boolean[1];
        Until("player closed", () -> (scored[0] |= score.getVisibility() == View.VISIBLE) || player.isFinishing(), Duration.ofSeconds(100));
        assertFalse("a score was shown", scored[0]);
        assertTrue("stopped after " + (System.currentTimeMillis() - start) + " ms", System.currentTimeMillis() - start < 80_000);
    }

    /** The server's ban refuses the song, and the phone remembers it: the next tap is refused without asking. */
    @Test
    public void bannedSongIsRefusedAndRememberedOnThePhone() throws Exception {
        Login(VALID, VALID_PW);
        SongListFragment list = Search(mRunner, "Closed");
        TapPlay(list);
        Until("refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), Duration.ofSeconds(10));
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.dialog_msg_not_play_song), Message(refusal));
        refusal.findViewById(R.id.dialog_one_button).performClick();
        assertTrue(GlobalDefine.IsBanSong(10004));

        TapPlay(list); // no network round trip: the dialog is up at once
        assertTrue(ShadowDialog.getLatestDialog() != refusal && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(list.getString(R.string.dialog_msg_not_play_song), Message(ShadowDialog.getLatestDialog()));
        assertNull(mRunner.RunUntil(SongPlayActivity.class, Duration.ofSeconds(2)));
    }

    /** While another phone of the account plays, this one takes the session over only when the user agrees. */
    @Test
    public void anotherPhonesSessionIsTakenOverAfterConfirmation() throws Exception {
        Login(VALID, VALID_PW);
        String other = "phone5e1f0c2a9b7d4e31"; // a second phone of the account
        Ask("smartktvthai/api/login?account_type=ezok&id=" + VALID + "&pw=" + VALID_PW + "&device_type=phone&device_uuid=" + other);
        Ask("smartktvthai/api/changeConnection?account_type=ezok&type=add&id=" + VALID + "&pw=" + VALID_PW + "&device_uuid=" + other);
        SongListFragment list = Search(mRunner, "Morning");
        TapPlay(list);
        Until("question", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), Duration.ofSeconds(10));
        assertEquals(list.getString(R.string.dialog_msg_change_connection), Message(ShadowDialog.getLatestDialog()));
        assertEquals(other, Session(VALID, VALID_PW).get("device_uuid").getAsString());

        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        SongPlayActivity player = Player(mRunner);
        Started(player);
        assertEquals(KaraokeDefine.GetDeviceUUID(), Session(VALID, VALID_PW).get("device_uuid").getAsString());

        // the key is raised and the player left within the 2 s its key display stays
        player.findViewById(R.id.lyricssurfaceview_activity_song_play_lyrics).performClick();
        player.findViewById(R.id.btn_activity_song_play_control_switch_vocal).performClick();
        player.findViewById(R.id.layout_activity_song_play_control_key_control_increase).performClick();
        Close(mRunner);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    // ---------------------------------------------------------------------------------------------
    // Voice recording while singing

    /** The record button records the singer's voice mixed with the accompaniment into the record folder. */
    @Test
    public void recordButtonRecordsTheVoiceWithTheSongIntoTheRecordFolder() throws Exception {
        Login(VALID, VALID_PW);
        TapPlay(Search(mRunner, "Morning"));
        SongPlayActivity player = SingingPlayer(mRunner);
        long intro = System.currentTimeMillis();
        Until("the singing starts after the four-second intro", () -> System.currentTimeMillis() - intro > 4000, Duration.ofSeconds(5));

        player.findViewById(R.id.lyricssurfaceview_activity_song_play_lyrics).performClick();
        View record = player.findViewById(R.id.btn_activity_song_play_control_record);
        record.performClick();
        assertEquals(player.getString(R.string.toast_msg_success_start_record), ShadowToast.getTextOfLatestToast());
        long start = System.currentTimeMillis();
        Until("three seconds sung", () -> System.currentTimeMillis() - start > 3000, Duration.ofSeconds(5));
        record.performClick();
        Until("record finished", () -> player.getString(R.string.toast_msg_success_finish_record).equals(ShadowToast.getTextOfLatestToast()),
                Duration.ofSeconds(5));

        File[] records = new File(GlobalDefine.GetRecordlDirectory()).listFiles();
        assertEquals(1, records.length);
        assertTrue(records[0].getName(), records[0].getName().matches("\\d{8}_\\d{6}_10001\\.dat"));
        ByteBuffer wave = ByteBuffer.wrap(Files.readAllBytes(records[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wave.array(), 0, 4, StandardCharsets.US_ASCII));
        int rate = wave.getInt(24), bytesPerSecond = wave.getInt(28);
        assertEquals(44100, rate);
        double seconds = (wave.capacity() - 44) / (double) bytesPerSecond;
        assertTrue("seconds " + seconds, seconds > 2.5 && seconds < 4.5);
        long energy = 0;
        for (int i = 44; i + 1 < wave.capacity(); i += 2) energy += Math.abs(wave.getShort(i));
        assertTrue("the voice is in the record", energy / ((wave.capacity() - 44) / 2) > 500);
    }

    /** Recording needs a wired headset: without one the button only says so (a harmless mistake). */
    @Test
    public void recordWithoutHeadsetOnlyAsksForOne() throws Exception {
        SetHeadset(false);
        Login(VALID, VALID_PW);
        TapPlay(Search(mRunner, "Morning"));
        SongPlayActivity player = Player(mRunner);
        Started(player);
        player.findViewById(R.id.lyricssurfaceview_activity_song_play_lyrics).performClick();
        player.findViewById(R.id.btn_activity_song_play_control_record).performClick();
        assertEquals(player.getString(R.string.toast_msg_need_connect_headset), ShadowToast.getTextOfLatestToast());
        assertFalse(EchoAudio.getInstance().isRecordVoice());
        File[] records = new File(GlobalDefine.GetRecordlDirectory()).listFiles();
        assertTrue(records == null || records.length == 0);
    }
}
