/*
 * Options, standard MIDI file and lyrics (txt, c2t) parsing for KaraokeLib.
 *
 * Timing convention: the lyrics file holds no times. Each syllable of a sung line (words split
 * at spaces, syllables at the options' separator) takes the time of the next FF05 lyric meta
 * event of the MIDI, in time order over all tracks; a MIDI without lyric events times the
 * syllables by the melody notes' starts instead. A syllable ends at the latest end of the melody
 * notes starting inside it, at most at the next syllable's start.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <limits.h>
#include "karaoke.h"

#define C2T_HEADER_LINES 12
#define DEFAULT_PART_MS 500

Options gOptTxt = { -1, 1, 4, 500, 4000, '_' };
Options gOptC2t = { -1, 1, 4, 500, 4000, '.' };

/* Reads a whole file, NUL-terminated. */
static unsigned char *ReadFile(const char *path, long *length)
{
    FILE *f = (path && *path) ? fopen(path, "rb") : NULL;
    if (!f)
        return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *data = malloc(n + 1);
    if (n < 0 || fread(data, 1, n, f) != (size_t) n) {
        free(data);
        data = NULL;
    } else {
        data[n] = 0;
        *length = n;
    }
    fclose(f);
    return data;
}

/* ---- options ---- */

static int XmlInt(const char *xml, const char *key, int def)
{
    char tag[64];
    snprintf(tag, sizeof(tag), "<%s>", key);
    const char *p = strstr(xml, tag);
    return p ? atoi(p + strlen(tag)) : def;
}

static int LoadOptionFile(const char *dir, const char *format, Options *opt)
{
    char path[1024];
    long n;
    snprintf(path, sizeof(path), "%s/sys_options_%s.xml", dir, format);
    char *xml = (char *) ReadFile(path, &n);
    if (!xml)
        return 0;
    int ok = strstr(xml, "<version>") != NULL;
    opt->encoding = XmlInt(xml, "encoding", opt->encoding);
    opt->channel = XmlInt(xml, "melody_channel", opt->channel);
    opt->count = XmlInt(xml, "count", opt->count);
    opt->countMs = XmlInt(xml, "count_ms", opt->countMs);
    opt->interludeMs = XmlInt(xml, "interlude_ms", opt->interludeMs);
    const char *sep = strstr(xml, "<separator>");
    if (sep) {
        sep += strlen("<separator>");
        while (*sep == ' ' || *sep == '\n' || *sep == '\r' || *sep == '\t')
            sep++;
        if (*sep && *sep != '<')
            opt->separator = *sep;
    }
    free(xml);
    return ok;
}

/* True when at least one options file exists and holds a version. */
int LoadOptions(const char *dir)
{
    int ok = LoadOptionFile(dir, "txt", &gOptTxt);
    ok |= LoadOptionFile(dir, "c2t", &gOptC2t);
    return ok;
}

/* ---- standard MIDI file ---- */

typedef struct {
    long tick;
    int us;             /* microseconds per quarter note */
} Tempo;

typedef struct {
    long on, off;
    int key;
} TickNote;

typedef struct {
    int division;
    Tempo *tempos;
    int ntempos, ctempos;
    long *lyrics;       /* ticks of FF05 events */
    int nlyrics, clyrics;
    TickNote *notes;    /* melody channel only */
    int nnotes, cnotes;
    int vocalDelay;
} Midi;

static int CompareLong(const void *a, const void *b)
{
    long x = *(const long *) a, y = *(const long *) b;
    return (x > y) - (x < y);
}

static int CompareTempo(const void *a, const void *b)
{
    return CompareLong(&((const Tempo *) a)->tick, &((const Tempo *) b)->tick);
}

static int CompareTickNote(const void *a, const void *b)
{
    return CompareLong(&((const TickNote *) a)->on, &((const TickNote *) b)->on);
}

static long ReadVarLen(const unsigned char *d, long end, long *p)
{
    long v = 0;
    for (int i = 0; i < 4 && *p < end; i++) {
        unsigned char c = d[(*p)++];
        v = (v << 7) | (c & 0x7F);
        if (!(c & 0x80))
            break;
    }
    return v;
}

