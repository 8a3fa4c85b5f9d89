/*
 * A HashMap with a factory that builds a map holding one given entry.
 */
package cn.norvavel.kit;

import java.util.HashMap;

public class Multimap<K, V> extends HashMap<K, V> {

    public static <K, V> Multimap<K, V> createMap(K key, V value) {
        Multimap<K, V> map = new Multimap<>();
        map.put(key, value);
        return map;
    }

}
