package com.torranor.core.digitalSign.exceptions;

/**
 * Excepción generada cuando falla la firma o la verificación de un documento.
 */
public class DocumentSignException extends Exception
{
    public DocumentSignException(String message_)
    {
        super(message_);
    }

    public DocumentSignException(String message_, Throwable cause_)
    {
        super(message_, cause_);
    }
}
