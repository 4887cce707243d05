/*
 * Declares one method that gives the string form of an implementing value.
 */
package com.melvaza.hopi;

public abstract interface DERString
{
    String getString();
}
