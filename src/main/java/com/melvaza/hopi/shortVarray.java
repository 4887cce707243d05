/*
 * Mutable holder for a short array; the no-argument constructor leaves it null.
 */
package com.melvaza.hopi;

final  public class shortVarray {
    public short[] value;

    public shortVarray() {
    }

    public shortVarray(short[] x) {
        value = x;
    }
}
