package net.atos.esb.schemas.event;

/** Stand-in for the ATF ESB event schema enumeration StatusNotificationSubscriptionEnumType, with the members ATFIntegrator calls. */
public enum StatusNotificationSubscriptionEnumType {

	ALWAYS, RESOLVE, NEVER;

	public static StatusNotificationSubscriptionEnumType fromValue(String value) {
		return valueOf(value);
	}
}
