/*
 * Pairs a session ID with its key; both fields are public and also returned by getters.
 */
package be.brarivex.sign.applet;

public class SignatureSession {
	public String sessionID;
	public String sessionKey;

	public SignatureSession(String ID, String Key) {
		sessionID = ID;
		sessionKey = Key;
	}

	public String getSessionID() {
		return (sessionID);
	}

	public String getSessionKey() {
		return (sessionKey);
	}
}
