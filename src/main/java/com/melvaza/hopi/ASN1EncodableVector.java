package com.melvaza.hopi;

/**
 * Adds nothing of its own; all behaviour comes from DEREncodableVector.
 */
public class ASN1EncodableVector
    extends DEREncodableVector
{
}
