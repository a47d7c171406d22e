/*
 * REST client contract that maps GET or POST response bodies to a requested type.
 */
package com.vmware.vwsa.rest;

public interface EasyRest {

    <T> T get(String endpoint, Class<T> responseType);

    <T> T post(String endpoint, final Object data, final Class<T> responseType);
}
