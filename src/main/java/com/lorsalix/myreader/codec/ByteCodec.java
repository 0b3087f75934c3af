package com.lorsalix.myreader.codec;

/**
 * Big-endian integers of a given width (in bytes) read from and written into byte arrays.
 */
public class ByteCodec {
    public static class ByteCodecException extends Exception {
        public ByteCodecException(String msg) {
            super(msg);
        }
    }

    private static void check(byte[] data, int pos, int width, int max) throws ByteCodecException {
        if (width < 1 || width > max || pos < 0 || pos + width > data.length)
            throw new ByteCodecException("width " + width + " at " + pos + " of " + data.length);
    }

    public static long readLong(byte[] data, int pos, int width) throws ByteCodecException {
        check(data, pos, width, 8);
        long v = 0;
        for (int i = 0; i < width; i++)
            v = (v << 8) | (data[pos + i] & 0xff);
        return v;
    }

    public static int readInt(byte[] data, int pos, int width) throws ByteCodecException {
        check(data, pos, width, 4);
        return (int) readLong(data, pos, width);
    }

    public static short readShort(byte[] data, int pos, int width) throws ByteCodecException {
        check(data, pos, width, 2);
        return (short) readLong(data, pos, width);
    }

    public static void writeLong(long value, byte[] data, int pos, int width) throws ByteCodecException {
        check(data, pos, width, 8);
        for (int i = width - 1; i >= 0; i--, value >>>= 8)
            data[pos + i] = (byte) value;
    }

    public static void writeInt(int value, byte[] data, int pos, int width) {
        for (int i = Math.min(width, 4) - 1; i >= 0; i--, value >>>= 8)
            data[pos + i] = (byte) value;
    }

    public static void writeShort(short value, byte[] data, int pos, int width) throws ByteCodecException {
        check(data, pos, width, 2);
        writeLong(value, data, pos, width);
    }
}
