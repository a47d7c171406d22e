/*
 * Builds one identifier for the running process at class load, as host name, process id and 4
 * random hex characters, such as "build01-4312-a9f0", and get() always returns that same string.
 * The host name is taken from environment variables and then from the network stack, with a random
 * "unknown" fallback.
 */
package com.vmware.vwsa.utils;

import java.net.InetAddress;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class NodeId {
    private static final Logger log = LoggerFactory.getLogger(NodeId.class);

    /**
     * Computed once when the class initialises, so every caller in the JVM sees the same value.
     */
    private static final String nodeId = getNodeId(); // computerName-pid-rand4
    public static String get() {
        return nodeId;
    }

    private static String getNodeId() {
        try {
            return getComputerName() + "-" + ProcessHandle.current().pid() + "-" + IdUtil.rand(4);
        } catch (Throwable e) {
            log.error("Fail get node ID.", e);
            return unknown();
        }
    }

    private static String getComputerName() {
        Map<String, String> env = System.getenv();
        // COMPUTERNAME is set on Windows and HOSTNAME on many Unix shells; an empty value falls
        // through to the next source.
        String name = env.get("COMPUTERNAME");
        if (!StringUtils.isEmpty(name))
            return name;
        name = env.get("HOSTNAME");
        if (!StringUtils.isEmpty(name))
            return name;
        try {
            var addr = InetAddress.getLocalHost();
            return addr.getHostName();
        } catch (Exception e) {
            log.warn("Error get local hostname", e);
        }
        return unknown();
    }

    private static String unknown() {
        // The int may be negative, giving a value such as "unknown-1532".
        return "unknown" + new Random().nextInt();
    }

}
