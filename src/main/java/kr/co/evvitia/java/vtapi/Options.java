package kr.co.evvitia.java.vtapi;

/**
 * Synthesis options: dictidx names the user dictionary to load (0 for none).
 */
public class Options {

	private int		dictidx		= 0;

	public int getDictidx() {
		return dictidx;
	}

	public void setDictidx(int dictidx) {
		this.dictidx = dictidx;
	}
}
