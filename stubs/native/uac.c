/*
 * Stand-in for libuac, the USB audio driver behind com.brirerix.speech.UsbAudioRecord. No USB
 * device or driver is rebuilt: the device's name is the path of a PCM file, which open() opens and
 * each process() hands on, one chunk at a time, to UsbAudioRecord.receive. The end of the file is
 * the device going away.
 */
#include <jni.h>
#include <stdio.h>

#define CHUNK_SIZE 512

static FILE *device = NULL;

JNIEXPORT jint JNICALL Java_com_brirerix_speech_UsbAudioRecord_open(JNIEnv *env, jobject thiz, jint vid,
        jint pid, jint busNum, jint devAddr, jint deviceFd, jstring usbfs) {
    const char *path = (*env)->GetStringUTFChars(env, usbfs, NULL);
    device = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, usbfs, path);
    return device != NULL ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_brirerix_speech_UsbAudioRecord_process(JNIEnv *env, jobject thiz) {
    jbyte chunk[CHUNK_SIZE];
    size_t n = device != NULL ? fread(chunk, 1, CHUNK_SIZE, device) : 0;
    if (n == 0) {
        return -1;
    }
    jbyteArray buffer = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, buffer, 0, n, chunk);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID receive = (*env)->GetStaticMethodID(env, cls, "receive", "([B)V");
    (*env)->CallStaticVoidMethod(env, cls, receive, buffer);
    (*env)->DeleteLocalRef(env, buffer);
    (*env)->DeleteLocalRef(env, cls);
    return (*env)->ExceptionCheck(env) ? -2 : 0;
}

JNIEXPORT void JNICALL Java_com_brirerix_speech_UsbAudioRecord_exit(JNIEnv *env, jobject thiz) {
    if (device != NULL) {
        fclose(device);
        device = NULL;
    }
}
