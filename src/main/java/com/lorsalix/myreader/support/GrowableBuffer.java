/*
 * Wraps a byte array with one cursor that reads and writes share, so a get after a put reads the
 * bytes following those just written. Put methods grow the array through ensureCapacity. Get and
 * read methods throw BufferUnderflowException only when a request would pass the array's end,
 * which may include zero bytes never written. Multi-byte values are encoded and decoded by
 * ByteCodec at the cursor.
 */
package com.lorsalix.myreader.support;

import com.lorsalix.myreader.codec.ByteCodec;

import java.nio.BufferUnderflowException;

/*
 *
 * 可自由读写和扩容的缓存区，既可用来当作ByteBuffer使用，也可以像从文件中读取数据一样使用
 *
 */
public class GrowableBuffer {

    private byte[] data;
    private int position;

    private GrowableBuffer() {
    }

    /**
     * capacity must not be negative; 0 is allowed, since the first put grows the array.
     */
    public static GrowableBuffer allocate(int capacity) {
        GrowableBuffer pThis = new GrowableBuffer();
        pThis.data = new byte[capacity];
        pThis.position = 0;
        return pThis;
    }

    /**
     * Returns null for a null or empty array; otherwise the buffer uses rawData itself, so outside
     * changes show through until a growth replaces the array.
     */
    public static GrowableBuffer wrap(byte[] rawData) {
        GrowableBuffer pThis = null;
        if (rawData == null || rawData.length == 0)
            return pThis;

        pThis = new GrowableBuffer();
        pThis.data = rawData;
        pThis.position = 0;
        return pThis;
    }

    public int getPosition() {
        return position;
    }

    public void putByte(byte value) {
        ensureCapacity(1);
        data[position] = value;
        position++;
    }

    public byte getByte() {
        if (position + 1 > data.length)
            throw new BufferUnderflowException();

        byte ret;

        ret = data[position];
        position++;

        return ret;
    }

    public void putShort(short value) throws ByteCodec.ByteCodecException {
        ensureCapacity(2);
        ByteCodec.writeShort(value,data,position,2);
        position += 2;
    }

    public short getShort() throws ByteCodec.ByteCodecException {
        if (position + 2 > data.length)
            throw new BufferUnderflowException();

        short ret = ByteCodec.readShort(data,position,2);
        position += 2;

        return ret;
    }

    public void putInt(int value) {
        ensureCapacity(4);
        ByteCodec.writeInt(value,data,position,4);
        position += 4;
    }

    public int getInt() throws ByteCodec.ByteCodecException {
        if(position + 4 > data.length)
            throw new BufferUnderflowException();

        int ret = ByteCodec.readInt(data,position,4);
        position += 4;

        return ret;
    }

    public void putLong(long value) throws ByteCodec.ByteCodecException {
        ensureCapacity(8);
        ByteCodec.writeLong(value,data,position,8);
        position += 8;
    }

    public long getLong() throws ByteCodec.ByteCodecException {
        if((position + 8) > data.length)
            throw new BufferUnderflowException();

        long ret = ByteCodec.readLong(data,position,8);
        position += 8;

        return ret;
    }

    /**
     * A negative offset or length throws BufferUnderflowException; an offset plus length past the
     * end of bytes throws from System.arraycopy after the buffer may already have grown.
     */
    public void writeBytes(byte[] bytes,int offset,int length) {
        if (bytes == null)
            throw new NullPointerException();

        if (offset < 0)
            throw new BufferUnderflowException();

        if (length < 0 )
            throw  new BufferUnderflowException();

        ensureCapacity(length);

        System.arraycopy(bytes, offset, data, position, length);
        position += length;
    }

    /**
     * The bound is the array length, not the amount written, and position stays unchanged when a
     * check throws.
     */
    public void readBytes(byte[] bytes,int offset,int length) {
        if (bytes == null)
            throw new NullPointerException();

        if (offset < 0)
            throw new BufferUnderflowException();

        if (length < 0 )
            throw  new BufferUnderflowException();

        if((position + length) > data.length)
            throw new BufferUnderflowException();

        System.arraycopy(data, position, bytes, offset, length);
        position += length;
    }

    public void readInto(byte[] bytes) {
        readBytes(bytes,0,bytes.length);
    }

    /**
     * Copies from absolute offsets and leaves position alone; a negative offset or length fails in
     * the array allocation or in System.arraycopy.
     */
    public byte[] slice(int offset,int length) {
        if(this.data == null)
            throw new NullPointerException();

        if((offset + length) > this.data.length)
            throw new BufferUnderflowException();

        byte[] retBytes;
        retBytes = new byte[length];
        System.arraycopy(this.data,offset,retBytes,0,length);

        return retBytes;
    }

    // 容量不足时扩容为原来的两倍，仍不够则扩到所需大小
    public void ensureCapacity(int newBytes) {
        // Example: capacity 4 at position 3, putInt needs 7, so the array doubles to 8; from
        // capacity 0 doubling gives 0, so the needed size is used instead.
        int currpos = position + newBytes;

        if (currpos > data.length) {
            int newCap;

            newCap  = data.length * 2;
            if (newCap < currpos)
                newCap = currpos;

            byte[] arry;
            arry = new byte[newCap];
            // Copies the whole old array, including bytes after position.
            System.arraycopy(data,0,arry,0,data.length);
            data = arry;
        }
    }

}
