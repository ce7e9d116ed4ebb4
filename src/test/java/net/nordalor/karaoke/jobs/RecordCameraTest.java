package net.nordalor.karaoke.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioSystem;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.ixnenex.KaraokeDefine;
import net.ixnenex.song.SongPlayer;
import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.ShadowAudioOutput;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.FileDownloader;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.LoginActivity;
import net.nordalor.karaoke.ui.activity.SearchSongActivity;
import net.nordalor.karaoke.ui.activity.SongPlayWithRecordCameraActivity;
import net.nordalor.karaoke.util.EchoAudio;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Sing a song while the camera records it. The device is Robolectric's camera2 and media recorder
 * with a wired headset plugged in; the recorder writes what a camera would (a short clip made by ffmpeg).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordCameraTest.ShadowHeadset.class, RecordCameraTest.ShadowCameraRecorder.class})
public class RecordCameraTest {

    /** A wired headset is plugged in (the app asks the hidden AudioSystem; Robolectric answers "none"). */
    @Implements(AudioSystem.class)
    public static class ShadowHeadset extends ShadowAudioOutput {
        static volatile boolean sPlugged = true;

        @Implementation
        protected static int getDeviceConnectionState(int device, String address) {
            return sPlugged && device == AudioSystem.DEVICE_OUT_WIRED_HEADSET ? 1 : 0;
        }
    }

    /** The camera's recorder: what was recorded between start and stop becomes an H.264 clip of that length. */
    @Implements(MediaRecorder.class)
    public static class ShadowCameraRecorder extends ShadowMediaRecorder {
        private long mStart;

