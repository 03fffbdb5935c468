/** Stand-in for the ATF ESB event schema types: JAXB binds the fields, as the stand-in classes carry only the members the integrator calls. */
@XmlAccessorType(XmlAccessType.FIELD)
package net.atos.esb.schemas.event;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
