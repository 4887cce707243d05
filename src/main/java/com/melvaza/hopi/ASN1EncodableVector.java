/*
 * Adds no members of its own; all behavior comes from DEREncodableVector.
 */
package com.melvaza.hopi;

import org.bouncycastle.asn1.DEREncodableVector;

public class ASN1EncodableVector
    extends DEREncodableVector
{
}
