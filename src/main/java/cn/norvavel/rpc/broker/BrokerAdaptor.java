/*
 * Runs broker-side dispatch: requests are routed by command name to produce, consume and declare
 * handlers that share a table of topic queues. declare creates or reuses a topic's queue and makes
 * the declaring session its push session. It also tags that session with the topic and
 * acknowledges. produce stamps the sender's session id and enqueues. consume finds the consumer
 * session by the id in the message and lets the queue deliver to it. When a tagged session is
 * destroyed, its queue drops that session.
 */
package cn.norvavel.rpc.broker;

import cn.norvavel.rpc.MessageQueue;
import cn.norvavel.rpc.RpcMessage;
import cn.norvavel.rpc.RpcMessageAdaptor;
import cn.norvavel.transport.Messager;
import cn.norvavel.transport.Session;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class BrokerAdaptor extends RpcMessageAdaptor {

    /**
     * Case-insensitive keys, so "Orders" and "orders" share one queue; the skip-list map allows
     * concurrent reads.
     */
    private final Map<String, MessageQueue> mqTable = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);

    public BrokerAdaptor() {
        registerHandler("produce", produceHandler);
        registerHandler("consume", consumeHandler);
        registerHandler("declare", declareHandler);
    }

    /**
     * Unlike the base, there is no ask check: every message is handled as a request keyed by cmd.
     * Handlers run only on server-side sessions.
     */
    @Override
    public void onMessage(RpcMessage msg, Session<RpcMessage> sess) throws IOException {
        String handlerKey = findHandlerKey(msg);
        if (handlerKey == null) {
            msg.getHeader().setAsk((byte) 1); // 设置是响应消息
            msg.setFieldSize(0);
            sess.write(msg);
            return;
        }
        if (sess.isServer()) {
            Messager.MessageHandler<RpcMessage> handler = this.handlerMap.get(handlerKey);
            if (handler != null) {
                handler.handleMessage(msg, sess);
                return;
            }
        }
    }

    private Messager.MessageHandler<RpcMessage> produceHandler = new Messager.MessageHandler<RpcMessage>() {
        @Override
        public void handleMessage(RpcMessage msg, Session<RpcMessage> sess) throws IOException {
            MessageQueue mq = findMQ(msg, sess);
            if (mq == null) {
                return;
            }
            // The queue receives the message tagged with the producing session's id.
            msg.setFrom(sess.id());
            msg.serialMethod();
            mq.produce(msg);
        }
    };

    private Messager.MessageHandler<RpcMessage> consumeHandler = new Messager.MessageHandler<RpcMessage>() {
        @Override
        public void handleMessage(RpcMessage msg, Session<RpcMessage> sess) throws IOException {
            MessageQueue mq = findMQ(msg, sess);
            if (mq == null) {
                return;
            }
            // consumer在创建连接时也会将其session传来,供mq使用
            long fromId = msg.getFrom();
            @SuppressWarnings("unchecked")
            Session<RpcMessage> from = (Session<RpcMessage>) getSessions().get(fromId);
            if (from == null || !from.isActive()) {
                return;
            }
            mq.consume(msg, from);
        }
    };

    /**
     * 用于生产者
     */
    private Messager.MessageHandler<RpcMessage> declareHandler = new Messager.MessageHandler<RpcMessage>() {
        @Override
        public void handleMessage(RpcMessage msg, Session<RpcMessage> sess) throws IOException {
            String topic = msg.getTopic().trim();
            MessageQueue mq = null;
            // Locking the table makes lookup-or-create atomic, so concurrent declares of one topic
            // create a single queue; a later declare only replaces its push session.
            synchronized (mqTable) {
                // onSessionDestroyed reads this attribute to find the queue.
                sess.setAttr("topic", topic); // 服务端会话添加主题
                mq = mqTable.get(topic);
                if (mq == null) {
                    mq = new RpcDirectMessageQueue(topic);
                    mq.setPushSession(sess);
                    mqTable.put(topic, mq);
                    log.info("MQ Created: {}", mq);
                } else {
                    mq.setPushSession(sess);
                    log.info("MQ Created: {}", mq);
                }
            }
            // The declaration is acknowledged by echoing the same message as a response.
            msg.getHeader().setAsk((byte) 1);
            System.out.println("msg===" + msg);
            sess.write(msg);
        }
    };

    /**
     * Case-insensitive lookup by topic; null for an undeclared topic, which makes produce and
     * consume drop the message.
     */
    private MessageQueue findMQ(RpcMessage msg, Session<RpcMessage> sess) {
        return mqTable.get(msg.getTopic());
    }

    @Override
    public void onSessionDestroyed(Session<RpcMessage> sess) throws IOException {
        super.onSessionDestroyed(sess);
        // Only sessions that declared a topic carry the attribute; the queue itself stays in the
        // table.
        String topic = (String) sess.getAttr("topic");
        if (topic == null) {
            return;
        }
        MessageQueue mq = mqTable.get(topic);
        if (mq != null) {
            // 将移除当前会话在所有消息队列如果当前是消费者,如果当前是生产者,生命周期结束
            mq.cleanSession(sess);
        }
    }

    /**
     * No-op, so the broker never schedules heartbeats.
     */
    @Override
    public void heartbeat(final Session<RpcMessage> sess) {

    }

    /**
     * Dispatch keys on the command name instead of the topic.
     */
    @Override
    public String findHandlerKey(RpcMessage msg) {
        msg.deserialMethod();
        return msg.getCmd();
    }


}
