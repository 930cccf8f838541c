/*
 * Builds the agent's file paths and cloud endpoint URLs by joining fixed suffixes onto the
 * configured work directory or cloud host. Each getter reads AppProperties again on every call and
 * trims the value, so leading or trailing spaces in a setting are dropped. The static suffixes are
 * also used directly elsewhere, as in the self-update flow.
 */
package com.prirarix.op.agent.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Constant {
	@Autowired
	private AppProperties prop;
	public static final String APP_INFO_URL = "/updateIntf/v1/appInfo";
	public static final String CHECK_PKG_URL = "/updateIntf/v1/check";
	public static final String NOTIFY_URL = "/download/completeNotify";
	public static final String KP_URL = "/download/keepAlive";
	public static final String REMOTE_UPDATE_FILE_PATH = "/remote/update.zip";
	public static final String REMOTE_META_FILE_PATH = "/remote/.meta";
	public static final String LOCAL_UPDATE_FILE_PATH = "/local/update.zip";
	public static final String REMOTE_UPDATE_DIR = "/remote/update";
	public static final String LOCAL_UPDATE_DIR = "/local/update";
	public static final String TEMP_FILE_PATH = "/tmp.zip";
	public static final String RESULT_FILE_PATH = "/.latestUpdate";
	public static final String UPDATE_SCRIPT = "update";

	public static final String ROLLBACK_SCRIPT = "rollback";
	public static final String UPDATE_JSON = "update.json";


	public static final String SELF_UPDATE_FILE = "/agent.zip";

	public static final String SELF_UPDATE_SCRIPT = "/selfupdate/selfupdate";
	
	
	/**
	 * With a work directory of " /opt/agent " this yields "/opt/agent/.latestUpdate". Every suffix
	 * starts with a slash, so a directory ending in a slash gives a doubled one.
	 */
	public String getResultFilePath() {
		return String.format("%s%s", prop.getWorkDir().trim(), RESULT_FILE_PATH);
	}

	public String getRemoteMetaFilePath() {
		return String.format("%s%s", prop.getWorkDir().trim(), REMOTE_META_FILE_PATH);
	}

	public String getRemoteUpdateFilePath() {
		return String.format("%s%s", prop.getWorkDir().trim(), REMOTE_UPDATE_FILE_PATH);
	}

	public String getLocalUpdateFilePath() {
		return String.format("%s%s", prop.getWorkDir().trim(), LOCAL_UPDATE_FILE_PATH);
	}

	public String getRemoteUpdateDir() {
		return String.format("%s%s", prop.getWorkDir().trim(), REMOTE_UPDATE_DIR);
	}

	public String getLocalUpdateDir() {
		return String.format("%s%s", prop.getWorkDir().trim(), LOCAL_UPDATE_DIR);
	}

	public String getTempFilePath() {
		return String.format("%s%s", prop.getWorkDir().trim(), TEMP_FILE_PATH);
	}

	public String getDownloadUrl(String suffix) {
		return String.format("http://%s%s", prop.getCloudHost().trim(), suffix);
	}

	/**
	 * Host and port come from separate properties. The %d conversion needs getCloudPort() to
	 * return an integral type, or format throws.
	 */
	public String getCheckPkgUrl() {
		return String.format("http://%s:%d%s", prop.getCloudHost().trim(), prop.getCloudPort(), CHECK_PKG_URL);
	}

	public String getNotifyUrl() {
		return String.format("http://%s:%d%s", prop.getCloudHost().trim(), prop.getCloudPort(), NOTIFY_URL);
	}

	public String getKeepAliveUrl() {
		return String.format("http://%s:%d%s", prop.getCloudHost().trim(), prop.getCloudPort(), KP_URL);
	}
}
