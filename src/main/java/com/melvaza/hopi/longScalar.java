package com.melvaza.hopi;

/**
 * holder class, used as "out" and "inout" arguments to remote method.
 */
final public class longScalar {
    public long value;

    public longScalar() {
    }

    public longScalar(long x) {
        value = x;
    }
}
