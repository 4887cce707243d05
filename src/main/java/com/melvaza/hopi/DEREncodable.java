package com.melvaza.hopi;

/**
 * Implemented by anything that can hand back its DERObject form.
 */
public interface DEREncodable
{
    DERObject getDERObject();
}
