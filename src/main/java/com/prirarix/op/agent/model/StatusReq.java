/*
 * Request bean holding only a remote flag, which as a primitive defaults to false.
 */
package com.prirarix.op.agent.model;

import javax.validation.constraints.NotNull;

public class StatusReq {
    @NotNull
	private boolean remote;

	public boolean isRemote() {
		return remote;
	}

	public void setRemote(boolean remote) {
		this.remote = remote;
	}
	
	
}
