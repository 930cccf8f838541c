/*
 * Package states numbered 1 to 5, reported as ints through getValue.
 */
package com.prirarix.op.agent.config;

public enum Status {
	UPDATING(1), DOWNLOADING(2), DLFAIL(3), READY(4), NOT_READY(5);

	private final int value;

	Status(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
