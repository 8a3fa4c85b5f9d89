/*
 * Wraps one asynchronous socket connection bound to an adaptor. start registers the session and
 * arms a read. Each completed read appends to the pending bytes, decodes and handles each message
 * found until decode returns null, then reads again while the channel stays open. write encodes a
 * message and blocks until every byte is out. asyncClose closes the channel and notifies the
 * adaptor once.
 */
package cn.norvavel.transport;

import cn.norvavel.kit.IoBuffer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class Session<T> {

    /**
     * Shared counter, so ids are unique within the process and start at 1.
     */
    private static final AtomicLong ids = new AtomicLong();

    private final long id = ids.incrementAndGet();
    private final AsynchronousSocketChannel channel;
    private final IoAdaptor<T> adaptor;
    private final boolean server;
    private final Map<String, Object> attrs = new ConcurrentHashMap<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final ByteBuffer readBuf = ByteBuffer.allocate(8192);
    /**
     * Bytes received but not yet decoded, carried from one read to the next.
     */
    private ByteBuffer pending = ByteBuffer.allocate(0);

    public Session(AsynchronousSocketChannel channel, IoAdaptor<T> adaptor, boolean server) {
        this.channel = channel;
        this.adaptor = adaptor;
        this.server = server;
    }

    public static <T> Session<T> connect(String host, int port, IoAdaptor<T> adaptor) throws Exception {
        AsynchronousSocketChannel channel = AsynchronousSocketChannel.open();
        channel.connect(new InetSocketAddress(host, port)).get();
        Session<T> sess = new Session<>(channel, adaptor, false);
        sess.start();
        return sess;
    }

    public void start() throws IOException {
        adaptor.onSessionConnected(this);
        channel.read(readBuf, null, reader);
    }

    private final CompletionHandler<Integer, Void> reader = new CompletionHandler<Integer, Void>() {
        @Override
        public void completed(Integer n, Void v) {
            // A negative count means end of stream: the peer closed.
            if (n < 0) {
                asyncClose();
                return;
            }
            readBuf.flip();
            // Leftover plus new bytes go into a fresh buffer; e.g. 3 undecoded bytes and a 10-byte
            // read give 13 bytes, and whatever decode leaves unread stays for the next read.
            pending = ByteBuffer.allocate(pending.remaining() + n).put(pending).put(readBuf);
            pending.flip();
            readBuf.clear();
            try {
                IoBuffer buf = new IoBuffer(pending);
                T msg;
                while ((msg = adaptor.decode(buf, Session.this)) != null) {
                    adaptor.onMessage(msg, Session.this);
                }
            } catch (Exception e) {
                adaptor.log.warn("Session {}: {}", id, e.toString());
                // A decode or handler error closes the session, which also stops the next read
                // below.
                asyncClose();
            }
            if (isActive()) {
                channel.read(readBuf, null, this);
            }
        }

        @Override
        public void failed(Throwable e, Void v) {
            asyncClose();
        }
    };

    public void write(T msg) throws IOException {
        ByteBuffer buf = adaptor.encode(msg, this).buffer();
        // Locking on the channel keeps frames from concurrent writers from interleaving; the loop
        // repeats because one write may send only part of the buffer.
        synchronized (channel) {
            try {
                while (buf.hasRemaining()) {
                    channel.write(buf).get();
                }
            } catch (Exception e) {
                asyncClose();
                throw new IOException(e);
            }
        }
    }

    public void asyncClose() {
        // compareAndSet lets only the first caller close and notify the adaptor.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        try {
            channel.close();
            adaptor.onSessionDestroyed(this);
        } catch (IOException e) {
            adaptor.log.warn("Session {} close: {}", id, e.toString());
        }
    }

    public long id() {
        return id;
    }

    public boolean isServer() {
        return server;
    }

    public boolean isActive() {
        return channel.isOpen();
    }

    public void setAttr(String key, Object value) {
        attrs.put(key, value);
    }

    public Object getAttr(String key) {
        return attrs.get(key);
    }

}
