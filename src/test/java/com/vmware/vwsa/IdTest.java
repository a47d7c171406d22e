/*
 * Checks that `IdUtil.rand` gives lowercase hex of the requested length and that `NodeId.get`
 * returns the same id on each call.
 */
package com.vmware.vwsa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vwsa.utils.IdUtil;
import com.vmware.vwsa.utils.NodeId;

import org.junit.jupiter.api.Test;

class IdTest {
    @Test
    void randomHexAndStableNodeId() {
        assertTrue(IdUtil.rand(11).matches("[0-9a-f]{11}"));
        String id = NodeId.get();
        assertEquals(id, NodeId.get());
        // The id contains this process's pid between a dash-separated prefix and four hex digits.
        assertTrue(id.matches(".+-" + ProcessHandle.current().pid() + "-[0-9a-f]{4}"), id);
    }
}
