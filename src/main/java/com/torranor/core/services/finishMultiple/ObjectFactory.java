package com.torranor.core.services.finishMultiple;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry for this package's request and response classes. Both classes also carry
 * XmlRootElement, which names their body elements.
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.torranor.core.services.finishMultiple
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link FinishMultipleSignExecute }
     * 
     */
    public FinishMultipleSignExecute createFinishMultipleSignExecute() {
        return new FinishMultipleSignExecute();
    }

    /**
     * Create an instance of {@link FinishMultipleSignExecuteResponse }
     * 
     */
    public FinishMultipleSignExecuteResponse createFinishMultipleSignExecuteResponse() {
        return new FinishMultipleSignExecuteResponse();
    }

}
