/*
 * Runs a broker on a free loopback port with a calc service and checks it end to end over real
 * sockets. It covers declare replies, empty replies for messages without a cmd or for unknown
 * calls, and timeouts for topics no service declared. It also covers frames split across TCP
 * writes, the decoder's class filter, heartbeats, proxy and callback calls, and a service that
 * disconnects and comes back.
 */
package cn.norvavel.rpc.broker;

import cn.norvavel.kit.Multimap;
import cn.norvavel.rpc.RpcMessage;
import cn.norvavel.rpc.client.ClientGroup;
import cn.norvavel.rpc.client.RpcInvoker;
import cn.norvavel.rpc.service.RpcBase;
import cn.norvavel.rpc.service.ServiceAdaptor;
import cn.norvavel.transport.Messager;
import cn.norvavel.transport.Session;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.DataInputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;

import static org.junit.Assert.*;

public class BrokerTest {

    public interface Calc extends RpcBase {
        List<String> letters(String word);

        int add(int a, int b);

        String join(String a, int b, boolean c);

        Map<String, Object> swap(Map<String, Object> map);

        void touch();
    }

    /**
     * Counted by touch and shared by every test in the class; the check for 1 holds only if touch
     * runs once.
     */
    static int touched;

    public static class CalcImpl implements Calc {
        public List<String> letters(String word) {
            return Arrays.asList(word.split(""));
        }

        public int add(int a, int b) {
            return a + b;
        }

        public String join(String a, int b, boolean c) {
            return a + b + c;
        }

        public Map<String, Object> swap(Map<String, Object> map) {
            // Turns the value of key a into a key: {a: b} becomes {b: a}.
            return Collections.singletonMap((String) map.get("a"), (Object) "a");
        }

        public void touch() {
            touched++;
        }
    }

    static Broker broker;
    static int port;

    @BeforeClass
    public static void startBroker() throws Exception {
        // Bind port 0 on loopback to get a free port, release it, then let the broker bind it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        broker = new Broker("127.0.0.1", port);
        broker.start();
        startService("calc");
    }

    static Session<RpcMessage> startService(String topic) throws Exception {
        ServiceAdaptor service = new ServiceAdaptor(topic);
        service.addModule(new CalcImpl());
        Session<RpcMessage> sess = service.start("127.0.0.1", port);
        // Gives the declare time to reach the broker before callers use the topic.
        Thread.sleep(300);
        return sess;
    }

    static RpcInvoker invoker(String topic) {
        return new RpcInvoker(new ClientGroup("127.0.0.1", port, 2), topic);
    }

    static RpcMessage message(String cmd, String topic) {
        RpcMessage msg = new RpcMessage(0, 0);
        msg.setCmd(cmd);
        msg.setTopic(topic);
        return msg;
    }

    @Test
    public void declareIsAnswered() throws Exception {
        ClientGroup client = new ClientGroup("127.0.0.1", port, 2);
        RpcMessage reply = client.invokeSync(message("declare", "orders"));
        assertEquals(1, reply.getHeader().getAsk());
        assertEquals("orders", reply.getTopic());
        assertEquals(1, client.invokeSync(message("declare", "orders")).getHeader().getAsk());
    }

    @Test
    public void noCmdGetsTheEmptyReplyAndUndeclaredTopicTimesOut() throws Exception {
        ClientGroup client = new ClientGroup("127.0.0.1", port, 1);
        // No cmd: the reply has ask 1 and no fields, so getParam is null.
        RpcMessage msg = message(null, "orders");
        msg.setParam(Multimap.<String, Object>createMap("^", 1));
        RpcMessage reply = client.invokeSync(msg);
        assertEquals(1, reply.getHeader().getAsk());
        assertNull(reply.getParam());
        client.timeout = 300;
        try {
            // No service declared nobody, so no reply comes and invokeSync times out after 300 ms.
            client.invokeSync(message("produce", "nobody"));
            fail();
        } catch (TimeoutException expected) {
        }
    }

