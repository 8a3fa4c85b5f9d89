/*
 * Waits for one reply: notifyResponse stores it, releases await and runs any callback, while the
 * deadline is fixed at creation.
 */
package cn.norvavel.transport;

import cn.norvavel.rpc.RpcMessage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Ticket {

    private final CountDownLatch latch = new CountDownLatch(1);
    private final long expireAt;
    private final Messager.MessageCallback<RpcMessage> callback;
    private volatile RpcMessage response;

    Ticket(long timeout, Messager.MessageCallback<RpcMessage> callback) {
        this.expireAt = System.currentTimeMillis() + timeout;
        this.callback = callback;
    }

    public void notifyResponse(RpcMessage msg) {
        response = msg;
        latch.countDown();
        if (callback != null) {
            callback.onResponse(msg);
        }
    }

    public RpcMessage await() throws InterruptedException {
        // Waits only for what is left of the deadline; e.g. a 10000 ms timeout awaited 3000 ms
        // later waits at most 7000 ms, and a passed deadline returns at once, giving null if no
        // reply came.
        latch.await(expireAt - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        return response;
    }

    boolean isExpired() {
        return System.currentTimeMillis() > expireAt;
    }

}
