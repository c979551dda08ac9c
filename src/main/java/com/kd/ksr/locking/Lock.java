package com.kd.ksr.locking;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;
import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.ksr.profiling.Call;
import com.kd.ksr.profiling.Profiler;

import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * This class represents a record within the KS_RQT_Lock form. The object
 * retains the SimpleEntry of the record.
 * 
 */
public class Lock {
	public static final String FORM_NAME = "KS_RQT_Lock";

	/**
	 * Field ids are the numeric ids of the KS_RQT_Lock form fields, kept as strings because
	 * SimpleEntry keys and qualifications use them as text.
	 */
	public static final String FIELDID_REQUEST_ID = "1";
	public static final String FIELDID_LOCKED_BY = "2";
	public static final String FIELDID_MODIFIED_DATE = "6";
	public static final String FIELDID_STATUS = "7";
	public static final String FIELDID_DESCRIPTION = "8";
	public static final String FIELDID_INSTANCE_ID = "179";

	public static final String FIELDID_TYPE = "700000178";
	public static final String FIELDID_ACTION = "700000177";
	public static final String FIELDID_LOCKED_ID = "700000179";
	public static final String FIELDID_DATA = "700000180";
	public static final String FIELDID_LOCKED_AT = "700000181";
	public static final String STATUS_VALUE_ACTIVE = "Active";
	public static final String STATUS_VALUE_DELETE = "Delete";
	
	private static final String E_MSG_CREATE_FAIL = "Could not create the lock record";
	private static final String E_MSG_RETRIEVE_FAIL = "Could not retrieve the lock record";
	private static final String E_MSG_DELETE_FAIL = "Could not delete the lock record";

	private static final org.apache.log4j.Logger logger = Logger
			.getLogger(Lock.class);

	private SimpleEntry entry;

	/** Constructor for the Lock Object accepting its underlying SimpleEntry. */
	public Lock(SimpleEntry entry) {
		this.entry = entry;
	}


	/** Gets the underlying SimpleEntry. */
	public SimpleEntry getEntry() {
		return entry;
	}


	/** Gets the request id, which is the core id of the lock record. */
	public String getRequestId() {
		return entry.getEntryFieldValue(FIELDID_REQUEST_ID);
	}


	/** Gets the last modified date of the lock record. */
	public String getModifiedDate() {
		return entry.getEntryFieldValue(FIELDID_MODIFIED_DATE);
	}
	

	/** Gets the instance id of the lock record. */
	public String getInstanceId() {
		return entry.getEntryFieldValue(FIELDID_INSTANCE_ID);
	}
	

	/** Gets the type of the lock record. */
	public String getType() {
		return entry.getEntryFieldValue(FIELDID_TYPE);
	}
	

	/** Gets the action of the lock record. */
	public String getAction() {
		return entry.getEntryFieldValue(FIELDID_ACTION);
	}
	

	/** Gets the id that is locked by this lock record. */
	public String getLockedId() {
		return entry.getEntryFieldValue(FIELDID_LOCKED_ID);
	}
	

	/** Gets the datetime that this lock record was created at. */
	public String getLockedAt() {
		return entry.getEntryFieldValue(FIELDID_LOCKED_AT);
	}
	

	/** Gets the user name of the user who created this lock record. */
	public String getLockedBy() {
		return entry.getEntryFieldValue(FIELDID_LOCKED_BY);
	}
	

	/** Gets the optional data column of the lock record. */
	public String getData() {
		return entry.getEntryFieldValue(FIELDID_DATA);
	}

	/**
	 * Sets the underlying SimpleEntry object.
	 */
	public void setEntry(SimpleEntry entry) {
		this.entry = entry;
	}

	/**
	 * Retrieves a Lock record based on the type, action and lockedId
	 * strings.
	 * 
	 * @param type			The type of lock we are looking for
	 * @param action		The action type of the lock we are looking for
	 * @param lockedId		The id that is locked by this lock record
	 * @return the Lock object if one is found
	 * @throws LockException
	 *             thrown if an error occurs.
	 */
	public static Lock retrieveLockByTypeActionLockId(String type, String action, String lockedId)
			throws LockException {
		
		StringBuilder sb = new StringBuilder();
		// Each value is wrapped in double quotes with embedded quotes doubled, e.g. type a"b
		// becomes "a""b", so a value cannot close the literal and add its own terms.
		sb.append("'").append(FIELDID_TYPE).append("'=\"").append(escapeQualificationValue(type)).append("\" AND ");
		sb.append("'").append(FIELDID_ACTION).append("'=\"").append(escapeQualificationValue(action)).append("\" AND ");
		sb.append("'").append(FIELDID_LOCKED_ID).append("'=\"").append(escapeQualificationValue(lockedId)).append("\"");
		String qualification = sb.toString();

        // Only type and action are recorded on the profiler call; retrieveLock starts its own
        // nested "Retrieve Lock" call.
        Call c = Profiler.start("Retrieve Lock");
        c.setAttribute("Type", type);
        c.setAttribute("Action", action);
        
		// If retrieveLock throws, this call is never stopped; only the success path reaches
		// c.stop().
		Lock result = retrieveLock(qualification);
		
		c.stop();
        
		return result;
	}
	
