/*
 * Holds the constants shared by the MQTT client: connection settings, JSON field names, result
 * values, and the integer command codes carried in each message's Code field. Mqtt reads the
 * connection values when it builds its client and topics, writes messages using the key names, and
 * compares incoming Code values against these codes. They are compile-time constants, so changing
 * a value changes the messages exchanged with the other side.
 */
package net.nordalor.karaoke.network.mqtt;

public class MqttDefine
{
    //MQTT
    public static final String TOPIC_LEGACY_PREFIX = "SMARTKTV";
    /**
     * Prepended to the random id from generateClientId to form each connection's client id.
     */
    public static final String CLIENT_ID_PREFIX = "Client-Android-";
    /**
     * User name and password are placed in the connect options on every Connect.
     */
    public static final String USER_NAME = "ott_admin";
    public static final String PASSWORD = "YOUR_MQTT_PASSWORD";
    /**
     * Keep-alive interval in seconds, handed to setKeepAliveInterval.
     */
    public static final int KEEP_ALIVE = 60;

    //KEY
    public static final String JSON_KEY_CODE = "Code";
    public static final String JSON_KEY_RESULT = "Result";
    public static final String JSON_KEY_SONGLIST = "SongList";
    /**
     * device_id carries this device's UUID, while Hash carries the uuid argument of the OTT
     * status, batch download and delete requests.
     */
    public static final String JSON_KEY_DEVICE_ID = "device_id";
    public static final String JSON_KEY_OTT_ID = "ott_id";
    public static final String JSON_KEY_EXPIRED_DATE = "ExpiredDate";
    public static final String JSON_KEY_REMAINING_STORAGE = "RemainingStorage";
    public static final String JSON_KEY_FILE_SIZE = "file_size";
    public static final String JSON_KEY_FILE_NAME = "file_name";
    public static final String JSON_KEY_HASH = "Hash";
    public static final String JSON_KEY_SONG_COUNT = "SongCount";
    public static final String JSON_KEY_SONG_SIZE = "SongSize";

    //VALUE
    public static final String JSON_VALUE_RESULT_SUCCESS = "success";
    public static final String JSON_VALUE_RESULT_FAIL = "fail";
    public static final String JSON_VALUE_RESULT_PLAYING_SONG = "playing_song";
    /**
     * Upload progress results are integers, unlike the string results above.
     */
    public static final int JSON_VALUE_RESULT_FINISH_UPLOAD = 0;
    public static final int JSON_VALUE_RESULT_FILE_CONVERTING = 1;
    public static final int JSON_VALUE_RESULT_UPLOADING = 2;
    public static final int JSON_VALUE_RESULT_FAIL_UPLOAD = 3;
    public static final int JSON_VALUE_RESULT_ANOTHER_OPERATION = 5;
    public static final int JSON_VALUE_RESULT_NONE_FILE = -1;

    //KEY CODE
    public static final int REMOTE_KEY_0 = 0;
    /**
     * Each digit key's code equals its digit, so digit d maps to code d.
     */
    public static final int REMOTE_KEY_1 = 1;
    public static final int REMOTE_KEY_2 = 2;
    public static final int REMOTE_KEY_3 = 3;
    public static final int REMOTE_KEY_4 = 4;
    public static final int REMOTE_KEY_5 = 5;
    public static final int REMOTE_KEY_6 = 6;
    public static final int REMOTE_KEY_7 = 7;
    public static final int REMOTE_KEY_8 = 8;
    public static final int REMOTE_KEY_9 = 9;
    /**
     * Playback, reservation and navigation codes; StartSong sends 10, SongReservation 13 and
     * SongFirstReservation 15.
     */
    public static final int REMOTE_KEY_PLAY = 10;
    public static final int REMOTE_KEY_PAUSE = 11;
    public static final int REMOTE_KEY_STOP = 12;
    public static final int REMOTE_KEY_RESERVE = 13;
    public static final int REMOTE_KEY_RESERVE_CANCEL = 14;
    public static final int REMOTE_KEY_FIRST_RESERVE = 15;
    public static final int REMOTE_KEY_BACK_SPACE = 16;
    public static final int REMOTE_KEY_OK = 20;
    public static final int REMOTE_KEY_MUTE = 21;
    public static final int REMOTE_KEY_UP = 22;
    public static final int REMOTE_KEY_DOWN = 23;
    public static final int REMOTE_KEY_LEFT = 24;
    public static final int REMOTE_KEY_RIGHT = 25;

