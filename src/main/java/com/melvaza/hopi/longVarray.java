/*
 * Mutable holder for a long array; the no-argument constructor leaves it null.
 */
package com.melvaza.hopi;

final  public class longVarray {
    public long[] value;

    public longVarray() {
    }

    public longVarray(long[] x) {
        value = x;
    }
}
