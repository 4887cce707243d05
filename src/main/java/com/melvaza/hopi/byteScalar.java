package com.melvaza.hopi;

/**
 * holder class, used as "out" and "inout" arguments to remote method.
 */
final public class byteScalar {
    public byte value;

    public byteScalar() {
    }

    public byteScalar(byte x) {
        value = x;
    }
}
