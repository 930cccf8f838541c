/*
 * Bean with an app code and its current version code, which the tests post to checkUpdate as
 * strings such as "demo" and "1".
 */
package com.prirarix.op.agent.model;

public class AppInfo {
	private String appCode;
	private String versionCode;

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

}
