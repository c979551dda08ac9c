package com.norlelio.request.task;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.ServerInfoMap;
import com.bmc.arsys.api.StatusInfo;
import com.bmc.arsys.api.Value;
import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Stores task API call records and their lock records on the AR server, and moves a call between
 * the "New", "Retry", "Complete" and "Failed" statuses.
 */
public class TaskIntegrationAdapter {

    /*----------------------------------------------------------------------------------------------
     * INNER CLASSES
     *--------------------------------------------------------------------------------------------*/

    /**
     * Thrown when a task API call record is already locked by another process.
     */
    public static class LockException extends Exception {
        public LockException(String message) {
            super(message);
        }
    }

    
    /*----------------------------------------------------------------------------------------------
     * LOGGING
     *--------------------------------------------------------------------------------------------*/

    public static final Logger logger = Logger.getLogger(TaskIntegrationAdapter.class);


    /*----------------------------------------------------------------------------------------------
     * PROPERTIES
     *--------------------------------------------------------------------------------------------*/

    /**
     * The serverIdentification that is associated with this instance of the connector.
     */
    private String serverIdentification;

    /**
     * The AR server user used to read and write the records.
     */
    private ARServerUser user;


    /*----------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *--------------------------------------------------------------------------------------------*/

    /**
     * Constructs a new instance of this class.
     * @param user the AR server user
     * @param serverIdentification the serverIdentification
     */
    public TaskIntegrationAdapter(ARServerUser user, String serverIdentification) {
        this.user = user;
        this.serverIdentification = serverIdentification;
    }


    /*----------------------------------------------------------------------------------------------
     * PUBLIC GETTER/SETTER METHODS
     *--------------------------------------------------------------------------------------------*/

    /**
     * Gets the serverIdentification property.
     * @return the serverIdentification property.
     */
    public String getServerIdentification() {
        return serverIdentification;
    }

    /**
     * Sets the serverIdentification property.
     * @param serverIdentification the new serverIdentification property.
     */
    public void setServerIdentification(String serverIdentification) {
        this.serverIdentification = serverIdentification;
    }

    public ARServerUser getUser() {
        return user;
    }

    public void setUser(ARServerUser user) {
        this.user = user;
    }

    
    /*----------------------------------------------------------------------------------------------
     * TASK API CALL ADAPTER METHODS
     *--------------------------------------------------------------------------------------------*/

    /**
     * Completes the specified taskApiCall.
     *
     * @param taskApiCall the API call to complete
     * @param apiResponseContent the response from the task API
     * @throws ARException when there is a problem updating the record.
     */
    public void complete(TaskApiCall taskApiCall, String apiResponseContent) throws ARException {
        if (logger.isTraceEnabled()) {
            if (StringUtils.isBlank(taskApiCall.getId())) {
                logger.trace("Completing new TaskApiCall.");
            } else {
                logger.trace("Completing TaskApiCall " + taskApiCall.getId() + ".");
            }
        }

        // Increment the retry counter if status was in "Retry" state.
        Integer retryCount = "Retry".equals(taskApiCall.getStatus()) ?
            taskApiCall.getRetryCount() + 1 :
            taskApiCall.getRetryCount();

        // Set properties on the task API call record.
        taskApiCall.setApiResponseContent(apiResponseContent);
        taskApiCall.setExceptionTrace(null);
        taskApiCall.setRetryCount(retryCount);
        taskApiCall.setRootCauseMessage(null);
        taskApiCall.setServerIdentification(serverIdentification);
        taskApiCall.setStatus("Complete");

        // Save the task API call record.
        saveTaskApiCall(taskApiCall);

        // Log the completed call information.
        if (logger.isDebugEnabled()) {
            logger.debug("Completed TaskApiCall " + taskApiCall.getId());
        }
    }

