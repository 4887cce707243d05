/*
 * Mutable holder for one int; the no-argument constructor leaves it zero.
 */
package com.melvaza.hopi;

final  public class intScalar {
    public int value;

    public intScalar() {
    }

    public intScalar(int x) {
        value = x;
    }
}
