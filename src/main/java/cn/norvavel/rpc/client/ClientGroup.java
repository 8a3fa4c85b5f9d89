/*
 * Sends RPC messages over a pool of sessions to one host and port; each pooled session is
 * connected with a shared adaptor and given a heartbeat. invokeSync registers a ticket, writes the
 * message on a borrowed session and blocks until the reply or the timeout. invokeAsync registers
 * the ticket with a callback and returns after the write.
 */
package cn.norvavel.rpc.client;

import cn.norvavel.rpc.Pool;
import cn.norvavel.rpc.RpcMessage;
import cn.norvavel.rpc.RpcMessageAdaptor;
import cn.norvavel.transport.Messager;
import cn.norvavel.transport.Session;
import cn.norvavel.transport.Ticket;

import java.util.concurrent.TimeoutException;

public class ClientGroup {

    /**
     * Read when each ticket is created, so a change applies to later calls only.
     */
    public long timeout = 10000; // 毫秒
    private final RpcMessageAdaptor adaptor = new RpcMessageAdaptor();
    private final Pool<Session<RpcMessage>> pool;

    public ClientGroup(final String host, final int port, int size) {
        pool = new Pool<>(new Pool.ObjectFactory<Session<RpcMessage>>() {
            @Override
            public Session<RpcMessage> createObject() throws Exception {
                Session<RpcMessage> sess = Session.connect(host, port, adaptor);
                adaptor.heartbeat(sess);
                return sess;
            }

            @Override
            public void destroyObject(Session<RpcMessage> sess) {
                sess.asyncClose();
            }

            @Override
            public boolean validateObject(Session<RpcMessage> sess) {
                return sess.isActive();
            }
        }, size, false);
    }

    public RpcMessage invokeSync(RpcMessage msg) throws Exception {
        // The ticket exists before the write, so a quick reply already finds it.
        Ticket ticket = adaptor.createTicket(msg, timeout, null);
        send(msg);
        RpcMessage res = ticket.await();
        // await yields null when the deadline passes without a response; the ticket is then
        // removed so it is not kept.
        if (res == null) {
            adaptor.removeTicket(msg.getMsgId());
            throw new TimeoutException("no reply in " + timeout + "ms");
        }
        return res;
    }

    public void invokeAsync(RpcMessage msg, Messager.MessageCallback<RpcMessage> callback) throws Exception {
        adaptor.createTicket(msg, timeout, callback);
        send(msg);
    }

    private void send(RpcMessage msg) throws Exception {
        Session<RpcMessage> sess = pool.borrowObject();
        try {
            sess.write(msg);
        } finally {
            pool.returnObject(sess);
        }
    }

}