    /**
     * Fail the specified taskApiCall.
     *
     * @param taskApiCall the API call to fail.
     * @param exception the exception that caused this API call to be failed.
     * @throws ARException when there is a problem updating the record.
     */
    public void fail(TaskApiCall taskApiCall, Exception exception) throws ARException {
        if (logger.isTraceEnabled()) {
            if (StringUtils.isBlank(taskApiCall.getId())) {
                logger.trace("Failing new TaskApiCall.");
            } else {
                logger.trace("Failing TaskApiCall " + taskApiCall.getId() + ".");
            }
        }

        // Only new task API call records, or existing records that are
        // already locked, can be failed.
        if (taskApiCall.getId() != null && taskApiCall.getLock() == null) {
            throw new IllegalArgumentException(
                "Only new or locked TaskApiCalls can be failed.");
        }

        // Increment the retry counter if status was in "Retry" state.
        Integer retryCount = "Retry".equals(taskApiCall.getStatus()) ?
            taskApiCall.getRetryCount() + 1 :
            taskApiCall.getRetryCount();

        // Set properties on the task API call record.
        taskApiCall.setExceptionTrace(ExceptionUtils.getStackTrace(exception));
        // A new record (null id) always starts with a retry count of 0. An existing one keeps its
        // count, plus one if it was in "Retry".
        taskApiCall.setRetryCount(taskApiCall.getId() == null ? 0 : retryCount);
        taskApiCall.setRootCauseMessage(getRootCauseMessage(exception));
        taskApiCall.setServerIdentification(serverIdentification);
        taskApiCall.setStatus("Failed");

        // An API error keeps the server's response body on the record. Other failures leave
        // whatever response content was there before.
        if (exception instanceof TaskRestApi.ApiException) {
            taskApiCall.setApiResponseContent(((TaskRestApi.ApiException)exception).getResponseContent());
        }

        // Save the task API call record.
        saveTaskApiCall(taskApiCall);

        // Log the failed call information.
        if (logger.isDebugEnabled()) {
            logger.debug("Failed TaskApiCall " + taskApiCall.getId() + " - " + exception.getMessage());
        }

        // If the API call was already locked, then unlock it.
        if (taskApiCall.getLock() != null) {
            unlock(taskApiCall);
        }
    }

    /**
     * Locks the specified taskApiCall record. The associated lock record
     * is also set onto the specified taskApiCall record to enable
     * unlocking to occur later.
     *
     * @param taskApiCall the API call to lock.
     * @throws ARException when there is a problem saving the lock record.
     * @throws LockException when the lock fails because the specified record
     *  is already locked.
     */
    public void lock(TaskApiCall taskApiCall) throws ARException, LockException {
        if (logger.isTraceEnabled()) {
            logger.trace("Locking TaskApiCall " + taskApiCall.getId() + ".");
        }

        // Attempt to create the lock record. If this fails, then an exception
        // will be thrown by this method.
        TaskApiCallLock lock = new TaskApiCallLock();
        lock.setApiCallId(taskApiCall.getId());
        lock.setServerIdentification(serverIdentification);

        try {
            // Save the lock record.
            saveTaskApiCallLock(lock);
            // The lock goes onto the call only after a successful save, so a call whose lock
            // failed never carries a lock that unlock would try to delete.
            taskApiCall.setLock(lock);
        } catch (ARException e) {
            boolean isLockException = false;

            // An error status with message number 382 means the lock record already exists.
            for (StatusInfo info : e.getLastStatus()) {
                // A lock record that already exists is reported as an error status (message type
                // 2) with message number 382. Any other ARException is rethrown unchanged.
                if (info.getMessageType() == 2 && info.getMessageNum() == 382L) {
                    isLockException = true;
                    break;
                }
            }

            if (isLockException) {
                throw new LockException("KS_RQT_TaskApiCall "
                    + taskApiCall.getId() + " is already locked by another process.");
            }

            throw e;
        }
    }

