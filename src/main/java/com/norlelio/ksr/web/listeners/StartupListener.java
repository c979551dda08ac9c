/*
 * Startup makes sure a readable, writable data directory and its config, logs, work and surveys
 * subdirectories exist, loads the saved properties, and logs system and connection details. When
 * saved settings exist, it compares the installed release date with this build's release date. It
 * starts the adapter factory, caching, task integrator and record poller only when the dates match
 * or the check itself fails; otherwise it flags an initial startup instead. Both startup and
 * shutdown end by clearing per-thread state. Shutdown stops the services and shuts logging down
 * last.
 */
package com.norlelio.ksr.web.listeners;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.ProxyManager;
import com.bmc.arsys.apitransport.session.ApiThreadLocalStorageBlock;
import com.kd.arsHelpers.HelperContext;
import com.kd.kineticSurvey.beans.SystemInfo;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.kineticSurvey.record.KineticRecordPoller;
import com.kd.kineticSurvey.record.KineticRecordPollerAdmin;
import com.kd.ksr.ksl.TemplateAccessEvaluator;
import com.kd.ksr.profiling.Profiler;
import com.norlelio.ksr.Version;
import com.norlelio.ksr.adapter.AdapterContext;
import com.norlelio.ksr.adapter.AdapterFactory;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.config.ArsCachePropertyManager;
import com.norlelio.ksr.config.TaskIntegrationManager;
import com.norlelio.ksr.installer.ExistingInstallation;
import com.norlelio.ksr.installer.InstallerException;
import com.norlelio.ksr.web.servlets.UploadFile;
import com.norlelio.request.task.TaskIntegrator;

