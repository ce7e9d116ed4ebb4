// Stand-in for the karaoke service the app talks to (none exists here): the REST API under
// smartktvthai/ (api/..., payment/...), its web pages (*.do: terms, privacy, notice detail, point pages,
// the LINE Pay / PromptPay / 2C2P billing pages, which always answer "unpaid"), the file server under
// ktv/ (song DB, thumbnail zip, background movies, .tbo song files, battle note lists, OTT recordings)
// and an SMS outbox (stub/sms) standing in for the phone that receives join codes and reset passwords.
// It binds to 127.0.0.1 only. The app reaches it with -Dkaraoke.server.url=http://127.0.0.1:<port>/.
//
// Usage: java stubs/server/KaraokeServer.java <port> <datadir>      (port 0 = any free port)
// Prints "KaraokeServer ready http://127.0.0.1:<port>/" once it answers. Users, tickets, devices, play
// sessions, coupons, notices and statistics live in memory and are made at start; the files are written
// into <datadir>/ktv and served from there. Request fields and answers follow the app's Request*/Response*
// code (see the README for the accounts and songs).
// Test-only switches (no such endpoints on the service): stub/app?os=&package_name=&app_version_code=&min_app_version_code=
// sets the version codes that api/appVersion answers; stub/user?account_type=&id= shows an account's recommender_id;
// stub/plays?song= shows how many plays api/playStatistics counted for a song.
// ktv/YouTube/<id>.mp4 is the video the YouTube stand-in (-Dkaraoke.youtube.url=<server>ktv/YouTube/) finds for a trial song.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.sound.midi.*;

public class KaraokeServer {
    // KaraokeDefine.ENCRYPTION_KEY exactly as it stands in the app (a placeholder; used as is)
    static final String ENCRYPTION_KEY = "<ENCRYPTION_KEY>";
    static final long DATA_DATE = 20240601120000L; // db/thumbnail regdate (yyyyMMddHHmmss)
    static final int MAX_DEVICES = 3;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final Object sLock = new Object();

    static class Song {
        int mNumber; String mTitle, mSinger, mType, mGenre, mYear, mTop, mYouTubeID, mRegDate; boolean mBanned;
        String[] mLines; int mNoteCount, mPlays;
        Song(int number, String title, String singer, String type, String genre, String year, String top, String youTubeID, boolean banned, String regDate, String... lines) {
            mNumber = number; mTitle = title; mSinger = singer; mType = type; mGenre = genre; mYear = year; mTop = top;
            mYouTubeID = youTubeID; mBanned = banned; mRegDate = regDate; mLines = lines;
        }
    }
    static class Product {
        String mID, mName, mPrice; int mDays; LocalDateTime mSaleStart, mSaleEnd; // sale window only for promotions
        Product(String id, String name, int days, String price, LocalDateTime saleStart, LocalDateTime saleEnd) {
            mID = id; mName = name; mDays = days; mPrice = price; mSaleStart = saleStart; mSaleEnd = saleEnd;
        }
    }
    static class User {
        String mID, mPassword, mAccountType, mNickName = "", mEmail = "empty", mBirth = "", mSessionDevice, mRecommender;
        LocalDateTime mSignup = LocalDateTime.now();
        int mPoint, mLevel = 1, mExp, mWin, mLose;
        List<Map<String, Object>> mPayments = new ArrayList<>();
        Map<String, Map<String, Object>> mDevices = new LinkedHashMap<>();
        User(String accountType, String id, String password) { mAccountType = accountType; mID = id; mPassword = password; }
    }

