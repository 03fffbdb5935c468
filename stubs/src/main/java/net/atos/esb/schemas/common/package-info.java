/** Stand-in for the ATF ESB common schema types: JAXB binds the fields, as the stand-in classes carry only the members the integrator calls. */
@XmlAccessorType(XmlAccessType.FIELD)
package net.atos.esb.schemas.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
