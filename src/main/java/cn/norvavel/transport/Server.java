/*
 * A listener that takes an adaptor and then starts accepting connections.
 */
package cn.norvavel.transport;

import java.io.IOException;

public interface Server {

    void setIoAdaptor(IoAdaptor<?> ioAdaptor);

    void start() throws IOException;

}
