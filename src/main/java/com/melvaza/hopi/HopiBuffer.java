/*
 * Growable byte buffer that writes and reads primitives, unsigned values, arrays and
 * length-prefixed UTF-8 text in the ByteBuffer's byte order, which is big-endian as wrap creates
 * it. nio_buf wraps raw_buf, and every put calls checkPhysicalSize first, which grows both through
 * realloc while keeping the position. Getters never grow the buffer or check sizes; they leave
 * underflow to the ByteBuffer. Arrays of 2- to 8-byte elements go through typed views, after which
 * nio_buf's position is moved by hand because a view keeps its own position. Data is read back
 * after flip, and the reads must follow the same sequence of types as the writes.
 */
package com.melvaza.hopi;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

public final class HopiBuffer {
    int concat_offset = 0;
    int prefetch_offset = -1;
    /**
     * Backing array of nio_buf; alloc and realloc always replace the two together, so references
     * kept from before a growth go stale.
     */
    public byte[] raw_buf;
    public ByteBuffer nio_buf;

    /**
     * Discards any previous contents; the new buffer has position 0 and a limit equal to nbytes,
     * so all of it counts as free space for puts.
     */
    public void alloc(int nbytes) {
        raw_buf = new byte[nbytes];
        nio_buf = ByteBuffer.wrap(raw_buf);
    }

    /**
     * Swaps in a new array of nbytes, copying only the bytes before the current position and
     * restoring that position; the limit becomes the new capacity and anything past the position
     * is dropped. With no buffer yet, it just allocates.
     */
    public void realloc(int nbytes) {
    if (nio_buf == null) {
        alloc(nbytes);
            return;
    }

    byte[] tmp_buf = new byte[nbytes];
    int old_position = nio_buf.position();
        // Only bytes already written lie before the position, so an empty buffer copies nothing,
        // and a shrink copies just the first nbytes.
        if (old_position != 0)
            System.arraycopy(raw_buf, 0, tmp_buf, 0, Math.min(old_position, nbytes));
    raw_buf = tmp_buf;
        nio_buf = ByteBuffer.wrap(raw_buf);
        // Clamping is needed because ByteBuffer.position throws IllegalArgumentException for a
        // value beyond the new limit; e.g. position 10 with nbytes 4 ends at position 4.
        if (old_position > nbytes)
            old_position = nbytes;
    nio_buf.position(old_position);
    }

    /* Grow by at least the current capacity and at least 128 KiB; a negative sum means int overflow */
    public final void checkPhysicalSize(int size) throws HopiException {
        // remaining is limit minus position, so a lowered limit can force growth even when
        // capacity is unused.
        int remaining = nio_buf.remaining();
        if (size <= remaining)
            return;
        int capacity = nio_buf.capacity();
        int increment = size;
        if (increment < capacity)
            increment = capacity;
        if (increment < HopiContext.Initial_io_buf_size)
            increment = HopiContext.Initial_io_buf_size;
        // The new capacity is the old one plus the largest of size, capacity and
        // Initial_io_buf_size, which leaves at least size bytes free after the position; e.g.
        // capacity C with a size S above both C and Initial_io_buf_size grows to C + S.
        int physical_required = capacity + increment;
        if (physical_required < capacity)
            throw new HopiException(HopiException.ERRNO_MEM_ALLOCATION_FAILURE);
        realloc(physical_required);
    }

    public int capacity() {
        return nio_buf.capacity();
    }

    public int position() {
        return nio_buf.position();
    }

    public int limit() {
        return nio_buf.limit();
    }

    public void limit(int new_lim) {
        nio_buf.limit(new_lim);
    }

    public void rewind() {
        nio_buf.rewind();
    }

    public void position(int pos) {
        nio_buf.position(pos);
    }

    /**
     * After a run of puts, flip sets the limit to the position and the position to 0, so the same
     * bytes can be read back with the getters.
     */
    public void flip() {
        nio_buf.flip();
    }

