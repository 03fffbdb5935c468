package net.atos.esb.schemas.common;

/** Stand-in for the ATF ESB common schema type AuthenticationType, with the members ATFIntegrator calls. */
public class AuthenticationType {

	private String userName;
	private String password;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
