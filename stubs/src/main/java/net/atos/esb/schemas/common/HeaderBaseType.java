package net.atos.esb.schemas.common;

/** Stand-in for the ATF ESB common schema type HeaderBaseType, with the members ATFIntegrator calls. */
public class HeaderBaseType {

	private AuthenticationType authentication;

	public void setAuthentication(AuthenticationType authentication) {
		this.authentication = authentication;
	}
}
