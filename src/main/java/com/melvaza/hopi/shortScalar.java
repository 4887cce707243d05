package com.melvaza.hopi;

/**
 * holder class, used as "out" and "inout" arguments to remote method.
 */
final public class shortScalar {
    public short value;

    public shortScalar() {
    }

    public shortScalar(short x) {
        value = x;
    }
}
