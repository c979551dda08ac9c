/*
 * Runs a multi-step installation on a background thread and exposes its progress for polling.
 * Installer holds the setup inputs and, on the first start whose thread construction succeeds,
 * builds an InstallerThread. That constructor loads groups, form and workflow definitions and
 * templates from the installer directory, then seeds one progress entry per step. The thread's run
 * then works through each step's items in a fixed order, updating that step's substepIndex and
 * status after every item, and writes the admin connection and web settings to the properties file
 * before importing templates. Callers read a copied snapshot of every step entry plus the overall
 * status through getInstallationState, which works only after start has created the thread.
 */
package com.norlelio.ksr.installer;

import com.bmc.arsys.api.ARServerUser;
import com.kd.kineticSurvey.beans.CurrentProperties;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.norlelio.ksr.installer.models.Group;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Acts as a façade and delegates the importing to various objects and their
 * methods.
 */
public class Installer {

    /**
     * Shared with the nested thread class; its only use here is logging the fatal failure that
     * ends run.
     */
    private static final Logger logger = Logger.getLogger(Installer.class);
    /**
     * Stays null until a call to start constructs the thread without throwing;
     * getInstallationState relies on it to tell whether installation has begun.
     */
    private InstallerThread installerThread;

    /**
     * The constructor only stores these six inputs by reference; none of them is read until start
     * hands them to InstallerThread.
     */
    private final ARServerUser adminUser;
    private final String installerFileDirectory;
    private final Map<String, String> configProperties;
    private final Map<String, String> taskServerProperties;
    private final Map<String, String> webProperties;
    private final String setupAction;

    public Installer(
            ARServerUser adminUser,
            String installerFileDirectory,
            Map<String, String> configProperties,
            Map<String, String> taskServerProperties,
            Map<String, String> webProperties,
            String setupAction) {

        this.adminUser = adminUser;
        this.installerFileDirectory = installerFileDirectory;
        this.configProperties = configProperties;
        this.taskServerProperties = taskServerProperties;
        this.webProperties = webProperties;
        this.setupAction = setupAction;

    }

    /**
     * Gets the state of installation.
     *
     * @return The installation state.
     * @throws UnsupportedOperationException Thrown if the installation has not
     * been started.
     */
    public LinkedHashMap<String, Object> getInstallationState() {

        LinkedHashMap<String, Object> result = null;

        // Without a thread there are no step entries to report, so the call fails with
        // UnsupportedOperationException instead of returning an empty or default state.
        if (installerThread == null) {

            throw new UnsupportedOperationException("Not implemented -- return default state.");

        } else {

            // The thread builds a new result map and new step maps on every call, so the caller
            // may keep or alter the result without touching the tracked progress.
            result = installerThread.getInstallationState();

        }

        return result;

    }

    /**
     * Starts the installation process on a separate thread. Later calls do
     * nothing once the thread has been created.
     *
     * @throws InstallerException Thrown if the installation data could not be
     * loaded.
     */
    public void start() throws InstallerException {

        // Prevents a second thread from being created. If the constructor below throws, the field
        // stays null, so a later call repeats all the loading from scratch.
        if (installerThread == null) {

            // The constructor does its file loading synchronously on the caller's thread. A
            // missing template import list, for example, surfaces here as an InstallerException
            // before any background work begins. The ARException that TemplateMigrator wraps in a
            // RuntimeException would also escape from start, unchecked.
            installerThread = new InstallerThread(
                    adminUser,
                    installerFileDirectory,
                    configProperties,
                    taskServerProperties,
                    webProperties,
                    setupAction);
            // Thread.start returns at once and run executes the steps concurrently. Because run
            // catches every Exception itself, callers learn the outcome only by polling
            // getInstallationState.
            installerThread.start();

        }

    }

    /**
     * Runs the installation steps in the background and keeps track of the
     * installation state.
     */
    private static class InstallerThread extends Thread {

        /**
         * These values are used both for the overall status field and for each step entry's
         * "status" key. A step moves from Pending to Processing while items are handled, then ends
         * as Complete or Error.
         */
        public static class Status {

