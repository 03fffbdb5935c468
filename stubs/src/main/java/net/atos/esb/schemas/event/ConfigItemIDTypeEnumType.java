package net.atos.esb.schemas.event;

/** Stand-in for the ATF ESB event schema enumeration ConfigItemIDTypeEnumType, with the members ATFIntegrator calls. */
public enum ConfigItemIDTypeEnumType {

	CIID;
}
