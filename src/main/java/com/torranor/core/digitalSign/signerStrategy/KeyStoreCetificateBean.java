package com.torranor.core.digitalSign.signerStrategy;

/**
 * A key store entry offered to the user: its alias and the CN text that the chooser lists.
 */
public class KeyStoreCetificateBean
{
    private final String alias;
    private final String cn;

    public KeyStoreCetificateBean(String alias_, String cn_)
    {
        this.alias = alias_;
        this.cn = cn_;
    }

    public String getAlias()
    {
        return alias;
    }

    @Override
    public String toString()
    {
        return cn;
    }
}
