/*
 * echo_audio: native side of net.nordalor.karaoke.util.EchoAudio, one engine per process.
 * The voice goes microphone -> amplification -> echo -> volume -> speaker and voice file, and its
 * pitch is scored against the song's notes (SongLyricData) on a clock that starts with
 * startJudgeScore and counts the voice samples consumed since, so it follows the song.
 * Voice file: raw 16-bit little-endian PCM at the engine rate (createSLEngine's, else 44100 Hz),
 * mono for recChannelType 1 (the default) or the voice on both channels for 2.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) JNICALL Java_net_nordalor_karaoke_util_EchoAudio_##name
#define MAX_RATE 96000
#define BLOCK_MS 10
#define HISTORY 4096                        /* voice kept for pitch detection, samples */
#define ERROR_MIC_FILE 1                    /* notifyNativeError code: karaoke.mic.pcm unreadable */

enum { MISS, GOOD, NICE, GREAT, PERFECT };

typedef struct { long start, end; int note, blocks, hits; } Note;

static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;        /* guards all state below */
static pthread_mutex_t sDeviceLock = PTHREAD_MUTEX_INITIALIZER;  /* serialises thread start/stop */
static JavaVM *sVm;
static jobject sEcho;                       /* the EchoAudio instance that called last */
static jmethodID sNotifyNoteScore, sNotifyError;

static int sRate = 44100, sRecChannels = 1, sEngineSet, sPlayerSet, sRecorderSet;
static int sPlaying, sEchoOn = 1, sPlayVoice, sPauseMode, sEchoDelayMs, sVolumeMb;
static float sEchoDecay, sAmplification = 1.0f;
static float sEchoLine[MAX_RATE];
static int sEchoPos;
static char *sRecordPath;
static FILE *sRecordFile;
static int sRecordPathNew;                  /* the record path changed since the voice file was opened */

static Note *sNotes;
static int sNoteCount, sNoteIndex, sJudging;
static long sJudgeFrames, sInsideFrames, sVoicedFrames, sNoteScore;
static short sHistory[HISTORY];

static pthread_t sThread;
static int sThreadRunning, sThreadStop;
static FILE *sMic;

jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
    sVm = vm;
    return JNI_VERSION_1_6;
}

/* Remembers the calling instance for callbacks from the device thread, whose FindClass cannot see
 * the app's class loader. Call with sLock held. */
static void Bind(JNIEnv *env, jobject thiz)
{
    if (sEcho != NULL && (*env)->IsSameObject(env, sEcho, thiz))
        return;
    if (sEcho != NULL)
        (*env)->DeleteGlobalRef(env, sEcho);
    sEcho = (*env)->NewGlobalRef(env, thiz);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    sNotifyNoteScore = (*env)->GetMethodID(env, cls, "notifyNativeNoteScore", "(II)V");
    sNotifyError = (*env)->GetMethodID(env, cls, "notifyNativeError", "(I)V");
    (*env)->DeleteLocalRef(env, cls);
}

static short Clip(float v)
{
    return (short)(v > 32767.0f ? 32767 : (v < -32768.0f ? -32768 : v));
}

/* ---- Scoring ---------------------------------------------------------------------------------- */

static void ResetScore(void)
{
    for (int i = 0; i < sNoteCount; i++)
        sNotes[i].blocks = sNotes[i].hits = 0;
    sNoteIndex = 0;
    sJudgeFrames = sInsideFrames = sVoicedFrames = sNoteScore = 0;
    memset(sHistory, 0, sizeof(sHistory));
}

/* Voice pitch in Hz over the last 20 ms (YIN difference function), or 0 for silence or noise. */
static float DetectPitch(void)
{
    static float d[MAX_RATE / 70 + 2];
    int window = sRate / 50, minLag = sRate / 1000, maxLag = sRate / 70, best = 0;
    const short *x = sHistory + HISTORY - window - maxLag;
    double energy = 0, sum = 0;
    for (int j = 0; j < window; j++)
        energy += (double)x[j] * x[j];
    if (energy / window < 300.0 * 300.0)
        return 0;
    for (int lag = 1; lag <= maxLag; lag++)
    {
        double diff = 0;
        for (int j = 0; j < window; j++)
            diff += (double)(x[j] - x[j + lag]) * (x[j] - x[j + lag]);
        sum += diff;
        d[lag] = sum > 0 ? (float)(diff * lag / sum) : 1.0f;
    }
    for (int lag = minLag; lag <= maxLag && best == 0; lag++)
        if (d[lag] < 0.15f)
        {
            while (lag < maxLag && d[lag + 1] < d[lag])
                lag++;
            best = lag;
        }
    if (best == 0)
        return 0;
    float shift = 0, a = d[best - 1], b = d[best], c = best < maxLag ? d[best + 1] : b;
    if (a - 2 * b + c > 0)
        shift = (a - c) / (2 * (a - 2 * b + c));
    return sRate / (best + shift);
}

