/*
 * Checked exception for connector-side failures such as missing models, mappings, bridges or
 * qualifications, illegal parameters and unparseable responses; it carries only a message and
 * cause.
 */
package com.norlelio.bridges;

/**
 * Defines the custom exceptions for the class.
 */
public class BridgeConnectorException extends Exception {
    
    public BridgeConnectorException() {
        super();
    }
    
    public BridgeConnectorException(String message) {
        super(message);
    }
    
    public BridgeConnectorException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public BridgeConnectorException(Throwable cause) {
        super(cause);
    }
    
}
