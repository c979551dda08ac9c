package com.kd.kineticSurvey.beans;

import com.kd.arsHelpers.SimpleEntry;

/**
 * An attribute of a template: a record of the KS_ATT_AttributeInstance form, giving the value of
 * one attribute type for the record it belongs to (its parent).
 */
public class AttributeInstance {
	public static final String FIELDID_REQUEST_ID = "1";
	public static final String FIELDID_STATUS = "7";
	public static final String FIELDID_INSTANCE_ID = "179";
	public static final String FIELDID_PARENT_FORM = "490000700";
	public static final String FIELDID_TYPE = "710000001";
	public static final String FIELDID_DEFINITION_ID = "710000012";
	public static final String FIELDID_SORT_ORDER = "710000040";
	public static final String FIELDID_NAME = "710000069";
	public static final String FIELDID_VALUE = "710000073";
	public static final String FIELDID_PARENT_ID = "710000078";

	private SimpleEntry entry;

	public AttributeInstance(SimpleEntry entry) {
		this.entry = entry;
	}

	public SimpleEntry getEntry() {
		return entry;
	}

	public String getRequestId() {
		return entry.getEntryFieldValue(FIELDID_REQUEST_ID);
	}

	public String getStatus() {
		return entry.getEntryFieldValue(FIELDID_STATUS);
	}

	public String getInstanceId() {
		return entry.getEntryFieldValue(FIELDID_INSTANCE_ID);
	}

	/**
	 * Returns the form of the parent record, for example KS_SRV_SurveyTemplate.
	 */
	public String getParentForm() {
		return entry.getEntryFieldValue(FIELDID_PARENT_FORM);
	}

	public String getParentId() {
		return entry.getEntryFieldValue(FIELDID_PARENT_ID);
	}

	/**
	 * Returns the instance id of the attribute type (KS_ATT_AttributeType).
	 */
	public String getDefinitionId() {
		return entry.getEntryFieldValue(FIELDID_DEFINITION_ID);
	}

	public String getType() {
		return entry.getEntryFieldValue(FIELDID_TYPE);
	}

	public String getName() {
		return entry.getEntryFieldValue(FIELDID_NAME);
	}

	public String getValue() {
		return entry.getEntryFieldValue(FIELDID_VALUE);
	}

	public String getSortOrder() {
		return entry.getEntryFieldValue(FIELDID_SORT_ORDER);
	}
}