/* Within a semitone of the note, in any octave. */
static int InTune(float hz, int note)
{
    float d = fabsf(fmodf(69.0f + 12.0f * log2f(hz / 440.0f) - note, 12.0f));
    return (d > 6.0f ? 12.0f - d : d) <= 1.0f;
}

/* Share of a note's voice blocks in tune: 80% PERFECT, 60% GREAT, 40% NICE, 20% GOOD. */
static int Grade(const Note *n)
{
    int percent = n->blocks > 0 ? n->hits * 100 / n->blocks : 0;
    return percent >= 80 ? PERFECT : percent >= 60 ? GREAT : percent >= 40 ? NICE : percent >= 20 ? GOOD : MISS;
}

/* Judges one block of voice; finished notes go to results as (index, grade) pairs. */
static int Judge(const short *voice, int frames, int *results, int max)
{
    int done = 0;
    memmove(sHistory, sHistory + frames, (HISTORY - frames) * sizeof(short));
    memcpy(sHistory + HISTORY - frames, voice, frames * sizeof(short));
    float hz = DetectPitch();
    long now = sJudgeFrames * 1000 / sRate;
    sJudgeFrames += frames;
    for (; sNoteIndex < sNoteCount && now >= sNotes[sNoteIndex].end && done < max; sNoteIndex++, done++)
    {
        int grade = Grade(&sNotes[sNoteIndex]);
        sNoteScore += grade * 25;
        results[2 * done] = sNoteIndex;
        results[2 * done + 1] = grade;
    }
    Note *n = sNoteIndex < sNoteCount && now >= sNotes[sNoteIndex].start ? &sNotes[sNoteIndex] : NULL;
    if (n == NULL && sNoteCount > 0)
        return done;
    sInsideFrames += frames;
    if (hz > 0)
        sVoicedFrames += frames;
    if (n != NULL)
    {
        n->blocks++;
        n->hits += hz > 0 && InTune(hz, n->note);
    }
    return done;
}

/* ---- Device: stand-in for the OpenSL ES microphone and speaker ---------------------------------
 * There is no OpenSL ES here. The microphone is the raw 16-bit little-endian mono PCM file at the
 * engine rate named by the Java system property karaoke.mic.pcm (silence when unset or used up),
 * read in real time by a thread, one 10 ms block at a time, while playing, judging or recording.
 * The speaker drops what it gets. */

static FILE *OpenMic(JNIEnv *env)
{
    FILE *mic = NULL;
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "karaoke.mic.pcm");
    jstring path = (jstring)(*env)->CallStaticObjectMethod(env, system, get, key);
    if (path != NULL)
    {
        const char *file = (*env)->GetStringUTFChars(env, path, NULL);
        mic = fopen(file, "rb");
        (*env)->ReleaseStringUTFChars(env, path, file);
        (*env)->DeleteLocalRef(env, path);
        if (mic == NULL && sEcho != NULL)
            (*env)->CallVoidMethod(env, sEcho, sNotifyError, ERROR_MIC_FILE);
    }
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, system);
    return mic;
}

static void SetMic(FILE *mic)
{
    pthread_mutex_lock(&sLock);
    if (sMic != NULL)
        fclose(sMic);
    sMic = mic;
    pthread_mutex_unlock(&sLock);
}

/* Amplification, echo (feedback delay line) and volume (millibels), then speaker and voice file. */
static void PlayAndRecord(short *voice, int frames)
{
    short out[2 * MAX_RATE * BLOCK_MS / 1000];
    int echoLength = sEchoOn ? sEchoDelayMs * sRate / 1000 : 0;
    float gain = powf(10.0f, sVolumeMb / 2000.0f);
    for (int i = 0; i < frames; i++)
    {
        float v = voice[i];
        if (echoLength > 0)
        {
            sEchoPos %= echoLength;
            v += sEchoDecay * sEchoLine[sEchoPos];
            sEchoLine[sEchoPos++] = v;
        }
        out[i * sRecChannels] = out[i * sRecChannels + sRecChannels - 1] = Clip(v * gain);
    }
    if (sRecordFile != NULL)
        fwrite(out, sizeof(short) * sRecChannels, frames, sRecordFile);
}

