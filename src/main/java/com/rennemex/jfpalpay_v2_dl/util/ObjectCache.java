/*
 * One eagerly created instance wraps a ConcurrentHashMap, so threads may get and put at the same
 * time. A later put under a key replaces the earlier object, and get returns null for an unknown
 * key.
 */
package com.rennemex.jfpalpay_v2_dl.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide cache of objects parsed from the resource package, by key.
 */
public final class ObjectCache {
    private static final ObjectCache instance = new ObjectCache();
    private final ConcurrentHashMap<String, Object> objects = new ConcurrentHashMap<>();

    private ObjectCache() {
    }

    public static ObjectCache getInstance() {
        return instance;
    }

    public Object get(String key) {
        return objects.get(key);
    }

    public void put(String key, Object value) {
        objects.put(key, value);
    }
}