static long Be32(const unsigned char *d)
{
    return ((long) d[0] << 24) | (d[1] << 16) | (d[2] << 8) | d[3];
}

/* Reads one MTrk chunk's events from p to end. */
static void ParseTrack(const unsigned char *d, long p, long end, int channel, Midi *m)
{
    long tick = 0, pending[128];
    int status = 0;
    for (int i = 0; i < 128; i++)
        pending[i] = -1;
    while (p < end) {
        tick += ReadVarLen(d, end, &p);
        if (p >= end)
            break;
        int st = d[p];
        if (st & 0x80) {
            p++;
            if (st < 0xF0)
                status = st;
        } else if (status) {
            st = status;        /* running status */
        } else {
            break;
        }
        if (st == 0xFF) {
            if (p >= end)
                break;
            int type = d[p++];
            long len = ReadVarLen(d, end, &p);
            if (len > end - p)
                break;
            const unsigned char *text = d + p;
            p += len;
            if (type == 0x2F)
                break;
            if (type == 0x51 && len == 3) {
                Tempo t = { tick, (text[0] << 16) | (text[1] << 8) | text[2] };
                PUSH(m->tempos, m->ntempos, m->ctempos, t);
            } else if (type == 0x05) {
                PUSH(m->lyrics, m->nlyrics, m->clyrics, tick);
            } else if ((type == 0x01 || type == 0x06) && len > 11 && !memcmp(text, "VOCALDELAY=", 11)) {
                char num[16];
                long n = len - 11 < 15 ? len - 11 : 15;
                memcpy(num, text + 11, n);
                num[n] = 0;
                m->vocalDelay = atoi(num);
            }
        } else if (st == 0xF0 || st == 0xF7) {
            long len = ReadVarLen(d, end, &p);
            p += len;
        } else {
            int kind = st & 0xF0, size = (kind == 0xC0 || kind == 0xD0) ? 1 : 2;
            if (p + size > end)
                break;
            int key = d[p] & 0x7F, velocity = size > 1 ? d[p + 1] : 0;
            p += size;
            if ((st & 0x0F) != channel - 1 || (kind != 0x80 && kind != 0x90))
                continue;
            if (pending[key] >= 0) {    /* note off, or a repeated note on */
                TickNote n = { pending[key], tick, key };
                PUSH(m->notes, m->nnotes, m->cnotes, n);
                pending[key] = -1;
            }
            if (kind == 0x90 && velocity > 0)
                pending[key] = tick;
        }
    }
}

static void FreeMidi(Midi *m)
{
    free(m->tempos);
    free(m->lyrics);
    free(m->notes);
    memset(m, 0, sizeof(*m));
}

static int ParseMidi(const char *path, int channel, Midi *m)
{
    long len = 0;
    memset(m, 0, sizeof(*m));
    unsigned char *d = ReadFile(path, &len);
    if (!d)
        return KL_BAD_MIDI;
    if (len < 14 || memcmp(d, "MThd", 4) || (d[12] & 0x80)) {   /* SMPTE division unsupported */
        free(d);
        return KL_BAD_MIDI;
    }
    m->division = (d[12] << 8) | d[13];
    if (m->division <= 0)
        m->division = 480;
    long p = 8 + Be32(d + 4);
    while (p >= 0 && p + 8 <= len) {
        long size = Be32(d + p + 4), end = p + 8 + size;
        if (size < 0 || end > len)
            end = len;
        if (!memcmp(d + p, "MTrk", 4))
            ParseTrack(d, p + 8, end, channel, m);
        p = end;
    }
    free(d);
    if (m->tempos)
        qsort(m->tempos, m->ntempos, sizeof(Tempo), CompareTempo);
    if (m->lyrics)
        qsort(m->lyrics, m->nlyrics, sizeof(long), CompareLong);
    if (m->notes)
        qsort(m->notes, m->nnotes, sizeof(TickNote), CompareTickNote);
    return KL_OK;
}

/* Microseconds per quarter note in force at tick. */
static int TempoAt(const Midi *m, long tick)
{
    int us = 500000;
    for (int i = 0; i < m->ntempos && m->tempos[i].tick <= tick; i++)
        us = m->tempos[i].us;
    return us;
}

