package com.vmware.vwsa.utils;

import java.util.Random;

public class IdUtil {
    private static final Random rand = new Random();
    /**
     * random hex string of length {@code len}
     * @param len len
     * @return string
     */
    public static String rand(int len) {
        // Each loop adds 8 hex digits; len 10 takes two ints (16 digits) and keeps 10. len 0 gives
        // an empty string.
        StringBuilder sb = new StringBuilder();
        while (sb.length() < len) {
            sb.append(String.format("%08x", rand.nextInt()));
        }
        return sb.substring(0, len);
    }
}
