package net.atos.esb.schemas.event;

/** Stand-in for the ATF ESB event schema enumeration TroubleTicketPriorityEnumType, with the members ATFIntegrator calls. */
public enum TroubleTicketPriorityEnumType {

	High, Medium;

	public static TroubleTicketPriorityEnumType fromValue(String value) {
		return valueOf(value);
	}
}
