/*
 * Numeric error codes 1 to 7 for executing an update, exposed as ints through getValue.
 */
package com.prirarix.op.agent.config;

public enum ErrCode {
	UPDATING(1), DOWNLOADING(2), NO_PKG(3), ILLEGAL(4), ROLL(5), FAIL(6), EXCEPTION(7);

	private final int value;

	ErrCode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
