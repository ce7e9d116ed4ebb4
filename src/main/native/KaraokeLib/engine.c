/*
 * JNI entry points of net.ixnenex.song.SongPlayer and the karaoke clock thread.
 *
 * One process-wide engine: MakeCallbackTable binds it to the newest SongPlayer. At KaraokePlay
 * the parsed song is turned into a time-ordered list of actions (count-in ticks, line ready,
 * start and end, interludes, completion); the thread fires them against a monotonic clock and
 * sends the wipe width of the line being sung about every 10 ms. The lock guards the clock
 * state only and is never held while calling into Java.
 */
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <time.h>
#include "karaoke.h"

#define FN(name) Java_net_ixnenex_song_SongPlayer_##name
#define INTERLUDE_DELAY_MS 50
#define COMPLETE_DELAY_MS 500
#define TICK_MS 10

enum { ACT_INTERLUDE, ACT_READY, ACT_COUNT, ACT_START, ACT_END, ACT_COMPLETE };

typedef struct {
    int time, kind, a, b;   /* READY: b = 1 after a lead-in (first line, after an interlude) */
    int seq;                /* insertion order, which breaks ties */
} Action;

static JavaVM *gVm;
static jobject gTarget;     /* global ref of the bound SongPlayer */
static jmethodID gReady, gStart, gFill, gEnd, gInterlude, gCount, gComplete;
static Song gSong;

static pthread_mutex_t gLock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t gThread;
static int gThreadStarted, gPlaying, gPaused, gStop, gPausedMs, gCurLine = -1;
static long long gBaseNs;   /* monotonic time of engine time 0 */
static Action *gActs;
static int gNActs, gNext;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    gVm = vm;
    return JNI_VERSION_1_6;
}

