package com.hp.asd.mpmu.common;

/**
 * Marks the client API of the server, the one Session offers to SOAP clients.
 */
public interface MarvelApi {
}
