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

}
