package com.vmware.vwsa.rest;

/**
 * A REST call answered with a non-2xx status
 */
public class RestException extends RuntimeException {
    private final int statusCode;

    public RestException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
