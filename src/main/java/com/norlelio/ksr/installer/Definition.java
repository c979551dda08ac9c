package com.norlelio.ksr.installer;

import java.io.File;

/**
 * A definition file referenced by the Installer.
 */
public class Definition
{
    /*----------------------------------------------------------------------------------------------
	 * DATA MEMBERS
	 *--------------------------------------------------------------------------------------------*/
    /** The fully qualified pathname to the definition file. */
    private final String fileNamePath;

    /** The Remedy definition type object. */
    private final String type;

    /** The definition name of the data type. */
    private final String name;


    /*----------------------------------------------------------------------------------------------
	 * CONSTRUCTORS
	 *--------------------------------------------------------------------------------------------*/

    /**
     * Instantiate an instance of this class based on the data in the Installer definition file.
     * @param installerDirectoryPath
     * @param definitionFilePath
     */
    public Definition(
        String installerDirectoryPath, String definitionFilePath
    ) {
        // Since the definition file can be as a Windows path format we must convert it to a Unix 
        //  path if this is the environment in which it is executing.
        String fileName = fixFileName(definitionFilePath);

        // Break the filename up to determine the definition type and name, and create the file
        //  name along with the location of the definition directory.
        String serverNameDelim = "/";
        if (File.separator.equals("\\")) {
            serverNameDelim = "\\\\";
        }
        // The path must hold at least three parts separated by the path separator, with part 1 the
        // type folder and part 2 a name containing ".def"; otherwise indexing or substring throws.
        String[] objectParts = fileName.split(serverNameDelim);
        String pathType = objectParts[1];
        // The type is the folder name minus its last character; for example "forms" gives "form".
        this.type = pathType.substring(0, (pathType.length()-1));
        this.name = objectParts[2].substring(0, objectParts[2].indexOf(".def"));
        this.fileNamePath = (installerDirectoryPath + File.separator + "definitions" + 
            File.separator + fileName);
    }


    /*----------------------------------------------------------------------------------------------
	 * ACCESSOR METHODS
	 *--------------------------------------------------------------------------------------------*/
    
    public String getFileNamePath() {
        return this.fileNamePath;
    }
    
    public String getName() {
        return this.name;
    }
    
    public String getType() {
        return this.type;
    }
    
    
    /*----------------------------------------------------------------------------------------------
	 * HELPER METHODS
	 *--------------------------------------------------------------------------------------------*/

    private String fixFileName(String fileName) {
        // All slashes are first turned into backslashes, then mapped to the local separator, so
        // either style of input works.
        fileName = fileName.replaceAll("/", "\\\\");
        if (File.separator.equals("/")) {
            fileName = fileName.replaceAll("\\\\", File.separator);
        }
        else {
            fileName = fileName.replaceAll("\\\\\\\\", File.separator);
        }

        return fileName;
    }
    
}
