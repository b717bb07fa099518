package com.torranor.core.digitalSign.exceptions;

/**
 * Causa de un fallo al cargar el token. La descripción es el nombre PKCS#11 que traen los mensajes
 * del proveedor.
 */
public enum TokenErrorCode
{
    NO_TOKEN_LOADED("NO_TOKEN_LOADED"),
    CKR_PIN_INCORRECT("CKR_PIN_INCORRECT"),
    CKR_PIN_LOCKED("CKR_PIN_LOCKED");

    private final String description;

    TokenErrorCode(String description_)
    {
        this.description = description_;
    }

    public String getDescription()
    {
        return description;
    }
}
