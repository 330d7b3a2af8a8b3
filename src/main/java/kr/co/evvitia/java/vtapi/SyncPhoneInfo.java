package kr.co.evvitia.java.vtapi;

/**
 * A phone of a word: its index in the word and its length of audio.
 */
public class SyncPhoneInfo {

	private int		index;
	private int		length;

	public SyncPhoneInfo(int index, int length) {
		this.index = index;
		this.length = length;
	}

	public int getIndex() {
		return index;
	}

	public int getLength() {
		return length;
	}
}
