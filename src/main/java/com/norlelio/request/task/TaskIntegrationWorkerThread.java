package com.norlelio.request.task;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.apitransport.session.ApiThreadLocalStorageBlock;
import com.norlelio.core.v1.logging.LoggingUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A background thread that keeps polling for "New" and "Retry" calls and runs them, sleeping
 * between passes until it is terminated.
 */
public class TaskIntegrationWorkerThread extends Thread {

    /*----------------------------------------------------------------------------------------------
     * LOGGING
     *--------------------------------------------------------------------------------------------*/

    private static final Logger logger = Logger.getLogger(TaskIntegrator.class);
    /**
     * The logger is taken from TaskIntegrator, so the worker's messages appear under that class's
     * logger.
     */
    private static final HashMap<String, Object> COMPONENT_CONTEXT = new HashMap<String,Object>() {{
        put("Component", "TaskIntegrationWorker");
    }};

    /*----------------------------------------------------------------------------------------------
     * MEMBER VARIABLES
     *--------------------------------------------------------------------------------------------*/

    /**
     * The active flag. When this flag is false, then this worker thread will need
     * to cease.
     */
    private Boolean active;

    /**
     * The adapter that this worker thread uses to read and update the task API call records.
     */
    private TaskIntegrationAdapter adapter;


    /*----------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *--------------------------------------------------------------------------------------------*/

    /**
     * Constructs a new instance of this class.
     */
    public TaskIntegrationWorkerThread(TaskIntegrationAdapter adapter, Integer retryIntervalInMilleseconds) {
        this.adapter = adapter;
        this.retryIntervalInMilleseconds = retryIntervalInMilleseconds;
    }


    /*----------------------------------------------------------------------------------------------
     * PUBLIC GETTER/SETTER METHODS
     *--------------------------------------------------------------------------------------------*/

    public boolean isActive() {
        // A null flag counts as inactive until run sets it.
        return active == null ? false : active.booleanValue();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public TaskIntegrationAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(TaskIntegrationAdapter adapter) {
        this.adapter = adapter;
    }

    public Integer getRetryIntervalInMilliseconds() {
        return retryIntervalInMilleseconds;
    }

    public void setRetryIntervalInMilliseconds(Integer retryIntervalInMilleseconds) {
        this.retryIntervalInMilleseconds = retryIntervalInMilleseconds;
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


    /*----------------------------------------------------------------------------------------------
     * PROCESSING METHODS
     *--------------------------------------------------------------------------------------------*/

    /**
     * Starts polling for task api calls that need to be run.
     * @throws ARException when a problem occurs.
     */
    public void process() throws ARException {
        // The cutoff is fixed once per pass. Calls that are requeued during the pass get a newer
        // update time, so they are not picked up again until the next pass.
        long startTime = adapter.retrieveRequestARServerTime();
        Map<String,TaskServer> taskServersMap = new LinkedHashMap<String,TaskServer>();
        TaskApiCall taskApiCall;

        // Poll for task API calls for processing.
        while (isActive() && (taskApiCall = adapter.poll(startTime)) != null) {
            try {
                adapter.lock(taskApiCall);

                try {
                    // Retrieve the task server.
                    TaskServer taskServer = taskServersMap.get(taskApiCall.getTaskServerName());

                    // Task servers are cached only for this one pass. A name with no server is
                    // cached as null and looked up again each time.
                    if (taskServer == null) {
                        taskServer = adapter.retrieveTaskServer(taskApiCall.getTaskServerName());
                        taskServersMap.put(taskApiCall.getTaskServerName(), taskServer);
                    }

                    // Retrieve the task server - if it does not exist,
                    // then an exception will be thrown.
                    if (taskServer == null) {
                        throw new RuntimeException(
                            "The specified Task Server does not exist: "
                            + taskApiCall.getTaskServerName()
                        );
                    }

                    // Prepare a task api for the call, and then make the call.
                    TaskRestApi taskRestApi = prepareTaskRestApi(
                        taskServer.getAuthenticationToken(),
                        taskServer.getApplicationBaseUrl()
                    );

                    // Make the API call.
                    String responseContent = taskRestApi.post(
                        taskApiCall.getApiRequestPath(),
                        taskApiCall.getApiRequestContent()
                    );

                    // Complete the task API call.
                    adapter.complete(taskApiCall, responseContent);
                } catch (TaskRestApi.ConnectException e) {
                    adapter.requeue(taskApiCall, e);
                } catch (TaskRestApi.ApiException e) {
                    adapter.fail(taskApiCall, e);
                } catch (TaskRestApi.UnexpectedException e) {
                    adapter.fail(taskApiCall, e);
                } catch (TaskRestApi.UnexpectedResponseException e) {
                    adapter.fail(taskApiCall, e);
                } catch (Exception e) {
                    // Log the unexpected error.
                    logger.error("There was a problem executing a Task API call.", e);
                    adapter.fail(taskApiCall, e);
                }
            } catch (TaskIntegrationAdapter.LockException e) {
                // Ignore lock exceptions.
            }
        }
    }


    /*----------------------------------------------------------------------------------------------
     * THREAD METHODS
     *--------------------------------------------------------------------------------------------*/

    /**
     * The number of milliseconds to sleep between polling passes.
     */
    private Integer retryIntervalInMilleseconds;

    @Override
    public void run() {
        // Set the context so that the log messages can be appended to
        // the log file.
        LoggingUtils.setContext(COMPONENT_CONTEXT);

        try {
            // Mark the thread as being active to prevent it from exiting.
            synchronized (this) {
                // The flag is set only while it is still null, so a terminate that happens before
                // run starts is not undone.
                if (active == null) {
                    active = true;
                }
            }

            logger.info("==============================================");
            logger.info("The task integration worker has been started.");
            logger.info("==============================================");

            // Continue to loop unless the process has been marked as being inactive.
            while (isActive()) {
                // An ARException or any other error in a pass is logged, and polling goes on after
                // the sleep.
                try {
                    process();
                } catch (Exception e) {
                    // Log the error and keep polling.
                    logger.error("There was a problem calling the Kinetic Task API.", e);
                }

                // Sleep for the specified number of milliseconds.
                sleep(retryIntervalInMilleseconds);
            }
        } catch (InterruptedException e) {
            // An interrupt, as sent by terminate, ends the loop even while the thread is sleeping.
            active = false;
        } finally {
            // Log information about the shutdown.
            logger.info("The task integration worker has been stopped.\n\n");

            // Clear the logging context and the thread's API storage block.
            LoggingUtils.popContext();
            // Clears the AR API thread-local storage so nothing from this thread's session is left
            // behind after it stops.
            ApiThreadLocalStorageBlock.registerTLB(null);
        }
    }

    /**
     *
     * @throws InterruptedException when there is a problem terminating the thread.
     */
    public void terminate() throws InterruptedException {
        // The flag is cleared before the interrupt, so that the loop exits after the current pass
        // and the join cannot wait forever.
        active = false;
        interrupt();
        join();
    }
}
