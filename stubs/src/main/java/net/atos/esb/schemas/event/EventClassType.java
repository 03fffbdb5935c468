package net.atos.esb.schemas.event;

/** Stand-in for the ATF ESB event schema type EventClassType, with the members ATFIntegrator calls. */
public class EventClassType {

	private String eventSenderType;
	private String eventMessageText;
	private String eventClass;
	private String eventHostname;
	private String eventSeverity;
	private EventTypeEnumType eventType;

	public void setEventSenderType(String eventSenderType) {
		this.eventSenderType = eventSenderType;
	}

	public void setEventMessageText(String eventMessageText) {
		this.eventMessageText = eventMessageText;
	}

	public void setEventClass(String eventClass) {
		this.eventClass = eventClass;
	}

	public void setEventHostname(String eventHostname) {
		this.eventHostname = eventHostname;
	}

	public void setEventSeverity(String eventSeverity) {
		this.eventSeverity = eventSeverity;
	}

	public void setEventType(EventTypeEnumType eventType) {
		this.eventType = eventType;
	}
}
