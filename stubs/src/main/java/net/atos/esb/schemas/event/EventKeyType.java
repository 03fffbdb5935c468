package net.atos.esb.schemas.event;

/** Stand-in for the ATF ESB event schema type EventKeyType, with the members ATFIntegrator calls. */
public class EventKeyType {

	private String eventID;
	private String eventSender;

	public void setEventID(String eventID) {
		this.eventID = eventID;
	}

	public void setEventSender(String eventSender) {
		this.eventSender = eventSender;
	}
}
