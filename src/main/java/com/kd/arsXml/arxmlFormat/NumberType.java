/*
 * Holds one integer property, set through the constructor or the setter; it defaults to 0.
 */
package com.kd.arsXml.arxmlFormat;

public class NumberType {
	private int property;
	
	//Default constructor 
	public NumberType()
	{}
	
	public NumberType(int p)
	{
		this.property = p;
	}
	
	public int getProperty() {
		return property;
	}
	public void setProperty(int property) {
		this.property = property;
	}
	


}