    static File sFiles;
    static final Map<Integer, Song> sSongs = new LinkedHashMap<>();
    static final Map<String, Product> sProducts = new LinkedHashMap<>();
    static final Map<String, User> sUsers = new LinkedHashMap<>(); // key: account_type + ":" + id
    static final Map<String, Object[]> sCoupons = new LinkedHashMap<>(); // code -> {Product, valid until, used}
    static final Map<String, Object[]> sJoinCodes = new HashMap<>(); // phone -> {code, expiry}
    static final Set<String> sVerifiedPhones = new HashSet<>();
    static final Map<String, Map<String, String>> sTransactions = new HashMap<>();
    static final Map<String, List<String>> sSmsOutbox = new HashMap<>();
    static final List<String[]> sNotices = new ArrayList<>(); // {id, title, message, regdate}
    static final List<Map<String, Object>> sPopups = new ArrayList<>(), sBanners = new ArrayList<>();
    static final List<String[]> sMovies = new ArrayList<>(); // {name, url, regdate, optional, types}
    static final Map<String, String[]> sApps = new HashMap<>(); // os/package -> {version, code, min version, min code, limit}
    static final Random sRandom = new Random();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(args[0]);
        sFiles = new File(args[1], "ktv");
        CreateData();
        CreateFiles();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                Handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                Send(exchange, 500, "text/plain", "error".getBytes());
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("KaraokeServer ready http://127.0.0.1:" + server.getAddress().getPort() + "/");
        System.out.flush();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // data
    static void CreateData() {
        LocalDateTime now = LocalDateTime.now();
        AddSong(new Song(10001, "Morning Rain", "Nok Siri", "101", "001", "2020", "Y", "", false, "2024-05-01 10:00:00",
                "[0]Morn_ing rain is fall_ing on the ci_ty lights",
                "I will wait for you un_til the end of night",
                "Ev_ery drop is sing_ing songs a_bout your name",
                "Sing a_long with me and noth_ing stays the same[/0]",
                "[0]Morn_ing rain is wash_ing all the grey a_way",
                "Hold my hand and stay with me a_no_ther day",
                "Ev_ery street is shin_ing like a sil_ver line",
                "Sing a_long with me and let the sun_light shine[/0]"));
        AddSong(new Song(10002, "River Lights", "Chai Band", "101", "005", "2010", "Y", "", false, "2024-05-20 10:00:00",
                "[1]Down by the riv_er where the lan_terns glow",
                "We sang to_geth_er ma_ny years a_go",
                "Boats on the wa_ter car_ry all our dreams",
                "Float_ing a_way on sil_ver moon_light streams[/1]",
                "[1]Down by the riv_er I will find my way",
                "Back to the vil_lage at the end of day",
                "Lights on the wa_ter danc_ing through the night",
                "Riv_er take me home be_fore the morn_ing light[/1]"));
        AddSong(new Song(10003, "Paper Boats", "Mali & Ton", "101", "004", "2000", "N", "", false, "2024-04-10 10:00:00",
                "[2]Fold a pa_per boat and send it down the stream",
                "Write a lit_tle wish and fol_low ev_ery dream",
                "Clap your hands and dance a_round the old oak tree",
                "Sing it loud and sing it free for you and me[/2]",
                "[2]Fold a pa_per plane and throw it to the sky",
                "Write a lit_tle song and watch the swal_lows fly",
                "Clap your hands and dance be_neath the sum_mer rain",
                "Sing it loud and sing it all a_gain a_gain[/2]"));
        AddSong(new Song(10004, "Closed Door", "Nok Siri", "101", "002", "2020", "N", "", true, "2024-03-01 10:00:00",
                "[0]This song is on the ban list of the ser_vice[/0]"));
        AddSong(new Song(30001, "Free Trial Song", "Trial Singer", "301", "001", "2020", "N", "trialsong01", false, "2024-05-25 10:00:00"));

        sProducts.put("P30", new Product("P30", "30 Days Ticket", 30, "99", null, null));
        sProducts.put("P90", new Product("P90", "90 Days Ticket", 90, "249", null, null));
        sProducts.put("PROMO7", new Product("PROMO7", "7 Days Promotion", 7, "19", now.minusDays(1), now.plusDays(30)));
        Product coupon = new Product("C7", "7 Days Coupon", 7, "0", null, null);
        sCoupons.put("WELCOME-7DAYS", new Object[] { coupon, now.plusDays(365), false });
        sCoupons.put("SPRING-2023", new Object[] { coupon, LocalDateTime.of(2023, 5, 31, 23, 59, 59), false });
        sCoupons.put("USED-COUPON", new Object[] { coupon, now.plusDays(365), true });

        User valid = AddUser("ezok", "0811111111", "ticket1234");
        valid.mEmail = "ticket.user@example.com";
        valid.mPoint = 1500;
        valid.mSignup = now.minusDays(100);
        AddPayment(valid, sProducts.get("P30"), "Line", now.minusDays(5));
        User expired = AddUser("ezok", "0822222222", "expired1234");
        expired.mSignup = now.minusDays(200);
        AddPayment(expired, sProducts.get("P30"), "Card", now.minusDays(40));
        AddDevice(expired, "seed-device-0001", "phone", "Old Phone A");
        AddDevice(expired, "seed-device-0002", "tablet", "Old Tablet B");

        sNotices.add(new String[] { "1", "Welcome to EZ-OK", "New songs are added every week.", "2024-05-01 09:00:00" });
        sNotices.add(new String[] { "2", "Server maintenance", "The service stops on 10 June from 02:00 to 04:00.", "2024-05-20 09:00:00" });
        sNotices.add(new String[] { "3", "Summer promotion", "A 7 days ticket costs 19 THB this month.", "2024-05-28 09:00:00" });
        sPopups.add(Obj("popup_type", "link", "popup_id", "1", "popup_image_url", "Popup/popup_1.png", "notice", "1", "login", "n"));
        sPopups.add(Obj("popup_type", "single_promotion", "popup_id", "2", "popup_image_url", "Popup/popup_2.png", "product", "PROMO7", "login", "y"));
        sBanners.add(Obj("banner_type", "link", "banner_id", "1", "banner_image_url", "Banner/banner_1.png", "notice", "3"));
        sBanners.add(Obj("banner_type", "single_promotion", "banner_id", "2", "banner_image_url", "Banner/banner_2.png", "product", "PROMO7"));
        // the app's built-in movie (R.raw.dn_hd_276): listed so that the app keeps its copy
        sMovies.add(new String[] { "00000_dn_hd_276.dat", "Movie/00000_dn_hd_276.dat", "20200611000000", "Y", "Phone,OTT" });
        sMovies.add(new String[] { "00001_city_night.dat", "Movie/00001_city_night.dat", "20240601120000", "Y", "Phone,OTT" });
        sMovies.add(new String[] { "00002_beach.dat", "Movie/00002_beach.dat", "20240601120000", "N", "Phone,OTT" });
        for (String pkg : new String[] { "net.nordalor.karaoke", "net.nordalor.ez_ok_v2" }) {
            sApps.put("android/" + pkg, new String[] { "1.4.2", "142", "1.0.0", "100", "n" });
        }
    }

    static void AddSong(Song song) { sSongs.put(song.mNumber, song); }

    static User AddUser(String accountType, String id, String password) {
        User user = new User(accountType, id, password);
        sUsers.put(accountType + ":" + id, user);
        return user;
    }

    static void AddDevice(User user, String uuid, String type, String model) {
        user.mDevices.put(uuid, Obj("device_uuid", uuid, "device_type", type, "model_name", model, "regist_date", Time(LocalDateTime.now())));
    }

    // A ticket starts when the current one ends (or now) and runs for the product's days
    static Map<String, Object> AddPayment(User user, Product product, String method, LocalDateTime start) {
        LocalDateTime expire = ExpireDate(user);
        if (expire != null && expire.isAfter(start)) start = expire;
        Map<String, Object> payment = Obj("payment_id", product.mID, "payment_name", product.mName, "payment_method", method,
                "payment_use_date", start, "payment_expire_date", start.plusDays(product.mDays), "payment_regist_date", start);
        user.mPayments.add(payment);
        return payment;
    }

    static LocalDateTime ExpireDate(User user) {
        LocalDateTime expire = null;
        for (Map<String, Object> payment : user.mPayments) {
            LocalDateTime end = (LocalDateTime) payment.get("payment_expire_date");
            if (expire == null || end.isAfter(expire)) expire = end;
        }
        return expire;
    }

