package kr.co.evvitia.java.vtapi;

/**
 * An installed engine: speaker, sampling rate and type, and its native handle.
 */
public class EngineInfo {

	private String	speaker;
	private int		sampling;
	private String	type;
	private long	handle		= 0;

	public EngineInfo(String speaker, int sampling, String type) {
		this.speaker = speaker;
		this.sampling = sampling;
		this.type = type;
	}

	public String getSpeaker() {
		return speaker;
	}

	public int getSampling() {
		return sampling;
	}

	public String getType() {
		return type;
	}

	public long getHandle() {
		return handle;
	}

	public void setHandle(long handle) {
		this.handle = handle;
	}
}
