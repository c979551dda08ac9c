package com.kd.arsXml.utils;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * Error listener that silently ignores all transformation errors and warnings.
 */
public class ArsToXMLErrorListener implements ErrorListener {

	/**
	 * None of the three methods logs or rethrows, so errors, warnings and fatal errors all pass
	 * without any report.
	 */
	public void error(TransformerException te) {
		
	}
	
	public void warning(TransformerException te) {
	}
	
	public void fatalError(TransformerException te) {
		
	}

}
