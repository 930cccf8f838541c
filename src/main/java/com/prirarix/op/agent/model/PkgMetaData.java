/*
 * Extends the check-package response with an app code and version code, so they travel together
 * with it as one object.
 */
package com.prirarix.op.agent.model;

public class PkgMetaData extends CheckPkgResp {
	private String versionCode;
	private String appCode;

	public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

}
