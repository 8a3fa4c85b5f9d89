/*
 * Wraps a ByteBuffer with read-side calls; each read advances the buffer's position, and
 * mark/reset let a caller rewind to a saved position, such as the start of a frame not yet fully
 * received.
 */
package cn.norvavel.kit;

import java.nio.ByteBuffer;

public class IoBuffer {

    private final ByteBuffer buf;

    public IoBuffer(ByteBuffer buf) {
        this.buf = buf;
    }

    public ByteBuffer buffer() {
        return buf;
    }

    public int remaining() {
        return buf.remaining();
    }

    public void markReadIndex() {
        buf.mark();
    }

    public void resetReadIndex() {
        buf.reset();
    }

    public byte readByte() {
        return buf.get();
    }

    public int readInt() {
        return buf.getInt();
    }

    public void readBytes(byte[] dst) {
        buf.get(dst);
    }

}