static void *DeviceLoop(void *unused)
{
    JNIEnv *env;
    struct timespec next;
    int results[64];
    short voice[MAX_RATE * BLOCK_MS / 1000];
    (*sVm)->AttachCurrentThreadAsDaemon(sVm, (void **)&env, NULL);
    clock_gettime(CLOCK_MONOTONIC, &next);
    for (;;)
    {
        int count = 0;
        jobject echo = NULL;
        pthread_mutex_lock(&sLock);
        if (sThreadStop)
        {
            pthread_mutex_unlock(&sLock);
            break;
        }
        int frames = sRate * BLOCK_MS / 1000;
        if (sPauseMode == 0)
        {
            int got = sMic != NULL ? (int)fread(voice, sizeof(short), frames, sMic) : 0;
            memset(voice + got, 0, (frames - got) * sizeof(short));
            for (int i = 0; i < frames; i++)
                voice[i] = Clip(voice[i] * sAmplification);
            if (sJudging)
                count = Judge(voice, frames, results, 32);
            PlayAndRecord(voice, frames);
        }
        if (count > 0 && sEcho != NULL)
            echo = (*env)->NewLocalRef(env, sEcho);
        pthread_mutex_unlock(&sLock);
        for (int i = 0; echo != NULL && i < count; i++)
            (*env)->CallVoidMethod(env, echo, sNotifyNoteScore, results[2 * i], results[2 * i + 1]);
        if (echo != NULL)
        {
            (*env)->ExceptionClear(env);
            (*env)->DeleteLocalRef(env, echo);
        }
        next.tv_nsec += BLOCK_MS * 1000000L;
        if (next.tv_nsec >= 1000000000L)
        {
            next.tv_sec++;
            next.tv_nsec -= 1000000000L;
        }
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
    }
    (*sVm)->DetachCurrentThread(sVm);
    return NULL;
}

/* Runs the device thread exactly while something needs the voice. Call without sLock held. */
static void UpdateDevice(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&sDeviceLock);
    pthread_mutex_lock(&sLock);
    Bind(env, thiz);
    int active = sPlaying || sJudging || sRecordFile != NULL;
    int start = active && !sThreadRunning, stop = !active && sThreadRunning;
    sThreadRunning = active;
    sThreadStop = stop;
    pthread_mutex_unlock(&sLock);
    if (start)
    {
        SetMic(OpenMic(env));
        pthread_create(&sThread, NULL, DeviceLoop, NULL);
    }
    if (stop)
    {
        pthread_join(sThread, NULL);
        SetMic(NULL);
    }
    pthread_mutex_unlock(&sDeviceLock);
}

/* ---- OpenSL ES engine, player and recorder: switches of the stand-in device above ------------- */

JNIEXPORT jboolean FN(createSLEngine)(JNIEnv *env, jobject thiz, jint rate, jint framesPerBuf, jint recChannelType)
{
    pthread_mutex_lock(&sLock);
    sRate = rate >= 8000 && rate <= MAX_RATE ? rate : 44100;
    sRecChannels = recChannelType == 2 ? 2 : 1;
    sEngineSet = 1;
    pthread_mutex_unlock(&sLock);
    return JNI_TRUE;
}

JNIEXPORT void FN(deleteSLEngine)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&sLock);
    sEngineSet = sPlayerSet = sRecorderSet = sPlaying = sPauseMode = sEchoDelayMs = 0; /* a new engine starts unpaused, without echo */
    pthread_mutex_unlock(&sLock);
    UpdateDevice(env, thiz);
}

JNIEXPORT jboolean FN(isSLEngineSet)(JNIEnv *env, jobject thiz)
{
    return sEngineSet;
}

JNIEXPORT jboolean FN(createSLBufferQueueAudioPlayer)(JNIEnv *env, jobject thiz)
{
    return sPlayerSet = sEngineSet;
}

JNIEXPORT void FN(deleteSLBufferQueueAudioPlayer)(JNIEnv *env, jobject thiz)
{
    sPlayerSet = 0;
}

JNIEXPORT jboolean FN(createAudioRecorder)(JNIEnv *env, jobject thiz)
{
    return sRecorderSet = sEngineSet;
}

JNIEXPORT void FN(deleteAudioRecorder)(JNIEnv *env, jobject thiz)
{
    sRecorderSet = 0;
}

