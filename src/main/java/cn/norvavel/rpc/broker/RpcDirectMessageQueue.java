/*
 * A queue with at most one push session: produce writes each message to that session or drops it
 * when none is set, while consume writes straight to the given destination.
 */
package cn.norvavel.rpc.broker;

import cn.norvavel.rpc.MessageQueue;
import cn.norvavel.rpc.RpcMessage;
import cn.norvavel.transport.Session;

import java.io.IOException;

public class RpcDirectMessageQueue implements MessageQueue {

    private volatile Session<RpcMessage> pushSession;
    private int mask;

    public RpcDirectMessageQueue(String topic) {
    }

    @Override
    public void produce(RpcMessage msg) throws IOException {
        // Read the volatile field once so a concurrent cleanSession cannot null it between the
        // check and the write.
        Session<RpcMessage> sess = pushSession;
        if (sess != null) {
            sess.write(msg);
        }
    }

    @Override
    public void consume(RpcMessage msg, Session<RpcMessage> dest) throws IOException {
        dest.write(msg);
    }

    @Override
    public Session<RpcMessage> topicSession() {
        return pushSession;
    }

    @Override
    public void setPushSession(Session<RpcMessage> sess) {
        pushSession = sess;
    }

    @Override
    public void cleanSession(Session<RpcMessage> sess) {
        // Reference comparison: only the session currently installed is cleared, so closing an
        // older one leaves a newer one in place.
        if (pushSession == sess) {
            pushSession = null;
        }
    }

    @Override
    public int getMask() {
        return mask;
    }

    @Override
    public void setMask(int mask) {
        this.mask = mask;
    }

}