            public static final String COMPLETE = "Complete";
            public static final String ERROR = "Error";
            public static final String PENDING = "Pending";
            public static final String PROCESSING = "Processing";
        }

        /**
         * Each name is both the installationState key and the "step" value shown to callers, so
         * renaming one changes what clients see.
         */
        public static class Step {

            public static final String PREPARE_GROUPS = "Prepare Groups";
            public static final String IMPORT_REGULAR_FORMS = "Import Regular Forms";
            public static final String IMPORT_JOIN_FORMS = "Import Join Forms";
            public static final String IMPORT_DISPLAY_FORMS = "Import Display Forms";
            public static final String IMPORT_WORKFLOW = "Import Workflow";
            public static final String IMPORT_DATA_RECORDS = "Import Data Records";
            public static final String IMPORT_KSR_TEMPLATES = "Import KSR Templates";
        }

        /**
         * The installation state.
         */
        private final ConcurrentHashMap<String, LinkedHashMap<String, Object>> installationState = new ConcurrentHashMap<String, LinkedHashMap<String, Object>>();

        /**
         * The migrators are created and loaded in the constructor, and the run steps iterate the
         * lists they hold. Data records alone are loaded later, inside importDataRecords.
         */
        private DataMigrator dataMigrator;
        private DefinitionMigrator definitionMigrator;
        private TemplateMigrator templateMigrator;
        /**
         * Overall state, written only by run: Pending until run begins, Processing during the
         * steps, then Complete or Error. getStatus reads it when a snapshot is built.
         */
        private String status = Status.PENDING;

        private ARServerUser adminUser;
        private String installerDirectoryPath;
        /* Web UI related system settings data in a key-value pair HashMap. */
        private Map<String, String> webProperties;
        private Map<String, String> taskServerProperties;
        private String setupAction;

