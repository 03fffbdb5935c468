package services.saas;

/** Stand-in for the Ivanti (FRS HEAT) web service type LinkEntry, with the members IvantiIntegrator calls. */
public class LinkEntry {

	private String action;
	private String relatedObjectId;
	private String relatedObjectType;
	private String relation;

	public void setAction(String action) {
		this.action = action;
	}

	public void setRelatedObjectId(String relatedObjectId) {
		this.relatedObjectId = relatedObjectId;
	}

	public void setRelatedObjectType(String relatedObjectType) {
		this.relatedObjectType = relatedObjectType;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}
}
