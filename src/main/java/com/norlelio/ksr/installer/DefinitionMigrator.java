package com.norlelio.ksr.installer;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.ActiveLinkCriteria;
import com.bmc.arsys.api.ContainerCriteria;
import com.bmc.arsys.api.EscalationCriteria;
import com.bmc.arsys.api.FilterCriteria;
import com.bmc.arsys.api.FormCriteria;
import com.bmc.arsys.api.ImageCriteria;
import com.bmc.arsys.api.MenuCriteria;
import com.bmc.arsys.api.ObjectBaseCriteria;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Sorts the entries of the import list into display form, join form, regular form and workflow
 * lists, then imports definitions one at a time and halts if one fails to register.
 */
public class DefinitionMigrator {
    
    private static final Logger logger = Logger.getLogger(DefinitionMigrator.class);
    
    public static class ImportFile {
        public static final String DEFINITION_IMPORT_LIST = "/definitions/importList.txt";
    }
    
    /*----------------------------------------------------------------------------------------------
     * FIELDS
     *--------------------------------------------------------------------------------------------*/
    private final List<Definition> displayFormDefinitions;
    private final List<Definition> joinFormDefinitions;
    private final List<Definition> regularFormDefinitions;
    private final List<Definition> workflowDefinitions;
    private final ARServerUser adminUser;
    private Definition referenceDefinition;
    
    /*----------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *--------------------------------------------------------------------------------------------*/
    DefinitionMigrator(ARServerUser adminUser) {
        this.adminUser = adminUser;
        this.displayFormDefinitions = new ArrayList<>();
        this.joinFormDefinitions = new ArrayList<>();
        this.regularFormDefinitions = new ArrayList<>();
        this.workflowDefinitions = new ArrayList<>();
    }
    
    /*----------------------------------------------------------------------------------------------
     * METHODS
     *--------------------------------------------------------------------------------------------*/
    
