package com.kd.arsXml.arxmlFormat;

/**
 * The xform element of an ARXML document: one AR form (its name is the id) and the instance
 * holding its field info and entries.
 */
public class Xform {
	/**
	 * The form name. The instance stays null until it is set.
	 */
	private String id;
	private Instance instance;

	public Xform() {
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Instance getInstance() {
		return instance;
	}
	public void setInstance(Instance instance) {
		this.instance = instance;
	}
}
