package com.kd.ksr.bridges;

import com.norlelio.bridges.BridgeConnectorException;

/**
 * Thrown when a bridge request is made for a template that requires authentication by a user who
 * has not authenticated. BridgeDataRequest answers it with an "unauthorized" response.
 */
public class BridgeConnectorUnauthorizedException extends BridgeConnectorException {
    /**
     * It stays a BridgeConnectorException, so handlers of the general exception still catch it.
     */
    public BridgeConnectorUnauthorizedException(String message) {
        super(message);
    }
}
