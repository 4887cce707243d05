/*
 * Declares one method that yields the DERObject form of an implementing value.
 */
package com.melvaza.hopi;

import org.bouncycastle.asn1.DERObject;

public interface DEREncodable
{
    DERObject getDERObject();
}
