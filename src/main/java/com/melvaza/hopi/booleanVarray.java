/*
 * Mutable holder for a boolean array; the no-argument constructor leaves it null.
 */
package com.melvaza.hopi;

final  public class booleanVarray {
    public boolean[] value;

    public booleanVarray() {
    }

    public booleanVarray(boolean[] x) {
        value = x;
    }
}