JNIEXPORT void FN(startPlay)(JNIEnv *env, jobject thiz, jboolean isEcho)
{
    pthread_mutex_lock(&sLock);
    sPlaying = sPlayerSet && sRecorderSet;
    sEchoOn = isEcho;
    memset(sEchoLine, 0, sizeof(sEchoLine));
    pthread_mutex_unlock(&sLock);
    UpdateDevice(env, thiz);
}

JNIEXPORT void FN(stopPlay)(JNIEnv *env, jobject thiz)
{
    sPlaying = 0;
    UpdateDevice(env, thiz);
}

JNIEXPORT jboolean FN(setEcho)(JNIEnv *env, jobject thiz, jint delayInMs, jfloat decay)
{
    pthread_mutex_lock(&sLock);
    sEchoDelayMs = delayInMs < 0 ? 0 : (delayInMs > 1000 ? 1000 : delayInMs);
    sEchoDecay = decay < 0 ? 0 : (decay > 0.95f ? 0.95f : decay);
    pthread_mutex_unlock(&sLock);
    return JNI_TRUE;
}

JNIEXPORT void FN(setPlayVoice)(JNIEnv *env, jobject thiz, jboolean playEnable)
{
    sPlayVoice = playEnable;
}

JNIEXPORT jboolean FN(isPlayVoice)(JNIEnv *env, jobject thiz)
{
    return sPlayVoice;
}

/* Millibels, -600 .. 0. */
JNIEXPORT void FN(setVolume)(JNIEnv *env, jobject thiz, jint dB)
{
    sVolumeMb = dB > 0 ? 0 : dB;
}

/* 0 runs the engine; any other mode (12 for a paused song, 1 for a paused battle) freezes voice
 * input, recording and the judging clock. */
JNIEXPORT jboolean FN(pauseEngineFeature)(JNIEnv *env, jobject thiz, jint engineFeature)
{
    sPauseMode = engineFeature;
    return JNI_TRUE;
}

JNIEXPORT jint FN(getEnginePauseMode)(JNIEnv *env, jobject thiz)
{
    return sPauseMode;
}

JNIEXPORT void FN(setRecordSoundAmplificationValue)(JNIEnv *env, jobject thiz, jfloat value)
{
    sAmplification = value;
}

/* ---- Recording -------------------------------------------------------------------------------- */

JNIEXPORT void FN(setRecordFilePath)(JNIEnv *env, jobject thiz, jstring recordFilePath)
{
    const char *path = recordFilePath != NULL ? (*env)->GetStringUTFChars(env, recordFilePath, NULL) : NULL;
    pthread_mutex_lock(&sLock);
    sRecordPathNew |= path == NULL || sRecordPath == NULL || strcmp(path, sRecordPath) != 0;
    free(sRecordPath);
    sRecordPath = path != NULL ? strdup(path) : NULL;
    pthread_mutex_unlock(&sLock);
    if (path != NULL)
        (*env)->ReleaseStringUTFChars(env, recordFilePath, path);
}

JNIEXPORT jstring FN(getRecordFilePath)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&sLock);
    jstring path = sRecordPath != NULL ? (*env)->NewStringUTF(env, sRecordPath) : NULL;
    pthread_mutex_unlock(&sLock);
    return path;
}

/* true starts a new voice file at the record path (false if it cannot be created), closing the open one
 * if the path has changed since it was opened; false closes it. */
JNIEXPORT jboolean FN(setRecordVoice)(JNIEnv *env, jobject thiz, jboolean recEnable)
{
    pthread_mutex_lock(&sLock);
    if (sRecordFile != NULL && (!recEnable || sRecordPathNew))
    {
        fclose(sRecordFile);
        sRecordFile = NULL;
    }
    if (recEnable && sRecordFile == NULL && sRecordPath != NULL)
    {
        sRecordFile = fopen(sRecordPath, "wb");
        sRecordPathNew = 0;
    }
    jboolean ok = (sRecordFile != NULL) == (recEnable != JNI_FALSE);
    pthread_mutex_unlock(&sLock);
    UpdateDevice(env, thiz);
    return ok;
}

JNIEXPORT jboolean FN(isRecordVoice)(JNIEnv *env, jobject thiz)
{
    return sRecordFile != NULL;
}

/* ---- Score ------------------------------------------------------------------------------------ */