    /**
     * Polls for the next task API call that can be handled by this adapter instance.
     *
     * @throws ARException when there is a problem retrieving the records.
     */
    public TaskApiCall poll(long updatedBeforeEpochTimestamp) throws ARException {
        TaskApiCall result = null;

        // Log a trace message for debugging.
        if (logger.isTraceEnabled()) {
            logger.trace("Polling for task api call records.");
        }

        ArsPrecisionHelper helper = new ArsPrecisionHelper(user);
        
        // New or Retry records updated before the timestamp that have no lock record.
        String qualification = new StringBuilder()
            .append("('7' = \"New\"")
            .append(" OR '7' = \"Retry\")")
            .append(" AND '6' < ").append(updatedBeforeEpochTimestamp)
            .append(" AND '700000981' = $NULL$")
            .toString();

        // Only the oldest matching entry is fetched (limit 1, ascending by update time), so calls
        // are handled one at a time, oldest first.
        SimpleEntry[] entries = helper.getSimpleEntryList(
            "KS_RQT_TaskApiCall_TaskApiCallLock_join",
            qualification,
            null,
            TaskApiCall.Order.UPDATED_AT_ASCENDING,
            1
        );

        // If an entry was found, then return it in the form of a TaskApiCall.
        if (entries.length == 1) {
            result = new TaskApiCall(entries[0]);
        }

        return result;
    }

    /**
     * Queues a task API call so that it can be re-attempted at a later time.
     *
     * @param taskApiCall the API call to queue.
     * @throws ARException when there is a problem updating the record.
     */
    public void requeue(TaskApiCall taskApiCall, Exception exception) throws ARException {
        if (logger.isTraceEnabled()) {
            if (StringUtils.isBlank(taskApiCall.getId())) {
                logger.trace("Requeueing new TaskApiCall.");
            } else {
                logger.trace("Requeueing TaskApiCall " + taskApiCall.getId() + ".");
            }
        }

        // Only existing TaskApiCall records that have been locked can be queued.
        if (taskApiCall.getId() == null) {
            throw new IllegalArgumentException("Only existing Task Api Calls can be requeued.");
        }

        if (taskApiCall.getLock() == null) {
            throw new IllegalArgumentException("Only locked Task Api Calls can be requeued.");
        }

        // Set the exception on the task API call record.
        taskApiCall.setExceptionTrace(ExceptionUtils.getStackTrace(exception));
        taskApiCall.setRetryCount(taskApiCall.getRetryCount() + 1);
        taskApiCall.setRootCauseMessage(getRootCauseMessage(exception));
        taskApiCall.setServerIdentification(serverIdentification);
        taskApiCall.setStatus("Retry");

        // Save the task API call record.
        saveTaskApiCall(taskApiCall);

        // Unlock the task API call record.
        unlock(taskApiCall);


        // Log the requeued call information.
        if (logger.isDebugEnabled()) {
            logger.debug("Requeued TaskApiCall " + taskApiCall.getId() + " - " + exception.getMessage());
        }
    }

    /**
     * Queues the specified task API call record.
     */
    public void queue(TaskApiCall taskApiCall, Exception exception) throws ARException, IllegalArgumentException {
        if (logger.isTraceEnabled()) {
            if (StringUtils.isBlank(taskApiCall.getId())) {
                logger.trace("Queueing new TaskApiCall.");
            } else {
                logger.trace("Queueing TaskApiCall " + taskApiCall.getId() + ".");
            }
        }

        // Only new task API call records can be queued.
        if (taskApiCall.getId() != null) {
            throw new IllegalArgumentException("Only new task Task Api Calls can be queued.");
        }

        // Set the exception on the task API call record.
        taskApiCall.setExceptionTrace(ExceptionUtils.getStackTrace(exception));
        taskApiCall.setRetryCount(0);
        taskApiCall.setRootCauseMessage(getRootCauseMessage(exception));
        taskApiCall.setServerIdentification(serverIdentification);
        taskApiCall.setStatus("Retry");

        // Save the task API call record.
        saveTaskApiCall(taskApiCall);

        // Log the queued call information.
        if (logger.isDebugEnabled()) {
            logger.debug("Queued TaskApiCall " + taskApiCall.getId() + " - " + exception.getMessage());
        }
    }

