/**
 * Places all JAXB elements in this package in the DigitalSignature namespace.
 */
@XmlSchema(namespace = "DigitalSignature", elementFormDefault = XmlNsForm.QUALIFIED)
package com.torranor.core.services.finishMultiple;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
