/*
 * Holds the karaoke client's shared constants, builds its file paths and server URLs, and keeps
 * its process-wide static state. Path builders put some data under the app's private files dir and
 * the rest under an external-storage root named by ApplicationFeatures, so InitializeFeatures must
 * run before any method that calls GetFeatures(). The SharedPreferences accessors all use one
 * preferences file, and apart from server_type every key they touch starts with production_,
 * staging_ or development_, chosen on each call from the stored server type. The in-memory state
 * covers the logged-in user, the ticket/content state, ban and free song tables, a locked play
 * queue, the songs chosen for download and the background-movie download task; callers fill it
 * through the Set/Update methods and read it through the getters.
 */
package net.nordalor.karaoke;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import net.ixnenex.KaraokeFeatures;
import net.ixnenex.song.SongInfo;
import net.nordalor.karaoke.data.DownloadFileData;
import net.nordalor.karaoke.data.PlaySongData;
import net.nordalor.karaoke.data.UserData;
import net.nordalor.karaoke.db.KaraokeSongDBHelper;
import net.nordalor.karaoke.network.DownloadManager;
import net.nordalor.karaoke.util.Utils;

/**
 * Nearly every member is static and is used through the class itself; only StartMP3Convert,
 * CloseMP3Convert and the inner MP3ConvertThread need an instance. Static fields last only as long
 * as the process, while preference values persist across restarts.
 */
public class GlobalDefine {


    private static final int SERVER_TYPE = 0;
    /**
     * These server types are the values stored under server_type. Production (0) is also what
     * GetServerType returns when nothing is stored, so a fresh install reads and writes the
     * production_ keys.
     */
    public static final int SERVER_TYPE_PRODUCTION = 0;
    public static final int SERVER_TYPE_STAGING = 1;
    public static final int SERVER_TYPE_DEVELOPMENT = 2;


    public static final int[] UPDATE_APPLICATION_VERSION_CODE_LIST = new int[]{

    };

    public static final String[] REQUEST_PERMISSION_LIST = new String[]{
            android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.CALL_PHONE, android.Manifest.permission.CAMERA
    };

    public static String MESSAGE_TOKEN;

    /**
     * Every EncryptionString and DecryptionString call in this class receives this one constant.
     * Values written under it are read back with the same constant, so the key used for writing
     * and the key used for reading must stay the same.
     */
    public static final String ENCRYPTION_KEY = "YOUR_ENCRYPTION_KEY";

    public static final String CALL_CENTER_NUMBER = "1234";

    public static final String LINE_CHAT_BOT_ID = "@examplebot";

    /**
     * Request codes are grouped by range: 1000s for image picking and cropping, 2000s for account
     * flows, and 3000s for payment and purchase results. Codes that share a result receiver must
     * stay distinct.
     */
    public static final int REQUEST_CODE_SELECT_GALLERY = 1000;
    public static final int REQUEST_CODE_SELECT_CAMERA = 1001;
    public static final int REQUEST_CODE_CROP = 1002;
    public static final int REQUEST_CODE_SELECT_IMAGE = 1003;
    public static final int REQUEST_CODE_LOGIN = 2000;
    public static final int REQUEST_CODE_LOGOUT = 2001;
    public static final int REQUEST_CODE_WITHDRAWAL = 2002;
    public static final int REQUEST_CODE_LINE_LOGIN = 2003;
    public static final int REQUEST_CODE_GOOGLE_LOGIN = 2004;

    public static final int REQUEST_CODE_PAYMENT = 3000;
    public static final int REQUEST_CODE_NEED_JOIN = 3001;
    public static final int REQUEST_CODE_NEED_BUY_TICKET = 3002;
    public static final int REQUEST_CODE_RUBY_CHANGED = 3003;

    /**
     * These names are appended either to the private files dir or to the external root by the
     * Get...Directory methods below. Which base a name gets is fixed by the method, not by the
     * name.
     */
    public static final String NOTE_DIRECTORY_NAME = "note_cache";
    public static final String TEMP_DIRECTORY_NAME = "temp";
    public static final String SONG_DIRECTORY_NAME = "Songs";
    public static final String SONG_CACHE_DIRECTORY_NAME = "song_cache";
    public static final String THUMBNAIL_DIRECTORY_NAME = "Thumbnail";
    public static final String RECORD_DIRECTORY_NAME = "Records";
    public static final String MOVIE_DIRECTORY_NAME = "Movies";
    public static final String DATABASE_DIRECTORY_NAME = "databases";
    public static final String NOTE_TMEP_DATA_DIRECTORY_NAME = "note";

    public static final String THUMBNAIL_FILE_NAME_PREFIX = "thumbnail";

    public static final int SONG_CACHE_FILE_COUNT = 10;


    public static final String LANGUAGE_CODE_KOREAN = "ko";
    public static final String LANGUAGE_CODE_ENGLISH = "en-US";
    public static final String LANGUAGE_CODE_THAI = "th";

    public static final String LOCALE_DEFAULT = "default";

    /**
     * Song numbers fall into two contiguous ranges of 40,000 each, 1–40000 and 40001–80000. Both
     * ranges fit within the five-digit padding that ConvertSongNumber applies.
     */
    public static final int SONG_NUMBER_THAI_HD_START = 1;
    public static final int SONG_NUMBER_THAI_HD_END = 40000;
    public static final int SONG_NUMBER_THAI_MV_START = 40001;
    public static final int SONG_NUMBER_THAI_MV_END = 80000;


    public static final int REQUEST_DATA_SIZE = 20;

    /**
     * TICKET_PAGE_SIZE matches the two ticket indices (0 and 1) and HOME_PAGE_SIZE matches four
     * indices. Both home index sets below use 0–3, so the same number refers to a different page
     * depending on which set a screen uses.
     */
    public static final int TICKET_PAGE_SIZE = 2;
    public static final int HOME_PAGE_SIZE = 4;
    public static final int TICKET_PAYMENT_HISTORY = 0;
    public static final int TICKET_SELL_PAYMENT_LIST = 1;

    public static final int HOME_PAGE_INDEX_TOP = 0;
    public static final int HOME_PAGE_INDEX_NEW = 1;
    public static final int HOME_PAGE_INDEX_RANKING = 2;
    public static final int HOME_PAGE_INDEX_STORE = 3;

    public static final int HOME_PAGE_INDEX_BATTLE = 0;
    public static final int HOME_PAGE_INDEX_SINGLE = 1;
    public static final int HOME_PAGE_INDEX_ADDITIONAL = 2;
    public static final int HOME_PAGE_INDEX_FAVORITE = 3;

    public static final int OFFLINE_CONTENT_LIMIT_COUNT = 100;

    /**
     * The single modes are the distinct bits 1, 2, 4 and 8. The combined ones are their bitwise
     * ORs: 3 = 1|2, 12 = 4|8 and 15 = 1|2|4|8.
     */
    public static final int ENGINE_PAUSEMODE_PAUSE_RECORDER = 1;
    public static final int ENGINE_PAUSEMODE_PAUSE_PLAYER = 2;
    public static final int ENGINE_PAUSEMODE_PAUSE_VOICE_BUT_ACTIVE_FEATURES = 3;
    public static final int ENGINE_PAUSEMODE_PAUSE_WRITER = 4;
    public static final int ENGINE_PAUSEMODE_PAUSE_JUDGE_SCORE = 8;
    public static final int ENGINE_PAUSEMODE_PAUSE_FEATURES_BUT_PLAY_VOICE = 12;
    public static final int ENGINE_PAUSEMODE_PAUSE_ALL = 15;

    public static final String RECORD_FILE_PREFIX_VOICE = "_voice";
    public static final String RECORD_FILE_PREFIX_MP3 = "_mp3";
    public static final String RECORD_FILE_PREFIX_MIDI = "_midi";
    public static final String RECORD_FILE_PREFIX_CAMERA = "_camera";
    public static final String RECORD_FILE_PREFIX_RESAMPLE = "_resample";

    public static final int AFTER_OPERATION_NONE = 0;
    public static final int AFTER_OPERATION_START_SONG = 1;
    public static final int AFTER_OPERATION_ADD_FAVORITE_SONG = 2;
    public static final int AFTER_OPERATION_PLAY_YOUTUBE = 3;

    public static final int VOICE_ECHO_DELAY = 50;
    public static final float VOICE_ECHO_DECAY = 0.3f;

    public static final int GAME_MODE_BATTLE = 0;
    public static final int GAME_MODE_SINGLE = 1;

    /**
     * Fixed list types run from 0 to 11. Genre types start at 100 and run contiguously to 107, so
     * subtracting SONG_LIST_TYPE_GENRE_START_INDEX gives 0–7; for example, DANCE (103) gives 3.
     */
    public static final int SONG_LIST_TYPE_NONE = 0;
    public static final int SONG_LIST_TYPE_TOP = 1;
    public static final int SONG_LIST_TYPE_NEW = 2;
    public static final int SONG_LIST_TYPE_FAVORITE = 3;
    public static final int SONG_LIST_TYPE_PLAYLIST = 4;
    public static final int SONG_LIST_TYPE_SEARCH = 5;
    public static final int SONG_LIST_TYPE_RECORD = 6;
    public static final int SONG_LIST_TYPE_OTT_RECORD = 7;
    public static final int SONG_LIST_TYPE_GAME_BATTLE = 8;
    public static final int SONG_LIST_TYPE_GAME_SINGLE = 9;
    public static final int SONG_LIST_TYPE_GAME_RANKING = 10;
    public static final int SONG_LIST_TYPE_GAME_STORE = 11;
    public static final int SONG_LIST_TYPE_GENRE_START_INDEX = 100;
    public static final int SONG_LIST_TYPE_GENRE_LOVE = 100;
    public static final int SONG_LIST_TYPE_GENRE_SAD = 101;
    public static final int SONG_LIST_TYPE_GENRE_TROT = 102;
    public static final int SONG_LIST_TYPE_GENRE_DANCE = 103;
    public static final int SONG_LIST_TYPE_GENRE_LUK_TUNG = 104;
    public static final int SONG_LIST_TYPE_GENRE_PUA_CHIWIT = 105;
    public static final int SONG_LIST_TYPE_GENRE_SOONTARAPHON = 106;
    public static final int SONG_LIST_TYPE_GENRE_LUK_KRUNG = 107;

    public static final int BATCH_DOWNLOAD_FOR_OTT_SEARCH_ALL = 0;
    public static final int BATCH_DOWNLOAD_FOR_OTT_SEARCH_FAVORITE = 1;
    public static final int BATCH_DOWNLOAD_FOR_OTT_SEARCH_PAGE_SIZE = 2;

    public static final String INTENT_EXTRA_PDF_FILE_NAME = "pdf_file_name";
    public static final String INTENT_EXTRA_PDF_FILE_PATH = "pdf_file_path";
    public static final String INTENT_EXTRA_WEB_PAGE_URL = "web_page_url";
    public static final String INTENT_EXTRA_WEB_PAGE_POST_DATA = "web_page_post_data";

    public static final String INTENT_EXTRA_PRODUCT_ID = "product_id";
    public static final String INTENT_EXTRA_AUTO_LOGIN = "auto_login";
    public static final String INTENT_EXTRA_AMOUNT = "amount";
    public static final String INTENT_EXTRA_REF2 = "ref2";
    public static final String INTENT_EXTRA_STT = "stt";
    public static final String INTENT_EXTRA_EMAIL = "email";
    public static final String INTENT_EXTRA_BUY_TICKET = "buy_ticket";

    public static final String INTENT_EXTRA_ACTIVATED_MOBILE_PHONE = "activated_mobile_phone";
    public static final String INTENT_EXTRA_CHANGE_CONNECTION = "change_connection";
    public static final String INTENT_EXTRA_CHECK_DEVICE_LIST = "check_device_list";

    public static final String INTENT_EXTRA_AUTO_LOGIN_TOAST_MESSAGE = "auto_login_toast_message";
    public static final String INTENT_EXTRA_AUTO_LOGIN_ID = "auto_login_id";
    public static final String INTENT_EXTRA_ACTION_BAR_TITLE = "action_bar_title";

