/*
 * Checks `LruWithTtl` eviction of the least recently used entry at capacity, per-entry
 * time-to-live expiry, refresh of that time by `getAndRefreshTtl`, and refusal of a zero TTL.
 */
package com.vmware.vwsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vwsa.utils.LruWithTtl;

import java.util.Set;

import org.junit.jupiter.api.Test;

class LruWithTtlTest {
    @Test
    void dropsLeastRecentlyUsed() {
        LruWithTtl<String> lru = new LruWithTtl<>(2, 60_000);
        lru.put("a", "1");
        lru.put("b", "2");
        // Reading "a" makes it recently used, so "b" is now the oldest entry.
        assertEquals("1", lru.get("a"));
        // A third entry in a cache of two evicts "b".
        lru.put("c", "3");
        assertEquals(Set.of("a", "c"), lru.keySet());
        assertNull(lru.get("b"));
        lru.remove("a");
        assertEquals(1, lru.size());
        lru.clear();
        assertEquals(0, lru.size());
    }

    @Test
    void expiresAfterTtl() throws Exception {
        LruWithTtl<String> lru = new LruWithTtl<>(10, 300);
        lru.put("kept", "1");
        lru.put("expired", "2");
        Thread.sleep(200);
        // At about 200 ms, "kept" gets a fresh 300 ms lifetime, while "expired" keeps its original
        // one.
        assertEquals("1", lru.getAndRefreshTtl("kept"));
        Thread.sleep(200);
        // At about 400 ms only "expired" has passed 300 ms since it was put.
        assertEquals(Set.of("kept"), lru.keySet());
        assertNull(lru.get("expired"));
        assertThrows(IllegalArgumentException.class, () -> new LruWithTtl<String>(10, 0));
    }
}