        @Implementation
        @Override
        protected void start() {
            super.start();
            mStart = System.currentTimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            double seconds = Math.max(1, System.currentTimeMillis() - mStart) / 1000.0;
            Run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=320x180:rate=15:duration=" + seconds,
                    "-c:v", "libx264", "-pix_fmt", "yuv420p", "-f", "mp4", getOutputPath());
        }
    }

    @BeforeClass
    public static void StartHosts() throws Exception {
        AppRunner.StartHosts();
    }

    static String Run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            StringBuilder out = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) out.append(line).append('\n');
            }
            process.waitFor();
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Idles the main looper until the condition holds. */
    static boolean Await(BooleanSupplier condition, Duration timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout.toMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    /** The device after the app's first start: its UUID and the song DB the start downloads. */
    static Application PrepareApp() throws Exception {
        AppRunner.PrepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        // a phone has an Android ID and its Wi-Fi on
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4e31");
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        KaraokeDefine.GenerateDeviceUUID(app);
        KaraokeSongDBHelper.CloseInstance();
        String db = GlobalDefine.GetDatabaseDirectory(app) + File.separator + KaraokeSongDBHelper.DATABASE_NAME;
        int[] result = new int[1];
        Thread download = new Thread(() -> result[0] = FileDownloader.DownloadFile(app,
                GlobalDefine.GetFeatures().GetFileServerURL() + "SongDB/karaoke_v2_240601.db", db, false));
        download.start();
        download.join();
        assertEquals(-1, result[0]);
        KaraokeSongDBHelper songs = KaraokeSongDBHelper.getInstance(app); // as the app installs a downloaded DB
        songs.CreateFavoriteSongTable(songs.getWritableDatabase());
        GlobalDefine.ClearPlayList();
        GlobalDefine.SetLogout(app); // no one signed in yet (the login lives in memory)
        // a new process: FileProvider keeps the folders of the app it first served
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // the push token the home screen fetches at start
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> GlobalDefine.MESSAGE_TOKEN = task.getResult());
        Await(() -> GlobalDefine.MESSAGE_TOKEN != null, Duration.ofSeconds(5));
        return app;
    }

    /** Logs in on the login screen as a user does. */
    static void LogIn(AppRunner runner, String id, String password) throws Exception {
        Activity login = runner.Start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.edit_activity_login_user_id)).setText(id);
        ((EditText) login.findViewById(R.id.edit_activity_login_password)).setText(password);
        login.findViewById(R.id.btn_activity_login_login).performClick();
        assertTrue(Await(() -> GlobalDefine.IsLogined(), Duration.ofSeconds(10)));
    }

    static <T extends View> List<T> Views(View root, Class<T> type, int id) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && (id == 0 || root.getId() == id) && root.isShown()) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(Views(((ViewGroup) root).getChildAt(i), type, id));
        }
        return found;
    }

    /** Opens the row of the song in the screen's song list (a tap on it). */
    static void OpenRow(Activity activity, String title) throws Exception {
        assertTrue(Await(() -> !Views(activity.getWindow().getDecorView(), View.class, R.id.text_song_list_item_title).isEmpty(),
                Duration.ofSeconds(10)));
        ExpandableListView list = Views(activity.getWindow().getDecorView(), ExpandableListView.class, R.id.listview_fragment_song_list).get(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.text_song_list_item_title);
            if (text != null && text.getText().toString().equals(title)) {
                list.performItemClick(row, list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(list.getFirstVisiblePosition() + i));
                Await(() -> false, Duration.ofMillis(600));
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The two cameras of a phone: 0 at the back, 1 at the front. */
    static void InstallCameras(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        for (String id : new String[] {"0", "1"}) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, id.equals("0") ? 90 : 270);
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, Shadow.newInstanceOf(StreamConfigurationMap.class));
            shadowOf(manager).addCamera(id, characteristics);
        }
    }

    /** Mono 16-bit PCM of a tone. */
    static byte[] Tone(int hertz, int seconds, int channels) {
        int rate = 44100;
        ByteBuffer pcm = ByteBuffer.allocate(2 * channels * rate * seconds).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < rate * seconds * channels; i++) pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * hertz * (i / channels) / rate)));
        return pcm.array();
    }

    /** The singer: a 440 Hz tone on the microphone. */
    static void Microphone() throws Exception {
        File file = File.createTempFile("mic", ".pcm");
        Files.write(file.toPath(), Tone(440, 20, 1));
        System.setProperty("karaoke.mic.pcm", file.getPath());
    }

    /**
     * The media the song file holds: the MIDI through MediaPlayer, the song's own track (a 1 kHz tone) decoded to
     * PCM, which the speaker plays in real time.
     */
    static void SongMedia(Context context) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        String temp = KaraokeDefine.GetInternalSongTempDirectory(context);
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, 60_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(temp + "/" + KaraokeDefine.VOCAL_FILE_NAME), format, Tone(1000, 60, 2));
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowAudioTrack.addAudioDataListener((track, data, pcm) -> {
            try {
                Thread.sleep(data.length * 1000L / (2L * pcm.getChannelCount() * pcm.getSampleRate()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /** The loudness (dB) of the sound track of a file around one frequency. */
    static double Loudness(File file, int hertz) {
        String out = Run("ffmpeg", "-v", "info", "-i", file.getPath(), "-map", "0:a", "-af",
                "bandpass=f=" + hertz + ":width_type=q:w=50,volumedetect", "-f", "null", "-");
        return Double.parseDouble(out.replaceAll("(?s).*max_volume: (-?[0-9.]+) dB.*", "$1"));
    }

    /** Taps Record-camera on the song's row of the list and picks a camera in the dialog. */
    static void RecordWithCamera(Activity list, String title, int camera) throws Exception {
        OpenRow(list, title);
        Views(list.getWindow().getDecorView(), View.class, R.id.layout_song_list_item_record_camera).get(0).performClick();
        if (camera >= 0) {
            ListView cameras = Views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, R.id.dialog_list_view).get(0);
            cameras.performItemClick(cameras.getChildAt(camera), camera, camera);
        }
    }

    /** The message of the dialog on top of the list. */
    static String DialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString() : null;
    }

    /** The player's camera preview gets its surface, as the display does once the view is drawn. */
    static void ShowPreview(Activity player) {
        TextureView camera = player.findViewById(R.id.view_activity_song_play_camera);
        SurfaceTexture texture = new SurfaceTexture(false);
        camera.setSurfaceTexture(texture);
        camera.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 180);
    }

    /** Taps a button of the player's dialog once it has faded in. */
    static void TapDialog(Activity player, int button) throws Exception {
        Await(() -> false, Duration.ofMillis(500));
        player.findViewById(button).performClick();
    }

    static boolean Recording() {
        return EchoAudio.getInstance() != null && EchoAudio.getInstance().isRecordVoice();
    }

    static SongPlayWithRecordCameraActivity Player(AppRunner runner) throws Exception {
        SongPlayWithRecordCameraActivity player = runner.RunUntil(SongPlayWithRecordCameraActivity.class, Duration.ofSeconds(10));
        assertNotNull("no camera player: " + runner.mScreens, player);
        ShowPreview(player);
        return player;
    }

    /** Records three seconds of Morning Rain with the front camera from the search list, then stops and keeps the take. */
    static SongPlayWithRecordCameraActivity Take(AppRunner runner, Application app) throws Exception {
        RecordWithCamera(runner.Start(new Intent(app, SearchSongActivity.class).putExtra("stt", "Morning Rain")), "Morning Rain", 1);
        SongPlayWithRecordCameraActivity player = Player(runner);
        assertTrue("recording", Await(RecordCameraTest::Recording, Duration.ofSeconds(20)));
        Await(() -> false, Duration.ofSeconds(3));
        player.onBackPressed();
        TapDialog(player, R.id.btn_custom_dialog_positive);
        assertTrue("finished", Await(player::isFinishing, Duration.ofSeconds(30)));
        return player;
    }

    /** The take holds H.264 video and MP3 sound with the singer's voice (440 Hz) in it. */
    static void AssertVideoWithVoice(File video) {
        String probe = Run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,codec_name", "-of", "csv=p=0", video.getPath());
        assertTrue(probe, probe.contains("mp3,audio") && probe.contains("h264,video"));
        assertTrue(video.getName(), Loudness(video, 440) > -20);
    }

    @Before
    public void PlugHeadset() {
        ShadowHeadset.sPlugged = true;
    }

    /** The engine outlives an activity left open at the end of a test, as a process would not. */
    @After
    public void StopEngine() {
        if (EchoAudio.getInstance() != null) EchoAudio.getInstance().DestroyEchoAudio(true);
        System.clearProperty("karaoke.mic.pcm");
    }

    @Test
    public void recordsTheSongWithTheFrontCameraIntoTheRecordFolder() throws Exception {
        Application app = PrepareApp();
        InstallCameras(app);
        Microphone();
        SongMedia(app);
        AppRunner runner = new AppRunner();
        LogIn(runner, "0811111111", "ticket1234");

        SongPlayWithRecordCameraActivity player = Take(runner, app);
        assertEquals(1, player.getIntent().getIntExtra("camera_id", -1));
        File records = new File(GlobalDefine.GetRecordlDirectory());
        String[] made = records.list();
        assertEquals(Arrays.toString(made), 1, made.length);
        assertTrue(made[0], made[0].matches("\\d{8}_\\d{6}_10001\\.dav"));
        File video = new File(records, made[0]);
        // the sound track mixes the singer's voice and the song (1 kHz)
        AssertVideoWithVoice(video);
        assertTrue(Loudness(video, 1000) > -20);
        // unlimited play: the play session is released when the player closes
        HashMap<String, String> session = new HashMap<>();
        session.put("id", "0811111111");
        session.put("pw", "ticket1234");
        session.put("account_type", "ezok");
        session.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        session.put("song", "10001");
        JsonObject connection = RetrofitClient.GetClient(app).create(RetrofitAPIService.class).GetConnection(session).execute().body();
        assertEquals("n", connection.getAsJsonObject("content").get("device_connection").getAsString());
    }

    /** A second take whose player opens within 3.5 s of the first one closing (the echo engine's restart wait). */
    @Test
    public void secondTakeRightAfterTheFirstIsRecordedToo() throws Exception {
        Application app = PrepareApp();
        InstallCameras(app);
        Microphone();
        SongMedia(app);
        AppRunner runner = new AppRunner();
        LogIn(runner, "0811111111", "ticket1234");
        for (int take = 1; take <= 2; take++) {
            Take(runner, app);
            SongPlayTest.Close(runner); // the system ends the screens; the player's end stops the echo engine
        }
        File[] made = new File(GlobalDefine.GetRecordlDirectory()).listFiles((folder, name) -> name.endsWith(".dav"));
        assertEquals(Arrays.toString(new File(GlobalDefine.GetRecordlDirectory()).list()), 2, made.length);
        for (File video : made) AssertVideoWithVoice(video);
    }

    @Test
    public void loggedOutSingerIsAskedToJoinAndMayRecordOneMinute() throws Exception {
        Application app = PrepareApp();
        InstallCameras(app);
        Microphone();
        SongMedia(app);
        AppRunner runner = new AppRunner();

        RecordWithCamera(runner.Start(new Intent(app, SearchSongActivity.class).putExtra("stt", "Morning Rain")), "Morning Rain", 0);
        SongPlayWithRecordCameraActivity player = Player(runner);
        View dialog = player.findViewById(R.id.layout_custom_dialog);
        assertTrue(Await(() -> dialog.getVisibility() == View.VISIBLE, Duration.ofSeconds(10)));
        assertEquals(app.getString(R.string.dialog_msg_need_join), ((TextView) player.findViewById(R.id.text_custom_dialog_message)).getText().toString());
        TapDialog(player, R.id.btn_custom_dialog_negative); // "Play 60 s"

        assertTrue("recording", Await(RecordCameraTest::Recording, Duration.ofSeconds(20)));
        SongPlayer song = ReflectionHelpers.getField(player, "mSongPlayer");
        assertEquals(60_000L, song.GetPlayLimitTime());
    }

    @Test
    public void listRefusesRecordingWithoutHeadsetForYouTubeAndForBannedSongs() throws Exception {
        Application app = PrepareApp();
        AppRunner runner = new AppRunner();
        LogIn(runner, "0811111111", "ticket1234");
        Activity search = runner.Start(new Intent(app, SearchSongActivity.class).putExtra("stt", "o"));

        ShadowHeadset.sPlugged = false;
        RecordWithCamera(search, "Morning Rain", -1);
        assertEquals(app.getString(R.string.dialog_msg_disconnected_headset_plug), DialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        ShadowHeadset.sPlugged = true;
        RecordWithCamera(search, "Free Trial Song", -1);
        assertEquals(app.getString(R.string.dialog_msg_not_available_record_to_youtube), DialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        RecordWithCamera(search, "Closed Door", 0);
        assertTrue(Await(() -> app.getString(R.string.dialog_msg_not_play_song).equals(DialogMessage()), Duration.ofSeconds(10)));
        assertTrue(GlobalDefine.IsBanSong(10004));
        assertNull(runner.RunUntil(SongPlayWithRecordCameraActivity.class, Duration.ofSeconds(1)));
    }
}
