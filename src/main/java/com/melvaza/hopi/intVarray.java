/*
 * Mutable holder for an int array; the no-argument constructor leaves it null.
 */
package com.melvaza.hopi;

final  public class intVarray {
    public int[] value;

    public intVarray() {
    }

    public intVarray(int[] x) {
        value = x;
    }
}
