package com.melvaza.hopi;

import static com.melvaza.hopi.HopiFailureTest.assertFails;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HopiBufferTest {
    static HopiBuffer buffer(int nbytes) {
        HopiBuffer buf = new HopiBuffer();
        buf.alloc(nbytes);
        return buf;
    }

    @Test
    public void everyTypeRoundTrips() throws HopiException {
        // 8 bytes: every put below grows the buffer as it needs.
        HopiBuffer buf = buffer(8);
        buf.putBool(true);
        buf.putByte((byte) -2);
        buf.putUbyte((short) 255);
        buf.putShort((short) -3);
        buf.putUshort(65535);
        buf.putInt(-4);
        buf.putUint(4294967295L);
        buf.putLlong(-5L);
        buf.putFloat(1.5f);
        buf.putDouble(-2.25);
        buf.putText("h\u00e9llo", 6);
        buf.putBoolArray(new boolean[] {true, false, true}, 2, 2);
        buf.putByteArray(new byte[] {1, 2, 3}, 2, 2);
        buf.putUbyteArray(new short[] {200, 7, 9}, 2, 2);
        buf.putShortArray(new short[] {-1, 2, 3}, 2, 2);
        buf.putUshortArray(new int[] {65535, 2, 3}, 2, 2);
        buf.putIntArray(new int[] {-1, 2, 3}, 2, 2);
        buf.putUintArray(new long[] {4294967295L, 2, 3}, 2, 2);
        buf.putLlongArray(new long[] {-1, 2, 3}, 2, 2);
        buf.putFloatArray(new float[] {-1, 2, 3}, 2, 2);
        buf.putDoubleArray(new double[] {-1, 2, 3}, 2, 2);
        buf.putTextArray(new String[] {"a", "bc", "d"}, 2, 2, 2);
        int end = buf.position();
        buf.flip();

        assertTrue(buf.getBool());
        assertEquals(-2, buf.getByte());
        assertEquals(255, buf.getUbyte());
        assertEquals(-3, buf.getShort());
        assertEquals(65535, buf.getUshort());
        assertEquals(-4, buf.getInt());
        assertEquals(4294967295L, buf.getUint());
        assertEquals(-5L, buf.getLlong());
        assertEquals(1.5f, buf.getFloat(), 0);
        assertEquals(-2.25, buf.getDouble(), 0);
        assertEquals("h\u00e9llo", buf.getText(6));
        boolean[] bools = new boolean[2];
        buf.getBoolArray(bools, 2);
        assertArrayEquals(new boolean[] {true, false}, bools);
        byte[] bytes = new byte[2];
        buf.getByteArray(bytes, 2);
        assertArrayEquals(new byte[] {1, 2}, bytes);
        short[] ubytes = new short[2];
        buf.getUbyteArray(ubytes, 2);
        assertArrayEquals(new short[] {200, 7}, ubytes);
        short[] shorts = new short[2];
        buf.getShortArray(shorts, 2);
        assertArrayEquals(new short[] {-1, 2}, shorts);
        int[] ushorts = new int[2];
        buf.getUshortArray(ushorts, 2);
        assertArrayEquals(new int[] {65535, 2}, ushorts);
        int[] ints = new int[2];
        buf.getIntArray(ints, 2);
        assertArrayEquals(new int[] {-1, 2}, ints);
        long[] uints = new long[2];
        buf.getUintArray(uints, 2);
        assertArrayEquals(new long[] {4294967295L, 2}, uints);
        long[] llongs = new long[2];
        buf.getLlongArray(llongs, 2);
        assertArrayEquals(new long[] {-1, 2}, llongs);
        float[] floats = new float[2];
        buf.getFloatArray(floats, 2);
        assertArrayEquals(new float[] {-1, 2}, floats, 0);
        double[] doubles = new double[2];
        buf.getDoubleArray(doubles, 2);
        assertArrayEquals(new double[] {-1, 2}, doubles, 0);
        String[] texts = new String[2];
        buf.getTextArray(texts, 2, 2);
        assertArrayEquals(new String[] {"a", "bc"}, texts);
        assertEquals(end, buf.position());
    }

    @Test
    public void arraysPutTheirLogicalLength() throws HopiException {
        // One item of each longer array fits a fresh 128 KiB buffer that the whole would overflow.
        HopiBuffer buf = buffer(131072);
        buf.putShortArray(new short[70000], 1, 70000);
        buf.putIntArray(new int[40000], 1, 40000);
        buf.putLlongArray(new long[20000], 1, 20000);
        buf.putFloatArray(new float[40000], 1, 40000);
        buf.putDoubleArray(new double[20000], 1, 20000);
        assertEquals(2 + 4 + 8 + 4 + 8, buf.position());
        assertEquals(131072, buf.capacity());
        // Growth keeps what was written before it.
        buf = buffer(4);
        buf.putInt(7);
        buf.putLlong(8);
        assertEquals(4 + 131072, buf.capacity());
        buf.flip();
        assertEquals(7, buf.getInt());
        assertEquals(8, buf.getLlong());
    }

    @Test
    public void errors() throws HopiException {
        assertFails(5000087, () -> buffer(16).putByteArray(new byte[1], 2, 2));
        assertFails(5000087, () -> buffer(16).putIntArray(new int[1], 2, 2));
        assertFails(5000086, () -> buffer(16).putDoubleArray(new double[3], 3, 2));
        assertFails(5000086, () -> buffer(16).putTextArray(new String[3], 3, 2, 9));
        assertFails(5000088, () -> buffer(16).putText("\u00e9\u00e9", 3));
        HopiBuffer buf = buffer(16);
        buf.putText("abcd", 4);
        buf.flip();
        assertFails(5000088, () -> buf.getText(3));
    }
}
