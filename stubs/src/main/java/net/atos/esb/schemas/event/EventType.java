package net.atos.esb.schemas.event;

/** Stand-in for the ATF ESB event schema type EventType, with the members ATFIntegrator calls. */
public class EventType {

	private EventClassType eventClass;
	private EventKeyType eventKey;
	private EventTimeType eventTime;
	private ConfigItemIDType configItemID;
	private TroubleTicketType troubleTicket;
	private AdditionalEventAttributesType additionalEventAttributes;

	public void setEventClass(EventClassType eventClass) {
		this.eventClass = eventClass;
	}

	public void setEventKey(EventKeyType eventKey) {
		this.eventKey = eventKey;
	}

	public void setEventTime(EventTimeType eventTime) {
		this.eventTime = eventTime;
	}

	public void setConfigItemID(ConfigItemIDType configItemID) {
		this.configItemID = configItemID;
	}

	public void setTroubleTicket(TroubleTicketType troubleTicket) {
		this.troubleTicket = troubleTicket;
	}

	public void setAdditionalEventAttributes(AdditionalEventAttributesType additionalEventAttributes) {
		this.additionalEventAttributes = additionalEventAttributes;
	}
}
