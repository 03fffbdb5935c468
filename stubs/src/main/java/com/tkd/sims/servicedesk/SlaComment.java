package com.tkd.sims.servicedesk;

/** Stand-in for the Sapphire IMS service desk type SlaComment, with the members SapphireIMSIntegrator calls. */
public class SlaComment {

	private int nSlaID;
	private String strSlaComment;

	public int getNSlaID() {
		return nSlaID;
	}

	public void setNSlaID(int nSlaID) {
		this.nSlaID = nSlaID;
	}

	public void setStrSlaComment(String strSlaComment) {
		this.strSlaComment = strSlaComment;
	}
}
