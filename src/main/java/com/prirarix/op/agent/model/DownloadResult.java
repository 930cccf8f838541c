/*
 * Bean with a download session id and a success flag, written as {"sessionId":...,"success":...},
 * the form the tests find in the cloud log.
 */
package com.prirarix.op.agent.model;

public class DownloadResult {
	private String sessionId;
	private boolean success;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

}