        /**
         * Constructor.
         */
        public InstallerThread(
                ARServerUser adminUser,
                String installerDirectoryPath,
                Map<String, String> configProperties,
                Map<String, String> taskServerProperties,
                Map<String, String> webProperties,
                String setupAction) throws InstallerException {

            this.adminUser = adminUser;
            this.installerDirectoryPath = installerDirectoryPath;
            this.webProperties = webProperties;
            this.taskServerProperties = taskServerProperties;
            this.setupAction = setupAction;

            // Only the group list is loaded at this point; the data records are loaded once forms
            // and workflow have been imported.
            dataMigrator = new DataMigrator(adminUser, configProperties, taskServerProperties, setupAction);
            dataMigrator.loadGroups(installerDirectoryPath);

            definitionMigrator = new DefinitionMigrator(adminUser);
            // The four definition lists read below through this migrator supply the totals for the
            // regular form, join form, display form and workflow steps.
            definitionMigrator.load(installerDirectoryPath);

            templateMigrator = new TemplateMigrator(adminUser);
            templateMigrator.load(installerDirectoryPath);

            // Each step entry starts as Pending at index 0, with its total taken from the loaded
            // list. The local must be effectively final so the anonymous LinkedHashMap initializer
            // can capture it.
            Integer prepareArsGroupsTotal = dataMigrator.getGroupObjects().size();
            // Double-brace initialization: an anonymous LinkedHashMap subclass runs these puts in
            // its instance initializer, which keeps the keys in the order status, step,
            // substepIndex, substepTotal when they are reported.
            installationState.put(Step.PREPARE_GROUPS, new LinkedHashMap<String, Object>() {
                {
                    put("status", Status.PENDING);
                    put("step", Step.PREPARE_GROUPS);
                    put("substepIndex", 0);
                    put("substepTotal", prepareArsGroupsTotal);
                }
            });

            Integer importRegularFormsTotal = definitionMigrator.getRegularFormDefinitions().size();
            installationState.put(Step.IMPORT_REGULAR_FORMS, new LinkedHashMap<String, Object>() {
                {
                    put("status", Status.PENDING);
                    put("step", Step.IMPORT_REGULAR_FORMS);
                    put("substepIndex", 0);
                    put("substepTotal", importRegularFormsTotal);
                }
            });

            Integer importJoinFormsTotal = definitionMigrator.getJoinFormDefinitions().size();
            installationState.put(Step.IMPORT_JOIN_FORMS, new LinkedHashMap<String, Object>() {
                {
                    put("status", Status.PENDING);
                    put("step", Step.IMPORT_JOIN_FORMS);
                    put("substepIndex", 0);
                    put("substepTotal", importJoinFormsTotal);
                }
            });

            Integer importDisplayFormsTotal = definitionMigrator.getDisplayFormDefinitions().size();
            installationState.put(Step.IMPORT_DISPLAY_FORMS, new LinkedHashMap<String, Object>() {
                {
                    put("status", Status.PENDING);
                    put("step", Step.IMPORT_DISPLAY_FORMS);
                    put("substepIndex", 0);
                    put("substepTotal", importDisplayFormsTotal);
                }
            });

            Integer importWorkflowTotal = definitionMigrator.getWorkflowDefinitions().size();
            installationState.put(Step.IMPORT_WORKFLOW, new LinkedHashMap<String, Object>() {
                {
                    put("status", Status.PENDING);
                    put("step", Step.IMPORT_WORKFLOW);
                    put("substepIndex", 0);
                    put("substepTotal", importWorkflowTotal);
                }
            });

            // This count is taken before dataMigrator.load runs, so it is provisional;
            // importDataRecords overwrites it with the size after loading.
            Integer importArsRecordsTotal = dataMigrator.getDataObjects().size();
            installationState.put(Step.IMPORT_DATA_RECORDS, new LinkedHashMap<String, Object>() {
                {
                    put("status", Status.PENDING);
                    put("step", Step.IMPORT_DATA_RECORDS);
                    put("substepIndex", 0);
                    put("substepTotal", importArsRecordsTotal);
                }
            });

            Integer importKsrTemplatesTotal = templateMigrator.getTemplates().size();
            installationState.put(Step.IMPORT_KSR_TEMPLATES, new LinkedHashMap<String, Object>() {
                {
                    put("status", Status.PENDING);
                    put("step", Step.IMPORT_KSR_TEMPLATES);
                    put("substepIndex", 0);
                    put("substepTotal", importKsrTemplatesTotal);
                }
            });

        }

        /**
         * Runs the installation steps in order and saves the properties.
         */
        @Override
        public void run() {

            // Every step runs on this thread. The first exception from any of them skips all
            // remaining steps, and those steps' entries stay Pending.
            try {

                status = Status.PROCESSING;

                // Each step begins only after the previous one returns without throwing;
                // getInstallationState lists the steps in this same order.
                prepareArsGroups();
                importRegularForms();
                importJoinForms();
                importDisplayForms();
                importWorkflow();
                importDataRecords();
                // This call runs between the data records and the templates and has no step entry.
                // A failure here therefore sets only the overall status to Error: earlier entries
                // keep their last values and the template step stays Pending.
                saveProperties(adminUser, webProperties);
                importKsrTemplates();

                // Reached only when every step and the properties save returned normally.
                status = Status.COMPLETE;

            } catch (Exception e) {

                // The failing step has already marked its own entry Error before rethrowing, so
                // this sets the overall status. The exception is logged rather than rethrown,
                // because escaping run would only end the thread.
                status = Status.ERROR;
                logger.fatal("A problem was encountered during installation.", e);

            }

        }

