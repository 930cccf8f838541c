/*
 * Package description with the app code, the target version code in to and a version label. The
 * tests read it from the status reply as info, matching the package's update.json.
 */
package com.prirarix.op.agent.model;

public class UpdateInfo {
	private String appCode;
	private String to;
	private String version;

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
