/*
 * Reply of the execute endpoint: a success flag and an int taken from ErrCode.getValue(), which is
 * 0 when never set.
 */
package com.prirarix.op.agent.model;

public class ExecuteResp {
	private boolean success;
	private int errCode;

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

}
