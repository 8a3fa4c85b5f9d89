/*
 * Holds a shared map with the single key "_" mapped to a one-byte array.
 */
package cn.norvavel.rpc.broker;

import cn.norvavel.kit.Multimap;

import java.util.Map;

public class ReplyKit {

    public static Map<String, Object> EmptyMap = Multimap.createMap("_", new byte[1]);

}
