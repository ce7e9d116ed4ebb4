/*
 * Static helpers for a karaoke player: they pack and unpack song container files, copy a bundled
 * XML options file into app storage, derive a device ID, and answer device, display,
 * text-rendering and audio-scaling questions. A container starts with a version byte, a four-byte
 * big-endian length N and N bytes of Base64 text holding the AES-encrypted, comma-separated list
 * of part sizes. CombineEncryptionFile writes this layout, while GetVocalFileSize,
 * GetEncryptionFileVersion, DivideEncryptionFile and AddDeviceUUIDInSongFile parse it from a
 * read-only memory map of at most the first 1024 bytes. The version byte selects the lyrics format
 * and whether the parts after the header are stored raw or each encrypted on its own, and
 * DivideEncryptionFile uses it to split the parts into separate files. Process-wide static state
 * holds the server type, the record channel and the device ID, and GenerateDeviceUUID must fill
 * the ID before AddDeviceUUIDInSongFile can use it.
 */
package net.ixnenex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every member is static and no instance is ever needed, so the server type, record channel and
 * device ID set through these methods are shared by every caller in the process.
 */
public class KaraokeDefine
{
    /**
     * Song directory names
     */
    // Song Encryption files directory name - Encoding file combine directory name
    public static final String ENCRYPTION_COMBINE_DIRECTORY = "SongCombine";
    // Song Description files directory name - Temp files directory name
    public static final String SONG_DESCRYPTION_DIRECTORY = "SongTemp";

    /**
     * Server definition
     */
    // Server Type : Definition : PRODUCTION
    public static final int SERVER_TYPE_PRODUCTION = 0;
    // Server Type : Definition : STAGING
    public static final int SERVER_TYPE_STAGING = 1;
    // Server Type : Definition : DEVELOPMENT
    public static final int SERVER_TYPE_DEVELOPMENT = 2;

    /**
     * PlayType definition
     */
    public static final int PLAY_TYPE_NONE = -1;
    public static final int PLAY_TYPE_NORMAL = 0;
    public static final int PLAY_TYPE_RECORD_VOICE = 1;
    public static final int PLAY_TYPE_RECORD_CAMERA = 2;

    /**
     * Lyrics Gender definition
     */
    public static final int LYRICS_GENDER_NONE = -1;
    public static final int LYRICS_GENDER_FEMALE = 0;
    public static final int LYRICS_GENDER_MALE = 1;
    public static final int LYRICS_GENDER_DUET = 2;
    public static final int LYRICS_GENDER_CHANT = 3;
    public static final int LYRICS_GENDER_SCRIPT = 4;
    public static final int LYRICS_GENDER_RAP = 5;

    /**
     * Lyrics type definitions
     */
    // Lyrics file extension : Extension : C2T
    public static final String LYRICS_FILE_EXTENSION_C2T = "c2t";
    // Lyrics file extension : Extension : DAT
    public static final String LYRICS_FILE_EXTENSION_DAT = "dat";
    // Lyrics file extension : Extension : TBL
    public static final String LYRICS_FILE_EXTENSION_TBL = "tbl";
    // Lyrics file extension : Extension  : XTF
    public static final String LYRICS_FILE_EXTENSION_XTF = "xtf";
    // Lyrics file extension :  Extension : TXT
    public static final String LYRICS_FILE_EXTENSION_TXT = "txt";
    // Lyrics File name
    public static String LYRICS_FILE_NAME;

    /**
     * Song file extension/name definitions
     */
    // Song file extension : Extension : Encryption
    public static final String ENCRYPTION_FILE_EXTENSION_KARAOKE = "tbo";
    /**
     * DivideEncryptionFile accepts this type but returns its five-slot array with every slot still
     * null for it.
     */
    public static final String ENCRYPTION_FILE_EXTENSION_KARAOKE_HMC = "HMC";
    // Song file extension : Extension : MIDI
    public static final String EXTENSION_MID = "mid";
    // Song file extension : Extension : MP3
    public static final String EXTENSION_MP3 = "mp3";
    // Song file extension : Extension : MP4
    public static final String EXTENSION_MP4 = "mp4";
    // Song file Lyrics extension : Extension : TXT
    public static final String EXTENSION_TXT = "txt";
    // Song file Extention : Extension : XML
    public static final String EXTENSION_XML = "xml";
    /**
     * Element name that ReadVersionInXml searches for; only the first such element in a settings
     * XML counts, and its text is parsed as a decimal int.
     */
    public static final String TAG_VERSION = "version";
    // Song file name : MIDI file name
    public static final String MIDI_FILE_NAME = "midi." + EXTENSION_MID;
    // Song file name : Vocal file name
    public static final String VOCAL_FILE_NAME = "vocal." + EXTENSION_MP3;
    // Song file name : Vocal 48K file name
    public static final String VOCAL_48K_FILE_NAME = "vocal_48K." + EXTENSION_MP3;
    // Song file name : Movie file name
    public static final String MOVIE_FILE_NAME = "movie." + EXTENSION_MP4;
    // Default text encoding
    private static final String ENCODING_TYPE = "UTF-8";
    // C2T extension dot characters
    public static final String EXTENSION_C2T_DOT_BEFORE = "^";
    // C2T extension dot characters
    public static final String EXTENSION_C2T_DOT_AFTER = ".";

    /**
     * Configuration file name/path
     */
    // Configuration file prefix : Xml file
    public static final String SYS_OPTION_FILE_PREFIX = "sys_options";

    /**
     * National codes
     */
    // Country Code : Korea
    public static final String NATIONAL_CODE_KOREA     = "0000";
    // Country Code : Vietnam
    public static final String NATIONAL_CODE_VIETNAM   = "0001";
    // Country Code : China
    public static final String NATIONAL_CODE_CHINA     = "0002";
    // Country Code : Thailand
    public static final String NATIONAL_CODE_THAILAND  = "0009";
    // Country Code : Japan
    public static final String NATIONAL_CODE_JAPAN     = "0011";
    // Country Code : Pop
    public static final String NATIONAL_CODE_POP       = "0012";
    // Country Code : Russia
    public static final String NATIONAL_CODE_RUSSIA    = "0013";
    // Country Code : Brazil
    public static final String NATIONAL_CODE_BRAZIL    = "0014";
    // Country Code : etc
    public static final String NATIONAL_CODE_ETC       = "9999";

    /**
     * Audio volume confiurations
     */
    // MIDI Volume Level None
    public static final float MIDI_VOLUME_LEVEL_MUTE = 0.0f;
    // MIDI Volume Level Low
    public static final float MIDI_VOLUME_LEVEL_LOW = 0.15f;
    // MIDI Volume Level Middle
    public static final float MIDI_VOLUME_LEVEL_MIDDLE = 0.3f;
    // MIDI Volume Level High
    public static final float MIDI_VOLUME_LEVEL_HIGH = 0.45f;
    // MIDI Volume Level For Vocal No Exist
    public static final float MIDI_VOLUME_FOR_NOT_VOCAL_FILE = 0.3f;
    // Normal Pitch
    public static final float NORMAL_PITCH = 0.0f;
    // Female Pitch
    public static final float FEMALE_PITCH = 2.0f;
    // Male Pitch
    public static final float MALE_PITCH = -2.0f;
    // VCD Volume Max Value
    public static final float VCD_VOLUME_MAX_VALUE = 15.0f;
    // VCD Volume Min Value
    public static final float VCD_VOLUME_MIN_VALUE = -15.0f;
    // Volume Max Value
    public static final float VOLUME_MAX_VALUE = 1.0f;
    // Volume Min Value
    public static final float VOLUME_MIN_VALUE = 0.1f;
    // Microphone Volume Index None
    public static final int MIC_VOLUME_INDEX_NONE = 0;
    // Microphone Volume Index Low
    public static final int MIC_VOLUME_INDEX_LOW = 1;
    // Microphone Volume Index Middle
    public static final int MIC_VOLUME_INDEX_MIDDLE = 2;
    // Microphone Volume Index High
    public static final int MIC_VOLUME_INDEX_HIGH = 3;
    // MIDI Volume Index None
    public static final int MIDI_VOLUME_INDEX_NONE = 0;
    // MIDI Volume Index Low
    public static final int MIDI_VOLUME_INDEX_LOW = 1;
    // MIDI Volume Index Middle
    public static final int MIDI_VOLUME_INDEX_MIDDLE = 2;
    // MIDI Volume Index high
    public static final int MIDI_VOLUME_INDEX_HIGH = 3;
    // VCD Vocal Option None
    public static final String VCD_VOCAL_NONE = "0000";
    // VCD Vocal Option Left
    public static final String VCD_VOCAL_LEFT = "0002";
    // VCD Vocal Option Right
    public static final String VCD_VOCAL_RIGHT = "0001";

    /**
     * Unicode character set
     */
    // default
    public static final int COUNTRY_CODE_DSP_UTF8 = -1;
    // Korea
    public static final int COUNTRY_CODE_DSP_KOREA = 0;
    // Japan
    public static final int COUNTRY_CODE_DSP_JAPAN = 2;
    // USA
    public static final int COUNTRY_CODE_DSP_USA = 3;
    // China
    public static final int COUNTRY_CODE_DSP_CHINA = 4;
    // Brazil
    public static final int COUNTRY_CODE_DSP_BRAZIL = 6;
    // Russia
    public static final int COUNTRY_CODE_DSP_RUSSIA = 8;
    // Vietnam
    public static final int COUNTRY_CODE_DSP_VIETNAM = 10;
    // Thailand
    public static final int COUNTRY_CODE_DSP_THAI = 12;
    // Turkey
    public static final int COUNTRY_CODE_DSP_TURKEY = 14;
    // Myan
    public static final int COUNTRY_CODE_DSP_MYAN = 16;
    // France
    public static final int COUNTRY_CODE_DSP_FRANCE = 18;
    // Spanish
    public static final int COUNTRY_CODE_DSP_SPANISH = 19;
    // India
    public static final int COUNTRY_CODE_DSP_INDIA = 20;
    // Philippines
    public static final int COUNTRY_CODE_DSP_PHILIPPINES = 21;

    /**
     * Device type constant
     */
    public static final String DEVICE_TYPE_TABLET = "tablet";
    /**
     * GetDeviceType returns one of these three strings, and GenerateDeviceUUID puts that result at
     * the start of the device ID, so changing a value changes every ID generated afterwards.
     */
    public static final String DEVICE_TYPE_PHONE = "phone";
    public static final String DEVICE_TYPE_SETTOP = "settop";

    /*
     * Constant for Encryption & Decryption
     */
    // Encryption / Decryption Key
    public final static String ENCRYPTION_KEY = "<ENCRYPTION_KEY>";
    // Encryption / Decryption Key Algorithm
    private final static String ENCRYPTION_ALGORITHM = "SHA-1";
    // Encryption / Decryption form
    private final static String TRANSFORMATION = "AES";

    /**
     * Length of the path array DivideEncryptionFile returns; the five index constants below name
     * its slots.
     */
    public final static int ENCRYPTION_DATA_FILE_COUNT = 5;
    /**
     * Separator of the size list inside the encrypted header: CombineEncryptionFile joins three
     * sizes with it and the readers split on it, so 1200,34000,560000 yields three fields.
     */
    public final static String ENCRYPTION_DATA_SIZE_SPLIT = ",";
    /**
     * For the movie versions DivideEncryptionFile reads the movie length from field 0 of the size
     * list, yet writes the movie path into slot 3, not this slot.
     */
    public final static int ENCRYPTION_DATA_LYRICS_FILE_INDEX = 0;
    public final static int ENCRYPTION_DATA_MIDI_FILE_INDEX = 1;
    public final static int ENCRYPTION_DATA_VOCAL_FILE_INDEX = 2;
    public final static int ENCRYPTION_DATA_MOVIE_FILE_INDEX = 3;
    /**
     * Slot 4 gets a path only for the 0xB? versions; the size list carries its length as an
     * optional fourth field.
     */
    public final static int ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX = 4;

