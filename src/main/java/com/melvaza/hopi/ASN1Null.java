/*
 * Abstract null value: every instance equals any other ASN1Null and hashes to 0, which keeps
 * equals and hashCode consistent, while subclasses supply encode.
 */
package com.melvaza.hopi;

import java.io.IOException;

import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROutputStream;

/**
 * A Null object.
 */
public abstract class ASN1Null
    extends DERObject
{
    public int hashCode()
    {
        return 0;
    }

    public boolean equals(
        Object o)
    {
        if ((o == null) || !(o instanceof ASN1Null))
        {
            return false;
        }

        return true;
    }

    abstract void encode(
        DEROutputStream out)
        throws IOException;
}
