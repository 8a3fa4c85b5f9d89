/*
 * Serves the methods of registered modules for one topic. On connect it writes a declare message
 * for the topic. Each message later handled for that topic names a method as Interface.method,
 * which invoke finds by reflection and calls with arguments taken from the first parameter map.
 * The same message object goes back as the reply with ask 1 and cmd consume, its fields replaced
 * by the result or emptied on failure.
 */
package cn.norvavel.rpc.service;

import cn.norvavel.kit.Multimap;
import cn.norvavel.rpc.RpcMessage;
import cn.norvavel.rpc.RpcMessageAdaptor;
import cn.norvavel.rpc.broker.ReplyKit;
import cn.norvavel.transport.Messager;
import cn.norvavel.transport.Session;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceAdaptor extends RpcMessageAdaptor {

    private final Map<String, RpcBase> modules = new ConcurrentHashMap<>();
    private final Map<String, Class<?>> types = new ConcurrentHashMap<>();

    public ServiceAdaptor(final String topic) {
        onConnectOperations.add(new Messager.MessageHandler<RpcMessage>() {
            @Override
            public void handleMessage(RpcMessage msg, Session<RpcMessage> sess) throws IOException {
                RpcMessage declare = new RpcMessage(0, 0);
                declare.setCmd("declare");
                declare.setTopic(topic);
                sess.write(declare);
            }
        });
        registerHandler(topic, new Messager.MessageHandler<RpcMessage>() {
            @Override
            public void handleMessage(RpcMessage msg, Session<RpcMessage> sess) throws IOException {
                msg.getHeader().setAsk((byte) 1);
                msg.setCmd("consume");
                try {
                    invoke(msg);
                } catch (Exception e) {
                    log.warn("{} failed: {}", msg.getModule(), e.toString());
                    // Any failure, such as an unknown module or method, a name without a dot or
                    // bad arguments, still gets an empty reply, so the caller does not wait for
                    // its timeout.
                    msg.setFieldSize(0);
                }
                sess.write(msg);
            }
        });
    }

    public void addModule(RpcBase module) {
        // Only interfaces the module's class declares directly are registered, under their simple
        // names; a later module with a same-named interface replaces the earlier one.
        for (Class<?> type : module.getClass().getInterfaces()) {
            modules.put(type.getSimpleName(), module);
            types.put(type.getSimpleName(), type);
        }
    }

    public Session<RpcMessage> start(String host, int port) throws Exception {
        Session<RpcMessage> sess = Session.connect(host, port, this);
        heartbeat(sess);
        return sess;
    }

    @SuppressWarnings("unchecked")
    private void invoke(RpcMessage msg) throws Exception {
        String name = msg.getModule();
        int dot = name.lastIndexOf('.');
        RpcBase module = modules.get(name.substring(0, dot));
        Method method = null;
        // An unknown module gives an empty array, so the lookup ends in NoSuchMethodException.
        // With overloaded names the last match in getMethods order wins. An interface's getMethods
        // lists no Object methods, so a name such as hashCode is not found.
        for (Method m : module == null ? new Method[0] : types.get(name.substring(0, dot)).getMethods()) {
            if (m.getName().equals(name.substring(dot + 1))) {
                method = m;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(name);
        }
        // 参数: 一个Map, 或 {"^": a0, "p1": a1, "p2": a2}
        Class<?>[] paramTypes = method.getParameterTypes();
        Map<String, Object> param = msg.getParam();
        Object[] args = new Object[paramTypes.length];
        // Example: add(3, 4) arrives as {^: 3, p1: 4}; a method whose only parameter is a Map gets
        // the whole map instead.
        if (paramTypes.length == 1 && Map.class.isAssignableFrom(paramTypes[0])) {
            args[0] = param;
        } else {
            for (int i = 0; i < args.length; i++) {
                args[i] = param.get(i == 0 ? "^" : "p" + i);
            }
        }
        // Lets methods of a non-public interface be invoked.
        method.setAccessible(true);
        Object result = method.invoke(module, args);
        if (method.getReturnType() == void.class) {
            msg.setParam(ReplyKit.EmptyMap);
        } else if (result instanceof Map) {
            msg.setParam((Map<String, Object>) result);
        } else if (result instanceof List) {
            msg.setParams((List<Map<String, Object>>) result);
        } else {
            // Any other result, null included, is wrapped as {^: result}, e.g. {^: 7} for add(3,
            // 4).
            msg.setParam(Multimap.<String, Object>createMap("^", result));
        }
    }

}