    /*
     * Song file version for new encryption
     */
    public final static byte SONG_FILE_VERSION_01 = 0x01; // Lyrics + MIDI + Vocal
    public final static byte SONG_FILE_VERSION_02 = 0x02; // XTF(TXT) + MIDI + Vocal
    public final static byte SONG_FILE_VERSION_03 = 0x03; // Movie + Vocal
    public final static byte SONG_FILE_VERSION_04 = 0x04; // C2T + MIDI + Vocal
    public final static byte SONG_FILE_VERSION_05 = 0x05; // DAT + MIDI + Vocal
    public final static byte SONG_FILE_VERSION_09 = 0x09; // TBL + MIDI + Vocal
    /**
     * The high nibble picks the storage form: 0x0? parts are copied raw after the header, while
     * 0xA? and 0xB? store lyrics, MIDI and vocal each AES-encrypted on their own, with the movie
     * parts still raw. Java bytes are signed, so these need the (byte) cast; 0xA1 is held as -95.
     */
    public final static byte SONG_FILE_VERSION_A1 = (byte) 0xA1; // Lyrics + MIDI + Vocal(48K)
    public final static byte SONG_FILE_VERSION_A2 = (byte) 0xA2; // XTF(TXT) + MIDI + Vocal(48K)
    public final static byte SONG_FILE_VERSION_A3 = (byte) 0xA3; // Movie + Vocal(48K)
    public final static byte SONG_FILE_VERSION_A4 = (byte) 0xA4; // C2T + MIDI + Vocal(48K)
    public final static byte SONG_FILE_VERSION_A5 = (byte) 0xA5; // DAT + MIDI + Vocal(48K)
    public final static byte SONG_FILE_VERSION_A9 = (byte) 0xA9; // TBL + MIDI + Vocal (48K)
    /**
     * The 0xB? group adds an encrypted 48K vocal part; when naming files after the container,
     * DivideEncryptionFile detects it with (version & 0xF0) == 0xB0, and 0xB4 & 0xF0 indeed gives
     * 0xB0.
     */
    public final static byte SONG_FILE_VERSION_B1 = (byte) 0xB1; // Lyrics + Vocal(48K)
    public final static byte SONG_FILE_VERSION_B2 = (byte) 0xB2; // XTF(TXT) + Vocal(48K)
    public final static byte SONG_FILE_VERSION_B3 = (byte) 0xB3; // Movie + Vocal(48K)
    public final static byte SONG_FILE_VERSION_B4 = (byte) 0xB4; // C2T + Vocal(48K)
    public final static byte SONG_FILE_VERSION_B5 = (byte) 0xB5; // DAT + Vocal(48K)
    public final static byte SONG_FILE_VERSION_B9 = (byte) 0xB9; // TBL + Vocal(48K)

    /**
     * Used as the chunk size for stream copies and as the largest header window that is
     * memory-mapped, so a header of 1 + 4 + N bytes longer than this cannot be parsed.
     */
    public final static int SIZE_READ_BUFFER = 1024;
    /**
     * Width of the big-endian length fields written by IntToByte and read by ByteToInt.
     */
    public final static int SIZE_OF_INTEGER = 4;

    /**
     * For start song and dismiss song info.
     */
    public final static int DELAY_TIME_FOR_START_SONG = 2000;
    public final static int DELAY_TIME_FOR_DISMISS_SONG_INFO = 5000;

    // Server type value
    private static int sServerType;
    // Record Channel Type Mono
    public static final int RECORD_CHANNEL_TYPE_MONO = 1;
    // Record Channel Type Stereo
    public static final int RECORD_CHANNEL_TYPE_STEREO = 2;
    // Device UUID
    private static String DEVICE_UUID;
    // Record Channel type value
    private static int sRecordChannel;
    // Default pitch limit value
    public static final int DEFAULT_PITCH_LIMIT_VALUE = 5;

    /**
     * Set server type
     * @param serverType - server type (PRODUCTION, STAGING, DEVELOPMENT)
     */
    public static void SetServerType(int serverType)
    {
        // Any int is stored as given; only SERVER_TYPE_DEVELOPMENT changes what IsDebugMode
        // reports.
        sServerType = serverType;
    }

    /**
     * get a debug mode status
     * @return true : DEV, false : PRO, STAGE
     */
    public static boolean IsDebugMode()
    {
        // sServerType starts at 0, the production value, so this stays false until
        // SetServerType(SERVER_TYPE_DEVELOPMENT) runs; staging also reports false.
        return sServerType == SERVER_TYPE_DEVELOPMENT;
    }

    /**
     * Retrieve configuration data directory
     * @param context
     * @return directory path
     */
    public static String GetSettingFileDirectory(Context context)
    {
        // Internal files directory of the app, where CopySettingFile places settings files; a null
        // context gives null instead of throwing.
        return (context != null) ? context.getFilesDir().getPath() : null;
    }