    public void clear() {
        nio_buf.clear();
    }

    /**
     * A boolean takes one byte, 1 for true and 0 for false; getBool reads any nonzero byte as
     * true.
     */
    public void putBool(boolean xb) throws HopiException {
        this.checkPhysicalSize(1);
        nio_buf.put(xb ? (byte) 1 : (byte) 0);
    }

    public boolean getBool() {
        return nio_buf.get() != 0;
    }

    /**
     * Array puts share one rule: the array must hold logical_length items (else
     * ERRNO_VELEM_GREATER_THAN_VARRAY), and logical_length may not exceed maximum_length (else
     * ERRNO_VELEM_LIMIT_EXCEEDED).
     */
    public void putBoolArray(boolean[] xb, int logical_length, int maximum_length) throws HopiException {
        int physical_length = xb.length;
        if (physical_length < logical_length)
            throw new HopiException(HopiException.ERRNO_VELEM_GREATER_THAN_VARRAY);
        if (logical_length > maximum_length)
            throw new HopiException(HopiException.ERRNO_VELEM_LIMIT_EXCEEDED);
        // The array is converted first and space is checked next; if growth fails, nothing has
        // been written.
        byte[] x = new byte[logical_length];
        for (int i = 0; i < logical_length; i++)
            x[i] = xb[i] ? (byte) 1 : (byte) 0;
        this.checkPhysicalSize(logical_length);
        nio_buf.put(x);
    }

    /**
     * Reads length bytes without any check against dst; dst must hold at least length entries.
     */
    public void getBoolArray(boolean[] dst, int length) throws HopiException {
        byte[] x = new byte[length];
        nio_buf.get(x, 0, length);
        for (int i = 0; i < length; i++)
            dst[i] = x[i] != 0;
    }


    public void putByte(byte x) throws HopiException {
        this.checkPhysicalSize(1);
        nio_buf.put(x);
    }

    public byte getByte() {
        return nio_buf.get();
    }

    /**
     * Only the first logical_length bytes of x are written; the rest of the array is ignored.
     */
    public void putByteArray(byte[] x, int logical_length, int maximum_length) throws HopiException {
        int physical_length = x.length;
        if (physical_length < logical_length)
            throw new HopiException(HopiException.ERRNO_VELEM_GREATER_THAN_VARRAY);
        if (logical_length > maximum_length)
            throw new HopiException(HopiException.ERRNO_VELEM_LIMIT_EXCEEDED);
        this.checkPhysicalSize(logical_length);
        nio_buf.put(x, 0, logical_length);
    }

    /**
     * Throws BufferUnderflowException from the ByteBuffer when fewer than length bytes remain
     * before the limit.
     */
    public void getByteArray(byte[] dst, int length) throws HopiException {
        nio_buf.get(dst, 0, length);
    }


    /**
     * Values 0 to 255 travel in a short; the cast keeps the low 8 bits, so 200 is stored as byte
     * -56 and getUbyte masks it back to 200.
     */
    public void putUbyte(short xu) throws HopiException {
        this.checkPhysicalSize(1);
        nio_buf.put((byte) xu);
    }

    public short getUbyte() {
        return (short) (nio_buf.get() & 0xff);
    }

    public void putUbyteArray(short[] xu, int logical_length, int maximum_length) throws HopiException {
        int physical_length = xu.length;
        if (physical_length < logical_length)
            throw new HopiException(HopiException.ERRNO_VELEM_GREATER_THAN_VARRAY);
        if (logical_length > maximum_length)
            throw new HopiException(HopiException.ERRNO_VELEM_LIMIT_EXCEEDED);
        byte[] x = new byte[logical_length];
        for (int i = 0; i < logical_length; i++)
            x[i] = (byte) xu[i];
        this.checkPhysicalSize(logical_length);
        nio_buf.put(x);
    }

