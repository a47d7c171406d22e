/*
 * Checks that `TimeUtil.formatDuration` picks the largest unit that fits and truncates to whole
 * units.
 */
package com.vmware.vwsa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.vwsa.utils.TimeUtil;

import org.junit.jupiter.api.Test;

class TimeUtilTest {
    @Test
    void formatsEachUnit() {
        assertEquals("999ms", TimeUtil.formatDuration(999));
        // 59,999 ms truncates to 59 s rather than rounding up to a minute.
        assertEquals("59s", TimeUtil.formatDuration(59_999));
        assertEquals("2m", TimeUtil.formatDuration(120_000));
        // One millisecond short of a day, 86,399,999 ms, gives 23 h.
        assertEquals("23h", TimeUtil.formatDuration(86_399_999));
        assertEquals("3d", TimeUtil.formatDuration(3 * 86_400_000L));
    }
}
