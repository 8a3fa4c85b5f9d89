/*
 * A single shared registry of pending tickets keyed by message id: createTicket numbers the
 * request and stores its ticket, removeTicket takes one out, and prune drops those past their
 * deadline.
 */
package cn.norvavel.transport;

import cn.norvavel.rpc.RpcMessage;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TicketManager {

    private static final TicketManager instance = new TicketManager();

    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();

    public static TicketManager get() {
        return instance;
    }

    public Ticket createTicket(RpcMessage req, long timeout, Messager.MessageCallback<RpcMessage> callback) {
        // Ids are decimal counts from 1, so the request's msgId becomes "1", "2" and so on.
        String id = String.valueOf(ids.incrementAndGet());
        req.setMsgId(id);
        Ticket ticket = new Ticket(timeout, callback);
        tickets.put(id, ticket);
        return ticket;
    }

    public Ticket removeTicket(String id) {
        return tickets.remove(id);
    }

    public void prune() {
        Iterator<Ticket> it = tickets.values().iterator();
        while (it.hasNext()) {
            if (it.next().isExpired()) {
                // The concurrent map's iterator allows removal while iterating.
                it.remove();
            }
        }
    }

}
