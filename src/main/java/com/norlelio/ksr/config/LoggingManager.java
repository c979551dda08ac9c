package com.norlelio.ksr.config;

import com.norlelio.core.v1.logging.ComponentFilter;

import java.io.File;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.Loader;
import org.apache.log4j.xml.DOMConfigurator;

public class LoggingManager {

    /**
     * Rebuilds the whole log4j setup and can be called again, because each named appender is
     * replaced rather than added twice.
     */
    public static void configureLogging(String dataDirectory, String logSize,
        String logLevel, String configurableLoggingFilePath) {
        // Initialize the logging subsystem.
        initializeLogging();

        // Ensure that the log directory is available.
        File logDirectory = new File(dataDirectory+File.separator+"logs");
        if (!logDirectory.exists()) {
            logDirectory.mkdirs();
        }

        // Retrieve the configuration properties for the various layers of 
        // logging that is occuring.
        int backups = 10;
        Integer fileSize = null;
        try {
            // A null or non-numeric size also ends up here, because Integer.valueOf throws
            // NumberFormatException for both.
            fileSize = Integer.valueOf(logSize);
        } catch (NumberFormatException e) {
            throw new RuntimeException(
                "Log Size must be set to a positive integer value.  Size is in Bytes.");
        }

        // Set the log levels for the Kinetic Core and Kd namespaces since these
        // are layers that should be able to be controlled by the Kinetic Request 
        // administrator.
        Level level = Level.toLevel(logLevel);

        Logger applicationNamespaceLogger = Logger.getLogger("com.norlelio");
        // Additivity is off so these events are written by the appenders below and not also by the
        // root logger.
        applicationNamespaceLogger.setAdditivity(false);
        applicationNamespaceLogger.setLevel(level);

        Logger legacyNamespaceLogger = Logger.getLogger("com.kd");
        legacyNamespaceLogger.setAdditivity(false);
        legacyNamespaceLogger.setLevel(level);

        // The arapi defaults apply only when no configuration created that logger, so a configured
        // level is kept.
        Logger arapiLogger = LogManager.exists("com.norlelio.arapi");
        if (arapiLogger == null) {
            arapiLogger = Logger.getLogger("com.norlelio.arapi");
            arapiLogger.setAdditivity(false);
            arapiLogger.setLevel(Level.WARN);
        }

        // Create the applicationAppender for logging.
        RollingFileAppender applicationAppender = new RollingFileAppender();
        // The names let refreshFileAppender and the root logger find and replace these appenders
        // on a later call.
        applicationAppender.setName("application-rfa");
        applicationAppender.setFile(logDirectory.getAbsolutePath()
            +File.separator+"application.log");
        applicationAppender.setMaximumFileSize(fileSize);
        applicationAppender.setLayout(new PatternLayout("%d{ISO8601} %5p [%-25.25t] - %m%n"));
        applicationAppender.setAppend(true);
        applicationAppender.setMaxBackupIndex(backups);
        // Each appender's ComponentFilter selects which component's events go to its file; this
        // one is built with no component name.
        applicationAppender.addFilter(new ComponentFilter());
        // activateOptions must follow the setters, because it opens the file with the settings
        // made above.
        applicationAppender.activateOptions();

        // Create the cacheEventMonitoryAppender for logging.
        RollingFileAppender cacheEventMonitoryAppender = new RollingFileAppender();
        cacheEventMonitoryAppender.setName("cache-event-monitor-rfa");
        cacheEventMonitoryAppender.setFile(logDirectory.getAbsolutePath()
            +File.separator+"cache-event-monitor.log");
        cacheEventMonitoryAppender.setMaximumFileSize(fileSize);
        cacheEventMonitoryAppender.setLayout(new PatternLayout("%d{ISO8601} %5p [%-25.25t] - %m%n"));
        cacheEventMonitoryAppender.setAppend(true);
        cacheEventMonitoryAppender.setMaxBackupIndex(backups);
        cacheEventMonitoryAppender.addFilter(new ComponentFilter("CacheEventMonitor"));
        cacheEventMonitoryAppender.activateOptions();

        // Create the installationAppender for logging.
        RollingFileAppender installationAppender = new RollingFileAppender();
        installationAppender.setName("installation-rfa");
        installationAppender.setFile(logDirectory.getAbsolutePath()
            +File.separator+"installation.log");
        installationAppender.setMaximumFileSize(fileSize);
        installationAppender.setLayout(new PatternLayout("%d{ISO8601} %5p [%-25.25t] - %m%n"));
        installationAppender.setAppend(true);
        installationAppender.setMaxBackupIndex(backups);
        installationAppender.addFilter(new ComponentFilter("Install"));
        installationAppender.activateOptions();

        // Create the legacyTaskServiceAppender for logging.
        RollingFileAppender legacyTaskServiceAppender = new RollingFileAppender();
        legacyTaskServiceAppender.setName("legacy-task-service-rfa");
        legacyTaskServiceAppender.setFile(logDirectory.getAbsolutePath()
            +File.separator+"legacy-task-service.log");
        legacyTaskServiceAppender.setMaximumFileSize(fileSize);
        legacyTaskServiceAppender.setLayout(new PatternLayout("%d{ISO8601} %5p [%-25.25t] - %m%n"));
        legacyTaskServiceAppender.setAppend(true);
        legacyTaskServiceAppender.setMaxBackupIndex(backups);
        legacyTaskServiceAppender.addFilter(new ComponentFilter("LegacyTaskService"));
        legacyTaskServiceAppender.activateOptions();

        // Create the taskIntegrationWorkerAppender for logging.
        RollingFileAppender taskIntegrationWorkerAppender = new RollingFileAppender();
        taskIntegrationWorkerAppender.setName("task-integration-worker-rfa");
        taskIntegrationWorkerAppender.setFile(logDirectory.getAbsolutePath()
            +File.separator+"task-integration-worker.log");
        taskIntegrationWorkerAppender.setMaximumFileSize(fileSize);
        taskIntegrationWorkerAppender.setLayout(new PatternLayout("%d{ISO8601} %5p [%-25.25t] - %m%n"));
        taskIntegrationWorkerAppender.setAppend(true);
        taskIntegrationWorkerAppender.setMaxBackupIndex(backups);
        taskIntegrationWorkerAppender.addFilter(new ComponentFilter("TaskIntegrationWorker"));
        taskIntegrationWorkerAppender.activateOptions();
        
        // Create the webAccessAppender for logging.
        RollingFileAppender webAccessAppender = new RollingFileAppender();
        webAccessAppender.setName("web-access-rfa");
        webAccessAppender.setFile(logDirectory.getAbsolutePath()
            +File.separator+"web-access.log");
        webAccessAppender.setMaximumFileSize(fileSize);
        webAccessAppender.setLayout(new PatternLayout("%d{ISO8601} %5p [%-25.25t] - %m%n"));
        webAccessAppender.setAppend(true);
        webAccessAppender.setMaxBackupIndex(backups);
        webAccessAppender.addFilter(new ComponentFilter("WebAccess"));
        webAccessAppender.activateOptions();
        
        // Apply configurable property file to the logging subsystem.
        applyLoggingPropertyFile(configurableLoggingFilePath);

        // Add the loggers to the loggin subsystem that we want the specific 
        // output to a particular output file instead of the default for the sub
        // system.
        refreshFileAppender(applicationNamespaceLogger, applicationAppender);
        // Every file appender is attached to each of the three loggers, and the filters decide
        // which file gets each event.
        refreshFileAppender(applicationNamespaceLogger, cacheEventMonitoryAppender);
        refreshFileAppender(applicationNamespaceLogger, installationAppender);
        refreshFileAppender(applicationNamespaceLogger, legacyTaskServiceAppender);
        refreshFileAppender(applicationNamespaceLogger, taskIntegrationWorkerAppender);
        refreshFileAppender(applicationNamespaceLogger, webAccessAppender);

        refreshFileAppender(legacyNamespaceLogger, applicationAppender);
        refreshFileAppender(legacyNamespaceLogger, cacheEventMonitoryAppender);
        refreshFileAppender(legacyNamespaceLogger, installationAppender);
        refreshFileAppender(legacyNamespaceLogger, legacyTaskServiceAppender);
        refreshFileAppender(legacyNamespaceLogger, taskIntegrationWorkerAppender);
        refreshFileAppender(legacyNamespaceLogger, webAccessAppender);
        
        refreshFileAppender(arapiLogger, applicationAppender);
        refreshFileAppender(arapiLogger, cacheEventMonitoryAppender);
        refreshFileAppender(arapiLogger, installationAppender);
        refreshFileAppender(arapiLogger, legacyTaskServiceAppender);
        refreshFileAppender(arapiLogger, taskIntegrationWorkerAppender);
        refreshFileAppender(arapiLogger, webAccessAppender);

        // Setup the root application logger to write to the file appenders.
        Logger rootLogger = Logger.getRootLogger();
        // Appenders are removed by name before being added, so the root logger does not get
        // duplicates on repeated calls.
        rootLogger.removeAppender("application-rfa");
        rootLogger.removeAppender("cache-event-monitor-rfa");
        rootLogger.removeAppender("installation-rfa");
        rootLogger.removeAppender("legacy-tasking-rfa");
        rootLogger.removeAppender("task-integration-worker-rfa");
        rootLogger.removeAppender("web-access-rfa");
        
        rootLogger.addAppender(applicationAppender);
        rootLogger.addAppender(cacheEventMonitoryAppender);
        rootLogger.addAppender(installationAppender);
        rootLogger.addAppender(legacyTaskServiceAppender);
        rootLogger.addAppender(taskIntegrationWorkerAppender);
        rootLogger.addAppender(webAccessAppender);
    }