import java.io.File;
import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class StartupListener implements ServletContextListener {
    
    private static final Logger logger = Logger.getLogger(StartupListener.class);
    
    @Override
    public void contextInitialized(ServletContextEvent event) {
        logger.info("Starting Kinetic Request and Survey.");
        // A blank value (null, empty or whitespace) falls back to the deployed WEB-INF path.
        String dataDirectoryPath = event.getServletContext().getInitParameter("DATA_DIRECTORY");
        if (StringUtils.isBlank(dataDirectoryPath)) {
            dataDirectoryPath = event.getServletContext().getRealPath("/WEB-INF");
        }
        File dir = new File(dataDirectoryPath);
        if (!dir.exists() || !dir.isDirectory()) {
            try {
                // The result of mkdirs is ignored, but a failed creation still fails startup:
                // canRead is false for a missing directory, so the next check throws.
                dir.mkdirs();
            } catch (SecurityException se) {
                throw new RuntimeException("Unable to create the data directory: "+dir.getAbsolutePath(),se);
            }
        }
        if (!dir.canRead()) {
            throw new RuntimeException("Unable to read from the data directory: "+dir.getAbsolutePath());
        }
        if (!dir.canWrite()) {
            throw new RuntimeException("Unable to write to the data directory: "+dir.getAbsolutePath());
        }
        // A single-level mkdir is enough here because the parent directory was created or verified
        // above.
        File configDirectory = new File(dataDirectoryPath+File.separator+"config");
        if (!configDirectory.exists()) {
            try {
                configDirectory.mkdir();
            } catch (SecurityException se) {
                throw new RuntimeException("Unable to create the data/config directory: "+configDirectory.getAbsolutePath(),se);
            }
        }
        File logsDirectory = new File(dataDirectoryPath+File.separator+"logs");
        if (!logsDirectory.exists()) {
            try {
                logsDirectory.mkdir();
            } catch (SecurityException se) {
                throw new RuntimeException("Unable to create the data/logs directory: "+logsDirectory.getAbsolutePath(),se);
            }
        }
        File workDirectory = new File(dataDirectoryPath+File.separator+"work");
        if (!workDirectory.exists()) {
            try {
                workDirectory.mkdir();
            } catch (SecurityException se) {
                throw new RuntimeException("Unable to create the data/work directory: "+workDirectory.getAbsolutePath(),se);
            }
        }
        File surveysDirectory = new File(dataDirectoryPath+File.separator+"surveys");
        if (!surveysDirectory.exists()) {
            try {
                surveysDirectory.mkdir();
            } catch (SecurityException se) {
                throw new RuntimeException("Unable to create the data/surveys directory: "+surveysDirectory.getAbsolutePath(),se);
            }
        }
        
        
        try {
            // An ARException means the properties loaded but the server could not be reached, so
            // it is only a warning; any other exception is logged and startup continues.
            SurveyUtilities.loadSurveyProperties(event.getServletContext(),dataDirectoryPath);
        } catch (ARException ae) {
            logger.warn("Properties were loaded, but there was a problem communicating with the Remedy server.", ae);
        } catch (Exception e) {
            logger.error("Exception occurred loading the properties file.", e);
        } finally {
            // The finally block runs whatever the load outcome. Pooling is turned on only for a
            // positive limit; zero or a negative value leaves the ProxyManager defaults in place.
            if (RemedyHandler.API_CONNECTION_LIMIT > 0) {
                ProxyManager.setConnectionLimits(RemedyHandler.API_CONNECTION_LIMIT);
                ProxyManager.setUseConnectionPooling(true);
            }
            // Display system info to logger
            SystemInfo.printSystemInfo(event.getServletContext());
            SystemInfo.printApplicationInfo();
            SystemInfo.printArServerInfo();
            SystemInfo.printConnectionPooling();
            SystemInfo.printSystemInfoEnd();
        }

        // Catching Throwable means a failure in the version check or service startup is logged
        // without aborting. The evaluator setup and thread cleanup below still run.
        try {
            SurveyUtilities.cleanUpJRubyTemp();
            UploadFile.cleanUpFile();

            // Only run Remedy-dependent initialization code if this is not a boot
            // attempt with no saved settings.
            if (!RemedyHandler.isInitialStartup()) {
                // This block is reached only when saved settings exist.
                HelperContext system = RemedyHandler.getSystemContext();
                ARServerUser context = system.getContext();
                
                // Here important means the version check itself failed; the code then treats the
                // server as compatible and starts the services.
                boolean important = false;
                String existingDate = null;
                String existingVersion = null;
                try {
                    // Get the version information of the form
                    Map<String,String> version = ExistingInstallation.getVersionInformation(context);
                    if (version != null && !version.isEmpty()) {
                        // Only the first entry is read: its key is the installed release date and
                        // its value the version label.
                        Map.Entry<String,String> entry = version.entrySet().iterator().next();
                        existingDate = entry.getKey();
                        existingVersion = entry.getValue();
                    }
                    if (existingVersion == null) {
                        // The legacy lookup supplies only a version label. existingDate stays
                        // null, so the server is reported as older below.
                        existingVersion = ExistingInstallation.getLegacyVersionFromActiveLink(context);
                    }
                } catch (InstallerException ie) {
                    logger.warn("Unable to validate application version compatibility, assuming OK to proceed.",ie);
                    important = true;
                }
                
                
                // The date strings are compared lexically, so both must use the same format to
                // order correctly. A null date means older. A key that sorts before the release
                // date gives a negative compareTo and an older warning; one that sorts after gives
                // a newer warning. An equal date falls through to the else branch and starts the
                // services.
                if (!important && existingDate == null) {
                    logger.warn("The Remedy server "+context.getServer()+" is installed with a version that is older than this web application "+
                        "version "+Version.getVersion());
                    // Flagging an initial startup skips the service startup below, the same as
                    // having no saved settings.
                    RemedyHandler.setIsInitialStartup(true);
                } else if (!important && existingDate.compareTo(Version.getReleaseDate()) != 0) {
                    // The enclosing condition already ensured a nonzero comparison, so exactly one
                    // of these two branches runs.
                    if (existingDate.compareTo(Version.getReleaseDate()) < 0) {
                        logger.warn("The Remedy server "+context.getServer()+" is installed with version "+existingVersion+" which is older than "+
                            "this web application version "+Version.getVersion());
                        RemedyHandler.setIsInitialStartup(true);
                    } else if (existingDate.compareTo(Version.getReleaseDate()) > 0) {
                        logger.warn("The Remedy server "+context.getServer()+" is installed with version "+existingVersion+" which is newer than "+
                            "this web application version "+Version.getVersion());
                        RemedyHandler.setIsInitialStartup(true);
                    }
                } else {
                    // This branch also runs when the check failed (important is true). In that
                    // case the services start, but the "OK to proceed" message is not logged.
                    if (!important) {
                        logger.info("The Remedy server and web application are both version "+Version.getVersion()+", OK to proceed.");
                    }
                    // The adapters connect with the same user, server and ports as the system
                    // context.
                    AdapterContext adapterContext = new AdapterContext(
                        system.getUserName(),
                        system.getPassword(),
                        system.getServerName(),
                        system.getTcpPort(),
                        system.getRpcPort());
                    AdapterFactory adapterFactory = new AdapterFactory(adapterContext);
                    // The factory is registered before caching is enabled, so
                    // AdapterFactoryManager.teardown at shutdown can reach it.
                    AdapterFactoryManager.setAdapterFactory(adapterFactory);
                    
                    logger.info("Initializing caching as "+system.getUserName()+".");
                    adapterFactory.enableCaching(1000);

                    // Create task engine and initialize context properties files
                    ArsCachePropertyManager.setContext(system);
                    // The integrator is stored in TaskIntegrationManager before its retry worker
                    // starts, so TaskIntegrationManager.teardown can reach the running worker.
                    TaskIntegrator integrator = TaskIntegrationManager.buildTaskIntegrator(system);
                    TaskIntegrationManager.setTaskIntegrator(integrator);
                    integrator.startRetryWorker();
                    KineticRecordPoller legacyTaskService = KineticRecordPollerAdmin.getRecordPoller();
                    // The poller comes from a shared admin accessor; contextDestroyed stops it
                    // through the same accessor.
                    legacyTaskService.startService();
                }
            }
        } catch (Throwable t) {
            logger.error("Exception occurred during startup.",t);
        }
        
        // Set up the TemplateAccessEvaluator
        String webInfDir = event.getServletContext().getRealPath("/WEB-INF");
        String policiesFile = webInfDir+File.separator+"policies.rb";
        String policiesLibDir = webInfDir+File.separator+"policies-lib";
        // The evaluator is prepared even when the services above were skipped or failed. Its files
        // are read from WEB-INF, not from the data directory.
        TemplateAccessEvaluator.prepare(policiesFile, policiesLibDir);
        
        // Clean up anything still in scope on this thread
        Profiler.clearActiveRecording();
        // The calls above may have left profiler recordings, handler state, adapter factory state
        // and an API TLB registration on this thread; these calls clear them.
        RemedyHandler.cleanup();
        AdapterFactoryManager.cleanup();
        // Ensure there isn't a TLB flag left on this thread
        ApiThreadLocalStorageBlock.registerTLB(null);
        
        logger.info("Kinetic Request and Survey application has been started.");
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        // Services stop roughly in reverse order of startup: evaluator, poller, task integrator,
        // then adapter factory.
        logger.info("Starting Kinetic Request and Survey shutdown process.");

        TemplateAccessEvaluator.shutdown();

        KineticRecordPoller legacyTaskService = KineticRecordPollerAdmin.getRecordPoller();
        // The poller is stopped whether or not startup reached the point where it was started.
        legacyTaskService.stopService();
        
        TaskIntegrationManager.teardown();
        // Teardown the AdapterFactory
        AdapterFactoryManager.teardown();
        
        // Clean up anything still in scope on this thread
        Profiler.clearActiveRecording();
        // Teardown may leave per-thread state, so the same thread cleanup as at startup runs here.
        RemedyHandler.cleanup();
        AdapterFactoryManager.cleanup();
        // Ensure there isn't a TLB flag left on this thread
        ApiThreadLocalStorageBlock.registerTLB(null);
        
        // This message is written before LogManager.shutdown, so it reaches the appenders before
        // they close.
        logger.info("Kinetic Request and Survey application shutdown complete.");
        
        // Shut down log4j so that all appenders are notified and any that use
        // threads for flushing the buffer are stopped.
        LogManager.shutdown();
    }
}
