/*
 * Bean for the reply to a package check: whether a newer package exists, its download URL, the MD5
 * hex of the zip and an int strategy. When Jackson reads {"exist":false}, the other fields keep
 * null and 0.
 */
package com.prirarix.op.agent.model;

public class CheckPkgResp {
	private boolean exist;
	private String downloadUrl;
	private String md5;
	private int strategy;

	public boolean isExist() {
		return exist;
	}

	public void setExist(boolean exist) {
		this.exist = exist;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public int getStrategy() {
		return strategy;
	}

	public void setStrategy(int strategy) {
		this.strategy = strategy;
	}

}
