package stub.ott;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Stand-in for the OTT set-top box (the karaoke box on the TV), the MQTT peer of the app's remote
 * control. It subscribes to SMARTKTV/<ottId>/+ on the broker, takes JSON requests from the phones'
 * topics SMARTKTV/<ottId>/<device uuid> and answers on its own topic SMARTKTV/<ottId>/OTT.
 *
 * State: connected devices with their ticket expiry, the song playing, a reservation list, remote
 * control levels, songs held in <storage>/Songs and recordings in
 * <storage>/Records/<yyyyMMdd_HHmmss_nnnnn>.mp3. The service is the one under system property
 * karaoke.server.url, as for the app: songs come from its ktv/Song/v2/<nnnnn>.tbo, and a recording
 * is registered there empty (HTTP PUT ktv/Record/<ottId>/<name>.mp3) and sent in full on an
 * upload request. Storage capacity is system property karaoke.ott.capacity (bytes), else the
 * volume's free space.
 */
public class OttBox
{
    private static final String TOPIC_PREFIX = "SMARTKTV";
    private static final String OWN_TOPIC_NAME = "OTT";
    private static final String EXPIRED_DATE_FORMAT = "yyyyMMddHHmmss";

    private static final int KEY_PLAY = 10;
    private static final int KEY_PAUSE = 11;
    private static final int KEY_STOP = 12;
    private static final int KEY_RESERVE = 13;
    private static final int KEY_FIRST_RESERVE = 15;
    private static final int KEY_LEVEL_FIRST = 30;      // 30..47: key, tempo, melody, volume, mic, echo, midi, mtv, reverb (+ even, - odd)
    private static final int KEY_LEVEL_LAST = 47;
    private static final int KEY_REC = 51;
    private static final int KEY_VOCAL = 52;
    private static final int KEY_RESERVE_LIST_PAGE = 62;
    private static final int LEVEL_LIMIT = 5;

    private static final int REQUEST_CONNECT = 100;
    private static final int REQUEST_OTT_STATUS = 102;
    private static final int REQUEST_BATCH_DOWNLOAD = 104;
    private static final int REQUEST_DELETE_SONG = 106;
    private static final int REQUEST_DISCONNECT = 109;
    private static final int REQUEST_DEVICE_STATUS = 111;
    private static final int RESPONSE_DEVICE_STATUS = 112;
    private static final int REQUEST_RECORD_FILE_UPLOAD = 113;

    private static final int UPLOAD_FINISH = 0;
    private static final int UPLOAD_CONVERTING = 1;
    private static final int UPLOAD_UPLOADING = 2;
    private static final int UPLOAD_FAIL = 3;
    private static final int UPLOAD_ANOTHER_OPERATION = 5;
    private static final int UPLOAD_NONE_FILE = -1;

    private static OttBox sBox = null;

    private final String mOttId;
    private final String mTopic;
    private final File mStorageDir;
    private final File mSongDir;
    private final File mRecordDir;
    private final long mCapacity;
    private MqttClient mClient;

    private final Map<String, String> mDevices = new LinkedHashMap<>();
    private final List<Integer> mReservations = new ArrayList<>();
    private final int[] mLevels = new int[(KEY_LEVEL_LAST - KEY_LEVEL_FIRST + 1) / 2];
    private int mPlayingSong = -1;
    private boolean mPaused = false;
    private boolean mVocal = false;
    private boolean mShowReservations = false;
    private boolean mRecording = false;
    private long mRecordStartTime = 0;
    private boolean mBusy = false;

    /**
     * Connects a box with id ottId, keeping its files in storageDir, to the broker on
     * 127.0.0.1:brokerPort.
     */
    public static synchronized OttBox Start(int brokerPort, String ottId, File storageDir) throws MqttException
    {
        Stop();
        OttBox box = new OttBox(ottId, storageDir);
        box.Connect("tcp://127.0.0.1:" + brokerPort);
        sBox = box;
        box.RequestDeviceStatus();
        return box;
    }

    public static synchronized void Stop()
    {
        if(sBox != null)
        {
            try
            {
                sBox.mClient.disconnect();
                sBox.mClient.close();
            }
            catch(MqttException e)
            {
                e.printStackTrace();
            }
            sBox = null;
        }
    }

    public static synchronized OttBox Get() { return sBox; }

