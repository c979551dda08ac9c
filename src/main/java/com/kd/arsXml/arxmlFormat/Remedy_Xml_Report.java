/*
 * Wraps a single Xform; the no-argument constructor leaves it null until setXform is called.
 */
package com.kd.arsXml.arxmlFormat;

public class Remedy_Xml_Report {
	private Xform xform;
	
	public Remedy_Xml_Report(Xform xform1) {
		xform = xform1;
	}
	
	public Remedy_Xml_Report(){		
	}

	public Xform getXform() {
		return xform;
	}

	public void setXform(Xform xform) {
		this.xform = xform;
	}
}
