package kr.co.evvitia.java.vtapi;

/**
 * A user dictionary: its index and the path of its file.
 */
public class UserDictInfo {

	private int		idx;
	private String	path;

	public UserDictInfo(int idx, String path) {
		this.idx = idx;
		this.path = path;
	}

	public int getIdx() {
		return idx;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
