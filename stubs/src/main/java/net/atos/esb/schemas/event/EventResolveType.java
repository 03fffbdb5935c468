package net.atos.esb.schemas.event;

/** Stand-in for the ATF ESB event schema type EventResolveType, with the members ATFIntegrator calls. */
public class EventResolveType {

	private EventKeyType eventKey;
	private EventTimeType eventTime;

	public void setEventKey(EventKeyType eventKey) {
		this.eventKey = eventKey;
	}

	public void setEventTime(EventTimeType eventTime) {
		this.eventTime = eventTime;
	}
}
