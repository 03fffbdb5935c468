package net.atos.esb.schemas.event;

/** Stand-in for the ATF ESB event schema type ConfigItemIDType, with the members ATFIntegrator calls. */
public class ConfigItemIDType {

	private ConfigItemIDTypeEnumType idType;
	private String id;
	private String configItemSource;

	public void setIdType(ConfigItemIDTypeEnumType idType) {
		this.idType = idType;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setConfigItemSource(String configItemSource) {
		this.configItemSource = configItemSource;
	}
}
