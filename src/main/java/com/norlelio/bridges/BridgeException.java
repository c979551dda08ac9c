/*
 * Checked exception that carries a numeric error code beside the message; toString shows the code
 * in parentheses, which reads null for the cause-only constructor because that constructor sets no
 * code.
 */
package com.norlelio.bridges;

public class BridgeException extends Exception {
    private Long errorCode;
    
    public BridgeException(Long errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
    
    public BridgeException(Long errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }
    
    public BridgeException(Throwable cause) {
        super(cause);
    }
    
    @Override
    public String toString() {
        return BridgeException.class.getName() + ": (" + errorCode + ") " + getMessage();
    }   
}