    /**
     * Unlocks the specified locked task API call.
     *
     * @param taskApiCall the API call to unlock.
     * @throws ARException when there is a problem updating the record.
     * @throws IllegalArgumentException when the specified task API call is not locked.
     */
    public void unlock(TaskApiCall taskApiCall) throws ARException {
        if (logger.isTraceEnabled()) {
            if (StringUtils.isBlank(taskApiCall.getId())) {
                logger.trace("Unlocking new TaskApiCall.");
            } else {
                logger.trace("Unlocking TaskApiCall " + taskApiCall.getId() + ".");
            }
        }

        // Only locked task API calls can be unlocked.
        if (taskApiCall.getLock() == null) {
            throw new IllegalArgumentException("Only locked Task API Calls can be unlocked.");
        }

        // Mark the lock record to be deleted and then save it.
        TaskApiCallLock lock = taskApiCall.getLock();
        lock.setStatus("Delete");
        saveTaskApiCallLock(lock);

        // Remove the lock record from the TaskApiCall object that contains it.
        taskApiCall.setLock(null);
    }


    /*----------------------------------------------------------------------------------------------
     * TASK API CALL RECORD ADAPTER METHODS
     *--------------------------------------------------------------------------------------------*/

    public TaskApiCall retrieveTaskApiCall(String id) throws ARException {
        TaskApiCall result = null;
        ArsPrecisionHelper helper = new ArsPrecisionHelper(user);
        // Field 1 is the request id. The value is escaped so that a quote inside it cannot end the
        // string literal early.
        String qualification = "'1' = \"" + escapeQualificationValue(id) + "\"";

        SimpleEntry[] entries = helper.getSimpleEntryList(
            "KS_RQT_TaskApiCall",
            qualification,
            null,
            (LinkedHashMap) null,
            1
        );

        if (entries.length == 1) {
            result = new TaskApiCall(entries[0]);
        }

        return result;
    }

    public List<TaskApiCall> retrieveTaskApiCalls(String qualification) throws ARException {
        List<TaskApiCall> results = new ArrayList<TaskApiCall>();
        ArsPrecisionHelper helper = new ArsPrecisionHelper(user);
        // The qualification is passed through unescaped, so callers must build it themselves.
        SimpleEntry[] entries = helper.getSimpleEntryList("KS_RQT_TaskApiCall", qualification);

        for (SimpleEntry entry : entries) {
            results.add(new TaskApiCall(entry));
        }

        return results;
    }

    public void saveTaskApiCall(TaskApiCall taskApiCall) throws ARException {
        try {
            ArsHelper helper = new ArsHelper(user, "KS_RQT_TaskApiCall");
            // The id that comes back is written onto the call, so a new record has its id from
            // this point on. The later debug logs and lock calls depend on that.
            String result = helper.doSetSimpleEntry(taskApiCall.toSimpleEntry(), true);
            taskApiCall.setId(result);
        } catch (ARException e) {
            throw e;
        } catch(Exception e) {
            throw new RuntimeException("Unable to save KS_RQT_TaskApiCall record.", e);
        }
    }


    /*----------------------------------------------------------------------------------------------
     * TASK API CALL LOCK ADAPTER METHODS
     *--------------------------------------------------------------------------------------------*/

    public TaskApiCallLock retrieveTaskApiCallLock(String id) throws ARException {
        TaskApiCallLock result = null;
        ArsPrecisionHelper helper = new ArsPrecisionHelper(user);
        String qualification = "'1' = \"" + escapeQualificationValue(id) + "\"";

        SimpleEntry[] entries = helper.getSimpleEntryList(
            "KS_RQT_TaskApiCallLock",
            qualification,
            null,
            (LinkedHashMap) null,
            1
        );

        if (entries.length == 1) {
            result = new TaskApiCallLock(entries[0]);
        }

        return result;
    }

