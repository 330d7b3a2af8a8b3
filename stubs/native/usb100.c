/*
 * Stand-in for libusb100, the USB library that com.brirerix.speech.UsbAudioRecord loads before its
 * audio driver. The USB stack is not rebuilt: this library only loads.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
