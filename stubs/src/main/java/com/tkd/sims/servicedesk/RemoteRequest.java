package com.tkd.sims.servicedesk;

/** Stand-in for the Sapphire IMS service desk type RemoteRequest, with the members SapphireIMSIntegrator calls. */
public class RemoteRequest {

	private int submitter;
	private int projectID;
	private int serviceID;
	private int categoryID;
	private int subCategoryID;
	private int departmentID;
	private int recordTypeID;
	private int urgencyID;
	private int impactID;
	private int priorityID;
	private int sourceID;
	private int workGroupID;
	private String title;
	private String description;
	private int problemID;
	private String requestID;
	private String errorMessage;

	public void setSubmitter(int submitter) {
		this.submitter = submitter;
	}

	public void setProjectID(int projectID) {
		this.projectID = projectID;
	}

	public void setServiceID(int serviceID) {
		this.serviceID = serviceID;
	}

	public void setCategoryID(int categoryID) {
		this.categoryID = categoryID;
	}

	public void setSubCategoryID(int subCategoryID) {
		this.subCategoryID = subCategoryID;
	}

	public void setDepartmentID(int departmentID) {
		this.departmentID = departmentID;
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

	public void setWorkGroupID(int workGroupID) {
		this.workGroupID = workGroupID;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getProblemID() {
		return problemID;
	}

	public String getRequestID() {
		return requestID;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
