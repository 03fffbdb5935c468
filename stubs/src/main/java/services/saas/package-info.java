/** Stand-in for the Ivanti (FRS HEAT) SaaS integration web service types: JAXB binds the fields, as the stand-in classes carry only the members the integrator calls. */
@XmlAccessorType(XmlAccessType.FIELD)
package services.saas;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
