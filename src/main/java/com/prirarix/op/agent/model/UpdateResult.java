/*
 * Record of one executed update, as the latestUpdate endpoint returns it: the app code, the from
 * and to version codes, the version label, the success flag, an int ErrCode value and the time it
 * ran. Executing app from 1 with a package whose to is 2 gives from "1", to "2" and version "1.2".
 */
package com.prirarix.op.agent.model;

import java.util.Date;

public class UpdateResult {
	private String appCode;
	private String from;
	private String to;
	private String version;
	private boolean success;
	private int errCode;
	private Date updateTime;

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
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

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int getErrCode() {
		return errCode;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

}
