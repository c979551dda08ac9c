package com.norlelio.ksr.installer;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.kd.arsHelpers.HelperContext;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.kineticSurvey.migration.TemplateImport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Manages the import of KSR templates.
 */
public class TemplateMigrator {

    /**
     * Logs each imported template.
     */
    private static final Logger logger = Logger.getLogger(TemplateMigrator.class);

    private HelperContext helperContext;

    private List<Template> templates;

    /**
     * Names of files used during the import process.
     */
    public static class ImportFile {

        //Template import file
        public static final String TEMPLATE_IMPORT_LIST = "/templates/importList.txt";

    }

    /**
     * Constructor.
     *
     * @param adminUser The admin user. This is used to authenticate with ARS.
     */
    public TemplateMigrator(ARServerUser adminUser) {

        try {

            this.templates = new ArrayList<Template>();
            // The HelperContext passes the admin credentials to the KSR template import API.
            this.helperContext = new HelperContext(adminUser.getUser(),
                    adminUser.getPassword(),
                    adminUser.getServer(),
                    adminUser.getPort(),
                    0);

        } catch (ARException e) {

            // ARException is checked, but this constructor declares nothing, so it is rethrown
            // unchecked.
            throw new RuntimeException(e);

        }

    }

    /**
     * Loads the list of templates from the template import list file.
     *
     * @param installerDirectoryPath The installer directory path.
     * @throws InstallerException
     */
    public void load(String installerDirectoryPath) throws InstallerException {

        //Build the file object.
        File listFile = new File(installerDirectoryPath + TemplateMigrator.ImportFile.TEMPLATE_IMPORT_LIST);

        // These checks run in order: existence, read access, then not a directory. Each produces
        // its own message naming only the file.
        if (!listFile.exists()) {

            throw new InstallerException("Unable to locate template import list file: \"" + listFile.getName() + "\".");

        } else if (!listFile.canRead()) {

            throw new InstallerException("The template import list file exists, but the application does not have read access to it: \"" + listFile.getName() + "\".");

        } else if (listFile.isDirectory()) {

            throw new InstallerException("The template import list expects the name of a file, not a directory: \"" + listFile.getName() + "\".");

        }

        BufferedReader reader = null;

        //Attempt to create a reader.
        try {

            reader = new BufferedReader(new FileReader(listFile));

        } catch (FileNotFoundException e) {

            //Close (or attempt to close) the reader, if it was created.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e2) {
            }

            throw new InstallerException("Unable to locate template import file: \"" + listFile.getName() + "\".", e);

        }

        String currentLine;

        try {

            while ((currentLine = reader.readLine()) != null) {

                // Skip blank lines and comment lines
                if (!StringUtils.isBlank(currentLine.trim())
                        && !currentLine.trim().startsWith("#")
                        && !currentLine.trim().startsWith("//")) {

                    // Templates are appended, so calling load() twice lists each template twice.
                    // Lines are trimmed, so surrounding spaces are ignored.
                    templates.add(new Template(installerDirectoryPath, currentLine.trim()));

                }

            }

        } catch (Exception e) {

            throw new InstallerException(e);

        } finally {

            try {
                // Runs after both normal reads and failures. A close error is ignored so it cannot
                // hide the read result.
                reader.close();
            } catch (Exception e) {
            }

        }

    }

    /**
     * Gets the templates.
     *
     * @return The templates.
     */
    public List<Template> getTemplates() {
        // Returns the live list that load() filled, in file order. It is empty until load()
        // succeeds.
        return templates;
    }

    /**
     * Processes a template by copying it to the work directory and importing
     * it via KSR's API.
     *
     * @param template
     * @throws InstallerException
     */
    public void processTemplate(Template template) throws InstallerException {

        // The template's relative subpath is kept under the work directory.
        String destinationPackagePath = SurveyUtilities.getWorkDirectory() + File.separator + template.getRelativeFileNamePath();

        try {

            //Copies the packaged template to a file path location that is accessible by the TemplateImport API.      
            FileUtils.copyFile(new File(template.getFileNamePath()), new File(destinationPackagePath));

            // "Overwrite" is passed as the import mode for templates that already exist.
            TemplateImport templateImporter = new TemplateImport(helperContext, destinationPackagePath, "Overwrite");
            templateImporter.run();

            logger.info("  Imported template file: \"" + destinationPackagePath + "\".");

        } catch (Exception e) {

            // Copy and import failures are both wrapped. The message names the work-directory
            // copy, not the packaged source.
            throw new InstallerException("Failed to import the template file: \"" + destinationPackagePath + "\".", e);

        }

    }

}
