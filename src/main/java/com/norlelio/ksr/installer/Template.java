package com.norlelio.ksr.installer;

import java.io.File;
import java.util.regex.Matcher;

/**
 * Represents a template in the set of templates that will be imported during
 * the installation process.
 */
public class Template {

    /**
     * This is the absolute path of the packaged file, under the installer directory's "templates"
     * folder.
     */
    private final String fileNamePath;
    /**
     * Kept relative so processTemplate() can rebuild the same subpath under the work directory.
     */
    private final String relativeFileNamePath;

    /**
     * Constructor.
     *
     * @param installerDirectoryPath The installer directory path.
     * @param templateFilePath The template file path, relative to the
     * installer's "templates" directory.
     */
    public Template(String installerDirectoryPath, String templateFilePath) {

        // The list file may use either separator style, so the path is normalised before it is
        // joined.
        String fileName = fixFileName(templateFilePath);
        fileNamePath = installerDirectoryPath + File.separator + "templates" + File.separator + fileName;
        relativeFileNamePath = fileName;

    }

    /*
     * Gets the absolute file name path.
     *
     * @return The absolute file name path.
     */
    public String getFileNamePath() {
        return fileNamePath;
    }

    /*
     * Gets the relative file name path.
     *
     * @return The relative file name path.
     */
    public String getRelativeFileNamePath() {
        return relativeFileNamePath;
    }

    /**
     * Converts the file name to use the correct path separators. The correct
     * path separator is based upon the OS on which the application is running.
     *
     * @param fileName
     * @return A corrected file name.
     */
    private String fixFileName(String fileName) {

        // Every forward slash is first turned into a backslash, so only one separator style is
        // left to convert.
        fileName = fileName.replaceAll("/", "\\\\");

        // On systems whose separator is "/", every backslash becomes "/". For example "a/b\c"
        // becomes "a/b/c".
        if (File.separator.equals("/")) {
            fileName = fileName.replaceAll("\\\\", File.separator);
        } else {
            fileName = fileName.replaceAll("\\\\\\\\", Matcher.quoteReplacement(File.separator));
        }

        return fileName;

    }

}