    public void getUbyteArray(short[] dst, int length) throws HopiException {
        byte[] x = new byte[length];
        nio_buf.get(x, 0, length);
        for (int i = 0; i < length; i++)
            dst[i] = (short) (x[i] & 0xff);
    }


    public void putShort(short x) throws HopiException {
        this.checkPhysicalSize(2);
        nio_buf.putShort(x);
    }

    public short getShort() {
        return nio_buf.getShort();
    }

    public void putShortArray(short[] x, int logical_length, int maximum_length) throws HopiException {
        int physical_length = x.length;
        if (physical_length < logical_length)
            throw new HopiException(HopiException.ERRNO_VELEM_GREATER_THAN_VARRAY);
        if (logical_length > maximum_length)
            throw new HopiException(HopiException.ERRNO_VELEM_LIMIT_EXCEEDED);
        // Two bytes per element, so 5 shorts need 10 bytes.
        int needed = logical_length << 1;
        this.checkPhysicalSize(needed);
        // The view starts at nio_buf's current position and shares its storage and byte order, but
        // keeps its own position, so nio_buf must be advanced by hand once the put is done.
        ShortBuffer vb = nio_buf.asShortBuffer();
        vb.put(x, 0, logical_length);
        // Without this advance, the next put would overwrite the array just written.
        nio_buf.position(nio_buf.position() + needed);
    }

    /**
     * Reads through a view the same way; the advance after it is what consumes the bytes from
     * nio_buf.
     */
    public void getShortArray(short[] dst, int length) throws HopiException {
        ShortBuffer vb = nio_buf.asShortBuffer();
        vb.get(dst, 0, length);
        nio_buf.position(nio_buf.position() + (length << 1));
    }


    /**
     * The cast keeps the low 16 bits: 40000 is stored as -25536, and getUshort masks it back to
     * 40000.
     */
    public void putUshort(int xu) throws HopiException {
        this.checkPhysicalSize(2);
        nio_buf.putShort((short) xu);
    }

    public int getUshort() {
        return nio_buf.getShort() & 0xffff;
    }

    public void putUshortArray(int[] xu, int logical_length, int maximum_length) throws HopiException {
        int physical_length = xu.length;
        if (physical_length < logical_length)
            throw new HopiException(HopiException.ERRNO_VELEM_GREATER_THAN_VARRAY);
        if (logical_length > maximum_length)
            throw new HopiException(HopiException.ERRNO_VELEM_LIMIT_EXCEEDED);
        int needed = logical_length << 1;
        // Narrowed into a temporary short array so the view can write it in one bulk put.
        short[] x = new short[logical_length];
        for (int i = 0; i < logical_length; i++)
            x[i] = (short) xu[i];
        this.checkPhysicalSize(needed);
        ShortBuffer vb = nio_buf.asShortBuffer();
        vb.put(x);
        nio_buf.position(nio_buf.position() + needed);
    }

    /**
     * Reads signed shorts and widens each with a 0xffff mask, so the values stay in 0 to 65535.
     */
    public void getUshortArray(int[] dst, int length) throws HopiException {
        short[] x = new short[length];
        ShortBuffer vb = nio_buf.asShortBuffer();
        vb.get(x, 0, length);
        nio_buf.position(nio_buf.position() + (length << 1));
        for (int i = 0; i < length; i++)
            dst[i] = x[i] & 0xffff;
    }

    public void putInt(int x) throws HopiException {
        this.checkPhysicalSize(4);
        nio_buf.putInt(x);
    }

    public int getInt() {
        return nio_buf.getInt();
    }

    public void putIntArray(int[] x, int logical_length, int maximum_length) throws HopiException {
        int physical_length = x.length;
        if (physical_length < logical_length)
            throw new HopiException(HopiException.ERRNO_VELEM_GREATER_THAN_VARRAY);
        if (logical_length > maximum_length)
            throw new HopiException(HopiException.ERRNO_VELEM_LIMIT_EXCEEDED);
        // Four bytes per element, so 3 ints need 12.
        int needed = logical_length << 2;
        this.checkPhysicalSize(needed);
        IntBuffer vb = nio_buf.asIntBuffer();
        vb.put(x, 0, logical_length);
        nio_buf.position(nio_buf.position() + needed);
    }

