/*
 * Unchecked exception whose message names a form and a field id.
 */
package com.norlelio.ksr.adapter;

class UnknownFieldException extends RuntimeException {
    public UnknownFieldException(String formName, Integer fieldId) {
        super("Unknown "+formName+" field: "+fieldId);
    }
}