        /**
         * Gets the installation state, a key-value pair data structure which
         * indicates whether or not a set of tasks was processed, the total
         * number of processing tasks, and a "substepIndex," an indicator of the
         * current state of the task.
         *
         * @return The installation state.
         */
        private LinkedHashMap<String, Object> getInstallationState() {

            // Each step map is copied so that later updates by the worker do not change the
            // returned result. The order is fixed by these adds rather than taken from the
            // ConcurrentHashMap, whose iteration order is unspecified.
            ArrayList<LinkedHashMap<String, Object>> steps = new ArrayList<LinkedHashMap<String, Object>>();
            steps.add(new LinkedHashMap<String, Object>(installationState.get(Step.PREPARE_GROUPS)));
            steps.add(new LinkedHashMap<String, Object>(installationState.get(Step.IMPORT_REGULAR_FORMS)));
            steps.add(new LinkedHashMap<String, Object>(installationState.get(Step.IMPORT_JOIN_FORMS)));
            steps.add(new LinkedHashMap<String, Object>(installationState.get(Step.IMPORT_DISPLAY_FORMS)));
            steps.add(new LinkedHashMap<String, Object>(installationState.get(Step.IMPORT_WORKFLOW)));
            steps.add(new LinkedHashMap<String, Object>(installationState.get(Step.IMPORT_DATA_RECORDS)));
            steps.add(new LinkedHashMap<String, Object>(installationState.get(Step.IMPORT_KSR_TEMPLATES)));

            LinkedHashMap<String, Object> result = new LinkedHashMap<String, Object>();
            // Example mid-install: status Processing, with steps[1] = {status Processing, step
            // Import Regular Forms, substepIndex 2, substepTotal 5}, meaning two of five regular
            // forms are done.
            result.put("status", getStatus());
            result.put("steps", steps);

            return result;

        }

        private String getStatus() {
            return status;
        }

        /**
         * Prepares the ARS groups.
         *
         * @throws Exception
         */
        private void prepareArsGroups() throws Exception {

            try {

                for (Group group : dataMigrator.getGroupObjects()) {

                    // Progress is recorded only after processGroup returns, so substepIndex counts
                    // finished groups and never includes the one in flight.
                    dataMigrator.processGroup(group);

                    // Example with three groups: after the first the index becomes 1 and the
                    // status Processing; after the third it becomes 3, equals substepTotal, and
                    // the step turns Complete. With no groups the loop never runs and the step
                    // stays Pending.
                    LinkedHashMap<String, Object> stepState = installationState.get(Step.PREPARE_GROUPS);
                    Integer substepTotal = (Integer) stepState.get("substepTotal");
                    Integer substepIndex = (Integer) stepState.get("substepIndex");

                    substepIndex += 1;
                    stepState.put("substepIndex", substepIndex);

                    // equals compares the boxed values. Using == would compare Integer references,
                    // which can differ for equal values outside the small-integer cache.
                    if (substepIndex.equals(substepTotal)) {
                        stepState.put("status", Status.COMPLETE);
                    } else {
                        stepState.put("status", Status.PROCESSING);
                    }

                }

            } catch (Exception e) {

                // Marks only this step as Error and rethrows the same exception so run stops the
                // sequence. substepIndex keeps the count reached before the failure.
                LinkedHashMap<String, Object> stepState = installationState.get(Step.PREPARE_GROUPS);
                stepState.put("status", Status.ERROR);
                throw e;

            }

        }

        /**
         * Imports the regular form definitions.
         *
         * @throws Exception
         */
        private void importRegularForms() throws Exception {

            try {

                for (Definition definition : definitionMigrator.getRegularFormDefinitions()) {

                    // Follows the same per-item progress pattern as prepareArsGroups, applied to
                    // the regular form definitions through the shared definitionMigrator.
                    definitionMigrator.processDefinition(definition);

                    LinkedHashMap<String, Object> stepState = installationState.get(Step.IMPORT_REGULAR_FORMS);
                    Integer substepTotal = (Integer) stepState.get("substepTotal");
                    Integer substepIndex = (Integer) stepState.get("substepIndex");

                    substepIndex += 1;
                    stepState.put("substepIndex", substepIndex);

                    if (substepIndex.equals(substepTotal)) {
                        stepState.put("status", Status.COMPLETE);
                    } else {
                        stepState.put("status", Status.PROCESSING);
                    }

                }

            } catch (Exception e) {

                LinkedHashMap<String, Object> stepState = installationState.get(Step.IMPORT_REGULAR_FORMS);
                stepState.put("status", Status.ERROR);
                throw e;

            }

        }

