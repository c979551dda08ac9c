package com.kd.ksr.locking;

import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.norlelio.ksr.models.Template;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * This class represents a lock of a submission instance by a particular user.
 * 
 */
public class SubmissionLock extends Lock {

	private static final org.apache.log4j.Logger logger = Logger.getLogger(SubmissionLock.class);

	/**
	 * Type and action together mark a lock as a submission lock; the locked id holds the
	 * submission id.
	 */
	private static final String TYPE_SUBMISSION = "KS_SRV_CustomerSurvey_base";
	private static final String ACTION_SUBMISSION = "Submission Lock";

	private UserContext userContext = null;
	private Template template = null;

	private static final String E_MSG_TEMPLATE_NOT_LOCKABLE = "This form does not allow submission locking";
	private static final String E_MSG_SUBMISSION_LOCKED_BY_OTHER_USER = "Submission is locked by another user";
	private static final String E_MSG_SUBMISSION_NOT_LOCKED = "Submission is not locked";
	private static final String E_MSG_SUBMISSION_NO_PERMISSION_LOCK = "You do not have permission to lock this submission";
	private static final String E_MSG_SUBMISSION_NO_PERMISSION_UNLOCK = "You do not have permission to unlock this submission";
	private static final String E_MSG_SUBMISSION_NO_PERMISSION_UPDATE_LOCK = "You do not have permission to update this submission lock";
	
	/**
	 * Constructor for the SubmissionLock Object that represents a default
	 * lock.
	 */
	public SubmissionLock(Lock lock, Template template, UserContext userContext) {
		// Shares the wrapped lock's entry object, so the template and user context are the only
		// state added here.
		super(lock.getEntry());
		this.template = template;
		this.userContext = userContext;

	}
	
	/**
	 * This method will retrieve the submission Id.
	 * @return Submission id
	 */
	public String getSubmissionId() {
		return this.getLockedId();
	}
	
	/**
	 * This method will retrieve the template.
	 * @return Template
	 */
	public Template getTemplate() {
		return this.template;
	}
	
	/**
	 * This method will retrieve the user context.
	 * @return User Context
	 */
	public UserContext getUserContext() {
		return this.userContext;
	}	
	
	/**
	 * This method will retrieve an existing lock corresponding to the submission id.    
	 * @param submissionId			Submission id
	 * @param template				Template
	 * @param user					User Context
	 * @return Lock                 Existing Lock 
	 * @throws LockException
	 */
	public static SubmissionLock getLock(String submissionId, Template template, UserContext user) throws LockException {
		// Non-lockable templates are rejected before any lookup, so callers get an exception
		// rather than null.
		if(!template.isLockable()) {
			throw new LockException(E_MSG_TEMPLATE_NOT_LOCKABLE);
		}
		
        SubmissionLock submissionLock = null;
		// Returns null when no lock record exists for the submission.
		Lock tempLock = getLock(submissionId);
		if(tempLock != null) {
			submissionLock = new SubmissionLock(tempLock, template, user);
		}
		
		return submissionLock;
	}
	
	/**
	 * This method will retrieve a lock corresponding to the submission id.
	 * @param submissionId			Submission id
	 * @return Lock                 Existing Lock
	 * @throws LockException
	 */
	public static Lock getLock(String submissionId) throws LockException {
        Lock lock = Lock.retrieveLockByTypeActionLockId(TYPE_SUBMISSION, ACTION_SUBMISSION, submissionId);        
		return lock;
	}
	
