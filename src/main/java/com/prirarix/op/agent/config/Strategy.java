/*
 * Update strategy codes, of which only INITIATIVE, value 1, is defined.
 */
package com.prirarix.op.agent.config;

public enum Strategy {
	// 主动升级：下载后由定时任务执行
	INITIATIVE(1);

	private final int value;

	Strategy(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
