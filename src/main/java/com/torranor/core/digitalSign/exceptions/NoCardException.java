package com.torranor.core.digitalSign.exceptions;

/**
 * Excepción generada cuando no se ha insertado la tarjeta de firma.
 */
public class NoCardException extends DocumentSignException
{
    /**
     * Carries only a message; no cause is kept.
     */
    public NoCardException(String message_)
    {
        super(message_);
    }
}
