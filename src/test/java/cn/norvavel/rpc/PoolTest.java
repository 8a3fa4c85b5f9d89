/*
 * Checks a one-object pool whose objects stay valid while their flag is true. A borrow on the full
 * pool waits until the object is returned, and returning a dead object lets the next borrow get a
 * fresh one.
 */
package cn.norvavel.rpc;

import org.junit.Test;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class PoolTest {

    @Test
    public void deadObjectIsReplacedAfterABorrowFoundThePoolFull() throws Exception {
        final Pool<AtomicBoolean> pool = new Pool<>(new Pool.ObjectFactory<AtomicBoolean>() {
            @Override
            public AtomicBoolean createObject() {
                return new AtomicBoolean(true);
            }

            @Override
            public void destroyObject(AtomicBoolean obj) {
            }

            @Override
            public boolean validateObject(AtomicBoolean alive) {
                return alive.get();
            }
        }, 1, false);
        final AtomicBoolean first = pool.borrowObject();
        // Returns the object 200 ms later from another thread, so the next borrow has to wait for
        // it.
        Executors.newSingleThreadScheduledExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                pool.returnObject(first);
            }
        }, 200, TimeUnit.MILLISECONDS);
        assertSame(first, pool.borrowObject());
        first.set(false);
        pool.returnObject(first);
        assertTrue(pool.borrowObject().get()); // 新建, 不等超时
    }

}