        /**
         * Imports the join form definitions.
         *
         * @throws Exception
         */
        private void importJoinForms() throws Exception {

            try {

                for (Definition definition : definitionMigrator.getJoinFormDefinitions()) {

                    // Join forms are processed only after every regular form succeeded, with the
                    // same progress and error handling.
                    definitionMigrator.processDefinition(definition);

                    LinkedHashMap<String, Object> stepState = installationState.get(Step.IMPORT_JOIN_FORMS);
                    Integer substepTotal = (Integer) stepState.get("substepTotal");
                    Integer substepIndex = (Integer) stepState.get("substepIndex");

                    substepIndex += 1;
                    stepState.put("substepIndex", substepIndex);

                    if (substepIndex.equals(substepTotal)) {
                        stepState.put("status", Status.COMPLETE);
                    } else {
                        stepState.put("status", Status.PROCESSING);
                    }

                }

            } catch (Exception e) {

                LinkedHashMap<String, Object> stepState = installationState.get(Step.IMPORT_JOIN_FORMS);
                stepState.put("status", Status.ERROR);
                throw e;

            }

        }

        /**
         * Imports the display form definitions.
         *
         * @throws Exception
         */
        private void importDisplayForms() throws Exception {

            try {

                for (Definition definition : definitionMigrator.getDisplayFormDefinitions()) {

                    // Display forms follow the join forms, using the same definitionMigrator call
                    // and progress rules.
                    definitionMigrator.processDefinition(definition);

                    LinkedHashMap<String, Object> stepState = installationState.get(Step.IMPORT_DISPLAY_FORMS);
                    Integer substepTotal = (Integer) stepState.get("substepTotal");
                    Integer substepIndex = (Integer) stepState.get("substepIndex");

                    substepIndex += 1;
                    stepState.put("substepIndex", substepIndex);

                    if (substepIndex.equals(substepTotal)) {
                        stepState.put("status", Status.COMPLETE);
                    } else {
                        stepState.put("status", Status.PROCESSING);
                    }

                }

            } catch (Exception e) {

                LinkedHashMap<String, Object> stepState = installationState.get(Step.IMPORT_DISPLAY_FORMS);
                stepState.put("status", Status.ERROR);
                throw e;

            }

        }

        /**
         * Imports the workflow definitions.
         *
         * @throws Exception
         */
        private void importWorkflow() throws Exception {

            try {

                for (Definition definition : definitionMigrator.getWorkflowDefinitions()) {

                    // Workflow definitions are imported last among the definitions, after all form
                    // steps have finished.
                    definitionMigrator.processDefinition(definition);

                    LinkedHashMap<String, Object> stepState = installationState.get(Step.IMPORT_WORKFLOW);
                    Integer substepTotal = (Integer) stepState.get("substepTotal");
                    Integer substepIndex = (Integer) stepState.get("substepIndex");

                    substepIndex += 1;
                    stepState.put("substepIndex", substepIndex);

                    if (substepIndex.equals(substepTotal)) {
                        stepState.put("status", Status.COMPLETE);
                    } else {
                        stepState.put("status", Status.PROCESSING);
                    }

                }

            } catch (Exception e) {

                LinkedHashMap<String, Object> stepState = installationState.get(Step.IMPORT_WORKFLOW);
                stepState.put("status", Status.ERROR);
                throw e;

            }

        }

