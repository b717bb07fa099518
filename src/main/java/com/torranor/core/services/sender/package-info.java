/**
 * Places this package's XML elements in the DigitalSignature namespace with qualified local names.
 */
@XmlSchema(namespace = "DigitalSignature", elementFormDefault = XmlNsForm.QUALIFIED)
package com.torranor.core.services.sender;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
