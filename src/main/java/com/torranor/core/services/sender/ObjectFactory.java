package com.torranor.core.services.sender;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory
{

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.torranor.core.services.sender
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link DigitalSignReceiverExecute }
     * 
     */
    public DigitalSignReceiverExecute createDigitalSignReceiverExecute() {
        return new DigitalSignReceiverExecute();
    }

    /**
     * Create an instance of {@link DigitalSignReceiverExecuteResponse }
     * 
     */
    public DigitalSignReceiverExecuteResponse createDigitalSignReceiverExecuteResponse() {
        return new DigitalSignReceiverExecuteResponse();
    }

}
