package com.melvaza.hopi;

import java.util.Arrays;

/**
 * Base64 decoding of PEM bodies, line breaks included.
 */
final class Base64 {
    /**
     * Decodes len bytes of base64 text starting at off; line breaks are skipped.
     */
    static byte[] decode(byte[] src, int off, int len) {
        return java.util.Base64.getMimeDecoder().decode(Arrays.copyOfRange(src, off, off + len));
    }
}
