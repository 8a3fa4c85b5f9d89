/*
 * Starts a service for topic greeter against a broker at the given host and port, then calls
 * Greeter.greet once through a proxy and once with a callback. The process exits 0 when the
 * callback prints its result and 1 if none arrives within ten seconds.
 */
package cn.norvavel.rpc.example;

import cn.norvavel.rpc.RpcMessage;
import cn.norvavel.rpc.client.ClientGroup;
import cn.norvavel.rpc.client.RpcInvoker;
import cn.norvavel.rpc.service.RpcBase;
import cn.norvavel.rpc.service.ServiceAdaptor;
import cn.norvavel.transport.Messager;

public class Example {

    public interface Greeter extends RpcBase {
        String greet(String name, int times);
    }

    public static void main(String[] args) throws Exception {
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        ServiceAdaptor service = new ServiceAdaptor("greeter");
        service.addModule(new Greeter() {
            @Override
            public String greet(String name, int times) {
                return "hello " + name + " x" + times;
            }
        });
        service.start(host, port);
        Thread.sleep(500); // 等broker处理声明

        RpcInvoker invoker = new RpcInvoker(new ClientGroup(host, port, 2), "greeter");
        System.out.println("proxy: " + invoker.createProxy(Greeter.class).greet("proxy", 2));
        // The arguments "callback" and 1 travel under the keys ^ and p1, and the String result,
        // not being a map, comes back under ^.
        invoker.invokeMethod("Greeter.greet", new Messager.MessageCallback<RpcMessage>() {
            @Override
            public void onResponse(RpcMessage msg) {
                System.out.println("callback: " + msg.getParam().get("^"));
                System.exit(0);
            }
        }, "callback", 1);
        Thread.sleep(10000);
        System.exit(1);
    }

}