    public void saveTaskApiCallLock(TaskApiCallLock taskApiCallLock) throws ARException {
        try {
            ArsHelper helper = new ArsHelper(user, "KS_RQT_TaskApiCallLock");
            String result = helper.doSetSimpleEntry(taskApiCallLock.toSimpleEntry(), true);
            taskApiCallLock.setId(result);
        } catch (ARException e) {
            throw e;
        } catch(Exception e) {
            throw new RuntimeException("Unable to save KS_RQT_TaskApiCallLock record.", e);
        }
    }

    
    /*----------------------------------------------------------------------------------------------
     * TASK SERVER ADAPTER METHODS
     *--------------------------------------------------------------------------------------------*/

    public TaskServer retrieveTaskServer(String taskServerName) throws ARException {
        TaskServer result = null;
        ArsPrecisionHelper helper = new ArsPrecisionHelper(user);
        // Field 700000000 holds the task server name. At most one match is returned.
        String qualification = "'700000000' = \"" + escapeQualificationValue(taskServerName) + "\"";

        SimpleEntry[] entries = helper.getSimpleEntryList(
            "KS_RQT_TaskServer",
            qualification,
            null,
            (LinkedHashMap) null,
            1
        );

        // If an entry was found, then return it in the form of a TaskServer.
        if (entries.length == 1) {
            result = new TaskServer(entries[0]);
        }

        return result;
    }

    /**
     * Retrieves all of the task servers.
     */
    public List<TaskServer> retrieveTaskServers() throws ARException {
        List<TaskServer> results = new ArrayList<TaskServer>();
        ArsPrecisionHelper helper = new ArsPrecisionHelper(user);
        // '1'>0 matches every record, so all task servers are returned.
        SimpleEntry[] entries = helper.getSimpleEntryList("KS_RQT_TaskServer", "'1'>0");

        for (SimpleEntry entry : entries) {
            results.add(new TaskServer(entry));
        }

        return results;
    }

    /**
     * Returns the request server time. This works whether the integration code is running
     * on the request server or on a different server.
     *
     * @throws com.bmc.arsys.api.ARException when there is an error retrieving the server
     *  time.
     * @return the result.
     */

    public int retrieveRequestARServerTime() throws ARException {
        // Enable thread level logging and retrieve the server information.
        int[] serverInfos = new int[] { 116 };
        // Server info item 116 is read as an integer server time. The worker uses it as its poll
        // cutoff, which keeps the comparison on the AR server's clock rather than this host's
        // clock.
        HelperContext.updateLoggingConfig(user);
        ServerInfoMap serverInfoMap = user.getServerInfo(serverInfos);
        HelperContext.logLastMessages(user);

        // Return the result.
        return ((Value) serverInfoMap.get(116)).getIntValue();
    }

    /**
     * Returns the root cause message from the given exception.
     * @param exception the exception.
     * @return the root cause message.
     */
    private static String getRootCauseMessage(Exception exception) {
        String result = null;
        Throwable rootCause = exception;

        // If the exception exists, then loop until the cause is determined.
        if (rootCause != null) {
            // Walks to the innermost cause. When that cause has no message, the class name of the
            // outer exception is used instead, not the root's. A null exception gives null.
            while (rootCause.getCause() != null) {
                rootCause = rootCause.getCause();
            }
        }

        // Set the result to the root cause message.
        if (rootCause != null) {
            if (StringUtils.isBlank(rootCause.getMessage())) {
                result = exception.getClass().getName();
            } else {
                result = rootCause.getMessage();
            }
        }

        // Return the result.
        return result;
     }

    /**
     * Doubles any double quotes so the value stays a single qualification string literal.
     */
    private static String escapeQualificationValue(String value) {
        // Doubling a quote keeps it inside the literal. For example, a"b becomes a""b.
        return value == null ? null : value.replace("\"", "\"\"");
    }
}