    public static final String INTENT_EXTRA_NOTICE_ID = "notice_id";
    public static final String INTENT_EXTRA_RECOMMENDER_ID = "recommender_id";

    public static final String INTENT_EXTRA_CAMERA_ID = "camera_id";
    public static final String INTENT_EXTRA_BATTLE_AI_ID = "battle_ai_id";
    public static final String INTENT_EXTRA_BATTLE_NOTELIST_FILE_PATH = "battle_noteList_path";

    /**
     * Width that ConvertSongNumber pads with leading zeros, and so the width of the number part in
     * song file names and URLs.
     */
    public static final int SONG_NUMBER_LENGTH = 5;
    /**
     * The limited play time is 1000 × 60 = 60,000. The separate value -1 marks unlimited play.
     */
    public static final int SONG_PLAY_LIMIT_TIME = 1000 * 60;
    public static final int SONG_PLAY_UNLIMIT_TIME = -1;

    public static final int DEFAULT_PITCH_LIMIT_VALUE = 5;

    public static final int CUSTOM_DIALOG_TAG_NONE = 0;
    public static final int CUSTOM_DIALOG_FINISH = 1;
    public static final int CUSTOM_DIALOG_CHANGE_CONNECTION = 2;
    public static final int CUSTOM_DIALOG_ADD_FAVORITE_SONG = 3;
    public static final int CUSTOM_DIALOG_DELETE_FAVORITE_SONG = 4;
    public static final int CUSTOM_DIALOG_START_SELECT_SONG = 5;

    public static final int SONG_MODE_HOME = 0;
    public static final int SONG_MODE_GAME = 1;
    public static final int SONG_MODE_FINISH = -1;

    /**
     * Parallel to the name list below: entry i of this raw-resource ID array pairs with entry i of
     * the file-name array, so the two must keep the same length and order.
     */
    public static final int[] DEFAULT_BUILT_IN_BACKGROUND_MOVIE_FILE_ID_LIST = new int[]{
            R.raw.dn_hd_276};
    public static final String[] DEFAULT_BUILT_IN_BACKGROUND_MOVIE_FILE_NAME_LIST = new String[]{
            "00000_dn_hd_276.dat"};

    private static final String sAdsId = "YOUR_ADMOB_AD_UNIT_ID";

    /**
     * Created only once, by InitializeFeatures. GetFeatures returns null before that, so
     * GetRootDirectory, the URL builders and GetUseLanguage depend on initialization having
     * already happened.
     */
    private static ApplicationFeatures sApplicationFeatures = null;
    private static int SONG_MODE;//현재 노래 모드 값 - 0(홈), 1(게임), -1(끝남)
    private static int GAME_MODE;//0(BATTLE) 1(SINGLE)
    /**
     * Set by SetLogin and cleared by SetLogout. IsLogined and the GetLogin... getters read only
     * this in-memory object, never the saved preferences.
     */
    private static UserData sUserData = null;
    /**
     * Replaced by the UpdateContentStateDefine overloads and read by IsExpired, GetPaymentName and
     * the ticket getters. Each of these falls back to an expired or empty result while it is null.
     */
    private static ContentStateDefine sContentStateDefine = null;
    /**
     * Both tables map a song number to itself and are used as sets. Null means no list is loaded,
     * in which case IsBanSong and IsFreeSong return false.
     */
    private static Hashtable<Integer, Integer> sBanSongTable = null;
    private static Hashtable<Integer, Integer> sFreeSongTable = null;
    /**
     * The play queue. Every play-list method synchronizes on sPlayListObject, creating that lock
     * object first if it is still null.
     */
    private static ArrayList<PlaySongData> sPlayList = null;
    private static Object sPlayListObject = null;

    /**
     * These hold the latest and minimum app version codes received through
     * UpdateServerAppVersionCode. InitializeServerAppVersionCode resets both to 1.
     */
    private static int sServerAppVersionCode = 0;
    private static int sServerAppMinVersionCode = 0;

    /**
     * Pending background-movie downloads, plus the task currently downloading them.
     * StartDownloadEssentialBackgroundMovieFile stops any running task before it creates a new
     * one.
     */
    private static ArrayList<DownloadFileData> sEssentialBackgroundMovieFileList = null;
    private static DownloadManager.DownloadEssentialBackgroundMovieFileTask sDownloadEssentialBackgroundMovieFileTask = null;
    private static MP3ConvertThread sMP3ConvertThread = null;

    /**
     * Maps a selected song number to its file size. Adding the same number twice keeps only the
     * latest size.
     */
    private static Hashtable<Integer, Long> sSelectedDownloadSongTable = null;

    public static final String[] COPYLIGHT_CODE_BAN_LIST = new String[]{
            "0002", "0003", "0005", "0006", "0009",
            "0011", "0012", "0013", "0014", "0015",
            "0016", "0024"
    };


    public static int GetCurrentSongMode() {
        return SONG_MODE;
    }

    public static void SetCurrentSongMode(int mode) {
        SONG_MODE = mode;
    }

    public static int GetCurrentGameMode() {
        return GAME_MODE;
    }

    public static void SetCurrentGameMode(int mode) {
        GAME_MODE = mode;
    }

    /**
     * GetCurrentServerMode returns SERVER_TYPE_PRODUCTION as written, so this gives false. It does
     * not depend on the server_type preference that GetServerType reads.
     */
    public static boolean IsDebugMode() {
        return GetCurrentServerMode() == SERVER_TYPE_DEVELOPMENT ? true : false;
    }

    /**
     * Application 내부 data 경로
     *
     * @param context
     * @return
     */
    public static String GetInternalDataDirectory(Context context) {
        // Returns null for a null context. The callers below append to this result without
        // checking it.
        return context != null ? context.getFilesDir().getPath() : null;
    }

    /**
     * 파일 저장 관련 root 경로
     *
     * @return
     */
    public static String GetRootDirectory() {
        // The external root sits under shared external storage and is named by
        // ApplicationFeatures. The movie, note temp, song, temp and record directories all build
        // on it. The note cache, song cache, internal temp and thumbnail directories sit under the
        // private files dir instead.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + GetFeatures().GetRootDirectoryName();
    }

    /**
     * Application 내부 임시 data 경로
     *
     * @param context
     * @return
     */
    public static String GetInternalTempDirectory(Context context) {
        return GetInternalDataDirectory(context) + File.separator + TEMP_DIRECTORY_NAME;
    }

    /**
     * Application 내부 노래 cache 경로
     *
     * @param context
     * @return
     */
    public static String GetSongCacheDirectory(Context context) {
        return GetInternalDataDirectory(context) + File.separator + SONG_CACHE_DIRECTORY_NAME;
    }

    /**
     * 동영상 경로
     *
     * @param context
     * @return
     */
    public static String GetMovieDirectory(Context context) {
        // The context parameter is not used; the path depends only on GetRootDirectory.
        // GetSongDirectory and GetTempDirectory below behave the same way.
        return GetRootDirectory() + File.separator + MOVIE_DIRECTORY_NAME;
    }

    /**
     * Application 내부 NoteList 경로
     *
     * @param context
     * @return
     */
    public static String GetNoteDirectory(Context context) {
        return GetInternalDataDirectory(context) + File.separator + NOTE_DIRECTORY_NAME;
    }

    public static String GetNoteTempDataDirectory() {
        return GetRootDirectory() + File.separator + NOTE_TMEP_DATA_DIRECTORY_NAME;
    }

    /**
     * 노래 파일 저장 폴더 경로
     *
     * @param context
     * @return
     */
    public static String GetSongDirectory(Context context) {
        return GetRootDirectory() + File.separator + SONG_DIRECTORY_NAME;
    }

    /**
     * 임시 폴더 경로
     *
     * @param context
     * @return
     */
    public static String GetTempDirectory(Context context) {
        return GetRootDirectory() + File.separator + TEMP_DIRECTORY_NAME;
    }

    /**
     * Database 저장 폴더 경로
     *
     * @param context
     * @return
     */
    public static String GetDatabaseDirectory(Context context) {
        // Built by hand from the package name rather than from the context's own directory
        // methods, so context must be non-null.
        return "/data/data/" + context.getPackageName() + File.separator + DATABASE_DIRECTORY_NAME;
    }

    /**
     * Thumbnail 저장 폴더 경로
     *
     * @param context
     * @return
     */
    public static String GetThumbnailDirectory(Context context) {
        return GetInternalDataDirectory(context) + File.separator + THUMBNAIL_DIRECTORY_NAME;
    }

    /**
     * Record 저장 폴더 경로
     *
     * @return
     */
    public static String GetRecordlDirectory() {
        return GetRootDirectory() + File.separator + RECORD_DIRECTORY_NAME;
    }

    /**
     * 다운로드 하여 저장할 Thumbnail 파일 절대경로 생성
     *
     * @param context
     * @param fileName
     * @return
     */
    public static String GetThumbnailFile(Context context, String fileName) {
        // fileName is given without an extension and ".jpg" is appended. The file lives under the
        // private thumbnail directory.
        return GetThumbnailDirectory(context) + File.separator + fileName + ".jpg";
    }

    /**
     * 다운로드 받을 노래 파일의 서버 URL 리턴
     *
     * @param songNumber
     * @return
     */
    public static String GetDownloadSongFileURL(int songNumber) {
        // Uses the same padded number and extension as GenerateSongFilePath, so a file downloaded
        // from here matches the local name. For example, song 42 gives base URL + "00042." +
        // extension. The legacy variant differs only in its base URL.
        return GetFeatures().GetSongFileServerURL() + ConvertSongNumber(songNumber) + "." + KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION;
    }

    public static String GetDownloadSongLegacyFileURL(int songNumber) {
        return GetFeatures().GetSongFileLegacyServerURL() + ConvertSongNumber(songNumber) + "." + KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION;
    }

    /**
     * 다운로드 받을 note list 파일의 서버 URL 리턴
     *
     * @param filePath
     * @return
     */
    public static String GetDownloadNoteListURL(String filePath) {
        // filePath is joined to the file-server base URL as-is, with no separator added.
        return GetFeatures().GetFileServerURL() + filePath;
    }

    /**
     * Song 파일 절대경로 생성
     *
     * @param songPath
     * @param songNumber
     * @return
     */
    public static String GenerateSongFilePath(String songPath, int songNumber) {
        // Song 42 with songPath "/x" gives "/x/00042." followed by the encryption-file extension,
        // the same name used in the download URL.
        String songFilePath = songPath + File.separator + ConvertSongNumber(songNumber) + "." + KaraokeFeatures.FEATURE_USE_ENCRYPTION_FILE_EXTENSION;
        return songFilePath;
    }

    /**
     * Song 파일 절대경로 생성
     *
     * @param songPath
     * @param songNumber
     * @return
     */
    public static String GenerateSongFilePath(String songPath, int songNumber, String extension) {
        String songFilePath = songPath + File.separator + ConvertSongNumber(songNumber) + "." + extension;
        return songFilePath;
    }
    /**
     * 추천인 ID가 포함된 공유 URL 리턴
     */
    public static String GetShareURL(String recommenderId) {
        // recommenderId is inserted into the query string unencoded.
        String shareURL = GetFeatures().GetApiURL() + "applicationInstall.do?recommenderId=" + recommenderId;
        return shareURL;
    }

