package com.kd.kineticSurvey.migration;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;

/************************************************************************************************************
 * Holds the helper methods to get Jar Path and formatted absolute path for the file to be loaded.
 */
public class JarHelper {
    /************************************************************************************************************
     * Get the path that contains the requested resource, with the resource part removed.
     * @param resource	Requested resource relative path.
     * @return Path of the location containing the requested resource.
     * @throws FileNotFoundException If file not found.
     */
    public static String getJarPath(String resource) throws FileNotFoundException {
        String path = null;
        String resourceString = null;

        try {
            Enumeration resourceEnumeration =
                        Thread.currentThread().getContextClassLoader().getResources(resource);
            while (resourceEnumeration.hasMoreElements()) {
                URL element = (URL)resourceEnumeration.nextElement();
                String url = element.toString();
                // Only the first URL whose string contains "jar:", "zip:" or "file" is used; later
                // matches from other class path entries are ignored.
                if (url.contains("jar:") || url.contains("zip:") || url.contains("file")) {
                    resourceString = element.getPath();
                    break;
                }
            }
        }
        catch (Exception exception) {
            throw new FileNotFoundException("Problem accessing the context class loader resources: "
                + exception.getMessage());
        }
        if (resourceString == null) {
            throw new FileNotFoundException("File '" + resource + "' not found.");
        }
        try {
            // If UTF-8 decoding is unavailable the raw path is kept, so escapes such as %20 remain
            // in the result.
            path = URLDecoder.decode(resourceString, "UTF-8"); /* extract path and convert url-encoding
            like %20 to readable chars. */
        }
        catch (UnsupportedEncodingException exception) {
            path = resourceString;
        }
        // The resource path plus its leading slash is cut from the end, so
        // "/C:/app/lib.jar!/conf/x.xml" with resource "conf/x.xml" gives "/C:/app/lib.jar!". A jar
        // URL keeps its "file:" prefix and the "!" separator.
        path = path.substring(0, path.length() - (resource.length() + 1));
        return path;
    }

    /************************************************************************************************************
     * Get the jar file absolute path for the requested resource file.
     * @param resourcePath Requested resource path.
     * @return Requested resource absolute path adjusted for java.io.file access.
     */
    public static String getAbsoluteJarPath(String resourcePath) {
        // Only the first "file:" is removed, with the slash before a drive letter, so
        // "file:/C:/app/lib.jar!" becomes "C:/app/lib.jar!" and "file:/opt/lib.jar!" becomes
        // "/opt/lib.jar!"; a path without that prefix is returned unchanged.
        return resourcePath.replaceFirst("file:(/(?=[A-Za-z]:))?", ""); // remove the prefix "file:"
    }
}
