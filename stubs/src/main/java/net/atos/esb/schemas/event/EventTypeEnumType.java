package net.atos.esb.schemas.event;

/** Stand-in for the ATF ESB event schema enumeration EventTypeEnumType, with the members ATFIntegrator calls. */
public enum EventTypeEnumType {

	HEARTBEAT, AVAILABILITY, PERFORMANCE;
}
