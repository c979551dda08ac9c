package com.kd.arsXml;

import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.EntryKey;
import com.bmc.arsys.api.EntryListFieldInfo;
import com.bmc.arsys.api.EntryListInfo;
import com.bmc.arsys.api.Field;
import com.bmc.arsys.api.FieldCriteria;
import com.bmc.arsys.api.QualifierInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a FormData object and exposes its Entry objects via getter methods.
 * A Form Data object is a collection of Entry objects for a particular schema.
 */
public class FormData {
	
	/**
	 * Keys of the entries from the latest createEntries call. Each call replaces the array, so
	 * keys from earlier calls are not kept.
	 */
	private EntryKey[] entryKeys;
	/**
	 * Creates an array of Entry objects for the schema specified using the qualifier provided.
	 * Returns null if the entry list could not be retrieved.
	 */
	public Entry[] createEntries(String schema, QualifierInfo qualifier)
			throws Exception {
		List<EntryListInfo> entryKeys = null;
		// Asks for at most 5000 entries starting at index 0. Matches beyond that are not returned.
		entryKeys = Ars2Xml.getContext().getListEntry(schema, qualifier, 0, 5000, new ArrayList(), buildFieldList(schema), false, null);
		
			List<Entry> entries = null;
			try{
				// A null result makes setEntryKeys throw before it assigns anything, so the keys
				// from the previous call stay in place.
				setEntryKeys(schema, entryKeys);
				ArrayList<String> entryIDs = new ArrayList<String>();
				for (int n = 0; n < entryKeys.size(); n++) {
					entryIDs.add(entryKeys.get(n).getEntryID());
				}
				entries = Ars2Xml.getContext().getListEntryObjects(schema, entryIDs, buildFieldListArray(schema));
				
				Entry[] outEntries = new Entry[entries.size()];
				entries.toArray(outEntries);	
				
				return outEntries; 
			}catch (NullPointerException npe){
				return null;
			}
		
	}
	/**
	 * Creates an array of Entry objects for the schema specified using the existing entry key array provided
	 */
	public Entry[] createEntries(String schema, EntryKey[] parentKeys,
			String childForeignKeyField, String addlQualifier)
			throws Exception {
		// Gathers matches for every parent. The 5000 limit applies to each parent's query
		// separately, not to the total.
		List<EntryListInfo> entryKeysList = new ArrayList();
		for (int i = 0; i < parentKeys.length; i++) {
			
			// One field lookup and one entry query per parent key, so the number of server calls
			// grows with parentKeys.length.
			QualifierInfo qualifier = buildQualifier(parentKeys[i], schema, childForeignKeyField, addlQualifier);
			List<EntryListInfo> entryKeys = Ars2Xml.getContext().getListEntry(schema, qualifier, 0, 5000, new ArrayList(), buildFieldList(schema), false, null);
			// A null result for one parent is skipped so that the other parents still contribute.
			if(entryKeys != null){
				for (int q = 0; q < entryKeys.size(); q++) {
					entryKeysList.add(entryKeys.get(q));
				}
			}
			
		}
		List<Entry> entries = null;
		// Runs even when nothing matched, which leaves an empty key array.
		setEntryKeys(schema, entryKeysList);
		ArrayList<String> entryIDs = new ArrayList<String>();
		for (int n = 0; n < entryKeysList.size(); n++) {
			entryIDs.add(entryKeysList.get(n).getEntryID());
		}
		// If two parents match the same child, its entry ID appears twice and nothing removes the
		// duplicate.
		entries = Ars2Xml.getContext().getListEntryObjects(schema, entryIDs, buildFieldListArray(schema));
		Entry[] outEntries = new Entry[entries.size()];
		entries.toArray(outEntries);
		
		return outEntries; 
		
	}

	/**
	 * Builds a list of EntryListFieldInfo classes for all fields in the schema provided.  
	 * @param schema
	 * @return List<EntryListFieldInfo>
	 * @throws Exception
	 */
	private List<EntryListFieldInfo> buildFieldList(String schema)
			throws Exception {
		
		FieldCriteria criteria = new FieldCriteria();
		criteria.setRetrieveAll(true);

		List<Field> fieldList = Ars2Xml.getContext().getListFieldObjects(schema, 1, 0, criteria);
		ArrayList<EntryListFieldInfo> fields = new ArrayList<EntryListFieldInfo>(fieldList.size());
	
		
		for(Field aField : fieldList){
			// One EntryListFieldInfo per field, in the order the server returns the fields.
			fields.add(new EntryListFieldInfo(aField.getFieldID()));
		}
		
		return fields;
	}
	
	/**
	 * Same field query as buildFieldList, returned as plain IDs so that getListEntryObjects loads
	 * every field.
	 */
	private int[] buildFieldListArray(String schema)
	throws Exception {

		// retrieve all fields
		FieldCriteria criteria = new FieldCriteria();
		criteria.setRetrieveAll(true);

		List<Field> fieldList = Ars2Xml.getContext().getListFieldObjects(schema, 1, 0, criteria);
		int[] fields = new int[fieldList.size()];
		for(int i=0; i < fieldList.size(); i++){
			fields[i] = fieldList.get(i).getFieldID();
		}	
		
		return fields;
	}
	/** 
	 * Builds a QualifierInfo object used to qualify an entry list.  Constructs the qualifier string
	 * 
	 * @param parentKey
	 * @param schema
	 * @param foreignKeyField
	 * @param addlQualifier
	 * @return
	 * @throws Exception
	 */
	private QualifierInfo buildQualifier(EntryKey parentKey, String schema, String foreignKeyField, String addlQualifier) throws Exception{
		
		// retrieve all fields
		FieldCriteria criteria = new FieldCriteria();
		criteria.setRetrieveAll(true);

		List<Field> fieldList = Ars2Xml.getContext().getListFieldObjects(schema, 1, 0, criteria);
		// AND is always added, so addlQualifier must be a complete qualification. For example,
		// "'Status' = 1" with field "ParentID" and entry ID "000000000000012" gives 'Status' = 1
		// AND 'ParentID' = "000000000000012".
		StringBuilder qualifierString = new StringBuilder(addlQualifier + " AND '" + foreignKeyField + "' = \""+ parentKey.getEntryID() + "\"");
		QualifierInfo qualifierInfo = Ars2Xml.getContext().parseQualification(qualifierString.toString(), fieldList, null, 0);
		
		return qualifierInfo;
		
	}

	public EntryKey[] getEntryKeys() {
		return entryKeys;
	}

	/**
	 * The key array holds one key per list item, in list order, each pairing the given schema with
	 * that entry ID.
	 */
	private void setEntryKeys(String schema, List<EntryListInfo> entryKeys) {
		this.entryKeys = new EntryKey[entryKeys.size()];
		for(int i=0; i < entryKeys.size(); i++){
			EntryKey temp = new EntryKey(schema, entryKeys.get(i).getEntryID());
			this.entryKeys[i] = temp;
		}
	}
	
}