	/**
	 * This method will create a lock corresponding to the given submission id or
	 * update the existing one.
	 * @param submissionId			Submission id
	 * @param template				Template
	 * @param user					User Context
	 * @return Lock                 Submission Lock
	 * @throws LockException
	 */
	public static SubmissionLock createLock(String submissionId, Template template, UserContext user) throws LockException {
		if(!template.isLockable()) {
			throw new LockException(E_MSG_TEMPLATE_NOT_LOCKABLE);
		}
		
        SubmissionLock submissionLock = null;

		if(SubmissionLock.userHasAccessToLockSubmission(template, user)) {
			Lock tempLock = null;
			
			//see if this is an existing lock that we want to update
    		try {
    	        // A lookup failure is only logged at debug level and treated as no existing lock,
    	        // so a new lock record is created.
    	        tempLock = Lock.retrieveLockByTypeActionLockId(TYPE_SUBMISSION, ACTION_SUBMISSION, submissionId);
    		} 
    		catch(Exception e) {
    			if(logger.isDebugEnabled()) {
    				logger.debug("SubmissionLock#createLock - could not create the lock for submissionId " + submissionId, e);
    			}
    		}

    		if(tempLock != null) {
    			//update the lock
    			submissionLock = updateLock(new SubmissionLock(tempLock, template, user));
    		}
    		else {
    			//create the lock
                tempLock = Lock.createLockRecord(user, TYPE_SUBMISSION, ACTION_SUBMISSION, submissionId);
                // A new record is always stamped with the current user and time.
                submissionLock = new SubmissionLock(tempLock, template, user);
    		}
		}
		else {
			throw new LockException(E_MSG_SUBMISSION_NO_PERMISSION_LOCK);
		}
		
        return submissionLock;
	}

	/**
	 * This method will update a submission lock.
	 * @param oldLock				Original submission lock
	 * @return SubmissionLock		Updated submission lock 
	 * @throws LockException
	 */
	public static SubmissionLock updateLock(SubmissionLock oldLock) throws LockException {
		Template template = oldLock.getTemplate();
		if(!template.isLockable()) {
			throw new LockException(E_MSG_TEMPLATE_NOT_LOCKABLE);
		}
	
		SubmissionLock newSubmissionLock = null;
		String submissionId = oldLock.getSubmissionId();
		UserContext user = oldLock.getUserContext();
		
		// Ownership is checked first so that a lock held by another user is reported as locked by
		// other user, not as a permission problem.
		if(userOwnsSubmissionLock(oldLock, user)) {
			if(userHasAccessToUnlockSubmission(oldLock, user) && userHasAccessToLockSubmission(template, user)) {
				//delete the existing lock
				Lock.deleteLockRecord(user, oldLock);
				
				//re-create the lock using the original user's context
		        newSubmissionLock = createLock(submissionId, template, user);

		        return newSubmissionLock;
			}
			else {
				throw new LockException(E_MSG_SUBMISSION_NO_PERMISSION_UPDATE_LOCK);
			}
		}
		else {
			//unable to update the lock since it is locked by another user
			throw new LockException(E_MSG_SUBMISSION_LOCKED_BY_OTHER_USER);
		}
	}
	
	/**
	 * This method will determines whether the user has access to lock the 
	 * submission based on whether they belong to the locking group.
	 * @param template		Template from which to retrieve the locking group
	 * @param user			User context
	 * @return boolean      True if the user can lock the submission; false otherwise.
	 */
    public static boolean userHasAccessToLockSubmission(Template template, UserContext user) {
		String accessGroup = template.getLockableBy();
		boolean isGroupMember = isUserInGroup(user, accessGroup);

		// Group membership is checked first, but admins are always allowed regardless of the
		// lockable-by group.
		return isGroupMember || user.getArContext().isAdminUser();
	}	
	
	/**
	 * This helper method will determine if a user has access to unlock a 
	 * submission based on whether they belong to the unlocking group, 
	 * whether they own the lock, or if they are an administrator.
	 * @param lock					Submission lock to access
	 * @param user					User context
	 * @return boolean              True if the user is allowed to unlock the submission;
	 * 								false otherwise.
	 */
    public static boolean userHasAccessToUnlockSubmission(SubmissionLock lock, UserContext user) {
		String accessGroup = lock.getTemplate().getUnlockableBy();
		boolean isGroupMember = isUserInGroup(user, accessGroup);

		boolean isOwner = false;
		try {
			// A null lock makes userOwnsSubmissionLock throw; that is treated as not owning so
			// group and admin checks still decide.
			isOwner = userOwnsSubmissionLock(lock, user);
		} 
		catch(LockException le) {
			isOwner = false;
		}
		
		return isOwner || isGroupMember || user.getArContext().isAdminUser();
	}
	