/* Takes the song's notes; null or an empty list scores by the share of time the voice is heard. */
JNIEXPORT jboolean FN(initKaraokeScoreJudgeInfos)(JNIEnv *env, jobject thiz, jobject songLyricData)
{
    Note *notes = NULL;
    int count = 0;
    if (songLyricData != NULL)
    {
        jclass cls = (*env)->GetObjectClass(env, songLyricData);
        jmethodID getCount = (*env)->GetMethodID(env, cls, "getCount", "()I");
        jmethodID getStart = (*env)->GetMethodID(env, cls, "getMsNoteStart", "(I)J");
        jmethodID getDuration = (*env)->GetMethodID(env, cls, "getDuration", "(I)J");
        jmethodID getNote = (*env)->GetMethodID(env, cls, "getNote", "(I)B");
        count = (*env)->CallIntMethod(env, songLyricData, getCount);
        notes = calloc(count > 0 ? count : 1, sizeof(Note));
        for (int i = 0; i < count; i++)
        {
            notes[i].start = (*env)->CallLongMethod(env, songLyricData, getStart, i);
            notes[i].end = notes[i].start + (*env)->CallLongMethod(env, songLyricData, getDuration, i);
            notes[i].note = (*env)->CallByteMethod(env, songLyricData, getNote, i);
        }
        (*env)->DeleteLocalRef(env, cls);
    }
    pthread_mutex_lock(&sLock);
    free(sNotes);
    sNotes = notes;
    sNoteCount = count;
    ResetScore();
    pthread_mutex_unlock(&sLock);
    return count > 0;
}

/* Starts the song clock at 0 with the microphone file from its beginning. */
JNIEXPORT jboolean FN(startJudgeScore)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&sLock);
    int running = sThreadRunning;
    ResetScore();
    sJudging = 1;
    pthread_mutex_unlock(&sLock);
    if (running)
        SetMic(OpenMic(env));
    UpdateDevice(env, thiz);
    return JNI_TRUE;
}

JNIEXPORT void FN(stopJudgeScore)(JNIEnv *env, jobject thiz)
{
    sJudging = 0;
    UpdateDevice(env, thiz);
}

JNIEXPORT jboolean FN(isKaraokeScoringByVoiceRecogRate)(JNIEnv *env, jobject thiz)
{
    return sNoteCount == 0;
}

/* Notes: 25 points per grade step, 100 for a PERFECT. By voice: ms heard of ms judged. */
static long TotalScore(void)
{
    return sNoteCount > 0 ? sNoteScore : sVoicedFrames * 1000 / sRate;
}

static long MaxScore(void)
{
    return sNoteCount > 0 ? sNoteCount * 100L : sInsideFrames * 1000 / sRate;
}

JNIEXPORT jlong FN(getKaraokeTotalScore)(JNIEnv *env, jobject thiz)
{
    return TotalScore();
}

JNIEXPORT jlong FN(getKaraokeMaxScore)(JNIEnv *env, jobject thiz)
{
    return MaxScore();
}

/* 0 .. 100. */
JNIEXPORT jint FN(getKaraokeScore)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&sLock);
    long total = TotalScore(), max = MaxScore();
    pthread_mutex_unlock(&sLock);
    return max > 0 ? (jint)(total * 100 / max) : 0;
}

/* ms the voice was heard during notes (or anywhere when scoring by voice). */
JNIEXPORT jlong FN(getKaraokeTotalVoiceRecogDuration)(JNIEnv *env, jobject thiz)
{
    return sVoicedFrames * 1000 / sRate;
}

JNIEXPORT jlong FN(getKaraokeTotalDuration)(JNIEnv *env, jobject thiz)
{
    return sInsideFrames * 1000 / sRate;
}

/* The first size bytes of 16-bit PCM scaled by fScale and clipped. */
JNIEXPORT jbyteArray FN(changePCMDataVolumeLevel)(JNIEnv *env, jobject thiz, jbyteArray pcmData, jint size, jfloat fScale)
{
    jint length = (*env)->GetArrayLength(env, pcmData);
    size = size < 0 ? 0 : (size > length ? length : size);
    jbyteArray out = (*env)->NewByteArray(env, size);
    short *pcm = malloc(size + 1);
    (*env)->GetByteArrayRegion(env, pcmData, 0, size, (jbyte *)pcm);
    for (int i = 0; i < size / 2; i++)
        pcm[i] = Clip(pcm[i] * fScale);
    (*env)->SetByteArrayRegion(env, out, 0, size, (jbyte *)pcm);
    free(pcm);
    return out;
}