    /**
     * Retrieve and copy a configuration file from default applicatio directory
     * @param context - application context
     * @param resource - configuration file resource id
     * @param fileName - configuration file name, not included path
     * @param isForceCopy - force copy flag
     * @return true - copy success, false - copy failure
     */
    public static boolean CopySettingFile(Context context, int resource, String fileName, boolean isForceCopy)
    {
        // Returns true only when a copy was made and finished without error, so false covers a
        // null context, an up-to-date file that needed no copy, too little free space and any
        // failure.
        boolean isCopy = false;

        if (context == null)
        {
            // Do nothing!!!
            return isCopy;
        }

        // Generate new file path to copy
        String path = GetSettingFileDirectory(context) + File.separator + fileName;

        // Check configuration file is exist
        File fileConfig = new File(path);
        InputStream newStream = null;
        // A forced copy or a missing target skips the version check; otherwise the bundled
        // resource must carry a higher version element than the file on disk.
        if (isForceCopy || fileConfig.exists() == false)
        {
            isCopy = true;
        }
        else
        {
            // If file exist then check version
            int fileVersion = 0, resVersion = 0;

            // This stream serves only the version check; the copy below reopens the resource
            // because the parser has already consumed this one.
            newStream = context.getResources().openRawResource(resource);

            FileInputStream fileStream = null;
            try
            {
                // Read old file version
                fileStream = new FileInputStream(fileConfig);
                // A missing or unreadable version element yields 0, so a file on disk without one
                // is replaced by any resource whose version is above 0.
                fileVersion = ReadVersionInXml(fileStream);

                // Read new file version
                resVersion = ReadVersionInXml(newStream);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (fileStream != null)
                    {
                        fileStream.close();
                    }

                    newStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            // Is new file version greater than file version?
            if (resVersion > fileVersion)
            {
                // Equal versions keep the existing file: disk 3 and resource 3 leave isCopy false,
                // while disk 3 and resource 4 lead to a copy.
                isCopy = true;
            }
        }

        if (isCopy)
        {
            // Delete old configuration if exist
            if (fileConfig.exists())
            {
                fileConfig.delete();
            }

            InputStream inputStream = null;
            FileOutputStream outputStream = null;

            try
            {
                // Check memory size
                inputStream = context.getResources().openRawResource(resource);
                // available() on the raw resource stream stands in for the resource size and is
                // compared with free bytes on the files volume; if it does not fit, both open
                // streams are closed and false is returned before anything is written.
                if (inputStream.available() > GetAvailableMemorySize(context))
                {
                    try
                    {
                        if (newStream != null)
                        {
                            newStream.close();
                        }

                        if (inputStream != null)
                        {
                            inputStream.close();
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    return false;
                }

                // Copy configuration data from resource
                outputStream = new FileOutputStream(new File(path));
                // Copies in 1024-byte chunks until read returns -1; each write uses the count
                // actually read, so the last, shorter chunk adds no extra bytes.
                byte[] buffer = new byte[1024];
                while (true)
                {
                    int read = inputStream.read(buffer, 0, 1024);
                    if (read == -1)
                    {
                        break;
                    }

                    outputStream.write(buffer, 0, read);
                }
            }
            catch (Exception e)
            {
                // Any error while opening or copying reports false; the streams are still closed
                // in the finally block.
                isCopy = false;
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (newStream != null)
                    {
                        newStream.close();
                    }

                    if (outputStream != null)
                    {
                        outputStream.flush();
                        outputStream.close();
                    }

                    if (inputStream != null)
                    {
                        inputStream.close();
                    }
                }
                catch (Exception e)
                {
                    // A failed flush or close also turns the result to false, since the written
                    // file may then be incomplete.
                    isCopy = false;
                    e.printStackTrace();
                }
            }
        }
        else
        {
            // clean up
            if (newStream != null)
            {
                // No copy needed: the version-check stream is the only one open and is closed
                // here.
                try
                {
                    newStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return isCopy;
    }

    /**
     * Retrieve version from configuration file
     * @param inputStream - file input stream
     * @return version of configuration file
     */
    private static int ReadVersionInXml(InputStream inputStream)
    {
        XmlPullParser xmlPullParser = null;
        boolean done = false;
        int version = 0;

        try
        {
            // A fresh pull parser is built on every call and reads the stream as UTF-8 text.
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            xmlPullParser = pullParserFactory.newPullParser();
            xmlPullParser.setInput(new InputStreamReader(inputStream, ENCODING_TYPE));

            int eventType = xmlPullParser.getEventType();

            // Walks events until the first start tag named version or the end of the document;
            // <options><version>7</version></options> returns 7, and a document without the tag
            // returns 0.
            while (done == false && eventType != XmlPullParser.END_DOCUMENT)
            {
                if (eventType == XmlPullParser.START_TAG
                        && xmlPullParser.getName().equals(KaraokeDefine.TAG_VERSION))
                {
                    // nextText consumes the element's text and its end tag; done then stops the
                    // loop after one more next() call.
                    String str = xmlPullParser.nextText();
                    // The element text must be a plain decimal integer such as 12.
                    version = Integer.parseInt(str);
                    done = true;
                }
                eventType = xmlPullParser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 0 comes back when the tag is absent or when parsing or reading fails, which
        // CopySettingFile treats as the oldest possible version.
        return version;
    }

    /**
     * Retrieve available memory size
     * @param context - application context
     * @return available memory size
     */
    @SuppressWarnings("deprecation")
    private static long GetAvailableMemorySize(Context context)
    {
        // Reports free space on the file system that holds the app's internal files directory, the
        // same place CopySettingFile writes.
        StatFs statFs = new StatFs(context.getFilesDir().getAbsolutePath());
        // The long getters exist from API 18 on; older versions fall back to the int getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            return statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
        }
        else
        {
            // The cast to long happens before the multiply so large volumes do not overflow int:
            // 4096-byte blocks times 1,000,000 free blocks is 4,096,000,000, above the int maximum
            // of 2,147,483,647.
            return (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
        }
    }

    /**
     * Get vocal file size from encryption file
     * @param context - application context
     * @param encryptionFilePath - encryption file path
     * @return vocal file size, -1 if the file is broken
     */
    @SuppressWarnings("resource")
    public static long GetVocalFileSize(Context context, String encryptionFilePath)
    {
        FileInputStream fis = null;
        FileChannel ch = null;
        // -1 is kept for every failure path: unreadable file, header past the mapped window,
        // undecryptable or malformed size list, or a length mismatch.
        long vocalSize = -1;

        try
        {
            fis = new FileInputStream(encryptionFilePath);
            ch = fis.getChannel();

            // Maps at most the first 1024 bytes read-only; a header longer than the mapped window
            // makes map.get throw BufferUnderflowException, which lands in the catch below.
            long dataSize = Math.min(KaraokeDefine.SIZE_READ_BUFFER, ch.size());
            ByteBuffer map = ch.map(FileChannel.MapMode.READ_ONLY, 0, dataSize);

            // read to file version from file
            byte[] byVersion = new byte[1];
            map.get(byVersion);

            // read to lyrics file size from file
            byte[] byEncryptionDataSize = new byte[SIZE_OF_INTEGER];
            map.get(byEncryptionDataSize);

            // read to encrypted data size from file
            int encryptionDataSize = ByteToInt(byEncryptionDataSize, ByteOrder.BIG_ENDIAN);
            // N comes from the four big-endian bytes after the version byte and gives the length
            // of the Base64 text that follows them.
            byte[] s_edata = new byte[encryptionDataSize];
            map.get(s_edata);

            // decrypted original file sizes
            String s_data = KaraokeDefine.DecryptionString(KaraokeDefine.ENCRYPTION_KEY,
                    new String(s_edata));

            // The decrypted text is the comma-separated list of part sizes, in the order the parts
            // follow the header.
            String[] s_original_file_sizes = s_data
                    .split(KaraokeDefine.ENCRYPTION_DATA_SIZE_SPLIT);

            // Field 2 is the vocal part; a list with fewer than three fields throws
            // ArrayIndexOutOfBoundsException, which ends in -1.
            long originalVocalFileSize = Long.parseLong(s_original_file_sizes[2]);

            // header + lyrics + midi + vocal + vocal 48K
            long originalFileSize = SIZE_OF_INTEGER + 1 + encryptionDataSize;
            // Adds every listed size, not only the first three, so a fourth 48K size counts too: N
            // = 44 with sizes 1000,2000,3000 expects 5 + 44 + 6000 = 6049 bytes on disk.
            for (int index = 0; index < s_original_file_sizes.length; ++index)
            {
                originalFileSize += Long.parseLong(s_original_file_sizes[index]);
            }

            // just to read midi file size from encryption file
            if (originalFileSize != new File(encryptionFilePath).length())
            {
                // A file whose length differs from header plus parts is treated as broken, even
                // though the vocal size itself parsed.
                originalVocalFileSize = -1; // different file size
            }

            return originalVocalFileSize;
        }
        catch (OutOfMemoryError e)
        {
            // OutOfMemoryError is caught along with exceptions because a corrupt N can request a
            // huge array; both paths return -1.
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // The channel and the stream are closed whatever happened; the mapped buffer is
                // not touched after this.
                if (ch != null)
                    ch.close();
                if (fis != null)
                    fis.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return vocalSize;
    }

    /**
     * Combine files for the song encoding
     * @param context - Application context
     * @param encryptionFileVersion - Encryption file version
     * @param vocalFilePath - Vocal file path
     * @param midiFilePath - Midi file path
     * @param lyricsFilePath - Lyrics file path
     * @param destinationDirectoryPath - Destination directory
     */
    @SuppressWarnings("resource")
    public static boolean CombineEncryptionFile(Context context,
            byte[] encryptionFileVersion, String vocalFilePath,
            String midiFilePath, String lyricsFilePath,
            String destinationDirectoryPath)
    {
        // files
        File fileLyrics = new File(lyricsFilePath);
        File fileMidi = new File(midiFilePath);
        File fileVocal = new File(vocalFilePath);

        // initialze sizes
        long sizeLyrics = 0;
        long sizeMidi = 0;
        long sizeVocal = 0;

        // if lyrics does not exist, then make it not encryption {{
        if (fileLyrics.exists() == false)
        {
            // Lyrics and MIDI are both required: a missing one returns false before any directory
            // or output file is created.
            return false;
        }

        sizeLyrics = fileLyrics.length();

        if (fileMidi.exists() == false)
        {
            return false;
        }

        sizeMidi = fileMidi.length();

        // The vocal part is optional; a missing vocal file is recorded as size 0 and contributes
        // no bytes.
        if (fileVocal.exists() == true)
            sizeVocal = fileVocal.length();

        //check new enc file
        String sizes = sizeLyrics+ ENCRYPTION_DATA_SIZE_SPLIT +
                sizeMidi+ ENCRYPTION_DATA_SIZE_SPLIT +
                sizeVocal;

        String NewSizes = "";
        // The three sizes, such as 1200,34000,560000, are AES-encrypted and Base64-encoded through
        // EncryptionString, and that Base64 text is what the header stores; its byte length
        // becomes N.
        NewSizes = KaraokeDefine.EncryptionString(KaraokeDefine.ENCRYPTION_KEY,
                sizes);

        File dir = new File(destinationDirectoryPath);

        if (!dir.exists())
        {
            // mkdirs also creates any missing parent directories of the destination.
            dir.mkdirs();
        }

        // The output name is the MIDI file name with mid removed plus tbo, so song.mid becomes
        // song.tbo inside the destination directory.
        String fileDecryption = destinationDirectoryPath + File.separator
                + fileMidi.getName().replace(KaraokeDefine.EXTENSION_MID, "") + ENCRYPTION_FILE_EXTENSION_KARAOKE;

        File decFile = new File(fileDecryption);
        if (decFile.exists())
        {
            decFile.delete();
        }

        FileInputStream fisLyrics, fisMidi, fisVocal;
        FileOutputStream fosEncoding;

        fisLyrics = fisMidi = fisVocal = null;
        fosEncoding = null;
        boolean result = true;

        try
        {
            fosEncoding = new FileOutputStream(fileDecryption);

            // write version
            fosEncoding.write(encryptionFileVersion);

            // write encrypted file sizes
            fosEncoding.write(IntToByte(NewSizes.getBytes().length, ByteOrder.BIG_ENDIAN));
            // The header is now complete: the version bytes, the 4-byte big-endian length of the
            // Base64 text, then the text itself; 44 bytes of text are preceded by 00 00 00 2C. The
            // whole encryptionFileVersion array is written, while every reader takes one version
            // byte, so callers pass a one-byte array.
            fosEncoding.write(NewSizes.getBytes());

            // combine encryption file
            byte[] buffer = new byte[KaraokeDefine.SIZE_READ_BUFFER];
            // Parts follow as plain bytes in the order lyrics, MIDI, vocal, which is the raw 0x0?
            // layout that DivideEncryptionFile splits by offset.
            int readCount = 0;

            // write lyrics file bits
            fisLyrics = new FileInputStream(lyricsFilePath);
            while (true)
            {
                readCount = fisLyrics.read(buffer, 0, SIZE_READ_BUFFER);
                if (readCount == -1)
                    break;
                fosEncoding.write(buffer, 0, readCount);
            }

            // write midi file bits
            fisMidi = new FileInputStream(midiFilePath);
            while (true)
            {
                readCount = fisMidi.read(buffer, 0, SIZE_READ_BUFFER);
                if (readCount == -1)
                    break;
                fosEncoding.write(buffer, 0, readCount);
            }

            // write vocal file bits
            if (sizeVocal > 0)
            {
                // Guarded by the recorded size, so an empty vocal file and a missing one both
                // append nothing, keeping the file length equal to header plus the listed sizes.
                fisVocal = new FileInputStream(vocalFilePath);
                while (true)
                {
                    readCount = fisVocal.read(buffer, 0, SIZE_READ_BUFFER);
                    if (readCount == -1)
                        break;
                    fosEncoding.write(buffer, 0, readCount);
                }
            }
        }
        catch (Exception ex)
        {
            // Any I/O failure returns false; output written so far is not removed here.
            result = false;
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (fisVocal != null)
                {
                    fisVocal.close();
                }
                if (fisMidi != null)
                {
                    fisMidi.close();
                }
                if (fisLyrics != null)
                {
                    fisLyrics.close();
                }
                if (fosEncoding != null)
                {
                    fosEncoding.close();
                }
            }
            catch (IOException ex)
            {
                result = false;
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Divide encryption file from song encryption file
     * @param context - Application context
     * @param fileType - Encryption file extension
     * @param encryptionFilePath - Encryption file path
     * @param destinationDirectoryPath - Destination directory path for decomposed
     *                                   encryption file to ecoding files
     * @param useFileName - name the divided files after the encryption file
     * @return divided file paths (0=lyrics,1=midi,2=vocal,3=movie,4=vocal 48K)
     */
    @SuppressWarnings("resource")
    public static String[] DivideEncryptionFile(Context context,
            String fileType, String encryptionFilePath,
            String destinationDirectoryPath, boolean useFileName)
    {
        // make path
        // 0=lyrics,1=midi,2=vocal,3=movie,4=48k
        String[] destinationFilePath = new String[KaraokeDefine.ENCRYPTION_DATA_FILE_COUNT];
        // Only tbo containers are split; for any other type the array comes back with all five
        // slots null.
        if (fileType.equals(KaraokeDefine.ENCRYPTION_FILE_EXTENSION_KARAOKE))
        {
            // Starts as 0 and keeps that value if the header cannot be read, so the version-based
            // cleanup after the try then matches no version.
            byte[] byVersion = new byte[1];

            byte[] byEncryptionDataSize;
            byte[] s_edata;
            int encryptionDataSize;

            File dir = new File(destinationDirectoryPath);
            if (!dir.exists())
            {
                dir.mkdirs();
            }

            FileInputStream fis = null;
            FileOutputStream fosLyrics = null;
            FileOutputStream fosMidi = null;
            FileOutputStream fosVocal = null;
            FileOutputStream fosMR = null;
            FileOutputStream fosVocal48K = null;
            FileChannel ch = null;
            // Holds the header length 1 + 4 + N, used both in the length check and to move the
            // stream past the header.
            long readCount = 0;

            try
            {
                fis = new FileInputStream(encryptionFilePath);
                ch = fis.getChannel();

                long dataSize = Math.min(KaraokeDefine.SIZE_READ_BUFFER,
                        ch.size());
                // Mapping reads the header without moving the stream position, so fis is still at
                // byte 0 when it later skips readCount bytes.
                ByteBuffer map = ch.map(FileChannel.MapMode.READ_ONLY, 0, dataSize);

                // read to file version from file
                map.get(byVersion);

                // read to lyrics file size from file
                byEncryptionDataSize = new byte[SIZE_OF_INTEGER];
                map.get(byEncryptionDataSize);

                // read to encrypted data size from file
                encryptionDataSize = ByteToInt(byEncryptionDataSize, ByteOrder.BIG_ENDIAN);
                // A negative N makes this allocation throw and a very large one can raise
                // OutOfMemoryError; both end in the catches that blank all five paths.
                s_edata = new byte[encryptionDataSize];
                map.get(s_edata);

                // header size : version + encrypted data size + encrypted data
                readCount = SIZE_OF_INTEGER + 1 + encryptionDataSize;

                // make lyrics, midi, vocal, movie, vocal 48K file path
                if (useFileName == true)
                {
                    String fileName = new File(encryptionFilePath).getName();
                    // Removing tbo leaves the trailing dot, so song.tbo yields the base song. and
                    // the MIDI path below becomes song.mid.
                    fileName = fileName.replace(KaraokeDefine.ENCRYPTION_FILE_EXTENSION_KARAOKE, "");

                    // The version picks the lyrics extension or, for the movie versions, a movie
                    // path; a version outside these cases leaves slots 0 and 3 null.
                    switch (byVersion[0])
                    {
                        case KaraokeDefine.SONG_FILE_VERSION_01: // Lyrics + MIDI + Vocal
                        case KaraokeDefine.SONG_FILE_VERSION_A1:
                        case KaraokeDefine.SONG_FILE_VERSION_B1:
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX] = destinationDirectoryPath + File.separator + fileName + KaraokeDefine.EXTENSION_C2T_DOT_AFTER + KaraokeDefine.LYRICS_FILE_EXTENSION_TXT;
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX] = "";
                            break;
                        case KaraokeDefine.SONG_FILE_VERSION_02: // XTF(TXT) + MIDI + Vocal
                        case KaraokeDefine.SONG_FILE_VERSION_A2:
                        case KaraokeDefine.SONG_FILE_VERSION_B2:
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX] = destinationDirectoryPath + File.separator + fileName + KaraokeDefine.EXTENSION_C2T_DOT_AFTER + KaraokeDefine.LYRICS_FILE_EXTENSION_XTF;
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX] = "";
                            break;
                        case KaraokeDefine.SONG_FILE_VERSION_03: // Movie + Vocal
                        case KaraokeDefine.SONG_FILE_VERSION_A3:
                        case KaraokeDefine.SONG_FILE_VERSION_B3:
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX] = "";
                            // The movie path appends mp4 straight to the base, so song. gives
                            // song.mp4.
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX] = destinationDirectoryPath + File.separator + fileName + KaraokeDefine.EXTENSION_MP4;
                            break;
                        case KaraokeDefine.SONG_FILE_VERSION_04: // C2T + MIDI + Vocal
                        case KaraokeDefine.SONG_FILE_VERSION_A4:
                        case KaraokeDefine.SONG_FILE_VERSION_B4:
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX] = destinationDirectoryPath + File.separator + fileName + KaraokeDefine.EXTENSION_C2T_DOT_AFTER + KaraokeDefine.LYRICS_FILE_EXTENSION_C2T;
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX] = "";
                            break;
                        case KaraokeDefine.SONG_FILE_VERSION_05: // DAT + MIDI + Vocal
                        case KaraokeDefine.SONG_FILE_VERSION_A5:
                        case KaraokeDefine.SONG_FILE_VERSION_B5:
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX] = destinationDirectoryPath + File.separator + fileName + KaraokeDefine.EXTENSION_C2T_DOT_AFTER + KaraokeDefine.LYRICS_FILE_EXTENSION_DAT;
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX] = "";
                            break;
                        case KaraokeDefine.SONG_FILE_VERSION_09: // TBL + MIDI + Vocal
                        case KaraokeDefine.SONG_FILE_VERSION_A9:
                        case KaraokeDefine.SONG_FILE_VERSION_B9:
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX] = destinationDirectoryPath + File.separator + fileName + KaraokeDefine.EXTENSION_C2T_DOT_AFTER + KaraokeDefine.LYRICS_FILE_EXTENSION_TBL;
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX] = "";
                            break;
                    }

                    // Only the 0xB? versions get a 48K path in this mode; the masked high nibble
                    // equals 0xB0 for them.
                    destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX] = ((byVersion[0] & 0xF0) == 0xB0) ? destinationDirectoryPath + File.separator + fileName + KaraokeDefine.VOCAL_48K_FILE_NAME : "";
                    // MIDI and vocal paths are set for every version, including movie and
                    // lyrics-only ones; empty or unwanted results are removed after the split.
                    destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MIDI_FILE_INDEX] = destinationDirectoryPath + File.separator + fileName + KaraokeDefine.EXTENSION_MID;
                    destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_FILE_INDEX] = destinationDirectoryPath + File.separator + fileName + KaraokeDefine.EXTENSION_MP3;
                }
                else
                {
                    // Fixed names inside the destination directory replace the container name in
                    // this mode; the lyrics base lyrics. gets its extension per version, so 0x04
                    // yields lyrics.c2t.
                    String lyricsFilePath = destinationDirectoryPath + File.separator + "lyrics" + KaraokeDefine.EXTENSION_C2T_DOT_AFTER;
                    String vocal48KFilePath = destinationDirectoryPath + File.separator + KaraokeDefine.VOCAL_48K_FILE_NAME;

                    // Unlike the other mode, this switch also fills slot 4, giving a 48K path only
                    // to the B cases; an unknown version leaves slots 0, 3 and 4 null.
                    switch (byVersion[0])
                    {
                        // Lyrics + MIDI + Vocal
                        case KaraokeDefine.SONG_FILE_VERSION_01:
                        // Lyrics + MIDI + Vocal (48K)
                        case KaraokeDefine.SONG_FILE_VERSION_A1:
                        {
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX] = lyricsFilePath + KaraokeDefine.LYRICS_FILE_EXTENSION_TXT;
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX] = "";
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX] = "";
                        }
                        break;
                        // XTF(TXT) + MIDI + Vocal
                        case KaraokeDefine.SONG_FILE_VERSION_02:
                        // XTF(TXT) + MIDI + Vocal (48K)
                        case KaraokeDefine.SONG_FILE_VERSION_A2:
                        {
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX] = lyricsFilePath + KaraokeDefine.LYRICS_FILE_EXTENSION_XTF;
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX] = "";
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX] = "";
                        }
                        break;
                        // Movie + Vocal
                        case KaraokeDefine.SONG_FILE_VERSION_03:
                        // Movie + Vocal (48K)
                        case KaraokeDefine.SONG_FILE_VERSION_A3:
                        {
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX] = "";
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX] = destinationDirectoryPath + File.separator + KaraokeDefine.MOVIE_FILE_NAME;
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX] = "";
                        }
                        break;
                        // C2T + MIDI + Vocal
                        case KaraokeDefine.SONG_FILE_VERSION_04:
                        // C2T + MIDI + Vocal (48K)
                        case KaraokeDefine.SONG_FILE_VERSION_A4:
                        {
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX] = lyricsFilePath + KaraokeDefine.LYRICS_FILE_EXTENSION_C2T;
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX] = "";
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX] = "";
                        }
                        break;
                        // DAT + MIDI + Vocal
                        case KaraokeDefine.SONG_FILE_VERSION_05:
                        // DAT + MIDI + Vocal (48K)
                        case KaraokeDefine.SONG_FILE_VERSION_A5:
                        {
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX] = lyricsFilePath + KaraokeDefine.LYRICS_FILE_EXTENSION_DAT;
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX] = "";
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX] = "";
                        }
                        break;
                        // TBL + MIDI + Vocal
                        case KaraokeDefine.SONG_FILE_VERSION_09:
                        // TBL + MIDI + Vocal (48K)
                        case KaraokeDefine.SONG_FILE_VERSION_A9:
                        {
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX] = lyricsFilePath + KaraokeDefine.LYRICS_FILE_EXTENSION_TBL;
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX] = "";
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX] = "";
                        }
                        break;
                        // Lyrics + Vocal (48K)
                        case KaraokeDefine.SONG_FILE_VERSION_B1:
                        {
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX] = lyricsFilePath + KaraokeDefine.LYRICS_FILE_EXTENSION_TXT;
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX] = "";
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX] = vocal48KFilePath;
                        }
                        break;
                        // XTF(TXT) + Vocal (48K)
                        case KaraokeDefine.SONG_FILE_VERSION_B2:
                        {
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX] = lyricsFilePath + KaraokeDefine.LYRICS_FILE_EXTENSION_XTF;
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX] = "";
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX] = vocal48KFilePath;
                        }
                        break;
                        // Movie + Vocal (48K)
                        case KaraokeDefine.SONG_FILE_VERSION_B3:
                        {
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX] = "";
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX] = destinationDirectoryPath + File.separator + KaraokeDefine.MOVIE_FILE_NAME;
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX] = vocal48KFilePath;
                        }
                        break;
                        // C2T + Vocal (48K)
                        case KaraokeDefine.SONG_FILE_VERSION_B4:
                        {
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX] = lyricsFilePath + KaraokeDefine.LYRICS_FILE_EXTENSION_C2T;
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX] = "";
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX] = vocal48KFilePath;
                        }
                        break;
                        // DAT + Vocal (48K)
                        case KaraokeDefine.SONG_FILE_VERSION_B5:
                        {
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX] = lyricsFilePath + KaraokeDefine.LYRICS_FILE_EXTENSION_DAT;
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX] = "";
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX] = vocal48KFilePath;
                        }
                        break;
                        // TBL + Vocal (48K)
                        case KaraokeDefine.SONG_FILE_VERSION_B9:
                        {
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX] = lyricsFilePath + KaraokeDefine.LYRICS_FILE_EXTENSION_TBL;
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX] = "";
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX] = vocal48KFilePath;
                        }
                        break;
                    }

                    // MIDI, Vocal
                    destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MIDI_FILE_INDEX] = destinationDirectoryPath + File.separator + KaraokeDefine.MIDI_FILE_NAME;
                    destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_FILE_INDEX] = destinationDirectoryPath + File.separator + KaraokeDefine.VOCAL_FILE_NAME;
                }

                // delete previous divided files
                for (int index = 0; index < KaraokeDefine.ENCRYPTION_DATA_FILE_COUNT; ++index)
                {
                    // Removes leftovers of an earlier split at the same paths before writing; null
                    // slots are skipped.
                    if (destinationFilePath[index] != null)
                    {
                        File file = new File(destinationFilePath[index]);
                        if (file.exists())
                        {
                            file.delete();
                        }
                    }
                }

                // decrypted original file sizes
                String[] s_original_sizes = DecryptionString(KaraokeDefine.ENCRYPTION_KEY,
                        new String(s_edata)).split(KaraokeDefine.ENCRYPTION_DATA_SIZE_SPLIT);
                // 0=lyrics(or movie),1=midi,2=vocal,3=vocal 48K
                long[] s_size = { Long.parseLong(s_original_sizes[0]),
                        Long.parseLong(s_original_sizes[1]),
                        Long.parseLong(s_original_sizes[2]), 0 };

                // Three fields are required and a fourth, the 48K vocal size, is read only when
                // present, otherwise it counts as 0. A failed decryption returns null, the split
                // call then throws, and the catch blanks all paths.
                if (s_original_sizes.length >= 4)
                {
                    s_size[3] = Long.parseLong(s_original_sizes[3]);
                }

                // check length going to divide
                if (readCount + s_size[0] + s_size[1] + s_size[2] + s_size[3] == (new File(
                            encryptionFilePath).length()))
                {
                    // The check above proceeds only when header plus all listed sizes equals the
                    // file length exactly: a 5 + 44 byte header with sizes 1500, 800, 3000 and 0
                    // needs a 5349-byte file.
                    if (destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX] != null
                            && destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX].length() > 0)
                    {
                        // A lyrics output is opened only when a lyrics path exists, so the movie
                        // versions never open one.
                        fosLyrics = new FileOutputStream(
                                destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX]);
                    }

                    // MIDI and vocal outputs are created for every version, so each split leaves
                    // these two files, possibly empty, until the cleanup further down.
                    fosMidi = new FileOutputStream(
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MIDI_FILE_INDEX]);
                    fosVocal = new FileOutputStream(
                            destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_FILE_INDEX]);

                    // Movie
                    if (destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX] != null
                            && destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX].length() > 0)
                    {
                        // A movie output exists only for the three movie versions, whose paths
                        // were set above.
                        fosMR = new FileOutputStream(
                                destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX]);
                    }

                    // Vocal 48K
                    if (destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX] != null
                            && destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX].length() > 0)
                    {
                        fosVocal48K = new FileOutputStream(
                                destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX]);
                    }

                    // Skips the header on the stream, which the earlier map did not advance.
                    fis.skip(readCount); // skip song file header

                    // Raw versions: the parts lie back to back, so each 1024-byte read is routed
                    // by its absolute offset in the payload instead of reading part by part.
                    if (byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_01
                            || byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_02
                            || byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_04
                            || byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_05
                            || byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_09)
                    {
                        // not encrypted data : lyrics, midi, vocal in order
                        byte[] buffer = new byte[SIZE_READ_BUFFER];
                        int readFileSize = 0;
                        int currentFileSize = 0;
                        // Inclusive end offsets of the parts; lyrics of 1500 bytes and MIDI of 800
                        // give 1499 and 2299.
                        long lyricsLastIndex = s_size[0] - 1;
                        long midiLastIndex = s_size[0] + s_size[1] - 1;

                        while (true)
                        {
                            // read may return fewer than 1024 bytes; the routing below uses the
                            // count returned.
                            readFileSize = fis.read(buffer);
                            if (readFileSize == -1)
                                break;

                            // Trace with lyrics 1500 and MIDI 800: read 1 covers 0..1023, all
                            // lyrics; read 2 starts at 1024 and passes 1499, so len1 = 1499 - 1024
                            // + 1 = 476 bytes go to lyrics and 548 to MIDI; read 3 starts at 2048,
                            // len1 = 2299 - 2048 + 1 = 252 bytes finish the MIDI and 772 go to
                            // vocal.
                            if (currentFileSize >= 0 && currentFileSize <= lyricsLastIndex)
                            {
                                if ((currentFileSize + readFileSize) > lyricsLastIndex)
                                {
                                    // len1 is what remains of the lyrics in this buffer; the rest
                                    // of the buffer goes to MIDI.
                                    int len1 = (int) (lyricsLastIndex - currentFileSize + 1);
                                    fosLyrics.write(buffer, 0, len1);
                                    fosMidi.write(buffer, len1, readFileSize - len1);
                                }
                                else
                                    fosLyrics.write(buffer, 0, readFileSize);
                            }
                            else if (currentFileSize > lyricsLastIndex && currentFileSize <= midiLastIndex)
                            {
                                if ((currentFileSize + readFileSize) > midiLastIndex)
                                {
                                    int len1 = (int) (midiLastIndex - currentFileSize + 1);
                                    fosMidi.write(buffer, 0, len1);
                                    // The bytes past the MIDI end are written to vocal only when
                                    // the size list gives the vocal a length.
                                    if (s_size[2] > 0)
                                        fosVocal.write(buffer, len1, readFileSize - len1);
                                }
                                else
                                    fosMidi.write(buffer, 0, readFileSize);
                            }
                            else
                            {
                                // Past the MIDI end, all remaining payload belongs to the vocal.
                                fosVocal.write(buffer, 0, readFileSize);
                            }

                            // The offset advances by the bytes actually read, so a short read does
                            // not shift later routing.
                            currentFileSize += readFileSize;
                        }
                    }
                    else if (byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_A1
                            || byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_A2
                            || byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_A4
                            || byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_A5
                            || byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_A9)
                    {
                        // encrypted data : lyrics, midi, vocal
                        byte[] lyricsBuffer = new byte[(int) s_size[0]];
                        // For the 0xA? versions each listed size is the encrypted length of that
                        // part; every part is read whole into memory and decrypted separately, so
                        // its output can be shorter than the listed size.
                        fis.read(lyricsBuffer);
                        // A part that fails to decrypt yields null, the following write then
                        // throws, and the catch blanks all paths.
                        byte[] lyricsData = DecryptionByteArray(KaraokeDefine.ENCRYPTION_KEY, lyricsBuffer);
                        fosLyrics.write(lyricsData, 0, lyricsData.length);

                        // MIDI may be absent with size 0; lyrics have no such guard, and fosLyrics
                        // exists here because each of these versions gets a lyrics path.
                        if (s_size[1] > 0)
                        {
                            byte[] midiBuffer = new byte[(int) s_size[1]];
                            fis.read(midiBuffer);
                            byte[] midiData = DecryptionByteArray(KaraokeDefine.ENCRYPTION_KEY, midiBuffer);
                            fosMidi.write(midiData, 0, midiData.length);
                        }

                        byte[] vocalBuffer = new byte[(int) s_size[2]];
                        if (s_size[2] > 0)
                        {
                            fis.read(vocalBuffer);
                            byte[] vocalData = DecryptionByteArray(KaraokeDefine.ENCRYPTION_KEY, vocalBuffer);
                            fosVocal.write(vocalData, 0, vocalData.length);
                        }
                    }
                    else if (byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_B1
                            || byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_B2
                            || byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_B4
                            || byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_B5
                            || byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_B9)
                    {
                        // encrypted data : lyrics, midi, vocal, vocal 48K
                        byte[] lyricsBuffer = new byte[(int) s_size[0]];
                        // Same steps as the A versions, with a fourth encrypted part, the 48K
                        // vocal, read last.
                        fis.read(lyricsBuffer);
                        byte[] lyricsData = DecryptionByteArray(KaraokeDefine.ENCRYPTION_KEY, lyricsBuffer);
                        fosLyrics.write(lyricsData, 0, lyricsData.length);

                        if (s_size[1] > 0)
                        {
                            byte[] midiBuffer = new byte[(int) s_size[1]];
                            fis.read(midiBuffer);
                            byte[] midiData = DecryptionByteArray(KaraokeDefine.ENCRYPTION_KEY, midiBuffer);
                            fosMidi.write(midiData, 0, midiData.length);
                        }

                        byte[] vocalBuffer = new byte[(int) s_size[2]];
                        if (s_size[2] > 0)
                        {
                            fis.read(vocalBuffer);
                            byte[] vocalData = DecryptionByteArray(KaraokeDefine.ENCRYPTION_KEY, vocalBuffer);
                            fosVocal.write(vocalData, 0, vocalData.length);
                        }

                        byte[] vocal48KBuffer = new byte[(int) s_size[3]];
                        if (s_size[3] > 0)
                        {
                            fis.read(vocal48KBuffer);
                            byte[] vocal48KData = DecryptionByteArray(KaraokeDefine.ENCRYPTION_KEY, vocal48KBuffer);
                            // fosVocal48K is open here because the B versions get a 48K path in
                            // both naming modes.
                            fosVocal48K.write(vocal48KData, 0, vocal48KData.length);
                        }
                    }
                    else if (byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_03)
                    {
                        // not encrypted data : movie, midi, vocal
                        if (s_size[0] > 0)
                        {
                            // Version 0x03 keeps all three parts unencrypted, so each is copied
                            // byte for byte through a buffer of its listed size; field 0 holds the
                            // movie length.
                            byte[] movieBuffer = new byte[(int) s_size[0]];
                            fis.read(movieBuffer);
                            fosMR.write(movieBuffer, 0, (int) s_size[0]);
                        }

                        if (s_size[1] > 0)
                        {
                            byte[] midiBuffer = new byte[(int) s_size[1]];
                            fis.read(midiBuffer);
                            fosMidi.write(midiBuffer, 0, (int) s_size[1]);
                        }

                        if (s_size[2] > 0)
                        {
                            byte[] vocalBuffer = new byte[(int) s_size[2]];
                            fis.read(vocalBuffer);
                            fosVocal.write(vocalBuffer, 0, (int) s_size[2]);
                        }
                    }
                    else if (byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_A3)
                    {
                        // movie in chunks, encrypted midi and vocal
                        if (s_size[0] > 0)
                        {
                            // The movie is copied unencrypted in 4096-byte chunks, so it is never
                            // held in memory whole; MIDI and vocal after it are still decrypted in
                            // one piece each.
                            byte[] movieBuffer = new byte[4096];
                            long movieReadSize = 0;
                            boolean isReading = true;
                            while (isReading)
                            {
                                // The last chunk shrinks to what is left: a 10000-byte movie reads
                                // 4096, 4096 and then 1808 bytes. When the size is an exact
                                // multiple such as 8192, a final zero-length chunk ends the loop
                                // and writes nothing.
                                if (movieReadSize + 4096 > s_size[0])
                                {
                                    movieBuffer = new byte[(int) (s_size[0] - movieReadSize)];
                                    isReading = false;
                                }
                                fis.read(movieBuffer);
                                // the 4th byte of the movie data is stored one less
                                if (movieReadSize == 0)
                                {
                                    movieBuffer[3]++;
                                }
                                // Progress counts the buffer length, which is what the loop test
                                // compares against the listed movie size.
                                movieReadSize += movieBuffer.length;
                                fosMR.write(movieBuffer, 0, movieBuffer.length);
                            }
                        }

                        if (s_size[1] > 0)
                        {
                            byte[] midiBuffer = new byte[(int) s_size[1]];
                            fis.read(midiBuffer);
                            byte[] midiData = DecryptionByteArray(KaraokeDefine.ENCRYPTION_KEY, midiBuffer);
                            fosMidi.write(midiData, 0, midiData.length);
                        }

                        if (s_size[2] > 0)
                        {
                            byte[] vocalBuffer = new byte[(int) s_size[2]];
                            fis.read(vocalBuffer);
                            byte[] vocalData = DecryptionByteArray(KaraokeDefine.ENCRYPTION_KEY, vocalBuffer);
                            fosVocal.write(vocalData, 0, vocalData.length);
                        }
                    }
                    else if (byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_B3)
                    {
                        // movie in chunks, encrypted midi, vocal and vocal 48K
                        if (s_size[0] > 0)
                        {
                            // Same chunked movie copy as version 0xA3, followed by the encrypted
                            // MIDI, vocal and 48K parts.
                            byte[] movieBuffer = new byte[4096];
                            long movieReadSize = 0;
                            boolean isReading = true;
                            while (isReading)
                            {
                                if (movieReadSize + 4096 > s_size[0])
                                {
                                    movieBuffer = new byte[(int) (s_size[0] - movieReadSize)];
                                    isReading = false;
                                }
                                fis.read(movieBuffer);
                                // the 4th byte of the movie data is stored one less
                                if (movieReadSize == 0)
                                {
                                    movieBuffer[3]++;
                                }
                                movieReadSize += movieBuffer.length;
                                fosMR.write(movieBuffer, 0, movieBuffer.length);
                            }
                        }

                        if (s_size[1] > 0)
                        {
                            byte[] midiBuffer = new byte[(int) s_size[1]];
                            fis.read(midiBuffer);
                            byte[] midiData = DecryptionByteArray(KaraokeDefine.ENCRYPTION_KEY, midiBuffer);
                            fosMidi.write(midiData, 0, midiData.length);
                        }

                        if (s_size[2] > 0)
                        {
                            byte[] vocalBuffer = new byte[(int) s_size[2]];
                            fis.read(vocalBuffer);
                            byte[] vocalData = DecryptionByteArray(KaraokeDefine.ENCRYPTION_KEY, vocalBuffer);
                            fosVocal.write(vocalData, 0, vocalData.length);
                        }

                        if (s_size[3] > 0)
                        {
                            byte[] vocal48KBuffer = new byte[(int) s_size[3]];
                            fis.read(vocal48KBuffer);
                            byte[] vocal48KData = DecryptionByteArray(KaraokeDefine.ENCRYPTION_KEY, vocal48KBuffer);
                            fosVocal48K.write(vocal48KData, 0, vocal48KData.length);
                        }
                    }
                }
                else
                {
                    // in different file size
                    Log.e("SongDefine", "different file size");
                    // A length mismatch writes nothing and returns an empty string in every slot,
                    // the same result as a thrown error.
                    destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_FILE_INDEX] = "";
                    destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MIDI_FILE_INDEX] = "";
                    destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX] = "";
                    destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX] = "";
                    destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX] = "";
                }
            }
            catch (OutOfMemoryError e)
            {
                // OutOfMemoryError is handled like any exception, since part buffers are sized
                // from the header and can be large.
                e.printStackTrace();
                // make enc size = 0
                destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_FILE_INDEX] = "";
                destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MIDI_FILE_INDEX] = "";
                destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX] = "";
                destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX] = "";
                destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX] = "";
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                // make enc size = 0
                destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_FILE_INDEX] = "";
                destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MIDI_FILE_INDEX] = "";
                destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX] = "";
                destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX] = "";
                destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX] = "";
            }
            finally
            {
                try
                {
                    // All streams close before the cleanup below, which checks file lengths and
                    // needs the written data to be complete.
                    if (ch != null)
                        ch.close();
                    if (fis != null)
                        fis.close();
                    if (fosLyrics != null)
                        fosLyrics.close();
                    if (fosMidi != null)
                        fosMidi.close();
                    if (fosVocal != null)
                        fosVocal.close();
                    if (fosMR != null)
                        fosMR.close();
                    if (fosVocal48K != null)
                        fosVocal48K.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }

            // Remove MIDI file
            if (byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_02
                    // XTF(TXT) + MIDI + Vocal
                    || byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_A2
                    // XTF(TXT) + MIDI + Vocal (48K)
                    || byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_B2) // XTF(TXT) + Vocal (48K)
            {
                // XTF versions keep no MIDI output: the MIDI file is deleted and slot 1 set to
                // null even if bytes were written to it.
                File fileMidi = new File(
                        destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MIDI_FILE_INDEX]);

                if (fileMidi.exists())
                {
                    fileMidi.delete();
                }
                destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MIDI_FILE_INDEX] = null;
            }
            else if (byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_05
                    // DAT + MIDI + Vocal
                    || byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_A5) // DAT + MIDI + Vocal (48K)
            {
                // DAT versions 0x05 and 0xA5 drop the MIDI file the same way; 0xB5 is not in this
                // list.
                File fileMidi = new File(
                        destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MIDI_FILE_INDEX]);

                if (fileMidi.exists())
                {
                    fileMidi.delete();
                }
                destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MIDI_FILE_INDEX] = null;
            }
            else if (byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_09
                    // TBL + MIDI + Vocal
                    || byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_A9
                    // TBL + MIDI + Vocal (48K)
                    || byVersion[0] == KaraokeDefine.SONG_FILE_VERSION_B9) // TBL + Vocal (48K)
            {
                // Remove empty MIDI and vocal files
                File fileMidi = new File(
                        destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MIDI_FILE_INDEX]);

                // TBL versions keep MIDI and vocal only when they hold data; a zero-length file is
                // deleted and its slot set to null.
                if (fileMidi.exists() && fileMidi.length() <= 0)
                {
                    fileMidi.delete();
                    destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_MIDI_FILE_INDEX] = null;
                }

                File fileVocal = new File(
                        destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_FILE_INDEX]);

                if (fileVocal.exists() && fileVocal.length() <= 0)
                {
                    fileVocal.delete();
                    destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_FILE_INDEX] = null;
                }
            }

            // For every version, a vocal path naming a zero-length or missing file is cleared, so
            // callers get null rather than a path to an empty file.
            if (destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_FILE_INDEX] != null
                    && destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_FILE_INDEX].length() > 0)
            {
                File fileVocal = new File(
                        destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_FILE_INDEX]);
                if (fileVocal.length() <= 0)
                {
                    fileVocal.delete();
                    destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_FILE_INDEX] = null;
                }
            }

            // The same rule applies to the 48K vocal path.
            if (destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX] != null
                    && destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX].length() > 0)
            {
                File fileMusic48K = new File(
                        destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX]);
                if (fileMusic48K.length() <= 0)
                {
                    fileMusic48K.delete();
                    destinationFilePath[KaraokeDefine.ENCRYPTION_DATA_VOCAL_48K_FILE_INDEX] = null;
                }
            }
        }
        else if (fileType.equals(KaraokeDefine.ENCRYPTION_FILE_EXTENSION_KARAOKE_HMC))
        {
        }

        // Each slot holds a path to a written file, null when the slot was never set or its file
        // was removed, or an empty string when the slot does not apply to the version or the split
        // failed.
        return destinationFilePath;
    }

    /**
     * Retrieve version from encryption file
     * @param encryptionFilePath - Encyrption file path
     * @return byte value for version of encryption file
     */
    public static byte GetEncryptionFileVersion(String encryptionFilePath) {
        // Stays 0 when the file cannot be opened, is empty or cannot be mapped, so callers get 0,
        // which equals none of the version constants, instead of an exception.
        byte[] byVersion = new byte[1];

        FileInputStream fis = null;
        FileChannel ch = null;

        try {
            fis = new FileInputStream(encryptionFilePath);
            ch = fis.getChannel();

            // get version
            long dataSize = Math.min(SIZE_READ_BUFFER, ch.size());
            // Only the first byte is needed, but the same bounded mapping as the other readers is
            // used; nothing else in the file is checked.
            ByteBuffer map = ch.map(FileChannel.MapMode.READ_ONLY, 0, dataSize);
            map.get(byVersion);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (ch != null)
                    ch.close();
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return byVersion[0];
    }

    /**
     * Copies a container to dstencryptionFilePath with an extra block after the header: the
     * four-byte big-endian length M of the encrypted device ID, then its M Base64 bytes; the
     * payload follows unchanged. GenerateDeviceUUID must have run first: with no ID,
     * EncryptionString returns null, the write throws inside the try and the method returns false.
     */
    public static boolean AddDeviceUUIDInSongFile(Context context, String encryptionFilePath, String dstencryptionFilePath)
    {
        // encrypted device UUID
        String S_DeviceUUID = EncryptionString(ENCRYPTION_KEY, GetDeviceUUID());

        FileInputStream fis = null;
        FileChannel ch = null;
        FileOutputStream fosKorean = null;
        boolean result = false;
        try
        {
            fis = new FileInputStream(encryptionFilePath);
            ch = fis.getChannel();

            fosKorean = new FileOutputStream(dstencryptionFilePath);

            long fileSize = Math.min(SIZE_READ_BUFFER, ch.size());
            ByteBuffer map = ch.map(FileChannel.MapMode.READ_ONLY, 0, fileSize);

            //read to file version from file
            byte[] byVersion = new byte[1];
            map.get(byVersion);

            //read to lyrics file size from file
            byte[] byEncryptionDataSize = new byte[SIZE_OF_INTEGER];
            map.get(byEncryptionDataSize);

            //read to encrypted data size from file
            int encryptionDataSize = ByteToInt(byEncryptionDataSize, ByteOrder.BIG_ENDIAN);
            byte[] s_edata = new byte[encryptionDataSize];
            map.get(s_edata);

            // write header followed by the device UUID
            fosKorean.write(byVersion);
            // The original length field and encrypted size list are copied unchanged, so the size
            // list still describes only the payload parts and not the new block.
            fosKorean.write(byEncryptionDataSize);
            fosKorean.write(s_edata);
            fosKorean.write(IntToByte(S_DeviceUUID.getBytes().length, ByteOrder.BIG_ENDIAN));
            fosKorean.write(S_DeviceUUID.getBytes());

            //write file
            int readCount = 0;
            byte[] buffer = new byte[SIZE_READ_BUFFER];
            
            // The map did not move the stream, so this skips 1 + 4 + N bytes from the start of the
            // file to reach the payload.
            fis.skip(encryptionDataSize + SIZE_OF_INTEGER + 1);

            while(true)
            {
                readCount = fis.read(buffer, 0, SIZE_READ_BUFFER);
                if(readCount == -1)
                    break;
                
                fosKorean.write(buffer, 0, readCount);
            }
            // true only after the whole payload was copied; a failed close below turns it back to
            // false.
            result = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            if (fis != null) fis.close();
            if (fosKorean != null) fosKorean.close();
        }
        catch (IOException e)
        {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * @param pitchValue
     *            mSeekBarPitch value
     * @return pitch rate
     */
    public static float GetPitchValue(int pitchValue)
    {
        float fPitchValue = 0f;

        // Zero maps to a rate of exactly 1, meaning no shift.
        if (pitchValue == 0)
        {
            fPitchValue = 1;
        }
        else
        {
            // 音高 추정
            double n, pitch;
            pitch = 0;
            // n is about 1/12, so pow(2, n) is about 1.0595 and a positive step count gives 2 to
            // the power of steps/12: 12 gives 2.0 and 2 gives about 1.1225.
            n = 0.0833333358168602;

            pitch = Math.pow(Math.pow(2, n), Math.abs(pitchValue));

            if (pitchValue > 0)
            {
                fPitchValue = (float)pitch;
            }
            else
            {
                // Negative steps mirror the positive rate around 1 rather than taking its inverse:
                // -2 gives 1 - (1.1225 - 1) = 0.8775, and -12 gives 0.
                fPitchValue = (float)(1 - (pitch - 1));
            }
        }

        return fPitchValue;
    }

    /**
     * @return Device UUID
     */
    public static String GetDeviceUUID()
    {
        // null until GenerateDeviceUUID runs; afterwards the cleaned ID or an empty string.
        return DEVICE_UUID;
    }

    /**
     * Encryption String
     * @param encodingKey
     * @param inputString
     * @return encrypted String(Base64 encoded)
     */
    public static String EncryptionString(String encodingKey, String inputString)
    {
        String string = null;
        try {

            // AES with the provider's default mode and padding; the key is the first 16 bytes of
            // the SHA-1 digest of the UTF-8 key text, a 128-bit key. All four cipher helpers
            // derive the key this same way, so data from one is readable by its counterpart only
            // while the derivation stays identical.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            byte[] d_key = encodingKey.getBytes("UTF-8");
            MessageDigest digest = MessageDigest.getInstance(ENCRYPTION_ALGORITHM);
            byte[] key_aes = digest.digest(d_key);
            key_aes = Arrays.copyOf(key_aes, 16); // use only first 128 bit

            SecretKeySpec secretKeySpec = new SecretKeySpec(key_aes, TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            byte[] refCodes = cipher.doFinal(inputString.getBytes());
            // Base64.DEFAULT inserts line breaks, so the stored text, and the N counted in a
            // container header, can include newlines; DecryptionString decodes with the same flag
            // and accepts them.
            string = Base64.encodeToString(refCodes, Base64.DEFAULT);

        } catch (Exception e) {
            // make exception log
            e.printStackTrace();
            // Any failure returns null; CombineEncryptionFile then fails inside its try and
            // returns false.
            return null;
        }
        return string;
    }

    /**
     * Decryption String
     * @param decodingKey
     * @param decryptedString - Base64 encoded encrypted string
     * @return decrypted String(String type)
     */
    public static String DecryptionString(String decodingKey, String decryptedString)
    {
        String string = null;
        try {

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            byte[] d_key = decodingKey.getBytes("UTF-8");
            MessageDigest digest = MessageDigest.getInstance(ENCRYPTION_ALGORITHM);
            byte[] key_aes = digest.digest(d_key);
            key_aes = Arrays.copyOf(key_aes, 16); // use only first 128 bit

            SecretKeySpec secretKeySpec = new SecretKeySpec(key_aes, TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            // The input is the Base64 text as read from a header; bad Base64, a wrong key or bad
            // padding all end in null.
            byte[] refCodes = cipher.doFinal(Base64.decode(decryptedString.getBytes(), Base64.DEFAULT));
        
            // Decrypted bytes are read as UTF-8, which covers the digit-and-comma size lists this
            // class encrypts.
            string = new String(refCodes, "UTF8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return string;
    }

    /**
     * Encryption ByteArray
     * @param decodingkey
     * @param inputBytes
     * @return encrypted Byte Array(byte[] type)
     */
    public static byte[] EncryptionByteArray(String decodingkey, byte[] inputBytes)
    {
        byte[] byteArray = null;
        try {

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            byte[] d_key = decodingkey.getBytes("UTF-8");
            MessageDigest digest = MessageDigest.getInstance(ENCRYPTION_ALGORITHM);
            byte[] key_aes = digest.digest(d_key);
            key_aes = Arrays.copyOf(key_aes, 16); // use only first 128 bit

            SecretKeySpec secretKeySpec = new SecretKeySpec(key_aes, TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            // Unlike the string versions there is no Base64 step: the raw cipher bytes are
            // returned, a whole number of 16-byte AES blocks.
            byteArray = cipher.doFinal(inputBytes);

        } catch (Exception e) {
            // make exeption log
            e.printStackTrace();
            return null;
        }
        return byteArray;
    }

    /**
     * Decryption ByteArray
     * @param decodingKey
     * @param encryptedBytes
     * @return decrypted Byte Array(byte[] type)
     */
    public static byte[] DecryptionByteArray(String decodingKey, byte[] encryptedBytes)
    {
        byte[] byteArray = null;
        try {

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            byte[] d_key = decodingKey.getBytes("UTF-8");
            MessageDigest digest = MessageDigest.getInstance(ENCRYPTION_ALGORITHM);
            byte[] key_aes = digest.digest(d_key);
            key_aes = Arrays.copyOf(key_aes, 16); // use only first 128 bit

            SecretKeySpec secretKeySpec = new SecretKeySpec(key_aes, TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            // DivideEncryptionFile passes each stored part here in one piece; the array must hold
            // exactly the encrypted bytes, or doFinal fails and null is returned.
            byteArray = cipher.doFinal(encryptedBytes);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return byteArray;
    }

    /**
     * Convert Integer to byte array
     * @param i
     * @param byteOrder
     * @return byte array
     */
    public static byte[] IntToByte(int i, ByteOrder byteOrder)
    {
        // Writes exactly four bytes in the requested order: 300 in BIG_ENDIAN gives 00 00 01 2C,
        // the form used for container length fields.
        ByteBuffer buffer = ByteBuffer.allocate(SIZE_OF_INTEGER);
        buffer.order(byteOrder);
        buffer.putInt(i);
        return buffer.array();
    }

    /**
     * Convert byte array to Integer
     * @param byteData
     * @param byteOrder
     * @return a Integer from byte array
     */
    public static int ByteToInt(byte[] byteData, ByteOrder byteOrder)
    {
        // bytes to int
        ByteBuffer buffer = ByteBuffer.allocate(SIZE_OF_INTEGER);
        buffer.order(byteOrder);
        // byteData must be exactly four bytes: more overflows the buffer and fewer leaves getInt
        // short after flip, and both throw. 00 00 00 2C read big-endian gives 44.
        buffer.put(byteData);
        buffer.flip();
        return buffer.getInt();
    }

    /**
     * Returns the full physical size of the default display in pixels through getRealSize,
     * including the area used by system bars.
     */
    public static Point GetDisplaySize(Context context)
    {
        Point display = new Point();

        DisplayManager dm = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
        dm.getDisplay(Display.DEFAULT_DISPLAY).getRealSize(display);

        return display;
    }

    /**
     * Same directory as GetSettingFileDirectory, and null for a null context.
     */
    public static String GetInternalRootDirectory(Context context)
    {
        return (context != null) ? context.getFilesDir().getPath() : null;
    }

    /**
     * Joins the internal root with the SongTemp folder name held in SONG_DESCRYPTION_DIRECTORY.
     */
    public static String GetInternalSongTempDirectory(Context context)
    {
        String internalRootPath = GetInternalRootDirectory(context);
        return internalRootPath + File.separator + SONG_DESCRYPTION_DIRECTORY;
    }

    /**
     * Generate Device UUID
     * @param context
     */
    public static void GenerateDeviceUUID(final Context context)
    {
        // syncLock, receiveMacAddress and isReceiverDone are shared with the receiver below; the
        // one-element arrays let the anonymous class store values that this method reads after
        // waiting.
        final Object syncLock = new Object();
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The MAC result only decides whether an ID can be built; the ID itself is made from the
        // device type and the Android ID.
        String macAddress = GetMacAddress(context);

        final String[] receiveMacAddress = new String[1];
        final boolean[] isReceiverDone = new boolean[1];
        if (macAddress == null)
        {
            final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // When no address is found and Wi-Fi is off, Wi-Fi is switched on briefly so the
            // interface can report one, then switched off again.
            if (manager.isWifiEnabled() == false)
            {
                BroadcastReceiver receiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context receiverContext, Intent intent)
                    {
                        // Only the enabled state finishes the receiver's work; other state
                        // changes, such as enabling in progress, are ignored.
                        if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLED)
                        {
                            receiveMacAddress[0] = GetMacAddress(receiverContext);

                            synchronized (syncLock)
                            {
                                // isReceiverDone, read and set under the lock, makes unregistering
                                // and turning Wi-Fi off happen once, whether the receiver or the
                                // timed-out caller gets there first.
                                if (isReceiverDone[0])
                                    return;
                                isReceiverDone[0] = true;

                                receiverContext.unregisterReceiver(this);

                                manager.setWifiEnabled(false);

                                syncLock.notifyAll();
                            }
                        }
                    }
                };

                // Registered before Wi-Fi is turned on so the enabled broadcast cannot be missed.
                context.registerReceiver(receiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

                manager.setWifiEnabled(true);

                synchronized (syncLock)
                {
                    try
                    {
                        // Waits at most 2000 ms. Receivers registered this way run on the main
                        // thread, so if this method runs there the receiver cannot fire during the
                        // wait and the timeout path below does the cleanup.
                        if (receiveMacAddress[0] == null)
                            syncLock.wait(2000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }

                    // Timed out or interrupted before the receiver finished: the caller
                    // unregisters it and turns Wi-Fi back off itself.
                    if (isReceiverDone[0] == false)
                    {
                        isReceiverDone[0] = true;
                        context.unregisterReceiver(receiver);
                        manager.setWifiEnabled(false);
                    }
                }
            }
        }

        // With neither a MAC address nor an Android ID, the ID becomes an empty string and nothing
        // else is derived.
        if (((macAddress == null) ? receiveMacAddress[0] : macAddress) == null && androidId == null)
        {
            DEVICE_UUID = "";
            return;
        }

        String uuid = "" + GetDeviceType(context) + androidId;
        // Truncated to 50 characters before the character replacement, which keeps the length
        // unchanged.
        if (uuid.length() > 50)
        {
            uuid = uuid.substring(0, 50);
        }

        // Dots, apostrophes, slashes, hyphens and colons each become underscores, so a-b:c.d turns
        // into a_b_c_d.
        if (uuid.contains("."))
        {
            uuid = uuid.replace(".", "_");
        }

        if (uuid.contains("'"))
        {
            uuid = uuid.replace("'", "_");
        }

        if (uuid.contains("/"))
        {
            uuid = uuid.replace("/", "_");
        }

        if (uuid.contains("-"))
        {
            uuid = uuid.replace("-", "_");
        }

        if (uuid.contains(":"))
        {
            uuid = uuid.replace(":", "_");
        }

        DEVICE_UUID = uuid;
    }

    /**
     * Looks only at the interface named wlan0, matched ignoring case. Returns its hardware bytes
     * as upper-case hex pairs joined by colons, so bytes 0A and 1B give 0A:1B; an empty string
     * when that interface reports no hardware address; and null when there is no wlan0 or listing
     * interfaces throws.
     */
    public static String GetMacAddress(Context context)
    {
        String macAddress = null;

        try
        {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces)
            {
                if (networkInterface.getName().equalsIgnoreCase("wlan0"))
                {
                    byte[] macBytes = networkInterface.getHardwareAddress();
                    if (macBytes == null) return "";

                    StringBuilder macAddressBuilder = new StringBuilder();

                    // Formatting a byte with %02X prints its unsigned two-digit value, so a
                    // negative byte such as -1 appears as FF.
                    for (byte macByte : macBytes)
                        macAddressBuilder.append(String.format("%02X:", macByte));

                    // Removes the colon added after the last byte.
                    if (macAddressBuilder.length() > 0)
                        macAddressBuilder.deleteCharAt(macAddressBuilder.length() - 1);

                    return macAddressBuilder.toString();
                }
            }
        }
        catch (Exception ignored)
        {
        }

        return macAddress;
    }

    /**
     * create a bitmap with the text added to it
     *
     * @param text
     *            text to be added to the image
     * @param textSize
     *            font size for the text
     * @return bitmap of the text
     */
    public static Bitmap GetTextBitmap(String text, float textSize, int textColor, float strokeSize, int strokeColor)
    {
        Bitmap textBitmap = null;

        // Null or empty text returns null without allocating anything.
        if (text != null && text.length() > 0)
        {
            Rect textBounds = new Rect();

            int titleWidth = 0;
            StaticLayout sl = null;
            StaticLayout slWithStroke = null;
            TextPaint textPaint = null;

            // This fill paint both measures the text and draws it; the stroke paint below, when
            // used, draws only the outline.
            TextPaint textPaintForMeasure = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaintForMeasure.setStyle(Paint.Style.FILL);
            textPaintForMeasure.setTypeface(Typeface.create(Typeface.SANS_SERIF, 0));
            textPaintForMeasure.setTextSize(textSize);
            textPaintForMeasure.setColor(textColor);
            textPaintForMeasure.getTextBounds(text, 0, text.length(), textBounds);

            if (strokeSize > 0)
            {
                Rect textBoundsWithStroke = new Rect();

                textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, 0));
                textPaint.setTextSize(textSize);
                textPaint.setColor(strokeColor);
                textPaint.setStrokeWidth(strokeSize);
                textPaint.setStrokeJoin(Paint.Join.ROUND);
                textPaint.getTextBounds(text, 0, text.length(), textBoundsWithStroke);

                // With a stroke the layout width is left plus right of the outlined bounds, so
                // bounds from 2 to 180 give 182 pixels.
                titleWidth = textBoundsWithStroke.left + textBoundsWithStroke.right;
            }
            else
            {
                // Without a stroke the advance width plus the left bearing is used, so 150.6 + 1
                // truncates to 151.
                titleWidth = (int) (textPaintForMeasure.measureText(text) + textBounds.left);
            }

            // Create the title.
            if (titleWidth > 0)
            {
                // StaticLayout wraps at titleWidth with line spacing 1.0, no extra spacing and
                // font padding included; fill and stroke layouts share the width so their lines
                // break at the same places.
                sl = new StaticLayout(text, textPaintForMeasure, titleWidth, Layout.Alignment.ALIGN_NORMAL,
                        (float) 1.0, (float) 0.0, true);

                if (textPaint != null)
                {
                    slWithStroke = new StaticLayout(text, textPaint, titleWidth, Layout.Alignment.ALIGN_NORMAL,
                            (float) 1.0, (float) 0.0, true);
                    // The bitmap takes its size from the stroke layout when there is one,
                    // otherwise from the fill layout, in 32-bit ARGB so the area around the glyphs
                    // stays transparent.
                    textBitmap = Bitmap.createBitmap(slWithStroke.getWidth(), slWithStroke.getHeight(),
                            Bitmap.Config.ARGB_8888);
                }
                else
                {
                    textBitmap = Bitmap.createBitmap(sl.getWidth(), sl.getHeight(), Bitmap.Config.ARGB_8888);
                }

                Canvas textCanvas = new Canvas(textBitmap);
                // The outline is drawn first and the fill on top, so the fill covers the inner
                // half of the stroke.
                if (slWithStroke != null)
                    slWithStroke.draw(textCanvas);
                sl.draw(textCanvas);
            }
        }

        // null also results when the computed width is 0 or less.
        return textBitmap;
    }

    /**
     * Returns a new array in reverse order and leaves the input as it is; the two indexes meet in
     * the middle, and for an odd length the middle byte is copied onto itself, so 01 02 03 becomes
     * 03 02 01.
     */
    public static byte[] ReverseByteArray(byte[] targetArray)
    {
        byte[] result = new byte[targetArray.length];
        for (int i = 0, j = targetArray.length - 1; i <= j; ++i, --j)
        {
            result[i] = targetArray[j];
            result[j] = targetArray[i];
        }
        return result;
    }

    /**
     * Reverses big-endian input, then reads the bytes as little-endian by ORing each unsigned byte
     * shifted by 8 times its index; any other order is used as given. 00 00 01 02 as BIG_ENDIAN
     * reverses to 02 01 00 00 and gives 0x0102 = 258, and the final cast keeps the low 32 bits.
     */
    public static int ByteArrayToInt(byte[] byteArray, ByteOrder byteOrder)
    {
        if (byteOrder == ByteOrder.BIG_ENDIAN)
        {
            byteArray = ReverseByteArray(byteArray);
        }

        long value = 0;
        for (int i = 0; i < byteArray.length; i++)
        {
            // & 0xFF stops sign extension of the byte, so 0xFF contributes 255 rather than -1.
            value |= ((byteArray[i] & 0xFF) << (i * 8));
        }

        return (int) value;
    }

    /**
     * @param context
     * @param DP(Resource)
     * @return Pixel
     */
    public static float GetdpToPixel(Context context, float DP)
    {
        // Multiplies by the display density factor, so 10 dp at a density of 2.0 gives 20.0
        // pixels.
        float Pixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DP, context.getResources()
                .getDisplayMetrics());
        return Pixel;
    }

    /**
     * @param context
     * @return Device type (Tablet, Phone, SetTop)
     */
    public static String GetDeviceType(Context context)
    {
        // A device without a touchscreen, or whose touchscreen check fails, counts as a set-top
        // box; touch devices are tablets only when IsTabletDevice agrees, else phones. The tablet
        // check needs an Activity context on large screens, so callers such as GenerateDeviceUUID
        // inherit that need.
        String deviceType = null;

        // Check device support touch screen
        if (HasTouchScreenDevice(context) == true)
        {
            // Has touch feature
            // Check table device
            if (IsTabletDevice(context) == true)
            {
                deviceType = DEVICE_TYPE_TABLET;
            }
            else
            {
                deviceType = DEVICE_TYPE_PHONE;
            }
        }
        else
        {
            deviceType = DEVICE_TYPE_SETTOP;
        }

        return deviceType;
    }

    /**
     * @param context
     * @return the device which is support touch screen
     */
    public static boolean HasTouchScreenDevice(Context context)
    {
        // A null context or a failing package-manager call both count as no touchscreen.
        if (context != null)
        {
            try
            {
                PackageManager pm = context.getPackageManager();
                if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) == true)
                {
                    return true;
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * @param context
     * @return the devcie which tab
     */
    public static boolean IsTabletDevice(Context context)
    {
        // Starts true and turns false as soon as one check fails, so a tablet must pass all of
        // them; KitKat and later add the WebView user-agent check.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            if (!checkTabletDeviceWithScreenSize(context) || !checkTabletDeviceWithProperties()
                    || !checkTabletDeviceWithUserAgent(context))
            {
                result = false;
            }
        }
        else
        {
            if (!checkTabletDeviceWithScreenSize(context) || !checkTabletDeviceWithProperties())
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Passes only for a large or extra-large screen layout at one of four densities: medium, TV,
     * high or extra-high, so a density such as 480 fails. On large screens the context is cast to
     * an Activity to read display metrics, so any other context makes ClassCastException reach the
     * caller.
     */
    private static boolean checkTabletDeviceWithScreenSize(Context context)
    {
        boolean result = true;

        // Screen-layout size values rise from small to extra-large, so >= LARGE accepts both large
        // and extra-large.
        boolean isLargeScreen = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        if (isLargeScreen)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

            switch (metrics.densityDpi)
            {
                case DisplayMetrics.DENSITY_HIGH: // hdpi : 240 dpi
                case DisplayMetrics.DENSITY_MEDIUM: // mdpi : 160 dpi
                case DisplayMetrics.DENSITY_TV: // tvdpi : 213 dpi
                case DisplayMetrics.DENSITY_XHIGH: // xhdpi : 320 dpi
                    break;

                default:
                    result = false;
                    break;
            }
        }
        else
        {
            result = false;
        }

        return result;
    }

    /**
     * Runs getprop for ro.build.characteristics and passes if the output contains tablet in any
     * letter case. One read of up to 1024 bytes is made; any Throwable, including a missing
     * command, counts as not a tablet, and the process is destroyed in finally.
     */
    private static boolean checkTabletDeviceWithProperties()
    {
        InputStream inputStream = null;
        Process process = null;

        try
        {
            process = Runtime.getRuntime().exec("getprop ro.build.characteristics");
            inputStream = process.getInputStream();
            byte[] bytes = new byte[1024];
            inputStream.read(bytes);
            inputStream.close();
            String characteristics = new String(bytes);
            return characteristics.toLowerCase().contains("tablet");
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
            return false;
        }
        finally
        {
            try
            {
                if (inputStream != null)
                    inputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            if (process != null)
                process.destroy();
        }
    }

    /**
     * Builds a WebView only to read its default user agent, so it must run on a thread where a
     * WebView may be created; a user agent containing Mobile Safari counts as not a tablet.
     */
    private static boolean checkTabletDeviceWithUserAgent(Context context)
    {
        WebView webView = new WebView(context);
        String userAgent = webView.getSettings().getUserAgentString();
        return !userAgent.contains("Mobile Safari");
    }

    /**
     * Copy file to sourcePath to destinationPath. is it overwrite
     *
     * @param sourcePath
     * @param destinationPath
     * @return true if copied
     */
    public static boolean CopyFile(String sourcePath, String destinationPath)
    {
        // Returns false for a null source path, a missing source, or any open, read or write
        // error; an existing destination is deleted first and missing parent directories are
        // created.
        boolean result = false;

        if (sourcePath != null)
        {
            // source file and path
            File src = new File(sourcePath);
            // dest file and path
            File dest = new File(destinationPath);

            if (src.exists() == false)
            {
                return false;
            }

            if (dest.exists() == true)
            {
                dest.delete();
            }

            if (dest.getParentFile().exists() == false)
            {
                dest.getParentFile().mkdirs();
            }

            FileInputStream in = null;
            FileOutputStream out = null;

            try
            {
                in = new FileInputStream(src);
                out = new FileOutputStream(dest);

                byte[] buf = new byte[SIZE_READ_BUFFER];
                int cnt = 0;
                // Copies in 1024-byte chunks until read returns -1, writing only the bytes read
                // each time.
                while ((cnt = in.read(buf, 0, SIZE_READ_BUFFER)) != -1)
                    out.write(buf, 0, cnt);

                result = true;
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (in != null) in.close();
                    if (out != null) out.close();
                }
                catch (IOException ioe)
                {
                    // A failed close turns an otherwise finished copy into false.
                    result = false;
                    ioe.printStackTrace();
                }
            }
        }

        return result;
    }

    // Set Record channel type
    public static void SetRecordChannel(int channel)
    {
        // Stored as given, with no check against the mono and stereo values.
        sRecordChannel = channel;
    }

    // Get Record channel type
    public static int GetRecordChannelType()
    {
        // 0 until SetRecordChannel runs, which is neither RECORD_CHANNEL_TYPE_MONO nor
        // RECORD_CHANNEL_TYPE_STEREO.
        return sRecordChannel;
    }

    // Convert VCD volume value to volume rate
    public static float GenerateVolumeValue(float strOldPercent)
    {
        float lValue = 0.1f;
        float curValue = 3f;

        // Value
        lValue = (((strOldPercent * -1f) + KaraokeDefine.VCD_VOLUME_MAX_VALUE) * curValue);
        // Maps a VCD value to a rate as (15 - value) * 3 / 100 + 0.1, clamped to 0.1..1: 15 gives
        // 0.1, 0 gives 0.45 + 0.1 = 0.55, and -15 gives 0.9 + 0.1 = 1.0.
        lValue = lValue / 100f;

        float minPer = 0.1f;
        float maxPer = 1f;
        lValue = lValue + minPer;

        // Only values outside -15..15 reach these clamps; 20 gives -0.15 + 0.1 = -0.05 and is
        // raised to 0.1.
        if (lValue < minPer)
        {
            lValue = minPer;
        }
        else if (lValue > maxPer)
        {
            lValue = maxPer;
        }

        return lValue;
    }

    /**
     * @param countryCode
     * @return string encoding
     */
    public static String GetStringEncoding(int countryCode)
    {
        // Maps a DSP country code to a Java charset name for decoding text; USA, MYAN,
        // PHILIPPINES, INDIA, the UTF-8 code -1 and any unknown code all keep UTF-8.
        String strEncoding = ENCODING_TYPE;
        switch (countryCode)
        {
            case COUNTRY_CODE_DSP_KOREA:
                strEncoding = "EUC-KR";
                break;
            case COUNTRY_CODE_DSP_JAPAN:
                strEncoding = "Shift_JIS";
                break;
            case COUNTRY_CODE_DSP_USA:
                break;
            case COUNTRY_CODE_DSP_CHINA:
                strEncoding = "Big5";
                break;
            case COUNTRY_CODE_DSP_BRAZIL:
                strEncoding = "windows-1252";
                break;
            case COUNTRY_CODE_DSP_RUSSIA:
                strEncoding = "ISO-8859-5";
                break;
            case COUNTRY_CODE_DSP_VIETNAM:
                strEncoding = "windows-1258";
                break;
            case COUNTRY_CODE_DSP_THAI:
                strEncoding = "TIS620";
                break;
            case COUNTRY_CODE_DSP_TURKEY:
                strEncoding = "ISO-8859-3";
                break;
            case COUNTRY_CODE_DSP_MYAN:
                break;
            case COUNTRY_CODE_DSP_FRANCE:
                strEncoding = "ISO-8859-15";
                break;
            case COUNTRY_CODE_DSP_PHILIPPINES:
                break;
            case COUNTRY_CODE_DSP_SPANISH:
                strEncoding = "ISO-8859-1";
                break;
            case COUNTRY_CODE_DSP_INDIA:
                break;
            default:
                strEncoding = ENCODING_TYPE;
                break;
        }

        return strEncoding;
    }
}