    /**
     * Song 녹음 파일의 절대경로 리턴 (0 : 노래, 1 : MP3, 2 : MIDI, 3 : 동영상)
     *
     * @param songNumber
     * @return
     */
    public static String[] GenerateRecordFilePath(int songNumber) {
        // The timestamp has one-second resolution, so two calls for the same song within the same
        // second return identical paths.
        String recordFileName = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis()));
        // For example, song 42 gives "<timestamp>_00042_voice.pcm" under the record directory. The
        // suffixes written here match the RECORD_FILE_PREFIX_* constants.
        String recordVoiceFilePath = GetRecordlDirectory() + File.separator + recordFileName + "_" + ConvertSongNumber(songNumber) + "_voice.pcm";
        String recordMP3FilePath = GetRecordlDirectory() + File.separator + recordFileName + "_" + ConvertSongNumber(songNumber) + "_mp3.pcm";
        String recordMidiFilePath = GetRecordlDirectory() + File.separator + recordFileName + "_" + ConvertSongNumber(songNumber) + "_midi.pcm";
        String recordCameraFilePath = GetRecordlDirectory() + File.separator + recordFileName + "_" + ConvertSongNumber(songNumber) + "_camera.mp4";

        // The array order is fixed: index 0 is voice, 1 is MP3, 2 is MIDI and 3 is camera video.
        // Callers index into it by position.
        return new String[]{recordVoiceFilePath, recordMP3FilePath, recordMidiFilePath, recordCameraFilePath};
    }

    /**
     * server type 설정 값 저장
     *
     * @param context
     * @param type
     */
    public static void SetServerType(Context context, int type) {
        // commit() writes synchronously. After this call, every other accessor switches to the key
        // set for the new type on its next call.
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("server_type", type);
        editor.commit();
    }

    /**
     * server type 설정 값 리턴(default : 0 - production)
     *
     * @param context
     * @return
     */
    public static int GetServerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        return prefs.getInt("server_type", SERVER_TYPE_PRODUCTION);
    }

    public static int GetPreviousApplicationVersionCode(Context context) {
        // Returns -1 when context is null, and 0 when no version has been stored yet for the
        // current server type.
        int previousVersionCode = -1;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);

            if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
                previousVersionCode = prefs.getInt("production_previous_application_version_code", 0);
            } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
                previousVersionCode = prefs.getInt("staging_previous_application_version_code", 0);
            } else {
                previousVersionCode = prefs.getInt("development_previous_application_version_code", 0);
            }
        }
        return previousVersionCode;
    }

    public static boolean SetCurrentApplicationVersionCode(Context context) {
        if (context != null) {
            int currentVersionCode = -1;

            try {
                // If the package lookup throws, currentVersionCode stays -1 and the check below
                // returns false without writing anything.
                currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Only a positive version code is stored, so the call reports success only when a real
            // code was found.
            if (currentVersionCode > 0) {
                SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
                    editor.putInt("production_previous_application_version_code", currentVersionCode);
                } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
                    editor.putInt("staging_previous_application_version_code", currentVersionCode);
                } else {
                    editor.putInt("development_previous_application_version_code", currentVersionCode);
                }

                editor.commit();

                return true;
            }
        }
        return false;
    }

    public static long GetSongDBLatestUpdateDate(Context context) {
        // Defaults to 0 when nothing is stored, and also when context is null.
        long songDBLatestUpdateDate = 0;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);

            if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
                songDBLatestUpdateDate = prefs.getLong("production_song_db_latest_update_date", 0);
            } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
                songDBLatestUpdateDate = prefs.getLong("staging_song_db_latest_update_date", 0);
            } else {
                songDBLatestUpdateDate = prefs.getLong("development_song_db_latest_update_date", 0);
            }
        }
        return songDBLatestUpdateDate;
    }

    public static boolean SetSongDBLatestUpdateDate(Context context, long songDBLatestUpdateDate) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
                editor.putLong("production_song_db_latest_update_date", songDBLatestUpdateDate);
            } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
                editor.putLong("staging_song_db_latest_update_date", songDBLatestUpdateDate);
            } else {
                editor.putLong("development_song_db_latest_update_date", songDBLatestUpdateDate);
            }

            editor.commit();

            return true;
        }
        return false;
    }

    public static long GetThumbnailLatestUpdateDate(Context context) {
        long thumbnailLatestUpdateDate = 0;
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);

            if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
                thumbnailLatestUpdateDate = prefs.getLong("production_thumbnail_latest_update_date", 0);
            } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
                thumbnailLatestUpdateDate = prefs.getLong("staging_thumbnail_latest_update_date", 0);
            } else {
                thumbnailLatestUpdateDate = prefs.getLong("development_thumbnail_latest_update_date", 0);
            }
        }
        return thumbnailLatestUpdateDate;
    }

    public static boolean SetThumbnailLatestUpdateDate(Context context, long thumbnailLatestUpdateDate) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
                editor.putLong("production_thumbnail_latest_update_date", thumbnailLatestUpdateDate);
            } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
                editor.putLong("staging_thumbnail_latest_update_date", thumbnailLatestUpdateDate);
            } else {
                editor.putLong("development_thumbnail_latest_update_date", thumbnailLatestUpdateDate);
            }

            editor.commit();

            return true;
        }
        return false;
    }

    /**
     * 로그인에 성공하였을 경우 로그인에 성공한 데이터를 사용자의 스마트폰에 저장한다
     *
     * @param context
     * @param userData
     */
    public static void SaveLoginData(Context context, UserData userData) {
        // Seven UserData fields are encrypted and stored, together with a plain boolean
        // login-state flag that HasSavedLoginData reads.
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String loginStateBooleanKey, loginAccountTypeStringKey, loginIDStringKey, loginPasswordStringKey,
                loginEmailStringKey, loginPhoneNumberStringKey, loginThumbnailPathStringKey, loginNickNameStringKey;
        String loginAccountType, loginID, loginPassword, loginEmail, loginPhoneNumber, loginThumbnailPath, loginNickName;

        //사용자가 입력한 데이터는 암호화 하여 저장
        loginAccountType = userData.GetAccountType();
        loginID = userData.GetID();
        loginPassword = userData.GetPassword();
        loginEmail = userData.GetEmail();
        loginPhoneNumber = userData.GetPhoneNumber();
        loginThumbnailPath = userData.GetThumbnailPath();
        loginNickName = userData.GetNickName();

        loginAccountType = Utils.EncryptionString(ENCRYPTION_KEY, loginAccountType);
        loginID = Utils.EncryptionString(ENCRYPTION_KEY, loginID);
        loginPassword = Utils.EncryptionString(ENCRYPTION_KEY, loginPassword);
        loginEmail = Utils.EncryptionString(ENCRYPTION_KEY, loginEmail);
        loginPhoneNumber = Utils.EncryptionString(ENCRYPTION_KEY, loginPhoneNumber);
        loginThumbnailPath = Utils.EncryptionString(ENCRYPTION_KEY, loginThumbnailPath);
        loginNickName = Utils.EncryptionString(ENCRYPTION_KEY, loginNickName);

        // Key set chosen by the current server type; each of the three environments keeps its own
        // saved login.
        if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
            loginStateBooleanKey = "production_login_state";
            loginAccountTypeStringKey = "production_login_account_type";
            loginIDStringKey = "production_login_id";
            loginPasswordStringKey = "production_login_password";
            loginEmailStringKey = "production_login_email";
            loginPhoneNumberStringKey = "production_login_phone_number";
            loginThumbnailPathStringKey = "production_login_thumbnail_path";
            loginNickNameStringKey = "production_login_nickname";
        } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
            loginStateBooleanKey = "staging_login_state";
            loginAccountTypeStringKey = "staging_login_account_type";
            loginIDStringKey = "staging_login_id";
            loginPasswordStringKey = "staging_login_password";
            loginEmailStringKey = "staging_login_email";
            loginPhoneNumberStringKey = "staging_login_phone_number";
            loginThumbnailPathStringKey = "staging_login_thumbnail_path";
            loginNickNameStringKey = "staging_login_nickname";
        } else {
            loginStateBooleanKey = "development_login_state";
            loginAccountTypeStringKey = "development_login_account_type";
            loginIDStringKey = "development_login_id";
            loginPasswordStringKey = "development_login_password";
            loginEmailStringKey = "development_login_email";
            loginPhoneNumberStringKey = "development_login_phone_number";
            loginThumbnailPathStringKey = "development_login_thumbnail_path";
            loginNickNameStringKey = "development_login_nickname";
        }

        // Storing true here is what makes HasSavedLoginData report a saved login;
        // GetSavedLoginData itself never checks this flag.
        editor.putBoolean(loginStateBooleanKey, true);
        editor.putString(loginAccountTypeStringKey, loginAccountType);
        editor.putString(loginIDStringKey, loginID);
        editor.putString(loginPasswordStringKey, loginPassword);
        editor.putString(loginEmailStringKey, loginEmail);
        editor.putString(loginPhoneNumberStringKey, loginPhoneNumber);
        editor.putString(loginThumbnailPathStringKey, loginThumbnailPath);
        editor.putString(loginNickNameStringKey, loginNickName);
        editor.commit();
    }

    /**
     * 로그인을 성공한 후 암호를 변경하거나 email을 설정하는 경우 저장된 암호와 email을 업데이트 한다
     */
    public static void UpdateSavedPassword(Context context, String password) {
        // Rewrites only the encrypted password key; the login-state flag and the other fields stay
        // as they were.
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String loginPasswordStringKey;
        String loginPassword = password;
        loginPassword = Utils.EncryptionString(ENCRYPTION_KEY, loginPassword);

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
            loginPasswordStringKey = "production_login_password";
        } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
            loginPasswordStringKey = "staging_login_password";
        } else {
            loginPasswordStringKey = "development_login_password";
        }

        editor.putString(loginPasswordStringKey, loginPassword);
        editor.commit();
    }

    /**
     * 로그인을 성공한 후 암호를 변경하거나 email을 설정하는 경우 저장된 암호와 email을 업데이트 한다
     */
    public static void UpdateSavedEmail(Context context, String email) {
        // Rewrites only the encrypted email key for the current server type.
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String loginEmailStringKey;
        String loginEmail = email;
        loginEmail = Utils.EncryptionString(ENCRYPTION_KEY, loginEmail);

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
            loginEmailStringKey = "production_login_email";
        } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
            loginEmailStringKey = "staging_login_email";
        } else {
            loginEmailStringKey = "development_login_email";
        }

        editor.putString(loginEmailStringKey, loginEmail);
        editor.commit();
    }

    /**
     * 로그인 정보를 제거한다(empty value)
     *
     * @param context
     */
    public static void ClearSavedLoginData(Context context) {
        // Writes false and empty strings instead of removing the keys. GetSavedLoginData sees the
        // empty values and skips decryption.
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String loginStateBooleanKey, loginAccountTypeStringKey, loginIDStringKey, loginPasswordStringKey,
                loginEmailStringKey, loginPhoneNumberStringKey, loginThumbnailPathStringKey, loginNickNameStringKey;

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
            loginStateBooleanKey = "production_login_state";
            loginAccountTypeStringKey = "production_login_account_type";
            loginIDStringKey = "production_login_id";
            loginPasswordStringKey = "production_login_password";
            loginEmailStringKey = "production_login_email";
            loginPhoneNumberStringKey = "production_login_phone_number";
            loginThumbnailPathStringKey = "production_login_thumbnail_path";
            loginNickNameStringKey = "production_login_nickname";
        } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
            loginStateBooleanKey = "staging_login_state";
            loginAccountTypeStringKey = "staging_login_account_type";
            loginIDStringKey = "staging_login_id";
            loginPasswordStringKey = "staging_login_password";
            loginEmailStringKey = "staging_login_email";
            loginPhoneNumberStringKey = "staging_login_phone_number";
            loginThumbnailPathStringKey = "staging_login_thumbnail_path";
            loginNickNameStringKey = "staging_login_nickname";
        } else {
            loginStateBooleanKey = "development_login_state";
            loginAccountTypeStringKey = "development_login_account_type";
            loginIDStringKey = "development_login_id";
            loginPasswordStringKey = "development_login_password";
            loginEmailStringKey = "development_login_email";
            loginPhoneNumberStringKey = "development_login_phone_number";
            loginThumbnailPathStringKey = "development_login_thumbnail_path";
            loginNickNameStringKey = "development_login_nickname";
        }

        editor.putBoolean(loginStateBooleanKey, false);
        editor.putString(loginAccountTypeStringKey, "");
        editor.putString(loginIDStringKey, "");
        editor.putString(loginPasswordStringKey, "");
        editor.putString(loginEmailStringKey, "");
        editor.putString(loginPhoneNumberStringKey, "");
        editor.putString(loginThumbnailPathStringKey, "");
        editor.putString(loginNickNameStringKey, "");
        editor.commit();
    }

    /**
     * 로그인 성공 후 저장된 로그인 데이터 정보를 획득한다
     *
     * @param context
     * @return
     */
    public static UserData GetSavedLoginData(Context context) {
        // Returns a UserData built from empty strings when nothing is saved, so callers check
        // HasSavedLoginData first to tell the two cases apart.
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        String loginAccountTypeStringKey, loginIDStringKey, loginPasswordStringKey,
                loginEmailStringKey, loginPhoneNumberStringKey, loginThumbnailPathStringKey, loginNickNameStringKey;
        String loginAccountType, loginID, loginPassword, loginEmail, loginPhoneNumber, loginThumbnailPath, loginNickName;

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
            loginAccountTypeStringKey = "production_login_account_type";
            loginIDStringKey = "production_login_id";
            loginPasswordStringKey = "production_login_password";
            loginEmailStringKey = "production_login_email";
            loginPhoneNumberStringKey = "production_login_phone_number";
            loginThumbnailPathStringKey = "production_login_thumbnail_path";
            loginNickNameStringKey = "production_login_nickname";

            loginAccountType = prefs.getString(loginAccountTypeStringKey, "");
            loginID = prefs.getString(loginIDStringKey, "");
            loginPassword = prefs.getString(loginPasswordStringKey, "");
            loginEmail = prefs.getString(loginEmailStringKey, "");
            loginPhoneNumber = prefs.getString(loginPhoneNumberStringKey, "");
            loginThumbnailPath = prefs.getString(loginThumbnailPathStringKey, "");
            loginNickName = prefs.getString(loginNickNameStringKey, "");
        } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
            loginAccountTypeStringKey = "staging_login_account_type";
            loginIDStringKey = "staging_login_id";
            loginPasswordStringKey = "staging_login_password";
            loginEmailStringKey = "staging_login_email";
            loginPhoneNumberStringKey = "staging_login_phone_number";
            loginThumbnailPathStringKey = "staging_login_thumbnail_path";
            loginNickNameStringKey = "staging_login_nickname";

            loginAccountType = prefs.getString(loginAccountTypeStringKey, "");
            loginID = prefs.getString(loginIDStringKey, "");
            loginPassword = prefs.getString(loginPasswordStringKey, "");
            loginEmail = prefs.getString(loginEmailStringKey, "");
            loginPhoneNumber = prefs.getString(loginPhoneNumberStringKey, "");
            loginThumbnailPath = prefs.getString(loginThumbnailPathStringKey, "");
            loginNickName = prefs.getString(loginNickNameStringKey, "");
        } else {
            loginAccountTypeStringKey = "development_login_account_type";
            loginIDStringKey = "development_login_id";
            loginPasswordStringKey = "development_login_password";
            loginEmailStringKey = "development_login_email";
            loginPhoneNumberStringKey = "development_login_phone_number";
            loginThumbnailPathStringKey = "development_login_thumbnail_path";
            loginNickNameStringKey = "development_login_nickname";

            loginAccountType = prefs.getString(loginAccountTypeStringKey, "");
            loginID = prefs.getString(loginIDStringKey, "");
            loginPassword = prefs.getString(loginPasswordStringKey, "");
            loginEmail = prefs.getString(loginEmailStringKey, "");
            loginPhoneNumber = prefs.getString(loginPhoneNumberStringKey, "");
            loginThumbnailPath = prefs.getString(loginThumbnailPathStringKey, "");
            loginNickName = prefs.getString(loginNickNameStringKey, "");
        }

        // Only non-empty values are decrypted, so cleared or never-written fields pass through as
        // empty strings.
        if (loginAccountType.length() > 0) {
            loginAccountType = Utils.DecryptionString(ENCRYPTION_KEY, loginAccountType);
        }
        if (loginID.length() > 0) {
            loginID = Utils.DecryptionString(ENCRYPTION_KEY, loginID);
        }
        if (loginPassword.length() > 0) {
            loginPassword = Utils.DecryptionString(ENCRYPTION_KEY, loginPassword);
        }
        if (loginEmail.length() > 0) {
            loginEmail = Utils.DecryptionString(ENCRYPTION_KEY, loginEmail);
        }
        if (loginPhoneNumber.length() > 0) {
            loginPhoneNumber = Utils.DecryptionString(ENCRYPTION_KEY, loginPhoneNumber);
        }
        if (loginThumbnailPath.length() > 0) {
            loginThumbnailPath = Utils.DecryptionString(ENCRYPTION_KEY, loginThumbnailPath);
        }
        if (loginNickName.length() > 0) {
            loginNickName = Utils.DecryptionString(ENCRYPTION_KEY, loginNickName);
        }

        UserData userData = new UserData(loginAccountType, loginID, loginPassword, loginEmail, loginPhoneNumber, loginThumbnailPath, loginNickName);
        return userData;
    }

    /**
     * 로그인하였던 정보가 남아있는지를 리턴
     *
     * @param context
     * @return
     */
    public static boolean HasSavedLoginData(Context context) {
        boolean loginState = false;
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
            loginState = prefs.getBoolean("production_login_state", false);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
            loginState = prefs.getBoolean("staging_login_state", false);
        } else {
            loginState = prefs.getBoolean("development_login_state", false);
        }

        return loginState;
    }

    /**
     * The expired flag is stored as one of two encrypted words, "Expire" or "Effect", rather than
     * as a boolean.
     */
    public static void SetContentExpireState(Context context, boolean isContentExpire){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String expireState = "";
        if(isContentExpire){
            expireState = Utils.EncryptionString(ENCRYPTION_KEY, "Expire");
        }else {
            expireState = Utils.EncryptionString(ENCRYPTION_KEY, "Effect");
        }

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
            editor.putString("production_content_state_is_expire", expireState);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
            editor.putString("staging_content_state_is_expire", expireState);
        } else {
            editor.putString("development_content_state_is_expire", expireState);
        }

        editor.commit();
    }

    public static boolean GetContentExpireState(Context context) {
        // Starts as expired, and only a stored value that decrypts to exactly "Effect" switches it
        // to false. A missing value, an empty decryption or any other text all give true.
        boolean isContentExpire = true;

        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        String expireState = "";
        if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
            expireState = prefs.getString("production_content_state_is_expire", "");
        }else if (GetServerType(context) == SERVER_TYPE_STAGING) {
            expireState = prefs.getString("staging_content_state_is_expire", "");
        } else {
            expireState = prefs.getString("development_content_state_is_expire", "");
        }

        if(expireState != null && expireState.length() > 0){
            expireState = Utils.DecryptionString(ENCRYPTION_KEY, expireState);
            if(expireState != null && expireState.length() > 0){
                if(expireState.equals("Effect")){
                    isContentExpire = false;
                }
            }
        }

        return isContentExpire;
    }

    public static void SetContentPlayCount(Context context, int contentPlayCount) {
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // The count is stored as its decimal text, encrypted. For example, 100 is written as the
        // encryption of "100".
        String encPlayCount = Utils.EncryptionString(ENCRYPTION_KEY, contentPlayCount + "");

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
            editor.putString("production_content_state_play_count", encPlayCount);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
            editor.putString("staging_content_state_play_count", encPlayCount);
        } else {
            editor.putString("development_content_state_play_count", encPlayCount);
        }

        editor.commit();
    }

    public static int GetContentPlayCount(Context context) {
        int contentPlayCount = 0;

        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        String encPlayCount = "";
        if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
            encPlayCount = prefs.getString("production_content_state_play_count", "");
        } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
            encPlayCount = prefs.getString("staging_content_state_play_count", "");
        } else {
            encPlayCount = prefs.getString("development_content_state_play_count", "");
        }

        // A missing value, an empty decryption or text that does not parse all leave the count at
        // 0.
        if(encPlayCount != null && encPlayCount.length() > 0){
            encPlayCount = Utils.DecryptionString(ENCRYPTION_KEY, encPlayCount);
            if(encPlayCount != null && encPlayCount.length() > 0){
                try{
                    contentPlayCount = Integer.parseInt(encPlayCount);
                }catch(Exception e){

                }
            }
        }

        return contentPlayCount;
    }

    public static void SetContentExpiredDate(Context context, String contentExpiredDate){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // UpdateContentStateDefine passes "" here when content is expired, so an empty string is
        // encrypted and stored in that case.
        String encExpiredDate = Utils.EncryptionString(ENCRYPTION_KEY, contentExpiredDate);

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
            editor.putString("production_content_state_expired_date", encExpiredDate);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
            editor.putString("staging_content_state_expired_date", encExpiredDate);
        } else {
            editor.putString("development_content_state_expired_date", encExpiredDate);
        }

        editor.commit();
    }

    public static String GetContentExpiredDate(Context context){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        String encExpiredDate = "";
        if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
            encExpiredDate = prefs.getString("production_content_state_expired_date", "");
        } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
            encExpiredDate = prefs.getString("staging_content_state_expired_date", "");
        } else {
            encExpiredDate = prefs.getString("development_content_state_expired_date", "");
        }

        // An empty stored value is returned as "" without decryption; otherwise the decrypted text
        // is returned.
        if(encExpiredDate != null && encExpiredDate.length() > 0){
            encExpiredDate = Utils.DecryptionString(ENCRYPTION_KEY, encExpiredDate);
        }

        return encExpiredDate;
    }

    public static void SetUseLanguage(Context context, String language) {
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
            // The language is stored as plain text, not encrypted like the content-state values.
            editor.putString("production_use_language", language);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
            editor.putString("staging_use_language", language);
        } else {
            editor.putString("development_use_language", language);
        }

        editor.commit();
    }

    public static String GetUseLanguage(Context context) {
        String applicationLanguage = "";
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
            // When no language has been stored, the default comes from ApplicationFeatures, so
            // InitializeFeatures must have run.
            applicationLanguage = prefs.getString("production_use_language", GetFeatures().GetDefaultLocale());
        } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
            applicationLanguage = prefs.getString("staging_use_language", GetFeatures().GetDefaultLocale());
        } else {
            applicationLanguage = prefs.getString("development_use_language", GetFeatures().GetDefaultLocale());
        }

        return applicationLanguage;
    }

    public static void IncreaseNoticeCount(Context context) {
        // Read-modify-write: reads the current count through GetNoticeCount, adds 1 and stores the
        // result. Starting from no stored value gives 1.
        int noticeCount = GetNoticeCount(context);
        noticeCount += 1;
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
            editor.putInt("production_notice_count", noticeCount);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
            editor.putInt("staging_notice_count", noticeCount);
        } else {
            editor.putInt("development_notice_count", noticeCount);
        }

        editor.commit();
    }

    public static int GetNoticeCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        int noticeCount = 0;

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
            noticeCount = prefs.getInt("production_notice_count", 0);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
            noticeCount = prefs.getInt("staging_notice_count", 0);
        } else {
            noticeCount = prefs.getInt("development_notice_count", 0);
        }

        return noticeCount;
    }

    public static void ClearNoticeCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
            editor.putInt("production_notice_count", 0);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
            editor.putInt("staging_notice_count", 0);
        } else {
            editor.putInt("development_notice_count", 0);
        }

        editor.commit();
    }

    public static void SetPopupNotShowDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
            // The current time in milliseconds is stored as a decimal string, and
            // GetPopupNotShowDate parses it back.
            editor.putString("production_popup_not_show_date", System.currentTimeMillis() + "");
        } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
            editor.putString("staging_popup_not_show_date", System.currentTimeMillis() + "");
        } else {
            editor.putString("development_popup_not_show_date", System.currentTimeMillis() + "");
        }

        editor.commit();
    }

    public static void ClearPopupNotShowDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
            // The clear methods write "0" rather than removing the key, so the getter reads 0
            // either way.
            editor.putString("production_popup_not_show_date", "0");
        } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
            editor.putString("staging_popup_not_show_date", "0");
        } else {
            editor.putString("development_popup_not_show_date", "0");
        }

        editor.commit();
    }

    public static long GetPopupNotShowDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        long popupNotShowDate = 0;
        String timeString = "";

        try {
            if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
                timeString = prefs.getString("production_popup_not_show_date", "0");
            } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
                timeString = prefs.getString("staging_popup_not_show_date", "0");
            } else {
                timeString = prefs.getString("development_popup_not_show_date", "0");
            }

            // A stored value that cannot be parsed, or any thrown exception, leaves the result at
            // 0.
            popupNotShowDate = Long.parseLong(timeString);
        } catch (Exception e) {
        }

        return popupNotShowDate;
    }

    public static void UpdatePopupNotShowIDList(Context context, ArrayList<String> popupIDList) {
        // Merges the new IDs into the stored set; the Hashtable drops duplicates, so an ID passed
        // twice is stored once.
        Hashtable<String, String> notShowPopupTable = GetPopupNotShowIDList(context);

        if (popupIDList != null && popupIDList.size() > 0) {
            for (int i = 0; i < popupIDList.size(); i++) {
                notShowPopupTable.put(popupIDList.get(i), popupIDList.get(i));
            }
        }

        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        StringBuffer popupIDListBuffer = new StringBuffer();
        // The order comes from Hashtable.keySet, which has no defined order, so the stored
        // string's ID order can change between writes.
        ArrayList<String> resultList = new ArrayList<String>(notShowPopupTable.keySet());
        if (resultList.size() > 0) {
            for (int i = 0; i < resultList.size(); i++) {
                popupIDListBuffer.append(resultList.get(i) + "");
                // A separator goes only between IDs. For example, {a, b, c} is stored as "a_b_c",
                // and an empty set as "".
                if (i < resultList.size() - 1) {
                    popupIDListBuffer.append("_");
                }
            }
        }

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
            editor.putString("production_popup_not_show_id_list", popupIDListBuffer.toString());
        } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
            editor.putString("staging_popup_not_show_id_list", popupIDListBuffer.toString());
        } else {
            editor.putString("development_popup_not_show_id_list", popupIDListBuffer.toString());
        }

        editor.commit();
    }

    public static void ClearPopupNotShowIDList(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
            editor.putString("production_popup_not_show_id_list", "");
        } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
            editor.putString("staging_popup_not_show_id_list", "");
        } else {
            editor.putString("development_popup_not_show_id_list", "");
        }

        editor.commit();
    }

    public static Hashtable<String, String> GetPopupNotShowIDList(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        String idListString = "";

        try {
            if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
                idListString = prefs.getString("production_popup_not_show_id_list", "");
            } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
                idListString = prefs.getString("staging_popup_not_show_id_list", "");
            } else {
                idListString = prefs.getString("development_popup_not_show_id_list", "");
            }
        } catch (Exception e) {
        }

        Hashtable<String, String> idTable = new Hashtable<String, String>();
        if (idListString != null && idListString.length() > 0) {
            // Splits the stored string on "_". "a_b_c" gives keys a, b and c, and an ID that
            // itself contains an underscore comes back as separate pieces.
            String[] idArray = idListString.split("_");
            if (idArray != null && idArray.length > 0) {
                for (int i = 0; i < idArray.length; i++) {
                    try {
                        idTable.put(idArray[i], idArray[i]);
                    } catch (Exception e) {

                    }
                }
            }
        }
        return idTable;
    }

    public static void SetScoreDisplay(Context context, boolean isScoreDisplay) {
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
            editor.putBoolean("production_score_display", isScoreDisplay);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
            editor.putBoolean("staging_score_display", isScoreDisplay);
        } else {
            editor.putBoolean("development_score_display", isScoreDisplay);
        }

        editor.commit();
    }

    public static boolean IsScoreDisplay(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION) {
            // Scores are shown by default when nothing is stored.
            return prefs.getBoolean("production_score_display", true);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING) {
            return prefs.getBoolean("staging_score_display", true);
        } else {
            return prefs.getBoolean("development_score_display", true);
        }
    }

    public static void SetKcoinCnt(Context context, int kcoinCnt){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            editor.putInt("production_kcoin_count", kcoinCnt);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            editor.putInt("staging_kcoin_count", kcoinCnt);
        } else {
            editor.putInt("development_kcoin_count", kcoinCnt);
        }
        editor.commit();
    }

    public static int GetKcoinCnt(Context context){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            // Defaults to -1 rather than 0, so a never-stored count can be told apart from zero.
            // The ruby count getter below uses the same default.
            return prefs.getInt("production_kcoin_count", -1);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            return prefs.getInt("staging_kcoin_count", -1);
        } else {
            return prefs.getInt("development_kcoin_count", -1);
        }
    }

    public static void SetRubyCnt(Context context, int rubyCnt){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            editor.putInt("production_ruby_count", rubyCnt);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            editor.putInt("staging_ruby_count", rubyCnt);
        } else {
            editor.putInt("development_ruby_count", rubyCnt);
        }
        editor.commit();
    }

    public static int GetRubyCnt(Context context){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            return prefs.getInt("production_ruby_count", -1);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            return prefs.getInt("staging_ruby_count", -1);
        } else {
            return prefs.getInt("development_ruby_count", -1);
        }
    }

    public static long GetFinishAppTime(Context context){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            // Defaults to 0 when no finish time has been stored. The remaining-ruby-time getter
            // below uses the same default.
            return prefs.getLong("production_finish_app_time", 0);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            return prefs.getLong("staging_finish_app_time", 0);
        } else {
            return prefs.getLong("development_finish_app_time", 0);
        }
    }

    public static void SetFinishAppTime(Context context, long finishAppTime) {
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            editor.putLong("production_finish_app_time", finishAppTime);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            editor.putLong("staging_finish_app_time", finishAppTime);
        } else {
            editor.putLong("development_finish_app_time", finishAppTime);
        }
        editor.commit();
    }

    public static long GetRubyRemainTime(Context context){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            return prefs.getLong("production_remain_ruby_time", 0);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            return prefs.getLong("staging_remain_ruby_time", 0);
        } else {
            return prefs.getLong("development_remain_ruby_time", 0);
        }
    }

    public static void SetRubyRemainTime(Context context, long rubyRemainTime){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            editor.putLong("production_remain_ruby_time", rubyRemainTime);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            editor.putLong("staging_remain_ruby_time", rubyRemainTime);
        } else {
            editor.putLong("development_remain_ruby_time", rubyRemainTime);
        }
        editor.commit();
    }

    public static void SetBattleItemStarCnt(Context context, int battleItemStarCnt){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            // Each battle item count has its own key per server type and defaults to 0 in its
            // getter. The setters overwrite the value without adding to it.
            editor.putInt("production_battle_item_value_star", battleItemStarCnt);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            editor.putInt("staging_battle_item_value_star", battleItemStarCnt);
        } else {
            editor.putInt("development_battle_item_value_star", battleItemStarCnt);
        }
        editor.commit();
    }

    public static int GetBattleItemStarCnt(Context context){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            return prefs.getInt("production_battle_item_value_star", 0);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            return prefs.getInt("staging_battle_item_value_star", 0);
        } else {
            return prefs.getInt("development_battle_item_value_star", 0);
        }
    }

    public static void SetBattleItemLockCnt(Context context, int battleItemLockCnt){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            editor.putInt("production_battle_item_value_lock", battleItemLockCnt);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            editor.putInt("staging_battle_item_value_lock", battleItemLockCnt);
        } else {
            editor.putInt("development_battle_item_value_lock", battleItemLockCnt);
        }
        editor.commit();
    }

    public static int GetBattleItemLockCnt(Context context){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            return prefs.getInt("production_battle_item_value_lock", 0);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            return prefs.getInt("staging_battle_item_value_lock", 0);
        } else {
            return prefs.getInt("development_battle_item_value_lock", 0);
        }
    }

    public static void SetBattleItemUfoCnt(Context context, int battleItemUfoCnt){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            editor.putInt("production_battle_item_value_ufo", battleItemUfoCnt);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            editor.putInt("staging_battle_item_value_ufo", battleItemUfoCnt);
        } else {
            editor.putInt("development_battle_item_value_ufo", battleItemUfoCnt);
        }
        editor.commit();
    }

    public static int GetBattleItemUfoCnt(Context context){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            return prefs.getInt("production_battle_item_value_ufo", 0);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            return prefs.getInt("staging_battle_item_value_ufo", 0);
        } else {
            return prefs.getInt("development_battle_item_value_ufo", 0);
        }
    }

    public static void SetBattleItemShieldCnt(Context context, int battleItemShieldCnt){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            editor.putInt("production_battle_item_value_shield", battleItemShieldCnt);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            editor.putInt("staging_battle_item_value_shield", battleItemShieldCnt);
        } else {
            editor.putInt("development_battle_item_value_shield", battleItemShieldCnt);
        }
        editor.commit();
    }

    public static int GetBattleItemShieldCnt(Context context){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            return prefs.getInt("production_battle_item_value_shield", 0);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            return prefs.getInt("staging_battle_item_value_shield", 0);
        } else {
            return prefs.getInt("development_battle_item_value_shield", 0);
        }
    }

    public static void SetBattleItemRemoveCnt(Context context, int battleItemRemoveCnt){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            editor.putInt("production_battle_item_value_remove", battleItemRemoveCnt);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            editor.putInt("staging_battle_item_value_remove", battleItemRemoveCnt);
        } else {
            editor.putInt("development_battle_item_value_remove", battleItemRemoveCnt);
        }
        editor.commit();
    }

    public static int GetBattleItemRemoveCnt(Context context){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            return prefs.getInt("production_battle_item_value_remove", 0);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            return prefs.getInt("staging_battle_item_value_remove", 0);
        } else {
            return prefs.getInt("development_battle_item_value_remove", 0);
        }
    }

    public static void SetBattleItemDoubleCnt(Context context, int battleItemDoubleCnt){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            editor.putInt("production_battle_item_value_double", battleItemDoubleCnt);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            editor.putInt("staging_battle_item_value_double", battleItemDoubleCnt);
        } else {
            editor.putInt("development_battle_item_value_double", battleItemDoubleCnt);
        }
        editor.commit();
    }

    public static int GetBattleItemDoubleCnt(Context context){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            return prefs.getInt("production_battle_item_value_double", 0);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            return prefs.getInt("staging_battle_item_value_double", 0);
        } else {
            return prefs.getInt("development_battle_item_value_double", 0);
        }
    }

    public static void SetBattleItemEraserCnt(Context context, int battleItemEraserCnt){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            editor.putInt("production_battle_item_value_eraser", battleItemEraserCnt);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            editor.putInt("staging_battle_item_value_eraser", battleItemEraserCnt);
        } else {
            editor.putInt("development_battle_item_value_eraser", battleItemEraserCnt);
        }
        editor.commit();
    }

    public static int GetBattleItemEraserCnt(Context context){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            return prefs.getInt("production_battle_item_value_eraser", 0);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            return prefs.getInt("staging_battle_item_value_eraser", 0);
        } else {
            return prefs.getInt("development_battle_item_value_eraser", 0);
        }
    }

    public static void SetBattleItemSoundoffCnt(Context context, int battleItemSoundoffCnt){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            editor.putInt("production_battle_item_value_soundoff", battleItemSoundoffCnt);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            editor.putInt("staging_battle_item_value_soundoff", battleItemSoundoffCnt);
        } else {
            editor.putInt("development_battle_item_value_soundoff", battleItemSoundoffCnt);
        }
        editor.commit();
    }

    public static int GetBattleItemSoundoffCnt(Context context){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            return prefs.getInt("production_battle_item_value_soundoff", 0);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            return prefs.getInt("staging_battle_item_value_soundoff", 0);
        } else {
            return prefs.getInt("development_battle_item_value_soundoff", 0);
        }
    }

    public static void SetBattleEventAlarm(Context context, boolean isEnable){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            editor.putBoolean("production_battle_event_alarm", isEnable);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            editor.putBoolean("staging_battle_event_alarm", isEnable);
        } else {
            editor.putBoolean("development_battle_event_alarm", isEnable);
        }
        editor.commit();
    }

    public static boolean GetBattleEventAlarm(Context context){
        SharedPreferences prefs = context.getSharedPreferences("preference_ez_ok", Context.MODE_PRIVATE);

        if (GetServerType(context) == SERVER_TYPE_PRODUCTION)
        {
            // Battle event alarms are off by default.
            return prefs.getBoolean("production_battle_event_alarm", false);
        } else if (GetServerType(context) == SERVER_TYPE_STAGING)
        {
            return prefs.getBoolean("staging_battle_event_alarm", false);
        } else {
            return prefs.getBoolean("development_battle_event_alarm", false);
        }
    }


    // is battle mode 체크
    private static boolean sIsBattleMode;
    /**
     * Kept only in memory, unlike the preference-backed battle values above, so it resets when the
     * process restarts.
     */
    public static void SetBattleMode(boolean isBattleMode){
        sIsBattleMode = isBattleMode;
    }
    public static boolean GetBattleMode(){
        return sIsBattleMode;
    }

    /**
     * Also public, so the flag can be read or written directly as well as through the getter and
     * setter.
     */
    public static boolean sIsBattleAIMode = false;
    public static boolean GetIsBattleAIMode(){
        return sIsBattleAIMode;
    }
    public static void SetIsBattleAIMode(boolean isBattleAIMode){
        sIsBattleAIMode = isBattleAIMode;
    }

    /**
     * 노래번호를 서버로 요청 할 수 있는 형식으로 변환
     *
     * @param songNumber
     * @return
     */
    public static String ConvertSongNumber(int songNumber) {
        // Pads a song number with leading zeros up to SONG_NUMBER_LENGTH digits. For example, 42
        // has 2 digits, so 3 zeros are added and the result is "00042"; 123456 has 6 digits and is
        // returned unchanged.
        int songNumberLength = 0;
        String convertSongNumber = songNumber + "";

        int temp = songNumber;
        // Counts decimal digits by repeated division, so 0 and negative numbers count as zero
        // digits. For 0 this pads five zeros onto "0", giving "000000".
        while (temp > 0) {
            temp /= 10;
            songNumberLength += 1;
        }

        temp = SONG_NUMBER_LENGTH - songNumberLength;
        if (temp > 0) {
            for (int i = 0; i < temp; i++) {
                convertSongNumber = "0" + convertSongNumber;
            }
        }

        return convertSongNumber;
    }

    public static ArrayList<String> GetShuffledBackgroundFileList(Context context, String movieFilePath, String shuffledFilePath) {
        ArrayList<String> fileList = new ArrayList<>();

        if (movieFilePath != null) {
            // movieFilePath is taken as relative to GetRootDirectory. The context parameter is not
            // used.
            movieFilePath = GetRootDirectory() + File.separator + movieFilePath;
            String recordType = "dat";

            File filePathObject = new File(movieFilePath);
            File[] fileObjectArray = filePathObject.listFiles();

            if (fileObjectArray != null && fileObjectArray.length > 0) {
                int fileObjectArrayLength = fileObjectArray.length;
                for (int i = 0; i < fileObjectArrayLength; i++) {
                    // Matches any name that ends in "dat", not only names ending in ".dat".
                    if (fileObjectArray[i].getName().endsWith(recordType)) {
                        fileList.add(fileObjectArray[i].getAbsolutePath());
                    }
                }
            }

            if (fileList.size() > 0) {
                if (fileList.size() > 1) {
                    boolean complete = false;

                    // Reshuffles until the first entry differs from shuffledFilePath, so a caller
                    // that passes the file just played gets a different file first. With a single
                    // file, or with no previous path, there is no retry.
                    while (!complete) {
                        Collections.shuffle(fileList, new Random(System.nanoTime()));

                        if (shuffledFilePath != null && shuffledFilePath.length() > 0) {
                            String shufflePath = shuffledFilePath;
                            if (!shufflePath.equals(fileList.get(0))) {
                                complete = true;
                            }
                        } else {
                            complete = true;
                        }
                    }
                }
            } else {
                // Returns null, not an empty list, when the directory has no matching files or
                // movieFilePath is null.
                fileList = null;
            }
        } else {
            fileList = null;
        }

        return fileList;
    }

    public static boolean HasMovieFiles(Context context) {
        boolean hasMovieFiles = false;
        String recordType = "dat";
        String movieFilePath = GetMovieDirectory(context);
        File filePathObject = new File(movieFilePath);
        File[] fileObjectArray = filePathObject.listFiles();
        if (fileObjectArray != null && fileObjectArray.length > 0) {
            int fileObjectArrayLength = fileObjectArray.length;
            for (int i = 0; i < fileObjectArrayLength; i++) {
                // Stops at the first path ending in "dat". A missing directory makes listFiles
                // return null, which gives false.
                if (fileObjectArray[i].getPath().endsWith(recordType)) {
                    hasMovieFiles = true;
                    break;
                }
            }
        }
        return hasMovieFiles;
    }

    public static boolean HasSongDBFile(Context context) {
        boolean hasSongDBFile = false;
        // Counts as present only when the song database helper reports more than zero entries, not
        // when a database file merely exists on disk.
        if (KaraokeSongDBHelper.getInstance(context).GetAllSongDBSize() > 0) {
            hasSongDBFile = true;
        }
        return hasSongDBFile;
    }

    /**
     * Market 페이지 호출
     */
    public static void StartMarketPage(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // FLAG_ACTIVITY_NEW_TASK lets the store page start from a non-activity context, such as
        // the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void StartLineChatBotPage(Context context) {
        try {
            String url = "line://ti/p/@examplebot";
            url = url.replaceAll("\n", "");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            Uri uri = Uri.parse("market://details?id=jp.naver.line.android");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void ShareAudioFile(Context context, String title, String audioFilePath) {
        File file = new File(audioFilePath);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        // The authority is the package name plus ".fileprovider", and it must match a provider
        // declared in the manifest; otherwise FileProvider.getUriForFile throws
        // IllegalArgumentException. The video variant below uses the same authority.
        Uri fileURI = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
        context.startActivity(Intent.createChooser(shareIntent, title));
    }

    public static void ShareVideoFile(Context context, String title, String videoFilePath) {
        File file = new File(videoFilePath);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        Uri fileURI = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
        context.startActivity(Intent.createChooser(shareIntent, title));
    }

    public static String GetDeviceTypeString(Context context, String deviceType) {
        String deviceTypeString = "";

        if (deviceType != null && deviceType.length() > 0) {
            // Only "phone", "tablet" and "settop" map to strings. Any other value, as well as null
            // or empty input, returns "".
            switch (deviceType) {
                case "phone":
                    deviceTypeString = context.getString(R.string.device_type_phone);
                    break;

                case "tablet":
                    deviceTypeString = context.getString(R.string.device_type_tablet);
                    break;

                case "settop":
                    deviceTypeString = context.getString(R.string.device_type_settop);
                    break;
            }
        }
        return deviceTypeString;
    }

    public static String GetTicketName(Context context, int ticketDays) {
        String ticketName = "";
        // Day counts of 7, 14, 21, 28, 30 and 365 get fixed names. For example, 60 and 10 both
        // reach the days format and are shown with their number.
        if (ticketDays == 365) {
            ticketName = context.getString(R.string.ticket_name_1_year);
        } else if (ticketDays == 7) {
            ticketName = context.getString(R.string.ticket_name_1_week);
        } else if (ticketDays == 14) {
            ticketName = context.getString(R.string.ticket_name_2_weeks);
        } else if (ticketDays == 21) {
            ticketName = context.getString(R.string.ticket_name_3_weeks);
        } else if (ticketDays == 28) {
            ticketName = context.getString(R.string.ticket_name_4_weeks);
        } else if (ticketDays == 30) {
            ticketName = context.getString(R.string.ticket_name_1_month);
        } else if (ticketDays > 30 && (ticketDays % 30) == 0) {
            ticketName = String.format(context.getString(R.string.ticket_name_days), ticketDays);
        } else {
            ticketName = String.format(context.getString(R.string.ticket_name_days), ticketDays);
        }

        return ticketName;
    }

    public static String ConverDateFormat(String convertFormat, String dateString, String nowFormat) {
        // The input is returned unchanged when any argument is null or when the two formats are
        // equal.
        if (dateString != null && convertFormat != null && nowFormat != null && !convertFormat.equals(nowFormat)) {
            try {
                String convertString = dateString;
                // Only the part before the first space is split on "-". Any time part is kept
                // whole and re-attached after conversion.
                String[] splitString = dateString.split(" ");//yyyy-mm-dd hh:mm:ss
                String[] dateArray = splitString[0].split("-");

                // Moves parts by position. For example, yyyy-MM-dd input "Y-M-D" becomes "D-M-Y"
                // for dd-MM-yyyy and "M-D-Y" for MM-dd-yyyy. An unsupported format pair returns
                // the input unchanged.
                if (nowFormat.equals("yyyy-MM-dd")) {
                    if (convertFormat.equals("dd-MM-yyyy")) {
                        convertString = dateArray[2] + "-" + dateArray[1] + "-" + dateArray[0];
                    } else if (convertFormat.equals("MM-dd-yyyy")) {
                        convertString = dateArray[1] + "-" + dateArray[2] + "-" + dateArray[0];
                    } else {
                        return dateString;
                    }
                } else if (nowFormat.equals("dd-MM-yyyy")) {
                    if (convertFormat.equals("yyyy-MM-dd")) {
                        convertString = dateArray[2] + "-" + dateArray[1] + "-" + dateArray[0];
                    } else if (convertFormat.equals("MM-dd-yyyy")) {
                        convertString = dateArray[1] + "-" + dateArray[0] + "-" + dateArray[2];
                    } else {
                        return dateString;
                    }
                } else if (nowFormat.equals("MM-dd-yyyy")) {
                    if (convertFormat.equals("yyyy-MM-dd")) {
                        convertString = dateArray[2] + "-" + dateArray[0] + "-" + dateArray[1];
                    } else if (convertFormat.equals("dd-MM-yyyy")) {
                        convertString = dateArray[1] + "-" + dateArray[0] + "-" + dateArray[2];
                    } else {
                        return dateString;
                    }
                } else {
                    return dateString;
                }

                // Re-attaches the part after the first space, so "Y-M-D T" converted to dd-MM-yyyy
                // gives "D-M-Y T".
                if (splitString.length > 1) {
                    convertString += " " + splitString[1];
                }
                return convertString;
            } catch (Exception e) {
                e.printStackTrace();
                return dateString;
            }
        } else {
            return dateString;
        }
    }

    public static ArrayList<Integer> GetSideMenuList(Context context){
        // Holds string resource IDs in display order rather than the strings themselves. The
        // context parameter is not used.
        ArrayList<Integer> sideMenuList = new ArrayList<>();
        sideMenuList.add(R.string.activity_home_navi_login);
        sideMenuList.add(R.string.activity_home_navi_record);
        sideMenuList.add(R.string.activity_home_navi_ticket);
        sideMenuList.add(R.string.activity_home_navi_setting);
        sideMenuList.add(R.string.activity_home_navi_point_membership_join);
        sideMenuList.add(R.string.activity_home_navi_coupon);
        sideMenuList.add(R.string.activity_home_navi_customer_service);

        return sideMenuList;
    }

    public static ArrayList<String> GetSupportPaymentTypeList(Context context){
        // Holds display strings for three payment types, in a fixed order.
        ArrayList<String> paymentTypeList = new ArrayList<>();
        paymentTypeList.add(context.getString(R.string.activity_ticket_payment_type_line_pay));
        paymentTypeList.add(context.getString(R.string.activity_ticket_payment_type_prompt_pay));
        paymentTypeList.add(context.getString(R.string.activity_ticket_payment_type_credit_card));

        return paymentTypeList;
    }

    public static void InitializeFeatures(Context context) {
        // Only the first call creates the features object. Later calls keep it, even if they pass
        // a different context.
        if (sApplicationFeatures == null) {
            sApplicationFeatures = new ApplicationFeatures(context);
        }
    }

    public static ApplicationFeatures GetFeatures() {
        return sApplicationFeatures;
    }

    public static void SetLogin(Context context, UserData userData, boolean isAutoLoginSave) {
        // A null userData leaves any existing in-memory user in place. isAutoLoginSave separately
        // decides whether the login is also written to preferences.
        if (userData != null) {
            sUserData = userData;
        }

        if (isAutoLoginSave) {
            SaveLoginData(context, userData);
        }
    }

    public static void SetLogout(Context context) {
        // Clears the in-memory user and runs the JSON content-state update with null. Its outcome
        // also rewrites the stored expired flag, play count and expiry date.
        sUserData = null;
        UpdateContentStateDefine(context, null);
    }

    public static boolean IsLogined() {
        return sUserData != null ? true : false;
    }

    public static String GetLoginID() {
        return sUserData != null ? sUserData.GetID() : "";
    }

    public static String GetLoginPassword() {
        return sUserData != null ? sUserData.GetPassword() : "";
    }

    public static String GetLoginPhoneNumber(){
        return sUserData != null ? sUserData.GetPhoneNumber() : "";
    }

    public static String GetLoginThumbnailPath(){
        return sUserData != null ? sUserData.GetThumbnailPath() : "";
    }

    public static void UpdateLoginPassword(String password) {
        if (sUserData != null) {
            sUserData.SetPassword(password);
        }
    }

    public static void UpdateLoginEmail(String email) {
        if (sUserData != null) {
            sUserData.SetEmail(email);
        }
    }

    public static String GetLoginAccountType() {
        return sUserData != null ? sUserData.GetAccountType() : "";
    }

    public static String GetLoginNickName(){
        return sUserData != null ? sUserData.GetNickName() : "";
    }

    public static void InitializeContentStateDefine(){
        // Unlike the JSON overload, resetting or replacing the object here changes only memory and
        // writes no preferences.
        sContentStateDefine = null;
    }

    public static void UpdateContentStateDefine(ContentStateDefine contentStateDefine){
        sContentStateDefine = contentStateDefine;
    }

    public static String GetContentStateDefineData(){
        String data = null;
        if(sContentStateDefine != null){
            data = sContentStateDefine.GetJsonString();
        }
        return data;
    }

    public static void UpdateContentStateDefine(Context context, JsonObject contentStateDefineJsonObject){
        try{
            // The stored content state follows the new object. If expired, it stores an expired
            // flag, a play count of 0 and an empty date. If not, it stores an active flag,
            // OFFLINE_CONTENT_LIMIT_COUNT (100) plays and the object's expiry date and time.
            sContentStateDefine = new ContentStateDefine(contentStateDefineJsonObject);
            if(sContentStateDefine != null){
                if(sContentStateDefine.IsExpired()){
                    SetContentExpireState(context, true);
                    SetContentPlayCount(context, 0);
                    SetContentExpiredDate(context,"");
                }else{
                    SetContentExpireState(context, false);
                    SetContentPlayCount(context, OFFLINE_CONTENT_LIMIT_COUNT);
                    SetContentExpiredDate(context, sContentStateDefine.GetExpiredDateWithTime());
                }
            }else{
                SetContentExpireState(context, true);
                SetContentPlayCount(context, 0);
                SetContentExpiredDate(context,"");
            }
        }catch(Exception e){
            // If building or reading the object throws, memory and preferences are both reset to
            // the expired values.
            sContentStateDefine = null;
            SetContentExpireState(context, true);
            SetContentPlayCount(context, 0);
            SetContentExpiredDate(context,"");
        }
    }

    public static boolean IsExpired(){
        // With no content state loaded, content counts as expired.
        return sContentStateDefine != null ? sContentStateDefine.IsExpired() : true;
    }

    public static void SetExpired() {
        // Marks only the in-memory object as expired; the stored expired flag is left unchanged.
        if(sContentStateDefine != null) {
            sContentStateDefine.UpdateExpired(true);
        }
    }

    public static String GetPaymentName(){
        return sContentStateDefine != null ? sContentStateDefine.GetPaymentName() : "";
    }

    public static int GetTicketRemainDay(){
        return sContentStateDefine != null ? sContentStateDefine.GetRemainDay() : 0;
    }

    public static String GetTicketExpiredDateWithTime(){
        return sContentStateDefine != null ? sContentStateDefine.GetExpiredDateWithTime() : "";
    }

    public static boolean HasContentStateDefine(){
        return sContentStateDefine != null ? true : false;
    }

    public static ContentStateDefine GetContentStateDefine(){
        return sContentStateDefine != null ? sContentStateDefine : null;
    }

    public static void AddBanSong(int songNumber){
        if(sBanSongTable == null){
            sBanSongTable = new Hashtable<Integer, Integer>();
        }
        sBanSongTable.put(songNumber, songNumber);
    }

    public static void UpdateBanSongTable(JsonArray banSongNumberArray){
        // The table is always rebuilt from scratch, so songs added earlier through AddBanSong are
        // dropped.
        ClearBanSongTable();

        sBanSongTable = new Hashtable<Integer, Integer>();

        if(banSongNumberArray != null){
            try{
                if(banSongNumberArray.size() > 0){
                    int length = banSongNumberArray.size();
                    for(int i = 0; i < length; i++){
                        // Each entry is read as a string and parsed as an int. For example, "123"
                        // adds 123.
                        int banSong = Integer.parseInt(banSongNumberArray.get(i).getAsString());
                        sBanSongTable.put(banSong, banSong);
                    }
                }
            }catch(Exception e){
                // If any entry fails to parse, the whole table becomes null. For example, ["12",
                // "x"] leaves nothing banned, including 12.
                sBanSongTable = null;
            }
        }
    }

    public static void ClearBanSongTable(){
        if(sBanSongTable != null){
            sBanSongTable.clear();
            sBanSongTable = null;
        }
    }

    public static ArrayList<Integer> GetBanSongList(){
        // Returns null, not an empty list, when no songs are banned. The order comes from the
        // Hashtable's keys, which has none defined.
        if(sBanSongTable != null && sBanSongTable.size() > 0){
            Enumeration<Integer> enu = sBanSongTable.keys();
            ArrayList<Integer> banSongList = new ArrayList<Integer>();
            while (enu.hasMoreElements()){
                int banSongNumber = enu.nextElement();
                banSongList.add(banSongNumber);
            }
            return banSongList;
        }else{
            return null;
        }
    }

    public static boolean IsBanSong(int songNumber){
        boolean banSong = false;
        // Numbers of zero or less are never reported as banned, whatever the table holds.
        if(songNumber > 0){
            if(sBanSongTable != null && sBanSongTable.size() > 0){
                Integer number = sBanSongTable.get(songNumber);
                if(number != null){
                    banSong = true;
                }
            }
        }
        return banSong;
    }

    public static void UpdateFreeSongTable(JsonArray freeSongNumberArray){
        // Same rebuild and failure rules as UpdateBanSongTable: one bad entry leaves no free
        // songs.
        ClearFreeSongTable();

        sFreeSongTable = new Hashtable<Integer, Integer>();

        if(freeSongNumberArray != null){
            try{
                if(freeSongNumberArray.size() > 0){
                    int length = freeSongNumberArray.size();
                    for(int i = 0; i < length; i++){
                        int freeSong = Integer.parseInt(freeSongNumberArray.get(i).getAsString());
                        sFreeSongTable.put(freeSong, freeSong);
                    }
                }
            }catch(Exception e){
                sFreeSongTable = null;
            }
        }
    }

    public static void ClearFreeSongTable(){
        if(sFreeSongTable != null){
            sFreeSongTable.clear();
            sFreeSongTable = null;
        }
    }

    public static boolean IsFreeSong(int songNumber){
        boolean freeSong = false;
        // Only positive numbers found in a loaded table count as free.
        if(songNumber > 0){
            if(sFreeSongTable != null && sFreeSongTable.size() > 0){
                Integer number = sFreeSongTable.get(songNumber);
                if(number != null){
                    freeSong = true;
                }
            }
        }
        return freeSong;
    }

    public static void AddPlayList(int listType, SongInfo songInfo){
        if(sPlayListObject == null){
            sPlayListObject = new Object();
        }
        synchronized (sPlayListObject){
            if(sPlayList == null){
                sPlayList = new ArrayList<PlaySongData>();
            }
            // The queue stores the result of songInfo.Clone() rather than the caller's object.
            sPlayList.add(new PlaySongData(listType, songInfo.Clone()));
        }
    }

    public static void AddProrityPlayList(int listType, SongInfo songInfo){
        if(sPlayListObject == null){
            sPlayListObject = new Object();
        }
        synchronized (sPlayListObject){
            if(sPlayList == null){
                sPlayList = new ArrayList<PlaySongData>();
            }
            // Inserts at index 0, so the song added last is at the front.
            sPlayList.add(0, new PlaySongData(listType, songInfo.Clone()));
        }
    }

    public static void MoveProrityPlayList(int position, int listType, SongInfo songInfo){
        if(sPlayListObject == null){
            sPlayListObject = new Object();
        }
        synchronized (sPlayListObject){
            if(sPlayList == null){
                sPlayList = new ArrayList<PlaySongData>();
            }
            // Acts only when position is within the queue. The entry at position is removed and a
            // new entry built from songInfo is inserted at the front; the removed entry's own data
            // is not reused.
            if(sPlayList.size() > position){
                sPlayList.remove(position);
                sPlayList.add(0, new PlaySongData(listType, songInfo.Clone()));
            }
        }
    }

    public static void UpdatePlayList(ArrayList<PlaySongData> playSongDataList){
        if(sPlayListObject == null){
            sPlayListObject = new Object();
        }
        synchronized (sPlayListObject) {
            // The old list is emptied and dropped before the new one is taken. A null argument
            // leaves the queue null.
            if (sPlayList != null && sPlayList.size() > 0) {
                sPlayList.clear();
                sPlayList = null;
            }

            if (playSongDataList != null) {
                // ArrayList.clone copies the list structure but shares its elements, so later
                // changes to the caller's list do not change the queue.
                sPlayList = (ArrayList<PlaySongData>) playSongDataList.clone();
            }
        }
    }

    public static void RemovePlayList(int position){
        if(sPlayListObject == null){
            sPlayListObject = new Object();
        }
        synchronized (sPlayListObject) {
            // An empty or null queue is skipped, but a position outside a non-empty queue throws
            // IndexOutOfBoundsException.
            if (sPlayList != null && sPlayList.size() > 0) {
                sPlayList.remove(position);
            }
        }
    }

    public static void RemovePlayList(int position, int removeCnt){
        if(sPlayListObject == null){
            sPlayListObject = new Object();
        }
        synchronized (sPlayListObject) {
            if (sPlayList != null && sPlayList.size() > 0) {
                // Removes only when the size is strictly greater than position + removeCnt. For
                // example, size 5 with position 2 and count 2 removes two entries, but count 3
                // removes none.
                if (sPlayList.size() > (position + removeCnt)) {
                    for (int i = 0; i < removeCnt; i++) {
                        if (sPlayList.size() > position) {
                            sPlayList.remove(position);
                        }
                    }
                }
            }
        }
    }

    public static void ClearPlayList(){
        if(sPlayListObject == null){
            sPlayListObject = new Object();
        }
        synchronized (sPlayListObject){
            if(sPlayList != null){
                sPlayList.clear();
                sPlayList = null;
            }
        }
    }

    public static ArrayList<PlaySongData> GetPlayList(){
        if(sPlayListObject == null){
            sPlayListObject = new Object();
        }
        synchronized (sPlayListObject){
            // Returns a shallow copy, so callers can iterate without holding the lock, but the
            // entries are the same objects as in the queue.
            return sPlayList != null ? (ArrayList<PlaySongData>) sPlayList.clone() : null;
        }
    }

    public static ArrayList<SongInfo> GetPlaySongList(){
        if(sPlayListObject == null){
            sPlayListObject = new Object();
        }
        synchronized (sPlayListObject) {
            if (sPlayList != null && sPlayList.size() > 0) {
                ArrayList<SongInfo> playSongList = new ArrayList<SongInfo>();
                for (int i = 0; i < sPlayList.size(); i++) {
                    // Builds a new list of the cloned SongInfo of each entry. An empty queue
                    // returns null rather than an empty list.
                    playSongList.add(sPlayList.get(i).GetSongInfo().Clone());
                }
                return playSongList;
            } else {
                return null;
            }
        }
    }

    public static int GetPlayListSize(){
        if(sPlayListObject == null){
            sPlayListObject = new Object();
        }
        synchronized (sPlayListObject) {
            return sPlayList != null ? sPlayList.size() : 0;
        }
    }

    public static PlaySongData GetPlaySongData(int position){
        if(sPlayListObject == null){
            sPlayListObject = new Object();
        }
        synchronized (sPlayListObject) {
            // Returns the entry's Clone() result, or null when position is past the end or the
            // queue is null.
            PlaySongData playSongData = sPlayList != null && sPlayList.size() > position ? sPlayList.get(position).Clone() : null;
            return playSongData;
        }
    }

    public static void InitializeServerAppVersionCode(){
        // Resets both codes to 1 until UpdateServerAppVersionCode supplies the server's values.
        sServerAppVersionCode = 1;
        sServerAppMinVersionCode = 1;
    }

    public static void UpdateServerAppVersionCode(int versionCode, int minVersionCode){
        sServerAppVersionCode = versionCode;
        sServerAppMinVersionCode = minVersionCode;
    }

    public static int GetServerAppVersionCode(){
        return sServerAppVersionCode;
    }

    public static int GetServerAppMinVersionCode(){
        return sServerAppMinVersionCode;
    }

    public static int GetCurrentServerMode(){
        // Returns the production constant as written. IsDebugMode depends on this, not on the
        // server_type preference.
        return SERVER_TYPE_PRODUCTION;
    }

    public static String GetAdsId(){
        return sAdsId;
    }

    /**
     * Count of ad plays still available. useAdsPlayCount subtracts 1 with no floor, and
     * isAvailableAdsPlay is true only while the count is above 0.
     */
    private static int sAdsPlayCount = 0;
    public static int GetAdsPlayCount(){
        return sAdsPlayCount;
    }

    public static void useAdsPlayCount(){
        sAdsPlayCount--;
    }

    public static boolean isAvailableAdsPlay(){
       return GetAdsPlayCount() > 0;
    }

    public static void SetAdsPlayCount(int playCount){
        sAdsPlayCount = playCount;
    }

    /**
     * The first call creates and starts the shared thread; later calls only set its convert flag.
     * Because these methods are instance methods, they need a GlobalDefine object even though the
     * thread field is static.
     */
    public void StartMP3Convert() {
        if (sMP3ConvertThread == null) {
            sMP3ConvertThread = new MP3ConvertThread();
            sMP3ConvertThread.start();
        } else {
            sMP3ConvertThread.SetConvert();
        }
    }

    public void CloseMP3Convert() {
        if (sMP3ConvertThread != null) {
            sMP3ConvertThread.Close();
            sMP3ConvertThread = null;
        }
    }


    /**
     * Inner class, so it is created through a GlobalDefine instance. The shared static
     * sMP3ConvertThread field holds the one live instance.
     */
    public class MP3ConvertThread extends Thread {
        private boolean mIsClose = false;
        private boolean mIsConvert;
        private ArrayList<String> mConvertFileNamePrefixList = new ArrayList<String>();

        @Override
        public void run() {
            while (mIsClose) {
                if (mIsConvert) {
                    File recordPathObject = new File(GetRecordlDirectory());
                    File[] recordFileArray = recordPathObject.listFiles();
                    if (recordFileArray != null) {
                        int recordFileArrayLength = recordFileArray.length;
                    }
                    mIsConvert = false;
                }
            }
            // Clears the shared reference when run returns, so the next StartMP3Convert creates a
            // new thread.
            sMP3ConvertThread = null;
        }

        public void AddConvertFile(String fileNamePrefix) {
            mConvertFileNamePrefixList.add(fileNamePrefix);
        }

        public void SetConvert() {
            mIsConvert = true;
        }

        /**
         * Interrupts the thread and then sets mIsClose. CloseMP3Convert also drops the shared
         * reference right away.
         */
        public void Close() {
            interrupt();
            mIsClose = true;
        }
    }

    /**
     * Song 다운로드시 사용하기 위해 사용자가 선택한 다운로드 노래 목록을 초기화 한다
     */
    public static void InitializeSelectedDownloadSongTable(){
        // Always leaves an empty table, never null, so the selection methods can add to it.
        if(sSelectedDownloadSongTable != null){
            sSelectedDownloadSongTable.clear();
            sSelectedDownloadSongTable = null;
        }
        sSelectedDownloadSongTable = new Hashtable<Integer, Long>();
    }

    /**
     * Song 다운로드시 사용하기 위해 사용자가 선택한 다운로드 노래 목록에 추가를 한다
     */
    public static void AddSelectedDownloadSongTable(int songNumber, long songFileSize){
        // Creates the table lazily. Adding a song number again replaces its stored size.
        if(sSelectedDownloadSongTable == null){
            sSelectedDownloadSongTable = new Hashtable<Integer, Long>();
        }
        sSelectedDownloadSongTable.put(songNumber, songFileSize);
    }

    public static void DeleteSelectedDownloadSongTable(int songNumber) {
        if(sSelectedDownloadSongTable == null){
            sSelectedDownloadSongTable = new Hashtable<Integer, Long>();
        }
        // Hashtable.remove on a number that is not present changes nothing.
        sSelectedDownloadSongTable.remove(songNumber);
    }

    /**
     * 사용자가 선택한 다운로드 노래 전체 개수
     * @return
     */
    public static int GetSelectSongSize(){
        return sSelectedDownloadSongTable != null ? sSelectedDownloadSongTable.size() : 0;
    }

    /**
     * 사용자가 선택한 다운로드할 list에서 선택하고자 하는 song number가 있는 검색
     */
    public static boolean IsSelectedSong(int songNumber){
        // False when no table exists; otherwise true only if the number is a key.
        return sSelectedDownloadSongTable != null ? sSelectedDownloadSongTable.get(songNumber) != null ? true : false : false;
    }

    /**
     * 사용자가 선택한 다운로드 하고자 하는 노래의 size 획득
     */
    public static long GetSelectedSongSize(int songNumber){
        // Returns -1 for a song that is not selected, or when no table exists, so -1 can be told
        // apart from a real size of 0.
        long songSize = -1;
        if(sSelectedDownloadSongTable != null){
            Long value = sSelectedDownloadSongTable.get(songNumber);
            if(value != null){
                songSize = value;
            }
        }
        return songSize;
    }

    public static long GetSelectedSongTotalSize(){
        long totalSize = 0;

        if(sSelectedDownloadSongTable != null && sSelectedDownloadSongTable.size() > 0){
            Enumeration<Integer> enu = sSelectedDownloadSongTable.keys();
            while (enu.hasMoreElements()){
                int songNumber = enu.nextElement();
                // Adds up the stored sizes. For example, selections of 100 and 250 give 350; an
                // empty or null table gives 0.
                totalSize += sSelectedDownloadSongTable.get(songNumber);
            }
        }

        return totalSize;

    }

    /**
     * 사용자가 선택한 다운로드 하고자 하는 노래 번호 목록 리턴
     */
    public static ArrayList<Integer> GetSelectedSongNumberList(){
        // Always returns a list, empty when nothing is selected. The order comes from the
        // Hashtable's keys.
        ArrayList<Integer> songNumberList = new ArrayList<Integer>();
        if(sSelectedDownloadSongTable != null && sSelectedDownloadSongTable.size() >0){
            Enumeration<Integer> enu = sSelectedDownloadSongTable.keys();
            while (enu.hasMoreElements()){
                songNumberList.add(enu.nextElement());
            }
        }
        return songNumberList;
    }

    public static boolean IsSameSelectedSongList(ArrayList<Integer> songList){
        boolean sameSongList = true;

        // When both sides are non-empty, the sizes must match and each list entry must be a
        // selected key. Only the list's entries are looked up in the table, not the reverse.
        if(songList != null && songList.size() > 0 && sSelectedDownloadSongTable != null && sSelectedDownloadSongTable.size() > 0){
            if(songList.size() == sSelectedDownloadSongTable.size()){
                for(int i = 0; i < songList.size(); i++){
                    Long songSize = sSelectedDownloadSongTable.get(songList.get(i));
                    if(songSize == null){
                        sameSongList = false;
                        break;
                    }
                }
            }else{
                sameSongList = false;
            }
        }else{
            // When either side is empty or null, the result depends only on the table: false if
            // the table holds selections, true otherwise. For example, list [1] with an empty
            // table gives true.
            if(sSelectedDownloadSongTable != null && sSelectedDownloadSongTable.size() > 0){
                sameSongList = false;
            }else{
                sameSongList = true;
            }
        }

        return sameSongList;
    }

    public static void AddEssentialBackgroundMovieFileList(DownloadFileData downloadFileData){
        if(sEssentialBackgroundMovieFileList == null){
            sEssentialBackgroundMovieFileList = new ArrayList<DownloadFileData>();
        }
        sEssentialBackgroundMovieFileList.add(downloadFileData);
    }

    public static void ClearEssentialBackgroundMovieFileList(){
        if(sEssentialBackgroundMovieFileList != null){
            sEssentialBackgroundMovieFileList.clear();
            sEssentialBackgroundMovieFileList = null;
        }
        // Like the selected-song reset, this always leaves an empty list, not null.
        sEssentialBackgroundMovieFileList = new ArrayList<DownloadFileData>();
    }

    /**
     * 다운로드 필요한 파일중에 다운로드 받아진 파일 필터링
     */
    public static void RefreshEssentialBackgroundMovieFileList(){
        if(sEssentialBackgroundMovieFileList != null && sEssentialBackgroundMovieFileList.size() > 0){
            int index = 0;
            // The index moves forward only when an entry is kept. After a removal the next entry
            // shifts into the same slot, so no entry is skipped.
            while (index < sEssentialBackgroundMovieFileList.size()){
                DownloadFileData downloadFileData = sEssentialBackgroundMovieFileList.get(index);
                String filePath = downloadFileData.GetDestinationFolderPath() + File.separator + downloadFileData.GetFileName();
                File fileObject = new File(filePath);
                // An entry is dropped once its destination folder plus file name exists on disk.
                // Only files still missing stay queued for download.
                if(filePath != null && fileObject.exists()){
                    sEssentialBackgroundMovieFileList.remove(index);
                }else{
                    index++;
                }
            }
        }
    }

    public static void StartDownloadEssentialBackgroundMovieFile(Context context){
        // Stops any running task first, so at most one download task is tracked at a time.
        if(sDownloadEssentialBackgroundMovieFileTask != null){
            sDownloadEssentialBackgroundMovieFileTask.StopTask();
            sDownloadEssentialBackgroundMovieFileTask = null;
        }
        // Starts a new task only when files remain; otherwise the task field stays null. Calling
        // RefreshEssentialBackgroundMovieFileList first keeps already-downloaded files out of the
        // list.
        if(sEssentialBackgroundMovieFileList != null && sEssentialBackgroundMovieFileList.size() > 0){
            sDownloadEssentialBackgroundMovieFileTask = DownloadManager.DownloadEssentialBackgroundMovieFile(context, sEssentialBackgroundMovieFileList, null);
        }
    }

    public static void StopDownloadEssentialBackgroundMovieFile(Context context){
        if(sDownloadEssentialBackgroundMovieFileTask != null){
            sDownloadEssentialBackgroundMovieFileTask.StopTask();
            sDownloadEssentialBackgroundMovieFileTask = null;
        }
    }

    public static void RestartApplication(Context context){
        // Restarts through the launcher intent's component with a clear-task restart intent, then
        // System.exit(0) ends the current process. Code after this call does not run.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = intent.getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        context.startActivity(mainIntent);
        System.exit(0);
    }

    public static boolean IsCopyRightBanSong(String copyrightCode){
        boolean isBanSong = false;

        for(int i = 0; i < COPYLIGHT_CODE_BAN_LIST.length; i++){
            // Codes are compared as exact strings, so leading zeros matter: "2" does not match
            // "0002". A null code throws a NullPointerException.
            if(copyrightCode.equals(COPYLIGHT_CODE_BAN_LIST[i])){
                isBanSong = true;
                break;
            }
        }

        return isBanSong;
    }
}
