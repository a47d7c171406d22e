package com.vmware.vwsa.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * LRU with key TTL
 *
 * @param <T> value type
 */
public class LruWithTtl<T> {
    private final long ttl;
    private final Map<String, Holder<T>> cache;

    /**
     * ttl is in milliseconds, compared against System.currentTimeMillis().
     */
    public LruWithTtl(int size, long ttl) {
        if (ttl <= 0)
            throw new IllegalArgumentException("TTL must be greater than zero");
        this.ttl = ttl;
        // Access order true makes every get move the entry to the tail, so the eldest is the least
        // recently used. After a put that brings size above the limit, it is dropped.
        this.cache = new LinkedHashMap<String, Holder<T>>(size / 2, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, Holder<T>> eldest) {
                return size() > size;
            }
        };
    }

    private static class Holder<T> {
        T data;
        long timeExpire;

        Holder(T data, long ttl) {
            this.data = data;
            refreshTtl(ttl);
        }

        boolean expired() {
            // Expired only strictly after timeExpire; at exactly that millisecond the entry is
            // still live.
            return System.currentTimeMillis() - timeExpire > 0;
        }

        void refreshTtl(long ttl) {
            timeExpire = System.currentTimeMillis() + ttl;
        }
    }

    /**
     * remove all expired entries
     */
    private void evictExpired() {
        // Callers hold the instance lock. Removing through the iterator is required while walking
        // the map.
        Iterator<Map.Entry<String, Holder<T>>> it = cache.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            if (en.getValue().expired())
                it.remove();
        }
    }

    /**
     * Counts as an access for LRU order but leaves the expiry time unchanged.
     */
    public synchronized T get(String key) {
        var h = cache.get(key);
        if (h == null)
            return null;
        if (h.expired()) { // evict on hit
            cache.remove(key);
            return null;
        } else {
            return h.data;
        }
    }

    /**
     * get and refresh entry's ttl
     * @param key key
     * @return value or null if expired
     */
    public synchronized T getAndRefreshTtl(String key) {
        var h = cache.get(key);
        if (h == null)
            return null;
        if (h.expired()) { // evict on hit
            cache.remove(key);
            return null;
        } else {
            h.refreshTtl(ttl); // update expired time
            return h.data;
        }
    }


    /**
     * put with default ttl
     *
     * @param key   key
     * @param value value
     * @return prev value if any
     */
    public T put(String key, T value) {
        // Not synchronized itself; the overload it calls is.
        return put(key, value, ttl);
    }

    /**
     * put with given ttl
     *
     * @param key   key
     * @param value value
     * @param ttl   ttl
     * @return prev value if any
     */
    public synchronized T put(String key, T value, long ttl) {
        if (ttl <= 0)
            throw new IllegalArgumentException("TTL must be greater than zero");
        // Purging first keeps expired entries from pushing live ones out through the size limit.
        // It scans every entry, so each put costs O(n).
        evictExpired();
        Holder<T> h = new Holder<>(value, ttl);
        var prev = cache.put(key, h);
        // The previous value is returned even if it had already expired.
        if (prev != null)
            return prev.data;
        else
            return null;
    }

    public synchronized void remove(String key) {
        cache.remove(key);
    }

    /**
     * May include expired entries that no put or keySet has purged yet.
     */
    public synchronized int size() {
        return cache.size();
    }

    public synchronized void clear() {
        cache.clear();
    }


    /**
     * Returns a copy in access order, least recently used first, after purging expired entries.
     */
    public synchronized Set<String> keySet() {
        evictExpired();
        return new LinkedHashSet<>(cache.keySet());
    }
}
