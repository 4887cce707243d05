package com.melvaza.hopi;

/**
 * holder class, used as "out" and "inout" arguments to remote method.
 */
final public class floatScalar {
    public float value;

    public floatScalar() {
    }

    public floatScalar(float x) {
        value = x;
    }
}
