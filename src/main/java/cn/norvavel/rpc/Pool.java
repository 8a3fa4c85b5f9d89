/*
 * A bounded object pool. The queue holds idle objects, and activeCount counts every object created
 * and not yet destroyed, whether idle or borrowed. borrowObject first takes an idle object. If
 * there is none, it creates one while activeCount stays within maxTotal; otherwise it waits up to
 * 10 seconds for a return. returnObject puts valid objects back and destroys invalid ones, which
 * frees their slot.
 */
package cn.norvavel.rpc;

import java.io.Closeable;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class Pool<T> implements Closeable {

    private ObjectFactory<T> factory;
    /**
     * Capacity equals maxTotal, and activeCount caps live objects at maxTotal, so offers of
     * returned objects always find room.
     */
    protected BlockingQueue<T> queue = null;
    private volatile int maxTotal; // 队列最大长度
    protected final AtomicInteger activeCount = new AtomicInteger(0); // 活动数

    /**
     * Pre-fills the pool with up to maxTotal objects.
     */
    public Pool(ObjectFactory<T> factory, int maxTotal) {
        this.factory = factory;
        this.maxTotal = maxTotal;
        queue = new LinkedBlockingQueue<>(maxTotal);
        initActive();
    }

    /**
     * With init false the pool starts empty, and borrowObject creates objects on demand.
     */
    public Pool(ObjectFactory<T> factory, int maxTotal, boolean init) {
        this.factory = factory;
        this.maxTotal = maxTotal;
        queue = new LinkedBlockingQueue<>(maxTotal);
        if (init) {
            initActive();
        }
    }

    /**
     * Destroys only idle objects; borrowed ones are untouched, and activeCount is not reset.
     */
    @Override
    public void close() throws IOException {
        T obj = null;
        while ((obj = queue.poll()) != null) {
            factory.destroyObject(obj);
        }
    }

    public Queue<T> getObjects() {
        return queue;
    }

    /**
     * A failed createObject is printed and skipped without counting, so the pool may start with
     * fewer than maxTotal idle objects.
     */
    private void initActive() {
        for (int i = 0; i < maxTotal; i++) {
            try {
                T t = factory.createObject();
                activeCount.incrementAndGet();
                queue.offer(t);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public T borrowObject() throws Exception {
        T obj = queue.poll();
        if (obj != null) {
            return obj;
        }
        // Incrementing first reserves a slot atomically. For example, with maxTotal 2 and two live
        // objects, a third caller sees 3 > 2 and undoes its increment.
        if (activeCount.incrementAndGet() <= maxTotal) {
            try {
                obj = factory.createObject();
            } catch (Exception e) {
                // Releases the reserved slot so a failed creation does not shrink the pool's
                // capacity.
                activeCount.decrementAndGet();
                throw e;
            }
        } else activeCount.decrementAndGet(); // 池满, 不算新建
        if (obj != null) {
            return obj;
        }
        // The pool is full, so wait for another thread to call returnObject.
        obj = queue.poll(10, TimeUnit.SECONDS);
        if (obj != null) {
            return obj;
        }
        throw new TimeoutException("borrowObject wait time out");
    }

    public void returnObject(T obj) {
        // Destroying an invalid object and decrementing the count lets a later borrowObject create
        // a replacement.
        if (!factory.validateObject(obj)) {
            activeCount.decrementAndGet();
            factory.destroyObject(obj);
            return;
        }
        queue.offer(obj);
    }

    public interface ObjectFactory<T> {

        T createObject() throws Exception;

        void destroyObject(T obj);

        boolean validateObject(T t);
    }

}