    public void getIntArray(int[] dst, int length) throws HopiException {
        IntBuffer vb = nio_buf.asIntBuffer();
        vb.get(dst, 0, length);
        nio_buf.position(nio_buf.position() + (length << 2));
    }


    /**
     * Keeps the low 32 bits of xu: 3000000000 is stored as -1294967296, and getUint restores
     * 3000000000.
     */
    public void putUint(long xu) throws HopiException {
        this.checkPhysicalSize(4);
        nio_buf.putInt((int) xu);
    }

    public long getUint() {
        // The long mask widens the int first, so the result stays in the range 0 to 4294967295.
        return nio_buf.getInt() & 0xffffffffL;
    }

    public void putUintArray(long[] xu, int logical_length, int maximum_length) throws HopiException {
        int physical_length = xu.length;
        if (physical_length < logical_length)
            throw new HopiException(HopiException.ERRNO_VELEM_GREATER_THAN_VARRAY);
        if (logical_length > maximum_length)
            throw new HopiException(HopiException.ERRNO_VELEM_LIMIT_EXCEEDED);
        int needed = logical_length << 2;
        int[] x = new int[logical_length];
        for (int i = 0; i < logical_length; i++)
            x[i] = (int) xu[i];
        this.checkPhysicalSize(needed);
        IntBuffer vb = nio_buf.asIntBuffer();
        vb.put(x);
        nio_buf.position(nio_buf.position() + needed);
    }

    /**
     * Each int is masked as a long, as in getUint.
     */
    public void getUintArray(long[] dst, int length) throws HopiException {
        int[] x = new int[length];
        IntBuffer vb = nio_buf.asIntBuffer();
        vb.get(x, 0, length);
        nio_buf.position(nio_buf.position() + (length << 2));
        for (int i = 0; i < length; i++)
            dst[i] = x[i] & 0xffffffffL;
    }


    public void putLlong(long x) throws HopiException {
        this.checkPhysicalSize(8);
        nio_buf.putLong(x);
    }

    public long getLlong() {
        return nio_buf.getLong();
    }

    public void putLlongArray(long[] x, int logical_length, int maximum_length) throws HopiException {
        int physical_length = x.length;
        if (physical_length < logical_length)
            throw new HopiException(HopiException.ERRNO_VELEM_GREATER_THAN_VARRAY);
        if (logical_length > maximum_length)
            throw new HopiException(HopiException.ERRNO_VELEM_LIMIT_EXCEEDED);
        // Eight bytes per element, so 3 longs need 24.
        int needed = logical_length << 3;
        this.checkPhysicalSize(needed);
        LongBuffer vb = nio_buf.asLongBuffer();
        vb.put(x, 0, logical_length);
        nio_buf.position(nio_buf.position() + needed);
    }

    public void getLlongArray(long[] dst, int length) {
        LongBuffer vb = nio_buf.asLongBuffer();
        vb.get(dst, 0, length);
        nio_buf.position(nio_buf.position() + (length << 3));
    }


    public void putFloat(float x) throws HopiException {
        this.checkPhysicalSize(4);
        nio_buf.putFloat(x);
    }

    public float getFloat() {
        return nio_buf.getFloat();
    }

    public void putFloatArray(float[] x, int logical_length, int maximum_length) throws HopiException {
        int physical_length = x.length;
        if (physical_length < logical_length)
            throw new HopiException(HopiException.ERRNO_VELEM_GREATER_THAN_VARRAY);
        if (logical_length > maximum_length)
            throw new HopiException(HopiException.ERRNO_VELEM_LIMIT_EXCEEDED);
        int needed = logical_length << 2;
        this.checkPhysicalSize(needed);
        FloatBuffer vb = nio_buf.asFloatBuffer();
        vb.put(x, 0, logical_length);
        nio_buf.position(nio_buf.position() + needed);
    }