    /**
     * This method will remove the appender if it exists and then add the provided
     * appender to the logger.
     * @param logger
     * @param appender
     */
    private static void refreshFileAppender(Logger logger, RollingFileAppender appender) {
        // See if this logger already had an appender configured with the same 
        // name, if so then close the appender and remove it from the logger.
        Appender oldAppender = logger.getAppender(appender.getName());
        // Closing the old appender releases its file before the new appender writes to the same
        // path.
        if (oldAppender != null) {
            oldAppender.close();
            logger.removeAppender(oldAppender.getName());
        }
        
        // Add the provided appender to the logger.
        logger.addAppender(appender);
    }

    /**
     * A blank path is ignored; a missing or unreadable file only logs a warning and leaves the
     * setup unchanged.
     */
    private static void applyLoggingPropertyFile(String loggingPropertyFilePath) {
        if (StringUtils.isNotBlank(loggingPropertyFilePath)) {
            File file = new File(loggingPropertyFilePath);
            if (file.exists()) {
                if (file.canRead()) {
                    PropertyConfigurator.configure(loggingPropertyFilePath);
                } else {
                    Logger.getLogger("com.norlelio").warn("Configurable "
                        +"logging property file \""+loggingPropertyFilePath
                        +" exists but cannot be read.");
                }
            } else {
                Logger.getLogger("com.norlelio").warn("Configurable logging "
                    +"property file \""+loggingPropertyFilePath
                    +" does not exist.");
            }
        }
    }

    /**
     * Setup the Log4J system to use the classpath resource file "log4j.xml" for
     * startup configuration to boostrap the logging system.
     */
    private static void initializeLogging() {
        // Clear any previous configuration information.
        LogManager.resetConfiguration();
        
        // Determine the configuration resource that should be loaded for the 
        // bootstrap of logging.
        String resource = System.getProperty("log4j.configuration");
        // The system property log4j.configuration overrides the default classpath resource
        // log4j.xml.
        if (StringUtils.isBlank(resource)) {
            resource = "log4j.xml";
        }
        
        // Load the xml configuration file and use it to initialize the DOM 
        // parser for the logging subsystem.
        URL resourceUrl = Loader.getResource(resource);
        // If the resource is not on the classpath, log4j stays in its reset state.
        if (resourceUrl != null) {
            DOMConfigurator.configure(resourceUrl);
        }
    }
}
