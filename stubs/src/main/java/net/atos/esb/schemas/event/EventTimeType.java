package net.atos.esb.schemas.event;

import javax.xml.datatype.XMLGregorianCalendar;

/** Stand-in for the ATF ESB event schema type EventTimeType, with the members ATFIntegrator calls. */
public class EventTimeType {

	private XMLGregorianCalendar timeOccured;
	private XMLGregorianCalendar timeSent;

	public void setTimeOccured(XMLGregorianCalendar timeOccured) {
		this.timeOccured = timeOccured;
	}

	public void setTimeSent(XMLGregorianCalendar timeSent) {
		this.timeSent = timeSent;
	}
}