static int TickToMs(const Midi *m, long tick)
{
    double ms = 0;
    long last = 0;
    int us = 500000;
    for (int i = 0; i < m->ntempos && m->tempos[i].tick < tick; i++) {
        ms += (double) (m->tempos[i].tick - last) * us / m->division / 1000.0;
        last = m->tempos[i].tick;
        us = m->tempos[i].us;
    }
    ms += (double) (tick - last) * us / m->division / 1000.0;
    return (int) (ms + 0.5);
}

int ReadVocalDelay(const char *midiPath)
{
    Midi m;
    int delay = ParseMidi(midiPath, 1, &m) == KL_OK ? m.vocalDelay : 0;
    FreeMidi(&m);
    return delay;
}

/* ---- lyrics ---- */

static int CallWidth(JNIEnv *env, jobject thiz, jmethodID mid, const char *s, int len)
{
    if (!mid || len <= 0)
        return 0;
    jbyteArray a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) s);
    int w = (*env)->CallIntMethod(env, thiz, mid, a, -1);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        w = 0;
    }
    (*env)->DeleteLocalRef(env, a);
    return w;
}

/* Returns a malloc'ed UTF-8 copy of s, converted by SongPlayer.convertAnsiToUtf8 if needed. */
static char *ToUtf8(JNIEnv *env, jobject thiz, jmethodID mid, const char *s, int code)
{
    int len = strlen(s);
    if (code == -1 || !mid || len == 0)
        return strdup(s);
    jbyteArray a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) s);
    jbyteArray r = (*env)->CallObjectMethod(env, thiz, mid, a, code);
    char *out;
    if ((*env)->ExceptionCheck(env) || !r) {
        (*env)->ExceptionClear(env);
        out = strdup(s);
    } else {
        int n = (*env)->GetArrayLength(env, r);
        out = malloc(n + 1);
        (*env)->GetByteArrayRegion(env, r, 0, n, (jbyte *) out);
        out[n] = 0;
        (*env)->DeleteLocalRef(env, r);
    }
    (*env)->DeleteLocalRef(env, a);
    return out;
}

static int StartsWith(const char *s, const char *prefix)
{
    return !strncmp(s, prefix, strlen(prefix));
}

static int EndsWith(const char *s, const char *suffix)
{
    size_t n = strlen(s), k = strlen(suffix);
    return n >= k && !strcmp(s + n - k, suffix);
}