	/**
	 * Retrieves a Lock record based on the Instance Id lock qualifier.
	 * 
	 * @param instanceId	   Unique Instance Id for Lock record
	 * @return the Lock object if one is found
	 * @throws LockException
	 *             thrown if an error occurs.
	 */
	public static Lock retrieveLockByInstanceId(String instanceId)
			throws LockException {

		if (logger.isTraceEnabled()) {
			logger.trace("Lock: Retrieving lock " + instanceId + "...");
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("'").append(FIELDID_INSTANCE_ID).append("'=\"").append(escapeQualificationValue(instanceId)).append("\"");
		String qualification = sb.toString();

		// Returns null when no record matches, since buildLock maps a missing entry to null.
		Lock result = retrieveLock(qualification);
		
		return result;
	}

	/**
	 * Retrieves a Lock record based on the Request Id lock qualifier.
	 * 
	 * @param requestId	   Request id for the Lock record
	 * @return the Lock object if one is found
	 * @throws LockException
	 *             thrown if an error occurs.
	 */
	public static Lock retrieveLockByRequestId(String requestId)
			throws LockException {

		if (logger.isTraceEnabled()) {
			logger.trace("Lock: Retrieving lock " + requestId + "...");
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("'").append(FIELDID_REQUEST_ID).append("'=\"").append(escapeQualificationValue(requestId)).append("\"");
		String qualification = sb.toString();

		Lock result = retrieveLock(qualification);
		
		return result;
	}
	
	
	/**
	 * This helper method will create a Lock Record. 
	 *
	 * @param user			The user context to use while interacting with the lock
	 * @param type			The type of lock we are creating
	 * @param action		The action type of the lock we will be creating
	 * @param lockedId		The id that is locked by this lock record
	 * @return the created Lock object
	 * @throws LockException
	 *             thrown if an error occurs.
	 */
	public static Lock createLockRecord(UserContext user, String type, String action, String lockedId) throws LockException {
        Call c = Profiler.start("Create Lock");
        
        // Locked-at is written as MM/dd/yyyy HH:mm:ss in GMT, the same pattern and zone
        // isSubmissionLockExpired parses with, so both sides must change together.
        DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        String id = null;
        try {
        	ArsHelper helper = new ArsHelper(user.getArContext(), FORM_NAME);
        	SimpleEntry lockEntry = new SimpleEntry();
        	lockEntry.setFormName(FORM_NAME);
        	lockEntry.setEntryItems(new Hashtable<String, Object>());
            
            lockEntry.setEntryFieldValue(FIELDID_TYPE, type);
            lockEntry.setEntryFieldValue(FIELDID_ACTION, action);
            lockEntry.setEntryFieldValue(FIELDID_LOCKED_ID, lockedId);
            lockEntry.setEntryFieldValue(FIELDID_LOCKED_BY, user.getUserName());
            lockEntry.setEntryFieldValue(FIELDID_LOCKED_AT, formatter.format(new Date()));
            lockEntry.setEntryFieldValue(FIELDID_STATUS, Lock.STATUS_VALUE_ACTIVE);
            lockEntry.setEntryFieldValue(FIELDID_DESCRIPTION, "Kinetic Request Lock");
            
            // The id returned here is the request id of the new record, which is then used to read
            // the record back.
            id = helper.doSetSimpleEntry(lockEntry, true);
        } catch(Exception e) {
        	// The profiler call is stopped before rethrowing so a failed create does not leave it
        	// open.
        	c.stop();
        	throw new LockException(E_MSG_CREATE_FAIL, e);
        }

        // The record is reread so the returned Lock carries server-set fields such as request id,
        // instance id and modified date, not just the values sent; a failed reread propagates as
        // LockException.
        Lock lock = retrieveLockByRequestId(id);

        if (logger.isTraceEnabled()) {
        	logger.trace("Created Lock record " + id);
        }
        
        c.stop();
        
        return lock;
	}

	/**
	 * This helper method removes a lock record from the lock form by setting
	 * its status to Delete, using the user's context.
	 * 
	 * @param user
	 *            the user context we want to use
	 * @param lock
	 *            the lock object of the lock we want to delete
	 * 
	 * @throws LockException
	 *             thrown if an error occurs.
	 */
	public static void deleteLockRecord(UserContext user, Lock lock) throws LockException {
		deleteLockRecord(user.getArContext(), lock);
	}
	
	/**
	 * This helper method removes a lock record from the lock form by setting
	 * its status to Delete.
	 * 
	 * @param context
	 *            the context we want to use
	 * @param lock
	 *            the lock object of the lock we want to delete
	 * 
	 * @throws LockException
	 *             thrown if an error occurs.
	 */
	public static void deleteLockRecord(HelperContext context, Lock lock) throws LockException {
        Call c = Profiler.start("Delete Lock");

		if (logger.isTraceEnabled()) {
			logger.trace("Lock: Deleting lock record " + lock.getRequestId());
		}

		// Only the status field is sent, so the update changes status to Delete and leaves the
		// other fields of the record as they were; the record itself is not removed.
		SimpleEntry entry = new SimpleEntry();
		entry.setEntryItems(new Hashtable<String, Object>());
		entry.setEntryFieldValue(Lock.FIELDID_STATUS, Lock.STATUS_VALUE_DELETE);

		String id = null;
		try {
			// Any failure, including a missing request id on the lock, is wrapped as LockException
			// with the delete message.
			id = saveLockRecord(context, lock, entry.getEntryItems());
		} 
		catch (Exception e) {
        	c.stop();
			throw new LockException(E_MSG_DELETE_FAIL, e);
		}

		if (logger.isTraceEnabled()) {
			logger.trace("Lock: Deleted lock record " + id);
		}
		
        c.stop();
	}
	
	/**
	 * This is a helper method to create a new lock object based on the
	 * SimpleEntry passed in.
	 * 
	 * @param entry
	 *            the simple entry we use for the new lock
	 * 
	 * @return the lock object
	 */
	private static Lock buildLock(SimpleEntry entry) {
		Lock lock = null;
		// A null entry, meaning no matching record, yields a null Lock rather than an exception.
		if (entry != null) {
			lock = new Lock(entry);
		}

		return lock;
	}
	
	/**
	 * This helper function will retrieve a Lock record based on the
	 * qualification we send in.
	 * 
	 * @param qualification		The qualification string that will be populated into the qualification parameter
	 * @return the Lock retrieved from Remedy 
	 * @throws LockException
	 *             thrown if an error occurs
	 */
	private static Lock retrieveLock(String qualification) throws LockException {
	    Call c = Profiler.start("Retrieve Lock");
		SimpleEntry entry = null;
		try {
			// Reads always use the default helper context, not the caller's user context, so
			// lookup is not limited by the caller's permissions.
			ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
			// Expects at most one matching record for the qualification.
			entry = helper.getSingleSimpleEntry(Lock.FORM_NAME, qualification);
		} catch (Exception e) {
			c.stop();
			throw new LockException(E_MSG_RETRIEVE_FAIL, e);
		}

		Lock lock = buildLock(entry);
		
		c.stop();

		return lock;
	}
	
	/**
	 * Escapes double quotes in a value placed inside a quoted qualification string.
	 */
	private static String escapeQualificationValue(String value) {
		// Null passes through as null so callers do not need to check; only double quotes are
		// doubled, nothing else is changed.
		return value == null ? null : value.replace("\"", "\"\"");
	}
	
	/**
	 * This is a helper method to perform the actual logic to save a lock
	 * record.
	 * 
	 * @param context
	 *            the context we want to use
	 * @param lock
	 *            the lock we want to use
	 * @param entryItems
	 *            the items we want to save
	 * 
	 * @return the id returned from the save
	 * @throws Exception
	 *             if an error occurs
	 */
	private static String saveLockRecord(HelperContext context, Lock lock,
			Hashtable entryItems) throws Exception {

	    Call c = Profiler.start("Save Lock");
		
	    ArsHelper helper = new ArsHelper(context, Lock.FORM_NAME);
		SimpleEntry lockEntry = new SimpleEntry();
		lockEntry.setFormName(Lock.FORM_NAME);
		// Setting the entry id makes doSetSimpleEntry update the existing record identified by its
		// request id.
		lockEntry.setEntryId(lock.getRequestId());
		lockEntry.setEntryItems(entryItems);

		String id = helper.doSetSimpleEntry(lockEntry, true);
		
		c.stop();

		return id;
	}

}
