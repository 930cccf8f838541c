/*
 * Request bean carrying an app code, a version code and a remote flag, each marked @NotNull for
 * bean validation.
 */
package com.prirarix.op.agent.model;

import javax.validation.constraints.NotNull;

public class ExecuteReq {
	@NotNull
	private String versionCode;
	@NotNull
	private String appCode;
	/**
	 * A primitive boolean can never be null, so this constraint always passes, and an absent field
	 * leaves it false.
	 */
	@NotNull
	private boolean remote;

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

	public boolean isRemote() {
		return remote;
	}

	public void setRemote(boolean remote) {
		this.remote = remote;
	}

}
