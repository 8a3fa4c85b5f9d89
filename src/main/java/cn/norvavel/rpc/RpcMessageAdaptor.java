/*
 * Frames, dispatches and answers RpcMessage traffic for a session. decode waits for a full frame:
 * a flag byte that must be -1, then an int length, then the body. onMessage routes requests (ask
 * 0) through handlerMap, using the key from findHandlerKey. It matches responses (ask 1) to
 * pending tickets by message id. Client sessions also get a periodic heartbeat that prunes
 * tickets. On connect, every handler in onConnectOperations runs with a null message.
 */
package cn.norvavel.rpc;

import cn.norvavel.kit.IoBuffer;
import cn.norvavel.transport.IoAdaptor;
import cn.norvavel.transport.Messager;
import cn.norvavel.transport.Session;
import cn.norvavel.transport.Ticket;
import cn.norvavel.transport.TicketManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * IO事件适配器
 *
 */
public class RpcMessageAdaptor extends IoAdaptor<RpcMessage> {

    /**
     * Keyed by the value findHandlerKey returns; registering the same key again replaces the
     * earlier handler.
     */
    protected Map<String, Messager.MessageHandler<RpcMessage>> handlerMap = new ConcurrentHashMap<>();

    protected List<Messager.MessageHandler<RpcMessage>> onConnectOperations = new ArrayList<>();

    /**
     * The built-in heartbeat handler only logs the session id.
     */
    public RpcMessageAdaptor() {
        registerHandler("heartbeat", new Messager.MessageHandler<RpcMessage>() {
            @Override
            public void handleMessage(RpcMessage msg, Session<RpcMessage> sess) throws IOException {
                log.debug("HEARTBEAT::" + sess.id());
            }
        });
    }

    /**
     * Created lazily by the first client heartbeat call, under lock, and shared by all client
     * sessions.
     */
    private ScheduledThreadPoolExecutor heartService = null;

    private Object lock = new Object();

    @Override
    public RpcMessage decode(IoBuffer buf, Session<RpcMessage> session) {
        // Five bytes are the flag byte plus the 4-byte length; anything shorter waits for more
        // data.
        if (buf.remaining() < 5) {
            return null;
        }
        buf.markReadIndex();
        byte flag = buf.readByte();
        // A frame not starting with -1 makes the session close itself and yields no message.
        if (flag != -1) {
            try {
                session.asyncClose();
                return null;
            } catch (Exception e) {
            }
        }
        int len = buf.readInt();
        // The length counts bytes after the 5-byte header. For example, len 100 with 60 bytes
        // remaining rewinds and returns null until more data arrives.
        if (buf.remaining() < len) {
            buf.resetReadIndex();
            return null;
        }
        // Rewinds so deserialize reads the frame from its flag byte.
        buf.resetReadIndex();
        RpcMessage msg = new RpcMessage();
        msg.deserialize(buf);
        return msg;
    }

    @Override
    public IoBuffer encode(RpcMessage msg, Session<RpcMessage> session) {
        // 继承RpcMessage的子类需要序列化
        msg.serialMethod();
        msg.serialize();
        return msg.toBytes();
    }

    @Override
    public Ticket createTicket(RpcMessage req, long timeout, Messager.MessageCallback<RpcMessage> callback) {
        // Tickets live in the shared TicketManager; onMessage later removes them by the response's
        // message id.
        return TicketManager.get().createTicket(req, timeout, callback);
    }

    public Ticket removeTicket(String id) {
        return TicketManager.get().removeTicket(id);
    }

    public void registerHandler(String command, Messager.MessageHandler<RpcMessage> handler) {
        handlerMap.put(command, handler);
    }

    /**
     * Decodes the method fields first, then uses the topic as the dispatch key; subclasses may key
     * differently.
     */
    public String findHandlerKey(RpcMessage msg) {
        msg.deserialMethod();
        return msg.getTopic();
    }

    @Override
    public void onMessage(RpcMessage msg, Session<RpcMessage> sess) throws IOException {
        // 0 marks a request and 1 a response; any other value is ignored.
        int ask = msg.getHeader().getAsk();
        // 业务请求
        if (ask == 0) {
            // 查找处理器
            String handlerKey = findHandlerKey(msg);
            // 没找到处理器则发不支持响应
            if (handlerKey == null) {
                // An unroutable request is echoed back as an empty response, so the caller gets an
                // answer rather than waiting.
                msg.getHeader().setAsk((byte) 1); // 设置是响应消息
                msg.setFieldSize(0);
                sess.write(msg);
                return;
            }
            Messager.MessageHandler<RpcMessage> handler = handlerMap.get(handlerKey);
            // A key with no registered handler drops the message silently.
            if (handler != null) {
                handler.handleMessage(msg, sess);
                return;
            }
        }
        // 响应处理
        else if (ask == 1) {
            // A response without an id cannot be matched to any ticket.
            if (msg.getMsgId() == null || msg.getMsgId().isEmpty()) {
                return;
            }
            Ticket ticket = removeTicket(msg.getMsgId());
            // An unknown or already removed ticket means the response is dropped.
            if (ticket != null) {
                ticket.notifyResponse(msg);
                return;
            }
        }
    }

    public void heartbeat(final Session<RpcMessage> sess) {
        // 服务端不需要发送心跳
        if (sess.isServer()) {
            return;
        }
        // 客户端连接成功后,定时发送心跳请求
        synchronized (lock) {
            if (heartService == null || heartService.isShutdown()) {
                heartService = new ScheduledThreadPoolExecutor(1);
            }
        }
        // Each call schedules its own task on the shared single-thread executor: first run after 6
        // s, then every 360 s. Exceptions are swallowed because a periodic task that throws stops
        // repeating.
        heartService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    TicketManager.get().prune();
                    RpcMessage msg = new RpcMessage(0, 0);
                    msg.setCmd("heartbeat");
                    sess.write(msg);
                } catch (Exception e) {
                }
            }
        }, 6L, 360L, TimeUnit.SECONDS);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSessionConnected(Session<?> sess) throws IOException {
        // The base connection handling runs before the per-connection hooks.
        super.onSessionConnected(sess);
        for (Messager.MessageHandler<RpcMessage> handler : onConnectOperations) {
            handler.handleMessage(null, (Session<RpcMessage>) sess);
        }
    }

}
