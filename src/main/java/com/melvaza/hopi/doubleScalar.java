package com.melvaza.hopi;

/**
 * holder class, used as "out" and "inout" arguments to remote method.
 */
final public class doubleScalar {
    public double value;

    public doubleScalar() {
    }

    public doubleScalar(double x) {
        value = x;
    }
}