	/**
	 * This method will determine unlocking access to a submission solely on 
	 * the basis of group membership or administrator privileges.
	 * This method is for use with a non-locked submission
	 * @param template				Template from which to retrieve the unlocking group
	 * @param user					User context
	 * @return boolean              True if the user can unlock the submission; false otherwise.
	 */    
    public static boolean userHasAccessToUnlockSubmission(Template template, UserContext user) {
		String accessGroup = template.getUnlockableBy();
		boolean isGroupMember = isUserInGroup(user, accessGroup);

		return isGroupMember || user.getArContext().isAdminUser();
    }

	/**
	 * This method will determine whether the user owns the submission lock or not.
	 * @param lock					Submission lock to access
	 * @param user					User context
	 * @return boolean              True if the user owns the lock; false otherwise.
	 * @throws LockException        Thrown if no lock exists.
	 */
    public static boolean userOwnsSubmissionLock(Lock lock, UserContext user) throws LockException {
    	boolean ownsLock = false;
    	if(lock == null) {
    		throw new LockException(E_MSG_SUBMISSION_NOT_LOCKED);
    	}
    	else {
	    	// Ownership compares user names exactly and case-sensitively; a null locked-by value
	    	// throws NullPointerException.
	    	if(lock.getLockedBy().equals(user.getUserName())) {
	    		ownsLock = true;
	    	}
    	}
    	
    	return ownsLock;
    }
    
	/**
	 * This helper method will determine if a given user belongs to the 
	 * group defined by accessGroup. If the accessGroup is set to Public, it 
	 * will always return true.
	 * @param user			User context
	 * @param accessGroup	Group against which to verify user context
	 * @return boolean      True if the user belongs to accessGroup; false otherwise.
	 */
	private static boolean isUserInGroup(UserContext user, String accessGroup) {
		// The literal group name Public grants membership without contacting the server; a null
		// group is not Public and goes to the membership call.
		boolean isMember = "Public".equals(accessGroup);
		
		if(!isMember) {
    		try {
    			// Any failure in the membership check counts as not a member.
    			isMember = user.getArContext().userIsMemberOfGroup(accessGroup);
    		}
    		catch(Exception e) {
    			//do nothing; keep member false
    			isMember = false;
    		}
		}
		
		return isMember;
	}
	
	/**
	 * This method will unlock a submission by deleting the lock record.
	 *
	 * @param submissionLock	Submission lock
	 * @throws LockException  
	 */
	public static void unLock(SubmissionLock submissionLock) throws LockException {
		if(submissionLock == null)
			throw new LockException(E_MSG_SUBMISSION_NOT_LOCKED);
		
		if(!submissionLock.getTemplate().isLockable()) {
			throw new LockException(E_MSG_TEMPLATE_NOT_LOCKABLE);
		}
		
		// The check uses the user context stored in the lock, not a caller-supplied one.
		if(userHasAccessToUnlockSubmission(submissionLock, submissionLock.getUserContext())) {
			Lock.deleteLockRecord(submissionLock.getUserContext(), submissionLock);
		}
		else {
			throw new LockException(E_MSG_SUBMISSION_NO_PERMISSION_UNLOCK);
		}
	}
	

	/**
	 * This method will determine whether or not the submission can be modified by the user.
	 * The only blocking criterion is if the lock exists and if it has not expired.
	 * @param submissionLock	Submission lock
	 * @return boolean
	 */
	public static boolean isSubmissionLocked(SubmissionLock submissionLock) {
		//determine if the lock has expired or not
		boolean isLocked = submissionLock != null;
		// Calling this has a side effect: an expired lock is marked Delete on the server.
		boolean isLockExpired = isSubmissionLockExpired(submissionLock);
		return isLocked && !isLockExpired;
	}

