/*
 * Mutable holder for one boolean; the no-argument constructor leaves it false.
 */
package com.melvaza.hopi;

final  public class booleanScalar {
    public boolean value;

    public booleanScalar() {
    }

    public booleanScalar(boolean x) {
        value = x;
    }
}