    // The "content" block of login/getUserInfo: GlobalDefine.UpdateContentStateDefine and MyPageActivity read it
    static Map<String, Object> Content(User user) {
        LocalDateTime now = LocalDateTime.now(), expire = ExpireDate(user);
        String name = "";
        for (Map<String, Object> payment : user.mPayments) {
            if (payment.get("payment_expire_date").equals(expire)) name = (String) payment.get("payment_name");
        }
        return Obj("IsExpire", expire != null && expire.isAfter(now) ? "Effect" : "Expire", "payment_expire", expire == null ? "" : Time(expire),
                "payment_name", name, "server_time", Time(now), "nickname", user.mNickName, "email", user.mEmail,
                "signup_date", Time(user.mSignup), "introduction_fee", Obj("remain_fee", String.valueOf(user.mPoint)));
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // files
    static void CreateFiles() throws Exception {
        byte[] mp4 = new byte[8192]; // an MP4 with only ftyp + free boxes: a tiny background movie
        ByteBuffer.wrap(mp4).putInt(24).put("ftypisom".getBytes()).putInt(0x200).put("isommp41".getBytes()).putInt(8192 - 24).put("free".getBytes());
        for (String[] movie : sMovies) Write(movie[1], mp4);
        for (Song song : sSongs.values()) if (!song.mYouTubeID.isEmpty()) Write("YouTube/" + song.mYouTubeID + ".mp4", mp4); // the YouTube stand-in's video

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String singer : new TreeSet<>(sSongs.values().stream().map(s -> s.mSinger).toList())) {
                out.putNextEntry(new ZipEntry("thumbnail/" + singer + ".jpg"));
                out.write(Image(200, 200, singer.hashCode(), "jpg"));
            }
        }
        Write("Thumbnail/thumbnail_240601.zip", zip.toByteArray());
        Write("Popup/popup_1.png", Image(600, 800, 0x3366CC, "png"));
        Write("Popup/popup_2.png", Image(600, 800, 0xCC6633, "png"));
        Write("Banner/banner_1.png", Image(720, 200, 0x339966, "png"));
        Write("Banner/banner_2.png", Image(720, 200, 0x993366, "png"));

