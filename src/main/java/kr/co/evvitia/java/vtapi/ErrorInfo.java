package kr.co.evvitia.java.vtapi;

/**
 * The message of the last native failure.
 */
public class ErrorInfo {

	private String	errmsg;

	public ErrorInfo(String errmsg) {
		this.errmsg = errmsg;
	}

	public String getErrmsg() {
		return errmsg;
	}
}