        /**
         * Imports the data records.
         *
         * @throws Exception
         */
        private void importDataRecords() throws Exception {

            try {

                // Loading here rather than in the constructor means a loading failure is caught
                // below and reported as this step's Error.
                dataMigrator.load(installerDirectoryPath);

                LinkedHashMap<String, Object> stepState = installationState.get(Step.IMPORT_DATA_RECORDS);
                // Replaces the provisional constructor total, so completion is measured against
                // the records actually loaded. For example, if 40 records load, the step turns
                // Complete when substepIndex reaches 40.
                stepState.put("substepTotal", dataMigrator.getDataObjects().size());

                for (Data data : dataMigrator.getDataObjects()) {

                    dataMigrator.processData(data);

                    // Re-reads the entry from the map, matching the other steps, before updating
                    // the index and status.
                    stepState = installationState.get(Step.IMPORT_DATA_RECORDS);
                    Integer substepTotal = (Integer) stepState.get("substepTotal");
                    Integer substepIndex = (Integer) stepState.get("substepIndex");

                    substepIndex += 1;
                    stepState.put("substepIndex", substepIndex);

                    if (substepIndex.equals(substepTotal)) {
                        stepState.put("status", Status.COMPLETE);
                    } else {
                        stepState.put("status", Status.PROCESSING);
                    }

                }

            } catch (Exception e) {

                LinkedHashMap<String, Object> stepState = installationState.get(Step.IMPORT_DATA_RECORDS);
                stepState.put("status", Status.ERROR);
                throw e;

            }

        }

        /**
         * Imports the KSR templates.
         *
         * @throws Exception
         */
        private void importKsrTemplates() throws Exception {

            try {

                for (Template template : templateMigrator.getTemplates()) {

                    // Templates are copied and imported in import-list order. The step reaches
                    // Complete only when its index matches the number of entries read from that
                    // list.
                    templateMigrator.processTemplate(template);

                    LinkedHashMap<String, Object> stepState = installationState.get(Step.IMPORT_KSR_TEMPLATES);
                    Integer substepTotal = (Integer) stepState.get("substepTotal");
                    Integer substepIndex = (Integer) stepState.get("substepIndex");

                    substepIndex += 1;
                    stepState.put("substepIndex", substepIndex);

                    if (substepIndex.equals(substepTotal)) {
                        stepState.put("status", Status.COMPLETE);
                    } else {
                        stepState.put("status", Status.PROCESSING);
                    }

                }

            } catch (Exception e) {

                LinkedHashMap<String, Object> stepState = installationState.get(Step.IMPORT_KSR_TEMPLATES);
                stepState.put("status", Status.ERROR);
                throw e;

            }

        }

        /**
         * Saves the administrator user credentials and other "system settings"
         * data, then reloads the properties.
         *
         * @param adminUser The administrator user credentials.
         * @param webProperties "System settings" data to be saved.
         * @throws InstallerException Thrown if the data cannot be saved or
         * reloaded.
         */
        private void saveProperties(ARServerUser adminUser, Map<String, String> webProperties) throws InstallerException {

            // The Properties returned by CurrentProperties get keys added or overwritten below,
            // and the whole set is then stored to the properties file.
            CurrentProperties currentProperties = new CurrentProperties();
            Properties properties = currentProperties.getProperties();
            // A null password becomes an empty string because Properties, being a Hashtable,
            // throws NullPointerException on a null value.
            properties.put("DEFAULT_PWD", adminUser.getPassword() == null ? "" : adminUser.getPassword());
            properties.put("DEFAULT_SERVER", adminUser.getServer());
            properties.put("DEFAULT_USER", adminUser.getUser());
            // The numeric port is stored as text; port 2020, for instance, becomes "2020".
            properties.put("DEFAULT_TCP", String.valueOf(adminUser.getPort()));

            // These entries are applied after the DEFAULT_ keys, so a web property with the same
            // key overrides the value set above.
            for (Map.Entry<String, String> webProperty : webProperties.entrySet()) {
                properties.put(webProperty.getKey(), webProperty.getValue());
            }

            //Remove the INITIAL_STARTUP property as it is no longer needed.
            properties.remove("INITIAL_STARTUP");

            // storeProperties signals failure by returning false. That becomes an
            // InstallerException, which run records as the overall Error.
            if (RemedyHandler.storeProperties(properties, RemedyHandler.getPropertiesFilePath())) {

                try {

                    // The reload happens only after a successful store. A failure here means the
                    // file already holds the new values, which the separate message below
                    // distinguishes from a failed save.
                    currentProperties.refreshProperties();

                } catch (Exception e) {

                    throw new InstallerException("Properties were saved, but could not be reloaded.", e);

                }

            } else {

                throw new InstallerException("Properties could not be saved.");

            }

        }

    }

}
