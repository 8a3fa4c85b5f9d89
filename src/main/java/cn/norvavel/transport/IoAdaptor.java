/*
 * Base for a session's codec and message handler. Session feeds received bytes to decode until it
 * returns null, passes each decoded message to onMessage and calls encode for each write.
 * Connected sessions are tracked by id from onSessionConnected until onSessionDestroyed.
 */
package cn.norvavel.transport;

import cn.norvavel.kit.IoBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class IoAdaptor<T> {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private final Map<Long, Session<?>> sessions = new ConcurrentHashMap<>();

    public abstract T decode(IoBuffer buf, Session<T> session);

    public abstract IoBuffer encode(T msg, Session<T> session);

    public abstract Ticket createTicket(T req, long timeout, Messager.MessageCallback<T> callback);

    public abstract void onMessage(T msg, Session<T> sess) throws IOException;

    public void onSessionConnected(Session<?> sess) throws IOException {
        sessions.put(sess.id(), sess);
    }

    public void onSessionDestroyed(Session<T> sess) throws IOException {
        sessions.remove(sess.id());
    }

    public Map<Long, Session<?>> getSessions() {
        return sessions;
    }

}
