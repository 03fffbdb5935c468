package services.saas;

/** Stand-in for the Ivanti (FRS HEAT) web service type ObjectCommandData, with the members IvantiIntegrator calls. */
public class ObjectCommandData {

	private String objectType;
	private String objectId;
	private ArrayOfObjectCommandDataFieldValue fields;
	private ArrayOfLinkEntry linkToExistent;

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public void setFields(ArrayOfObjectCommandDataFieldValue fields) {
		this.fields = fields;
	}

	public void setLinkToExistent(ArrayOfLinkEntry linkToExistent) {
		this.linkToExistent = linkToExistent;
	}
}
