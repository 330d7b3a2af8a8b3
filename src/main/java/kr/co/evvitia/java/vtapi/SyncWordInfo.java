/*
 * Holds one word's timing from synthesis. The constructor sets its span in the text and its length
 * of audio, while the word and its phones are set afterwards through setters. Both stay null until
 * those setters are called.
 */
package kr.co.evvitia.java.vtapi;

import java.util.List;

/**
 * A word of the text: its start and end position in the text, its length of audio, the word and
 * its phones.
 */
public class SyncWordInfo {

	private int					startPosInText;
	private int					endPosInText;
	private int					length;
	private String				word;
	/**
	 * Stores the list passed to setPhoneList as it is; null until that setter is called.
	 */
	private List<SyncPhoneInfo>	phoneList;

	public SyncWordInfo(int startPosInText, int endPosInText, int length) {
		this.startPosInText = startPosInText;
		this.endPosInText = endPosInText;
		this.length = length;
	}

	public int getStartPosInText() {
		return startPosInText;
	}

	public void setStartPosInText(int startPosInText) {
		this.startPosInText = startPosInText;
	}

	public int getEndPosInText() {
		return endPosInText;
	}

	public void setEndPosInText(int endPosInText) {
		this.endPosInText = endPosInText;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public List<SyncPhoneInfo> getPhoneList() {
		return phoneList;
	}

	public void setPhoneList(List<SyncPhoneInfo> phoneList) {
		this.phoneList = phoneList;
	}
}
