/*
 * Drives the QR reader and the MQTT link end to end. OpenReader prepares the app, adds a back
 * camera, starts the reader and hands its preview a surface. ShowCamera then sets the scene and
 * pushes frames through CameraSensor into the reader's ImageReader, where CameraFrame paints that
 * scene into the Y plane. The shadows share state through the static sScene and
 * CameraSensor.sRepeating, and Disconnect clears the latter after each test. Tests read results by
 * polling with WaitUntil, which advances the main looper's clock while background threads run in
 * real time, and by reading the top dialog or the latest toast.
 */
package net.nordalor.karaoke.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.ixnenex.KaraokeDefine;
import net.nordalor.karaoke.AppRunner;
import net.nordalor.karaoke.GlobalDefine;
import net.nordalor.karaoke.R;
import net.nordalor.karaoke.data.UserData;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.FileDownloader;
import net.nordalor.karaoke.network.mqtt.Mqtt;
import net.nordalor.karaoke.network.retrofit.RetrofitAPIService;
import net.nordalor.karaoke.network.retrofit.RetrofitClient;
import net.nordalor.karaoke.ui.activity.QRReaderActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import stub.ott.OttBox;

/**
 * Connecting the OTT box by its QR code. The phone's back camera is Robolectric's camera2 device
 * looking at a QR code (CameraSensor delivers frames to the app's ImageReader, CameraFrame fills them with
 * the code's luminance); the box is the OTT stand-in OTT0001 on mosquitto. The static helpers (the app's
 * state after its start, login, connecting as the QR reader does, dialogs) serve the other Ott*Test classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { OttConnectTest.CameraDevice.class, OttConnectTest.CameraSensor.class, OttConnectTest.CameraFrame.class })
public class OttConnectTest {

    @BeforeClass
    public static void StartHosts() throws Exception {
        // Runs once per class; the other Ott test classes reach the same host start through this
        // method.
        AppRunner.StartHosts();
    }

    @After
    public void CloseConnection() {
        // Runs after each test, pass or fail, so no connection, login or camera stream carries
        // into the next test.
        Disconnect();
    }

    @Test
    public void scanningTheBoxsCodeConnectsIt() throws Exception {
        // The code is shown before OpenReader returns, so the reader may already be connecting
        // when the waits below start.
        QRReaderActivity reader = OpenReader("SMARTKTV/OTT0001");
        // The reader finishing is the sign that the connection succeeded; up to 10 s is allowed
        // for it.
        assertTrue("reader still open", WaitUntil(reader::isFinishing, 10000));
        assertTrue(Mqtt.IsConnected());
        assertEquals("OTT0001", Mqtt.GetConnectOTTID());
        // The box keys the devices it has taken by the phone's UUID.
        assertTrue("box knows the phone", OttBox.Get().GetDevices().containsKey(KaraokeDefine.GetDeviceUUID()));
        assertEquals(reader.getString(R.string.toast_msg_read_qr_code_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anotherCodeIsRefusedAndTheLinkFormThenConnects() throws Exception {
        QRReaderActivity reader = OpenReader("https://www.example.com/menu");
        // A code that is no box's code raises the not-valid dialog and opens no MQTT connection.
        assertTrue(WaitUntil(() -> reader.getString(R.string.dialog_title_not_valid_qr_code).equals(DialogText()), 5000));
        assertFalse(Mqtt.IsConnected());

        // Confirming the dialog lets the reader scan again; the next code uses the link form built
        // from the configured prefix.
        Press(true);
        ShowCamera(GlobalDefine.GetFeatures().GetMqttQRPrefix() + "SMARTKTV=OTT0001");
        assertTrue("reader still open", WaitUntil(reader::isFinishing, 10000));
        assertEquals("OTT0001", Mqtt.GetConnectOTTID());
    }

    @Test
    public void aBoxThatNeverAnswersIsGivenUpAfterTenSeconds() throws Exception {
        QRReaderActivity reader = OpenReader("SMARTKTV/OTT9999");
        // The broker link itself comes up even though no box with this ID answers, which shows
        // that a connection was attempted.
        assertTrue("no connection tried", WaitUntil(Mqtt::IsConnected, 5000));
        String failed = reader.getString(R.string.dialog_title_fail_to_connect);
        assertTrue(WaitUntil(() -> failed.equals(DialogText()), 5000)); // each turn idles 50 ms of the app's clock
        // After giving up, the app has dropped the broker link and keeps the reader open for
        // another scan.
        assertFalse(Mqtt.IsConnected());
        assertFalse(reader.isFinishing());
    }

    // ---- the app's state as its start leaves it, and the phone's side of the box ----

    /** The device after the app's start: its UUID, the song DB the start downloads, MQTT's context. */
    static Application PrepareApp() throws Exception {
        // The UUID is generated only when it is missing or empty.
        AppRunner.PrepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        if (KaraokeDefine.GetDeviceUUID() == null || KaraokeDefine.GetDeviceUUID().isEmpty()) KaraokeDefine.GenerateDeviceUUID(app);
        Mqtt.SetContext(app);
        // The helper is closed before the file check, so getInstance below opens whatever file is
        // in place after any download.
        KaraokeSongDBHelper.CloseInstance();
        String db = GlobalDefine.GetDatabaseDirectory(app) + File.separator + KaraokeSongDBHelper.DATABASE_NAME;
        if (!new File(db).isFile()) {
            int[] result = new int[1];
            // The download runs on its own thread and is joined, so the file is complete before
            // the database is opened; the one-element array carries the result out of the lambda.
            Thread download = new Thread(() -> result[0] = FileDownloader.DownloadFile(app,
                    GlobalDefine.GetFeatures().GetFileServerURL() + "SongDB/karaoke_v2_240601.db", db, false));
            download.start();
            download.join();
            // Only -1 from DownloadFile is accepted; any other result fails the preparation.
            assertEquals(-1, result[0]);
        }
        KaraokeSongDBHelper songs = KaraokeSongDBHelper.getInstance(app);
        // The favourite songs table is added when the database lacks it.
        if (!songs.IsExistTable(songs.getReadableDatabase(), "favorite_songs")) songs.CreateFavoriteSongTable(songs.getWritableDatabase());
        return app;
    }

    /** Logs in as LoginActivity.ResponseLogin does with the server's answer. */
    static void Login(Context context, String id, String password) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("pw", password);
        params.put("account_type", "ezok");
        params.put("device_type", "phone");
        params.put("device_uuid", KaraokeDefine.GetDeviceUUID());
        // The login call runs synchronously on the test thread through the Retrofit service the
        // app uses.
        JsonObject answer = RetrofitClient.GetClient(context).create(RetrofitAPIService.class).Login(params).execute().body();
        // Any answer other than success stops the test here, before any login state is changed.
        assertEquals("success", answer.get("result").getAsString());
        UserData user = new UserData(id, password);
        user.SetAccountType("ezok");
        // The content block updates the content state before the user is stored as logged in.
        GlobalDefine.UpdateContentStateDefine(context, answer.get("content").getAsJsonObject());
        GlobalDefine.SetLogin(context, user, true);
    }

    /** Connects to box OTT0001 as QRReaderActivity does once it has read the code. */
    static void Connect(Context context) throws Exception {
        assertFalse(KaraokeDefine.GetDeviceUUID().isEmpty());
        // Connect must report success on the broker link before ConnectOTT sends the phone's
        // request to the box.
        assertTrue(Mqtt.Connect("OTT0001"));
        Mqtt.ConnectOTT(context);
        // The connection counts as done only once the box lists the phone's UUID, within 5 s.
        assertTrue("box did not take the phone", WaitUntil(() -> OttBox.Get().GetDevices().containsKey(KaraokeDefine.GetDeviceUUID()), 5000));
    }

    /** Leaves the box as the home screen does on exit, and logs out. */
    static void Disconnect() {
        Application app = RuntimeEnvironment.getApplication();
        // The box is left only when one is connected; the short sleep gives the disconnect message
        // time to go out before Close shuts the link.
        if (Mqtt.GetConnectOTTID() != null) {
            Mqtt.DisconnectOTT(app);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        Mqtt.Close();
        GlobalDefine.SetLogout(app);
        // Clearing the stream makes the next OpenReader wait for a capture request of its own
        // rather than a stale one.
        CameraSensor.sRepeating = null;
    }

    // Polls done until it holds or millis of real time have passed, and returns its last value
    // instead of throwing, so callers choose the failure message.
    static boolean WaitUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each turn moves the main looper's clock by 50 ms, running posted and delayed work,
            // while the 10 ms real sleep lets network and camera threads progress; app time can
            // therefore run several times faster than real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // A final idle runs anything posted just as the loop ended, before the last check.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** The message of the dialog on top, or null. */
    static String DialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog has been shown, when the latest one is no longer showing, or
        // when it has no message view.
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(R.id.dialog_message);
        return message == null ? null : message.getText().toString();
    }

    /** Presses the positive (or only) or the negative button of the dialog on top. */
    static void Press(boolean positive) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = positive ? dialog.findViewById(R.id.dialog_positive) : dialog.findViewById(R.id.dialog_negative);
        // Single-button dialogs show neither the positive nor the negative view, so either request
        // falls back to the one button.
        if (button == null || !button.isShown()) button = dialog.findViewById(R.id.dialog_one_button);
        button.performClick();
        // Idling runs the click's posted work before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- device side: camera with a QR code in front of it ----

    /** The code in front of the camera. */
    static volatile String sScene;

    /**
     * Starts the QR reader as the home screen does, gives its preview a surface as the display would, and
     * shows the camera the code.
     */
    static QRReaderActivity OpenReader(String code) throws Exception {
        // Each call prepares the app afresh; the camera is added only if the manager has none.
        Application app = PrepareApp();
        AddBackCamera(app);
        QRReaderActivity reader = new AppRunner().Start(new Intent(app, QRReaderActivity.class));
        // The preview's TextureView is the first child of the preview layout.
        TextureView preview = (TextureView) ((ViewGroup) reader.findViewById(R.id.qrcode_preview_layout)).getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        // The listener is called directly, since no display creates the surface; 1080 by 1920 is
        // passed as a portrait screen size.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 1920);
        // A repeating request shows that the reader has opened the camera on the new surface and
        // that frames can be pushed.
        assertTrue("camera not streaming", WaitUntil(() -> CameraSensor.sRepeating != null, 5000));
        ShowCamera(code);
        return reader;
    }

    /** Holds the code in front of the camera for a few frames. */
    static void ShowCamera(String code) throws InterruptedException {
        // Set before the frames, so every frame built below carries this code.
        sScene = code;
        // Four frames 100 ms apart give the reader's decoding time to see the code; the sleeps are
        // real time for its background work.
        for (int i = 0; i < 4; i++) {
            CameraSensor.Frame();
            Thread.sleep(100);
        }
        // Idling delivers the reader's posted results, such as a dialog or a finish.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void AddBackCamera(Context context) throws CameraAccessException {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Returns early if a camera is already registered, so the camera is added only once.
        if (manager.getCameraIdList().length > 0) return;
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        // A back-facing sensor mounted at 90 degrees, with two output sizes for the app to choose
        // from.
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(640, 480)).build());
        shadowOf(manager).addCamera("0", characteristics);
    }

    /** The camera device; as on Android, a session made without a handler calls back on the caller's looper. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class CameraDevice extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** The camera's repeating capture: each Frame() delivers one frame to every ImageReader it targets. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class CameraSensor extends ShadowCameraCaptureSessionImpl {
        /**
         * Shared between the app's camera thread, the test thread and Disconnect; null means no
         * stream is running.
         */
        static volatile CaptureRequest sRepeating;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            sRepeating = request;
            // 1 serves as the request's sequence id; the capture callback is never called.
            return 1;
        }

        @Implementation
        @Override
        protected void close() {
            // Closing the session stops Frame from delivering further images.
            sRepeating = null;
        }

        static void Frame() {
            // Read once, so a concurrent close cannot change the request midway through the loop.
            CaptureRequest request = sRepeating;
            if (request == null) return;
            for (Surface surface : request.getTargets()) {
                // Only ImageReader surfaces, matched by class name, get frames; the preview's
                // surface is skipped.
                if (!surface.getClass().getName().contains("ImageReader")) continue;
                // Locking and posting an empty canvas queues an image on the reader, whose planes
                // CameraFrame then builds.
                Canvas canvas = surface.lockCanvas(null);
                surface.unlockCanvasAndPost(canvas);
            }
        }
    }

    /** A YUV frame of the ImageReader: its Y plane holds the scene (the QR code on white). */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class CameraFrame extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * The shadowed SurfaceImage, needed as the outer instance when its planes are constructed.
         */
        @RealObject Object mImage;

        @Implementation
        protected Object nativeCreatePlanes(int planes, int format, long usage) throws Exception {
            // The size comes from the reader, so the code is drawn at whatever output size the app
            // chose.
            int width = getWidth(), height = getHeight();
            byte[] luminance = new byte[width * height];
            Arrays.fill(luminance, (byte) 0xFF);
            if (sScene != null) {
                // The code takes three quarters of the shorter side and is centred; at 640 by 480,
                // side is 360, left is 140 and top is 60.
                int side = Math.min(width, height) * 3 / 4;
                BitMatrix code = new QRCodeWriter().encode(sScene, BarcodeFormat.QR_CODE, side, side);
                int left = (width - side) / 2, top = (height - side) / 2;
                for (int y = 0; y < side; y++)
                    for (int x = 0; x < side; x++)
                        if (code.get(x, y)) luminance[(top + y) * width + left + x] = 0;
            }
            // SurfacePlane is a private inner class, so it is built by reflection; its constructor
            // takes the image, the row stride, the pixel stride and the buffer.
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> plane = planeClass.getDeclaredConstructor(mImage.getClass(), int.class, int.class, ByteBuffer.class);
            plane.setAccessible(true);
            Object result = Array.newInstance(planeClass, planes);
            // Plane 0 is the Y plane, with row stride equal to width and pixel stride 1.
            Array.set(result, 0, plane.newInstance(mImage, width, 1, ByteBuffer.wrap(luminance)));
            // The chroma buffer holds a quarter of the pixel count, all 0x80, which is neutral
            // colour, so only the luminance carries the code; every further plane shares this one
            // buffer.
            byte[] chroma = new byte[width * height / 4];
            Arrays.fill(chroma, (byte) 0x80);
            for (int i = 1; i < planes; i++) Array.set(result, i, plane.newInstance(mImage, width / 2, 1, ByteBuffer.wrap(chroma)));
            return result;
        }
    }
}
