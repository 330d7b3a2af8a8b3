package kr.co.evvitia.java.vtapi;

import java.util.List;

/**
 * Receives the frames of a synthesis; a null buffer with size -1 ends it.
 */
public interface VoiceTextListener {

	void onReadBuffer(byte[] buffer, int size);

	void onReadBufferWithWordInfo(byte[] buffer, int size, List<SyncWordInfo> wordInfo);

	void onReadBufferWithMarkInfo(byte[] buffer, int size, List<SyncMarkInfo> markInfo);

	void onError(String reason);
}