static long long NowNs(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

/* Engine time in ms; call with the lock held. */
static int EngineMs(void)
{
    return gPaused ? gPausedMs : (int) ((NowNs() - gBaseNs) / 1000000);
}

static void SetEngineMs(int ms)
{
    gBaseNs = NowNs() - ms * 1000000LL;
    gPausedMs = ms;
}

/* Stops and joins the engine thread; no callbacks follow. */
static void StopEngine(void)
{
    pthread_mutex_lock(&gLock);
    int started = gThreadStarted;
    pthread_t thread = gThread;
    gStop = 1;
    gThreadStarted = 0;
    pthread_mutex_unlock(&gLock);
    if (started) {
        if (pthread_equal(thread, pthread_self()))
            pthread_detach(thread);
        else
            pthread_join(thread, NULL);
    }
    pthread_mutex_lock(&gLock);
    gPlaying = gPaused = 0;
    pthread_mutex_unlock(&gLock);
}

static void AddAction(int *cap, int time, int kind, int a, int b)
{
    Action act = { time, kind, a, b, gNActs };
    PUSH(gActs, gNActs, *cap, act);
}

static int CompareAction(const void *x, const void *y)
{
    const Action *a = x, *b = y;
    return a->time != b->time ? (a->time > b->time) - (a->time < b->time) : a->seq - b->seq;
}

/* Turns the song into actions; lines are taken in order, so equal times keep that order. */
static void BuildActions(void)
{
    const Options *opt = &gSong.opt;
    int cap = 0, prevEnd = -1, lastEnd = 0;
    free(gActs);
    gActs = NULL;
    gNActs = gNext = 0;
    for (int i = 0; i < gSong.nlines; i++) {
        const Line *line = &gSong.lines[i];
        if (!line->nparts)
            continue;
        int gapStart = prevEnd < 0 ? 0 : prevEnd, gap = line->start - gapStart;
        int leadIn = prevEnd < 0 || gap >= opt->interludeMs;
        if (leadIn) {
            if (gap >= opt->interludeMs)
                AddAction(&cap, gapStart + INTERLUDE_DELAY_MS, ACT_INTERLUDE, opt->count, 0);
            int tick = opt->count > 0 ? gap / opt->count : 0;
            if (tick > opt->countMs)
                tick = opt->countMs;
            if (tick > 0) {
                AddAction(&cap, line->start - opt->count * tick, ACT_READY, i, 1);
                for (int c = opt->count; c >= 1; c--)
                    AddAction(&cap, line->start - c * tick, ACT_COUNT, c, tick);
            } else {
                AddAction(&cap, gapStart, ACT_READY, i, 1);
            }
            AddAction(&cap, line->start, ACT_COUNT, 0, 0);
        } else {
            AddAction(&cap, line->start, ACT_READY, i, 0);
        }
        AddAction(&cap, line->start, ACT_START, i, 0);
        AddAction(&cap, line->end, ACT_END, i, 0);
        prevEnd = lastEnd = line->end;
    }
    AddAction(&cap, prevEnd < 0 ? 0 : lastEnd + COMPLETE_DELAY_MS, ACT_COMPLETE, 0, 0);
    qsort(gActs, gNActs, sizeof(Action), CompareAction);
}

static void Call(JNIEnv *env, const Action *act)
{
    switch (act->kind) {
    case ACT_INTERLUDE: (*env)->CallBooleanMethod(env, gTarget, gInterlude, act->a); break;
    case ACT_READY: (*env)->CallVoidMethod(env, gTarget, gReady, act->a); break;
    case ACT_COUNT: (*env)->CallVoidMethod(env, gTarget, gCount, act->a, act->b); break;
    case ACT_START: (*env)->CallVoidMethod(env, gTarget, gStart, act->a); break;
    case ACT_END: (*env)->CallVoidMethod(env, gTarget, gEnd, act->a); break;
    case ACT_COMPLETE: (*env)->CallIntMethod(env, gTarget, gComplete); break;
    }
    if ((*env)->ExceptionCheck(env)) {     /* a throwing callback must not stop the clock */
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void *EngineMain(void *arg)
{
    JNIEnv *env = NULL;
    int fillLine = -1, lastWidth = -1;
    struct timespec tick = { 0, TICK_MS * 1000000L };
    (*gVm)->AttachCurrentThread(gVm, (void **) &env, NULL);
    pthread_mutex_lock(&gLock);
    /* A thread detached by a StopKaraoke from its own callback must not run on after a new Play. */
    while (!gStop && pthread_equal(gThread, pthread_self())) {
        int now = EngineMs(), paused = gPaused;
        if (!paused && gNext < gNActs && gActs[gNext].time <= now) {
            Action act = gActs[gNext++];
            if (act.kind == ACT_READY)
                gCurLine = act.a;
            pthread_mutex_unlock(&gLock);
            if (act.kind == ACT_START)
                fillLine = act.a, lastWidth = -1;
            else if (act.kind == ACT_END)
                fillLine = -1;
            Call(env, &act);
            pthread_mutex_lock(&gLock);
            if (act.kind == ACT_COMPLETE)
                break;
            continue;
        }
        pthread_mutex_unlock(&gLock);
        if (fillLine >= 0 && !paused) {
            int width = LineWipe(&gSong.lines[fillLine], now);
            if (width >= 0 && width != lastWidth) {
                lastWidth = width;
                (*env)->CallVoidMethod(env, gTarget, gFill, fillLine, width);
                if ((*env)->ExceptionCheck(env))
                    (*env)->ExceptionClear(env);
            }
        }
        nanosleep(&tick, NULL);
        pthread_mutex_lock(&gLock);
    }
    if (pthread_equal(gThread, pthread_self()))
        gPlaying = 0;
    pthread_mutex_unlock(&gLock);
    (*gVm)->DetachCurrentThread(gVm);
    return NULL;
}

/* ---- setup and parsing ---- */

JNIEXPORT jboolean JNICALL FN(InitOptions)(JNIEnv *env, jobject thiz, jstring path)
{
    if (!path)
        return JNI_FALSE;
    const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = LoadOptions(dir);
    (*env)->ReleaseStringUTFChars(env, path, dir);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(MakeCallbackTable)(JNIEnv *env, jobject thiz)
{
    StopEngine();
    FreeSong(&gSong);
    if (!gVm)
        (*env)->GetJavaVM(env, &gVm);
    if (gTarget)
        (*env)->DeleteGlobalRef(env, gTarget);
    gTarget = (*env)->NewGlobalRef(env, thiz);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    gReady = (*env)->GetMethodID(env, cls, "lyricsLineReady", "(I)V");
    gStart = (*env)->GetMethodID(env, cls, "lyricsLineStart", "(I)V");
    gFill = (*env)->GetMethodID(env, cls, "lyricsLineFill", "(II)V");
    gEnd = (*env)->GetMethodID(env, cls, "lyricsLineEnd", "(I)V");
    gInterlude = (*env)->GetMethodID(env, cls, "interludeStart", "(I)Z");
    gCount = (*env)->GetMethodID(env, cls, "lyricsStartCount", "(II)V");
    gComplete = (*env)->GetMethodID(env, cls, "lyricsComplete", "()I");
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    pthread_mutex_lock(&gLock);
    gCurLine = -1;
    pthread_mutex_unlock(&gLock);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(MakeParse)(JNIEnv *env, jobject thiz, jstring midi, jstring lyrics)
{
    if (!lyrics)
        return KL_BAD_ARGS;
    StopEngine();
    FreeSong(&gSong);
    const char *midiPath = midi ? (*env)->GetStringUTFChars(env, midi, NULL) : NULL;
    const char *lyricsPath = (*env)->GetStringUTFChars(env, lyrics, NULL);
    int rc = ParseSong(env, thiz, midiPath, lyricsPath, &gSong);
    if (midiPath)
        (*env)->ReleaseStringUTFChars(env, midi, midiPath);
    (*env)->ReleaseStringUTFChars(env, lyrics, lyricsPath);
    return rc;
}

/* ---- queries ---- */

static const Line *GetLine(int i)
{
    return i >= 0 && i < gSong.nlines ? &gSong.lines[i] : NULL;
}

static jbyteArray ToBytes(JNIEnv *env, const char *s)
{
    int n = s ? strlen(s) : 0;
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (n)
        (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) s);
    return a;
}

JNIEXPORT jint JNICALL FN(GetLyricsTotalLine)(JNIEnv *env, jobject thiz)
{
    return gSong.nlines;
}

JNIEXPORT jbyteArray JNICALL FN(GetLyrics)(JNIEnv *env, jobject thiz, jint i)
{
    const Line *line = GetLine(i);
    return ToBytes(env, line ? line->text : NULL);
}

JNIEXPORT jint JNICALL FN(GetLyricsGender)(JNIEnv *env, jobject thiz, jint i)
{
    const Line *line = GetLine(i);
    return line ? line->gender : -1;
}

JNIEXPORT jboolean JNICALL FN(IsLyricsEventLine)(JNIEnv *env, jobject thiz, jint i)
{
    const Line *line = GetLine(i);
    return line && line->nparts ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(GetVocalFileDelayTime)(JNIEnv *env, jobject thiz)
{
    return gSong.vocalDelay;
}

JNIEXPORT jint JNICALL FN(GetVocalFileDelayTimeWithPath)(JNIEnv *env, jobject thiz, jstring midi)
{
    if (!midi)
        return 0;
    const char *path = (*env)->GetStringUTFChars(env, midi, NULL);
    int delay = ReadVocalDelay(path);
    (*env)->ReleaseStringUTFChars(env, midi, path);
    return delay;
}

JNIEXPORT jobject JNICALL FN(GetLyricsNoteInfos)(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->FindClass(env, "net/ixnenex/song/SongLyricData");
    if (!cls)
        return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jmethodID add = (*env)->GetMethodID(env, cls, "addData", "(JJBZS)V");
    if (!ctor || !add)
        return NULL;
    jobject data = (*env)->NewObject(env, cls, ctor);
    for (int i = 0; data && i < gSong.nnotes; i++) {
        const Note *n = &gSong.notes[i];
        (*env)->CallVoidMethod(env, data, add, (jlong) n->start, (jlong) n->duration, (jbyte) n->key,
                n->lineEnd ? JNI_TRUE : JNI_FALSE, (jshort) n->tempo);
    }
    return data;
}

/* Value of a header tag such as "TITLE"; null with errorCode[0] = -1 when absent. */
JNIEXPORT jbyteArray JNICALL FN(GetSongInfo)(JNIEnv *env, jobject thiz, jstring key, jintArray err)
{
    char open[64] = "", close[64];
    if (key) {
        const char *k = (*env)->GetStringUTFChars(env, key, NULL);
        snprintf(open, sizeof(open), "<%s>", k);
        snprintf(close, sizeof(close), "</%s>", k);
        (*env)->ReleaseStringUTFChars(env, key, k);
    }
    const char *found = NULL;
    for (int i = 0; key && i < gSong.ninfo && !found; i++)
        found = strstr(gSong.info[i], open);
    jint code = found ? 0 : -1;
    if (err && (*env)->GetArrayLength(env, err) > 0)
        (*env)->SetIntArrayRegion(env, err, 0, 1, &code);
    if (!found)
        return NULL;
    found += strlen(open);
    while (*found == ' ')
        found++;
    const char *end = strstr(found, close);
    int n = end ? (int) (end - found) : (int) strlen(found);
    while (n > 0 && found[n - 1] == ' ')
        n--;
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) found);
    return a;
}

/* Wipe width of the line being sung at time ms; -1 before the first line. */
JNIEXPORT jint JNICALL FN(GetWipeWidth)(JNIEnv *env, jobject thiz, jint time)
{
    int width = -1;
    for (int i = 0; i < gSong.nlines; i++)
        if (gSong.lines[i].nparts && gSong.lines[i].start <= time)
            width = LineWipe(&gSong.lines[i], time);
    return width;
}

/* ---- the clock ---- */

JNIEXPORT jint JNICALL FN(KaraokePlay)(JNIEnv *env, jobject thiz)
{
    if (!gTarget || !gVm)
        return KL_BAD_ARGS;
    StopEngine();
    BuildActions();
    pthread_mutex_lock(&gLock);
    gStop = gPaused = 0;
    gCurLine = -1;
    SetEngineMs(0);
    gPlaying = gThreadStarted = pthread_create(&gThread, NULL, EngineMain, NULL) == 0;
    pthread_mutex_unlock(&gLock);
    return gPlaying ? KL_OK : KL_BAD_ARGS;
}

JNIEXPORT void JNICALL FN(PauseKaraoke)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&gLock);
    if (gPlaying && !gPaused) {
        gPausedMs = EngineMs();
        gPaused = 1;
    }
    pthread_mutex_unlock(&gLock);
}

JNIEXPORT void JNICALL FN(ResumeKaraoke)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&gLock);
    if (gPaused) {
        SetEngineMs(gPausedMs);
        gPaused = 0;
    }
    pthread_mutex_unlock(&gLock);
}

