/*
 * JNI layer of net.ixnenex.song.SoundTouch over Debian's libSoundTouch (built with float samples).
 * Java declares every native static synchronized, so calls arrive one at a time. Data is 16-bit
 * little-endian interleaved PCM; Java's bytesPerSample (it passes the channel count) is ignored.
 */
#include <jni.h>
#include <SoundTouch.h>
#include <vector>

static soundtouch::SoundTouch *sTouch;        // track 0, the only one Java uses
static int sChannels = 2;
static std::vector<short> sPcm;
static std::vector<float> sFloats;

static short Clip(float v)
{
    return (short)(v > 32767.0f ? 32767 : (v < -32768.0f ? -32768 : v));
}

// Copies the first length bytes (whole samples only) of data into sPcm and returns the sample count.
static int ReadPcm(JNIEnv *env, jbyteArray data, jint length)
{
    jint size = env->GetArrayLength(data);
    int count = (length < size ? length : size) / 2;
    sPcm.resize(count);
    env->GetByteArrayRegion(data, 0, count * 2, (jbyte *)sPcm.data());
    return count;
}

static jbyteArray NewPcm(JNIEnv *env, int bytes)
{
    jbyteArray out = env->NewByteArray(bytes);
    env->SetByteArrayRegion(out, 0, (jsize)(sPcm.size() * 2), (const jbyte *)sPcm.data());
    return out;
}

// Channel modes of AudioPlayer: 2 (left muted) plays the right channel on both sides, 3 (right
// muted) the left one; 0 (stereo) and 1 (mute) leave the data as it is.
static int SourceChannel(int mode, int channel)
{
    return mode == 2 ? 1 : (mode == 3 ? 0 : channel);
}

static void Put(JNIEnv *env, int mode, jbyteArray data, jint length)
{
    if (sTouch == NULL || data == NULL)
        return;
    int frames = ReadPcm(env, data, length) / sChannels;
    bool remap = sChannels == 2 && (mode == 2 || mode == 3);
    sFloats.resize(frames * sChannels);
    for (int i = 0; i < frames; i++)
        for (int c = 0; c < sChannels; c++)
            sFloats[i * sChannels + c] = sPcm[i * sChannels + (remap ? SourceChannel(mode, c) : c)] / 32768.0f;
    sTouch->putSamples(sFloats.data(), frames);
}

extern "C" {

JNIEXPORT void JNICALL Java_net_ixnenex_song_SoundTouch_setup(JNIEnv *, jclass, jint, jint channels,
        jint samplingRate, jint, jfloat tempo, jfloat pitchSemi)
{
    delete sTouch;
    sChannels = channels >= 1 && channels <= SOUNDTOUCH_MAX_CHANNELS ? channels : 2;
    sTouch = new soundtouch::SoundTouch();
    sTouch->setChannels(sChannels);
    sTouch->setSampleRate(samplingRate);
    sTouch->setTempo(tempo);
    sTouch->setPitchSemiTones(pitchSemi);
}

JNIEXPORT void JNICALL Java_net_ixnenex_song_SoundTouch_finish(JNIEnv *, jclass, jint, jint)
{
    delete sTouch;
    sTouch = NULL;
}

JNIEXPORT void JNICALL Java_net_ixnenex_song_SoundTouch_clearBytes(JNIEnv *, jclass, jint)
{
    if (sTouch != NULL)
        sTouch->clear();
}

JNIEXPORT void JNICALL Java_net_ixnenex_song_SoundTouch_putBytes(JNIEnv *env, jclass, jint,
        jbyteArray data, jint length)
{
    Put(env, 0, data, length);
}

JNIEXPORT void JNICALL Java_net_ixnenex_song_SoundTouch_putBytesWithMode(JNIEnv *env, jclass, jint mode,
        jint, jbyteArray data, jint length)
{
    Put(env, mode, data, length);
}

// Receives up to length bytes of processed PCM into data and returns the bytes written; 0 while
// SoundTouch is still filling its latency.
JNIEXPORT jint JNICALL Java_net_ixnenex_song_SoundTouch_getBytes(JNIEnv *env, jclass, jint,
        jbyteArray data, jint length)
{
    if (sTouch == NULL || data == NULL)
        return 0;
    jint size = env->GetArrayLength(data);
    int frames = (length < size ? length : size) / (2 * sChannels);
    sFloats.resize(frames * sChannels);
    int samples = sTouch->receiveSamples(sFloats.data(), frames) * sChannels;
    sPcm.resize(samples);
    for (int i = 0; i < samples; i++)
        sPcm[i] = Clip(sFloats[i] * 32768.0f);
    env->SetByteArrayRegion(data, 0, samples * 2, (const jbyte *)sPcm.data());
    return samples * 2;
}

JNIEXPORT void JNICALL Java_net_ixnenex_song_SoundTouch_setTempo(JNIEnv *, jclass, jint, jfloat tempo)
{
    if (sTouch != NULL)
        sTouch->setTempo(tempo);
}

JNIEXPORT void JNICALL Java_net_ixnenex_song_SoundTouch_setPitchSemi(JNIEnv *, jclass, jint, jfloat semi)
{
    if (sTouch != NULL)
        sTouch->setPitchSemiTones(semi);
}

// Stereo data with the channel mode applied; same length, a trailing partial frame is kept as is.
JNIEXPORT jbyteArray JNICALL Java_net_ixnenex_song_SoundTouch_mixPCMData(JNIEnv *env, jclass, jint mode,
        jbyteArray data)
{
    jint size = env->GetArrayLength(data);
    int samples = ReadPcm(env, data, size);
    if (mode == 2 || mode == 3)
        for (int i = 0; i + 1 < samples; i += 2)
            sPcm[i] = sPcm[i + 1] = sPcm[i + SourceChannel(mode, 0)];
    jbyteArray out = NewPcm(env, size);
    if (size % 2 != 0)
    {
        jbyte last;
        env->GetByteArrayRegion(data, size - 1, 1, &last);
        env->SetByteArrayRegion(out, size - 1, 1, &last);
    }
    return out;
}

// Stereo to mono, half the length: mode 2 keeps the right channel, 3 the left, else their mean.
JNIEXPORT jbyteArray JNICALL Java_net_ixnenex_song_SoundTouch_dividePCMData(JNIEnv *env, jclass, jint mode,
        jbyteArray data)
{
    jint size = env->GetArrayLength(data);
    int frames = ReadPcm(env, data, size) / 2;
    for (int i = 0; i < frames; i++)
    {
        int left = sPcm[2 * i], right = sPcm[2 * i + 1];
        sPcm[i] = (short)(mode == 2 ? right : (mode == 3 ? left : (left + right) / 2));
    }
    sPcm.resize(frames);
    return NewPcm(env, size / 2);
}

JNIEXPORT jbyteArray JNICALL Java_net_ixnenex_song_SoundTouch_changePCMDataVolumeLevel(JNIEnv *env, jclass,
        jbyteArray data, jfloat value)
{
    jint size = env->GetArrayLength(data);
    int samples = ReadPcm(env, data, size);
    for (int i = 0; i < samples; i++)
        sPcm[i] = Clip(sPcm[i] * value);
    return NewPcm(env, size);
}

}
