/*
 * KaraokeLib: lyrics parsing and timing engine behind the natives of net.ixnenex.song.SongPlayer.
 * parse.c reads the options, the standard MIDI file and the txt/c2t lyrics; engine.c holds the
 * JNI entry points, the callbacks into SongPlayer and the karaoke clock thread.
 */
#ifndef KARAOKE_H
#define KARAOKE_H

#include <jni.h>

/* One options file (sys_options_txt.xml or sys_options_c2t.xml). */
typedef struct {
    int encoding;       /* COUNTRY_CODE_DSP_* of the lyrics file, -1 = UTF-8 */
    int channel;        /* melody MIDI channel, 1-16 */
    int count;          /* count-in ticks */
    int countMs;        /* ms per tick */
    int interludeMs;    /* minimum gap between sung lines that makes an interlude */
    char separator;     /* syllable separator inside a word */
} Options;

/* A syllable: times in ms on the MIDI timeline, width in pixels. */
typedef struct {
    int start, end, width;
} Part;

/* A display line; nparts == 0 marks an event line (blank, interlude). */
typedef struct {
    char *text;         /* UTF-8, without gender tags and separators */
    int gender;
    int nparts;
    Part *parts;
    int start, end, width;
} Line;

/* A melody note for SongLyricData. */
typedef struct {
    int start, duration, key, lineEnd, tempo;
} Note;

typedef struct {
    Line *lines;
    int nlines;
    Note *notes;        /* sorted by start */
    int nnotes;
    char **info;        /* header fields such as "<TITLE>Name</TITLE>" */
    int ninfo;
    int vocalDelay;
    Options opt;        /* options of the song's lyrics format */
} Song;

/* Error codes of MakeParse. */
#define KL_OK 0
#define KL_BAD_ARGS (-1)
#define KL_BAD_MIDI (-2)
#define KL_BAD_LYRICS (-3)
#define KL_NO_OPTIONS (-4)
#define KL_MISMATCH (-5)

/* Grows array a (count n, capacity cap) by one slot. */
#define PUSH(a, n, cap, v) do { \
        if ((n) == (cap)) { (cap) = (cap) ? (cap) * 2 : 16; (a) = realloc((a), (cap) * sizeof(*(a))); } \
        (a)[(n)++] = (v); \
    } while (0)

extern Options gOptTxt, gOptC2t;

int LoadOptions(const char *dir);
int ParseSong(JNIEnv *env, jobject thiz, const char *midiPath, const char *lyricsPath, Song *song);
int ReadVocalDelay(const char *midiPath);
void FreeSong(Song *song);
int LineWipe(const Line *line, int time);

#endif
