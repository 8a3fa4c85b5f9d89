package cn.norvavel.rpc;

import cn.norvavel.transport.Session;

import java.io.IOException;

/**
 * Contract for one broker topic: producers feed messages in, and consume answers a consumer's
 * request on its session.
 */
public interface MessageQueue {

    /**
     * 生产消息
     */
    public void produce(RpcMessage msg) throws IOException;

    /**
     * 消费消息
     *
     * @param msg  来自consumer,只用于生成response
     * @param dest consumer
     */
    public void consume(RpcMessage msg, Session<RpcMessage> dest) throws IOException;

    /**
     * 内部设定 消费模式 push
     *
     * @return topicSession 本主题对应的session ,RpcDirectMessageQueue
     */
    public Session<RpcMessage> topicSession();

    /**
     * producer在注册的动作里设置 消费模式 push
     */
    public void setPushSession(Session<RpcMessage> sess);

    /**
     * 会话断开,清除消息队列已失效的会话
     */
    public void cleanSession(Session<RpcMessage> sess);

    /**
     * 订阅的主题
     */
    public int getMask();

    /**
     * Sets the value that getMask returns.
     */
    public void setMask(int mask);

}