JNIEXPORT void JNICALL FN(StopKaraoke)(JNIEnv *env, jobject thiz)
{
    StopEngine();
}

JNIEXPORT jboolean JNICALL FN(IsKaraokePlaying)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&gLock);
    int playing = gPlaying;
    pthread_mutex_unlock(&gLock);
    return playing ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(GetCurrentPlayingTime)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&gLock);
    int now = gPlaying ? EngineMs() : 0;
    pthread_mutex_unlock(&gLock);
    return now;
}

JNIEXPORT jint JNICALL FN(GetCurrLyricLine)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&gLock);
    int line = gCurLine;
    pthread_mutex_unlock(&gLock);
    return line;
}

/*
 * Before the first line or in an interlude (only interlude actions pending before the next
 * lead-in ready), moves the clock to that ready time.
 */
JNIEXPORT jboolean JNICALL FN(SetSkipBridge)(JNIEnv *env, jobject thiz)
{
    int skipped = 0;
    pthread_mutex_lock(&gLock);
    for (int i = gNext; gPlaying && i < gNActs; i++) {
        const Action *act = &gActs[i];
        if (act->kind == ACT_INTERLUDE)
            continue;
        if (act->kind == ACT_READY && act->b && act->time > EngineMs()) {
            SetEngineMs(act->time);
            skipped = 1;
        }
        break;
    }
    pthread_mutex_unlock(&gLock);
    return skipped ? JNI_TRUE : JNI_FALSE;
}