    public void getFloatArray(float[] dst, int length) throws HopiException {
        FloatBuffer vb = nio_buf.asFloatBuffer();
        vb.get(dst, 0, length);
        nio_buf.position(nio_buf.position() + (length << 2));
    }


    public void putDouble(double x) throws HopiException {
        this.checkPhysicalSize(8);
        nio_buf.putDouble(x);
    }

    public double getDouble() {
        return nio_buf.getDouble();
    }

    public void putDoubleArray(double[] x, int logical_length, int maximum_length) throws HopiException {
        int physical_length = x.length;
        if (physical_length < logical_length)
            throw new HopiException(HopiException.ERRNO_VELEM_GREATER_THAN_VARRAY);
        if (logical_length > maximum_length)
            throw new HopiException(HopiException.ERRNO_VELEM_LIMIT_EXCEEDED);
        int needed = logical_length << 3;
        this.checkPhysicalSize(needed);
        DoubleBuffer vb = nio_buf.asDoubleBuffer();
        vb.put(x, 0, logical_length);
        nio_buf.position(nio_buf.position() + needed);
    }

    public void getDoubleArray(double[] dst, int length) throws HopiException {
        DoubleBuffer vb = nio_buf.asDoubleBuffer();
        vb.get(dst, 0, length);
        nio_buf.position(nio_buf.position() + (length << 3));
    }


    /**
     * Writes a 4-byte signed length prefix and then the UTF-8 bytes. byte_max caps the encoded
     * bytes, not the characters, so a two-byte character such as é counts as 2 and takes 6 buffer
     * bytes in total.
     */
    public void putText(String str, int byte_max) throws HopiException {
        byte[] x;
        try {
            /* Use UTF-8, not the platform default */
            x = str.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            throw new HopiException(HopiException.ERRNO_TRANSCODING_FAILURE);
        }
        int length = x.length;
        if (length > byte_max)
            throw new HopiException(HopiException.ERRNO_VTEXT_LIMIT_EXCEEDED);
        // Space for both the prefix and the payload is ensured in one check, so both puts below
        // fit.
        this.checkPhysicalSize(4 + length);
        nio_buf.putInt(length);  // Byte length prefix
        nio_buf.put(x);
    }

    /**
     * Reads the prefix written by putText, then that many bytes, and decodes them as UTF-8.
     */
    public String getText(int byte_max) throws HopiException {
        int length = nio_buf.getInt();  // Byte length prefix
        // The check comes before allocating, so the array is never larger than byte_max.
        if (length > byte_max)
            throw new HopiException(HopiException.ERRNO_VTEXT_LIMIT_EXCEEDED);
        byte[] b = new byte[length];
        nio_buf.get(b, 0, length);
        try {
            return new String(b, "UTF-8");
        }
        catch (UnsupportedEncodingException ex) {
            throw new HopiException(HopiException.ERRNO_TRANSCODING_FAILURE);
        }
    }

    /**
     * Strings are written one by one, and each is checked against byte_max on its own; if one
     * fails, those before it stay in the buffer.
     */
    public void putTextArray(String[] x, int logical_length, int maximum_length, int byte_max) throws HopiException {
    int physical_length = x.length;
    if (physical_length < logical_length)
            throw new HopiException(HopiException.ERRNO_VELEM_GREATER_THAN_VARRAY);
    if (logical_length > maximum_length)
            throw new HopiException(HopiException.ERRNO_VELEM_LIMIT_EXCEEDED);
    for (int i = 0; i < logical_length; i++)
        this.putText(x[i], byte_max);
    }

    /**
     * Reads length prefixed strings in order into dst, applying byte_max to each.
     */
    public void getTextArray(String[] dst, int length, int byte_max) throws HopiException {
    for (int i = 0; i < length; i++)
        dst[i] = getText(byte_max);
    }
};
