/**
 * Qualifies every JAXB element in this package with the DigitalSignature namespace.
 */
@XmlSchema(namespace = "DigitalSignature", elementFormDefault = XmlNsForm.QUALIFIED)
package com.torranor.core.services.digitalsignature;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
