/*
 * Runs the broker: an AIO server bound to the given host and port, with BrokerAdaptor handling
 * messages. main reads host and port from its arguments and joins its own thread so the process
 * stays up.
 */
package cn.norvavel.rpc.broker;

import cn.norvavel.transport.Server;
import cn.norvavel.transport.aio.AioServer;

import java.io.IOException;

public class Broker {

    public Server server;
    BrokerAdaptor ioAdaptor = new BrokerAdaptor();

    public Broker(String host, int port) {
        server = new AioServer(host, port);
        server.setIoAdaptor(ioAdaptor);
    }

    public void start() throws IOException {
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new Broker(args[0], Integer.parseInt(args[1])).start();
        Thread.currentThread().join();
    }

}
