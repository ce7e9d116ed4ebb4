package net.nordalor.karaoke;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.nordalor.karaoke.network.retrofit.RetrofitClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import stub.game.GameServer;
import stub.ott.Mosquitto;
import stub.ott.OttBox;

/**
 * Runs the app under Robolectric as a device would: the hosts on this machine (the API/file server
 * replacement in stubs/server), the permissions a user grants, then each activity the app starts, in turn,
 * idling the main looper while the app's own threads and network calls go on.
 */
public final class AppRunner {
    private static Process sServer;

    /** The screens reached, in order. */
    public final List<Activity> mScreens = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> mControllers = new ArrayList<>();

    /** Starts the API and file server replacement once per JVM and points the app at it. */
    public static synchronized String StartServer() throws IOException {
        if (sServer == null) {
            File data = Files.createTempDirectory("karaoke-server").toFile();
            ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/server/KaraokeServer.java", "0", data.getPath()).redirectErrorStream(true);
            sServer = builder.start();
            Runtime.getRuntime().addShutdownHook(new Thread(sServer::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(sServer.getInputStream()));
            for (String line; (line = out.readLine()) != null; ) {
                if (line.startsWith("KaraokeServer ready ")) {
                    System.setProperty("karaoke.server.url", line.substring("KaraokeServer ready ".length()).trim());
                    break;
                }
            }
            new Thread(() -> out.lines().forEach(l -> { })).start();
        }
        return System.getProperty("karaoke.server.url");
    }

    /**
     * Starts every host once per JVM and points the app at them: the API/file server, Debian's mosquitto with
     * the OTT box stand-in (box id OTT0001) on it, and the game server stand-in. Retrofit, which tells a
     * device by java.vm.name, then calls back on the main thread as it does on a device. The app reads its
     * addresses anew when the next test's application starts.
     */
    public static synchronized void StartHosts() throws Exception {
        System.setProperty("java.vm.name", "Dalvik"); // as on a device: Retrofit answers on the main thread
        StartServer();
        if (OttBox.Get() == null) {
            int broker = FreePort(), game = FreePort();
            Mosquitto.Start(broker);
            System.setProperty("karaoke.mqtt.url", "tcp://127.0.0.1:" + broker);
            OttBox.Start(broker, "OTT0001", Files.createTempDirectory("ott-box").toFile());
            GameServer.Start(game);
            System.setProperty("karaoke.game.url", "ws://127.0.0.1:" + game + "/");
        }
        // a class run before the hosts started (in this sandbox) left the app's addresses read: read them anew
        Field features = GlobalDefine.class.getDeclaredField("sApplicationFeatures");
        features.setAccessible(true);
        features.set(null, null);
        RetrofitClient.ClearClient();
    }

    private static int FreePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The device's part: its ANDROID_ID (from which the app makes its device id), the permissions a user
     * grants, free storage (4 GB), and the app's database folder
     * at the device path that GlobalDefine.GetDatabaseDirectory names (/data/data/<package>/databases),
     * linked to the folder Robolectric gives this app.
     */
    public static void PrepareDevice() throws IOException {
        if (System.getProperty("karaoke.log") != null) ShadowLog.stream = System.out;
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        Path databases = app.getDatabasePath("karaoke.db").getParentFile().toPath();
        Files.createDirectories(databases);
        Path devicePath = Paths.get("/data/data", app.getPackageName(), "databases");
        Files.createDirectories(devicePath.getParent());
        if (Files.exists(devicePath, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(devicePath)) {
            try (Stream<Path> old = Files.walk(devicePath)) {
                old.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
        Files.deleteIfExists(devicePath);
        Files.createSymbolicLink(devicePath, databases);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
    }

    /** Starts an activity as the system would for this intent. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T Start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            mControllers.add(controller);
            mScreens.add(controller.get());
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity Current() {
        return mScreens.get(mScreens.size() - 1);
    }

    /**
     * Lets the app run for up to timeout: idles the main looper and starts each activity that the app
     * starts, until an activity of type target is on top. Returns it, or null when time runs out.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T RunUntil(Class<T> target, Duration timeout) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + timeout.toMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) Start(next);
            if (!mScreens.isEmpty() && target.isInstance(Current())) return (T) Current();
            Thread.sleep(10);
        }
        return null;
    }

    /** Draws the activity's window into a PNG file (Robolectric's native graphics). */
    public static void Screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