    @Test
    public void badFirstByteClosesAndFramesAreReadWhole() throws Exception {
        try (Socket bad = new Socket("127.0.0.1", port)) {
            bad.getOutputStream().write("hello".getBytes());
            // The first byte is not the -1 marker, so the broker closes the connection and read
            // sees end of stream.
            assertEquals(-1, bad.getInputStream().read());
        }
        RpcMessage msg = message("declare", "split");
        msg.serialMethod();
        msg.serialize();
        byte[] frame = msg.toBytes().buffer().array();
        // E.g. with a 100-byte frame, 203 bytes go first and the last 97 after 200 ms, so the
        // third frame arrives in two pieces.
        int len = frame.length * 2 + 3; // 两帧加第三帧的开头
        byte[] frames = ByteBuffer.allocate(frame.length * 3).put(frame).put(frame).put(frame).array();
        try (Socket sock = new Socket("127.0.0.1", port)) {
            sock.getOutputStream().write(frames, 0, len);
            Thread.sleep(200);
            sock.getOutputStream().write(frames, len, frames.length - len);
            DataInputStream in = new DataInputStream(sock.getInputStream());
            sock.setSoTimeout(3000);
            for (int i = 0; i < 3; i++) {
                assertEquals(-1, in.readByte());
                byte[] rest = new byte[in.readInt()];
                in.readFully(rest);
                // The first byte after the length is ask, which a reply sets to 1.
                assertEquals(1, rest[0]);
            }
            // Three frames must bring exactly three replies; a fourth byte within 300 ms fails the
            // test.
            sock.setSoTimeout(300);
            try {
                in.read();
                fail("one reply a frame");
            } catch (SocketTimeoutException expected) {
            }
        }
        // URI lives in java.net, outside the decoder's allowed classes, so decoding fails with
        // IllegalStateException.
        msg.setParam(Multimap.<String, Object>createMap("^", URI.create("x")));
        try {
            broker.ioAdaptor.decode(broker.ioAdaptor.encode(msg, null), null);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void clientSendsHeartbeat() throws Exception {
        final CountDownLatch beat = new CountDownLatch(1);
        broker.ioAdaptor.registerHandler("heartbeat", new Messager.MessageHandler<RpcMessage>() {
            @Override
            public void handleMessage(RpcMessage msg, Session<RpcMessage> sess) {
                // Counts only heartbeats from a session whose topic attribute is beat.
                if ("beat".equals(sess.getAttr("topic"))) {
                    beat.countDown();
                }
            }
        });
        new ClientGroup("127.0.0.1", port, 1).invokeSync(message("declare", "beat"));
        // ClientGroup calls heartbeat on each session it opens, so a beat is expected within 8
        // seconds.
        assertTrue(beat.await(8, TimeUnit.SECONDS));
    }

    @Test
    public void proxyCallsReturnWhatTheServiceComputed() throws Exception {
        RpcInvoker invoker = invoker("calc");
        Calc calc = invoker.createProxy(Calc.class);
        invoker.createProxy(Runnable.class);
        assertEquals(Arrays.asList("a", "b"), calc.letters("ab"));
        assertEquals(7, calc.add(3, 4));
        assertEquals("x2true", calc.join("x", 2, true));
        assertEquals(Collections.singletonMap("b", "a"), calc.swap(Collections.<String, Object>singletonMap("a", "b")));
        calc.touch();
        // The service runs in this JVM, so the call's effect shows in touched.
        assertEquals(1, touched);
        // Object methods on the proxy resolve against the invoker: hashCode matches the invoker's
        // and toString has its form.
        assertTrue(calc.equals(calc));
        assertEquals(invoker.hashCode(), calc.hashCode());
        assertTrue(calc.toString().startsWith("RpcInvoker["));
        try {
            // Four arguments for a two-parameter method are rejected with
            // IllegalArgumentException.
            invoker.invokeMethod("Calc.add", null, 1, 2, 3, 4);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void callbackGetsTheResultAndUnknownCallsFailAtOnce() throws Exception {
        final BlockingQueue<RpcMessage> replies = new LinkedBlockingQueue<>();
        Messager.MessageCallback<RpcMessage> callback = new Messager.MessageCallback<RpcMessage>() {
            @Override
            public void onResponse(RpcMessage msg) {
                replies.add(msg);
            }
        };
        RpcInvoker invoker = invoker("calc");
        invoker.invokeMethod("Calc.add", callback, 1, 2);
        assertEquals(3, replies.poll(5, TimeUnit.SECONDS).getParam().get("^"));
        // Calc lists no hashCode method and no module is named Missing, so the service answers
        // both with an empty reply, which arrives before any timeout.
        invoker.invokeMethod("Calc.hashCode", callback);
        invoker.invokeMethod("Missing.four", callback);
        assertNull(replies.poll(5, TimeUnit.SECONDS).getParam()); // 空响应, 不等超时
        assertNull(replies.poll(5, TimeUnit.SECONDS).getParam());
    }

    @Test
    public void closedServiceIsDroppedAndARestartedOneAnswers() throws Exception {
        Session<RpcMessage> sess = startService("echo");
        ClientGroup client = new ClientGroup("127.0.0.1", port, 1);
        Calc calc = new RpcInvoker(client, "echo").createProxy(Calc.class);
        assertEquals(2, calc.add(1, 1));
        // Once the service's session closes, nothing serves echo, so the next call times out after
        // 500 ms.
        sess.asyncClose();
        Thread.sleep(300);
        client.timeout = 500;
        try {
            calc.add(1, 1);
            fail();
        } catch (UndeclaredThrowableException e) {
            // The proxy wraps the checked TimeoutException, which add does not declare, in
            // UndeclaredThrowableException.
            assertTrue(e.getCause() instanceof TimeoutException);
        }
        // A new service declares echo again, and the same proxy is answered.
        startService("echo");
        assertEquals(4, calc.add(2, 2));
    }

}
