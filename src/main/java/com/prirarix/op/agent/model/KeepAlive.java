/*
 * Bean wrapping a single download session id for JSON.
 */
package com.prirarix.op.agent.model;

public class KeepAlive {
	private String sessionId;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

}
