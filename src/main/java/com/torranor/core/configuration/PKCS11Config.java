package com.torranor.core.configuration;

/**
 * A PKCS#11 library listed in the token configuration, under its name.
 */
public class PKCS11Config {

    private final String name;
    private final String library;

    public PKCS11Config(final String name, final String library) {
        this.name = name;
        this.library = library;
    }

    public String getName() {
        return name;
    }

    public String getLibrary() {
        return library;
    }
}
