/*
 * Turns calls on a dynamic proxy of an interface into RPC messages for the configured topic, sent
 * through the shared ClientGroup. createProxy must run first: it records the proxy class against
 * the interface's simple name. invoke answers equals, hashCode and toString locally. Other calls
 * get a module name "Interface.method", and their arguments are packed into message params. The
 * call is then sent synchronously, and the reply is unpacked by the declared return type.
 * invokeMethod is the asynchronous path, taking an explicit module name and a callback.
 */
package cn.norvavel.rpc.client;

import cn.norvavel.kit.Multimap;
import cn.norvavel.rpc.RpcMessage;
import cn.norvavel.transport.Messager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RpcInvoker implements InvocationHandler{

	/**
	 * Keyed by the generated proxy class, not the interface, because invoke only has the proxy
	 * object to look up.
	 */
	private Map<Object, String> modules = new HashMap<Object, String>();
	private ClientGroup client;
	private String topic;

	public RpcInvoker(ClientGroup client, String topic){
		this.client = client;
		this.topic = topic;
	}

	/**
	 * A null args array is treated as no arguments, and the reply goes to the callback instead of
	 * being returned.
	 */
	public void invokeMethod(String module, Messager.MessageCallback<RpcMessage> callback, Object...args) throws Exception{
		
			RpcMessage msg = new RpcMessage(0, 0);

			msg.setTopic(topic);
			msg.getHeader().setCompress((byte)1);

			msg.setProduct();
			msg.setModule(module);
			parseArgs(msg, args != null ? args : new Object[0]);

			client.invokeAsync(msg, callback);
		
	}
	
	private Object invokeSync(Class<?> returnType, String module, Object[] args) throws Exception{
		
			RpcMessage msg = new RpcMessage(0, 0);

			msg.setTopic(topic);
			msg.getHeader().setCompress((byte)1);

			msg.setProduct();
			msg.setModule(module);
			parseArgs(msg, args);

			msg = client.invokeSync(msg);
	
			return parseReturn(msg, returnType);
	}
	
	/**
	 * A single Map argument is used as the params directly. Otherwise the first argument goes
	 * under "^" and later ones under "p1" and "p2", so (a, b, c) gives {^:a, p1:b, p2:c}.
	 */
	private void parseArgs(RpcMessage msg, Object[] args){
		
		if(args.length == 0){
			return;
		}else if(args.length == 1){
			Object obj = args[0];
			if(obj instanceof Map){
				msg.setParam((Map<String,Object>)obj);
			}else{
				msg.setParam(Multimap.<String,Object>createMap("^", obj));
			}
		}else if(args.length > 1 && args.length <= 3){
			Object obj = args[0];
			Multimap<String,Object> map = Multimap.<String,Object>createMap("^", obj);
			for(int i = 1;i<args.length;i++){
				map.put("p"+i, args[i]);
			}
			msg.setParam(map);
		}
		// This is reached only after no branch set params, so more than three arguments fail
		// before anything is sent.
		if(args.length > 3)
			throw new IllegalArgumentException("基础数据类型支持最多3个参数, 三个以上用一个Map替代");
	}

	/**
	 * Any return type other than Map or List reads the value stored under "^", the same key
	 * parseArgs uses for a lone argument.
	 */
	private <T> T parseReturn(RpcMessage msg, Class<T> returnType){
		
		if(returnType == Map.class)
			return (T)msg.getParam();
		else if(returnType == List.class)
			return (T)msg.getParams();
		
		return (T)msg.getParam().get("^");
	}
	
	public <T> T createProxy(Class<T> clazz){
		T t = (T) Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{clazz}, this);
		this.modules.put(t.getClass(), clazz.getSimpleName());
		return t;
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		
		if (args == null)
			args = new Object[0];
		Object value = handleLocalMethod(proxy, method, args);
		if (value != REMOTE_METHOD_CALL) {
			return value;
		}
		
		//return提供更多的return类型
		Class<?> returnType = method.getReturnType();
		// After createProxy(Foo.class), calling bar sends module "Foo.bar". An unregistered proxy
		// class yields "null.bar".
		String module = modules.get(proxy.getClass())+"."+method.getName();
		return invokeSync(returnType, module, args);
	}
	
	
	protected Object handleLocalMethod(Object proxy, Method method, Object[] args) throws Throwable{
		String methodName = method.getName();
		Class[] params = method.getParameterTypes();

		if (methodName.equals("equals") && (params.length == 1) && (params[0].equals(Object.class))) {
            Object other = args[0];
            if ((other == null) || (!Proxy.isProxyClass(other.getClass()))) {
                return new Boolean(false);
            }
            RpcInvoker handler = (RpcInvoker) Proxy.getInvocationHandler(other);
            // RpcInvoker does not override equals, so two proxies are equal only when they share
            // this same invoker instance.
            return new Boolean(equals(handler));
        }
        if (methodName.equals("hashCode") && (params.length == 0)) {
            return new Integer(hashCode());
        }
        if (methodName.equals("toString") && (params.length == 0)) {
            // The concatenation calls the invoker's own toString, not the proxy's, so it does not
            // loop back here.
            return "RpcInvoker[" + this + "]";
        }
        return REMOTE_METHOD_CALL;
	}
	
	/**
	 * Compared by identity, so no value returned by a local method can be mistaken for it.
	 */
	private final static Object REMOTE_METHOD_CALL = new Object();

}
