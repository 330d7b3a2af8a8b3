package kr.co.evvitia.java.vtapi;

/**
 * An SSML mark that synthesis has reached: its index and its position in the text.
 */
public class SyncMarkInfo {

	private int		index;
	private int		posInText;

	public SyncMarkInfo(int index, int posInText) {
		this.index = index;
		this.posInText = posInText;
	}

	public int getIndex() {
		return index;
	}

	public int getPosInText() {
		return posInText;
	}

	public void setPosInText(int posInText) {
		this.posInText = posInText;
	}
}