static char *Trim(char *s)
{
    while (*s == ' ' || *s == '\t')
        s++;
    char *e = s + strlen(s);
    while (e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\r'))
        *--e = 0;
    return s;
}

/*
 * Adds a display line from text: words split at spaces, syllables at sep. Word-final parts
 * carry the space before the next word, so the parts add up to the display text.
 */
static void AddLine(JNIEnv *env, jobject thiz, jmethodID widthId, Song *song, int *cap,
        const char *text, int gender, char sep)
{
    Line line = { NULL, gender, 0, NULL, 0, 0, 0 };
    int n = strlen(text), len = 0, partStart = 0, wordBreak = 0;
    char *disp = malloc(n + 1);
    int *ends = malloc((n + 1) * sizeof(int));
    for (int i = 0; i <= n; i++) {
        char c = text[i];
        if (c == ' ' || c == sep || c == 0) {
            if (len > partStart)
                ends[line.nparts++] = len;
            partStart = len;
            wordBreak |= c == ' ';
            continue;
        }
        if (len == partStart) {     /* a new syllable; a new word gives the last part a space */
            if (wordBreak && line.nparts > 0) {
                disp[len++] = ' ';
                ends[line.nparts - 1] = partStart = len;
            }
            wordBreak = 0;
        }
        disp[len++] = c;
    }
    disp[len] = 0;
    line.text = disp;
    line.parts = calloc(line.nparts + 1, sizeof(Part));
    for (int j = 0, from = 0; j < line.nparts; from = ends[j++])
        line.parts[j].width = CallWidth(env, thiz, widthId, disp + from, ends[j] - from);
    line.width = CallWidth(env, thiz, widthId, disp, len);
    free(ends);
    PUSH(song->lines, song->nlines, *cap, line);
}

static void ParseTxt(JNIEnv *env, jobject thiz, jmethodID widthId, Song *song, char **raw, int nraw)
{
    int cap = 0, cinfo = 0, inBlock = 0, gender = -1;
    for (int i = 0; i < nraw; i++) {
        char *tab = strchr(raw[i], '\t');
        if (tab)
            *tab = 0;
        char *f = Trim(raw[i]);
        if (strstr(f, "</LYRIC MAIN>"))
            inBlock = 0;
        if (inBlock) {
            int closes = 0;
            if (f[0] == '[' && f[1] >= '0' && f[1] <= '2' && f[2] == ']') {
                gender = f[1] - '0';
                f += 3;
            }
            if (EndsWith(f, "[/0]") || EndsWith(f, "[/1]") || EndsWith(f, "[/2]")) {
                f[strlen(f) - 4] = 0;
                closes = 1;
            }
            AddLine(env, thiz, widthId, song, &cap, f, gender, song->opt.separator);
            if (closes)
                gender = -1;
        } else if (f[0] == '<') {
            PUSH(song->info, song->ninfo, cinfo, strdup(f));
        }
        if (strstr(f, "<CLASS"))
            inBlock = 1;
    }
}

static void ParseC2t(JNIEnv *env, jobject thiz, jmethodID widthId, Song *song, char **raw, int nraw)
{
    static const char *prefixes[] = { "(F) ", "(M) ", "(M&F) " };
    int cap = 0, cinfo = 0, gender = -1;
    for (int i = 0; i < nraw; i++) {
        char *s = raw[i];
        if (i < C2T_HEADER_LINES) {
            PUSH(song->info, song->ninfo, cinfo, strdup(Trim(s)));
            continue;
        }
        /* Gender as SongPlayer reads it: dots removed, '/' as a space, then the prefix. */
        char *test = malloc(strlen(s) + 1);
        int k = 0;
        for (char *p = s; *p; p++)
            if (*p != '.')
                test[k++] = *p == '/' ? ' ' : *p;
        test[k] = 0;
        if (k <= 2)
            gender = -1;
        for (int g = 0; g < 3; g++)
            if (StartsWith(test, prefixes[g]))
                gender = g;
        for (int g = 0; g < 3; g++)
            if (StartsWith(s, prefixes[g])) {
                s += strlen(prefixes[g]);
                break;
            }
        free(test);
        /* "/." splits one file line into two display lines. */
        char *split = strstr(s, "/.");
        if (split)
            *split = 0;
        AddLine(env, thiz, widthId, song, &cap, s, gender, song->opt.separator);
        if (split)
            AddLine(env, thiz, widthId, song, &cap, split + 1, gender, song->opt.separator);
    }
}

/* End of a syllable starting at start, when the next one starts at next. */
static int PartEnd(const Song *song, int start, int next, int lineFinal)
{
    int end = -1;
    for (int i = 0; i < song->nnotes; i++) {
        const Note *n = &song->notes[i];
        if (n->start >= start && n->start < next && n->start + n->duration > end)
            end = n->start + n->duration;
    }
    if (end < 0)
        end = (lineFinal && next - start > DEFAULT_PART_MS) ? start + DEFAULT_PART_MS : next;
    return end > next ? next : end;
}

/* Times the syllables from the MIDI and fills the melody notes. */
static int TimeSong(Song *song, const Midi *m)
{
    int ntimes = m->nlyrics ? m->nlyrics : m->nnotes, k = 0, last = 0, syllables = 0;
    int *times = malloc((ntimes + 1) * sizeof(int));
    for (int i = 0; i < ntimes; i++)
        times[i] = TickToMs(m, m->nlyrics ? m->lyrics[i] : m->notes[i].on);

    song->notes = calloc(m->nnotes + 1, sizeof(Note));
    song->nnotes = m->nnotes;
    for (int i = 0; i < m->nnotes; i++) {
        Note *n = &song->notes[i];
        n->start = TickToMs(m, m->notes[i].on);
        n->duration = TickToMs(m, m->notes[i].off) - n->start;
        n->key = m->notes[i].key;
        n->tempo = 60000000 / TempoAt(m, m->notes[i].on);
    }

    for (int i = 0; i < song->nlines; i++) {
        Line *line = &song->lines[i];
        for (int j = 0; j < line->nparts; j++, k++) {
            Part *part = &line->parts[j];
            part->start = k < ntimes ? times[k] : last;
            int next = k + 1 < ntimes ? times[k + 1] : INT_MAX;
            part->end = k < ntimes ? PartEnd(song, part->start, next, j == line->nparts - 1) : last;
            last = part->end;
        }
        syllables += line->nparts;
        if (line->nparts) {
            line->start = line->parts[0].start;
            line->end = line->parts[line->nparts - 1].end;
        }
    }
    free(times);

    /* The last melody note before the next sung line ends a line. */
    for (int i = 0; i < song->nlines; i++) {
        if (!song->lines[i].nparts)
            continue;
        int from = song->lines[i].start, to = INT_MAX, lastNote = -1;
        for (int j = i + 1; j < song->nlines && to == INT_MAX; j++)
            if (song->lines[j].nparts)
                to = song->lines[j].start;
        for (int n = 0; n < song->nnotes; n++)
            if (song->notes[n].start >= from && song->notes[n].start < to)
                lastNote = n;
        if (lastNote >= 0)
            song->notes[lastNote].lineEnd = 1;
    }
    return syllables == ntimes ? KL_OK : KL_MISMATCH;
}

int ParseSong(JNIEnv *env, jobject thiz, const char *midiPath, const char *lyricsPath, Song *song)
{
    long len = 0;
    int c2t = lyricsPath && strlen(lyricsPath) > 4 && !strcmp(lyricsPath + strlen(lyricsPath) - 4, ".c2t");
    memset(song, 0, sizeof(*song));
    song->opt = c2t ? gOptC2t : gOptTxt;
    char *data = (char *) ReadFile(lyricsPath, &len);
    if (!data)
        return KL_BAD_LYRICS;

    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID widthId = (*env)->GetMethodID(env, cls, "getStringWidth", "([BI)I");
    jmethodID convertId = (*env)->GetMethodID(env, cls, "convertAnsiToUtf8", "([BI)[B");
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);

    /* Split into lines (LF or CRLF), converted to UTF-8. */
    char **raw = NULL;
    int nraw = 0, craw = 0;
    char *p = data, *end = data + len;
    if (len >= 3 && !memcmp(p, "\xEF\xBB\xBF", 3))
        p += 3;
    while (p < end) {
        char *nl = memchr(p, '\n', end - p);
        if (nl)
            *nl = 0;
        size_t n = strlen(p);
        if (n && p[n - 1] == '\r')
            p[n - 1] = 0;
        PUSH(raw, nraw, craw, ToUtf8(env, thiz, convertId, p, song->opt.encoding));
        p = nl ? nl + 1 : end;
    }
    free(data);

    if (c2t)
        ParseC2t(env, thiz, widthId, song, raw, nraw);
    else
        ParseTxt(env, thiz, widthId, song, raw, nraw);
    for (int i = 0; i < nraw; i++)
        free(raw[i]);
    free(raw);

    Midi m;
    int rc = ParseMidi(midiPath, song->opt.channel, &m);
    if (rc == KL_OK) {
        rc = TimeSong(song, &m);
        song->vocalDelay = m.vocalDelay;
    }
    FreeMidi(&m);
    return song->nlines ? rc : KL_BAD_LYRICS;
}

void FreeSong(Song *song)
{
    for (int i = 0; i < song->nlines; i++) {
        free(song->lines[i].text);
        free(song->lines[i].parts);
    }
    for (int i = 0; i < song->ninfo; i++)
        free(song->info[i]);
    free(song->lines);
    free(song->notes);
    free(song->info);
    memset(song, 0, sizeof(*song));
}

/* Wipe width in pixels at time, as LyricsObject.GetWipeWidth: -1 before the line starts. */
int LineWipe(const Line *line, int time)
{
    if (time < line->start || !line->nparts)
        return -1;
    if (time >= line->end)
        return line->width;
    int width = 0;
    for (int i = 0; i < line->nparts; i++) {
        const Part *part = &line->parts[i];
        if (time >= part->end) {
            width += part->width;
        } else if (time >= part->start) {
            width += (int) ((double) part->width * (time - part->start) / (part->end - part->start) + 0.5);
            break;
        }
    }
    return width > line->width ? line->width : width;
}
