/*
 * Pairs an integer status with the UpdateInfo it refers to, as a plain bean of getters and
 * setters.
 */
package com.prirarix.op.agent.model;

public class AgentStatus {
	private int status;
	private UpdateInfo info;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public UpdateInfo getInfo() {
		return info;
	}

	public void setInfo(UpdateInfo info) {
		this.info = info;
	}
	
	

}
