package com.torranor.core.services.digitalsignature;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Registry that JAXB reads to create the request and response wrappers. Each new wrapper class
 * needs a factory method here.
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.torranor.core.services.digitalsignature
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Execute }
     * 
     */
    public Execute createExecute() {
        return new Execute();
    }

    /**
     * Create an instance of {@link ExecuteResponse }
     * 
     */
    public ExecuteResponse createExecuteResponse() {
        return new ExecuteResponse();
    }

}
