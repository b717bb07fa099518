package com.torranor.core.digitalSign.exceptions;

/**
 * Excepción generada cuando ha habido algún error en la carga del token.
 */
public class TokenLoadException extends DocumentSignException
{
    /**
     * Set only by the constructor, with no null check.
     */
    private TokenErrorCode errorCode;

    public TokenLoadException(String message_, TokenErrorCode errorCode_)
    {
        super(message_);
        this.errorCode = errorCode_;
    }

    public TokenErrorCode getErrorCode()
    {
        return errorCode;
    }
}