	/**
	 * This helper method will determine if the submission lock has expired
	 * @param submissionLock	Submission lock
	 * @return boolean		    Is the lock expired
	 */
	private static boolean isSubmissionLockExpired(final SubmissionLock submissionLock) {
		if (submissionLock == null)
			return true;
		
		final Template template = submissionLock.getTemplate();
		final String timeZone = "GMT";
		boolean isLockExpired = true;
		
		//grab the lock expiration from the template, default to 60 (minutes) if one is not set
		final int default_lockExpiration = 60;
		int lockExpirationDuration = default_lockExpiration;
		// A null, non-numeric or empty setting falls back to 60 minutes; only null logs a warning,
		// anything unparseable logs an error.
		String templateLockExpiration = template.getLockExpiration();
		if (templateLockExpiration != null) {
			try {
				lockExpirationDuration = Integer.parseInt(templateLockExpiration); 
			}
			catch(NumberFormatException nfe) {
				logger.error("SubmissionLock: the lock expiration for " + template.getCatalogName() + " :: " + template.getName() + " is invalid - using the default value: " + default_lockExpiration + " minutes.");
			}
		}
		else {
			logger.warn("SubmissionLock: the lock expiration for " + template.getCatalogName() + " :: " + template.getName() + " is blank - using the default value: " + default_lockExpiration + " minutes.");			
		}
		
		//a non-positive expiration duration means the lock never expires
		if (lockExpirationDuration > 0) {
			// Both calendars use GMT to match the zone the locked-at value was written in.
			Calendar nowCal = Calendar.getInstance();
			nowCal.setTimeZone(TimeZone.getTimeZone(timeZone));
				
			String lockedAtString = submissionLock.getLockedAt();
			Calendar lockedAtDate = Calendar.getInstance();
			lockedAtDate.setTimeZone(TimeZone.getTimeZone(timeZone));
				
			DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			formatter.setTimeZone(TimeZone.getTimeZone(timeZone));
			
			//attempt to parse the datetime string
			try {
				lockedAtDate.setTime(formatter.parse(lockedAtString));
				// Adding minutes through set lets Calendar roll over, e.g. 10:50 plus 60 gives
				// 11:50, and 23:30 plus 60 rolls to 00:30 the next day.
				lockedAtDate.set(Calendar.MINUTE, lockedAtDate.get(Calendar.MINUTE) + lockExpirationDuration);

				//check for expiration based on considering locked at datetime plus expiration
				//duration against the current datetime.
				if (lockedAtDate.getTime().after(nowCal.getTime())) {
					logger.trace("lock is NOT expired");
					logger.trace("lock expires at: " + lockedAtDate.getTime().toString() + "    current time: " + nowCal.getTime().toString());
					isLockExpired = false;
				}
				else {
					logger.trace("lock is expired");
					logger.trace("lock expired at: " + lockedAtDate.getTime().toString() + "    current time: " + nowCal.getTime().toString());
					// Uses the default helper context so the expired record is cleared regardless
					// of the current user's rights.
					deleteLockRecord(RemedyHandler.getDefaultHelperContext(), submissionLock);
				}
			} 
			catch (Exception e) {
				// A missing or unparseable locked-at value, or a failed delete, leaves
				// isLockExpired true, so the submission counts as unlocked.
				logger.error("exception reading lockedAt date: " + e);
			}
		}
		else {
			//regardless of the lockedAt time, this lock duration is set to never expire
			logger.trace("template lock never expires (expiration duration = 0");
			// Zero or negative durations never expire, skipping the date parse entirely.
			isLockExpired = false;
		}
		
		return isLockExpired;
		
	}
	
}