        List<byte[]> rows = new ArrayList<>();
        for (Song song : sSongs.values()) {
            // column order of KaraokeSongDBHelper.CreateAllSongTable, then YouTube_ID; SongNo is the rowid
            rows.add(SqliteRecord(song.mNumber, null, song.mTitle, song.mSinger, "0001", "Writer " + song.mSinger, "Composer " + song.mSinger,
                    song.mType.startsWith("1") ? "0009" : "0012", song.mType, song.mGenre, "C", "0000", "N", "0.0", "0001", "0", "0", "0",
                    song.mTop, song.mYear, song.mYouTubeID));
            if (song.mLines.length == 0 || song.mBanned) continue;
            byte[] tbo = SongFile(song);
            Write("Song/" + String.format("%05d", song.mNumber) + ".tbo", tbo);
            Write("Song/v2/" + String.format("%05d", song.mNumber) + ".tbo", tbo);
            int profile = 0;
            for (String ai : new String[] { "Lisa", "Maria", "Jenny" }) {
                Write("note_" + song.mNumber + "_" + ai + ".json", NoteList(song, ai, 2 + profile++).getBytes(StandardCharsets.UTF_8));
            }
            Write(String.format("Record/OTT0001/20240601_20%02d00_%05d.mp3", song.mNumber % 100, song.mNumber), SilentMp3(8000)); // recordings of box OTT0001
        }
        Write("SongDB/karaoke_v2_240601.db", SqliteDatabase("Thai", "CREATE TABLE Thai(SongNo integer primary key not null, Index_Title text, "
                + "Index_Singer text, Copyright_Code text, Index_Writer text, Index_Composer text, National_Code text, SongType text, "
                + "Genre_Code text, Banjugi_key text, Gender_Code text, VCD_Melody_YN text, VCD_Volume text, VCD_LR text, Volume_Index text, "
                + "Volume_Code text, Skip_Calibrate text, Top_Song text, Song_Year text, YouTube_ID text)", rows));
    }

    static void Write(String path, byte[] data) throws Exception {
        File file = new File(sFiles, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    static byte[] Image(int width, int height, int rgb, String format) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb & 0x7F7F7F | 0x202020));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.fillOval(width / 4, height / 4, width / 2, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    // Syllables of a lyrics line: words split at spaces, syllables at "_" (sys_options_txt separator), gender tags dropped
    static List<String> Syllables(String line) {
        List<String> syllables = new ArrayList<>();
        for (String word : line.replaceAll("\\[/?[0-2]\\]", "").trim().split(" +")) {
            String[] parts = word.split("_");
            for (int i = 0; i < parts.length; i++) syllables.add(parts[i] + (i == parts.length - 1 ? " " : ""));
        }
        return syllables;
    }

    // .tbo container, version 0xA1 (lyrics.txt + MIDI + vocal), as KaraokeDefine.DivideEncryptionFile splits it:
    // [0xA1][int32 BE n][n bytes Base64(AES("sizeLyrics,sizeMidi,sizeVocal"))][AES(lyrics)][AES(midi)][AES(vocal)]
    static byte[] SongFile(Song song) throws Exception {
        StringBuilder lyrics = new StringBuilder("<TITLE>" + song.mTitle + "</TITLE>\n<SINGER>" + song.mSinger + "</SINGER>\n<COUNTRY>THA</COUNTRY>\n"
                + "<GENDER>0000</GENDER>\n<KEY>C</KEY>\n<GENRE>" + song.mGenre + "</GENRE>\n<CLASS LYRIC MAIN>\n");
        for (String line : song.mLines) lyrics.append(line).append('\n');
        lyrics.append("</LYRIC MAIN>\n");
        // MIDI: 120 bpm, 4 s intro, one quarter note per syllable on channel 1 with its lyric event, 1 s between
        // lines and a 5 s interlude after line 4
        Sequence sequence = new Sequence(Sequence.PPQ, 480);
        sequence.createTrack().add(new MidiEvent(new MetaMessage(0x51, new byte[] { 0x07, (byte) 0xA1, 0x20 }, 3), 0));
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, 0, 0), 0));
        int[] scale = { 60, 62, 64, 65, 67, 69, 71, 72 };
        long tick = 8 * 480;
        song.mNoteCount = 0;
        for (int line = 0; line < song.mLines.length; line++) {
            for (String syllable : Syllables(song.mLines[line])) {
                int key = scale[(song.mNoteCount * 3 + song.mNumber + line) % scale.length];
                byte[] text = syllable.getBytes(StandardCharsets.UTF_8);
                track.add(new MidiEvent(new MetaMessage(0x05, text, text.length), tick));
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, key, 90), tick));
                track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, key, 0), tick + 440));
                tick += 480;
                song.mNoteCount++;
            }
            tick += line == 3 ? 10 * 480 : 2 * 480;
        }
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        MidiSystem.write(sequence, 1, midi);
        byte[][] parts = { Aes(lyrics.toString().getBytes(StandardCharsets.UTF_8)), Aes(midi.toByteArray()), Aes(SilentMp3(tick * 500 / 480 + 1000)) };
        // Android's Base64.DEFAULT: 76-character lines, each ending in "\n"
        String sizes = Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(Aes((parts[0].length + "," + parts[1].length + "," + parts[2].length).getBytes())) + "\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xA1);
        out.write(ByteBuffer.allocate(4).putInt(sizes.getBytes().length).array());
        out.write(sizes.getBytes());
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }

    // AES/ECB/PKCS5 with the first 16 bytes of SHA-1(key), as KaraokeDefine.EncryptionByteArray
    static byte[] Aes(byte[] data) throws Exception {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    // MPEG-1 Layer III, 32 kbit/s, 44.1 kHz frames of 104 bytes whose zero side info decodes to silence
    static byte[] SilentMp3(long milliseconds) {
        int frames = (int) (milliseconds * 44100 / 1152 / 1000) + 1;
        byte[] mp3 = new byte[frames * 104];
        for (int i = 0; i < frames; i++) System.arraycopy(new byte[] { (byte) 0xFF, (byte) 0xFB, 0x10, 0x00 }, 0, mp3, i * 104, 4);
        return mp3;
    }

    // A battle AI's note list (NoteScoreData as Gson reads it): a score 0..4 for each melody note
    static String NoteList(Song song, String ai, int skill) {
        Random random = new Random(song.mNumber * 31L + ai.hashCode());
        List<Object> data = new ArrayList<>();
        int sum = 0;
        for (int i = 0; i < song.mNoteCount; i++) {
            int score = Math.min(4, skill - 1 + random.nextInt(3));
            sum += score;
            data.add(Obj("index", i, "noteScore", score));
        }
        return Json(Obj("id", ai, "songNum", String.valueOf(song.mNumber), "score", sum * 100f / (song.mNoteCount * 4), "data", data), "") + "\n";
    }

    // SQLite record: header (size, serial types) then the values; null, long or UTF-8 text
    static byte[] SqliteRecord(long rowid, Object... values) {
        ByteArrayOutputStream types = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
        for (Object value : values) {
            if (value == null) {
                Varint(types, 0);
            } else if (value instanceof Long || value instanceof Integer) {
                Varint(types, 4);
                body.writeBytes(ByteBuffer.allocate(4).putInt(((Number) value).intValue()).array());
            } else {
                byte[] text = value.toString().getBytes(StandardCharsets.UTF_8);
                Varint(types, text.length * 2L + 13);
                body.writeBytes(text);
            }
        }
        ByteArrayOutputStream cell = new ByteArrayOutputStream();
        Varint(cell, 1 + types.size() + body.size());
        Varint(cell, rowid);
        cell.write(1 + types.size()); // header size, below 128 here
        cell.writeBytes(types.toByteArray());
        cell.writeBytes(body.toByteArray());
        return cell.toByteArray();
    }

    static void Varint(ByteArrayOutputStream out, long value) {
        int count = 0;
        byte[] groups = new byte[9];
        do { groups[count++] = (byte) (value & 0x7F); value >>>= 7; } while (value != 0);
        for (int i = count - 1; i >= 0; i--) out.write(groups[i] | (i > 0 ? 0x80 : 0));
    }

    // SQLite 3 file of two 4096-byte pages: page 1 = header + sqlite_master, page 2 = the table's rows (one leaf)
    static byte[] SqliteDatabase(String table, String createSql, List<byte[]> rows) {
        ByteBuffer db = ByteBuffer.allocate(8192);
        db.put("SQLite format 3\0".getBytes()).putShort((short) 4096).put(new byte[] { 1, 1, 0, 64, 32, 32 });
        db.putInt(24, 1).putInt(28, 2).putInt(40, 1).putInt(44, 4).putInt(56, 1).putInt(60, 1).putInt(92, 1).putInt(96, 3040000);
        LeafPage(db, 0, 100, List.of(SqliteRecord(1, "table", table, table, 2, createSql)));
        LeafPage(db, 4096, 0, rows);
        return db.array();
    }

    static void LeafPage(ByteBuffer db, int page, int header, List<byte[]> cells) {
        int content = page + 4096;
        for (int i = 0; i < cells.size(); i++) {
            content -= cells.get(i).length;
            db.put(content, cells.get(i));
            db.putShort(page + header + 8 + i * 2, (short) (content - page));
        }
        db.put(page + header, (byte) 0x0D).putShort(page + header + 3, (short) cells.size()).putShort(page + header + 5, (short) (content - page));
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // HTTP
    static void Handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
        Map<String, String> params = new HashMap<>();
        ParseForm(exchange.getRequestURI().getRawQuery(), params);
        if (method.equals("POST")) ParseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        if (path.startsWith("/ktv/")) {
            File file = new File(sFiles, path.substring(5)).getCanonicalFile();
            if (!file.getPath().startsWith(sFiles.getCanonicalPath())) {
                Send(exchange, 403, "text/plain", "forbidden".getBytes());
            } else if (method.equals("PUT") && path.startsWith("/ktv/Record/")) { // OTT box uploading a recording
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), exchange.getRequestBody().readAllBytes());
                Send(exchange, 200, "text/plain", "ok".getBytes());
            } else if (file.isFile()) {
                SendFile(exchange, Files.readAllBytes(file.toPath()));
            } else {
                Send(exchange, 404, "text/plain", "not found".getBytes());
            }
            return;
        }
        Object answer;
        synchronized (sLock) {
            if (path.equals("/stub/sms")) {
                answer = Obj("to", params.get("to"), "messages", sSmsOutbox.getOrDefault(params.get("to"), List.of()));
            } else if (path.equals("/stub/app")) {
                String[] app = sApps.get(params.get("os") + "/" + params.get("package_name"));
                if (app != null) {
                    app[1] = params.getOrDefault("app_version_code", app[1]);
                    app[3] = params.getOrDefault("min_app_version_code", app[3]);
                }
                answer = app == null ? null : Obj("app_version_code", app[1], "min_app_version_code", app[3]);
            } else if (path.equals("/stub/plays")) {
                Song song = sSongs.get(ToInt(params.get("song")));
                answer = song == null ? null : Obj("song", song.mNumber, "plays", song.mPlays);
            } else if (path.equals("/stub/user")) {
                User user = sUsers.get(params.get("account_type") + ":" + params.get("id"));
                answer = user == null ? null : Obj("id", user.mID, "recommender_id", user.mRecommender);
            } else if (path.startsWith("/smartktvthai/") && path.endsWith(".do") || path.equals("/android")) {
                answer = Page(path.substring(path.lastIndexOf('/') + 1), params, base);
            } else if (path.startsWith("/smartktvthai/api/") || path.startsWith("/smartktvthai/payment/")) {
                answer = Api(path.substring(14), params, base);
            } else {
                answer = null;
            }
        }
        if (answer == null) {
            Send(exchange, 404, "text/plain", "not found".getBytes());
        } else if (answer instanceof byte[]) {
            Send(exchange, 200, "image/png", (byte[]) answer);
        } else if (answer instanceof String) {
            String page = (String) answer;
            Send(exchange, 200, page.startsWith("{") ? "text/plain; charset=utf-8" : "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else {
            System.out.println(method + " " + path + " " + params + " -> " + ((Map<?, ?>) answer).get("result"));
            Send(exchange, 200, "application/json; charset=utf-8", Json(answer, null).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void ParseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int equal = pair.indexOf('=');
            if (equal > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equal), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equal + 1), StandardCharsets.UTF_8));
            }
        }
    }

    // FileDownloader resumes with "Range: bytes=<n>-": answer the rest (206), or the whole file when n is 0 or past the end
    static void SendFile(HttpExchange exchange, byte[] data) throws Exception {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int start = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
        if (start > 0 && start < data.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
            Send(exchange, 206, "application/octet-stream", Arrays.copyOfRange(data, start, data.length));
        } else {
            Send(exchange, 200, "application/octet-stream", data);
        }
    }

    static void Send(HttpExchange exchange, int code, String type, byte[] body) {
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            // the app's length probe (GetFileLengthFromURL) reads the headers and hangs up
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // API (paths relative to .../smartktvthai/)
    static Object Api(String name, Map<String, String> p, String base) {
        Map<String, Object> r = Obj("result", "success");
        LocalDateTime now = LocalDateTime.now();
        String id = p.getOrDefault("id", ""), accountType = p.getOrDefault("account_type", "ezok");
        switch (name) {
            case "api/appVersion":
            case "api/limitAppUse": {
                String[] app = sApps.get(p.get("os") + "/" + p.get("package_name"));
                if (app == null) return Obj("result", "parameter_error");
                if (name.endsWith("limitAppUse")) r.put("limit", app[4]);
                else r.putAll(Obj("app_version", app[0], "app_version_code", app[1], "min_app_version", app[2], "min_app_version_code", app[3], "app_regdate", "2024-06-01"));
                return r;
            }
            case "api/getInitInfo": {
                if ("v2".equals(p.get("db_version"))) {
                    r.put("db_info", Obj("db_regdate", DATA_DATE, "db_url", "SongDB/karaoke_v2_240601.db", "db_name", "karaoke_v2_240601.db"));
                }
                r.put("thumbnail_info", Obj("thumbnail_regdate", DATA_DATE, "thumbnail_url", "Thumbnail/thumbnail_240601.zip", "thumbnail_name", "thumbnail_240601.zip"));
                List<Object> movies = new ArrayList<>();
                for (String[] movie : sMovies) {
                    if (Arrays.asList(movie[4].split(",")).contains(p.get("movie_type"))) {
                        movies.add(Obj("movie_name", movie[0], "movie_url", movie[1], "movie_regdate", Long.parseLong(movie[2]), "movie_optional", movie[3]));
                    }
                }
                r.put("movie_info", movies);
                List<Object> banned = new ArrayList<>(), free = new ArrayList<>();
                for (Song song : sSongs.values()) {
                    if (song.mBanned) banned.add(song.mNumber);
                    if (song.mType.startsWith("3")) free.add(song.mNumber);
                }
                r.put("ban_song_list", banned);
                r.put("free_song_list", free);
                return r;
            }
            case "api/checkReduplicationId":
                return Obj("result", "success", "reduplication", sUsers.containsKey("ezok:" + id) ? "y" : "n");
            case "api/checkReduplicationEmail": {
                boolean used = false;
                for (User user : sUsers.values()) used |= user.mEmail.equalsIgnoreCase(p.getOrDefault("email", ""));
                return Obj("result", "success", "reduplication", used ? "y" : "n");
            }
            case "api/generateJoinCode": {
                if (!id.matches("0\\d{8,9}")) return Obj("result", "send_message_error");
                String code = String.format("%04d", sRandom.nextInt(10000)); // MobilePhoneActivateActivity.ACTIVATE_CODE_LENGTH
                sJoinCodes.put(id, new Object[] { code, now.plusSeconds(180) });
                Sms(id, "EZ-OK join code: " + code);
                return Obj("result", "success", "remain_time", 180);
            }
            case "api/checkJoinCode": {
                // the app's meanings (MobilePhoneActivateActivity.ResponseActivation): send_message_error = no code made,
                // not_generate_code_error = wrong code, wrong_code_error = timed out
                Object[] code = sJoinCodes.get(p.getOrDefault("phonenumber", ""));
                if (code == null) return Obj("result", "send_message_error");
                if (now.isAfter((LocalDateTime) code[1])) return Obj("result", "wrong_code_error");
                if (!code[0].equals(p.get("code"))) return Obj("result", "not_generate_code_error");
                sJoinCodes.remove(p.get("phonenumber"));
                sVerifiedPhones.add(p.get("phonenumber"));
                return r;
            }
            case "api/join": {
                if (id.isEmpty() || p.getOrDefault("pw", "").isEmpty()) return Obj("result", "parameter_error");
                if (sUsers.containsKey(accountType + ":" + id)) return Obj("result", "id_error");
                if (!sVerifiedPhones.remove(id)) return Obj("result", "error"); // the id is a phone number checked by join code
                AddUser(accountType, id, p.get("pw")).mRecommender = p.get("recommender_id");
                return r;
            }
            case "api/findPasswordPhone": {
                User user = sUsers.get("ezok:" + id);
                if (user == null) return Obj("result", "id_error");
                if (!id.matches("0\\d{8,9}")) return Obj("result", "send_message_error");
                user.mPassword = String.format("%08d", sRandom.nextInt(100000000));
                Sms(id, "EZ-OK new password: " + user.mPassword);
                return r;
            }
            case "api/login": {
                User user;
                if (accountType.equals("ezok")) {
                    user = Auth(p, r);
                    if (user == null) return r;
                } else { // social sign-in: the SDK checked the account; the first login registers it
                    if (id.isEmpty()) return Obj("result", "id_error");
                    user = sUsers.get(accountType + ":" + id);
                    if (user == null) user = AddUser(accountType, id, "");
                    if (p.get("nickname") != null) user.mNickName = p.get("nickname");
                }
                String uuid = p.getOrDefault("device_uuid", "");
                if (uuid.isEmpty()) return Obj("result", "parameter_error");
                if (!user.mDevices.containsKey(uuid)) {
                    if (user.mDevices.size() >= MAX_DEVICES) {
                        return Obj("result", "device_regist_count_over_error", "content", Obj("device_regist_list", new ArrayList<>(user.mDevices.values())));
                    }
                    AddDevice(user, uuid, p.getOrDefault("device_type", "phone"), p.getOrDefault("model_name", ""));
                }
                r.put("content", Content(user));
                return r;
            }
            case "api/battleNoteList": {
                Song song = sSongs.get(ToInt(p.get("songNum")));
                List<Object> files = new ArrayList<>();
                for (String ai : new String[] { "Lisa", "Maria", "Jenny" }) {
                    String file = song == null ? "" : "note_" + song.mNumber + "_" + ai + ".json";
                    if (song != null && new File(sFiles, file).isFile()) files.add(Obj("filePath", file));
                }
                return Obj("result", "success", "files", files);
            }
            case "api/getBattleUserInfo": {
                User found = null;
                for (User user : sUsers.values()) if (user.mID.equals(p.get("account"))) found = user;
                if (found == null) return Obj("result", "id_error");
                int ranking = 1;
                for (User user : sUsers.values()) if (user.mExp > found.mExp) ranking++;
                r.put("userInfo", Obj("user_level", found.mLevel, "user_exp", found.mExp, "user_ranking", ranking, "win_count", found.mWin, "lose_count", found.mLose));
                return r;
            }
            case "api/getBanSongInfo": {
                Song song = sSongs.get(ToInt(p.get("song")));
                return song == null ? Obj("result", "error") : Obj("result", "success", "is_ban", song.mBanned ? "y" : "n");
            }
            case "api/toplist":
            case "api/newlist": {
                // banned songs are left out: the app drops them from a page and asks for the next page from its own row count
                List<Song> songs = new ArrayList<>(sSongs.values().stream().filter(s -> !s.mBanned).toList());
                if (name.equals("api/toplist")) songs.sort((a, b) -> a.mPlays != b.mPlays ? b.mPlays - a.mPlays : a.mNumber - b.mNumber); // by plays (playStatistics)
                else songs.sort((a, b) -> b.mRegDate.compareTo(a.mRegDate));
                List<Object> numbers = new ArrayList<>();
                int start = ToInt(p.get("start")), count = ToInt(p.get("count"));
                for (int i = Math.max(start, 0); i < songs.size() && i < start + count; i++) numbers.add(songs.get(i).mNumber);
                return Obj("result", "success", "total", songs.size(), "number_list", numbers);
            }
            case "api/getSongFileSize": {
                List<Object> content = new ArrayList<>();
                for (String number : p.getOrDefault("song", "").split(",")) {
                    File file = new File(sFiles, "Song/" + number.trim() + ".tbo");
                    if (file.isFile()) content.add(Obj("number", ToInt(number), "size", file.length()));
                }
                r.put("content", content);
                return r;
            }
            case "api/playStatistics": {
                Song song = sSongs.get(ToInt(p.get("number")));
                if (song == null) return Obj("result", "error");
                song.mPlays++;
                return r;
            }
            case "api/noticelist": {
                List<String[]> notices = new ArrayList<>(sNotices);
                if (!"asc".equals(p.get("orderby"))) Collections.reverse(notices);
                List<Object> list = new ArrayList<>();
                int start = ToInt(p.get("start")), count = ToInt(p.get("count"));
                for (int i = Math.max(start, 0); i < notices.size() && i < start + count; i++) {
                    String[] n = notices.get(i);
                    list.add(Obj("notice_id", n[0], "notice_title", n[1], "notice_message", n[2], "notice_regdate", n[3]));
                }
                return Obj("result", "success", "total", notices.size(), "notice_list", list);
            }
            case "api/popupinfo": {
                List<Object> popups = new ArrayList<>(), banners = new ArrayList<>();
                for (Map<String, Object> popup : sPopups) {
                    if (popup.get("login").equals("y") && !"y".equals(p.get("login"))) continue; // promotions only for members
                    Object item = Promotion(popup, "popup", base);
                    if (item != null) popups.add(item);
                }
                for (Map<String, Object> banner : sBanners) {
                    Object item = Promotion(banner, "banner", base);
                    if (item != null) banners.add(item);
                }
                return Obj("result", "success", "popup_event", popups.isEmpty() ? "n" : "y", "popup_list", popups,
                        "banner_event", banners.isEmpty() ? "n" : "y", "banner_list", banners);
            }
            case "api/allpaymentlist": {
                List<Object> content = new ArrayList<>();
                for (Product product : sProducts.values()) {
                    if (product.mSaleStart == null) { // promotions are sold through popups and banners only
                        content.add(Obj("payment_id", product.mID, "payment_name", product.mName, "payment_expire", String.valueOf(product.mDays), "payment_price", product.mPrice));
                    }
                }
                r.put("content", content);
                return r;
            }
            case "api/getOttRecordingFiles": { // recordings the OTT box client_id uploaded (PUT ktv/Record/<client_id>/<name>)
                String client = p.getOrDefault("client_id", "");
                if (!client.matches("[A-Za-z0-9_.-]+")) return Obj("result", "parameter_error");
                File folder = new File(sFiles, "Record/" + client);
                if (!p.getOrDefault("remove_filename", "").isEmpty()) new File(folder, new File(p.get("remove_filename")).getName()).delete();
                String[] names = folder.list();
                names = names == null ? new String[0] : names;
                Arrays.sort(names, Collections.reverseOrder());
                List<Object> files = new ArrayList<>();
                int start = ToInt(p.get("start")), count = ToInt(p.get("count"));
                for (int i = Math.max(start, 0); i < names.length && i < start + count; i++) {
                    files.add(Obj("fileName", names[i], "filePath", base + "ktv/Record/" + client + "/" + names[i], "fileSize", new File(folder, names[i]).length()));
                }
                return Obj("result", "success", "total", names.length, "file_list", files);
            }
            default:
                if (!name.matches("api/(getUserInfo|modifyUserInfo|changePassword|withdrawal|getDeviceRegist|changeDeviceRegist|getConnection|"
                        + "changeConnection|paymentlist|useCoupon)|payment/(getPayment|paymentResult)")) return null;
        }
        // the rest act on an account: id + pw + account_type
        User user = Auth(p, r);
        if (user == null) return r;
        String uuid = p.getOrDefault("device_uuid", ""), type = p.getOrDefault("type", "");
        switch (name) {
            case "api/getUserInfo":
                r.put("content", Content(user));
                return r;
            case "api/modifyUserInfo":
                if (p.get("key") == null || p.get("value") == null) return Obj("result", "parameter_error");
                if (p.get("key").equals("email")) user.mEmail = p.get("value");
                else if (p.get("key").equals("dateofbirth")) user.mBirth = p.get("value");
                else return Obj("result", "parameter_error");
                return r;
            case "api/changePassword":
                if (p.getOrDefault("new_pw", "").isEmpty()) return Obj("result", "parameter_error");
                user.mPassword = p.get("new_pw");
                return r;
            case "api/withdrawal":
                sUsers.remove(user.mAccountType + ":" + user.mID);
                return r;
            case "api/getDeviceRegist":
                r.put("content", Obj("device_regist_total", user.mDevices.size(), "device_regist_list", new ArrayList<>(user.mDevices.values())));
                return r;
            case "api/changeDeviceRegist":
                if (type.equals("delete")) {
                    if (user.mDevices.remove(uuid) == null) return Obj("result", "device_error");
                    if (uuid.equals(user.mSessionDevice)) user.mSessionDevice = null;
                } else if (type.equals("add")) {
                    if (user.mDevices.size() >= MAX_DEVICES && !user.mDevices.containsKey(uuid)) return Obj("result", "device_regist_count_over_error");
                    AddDevice(user, uuid, p.getOrDefault("device_type", "phone"), p.getOrDefault("model_name", ""));
                } else {
                    return Obj("result", "parameter_error");
                }
                return r;
            case "api/getConnection": { // ban state of the song and the account's one-device play session
                Song song = sSongs.get(ToInt(p.get("song")));
                r.put("content", Obj("is_ban", song == null ? "e" : song.mBanned ? "y" : "n", "device_connection", user.mSessionDevice != null ? "y" : "n",
                        "device_uuid", user.mSessionDevice != null ? user.mSessionDevice : ""));
                return r;
            }
            case "api/changeConnection":
                if (!user.mDevices.containsKey(uuid)) return Obj("result", "regist_error"); // device removed from the account
                if (type.equals("add")) {
                    if (user.mSessionDevice != null && !user.mSessionDevice.equals(uuid)) return Obj("result", "device_error");
                    user.mSessionDevice = uuid;
                } else if (type.equals("update")) {
                    user.mSessionDevice = uuid;
                } else if (type.equals("delete")) {
                    if (uuid.equals(user.mSessionDevice)) user.mSessionDevice = null;
                } else {
                    return Obj("result", "parameter_error");
                }
                return r;
            case "api/paymentlist": {
                List<Object> content = new ArrayList<>();
                for (Map<String, Object> payment : user.mPayments) {
                    Map<String, Object> item = new LinkedHashMap<>(payment);
                    item.put("IsExpire", ((LocalDateTime) payment.get("payment_expire_date")).isAfter(now) ? "Effect" : "Expire");
                    content.add(item);
                }
                r.put("server_time", Time(now));
                r.put("content", content);
                return r;
            }
            case "api/useCoupon": {
                Object[] coupon = sCoupons.get(p.getOrDefault("coupon", "").trim().toUpperCase());
                if (coupon == null) return Obj("result", "coupon_number_error");
                if (now.isAfter((LocalDateTime) coupon[1])) return Obj("result", "coupon_expire_error");
                if ((Boolean) coupon[2]) return Obj("result", "coupon_use_error");
                coupon[2] = true;
                Map<String, Object> payment = AddPayment(user, (Product) coupon[0], "Coupon", now);
                r.put("content", Obj("payment_id", payment.get("payment_id"), "payment_name", payment.get("payment_name"), "payment_method", "Coupon"));
                return r;
            }
            case "payment/getPayment": { // billing stand-in: opens a transaction that is never paid
                Object error = SaleError(p.get("ref2"), p.get("amount"));
                if (error != null) return Obj("result", error);
                Product product = sProducts.get(p.get("ref2"));
                String method = Map.of("3", "Prompt", "4", "Line", "5", "WeChat", "6", "Card").get(p.getOrDefault("productid", ""));
                if (method == null) return Obj("result", "parameter_error");
                String trans = NewTransaction(user, p.get("ref2"), method);
                r.put("content", Obj("payment_method", method, "payment_trans_id", trans, "payment_redirect",
                        base + "smartktvthai/" + (method.equals("Prompt") ? "paymentQR.do?trans=" : "paymentPage.do?trans=") + trans));
                return r;
            }
            case "payment/paymentResult": {
                Map<String, String> trans = sTransactions.get(p.getOrDefault("payment_trans_id", ""));
                if (trans == null || !trans.get("user").equals(user.mID)) return Obj("result", "error");
                trans.put("app_response_code", p.getOrDefault("responseCode", "")); // recorded; the stand-in provider never reports it paid
                return r;
            }
            default:
                return null;
        }
    }

    static User Auth(Map<String, String> p, Map<String, Object> r) {
        String accountType = p.getOrDefault("account_type", "ezok");
        User user = sUsers.get(accountType + ":" + p.getOrDefault("id", ""));
        if (user == null) {
            r.put("result", "id_error");
        } else if (accountType.equals("ezok") && !user.mPassword.equals(p.get("pw"))) {
            r.put("result", "pw_error");
            user = null;
        }
        return user;
    }

    static Object SaleError(String productID, String amount) {
        Product product = sProducts.get(productID == null ? "" : productID);
        LocalDateTime now = LocalDateTime.now();
        if (product == null) return "payment_id_error";
        if (product.mSaleStart != null && (now.isBefore(product.mSaleStart) || now.isAfter(product.mSaleEnd))) return "invalid_sale_date_error";
        if (!product.mPrice.equals(amount)) return "parameter_error";
        return null;
    }

    static String NewTransaction(User user, String productID, String method) {
        String trans = "T" + System.currentTimeMillis() + sRandom.nextInt(1000);
        sTransactions.put(trans, new HashMap<>(Map.of("user", user.mID, "product", productID, "method", method, "status", "unpaid")));
        return trans;
    }

    // A popup or banner in the app's form (PopupData / BannerData); promotions only inside their sale window
    static Object Promotion(Map<String, Object> item, String prefix, String base) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : new String[] { "_type", "_id", "_image_url" }) out.put(prefix + key, item.get(prefix + key));
        if (item.get(prefix + "_type").equals("link")) {
            out.put(prefix + "_link_url", base + "smartktvthai/noticedetail.do?id=" + item.get("notice"));
        } else {
            Product product = sProducts.get((String) item.get("product"));
            LocalDateTime now = LocalDateTime.now();
            if (now.isBefore(product.mSaleStart) || now.isAfter(product.mSaleEnd)) return null;
            out.putAll(Obj(prefix + "_product_id", product.mID, prefix + "_product_price", product.mPrice,
                    prefix + "_product_expiration_date_start", Time(product.mSaleStart), prefix + "_product_expiration_date_end", Time(product.mSaleEnd)));
        }
        return out;
    }

    static void Sms(String phone, String text) {
        sSmsOutbox.computeIfAbsent(phone, k -> new ArrayList<>()).add(text);
        System.out.println("SMS to " + phone + ": " + text);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // web pages (WebViewActivity, PaymentActivity, CreditCardPaymentActivity, QRPaymentActivity)
    static Object Page(String name, Map<String, String> p, String base) throws Exception {
        switch (name) {
            case "userTerms.do":
                return Html("Terms of use", "<p>1. The service lets members sing the songs of its catalogue while their ticket is valid.</p>"
                        + "<p>2. One account plays on one device at a time and registers at most " + MAX_DEVICES + " devices.</p>");
            case "privacyPolicy.do":
                return Html("Privacy policy", "<p>The service keeps your phone number, e-mail, registered devices and play statistics.</p>");
            case "android":
                return Html("FAQ", "<p>Q. How do I get a ticket?<br>A. Open Ticket in the menu and choose a ticket.</p>");
            case "noticedetail.do":
                for (String[] n : sNotices) if (n[0].equals(p.get("id"))) return Html(n[1], "<p>" + Escape(n[3]) + "</p><p>" + Escape(n[2]) + "</p>");
                return null;
            case "mobileCertificationFormPost.do":
            case "mobileMemberPointHistoryPost.do": {
                User user = sUsers.get("ezok:" + p.getOrDefault("id", ""));
                if (user == null) return Html("Point membership", "<p>Unknown member.</p>");
                return name.startsWith("mobileCertification")
                        ? Html("Point membership", "<p>Member " + Escape(user.mID) + " is registered for points since " + Time(user.mSignup).substring(0, 10) + ".</p>")
                        : Html("Point history", "<p>Remaining points of " + Escape(user.mID) + ": " + user.mPoint + "</p>");
            }
            case "paymentPage.do": { // LINE Pay / WeChat stand-in page
                Map<String, String> trans = sTransactions.get(p.getOrDefault("trans", ""));
                if (trans == null) return null;
                return Html("Payment", "<p>Transaction " + Escape(p.get("trans")) + ": " + trans.get("status") + ".</p><p>The payment was not completed.</p>");
            }
            case "paymentQR.do": // PromptPay stand-in QR image
                // The picture is only a dark square with a white disc, so nothing in it can be
                // scanned. A PromptPay QR code, by contrast, encodes the payment that the phone's
                // banking app reads.
                return sTransactions.containsKey(p.getOrDefault("trans", "")) ? Image(300, 300, 0x202020, "png") : null;
            case "2C2P_RedirectAPI_Request.do": {
                Map<String, Object> r = new HashMap<>();
                User user = Auth(p, r);
                Object error = user == null ? r.get("result") : SaleError(p.get("ref2"), p.get("amount"));
                if (error != null) return Html("Credit card", "<p>Payment refused: " + error + "</p>");
                String trans = NewTransaction(user, p.get("ref2"), "Card");
                return Html("Credit card", "<form method=\"post\" action=\"2C2P_RedirectAPI_FrontendResponse.do\"><input type=\"hidden\" name=\"trans\" value=\""
                        + trans + "\"><p>Card payment of " + Escape(p.get("amount")) + " THB</p><input type=\"submit\" value=\"Pay\"></form>");
            }
            case "2C2P_RedirectAPI_FrontendResponse.do": { // read by PaymentJavaScriptInterface; "000" would mean paid
                Map<String, String> trans = sTransactions.get(p.getOrDefault("trans", ""));
                // Whatever the card form posted, the answer here is fixed at payment_code 001 and
                // the transaction's unpaid status. The app therefore always sees a card payment as
                // not completed, whereas a provider that took the card would report it paid.
                return Json(Obj("payment_code", "001", "payment_status", trans == null ? "unknown" : trans.get("status"), "payment_trans_id", p.getOrDefault("trans", "")), null);
            }
            default:
                return null;
        }
    }

    static String Html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Escape(title) + "</title></head><body><h1>" + Escape(title) + "</h1>" + body + "</body></html>";
    }

    static String Escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // helpers
    static Map<String, Object> Obj(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    static String Time(LocalDateTime time) { return time.format(TIME); }

    static int ToInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    // JSON text; indent null = compact, else pretty-printed from that indent
    static String Json(Object value, String indent) {
        StringBuilder out = new StringBuilder();
        if (value instanceof Map || value instanceof List) {
            boolean map = value instanceof Map, first = true;
            String inner = indent == null ? null : indent + "  ";
            out.append(map ? '{' : '[');
            for (Object item : map ? ((Map<?, ?>) value).entrySet() : (List<?>) value) {
                out.append(first ? "" : ",").append(inner == null ? "" : "\n" + inner);
                if (map) out.append(Json(((Map.Entry<?, ?>) item).getKey().toString(), null)).append(inner == null ? ":" : ": ");
                out.append(Json(map ? ((Map.Entry<?, ?>) item).getValue() : item, inner));
                first = false;
            }
            out.append(first || indent == null ? "" : "\n" + indent).append(map ? '}' : ']');
        } else if (value instanceof String || value instanceof LocalDateTime) {
            String text = value instanceof LocalDateTime ? Time((LocalDateTime) value) : (String) value;
            out.append('"');
            for (char c : text.toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        } else {
            out.append(value);
        }
        return out.toString();
    }
}
