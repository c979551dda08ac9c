package com.kd.kineticSurvey.beans;

import com.kd.arsHelpers.SimpleEntry;

/**
 * An attribute of a template: a record of the KS_ATT_AttributeInstance form, giving the value of
 * one attribute type for the record it belongs to (its parent). RemedyHandler builds these from the
 * records; nothing reads them further.
 */
public class AttributeInstance {
	/**
	 * The entry is not kept, and no field of it is read here.
	 */
	public AttributeInstance(SimpleEntry entry) {
	}
}
