/*
 * Listens on one address and wraps each accepted connection in a server-side Session started with
 * the configured adaptor. setIoAdaptor has to come before connections arrive, since each new
 * session takes the adaptor held at accept time. start returns after arming the first accept.
 */
package cn.norvavel.transport.aio;

import cn.norvavel.transport.IoAdaptor;
import cn.norvavel.transport.Server;
import cn.norvavel.transport.Session;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;

public class AioServer implements Server {

    private final InetSocketAddress address;
    private IoAdaptor<?> ioAdaptor;

    public AioServer(String host, int port) {
        address = new InetSocketAddress(host, port);
    }

    @Override
    public void setIoAdaptor(IoAdaptor<?> ioAdaptor) {
        this.ioAdaptor = ioAdaptor;
    }

    @Override
    public void start() throws IOException {
        final AsynchronousServerSocketChannel listener = AsynchronousServerSocketChannel.open().bind(address);
        listener.accept(null, new CompletionHandler<AsynchronousSocketChannel, Void>() {
            @Override
            @SuppressWarnings({"rawtypes", "unchecked"})
            public void completed(AsynchronousSocketChannel channel, Void v) {
                // Re-arm first so further connections are accepted while this one is being set up.
                listener.accept(null, this);
                try {
                    new Session(channel, ioAdaptor, true).start();
                } catch (IOException e) {
                    System.err.println("Session start failed: " + e);
                }
            }

            @Override
            public void failed(Throwable e, Void v) {
                // Retry only while the listener is open; once it is closed, a failed accept ends
                // the loop.
                if (listener.isOpen()) {
                    listener.accept(null, this);
                }
            }
        });
        System.out.println("Listening on " + address);
    }

}
