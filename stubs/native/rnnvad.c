/*
 * Stand-in for librnnvad, the native voice detector behind com.brirerix.speech.RnnVad. The RNN
 * model is not rebuilt: an energy detector stands in for it. A frame is voice when the sum of its
 * squared samples is above its channel's powLow. destroy() drops the channels and ends debugging.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

typedef struct {
    int index;
    int frameSizeInShort;
    double powLow;
} Channel;

static Channel *channels = NULL;
static int channelCount = 0;
static int debug = 0;

static Channel *findChannel(int index) {
    for (int i = 0; i < channelCount; i++) {
        if (channels[i].index == index) {
            return &channels[i];
        }
    }
    return NULL;
}

JNIEXPORT jstring JNICALL Java_com_brirerix_speech_RnnVad_getVersion(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "rnnvad stand-in 1.0 (energy detector)");
}

JNIEXPORT jint JNICALL Java_com_brirerix_speech_RnnVad_createChannel(JNIEnv *env, jobject thiz,
        jint sampleRateInHz, jint frameSizeInShort, jdouble powLow, jint index) {
    Channel *channel = findChannel(index);
    if (channel == NULL) {
        channels = realloc(channels, (channelCount + 1) * sizeof(Channel));
        channel = &channels[channelCount++];
    }
    channel->index = index;
    channel->frameSizeInShort = frameSizeInShort;
    channel->powLow = powLow;
    return index;
}

JNIEXPORT void JNICALL Java_com_brirerix_speech_RnnVad_setDebug(JNIEnv *env, jobject thiz) {
    debug = 1;
}

JNIEXPORT void JNICALL Java_com_brirerix_speech_RnnVad_destroy(JNIEnv *env, jobject thiz) {
    free(channels);
    channels = NULL;
    channelCount = 0;
    debug = 0;
}

JNIEXPORT jint JNICALL Java_com_brirerix_speech_RnnVad_process(JNIEnv *env, jobject thiz, jint index,
        jshortArray data, jshortArray out) {
    Channel *channel = findChannel(index);
    if (channel == NULL || (*env)->GetArrayLength(env, data) != channel->frameSizeInShort) {
        return -1;
    }
    jshort *samples = (*env)->GetShortArrayElements(env, data, NULL);
    double energy = 0;
    for (int i = 0; i < channel->frameSizeInShort; i++) {
        energy += (double) samples[i] * samples[i];
    }
    if (out != NULL) {
        jsize n = (*env)->GetArrayLength(env, out);
        (*env)->SetShortArrayRegion(env, out, 0, n < channel->frameSizeInShort ? n : channel->frameSizeInShort, samples);
    }
    (*env)->ReleaseShortArrayElements(env, data, samples, JNI_ABORT);
    int voice = energy > channel->powLow;
    if (debug) {
        fprintf(stderr, "rnnvad channel %d energy %.0f voice %d\n", index, energy, voice);
        fflush(stderr);
    }
    return voice;
}
