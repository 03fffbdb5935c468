package net.atos.esb.schemas.event;

/** Stand-in for the ATF ESB event schema type TroubleTicketType, with the members ATFIntegrator calls. */
public class TroubleTicketType {

	private String category;
	private String workgroup;
	private TroubleTicketPriorityEnumType priority;

	public void setCategory(String category) {
		this.category = category;
	}

	public void setWorkgroup(String workgroup) {
		this.workgroup = workgroup;
	}

	public void setPriority(TroubleTicketPriorityEnumType priority) {
		this.priority = priority;
	}
}
