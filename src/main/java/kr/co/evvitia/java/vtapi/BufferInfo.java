package kr.co.evvitia.java.vtapi;

/**
 * One frame of synthesized audio and the handle of its word sync information.
 */
public class BufferInfo {

	private byte[]	buffer;
	private int		size;
	private long	synchandle;

	public BufferInfo(byte[] buffer, int size, long synchandle) {
		this.buffer = buffer;
		this.size = size;
		this.synchandle = synchandle;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public int getSize() {
		return size;
	}

	public long getSynchandle() {
		return synchandle;
	}
}
