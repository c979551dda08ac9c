package com.norlelio.request.task;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.LoggingInfo;

import java.util.Map;

import org.apache.log4j.Logger;

public class TaskIntegrator {

    /*----------------------------------------------------------------------------------------------
     * PROPERTIES
     *--------------------------------------------------------------------------------------------*/
    public static class Properties {
        public static final String USERNAME = "Username";
        public static final String PASSWORD = "Password";
        public static final String RPC = "Rpc";
        public static final String SERVER = "Server";
        public static final String PORT = "Port";
    }

    /*----------------------------------------------------------------------------------------------
     * LOGGING
     *--------------------------------------------------------------------------------------------*/

    private static final Logger logger = Logger.getLogger(TaskIntegrator.class);
    
    /*----------------------------------------------------------------------------------------------
     * MEMBER VARIABLES
     *--------------------------------------------------------------------------------------------*/

    /**
     * A lock that is used to prevent the worker thread from being started and
     * stopped simultaneously.
     */
    private final Object lock = new Object();

    private TaskIntegrationWorkerThread workerThread;

    private TaskIntegrationAdapter adapter;

    /**
     * 30000 ms means each polling pass is followed by a 30 second sleep.
     */
    public static final Integer DEFAULT_RETRY_INTERVAL_IN_MILLISECONDS = 30000;

    /*----------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *--------------------------------------------------------------------------------------------*/

    public TaskIntegrator(Map<String, String> properties, String serverIdentification) {
        String username = properties.get(Properties.USERNAME);
        String password = properties.get(Properties.PASSWORD);
        String server = properties.get(Properties.SERVER);
        // A port or RPC value of 0 (the default when the property is missing) leaves the
        // connection on its default setting. A value that is not a number throws
        // NumberFormatException.
        Integer port = 0;
        if (properties.containsKey(Properties.PORT)) {
            port = Integer.valueOf(properties.get(Properties.PORT));
        }
        Integer rpc = 0;
        if (properties.containsKey(Properties.RPC)) {
            rpc = Integer.valueOf(properties.get(Properties.RPC));
        }

        ARServerUser user = new ARServerUser(username, password, "", server, port);
        try {
            if (rpc != 0) {
                user.usePrivateRpcQueue(rpc);
            }
        } catch(ARException e) {
            throw new RuntimeException("There was a problem preparing the Kinetic Task "
                + "integrator user context.", e);
        }

        // The user session is set to the GMT time zone.
        user.setTimeZone("GMT");
        
        // Configure the logging settings of the user object.
        LoggingInfo loggingInfo = new LoggingInfo();
        loggingInfo.setType(17L);
        loggingInfo.setWriteToFileOrStatus(2L);
        loggingInfo.enable(false);
        // Logging setup failures are only logged, so they do not stop the integrator from being
        // built.
        try{
            user.setLogging(loggingInfo);
        } catch(ARException exp){
            logger.warn("Failed to enable ARServerUser logging", exp);
        }

        // Construct the adapter that will be provided to the worker thread.
        adapter = new TaskIntegrationAdapter(user, serverIdentification);
    }

    public TaskIntegrationWorkerThread getRetryWorkerThread() {
        return workerThread;
    }

    public void setRetryWorkerThread(TaskIntegrationWorkerThread retryWorkerThread) {
        this.workerThread = retryWorkerThread;
    }

    public TaskIntegrationAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(TaskIntegrationAdapter adapter) {
        this.adapter = adapter;
    }

    /*----------------------------------------------------------------------------------------------
     * PUBLIC METHODS
     *--------------------------------------------------------------------------------------------*/

    public void cleanup() {
        // Nothing to clean up.
    }

    /**
     * Runs a call that is new and unlocked right away. A connection failure stores it as "Retry"
     * through queue so the worker can try it later. Other errors store it as "Failed".
     */
    public void execute(TaskApiCall taskApiCall) throws ARException {
        try {
            // Retrieve the task server.
            TaskServer taskServer = adapter.retrieveTaskServer(taskApiCall.getTaskServerName());

            // Retrieve the task server - if it does not exist,
            // then an exception will be thrown.
            if (taskServer == null) {
                throw new RuntimeException(
                    "The specified Task Server does not exist: "
                    + taskApiCall.getTaskServerName());
            }

            // Prepare a task api for the call, and then make the call.
            String authenticationToken = taskServer.getAuthenticationToken();
            String applicationBaseUrl = taskServer.getApplicationBaseUrl();
            TaskRestApi taskRestApi = prepareTaskRestApi(authenticationToken, applicationBaseUrl);
            String responseContent = taskRestApi.post(
                taskApiCall.getApiRequestPath(),
                taskApiCall.getApiRequestContent());

            // Complete the task API call.
            adapter.complete(taskApiCall, responseContent);
        } catch (TaskRestApi.ConnectException e) {
            adapter.queue(taskApiCall, e);
        } catch (TaskRestApi.ApiException e) {
            adapter.fail(taskApiCall, e);
        } catch (TaskRestApi.UnexpectedException e) {
            adapter.fail(taskApiCall, e);
        } catch (TaskRestApi.UnexpectedResponseException e) {
            adapter.fail(taskApiCall, e);
        } catch (Exception e) {
            adapter.fail(taskApiCall, e);
        }
    }

    /**
     * Returns the TaskRestApi instance for a target Task System. This method
     * can be overridden for unit testing.
     *
     * @param authentinticationToken the Task System authentication token
     * @param apiUrl the api url for the Task System
     * @return the TaskRestApi instance
     */
    public TaskRestApi prepareTaskRestApi(String authentinticationToken, String apiUrl) {
        return new TaskRestApi(authentinticationToken, apiUrl);
    }

    public void startRetryWorker() {
        // Holding the lock means only one worker can be started, and stop cannot run at the same
        // time as start.
        synchronized(lock) {
            if (workerThread == null) {
                this.workerThread = new TaskIntegrationWorkerThread(
                    adapter, DEFAULT_RETRY_INTERVAL_IN_MILLISECONDS);

                // Name the worker thread with an id so that it can be
                // identified distinctively in the log.
                workerThread.setName("TaskIntegrationWorker-" + workerThread.getId());
                workerThread.start();
            }
        }
    }

    public void stopRetryWorker() {
        synchronized(lock) {
            if (workerThread != null) {
                
                try {
                    workerThread.terminate();
                } catch (InterruptedException e) {
                    throw new RuntimeException("Unable to stop worker thread.", e);
                } finally {
                    // The reference is cleared even when the join is interrupted, so a later start
                    // can create a new worker.
                    workerThread = null;
                }
            }
        }
    }

    public void teardown() {
        stopRetryWorker();
    }
}
