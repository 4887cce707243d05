/*
 * Mutable holder for a byte array; the no-argument constructor leaves it null.
 */
package com.melvaza.hopi;

final  public class byteVarray {
    public byte[] value;

    public byteVarray() {
    }

    public byteVarray(byte[] x) {
        value = x;
    }
}
