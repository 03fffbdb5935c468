package com.tkd.sims.servicedesk;

/** Stand-in for the Sapphire IMS service desk type UpdateRequest, with the members SapphireIMSIntegrator calls. */
public class UpdateRequest {

	private int problemID;
	private int service;
	private int recordTypeID;
	private int urgencyID;
	private int impactID;
	private int priorityID;
	private int sourceID;
	private String title;
	private String description;
	private String requestID;
	private String errorMessage;

	public int getProblemID() {
		return problemID;
	}

	public void setProblemID(int problemID) {
		this.problemID = problemID;
	}

	public void setService(int service) {
		this.service = service;
	}

	public void setRecordTypeID(int recordTypeID) {
		this.recordTypeID = recordTypeID;
	}

	public void setUrgencyID(int urgencyID) {
		this.urgencyID = urgencyID;
	}

	public void setImpactID(int impactID) {
		this.impactID = impactID;
	}

	public void setPriorityID(int priorityID) {
		this.priorityID = priorityID;
	}

	public void setSourceID(int sourceID) {
		this.sourceID = sourceID;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRequestID() {
		return requestID;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
