package net.atos.esb.schemas.common;

/** Stand-in for the ATF ESB common schema type HeaderOptionalDestinationType (setAuthentication from HeaderBaseType), with the members ATFIntegrator calls. */
public class HeaderOptionalDestinationType extends HeaderBaseType {
}
