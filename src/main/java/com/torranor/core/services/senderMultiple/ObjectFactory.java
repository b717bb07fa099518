package com.torranor.core.services.senderMultiple;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory
{

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.torranor.core.services.senderMultiple
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link DigitalSignReceiverMultipleExecute }
     * 
     */
    public DigitalSignReceiverMultipleExecute createDigitalSignReceiverMultipleExecute() {
        return new DigitalSignReceiverMultipleExecute();
    }

    /**
     * Create an instance of {@link DigitalSignReceiverMultipleExecuteResponse }
     * 
     */
    public DigitalSignReceiverMultipleExecuteResponse createDigitalSignReceiverMultipleExecuteResponse() {
        return new DigitalSignReceiverMultipleExecuteResponse();
    }

}