    /**
     * Adjustment keys come in pairs where each plus is even and its minus is the next odd number,
     * e.g. 36 and 37 for volume.
     */
    public static final int REMOTE_KEY_KEY_PLUS = 30;
    public static final int REMOTE_KEY_KEY_MINUS = 31;
    public static final int REMOTE_KEY_TEMPO_PLUS = 32;
    public static final int REMOTE_KEY_TEMPO_MINUS = 33;
    public static final int REMOTE_KEY_MELODY_PLUS = 34;
    public static final int REMOTE_KEY_MELODY_MINUS = 35;
    public static final int REMOTE_KEY_VOLUME_PLUS = 36;
    public static final int REMOTE_KEY_VOLUME_MINUS = 37;
    public static final int REMOTE_KEY_MIC_PLUS = 38;
    public static final int REMOTE_KEY_MIC_MINUS = 39;
    public static final int REMOTE_KEY_ECHO_PLUS = 40;
    public static final int REMOTE_KEY_ECHO_MINUS = 41;
    public static final int REMOTE_KEY_MIDI_PLUS = 42;
    public static final int REMOTE_KEY_MID_MINUS = 43;
    public static final int REMOTE_KEY_MTV_PLUS = 44;
    public static final int REMOTE_KEY_MTV_MINUS = 45;
    public static final int REMOTE_KEY_REVERB_PLUS = 46;
    public static final int REMOTE_KEY_REVERB_MINUS = 47;

    /**
     * Single function keys, numbered 50 to 64.
     */
    public static final int REMOTE_KEY_BGV = 50;
    public static final int REMOTE_KEY_REC = 51;
    public static final int REMOTE_KEY_VOCAL = 52;
    public static final int REMOTE_KEY_KEY = 53;
    public static final int REMOTE_KEY_MALE_FEMALE = 54;
    public static final int REMOTE_KEY_REC_LIST = 55;
    public static final int REMOTE_KEY_APPLAUSE = 56;
    public static final int REMOTE_KEY_SETUP = 57;
    public static final int REMOTE_KEY_PAGE_UP = 58;
    public static final int REMOTE_KEY_PAGE_DOWN = 59;
    public static final int REMOTE_KEY_SEARCH_PAGE = 60;
    public static final int REMOTE_KEY_FAVORITE_PAGE = 61;
    public static final int REMOTE_KEY_RESERVE_LIST_PAGE = 62;
    public static final int REMOTE_KEY_BACK = 63;
    public static final int REMOTE_KEY_HOME = 64;

    /**
     * Control messages from 100 up; most requests pair with a response one higher, while 108 has
     * no paired response constant.
     */
    public static final int REMOTE_KEY_REQUEST_CONNECT = 100;
    public static final int REMOTE_KEY_RESPONSE_CONNECT = 101;
    public static final int REMOTE_KEY_REQUEST_OTT_STATUS = 102;
    public static final int REMOTE_KEY_RESPONSE_OTT_STATUS = 103;
    public static final int REMOTE_KEY_REQUEST_BATCH_DOWNLOAD = 104;
    public static final int REMOTE_KEY_RESPONSE_BATCH_DOWNLOAD = 105;
    public static final int REMOTE_KEY_REQUEST_DELETE_SONG = 106;
    public static final int REMOTE_KEY_RESPONSE_DELETE_SONG = 107;
    public static final int REMOTE_KEY_REQUEST_RECORD_SONG_LIST = 108;
    public static final int REMOTE_KEY_REQUEST_DISCONNECT = 109;
    public static final int REMOTE_KEY_RESPONSE_DISCONNECT = 110;
    /**
     * The only incoming code Mqtt handles itself; ResponseDeviceStatus replies with 112.
     */
    public static final int REMOTE_KEY_REQUEST_DEVICE_STATUS = 111;
    public static final int REMOTE_KEY_RESPONSE_DEVICE_STATUS = 112;
    public static final int REMOTE_KEY_REQUEST_RECORD_FILE_UPLOAD = 113;
    public static final int REMOTE_KEY_RESPONSE_RECORD_FILE_UPLOAD = 114;
}