/* ---- native MIDI player: none; the app plays MIDI through MediaPlayer/AudioPlayer ---- */

JNIEXPORT jboolean JNICALL FN(InitMidiPlayer)(JNIEnv *env, jobject thiz, jstring path) { return JNI_FALSE; }
JNIEXPORT jint JNICALL FN(PrepareMidiPlayer)(JNIEnv *env, jobject thiz, jstring path) { return -1; }
JNIEXPORT jint JNICALL FN(PrepareMidiPlayerWithParsingData)(JNIEnv *env, jobject thiz) { return -1; }
JNIEXPORT jboolean JNICALL FN(SeekToMidiPlayer)(JNIEnv *env, jobject thiz, jlong ms) { return JNI_FALSE; }
JNIEXPORT jint JNICALL FN(StartMidiPlayer)(JNIEnv *env, jobject thiz) { return -1; }
JNIEXPORT void JNICALL FN(PauseMidiPlayer)(JNIEnv *env, jobject thiz) { }
JNIEXPORT void JNICALL FN(StopMidiPlayer)(JNIEnv *env, jobject thiz) { }
JNIEXPORT jboolean JNICALL FN(IsMidiPlayerPlaying)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
JNIEXPORT jint JNICALL FN(GetMidiPlayerDuration)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jboolean JNICALL FN(IsMidiPlayerSetToPlay)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(IsMidiPlayerRecording)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(SetMidiPlayerVolume)(JNIEnv *env, jobject thiz, jint level) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(SetMidiPlayerTuneSemitone)(JNIEnv *env, jobject thiz, jint tune) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(SetMidiPlayerGain)(JNIEnv *env, jobject thiz, jfloat gain) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(SetMidiPlayerChorus)(JNIEnv *env, jobject thiz, jboolean on, jint preset,
        jfloat depth, jfloat level, jfloat feedback) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(SetMidiPlayerReverb)(JNIEnv *env, jobject thiz, jboolean on, jfloat room,
        jfloat damping, jfloat width, jfloat level) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(SetMidiPlayerRecordFilePath)(JNIEnv *env, jobject thiz, jstring path) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL FN(GetMidiPlayerRecordFilePath)(JNIEnv *env, jobject thiz) { return NULL; }
JNIEXPORT jboolean JNICALL FN(SetMidiPlayerRecordingStatus)(JNIEnv *env, jobject thiz, jboolean on) { return JNI_FALSE; }
