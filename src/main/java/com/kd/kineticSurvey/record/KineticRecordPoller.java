/*
 * Polls the task form for work, turns each found task into a record through KineticRecordCreator,
 * and writes the outcome back onto that task. The constructor loads properties and builds the
 * handler, and its success gates startService. startService starts one low-priority worker thread,
 * and stopService clears keepGoing and interrupts that thread. The worker loop asks checkForWork
 * for tasks and passes them to callService, which calls createRecord for each task and then
 * updates the task entry. Each pass, start and stop pushes COMPONENT_CONTEXT onto the logging
 * context and pops it in a finally block.
 */
package com.kd.kineticSurvey.record;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.arsHelpers.SimpleEntryItems;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.norlelio.core.v1.logging.LoggingUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class KineticRecordPoller implements Runnable {
	/** Properties ******************************************************************************************** */
	RemedyHandler handler = null;
	HelperContext helper = null;
	/**
	 * this is set once the constructor has completed successfully.
	 */
	private boolean amOK = false;
	/**
	 * Volatile because startService and stopService write it from the calling thread while the
	 * worker thread reads it in its loop condition.
	 */
	private volatile boolean keepGoing = false;
	/**
	 * Holds one of the STATE_ constants (or "UNKNOWN" before construction ends) and is what
	 * getState reports.
	 */
	private String currentState = "UNKNOWN";
	/**
	 * The loop also compares this to the running thread, so a thread whose reference has been
	 * replaced by a later startService leaves its loop.
	 */
	private volatile Thread worker = null;

	private final String STATE_BUILT = "BUILT";
	private final String STATE_RUNNING = "RUNNING";
	private final String STATE_STOPPED = "STOPPED";
	private final String STATE_UNUSABLE = "UNUSABLE";
	private final String STATE_FAILED = "FAILED";

	private static final Logger logger = Logger.getLogger(KineticRecordPoller.class);

	/**
	 * Double-brace initialisation builds an anonymous HashMap subclass holding the single logging
	 * context entry.
	 */
	private static final HashMap<String,Object> COMPONENT_CONTEXT = new HashMap<String,Object>(){{
    put("Component", "LegacyTaskService");
	}};

	/**
	 * Constructor 
	 */
	public KineticRecordPoller() {
		/*
		 * 1) Load the properties
		 */
		LoggingUtils.setContext(COMPONENT_CONTEXT);
		// If loading properties or building RemedyHandler throws, amOK stays false and the state
		// is UNUSABLE, so startService will answer "ERROR".
		try {
			if(RemedyHandler.isPropertiesLoaded() == false)
				SurveyUtilities.loadSurveyProperties();
			handler = new RemedyHandler();
			amOK = true;
			currentState = STATE_BUILT;
		} catch (Exception e) {
			currentState = STATE_UNUSABLE;
			logger.error("There was a problem building the KineticRecordPoller.", e);
		}
		finally {
			LoggingUtils.popContext();
		}
	}

	/** helper methods ******************************************************************************************** */
	public String startService() {
		String retVal = "SUCCESS";
		try {
			LoggingUtils.setContext(COMPONENT_CONTEXT);
			if(amOK) {
				// A sleep delay of zero or less means the poller is never started and "NOT
				// RUNNABLE" is returned.
				if(RemedyHandler.CREATOR_SLEEP_DELAY > 0) {
					if(keepGoing == false) {
						logger.info("KineticRecordPoller starting the poller service");
						worker = new Thread(this);
						worker.setPriority(Thread.MIN_PRIORITY);
						// keepGoing is set before start() so the new thread sees true when it
						// first checks the loop condition.
						keepGoing = true;
						worker.start();
						currentState = STATE_RUNNING;
					}
					else 
						retVal = "ALREADY RUNNING";
				} 
				else
					retVal = "NOT RUNNABLE";
			} 
			else
				retVal = "ERROR";	
			if(logger.isDebugEnabled()) {
				if(retVal.equalsIgnoreCase("SUCCESS"))
					logger.debug("startService called, state is now [" + currentState + "].");
				else
					logger.debug("startService called, returned [" + retVal + "].");
			}
		}
		finally {
			LoggingUtils.popContext();
		}
		return retVal;
	}

	public String stopService() {
		String retVal = "SUCCESS";
		try {
			LoggingUtils.setContext(COMPONENT_CONTEXT);
			// Stopping does not wait for the thread; the worker leaves at its next loop check.
			if(keepGoing == true) {
				try {
					logger.info("KineticRecordPoller stopping the current poller service");
					keepGoing = false;
					logger.info("KineticRecordPoller service has been stopped");
					currentState = STATE_STOPPED;
					// The interrupt wakes the worker from its sleep, whose exception is swallowed,
					// so the loop condition is checked at once. If SecurityException is thrown,
					// keepGoing is already false and the loop still ends after the current sleep.
					worker.interrupt();
				} 
				catch(SecurityException se) {
					if (logger.isDebugEnabled()) {
						logger.debug("KineticRecordPoller service thread could not be interrupted: " +se.toString());
					}
				}
			}
			else
				retVal = "ALREADY STOPPED";
			if(logger.isDebugEnabled()) {
				if(retVal.equalsIgnoreCase("SUCCESS"))
					logger.debug(" stopService called, state is now [" + currentState + "].");
				else
					logger.debug(" stopService called, returned [" + retVal + "].");
			}
		}
		finally {
			LoggingUtils.popContext();
		}
		return retVal;
	}

	public String getState() {
		return currentState;
	}

	/** Executable Methods *************************************************************** */
	@Override
	public void run() {
		/*
		 * 1) wait briefly, then enter the poll loop.
		 */
		try {
			// A ten-second start-up delay, cut short by an interrupt from stopService.
			Thread.sleep(10000);
		} catch (Exception e) {
			//keep right on goin
		}
		// keepGoing was set by startService; a stopService call made during the startup delay
		// has cleared it, so the loop is not entered.
		doPollProcessing();
	}

	private void doPollProcessing() {
		/**
		 * Loop until stopped: get the helper context, check for work, process it, then sleep.
		 */
		while (keepGoing && worker == Thread.currentThread()) {
			try {
				LoggingUtils.setContext(COMPONENT_CONTEXT);
				// The helper is fetched every pass and stored in the field that checkForWork and
				// callService both read.
				helper = RemedyHandler.getDefaultHelperContext();
				currentState = STATE_RUNNING;
				List workItems = checkForWork();
				if (workItems.size() > 0) {
					if (logger.isDebugEnabled()) {
						logger.debug("Task Manager found " + workItems.size() + " work items");
					}
					callService(workItems);
				} 
				else
					logger.trace("Task manager found no items to process");
			} catch (Exception e) {
				// A failed pass sets FAILED; the next pass resets it to RUNNING before checking
				// for work.
				logger.error(" KineticRecordPoller failed [will sleep and try again]", e); 
				currentState = STATE_FAILED;
			}
			finally {
				LoggingUtils.popContext();
			}
			// Thread.sleep takes milliseconds, so CREATOR_SLEEP_DELAY is the pause in milliseconds
			// between passes.
			try { Thread.sleep(RemedyHandler.CREATOR_SLEEP_DELAY); 
			} catch(Exception ex) { }
		}
	}
	/**
	 * utility methods *********************************************
	 */
	private List checkForWork() {
		// An empty Vector is returned on a null result or an exception, so the caller's size()
		// check never meets null.
		List fieldMap = new Vector();

		/**
		 * Uses the default task query unless a poller query is configured.
		 */
		try {
			ArsHelper ars = new ArsHelper(helper, "KS_RQT_Task");
			String qual = "'Outbound_Type' =\"ARSystem-Form\""
					+ " AND 'Communication_Status'=$NULL$ AND 'Status' = \"In Progress\"";
			// A non-blank configured query replaces the whole default qualification rather than
			// adding to it.
			if(RemedyHandler.POLLER_QUERY.trim().length() >0 )
				qual = RemedyHandler.POLLER_QUERY;
			fieldMap = ars.doGetSimpleEntryList(qual);

			if (fieldMap == null)
				fieldMap = new Vector();
		} catch (Exception e) {
			String excMsg = SurveyUtilities.reportError(e, false);
			logger.error(" attempt to retrieve work failed:" + excMsg, e);
		}
		return fieldMap;
	}

	private void callService(List workItems) {
		/*
		 * For each work item, create the record and write the result back to the task.
		 */
		try {
			ArsHelper ars = new ArsHelper(helper, "KS_RQT_Task");
			Iterator theWork = workItems.iterator();
			SimpleEntry se = null;
			String eventID = "";
			String custSurvID = "";
			String taskID = "";
			while (theWork.hasNext()) {
				se = (SimpleEntry) theWork.next();
				try {
					// Fields 700001560, 700000830 and 179 are passed to createRecord as the event,
					// customer survey instance and task ids; an exception while reading them skips
					// the update for this task only.
					eventID = (String) se.getEntryFieldValueObject("700001560").getValue();
					custSurvID = (String) se.getEntryFieldValueObject("700000830").getValue();
					taskID = (String) se.getEntryFieldValueObject("179").getValue();				

					// call the service
					KineticRecordCreator creator = new KineticRecordCreator();
					// createRecord catches its own exceptions and reports them in the response, so
					// a failed creation is still written back as an Error status.
					KineticRecordCreatorResponse KRCResponse = creator.createRecord(eventID, custSurvID, taskID, helper);

					// error check the response
					Hashtable items = new Hashtable();
					SimpleEntryItems sei = null;

					// update the communication status of the it task
					sei = new SimpleEntryItems();
					// The status is always written, so under the default query, which needs a
					// $NULL$ Communication_Status, this task is not picked up again.
					sei.setFieldID("700066570");
					sei.setValue(KRCResponse.getCommunicationStatus());
					items.put(sei.getFieldID(), sei);

					// update the communication message of the it task
					if(KRCResponse.getLastMessage() != null) {
						String message = KRCResponse.getLastMessage();
						// Text over 255 characters is cut to its first 254, since substring's end
						// index is exclusive; a 300-character message is stored as 254.
						if(message.length() > 255) {
							message = message.substring(0,254);
						}
						sei = new SimpleEntryItems();
						sei.setFieldID("700066400");
						sei.setValue(message);
						items.put(sei.getFieldID(), sei);
					}

					// update the related exception for the it task
					if(KRCResponse.getLastException() != null) {
						String exception = KRCResponse.getLastException();
						if(exception.length() > 255) {
							exception = exception.substring(0, 254);
						}
						sei = new SimpleEntryItems();
						sei.setFieldID("700066401");
						sei.setValue(exception);
						items.put(sei.getFieldID(), sei);
					}

					// update the related id for the ir task
					sei = new SimpleEntryItems();
					sei.setFieldID("700066560");
					sei.setValue(KRCResponse.getRelatedId());
					items.put(sei.getFieldID(), sei);

					// The fetched entry's items are replaced by only the status, message,
					// exception and related id items built above.
					se.setEntryItems(items);	
					// An exception for one item is logged, and the remaining items are still
					// processed.
					ars.doSetSimpleEntry(se, true);
				} catch (Exception e) {
					String excMsg = SurveyUtilities.reportError(e, false);
					logger.error(" attempt to process work item failed:" + excMsg, e);
				}
			}
		} catch (Exception e) {
			// Catches failures outside the per-item try, such as building the ArsHelper, and logs
			// them without stopping the poll loop.
			String excMsg = SurveyUtilities.reportError(e, false);
			logger.error(" attempt to update Remedy failed:" + excMsg, e);
		}
	}

}
