/*
 * Mutable holder for a double array; the no-argument constructor leaves it null.
 */
package com.melvaza.hopi;

final  public class doubleVarray {
    public double[] value;

    public doubleVarray() {
    }

    public doubleVarray(double[] x) {
        value = x;
    }
}