    private OttBox(String ottId, File storageDir)
    {
        mOttId = ottId;
        mTopic = TOPIC_PREFIX + "/" + ottId + "/" + OWN_TOPIC_NAME;
        mStorageDir = storageDir;
        mSongDir = new File(storageDir, "Songs");
        mRecordDir = new File(storageDir, "Records");
        mCapacity = Long.getLong("karaoke.ott.capacity", 0L);
        mSongDir.mkdirs();
        mRecordDir.mkdirs();
    }

    private void Connect(String brokerUrl) throws MqttException
    {
        mClient = new MqttClient(brokerUrl, "OTT-" + mOttId + "-" + MqttClient.generateClientId(), null);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        mClient.setCallback(new MqttCallback()
        {
            @Override
            public void messageArrived(String topic, MqttMessage message)
            {
                ReceiveMessage(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
            }

            @Override
            public void connectionLost(Throwable cause) {}

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {}
        });
        mClient.connect(options);
        mClient.subscribe(TOPIC_PREFIX + "/" + mOttId + "/+", 0);
    }

    //State, for the tests and the start command
    public synchronized List<Integer> GetReservations() { return new ArrayList<>(mReservations); }
    public synchronized int GetPlayingSong() { return mPlayingSong; }
    public synchronized boolean IsPaused() { return mPaused; }
    public synchronized Map<String, String> GetDevices() { return new LinkedHashMap<>(mDevices); }
    public synchronized int GetLevel(int plusKey) { return mLevels[(plusKey - KEY_LEVEL_FIRST) / 2]; }
    public synchronized boolean IsVocal() { return mVocal; }
    public synchronized boolean IsShowingReservations() { return mShowReservations; }
    public File GetSongDirectory() { return mSongDir; }
    public File GetRecordDirectory() { return mRecordDir; }

    /**
     * Asks every phone on this box for its device status (Code 111); each answers with Code 112.
     */
    public void RequestDeviceStatus()
    {
        JsonObject request = new JsonObject();
        request.addProperty("Code", REQUEST_DEVICE_STATUS);
        request.addProperty("ott_id", mOttId);
        Send(request);
    }

    private void Send(JsonObject message)
    {
        try
        {
            mClient.publish(mTopic, new MqttMessage(message.toString().getBytes(StandardCharsets.UTF_8)));
        }
        catch(MqttException e)
        {
            e.printStackTrace();
        }
    }

    private void ReceiveMessage(String topic, String message)
    {
        if(topic.equals(mTopic))
            return;

        JsonObject json;
        int code;
        try
        {
            json = JsonParser.parseString(message).getAsJsonObject();
            code = json.get("Code").getAsInt();
        }
        catch(RuntimeException e)
        {
            return;
        }

        String device = topic.substring(topic.lastIndexOf('/') + 1);
        if(json.has("device_id"))
            device = json.get("device_id").getAsString();

        synchronized(this)
        {
            HandleMessage(code, device, json);
        }
    }

    private void HandleMessage(int code, String device, JsonObject json)
    {
        switch(code)
        {
            case REQUEST_CONNECT:
            {
                if(json.has("ott_id") && !mOttId.equals(json.get("ott_id").getAsString()))
                    return;
                mDevices.put(device, GetString(json, "ExpiredDate"));
                JsonObject response = new JsonObject();
                response.addProperty("Code", REQUEST_CONNECT + 1);
                response.addProperty("ott_id", mOttId);
                response.addProperty("device_id", device);
                Send(response);
                break;
            }
            case REQUEST_DISCONNECT:
            {
                mDevices.remove(device);
                JsonObject response = new JsonObject();
                response.addProperty("Code", REQUEST_DISCONNECT + 1);
                response.addProperty("ott_id", mOttId);
                response.addProperty("device_id", device);
                Send(response);
                break;
            }
            case RESPONSE_DEVICE_STATUS:
                if(mDevices.containsKey(device))
                    mDevices.put(device, GetString(json, "ExpiredDate"));
                break;
            case KEY_PLAY:
                if(json.has("SongList"))
                {
                    List<Integer> songs = GetSongList(json);
                    if(!IsEntitled(json) || songs.isEmpty())
                        return;
                    EndSong();
                    mPlayingSong = songs.get(0);
                    mReservations.addAll(0, songs.subList(1, songs.size()));
                }
                else if(mPlayingSong >= 0)
                {
                    mPaused = false;
                }
                else if(!mReservations.isEmpty())
                {
                    mPlayingSong = mReservations.remove(0);
                    mPaused = false;
                }
                break;
            case KEY_PAUSE:
                if(mPlayingSong >= 0)
                    mPaused = !mPaused;
                break;
            case KEY_STOP:
                EndSong();
                break;
            case KEY_RESERVE:
                if(IsEntitled(json))
                    mReservations.addAll(GetSongList(json));
                break;
            case KEY_FIRST_RESERVE:
                if(IsEntitled(json))
                    mReservations.addAll(0, GetSongList(json));
                break;
            case KEY_REC:
                if(mRecording)
                {
                    SaveRecord();
                }
                else if(mPlayingSong >= 0)
                {
                    mRecording = true;
                    mRecordStartTime = System.currentTimeMillis();
                }
                break;
            case KEY_VOCAL:
                mVocal = !mVocal;
                break;
            case KEY_RESERVE_LIST_PAGE:
                mShowReservations = !mShowReservations;
                break;
            case REQUEST_OTT_STATUS:
                Send(StatusMessage(REQUEST_OTT_STATUS + 1, json));
                break;
            case REQUEST_BATCH_DOWNLOAD:
            {
                if(mPlayingSong >= 0 || mBusy)
                {
                    JsonObject response = StatusMessage(REQUEST_BATCH_DOWNLOAD + 1, json);
                    response.addProperty("Result", mPlayingSong >= 0 ? "playing_song" : "fail");
                    Send(response);
                    return;
                }
                final List<Integer> songs = GetSongList(json);
                mBusy = true;
                new Thread(() -> {
                    boolean success = true;
                    for(int song : songs)
                        success &= DownloadSong(song);
                    synchronized(OttBox.this)
                    {
                        mBusy = false;
                        JsonObject response = StatusMessage(REQUEST_BATCH_DOWNLOAD + 1, json);
                        response.addProperty("Result", success ? "success" : "fail");
                        Send(response);
                    }
                }).start();
                break;
            }
            case REQUEST_DELETE_SONG:
            {
                boolean success = !mBusy;
                if(success)
                    for(File file : SongFiles())
                        success &= file.delete();
                JsonObject response = StatusMessage(REQUEST_DELETE_SONG + 1, json);
                response.addProperty("Result", success ? "success" : "fail");
                Send(response);
                break;
            }
            case REQUEST_RECORD_FILE_UPLOAD:
                UploadRecord(device, GetString(json, "file_name"));
                break;
            default:
                if(code >= KEY_LEVEL_FIRST && code <= KEY_LEVEL_LAST)
                {
                    int index = (code - KEY_LEVEL_FIRST) / 2;
                    int step = (code - KEY_LEVEL_FIRST) % 2 == 0 ? 1 : -1;
                    mLevels[index] = Math.max(-LEVEL_LIMIT, Math.min(LEVEL_LIMIT, mLevels[index] + step));
                }
                break;
        }
    }

    private static String GetString(JsonObject json, String key)
    {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static List<Integer> GetSongList(JsonObject json)
    {
        List<Integer> songs = new ArrayList<>();
        if(json.has("SongList"))
            for(JsonElement song : json.getAsJsonArray("SongList"))
                songs.add(song.getAsInt());
        return songs;
    }

    /**
     * A song may be played or reserved only with an ExpiredDate (yyyyMMddHHmmss) still ahead; the
     * app leaves it out when the user is logged out or the ticket has expired.
     */
    private static boolean IsEntitled(JsonObject json)
    {
        String expiredDate = GetString(json, "ExpiredDate");
        if(expiredDate == null)
            return false;
        try
        {
            SimpleDateFormat format = new SimpleDateFormat(EXPIRED_DATE_FORMAT);
            format.setLenient(false);
            return format.parse(expiredDate).after(new Date());
        }
        catch(Exception e)
        {
            return false;
        }
    }

    private void EndSong()
    {
        if(mRecording)
            SaveRecord();
        mPlayingSong = -1;
        mPaused = false;
    }

    /**
     * Writes the recording of the song playing as an MP3 (silent MPEG-1 Layer III frames, 128 kbit/s
     * mono 44.1 kHz, as long as the recording lasted) and registers it with the service empty; an
     * upload request sends it in full.
     */
    private void SaveRecord()
    {
        mRecording = false;
        long duration = System.currentTimeMillis() - mRecordStartTime;
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(mRecordStartTime)) + "_" + String.format("%05d", mPlayingSong) + ".mp3";
        byte[] frame = new byte[417];
        frame[0] = (byte)0xFF;
        frame[1] = (byte)0xFB;
        frame[2] = (byte)0x90;
        frame[3] = (byte)0xC0;
        long frames = Math.max(1, duration * 44100 / 1152 / 1000);
        try(OutputStream out = new FileOutputStream(new File(mRecordDir, name)))
        {
            for(long i = 0; i < frames; i++)
                out.write(frame);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return;
        }
        PutRecord(name, new byte[0]);
    }

    /**
     * Stores data as the box's recording name on the service; false when it is not reachable.
     */
    private boolean PutRecord(String name, byte[] data)
    {
        String server = System.getProperty("karaoke.server.url");
        if(server == null)
            return false;
        try
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(server + "ktv/Record/" + mOttId + "/" + name).openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            try(OutputStream out = connection.getOutputStream())
            {
                out.write(data);
            }
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private void UploadRecord(String device, String fileName)
    {
        final File record = new File(mRecordDir, fileName + ".mp3");
        if(mBusy || !record.isFile())
        {
            SendUploadState(device, fileName, mBusy ? UPLOAD_ANOTHER_OPERATION : UPLOAD_NONE_FILE, -1);
            return;
        }
        mBusy = true;
        new Thread(() -> {
            SendUploadState(device, fileName, UPLOAD_CONVERTING, -1);
            SendUploadState(device, fileName, UPLOAD_UPLOADING, -1);
            int state = UPLOAD_FAIL;
            try
            {
                if(PutRecord(record.getName(), Files.readAllBytes(record.toPath())))
                    state = UPLOAD_FINISH;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            synchronized(OttBox.this)
            {
                mBusy = false;
                SendUploadState(device, fileName, state, record.length());
            }
        }).start();
    }

    private void SendUploadState(String device, String fileName, int state, long fileSize)
    {
        JsonObject response = new JsonObject();
        response.addProperty("Code", REQUEST_RECORD_FILE_UPLOAD + 1);
        response.addProperty("ott_id", mOttId);
        response.addProperty("device_id", device);
        response.addProperty("file_name", fileName);
        response.addProperty("Result", state);
        if(state == UPLOAD_FINISH)
            response.addProperty("file_size", fileSize);
        Send(response);
    }

    private File[] SongFiles()
    {
        File[] files = mSongDir.listFiles((dir, name) -> name.endsWith(".tbo"));
        return files == null ? new File[0] : files;
    }

    private long UsedSize(File file)
    {
        long size = file.isFile() ? file.length() : 0;
        File[] children = file.listFiles();
        if(children != null)
            for(File child : children)
                size += UsedSize(child);
        return size;
    }

    private long RemainingStorage()
    {
        return mCapacity > 0 ? mCapacity - UsedSize(mStorageDir) : mStorageDir.getUsableSpace();
    }

    private JsonObject StatusMessage(int code, JsonObject request)
    {
        long songSize = 0;
        File[] songs = SongFiles();
        for(File song : songs)
            songSize += song.length();

        JsonObject response = new JsonObject();
        response.addProperty("Code", code);
        response.addProperty("Hash", GetString(request, "Hash"));
        response.addProperty("SongCount", songs.length);
        response.addProperty("SongSize", songSize);
        response.addProperty("RemainingStorage", RemainingStorage());
        return response;
    }

    /**
     * Fetches <karaoke.server.url>ktv/Song/v2/<nnnnn>.tbo into Songs unless held already; fails
     * when the server has no such song or the storage cannot take it.
     */
    private boolean DownloadSong(int song)
    {
        String name = String.format("%05d", song) + ".tbo";
        File target = new File(mSongDir, name);
        String server = System.getProperty("karaoke.server.url");
        if(target.isFile())
            return true;
        if(server == null)
            return false;

        File part = new File(mStorageDir, name + ".part");
        try
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(server + "ktv/Song/v2/" + name).openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            try(InputStream in = connection.getInputStream())
            {
                Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            synchronized(this)
            {
                if(RemainingStorage() < 0)
                    return false;
                Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            part.delete();
        }
    }

    /**
     * Usage: OttBox <broker port> <ott id> <storage dir>, with -Dkaraoke.server.url set as for the
     * app; runs until the JVM stops.
     */
    public static void main(String[] args) throws Exception
    {
        Runtime.getRuntime().addShutdownHook(new Thread(OttBox::Stop));
        Start(Integer.parseInt(args[0]), args[1], new File(args[2]));
        System.out.println("OTT box " + args[1] + " on tcp://127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }
}
