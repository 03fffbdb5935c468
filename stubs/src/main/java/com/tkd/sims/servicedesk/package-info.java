/** Stand-in for the Sapphire IMS service desk web service types: JAXB binds the fields, as the stand-in classes carry only the members the integrator calls. */
@XmlAccessorType(XmlAccessType.FIELD)
package com.tkd.sims.servicedesk;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
