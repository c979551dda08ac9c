/*
 * Subclasses the Commons FileUpload file-size exception, passing the message, actual size and
 * permitted size straight to it.
 */
package com.norlelio.ksr.web;

import org.apache.commons.fileupload.FileUploadBase;

public class FileSizeLimitExceededException extends FileUploadBase.FileSizeLimitExceededException {
    public FileSizeLimitExceededException(String pMessage, long pActual, long pPermitted) {
        super(pMessage, pActual, pPermitted);
    }
}
