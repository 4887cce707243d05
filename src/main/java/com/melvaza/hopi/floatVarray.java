/*
 * Mutable holder for a float array; the no-argument constructor leaves it null.
 */
package com.melvaza.hopi;

final  public class floatVarray {
    public float[] value;

    public floatVarray() {
    }

    public floatVarray(float[] x) {
        value = x;
    }
}
