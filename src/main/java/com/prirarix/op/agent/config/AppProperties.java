/*
 * Holds the settings Spring Boot binds from properties with the prefix app, such as app.workDir
 * given on the command line. Fields stay null or 0 until they are bound.
 */
package com.prirarix.op.agent.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "app")
public class AppProperties {
	private String workDir;
	private String cloudHost;
	private int cloudPort;
	/**
	 * The tests switch this at runtime between the strings off and on through the setter.
	 */
	private String cloudUpdate;

	public String getWorkDir() {
		return workDir;
	}

	public void setWorkDir(String workDir) {
		this.workDir = workDir;
	}

	public String getCloudHost() {
		return cloudHost;
	}

	public void setCloudHost(String cloudHost) {
		this.cloudHost = cloudHost;
	}

	public int getCloudPort() {
		return cloudPort;
	}

	public void setCloudPort(int cloudPort) {
		this.cloudPort = cloudPort;
	}

	public String getCloudUpdate() {
		return cloudUpdate;
	}

	public void setCloudUpdate(String cloudUpdate) {
		this.cloudUpdate = cloudUpdate;
	}

}
