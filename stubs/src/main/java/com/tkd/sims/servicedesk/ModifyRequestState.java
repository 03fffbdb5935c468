package com.tkd.sims.servicedesk;

/** Stand-in for the Sapphire IMS service desk type ModifyRequestState, with the members SapphireIMSIntegrator calls. */
public class ModifyRequestState {

	private String modifyStatus;
	private String errorMessage;

	public String getModifyStatus() {
		return modifyStatus;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