    public void load(String installerDirectoryPath) throws DefinitionMigrationException {
        // Load the definitions into their respective lists.
        final File listFile = new File(installerDirectoryPath + ImportFile.DEFINITION_IMPORT_LIST);
        if (!listFile.exists()) {
            throw new DefinitionMigrationException("Unable to locate definition import list file: \"" +
                listFile.getName() + "\".");
        }
        if (!listFile.canRead()) {
            throw new DefinitionMigrationException(
                "The definition import list file exists, but the application does not have read access to it: \"" +
                listFile.getName() + "\".");
        }
        if (listFile.isDirectory()) {
            throw new DefinitionMigrationException(
                "The definition import list expects the name of a file, not a directory: \"" +
                listFile.getName() + "\".");
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(listFile));
        } catch (FileNotFoundException e) {
            // reader is always null here because the constructor threw, so this close never runs.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ex) {
                // do nothing
            }
            throw new DefinitionMigrationException("Unable to locate definition import file: \"" +
                listFile.getName() + "\".", e);
        }
        // Read each line of the import file and Create a Definition object for 
        //  that entry.
        try {
            String currentLine;
            while ((currentLine = reader.readLine()) != null) {
                // Blank lines and lines starting with "#" or "//" after trimming are skipped, so
                // the list file may carry comments.
                if (!StringUtils.isBlank(currentLine.trim())) {
                    if (!( currentLine.trim().startsWith("#")
                        || currentLine.trim().startsWith("//") ) ) {
                        // The prefix test is made on the untrimmed line, so a line with leading
                        // whitespace before "Regular", "Join" or "Display" falls through to the
                        // workflow list.
                        if (currentLine.startsWith("Regular")) {
                            regularFormDefinitions.add(new Definition(installerDirectoryPath,
                                currentLine.trim()));
                        } else if (currentLine.startsWith("Join")) {
                            joinFormDefinitions.add(new Definition(installerDirectoryPath,
                                currentLine.trim()));
                        } else if (currentLine.startsWith("Display")) {
                            displayFormDefinitions.add(new Definition(installerDirectoryPath,
                                currentLine.trim()));
                        } else {
                            workflowDefinitions.add(new Definition(installerDirectoryPath,
                                currentLine.trim()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any read or Definition construction failure is wrapped, and entries already added to
            // the lists stay in them.
            throw new DefinitionMigrationException(e);
        } finally {
            try {
                // reader is non-null here because the FileNotFoundException path above always
                // throws.
                reader.close();
            } catch (Exception ex) {
                // do nothing
            }
        }
    }
    
    public void processDefinition(Definition definition)
        throws DefinitionMigrationException {
        // Check that the previously imported definition has registered with 
        //  the Remedy server.
        if (referenceDefinition != null) {
            // Only perform the check for a referenceDefinition of a different  
            //  type than the current definition.
            if (!referenceDefinition.getType().equals(definition.getType())) {
                // Retrieve the referenceDefinition from the server.  A null 
                //  value means it did not register, which halts installation.
                if (getRegisteredDefinition(referenceDefinition) == null) {
                    // Throws before the current file is imported, so nothing of the new type
                    // reaches the server once the previous type failed to register.
                    throw new DefinitionMigrationException(
                        "DEFINITION NOT REGISTERED - failed to register the " +
                        referenceDefinition.getType() + " object \"" +
                        referenceDefinition.getName() + "\"");
                }
            }
        }
        // Attempt to import the file.  Display an error and halt execution 
        //  immediately if the import fails.
        try {
            // Passed unchanged to importDefFromFile as its option flags.
            int optionMask = 33;
            // Import the definition into the Remedy server.
            adminUser.importDefFromFile(definition.getFileNamePath(),
                optionMask);
            logger.info("  Imported Remedy definition file: \"" +
                definition.getFileNamePath() + "\".");
        } catch (Exception e) {
            throw new DefinitionMigrationException(
                "DEFINITION IMPORT FAILED - failed to import the definition file: \"" +
                definition.getFileNamePath() + "\".", e);
        }
        // Store the last imported definition so its registration can be  
        //  verified before a definition of another type is imported.
        this.referenceDefinition = definition;
    }
    
    /**
     * Polls the server until the named object can be read, returning null if it never appears
     * within the allowed tries.
     */
    private Object getRegisteredDefinition(Definition definition) {
        Object registeredDefinition = null;

        // DEFINE: Create criteria for the retrieval of objects from the server.
        ActiveLinkCriteria activeLinkCriteria = new ActiveLinkCriteria();
        // Only the name is requested, since the call just needs to succeed to show that the object
        // exists.
        activeLinkCriteria.setPropertiesToRetrieve(ObjectBaseCriteria.NAME);
        ContainerCriteria containerCriteria = new ContainerCriteria();
        containerCriteria.setPropertiesToRetrieve(ObjectBaseCriteria.NAME);
        EscalationCriteria escalationCriteria = new EscalationCriteria();
        escalationCriteria.setPropertiesToRetrieve(ObjectBaseCriteria.NAME);
        FilterCriteria filterCriteria = new FilterCriteria();
        filterCriteria.setPropertiesToRetrieve(ObjectBaseCriteria.NAME);
        FormCriteria formCriteria = new FormCriteria();
        formCriteria.setPropertiesToRetrieve(ObjectBaseCriteria.NAME);
        ImageCriteria imageCriteria = new ImageCriteria();
        imageCriteria.setPropertiesToRetrieve(ObjectBaseCriteria.NAME);
        MenuCriteria menuCriteria = new MenuCriteria();
        menuCriteria.setPropertiesToRetrieve(ObjectBaseCriteria.NAME);
        // Retrieve the last object imported from the server in order to  
        //  verify the import.
        int tries = 0;
        // With a two-second pause after each failure, 30 tries waits about 60 seconds before
        // giving up.
        int maxTries = 30;
        while (registeredDefinition == null
            && tries < maxTries) {
            tries++;
            try {
                // Retrieve the definition from the server.  A non-null value 
                //  indicates successful registration.
                if ("ActiveLink".equals(definition.getType())) {
                    registeredDefinition = adminUser.getActiveLink(
                        definition.getName(), activeLinkCriteria);
                } else if ("Escalation".equals(definition.getType())) {
                    registeredDefinition = adminUser.getEscalation(
                        definition.getName(), escalationCriteria);
                } else if ("Filter".equals(definition.getType())) {
                    registeredDefinition = adminUser.getFilter(
                        definition.getName(), filterCriteria);
                } else if ("Form".equals(definition.getType())) {
                    registeredDefinition = adminUser.getForm(
                        definition.getName(), formCriteria);
                } else if ("Image".equals(definition.getType())) {
                    registeredDefinition = adminUser.getImage(
                        definition.getName(), imageCriteria);
                } else if ("Menu".equals(definition.getType())) {
                    registeredDefinition = adminUser.getMenu(
                        definition.getName(), menuCriteria);
                } else if ("ActiveLinkGuide".equals(definition.getType())
                    || "Application".equals(definition.getType())
                    || "FilterGuide".equals(definition.getType())
                    || "PackingList".equals(definition.getType())
                    || "WebService".equals(definition.getType())) {
                    registeredDefinition = adminUser.getContainer(
                        definition.getName(), containerCriteria);
                } else {
                    // Unknown types are not verified and count as registered.
                    registeredDefinition = new Object();
                }
            } catch (ARException e) {
                logger.debug("Waiting for the \"" + definition.getName() +
                    "\" " + definition.getType() + " object to be registered.");
                try {
                    // Pause for two-seconds.
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    // no need to handle this exception
                }
            }
        }
        
        return registeredDefinition;
    }
    
    
    /*----------------------------------------------------------------------------------------------
     * ACCESSORS
     *--------------------------------------------------------------------------------------------*/

    /**
     * This is the getter method for the {@code displayFormDefinitions} field.
     *
     * @return the instance value stored in the {@code displayFormDefinitions} field.
     */
    public List<Definition> getDisplayFormDefinitions() {
        return this.displayFormDefinitions;
    }

    /**
     * This is the getter method for the {@code joinFormDefinitions} field.
     *
     * @return the instance value stored in the {@code joinFormDefinitions} field.
     */
    public List<Definition> getJoinFormDefinitions() {
        return this.joinFormDefinitions;
    }

    /**
     * This is the getter method for the {@code regularFormDefinitions} field.
     *
     * @return the instance value stored in the {@code regularFormDefinitions} field.
     */
    public List<Definition> getRegularFormDefinitions() {
        return this.regularFormDefinitions;
    }

    /**
     * This is the getter method for the {@code workflowDefinitions} field.
     *
     * @return the instance value stored in the {@code workflowDefinitions} field.
     */
    public List<Definition> getWorkflowDefinitions() {
        return this.workflowDefinitions;
    }
}
