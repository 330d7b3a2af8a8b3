/*
 * Declares the native text-to-speech interface implemented in the "vtjni" library, which the
 * static initializer loads when the class is first initialised. Every method is protected, so the
 * calls are reached through a subclass. State lives on the native side and is passed around as
 * long values: createHandle() yields the API handle that most calls take, while getEngine*,
 * getFirstInstalledEngine() and getNextInstalledEngine() yield engine handles that loadEngine,
 * setEngineHandle and the dictionary calls accept.
 */
package kr.co.evvitia.java.vtapi;

public class Jni {

static {
	// If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and none of
	// the native methods can be used.
	System.loadLibrary("vtjni");
}

protected native int init(String szRuntimePath);
protected native void exit();
protected native int setLicense(long handle, int nType, String szKey);
protected native int setCdkeyLicense(boolean isCdKey);
protected native void setLicenseFolder(String szFolderPath);
protected native String getVersion();
protected native long createHandle();
protected native void releaseHandle(long handle);
protected native long getEngine(String szSpeaker, String szSampling);
protected native long getEngineEx(String szSpeaker, String szSampling, String szType, String szModel);
protected native long getEngineEx2(String szSpeaker, String szSampling);
protected native int loadEngine(long engine);
protected native int unloadEngine(long engine);
protected native long getEngineHandle(long handle);
protected native int setEngineHandle(long handle, long engine);
protected native int textToFile(long handle, String text, int size, int textType);
protected native int textToFile2(long handle, String text, int size, int textType);
protected native int bufferOpen(long handle, String text, int size, int textType, int frameSize);
protected native int bufferOpen2(long handle, String text, int size, int textType, int frameSize);
/**
 * VoiceText calls this repeatedly after bufferOpen or bufferOpen2, and treats a null result or a
 * non-positive size as the end of output.
 */
protected native BufferInfo getBufferSync(long handle);
protected native int setOutputAudio(long handle, int encoding, int channel, int bitFormat, int fs);
protected native int setOutputBuffer(long handle, int type);
protected native int setOutputFile(long handle, String szFilePath, int nAppend);
protected native int bufferClose(long handle);
protected native int setAttr(long handle, Options changeOptions);
protected native Options getAttr(long handle);
protected native EngineInfo getEngineInfoField(long engine, String  szLicensePath);
protected native long getFirstInstalledEngine();
protected native int updateInstalledEngine();
/**
 * Takes the previous engine handle and yields the next one; VoiceText walks the list from
 * getFirstInstalledEngine() until this returns 0.
 */
protected native long getNextInstalledEngine(long  handle);
protected native String getEngineVersion(long  hEngine);
protected native String getSSMLVersion();
protected native ErrorInfo getLastErrorInfo(long handle);
protected native void setCallback4LogFilter(int nLevel);
protected native int checkLicense(long engine, String szLicensePath);
protected native int loadUserDict(long engine, int dictIdx, String dictPath);
protected native int unloadUserDict(long engine, int dictIdx);
protected native int getWordCount(long handle);
protected native int getPhoneCount(long handle, int wordIndex);
protected native SyncWordInfo getWordInfo(long handle, int wordIndex);
protected native SyncPhoneInfo getPhoneInfo(long handle, int wordIndex, int phoneIndex);
protected native int getMarkCount(long handle);
protected native SyncMarkInfo getMarkInfo(long handle, int markIndex);

}
