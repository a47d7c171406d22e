package com.vmware.vwsa.utils;

import org.springframework.core.NestedExceptionUtils;

/**
 * Logging helpers
 */
public class LogHelper {
    /**
     * @param t a throwable
     * @return short text of the root cause: its class and message
     */
    public static String getCause(Throwable t) {
        return NestedExceptionUtils.getMostSpecificCause(t).toString();
    }
}
