/*
 * Checks that a song file built by KaraokeDefine.CombineEncryptionFile divides back, through
 * DivideEncryptionFile, into byte-identical parts. The tests run under Robolectric in temporary
 * directories. Each test writes part files generated by Content and combines them into a .tbo
 * named after the MIDI file's base name. It then divides that file and compares the bytes found at
 * the KaraokeDefine part indexes. The cases cover parts of whole blocks, parts ending mid-block
 * with no vocal file, a version-03 song built from a movie file, and a song file cut short.
 */
package net.ixnenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The song file container (.tbo) that the player splits into lyrics, MIDI and vocal before it plays. */
@RunWith(RobolectricTestRunner.class)
public class SongFileContainerTest {

    /**
     * Produces deterministic bytes: byte i is (i * 31 + seed) truncated to 8 bits, so seed 1 gives
     * 1, 32, 63 and so on. Different seeds keep the parts distinguishable, so a part returned in
     * the wrong slot fails the compare.
     */
    private static byte[] Content(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + seed);
        return data;
    }

    @Test
    public void combinedSongFileDividesBackIntoItsParts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh temporary directory per test keeps files from earlier runs from being read back.
        File dir = Files.createTempDirectory("song").toFile();
        // the plain (0x0n) split copies whole 1024-byte blocks: parts of whole blocks
        byte[] lyrics = Content(2048, 1), midi = Content(1024, 2), vocal = Content(3072, 3);
        // The MIDI file's base name, 10001, becomes the song file's name below.
        File lyricsFile = new File(dir, "lyrics.txt"), midiFile = new File(dir, "10001.mid"), vocalFile = new File(dir, "vocal.mp3");
        Files.write(lyricsFile.toPath(), lyrics);
        Files.write(midiFile.toPath(), midi);
        Files.write(vocalFile.toPath(), vocal);

        // The arguments are the version byte, then the vocal, MIDI and lyrics paths, then the
        // output directory.
        assertTrue(KaraokeDefine.CombineEncryptionFile(context, new byte[] {KaraokeDefine.SONG_FILE_VERSION_01},
                vocalFile.getPath(), midiFile.getPath(), lyricsFile.getPath(), dir.getPath() + "/out"));
        // The combined file lands in the output directory as <MIDI base name>.tbo.
        String songFile = dir.getPath() + "/out/10001.tbo";
        // The version byte given to the combine step is read back from the song file.
        assertEquals(KaraokeDefine.SONG_FILE_VERSION_01, KaraokeDefine.GetEncryptionFileVersion(songFile));

        // Returns the written part paths in an array indexed by the KaraokeDefine part constants.
        String[] parts = KaraokeDefine.DivideEncryptionFile(context, KaraokeDefine.ENCRYPTION_FILE_EXTENSION_KARAOKE,
                songFile, dir.getPath() + "/split", false);
        // The lyrics part keeps a .txt extension after the split.
        assertTrue(parts[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX].endsWith(".txt"));
        assertArrayEquals(lyrics, Files.readAllBytes(new File(parts[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX]).toPath()));
        assertArrayEquals(midi, Files.readAllBytes(new File(parts[KaraokeDefine.ENCRYPTION_DATA_MIDI_FILE_INDEX]).toPath()));
        assertArrayEquals(vocal, Files.readAllBytes(new File(parts[KaraokeDefine.ENCRYPTION_DATA_VOCAL_FILE_INDEX]).toPath()));
    }

    @Test
    public void partsEndingInsideABlockAndAMovieSongDivideExactly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("song").toFile();
        // Sizes 1000 and 10 end inside a 1024-byte block, so each part must come back at its exact
        // length.
        byte[] lyrics = Content(1000, 1), midi = Content(10, 2), movie = Content(2048, 4), vocal = Content(1024, 3);
        Files.write(new File(dir, "lyrics.txt").toPath(), lyrics);
        Files.write(new File(dir, "10003.mid").toPath(), midi);
        // No none.mp3 is ever written, so this song has no vocal part, and the combine result is
        // not asserted.
        KaraokeDefine.CombineEncryptionFile(context, new byte[] {KaraokeDefine.SONG_FILE_VERSION_01},
                dir.getPath() + "/none.mp3", dir.getPath() + "/10003.mid", dir.getPath() + "/lyrics.txt", dir.getPath() + "/short");
        String[] parts = KaraokeDefine.DivideEncryptionFile(context, KaraokeDefine.ENCRYPTION_FILE_EXTENSION_KARAOKE,
                dir.getPath() + "/short/10003.tbo", dir.getPath() + "/split", false);
        assertArrayEquals(lyrics, Files.readAllBytes(new File(parts[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX]).toPath()));
        assertArrayEquals(midi, Files.readAllBytes(new File(parts[KaraokeDefine.ENCRYPTION_DATA_MIDI_FILE_INDEX]).toPath()));

        // a movie song (0x03) carries its movie where the others carry lyrics
        Files.write(new File(dir, "movie.mp4").toPath(), movie);
        Files.write(new File(dir, "vocal.mp3").toPath(), vocal);
        // Version 03 with the movie path passed in the lyrics argument position.
        KaraokeDefine.CombineEncryptionFile(context, new byte[] {KaraokeDefine.SONG_FILE_VERSION_03},
                dir.getPath() + "/vocal.mp3", dir.getPath() + "/10003.mid", dir.getPath() + "/movie.mp4", dir.getPath() + "/movie");
        parts = KaraokeDefine.DivideEncryptionFile(context, KaraokeDefine.ENCRYPTION_FILE_EXTENSION_KARAOKE,
                dir.getPath() + "/movie/10003.tbo", dir.getPath() + "/split", false);
        // Reads the movie back from the movie index of the returned array.
        assertArrayEquals(movie, Files.readAllBytes(new File(parts[KaraokeDefine.ENCRYPTION_DATA_MOVIE_FILE_INDEX]).toPath()));
        assertArrayEquals(midi, Files.readAllBytes(new File(parts[KaraokeDefine.ENCRYPTION_DATA_MIDI_FILE_INDEX]).toPath()));
        assertArrayEquals(vocal, Files.readAllBytes(new File(parts[KaraokeDefine.ENCRYPTION_DATA_VOCAL_FILE_INDEX]).toPath()));
    }

    @Test
    public void truncatedSongFileGivesNoParts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = Files.createTempDirectory("song").toFile();
        Files.write(new File(dir, "lyrics.txt").toPath(), Content(1024, 1));
        Files.write(new File(dir, "10002.mid").toPath(), Content(1024, 2));
        // Combines straight into dir, so 10002.tbo sits beside its inputs.
        KaraokeDefine.CombineEncryptionFile(context, new byte[] {KaraokeDefine.SONG_FILE_VERSION_01},
                dir.getPath() + "/none.mp3", dir.getPath() + "/10002.mid", dir.getPath() + "/lyrics.txt", dir.getPath());
        File songFile = new File(dir, "10002.tbo");
        byte[] whole = Files.readAllBytes(songFile.toPath());
        // Drops the last 100 bytes, leaving the file shorter than the 2048 bytes of parts it was
        // built from.
        Files.write(songFile.toPath(), Arrays.copyOf(whole, whole.length - 100));

        String[] parts = KaraokeDefine.DivideEncryptionFile(context, KaraokeDefine.ENCRYPTION_FILE_EXTENSION_KARAOKE,
                songFile.getPath(), dir.getPath() + "/split", false);
        // A truncated file still yields an array, with empty strings rather than null in the
        // lyrics and MIDI slots.
        assertEquals("", parts[KaraokeDefine.ENCRYPTION_DATA_LYRICS_FILE_INDEX]);
        assertEquals("", parts[KaraokeDefine.ENCRYPTION_DATA_MIDI_FILE_INDEX]);
    }
}
