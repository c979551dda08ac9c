package com.kd.kineticSurvey.beans;

import com.kd.kineticSurvey.impl.RemedyHandler;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Reports, for a fixed list of libraries, which JAR or directory each probe class was loaded from
 * and the version found for it. Each library is identified by loading one representative class.
 */
public class JarInfo
{
    /*---- Class Variables ----*/
    private List<InfoSet> versions = null;
    private String context = RemedyHandler.FULL_PATH_TO_CONTEXT;
    private boolean contextOverride = false;
    private SortedMap<String,String> classSet = null;
    private static final Logger logger = Logger.getLogger(JarInfo.class);

    /*---- Constructor ----*/
    public JarInfo()
    {
        super();
        this.versions = new ArrayList<InfoSet>();
        // Keys are display names and values are the class names probed. Adding a library needs
        // only a new put before the scan below.
        this.classSet = Collections.synchronizedSortedMap(new TreeMap<String,String>());
        
        // Push all of the items to be reviewed into the map.
        this.classSet.put("Castor", "org.castor.util.concurrent.Sync");
        this.classSet.put("ICU4j", "com.ibm.icu.text.SimpleDateFormat");
        this.classSet.put("Jruby", "org.jruby.RubyJRuby");
        this.classSet.put("Kinetic Adapters", "com.norlelio.adapter.Adapter");
        this.classSet.put("Kinetic Cloner", "com.norlelio.KineticCloner");
        this.classSet.put("Kinetic Core", "com.norlelio.core.v1.web.ActionRequest");
        this.classSet.put("Kinetic Profiling", "com.norlelio.profiling.Profiler");
        this.classSet.put("Kinetic SR", "com.kd.kineticSurvey.impl.RemedyHandler");
        this.classSet.put("Log4j", "org.apache.log4j.Appender");
        this.classSet.put("Remedy API", "com.bmc.arsys.api.ARServerUser");
        this.classSet.put("Tika Core","org.apache.tika.config.TikaConfig");
        this.classSet.put("Xalan", "org.apache.xalan.transformer.TransformerImpl");
        this.classSet.put("Xerces", "org.apache.xerces.dom.CoreDocumentImpl");
        this.classSet.put("XmlParserAPIs", "org.w3c.dom.ElementTraversal");
        this.classSet.put("XmlSerializer", "org.apache.xml.serializer.Serializer");
        this.classSet.put("commons-codec", "org.apache.commons.codec.Encoder");
        this.classSet.put("commons-discovery", "org.apache.commons.discovery.Resource");
        this.classSet.put("commons-fileupload","org.apache.commons.fileupload.FileItem");
        this.classSet.put("commons-io", "org.apache.commons.io.input.ProxyReader");
        this.classSet.put("commons-lang","org.apache.commons.lang3.StringEscapeUtils");
        this.classSet.put("commons-logging", "org.apache.commons.logging.Log");
        this.classSet.put("httpclient", "org.apache.http.client.HttpClient");
        this.classSet.put("httpcore", "org.apache.http.HttpConnection");
        this.classSet.put("json-simple","org.json.simple.parser.JSONParser");
        
        // The scan runs once at construction, so the counts and getters are usable immediately
        // without a separate load call.
        this.collectVersionInformation();
    }

    /*---- Main Methods ----*/
    
    /**
     * Method that returns the number of Jars in their data set.
     * @return <code>int</code> value of number of objects in the sorted list.
     */
    public int getJarCount()
    {
        return this.versions.size();
    }
    
    /**
     * This method is used to allow external classes to provide a context for 
     * locating the base directory of the library files that should be examined 
     * in place of using the default
     * @param inContext String path to the base context directory.
     */
    public void setContext(String inContext)
    {
        if (inContext != null)
        {
            this.context = inContext;
            this.contextOverride = true;
            // A non-null context triggers a fresh scan. A null argument is ignored and keeps the
            // current context.
            this.versions.clear();
            this.collectVersionInformation();  //Repopulate with new path
        }
    }
    
    /**
     * Method that returns the context that is being used to locate the WEB-INF
     * directory and then the library files.
     * @return String formatted with the value of the path used to retrieve the
     * library files.  The method will always return a string.
     */
    public String getContext()
    {
        return buildContext();
    }
    
    /**
     * This method is used to populate the array elements that are returned to 
     * display on a calling page.
     * @param item Integer representation of the array element that the user is
     * requesting.
     * @return String of the JAR file name with the complete path to the JAR
     * in question.
     */
    public String getJarName(int item)
    {
        String retVal = "";
        // We will need to return an empty string for element 0 as the array 
        // to be display is not 0 relative index.  Therefore, this need to be 
        // 1 + length of array
        if ( item > 0 && item < (versions.size() + 1))
        {
            // Need to back up item to 0 relative index
            retVal = versions.get(--item).getFullName();
        }
        return retVal;
    }
    
    /**
     * This method is used to populate the array elements that are returned to
     * display on a calling page.
     * @param item Integer representation of the array element that the user is
     * requesting.
     * @return String of the JAR version that will be returned to the caller.
     * The information is parsed from the MANIFEST of the JAR file.
     */
    public String getJarVersion(int item)
    {
        String retVal = "";
        // We will need to return an empty string for element 0 as the array 
        // to be display is not 0 relative index.  Therefore, this need to be 
        // 1 + length of array
        if ( item > 0 && item < (versions.size() + 1))
            // Need to back up item to 0 relative index
            retVal = versions.get(--item).getVersion();
        return retVal;
    }
    
    /**
     * This method is used to populate the array elements that are returned to
     * display on a calling page.
     * @param item Integer representation of the array element that the user is
     * requesting.
     * @return String of the references confidence level for correctly reading
     * the JAR version from the suspect area.
     */
    public String getJarConfidence(int item)
    {
        String retVal = "";        
        // We will need to return an empty string for element 0 as the array 
        // to be display is not 0 relative index.  Therefore, this need to be 
        // 1 + length of array
        if ( item > 0 && item < (versions.size() + 1))
            // Need to back up item to 0 relative index
            retVal = versions.get(--item).getConfidence();
        return retVal;
    }
    
    /**
     * This method is used to populate the array elements that are returned to
     * display on a calling page.
     * @param item Integer representation of the array element that the user is
     * requesting.
     * @return String of the references key used when the set of class objects
     * was built.
     */
    public String getJarKey(int item)
    {
        String retVal = "";        
        // We will need to return an empty string for element 0 as the array 
        // to be display is not 0 relative index.  Therefore, this need to be 
        // 1 + length of array
        if ( item > 0 && item < (versions.size() + 1))
            // Need to back up item to 0 relative index
            retVal = versions.get(--item).getRootName();
        return retVal;
    }
    
    /*---- Helper Methods ----*/
    private void collectVersionInformation()
    {
        InfoSet jarInfo = null;
        // classSet is a TreeMap, so the keys come out in case-sensitive order. Capitalised names
        // ("Castor" through "XmlSerializer") come before lowercase ones ("commons-codec" onward).
        // The 1-based indexes used by the getJar* methods follow this order.
        Iterator<String> i = this.classSet.keySet().iterator();
        String className = "";
        while (i.hasNext())
        {
            jarInfo = new InfoSet();
            jarInfo.setRootName(i.next());
            className = classSet.get(jarInfo.getRootName());
            try
            {
                // If the probe class cannot be loaded, an exception is thrown here and the catch
                // below marks the entry "MISSING". Its full name then stays an empty string.
                Class thisClass = Class.forName(className);
                // When a class is part of the JVM and not the library files
                // there is no protection domain or code source to read the
                // jar location from.
                if ( thisClass.getProtectionDomain() != null  && 
                     thisClass.getProtectionDomain().getCodeSource() != null )
                {
                    String tempFilePath = thisClass.getProtectionDomain().
                                getCodeSource().getLocation().getPath();
                    File tempFile = new File(tempFilePath);
                    if ( !tempFile.exists() )
                    {
                        // getLocation().getPath() gives the path in URL-encoded form, so a
                        // directory containing a space arrives as "%20". When the raw path is not
                        // on disk, decoding it to "My Libs" lets the lookup succeed. Only the
                        // decoded form is tried as a fallback.
                        tempFile = new File(URLDecoder.decode(tempFilePath, "UTF-8"));
                    }
                    if ( tempFile.exists() )
                        jarInfo.setFullName(tempFile.getAbsolutePath());
                    else
                        throw new Exception("Class " + className  + " not found.");
                    // Fill in the rest of the information about the jar file
                    getVersion(jarInfo);
                }
                else
                    jarInfo.setFullName("Class was loaded from a boot classloader path, not from within the application.");
            }
            catch ( Exception e )
            {
                jarInfo.setVersion("MISSING");
            }
            // Every key gets an entry, whether it was found, missing or boot-loaded. That makes
            // getJarCount() equal to the number of probed libraries.
            this.versions.add(jarInfo);
        }
    }
    
    private void getVersion(InfoSet jarInfo)
    {
        String versionData = "";
        String fileName = jarInfo.getFullName();
        try
        {
            // Read the version from the main attributes of the MANIFEST
            JarFile tempJar = new JarFile(fileName);
            Manifest jarManifest = tempJar.getManifest();
            Map attributes = jarManifest.getMainAttributes();
            Attributes.Name attributeName = new Attributes.Name("Version");
            // Manifest attributes are tried in a fixed priority. A custom "Version" comes first,
            // then Implementation-, Signature- and Specification-Version, and "Bundle-Version"
            // last. Only the first one present is used.
            if (attributes.containsKey(attributeName))
                versionData = (String)attributes.get(attributeName);
            else if (attributes.containsKey(Attributes.Name.IMPLEMENTATION_VERSION))
                versionData = (String)attributes.get(Attributes.Name.IMPLEMENTATION_VERSION);
            else if (attributes.containsKey(Attributes.Name.SIGNATURE_VERSION))
                versionData = (String)attributes.get(Attributes.Name.SIGNATURE_VERSION);
            else if (attributes.containsKey(Attributes.Name.SPECIFICATION_VERSION))
                versionData = (String)attributes.get(Attributes.Name.SPECIFICATION_VERSION);
            else 
            {
                attributeName = new Attributes.Name("Bundle-Version");
                if (attributes.containsKey(attributeName))
                    versionData = (String)attributes.get(attributeName);
            }
        }
        catch (Exception e)
        {
            // Any failure here is swallowed, for example a JAR with no manifest (getManifest()
            // returns null) or a directory that cannot be opened as a JAR. In that case
            // versionData stays blank and the file-name fallback below applies.
            if ( logger.isDebugEnabled() )
                logger.debug("Unable to locate the manifest file for package: " + jarInfo.getRootName());
        }
        if ( StringUtils.isBlank(versionData) )
        {   
            // The next thing that can be done is to try to extract the version
            // from the file name itself.
            if (fileName.endsWith(".jar") )
            {
                // The text between the last "/" and ".jar" becomes the version. For example,
                // "/app/WEB-INF/lib/foo-1.2.jar" gives "foo-1.2". If there is no "/", startPoint
                // is -1 and everything before ".jar" is kept.
                int startPoint = fileName.lastIndexOf("/");
                int endPoint = fileName.lastIndexOf(".jar");
                versionData = fileName.substring((startPoint + 1), endPoint);                
            }
            else
            {
                // A code source that is not a .jar, such as a classes directory, has no name to
                // parse. Its last-modified time is used instead, in 12-hour "MM/dd/yyyy hh:mm a"
                // form.
                File tempFile = new File(fileName);
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
                versionData = sdf.format(new Date(tempFile.lastModified()));
            }
                
        }
        if ( StringUtils.isNotBlank(versionData) )
        {
            // Surrounding double quotes are removed from both ends, so a manifest value of
            // "\"2.1\"" is stored as 2.1. A blank result leaves the previous version untouched.
            versionData = StringUtils.strip(versionData, "\"");
            jarInfo.setVersion(versionData);
        }
    }
    
    private String buildContext()
    {
        String libDir = this.context;
        String sepChar = "";
        // An explicitly set context is returned exactly as given. Separator normalisation and the
        // WEB-INF/lib search apply only to the default path.
        if (!this.contextOverride)
        {
            // First we need to ensure that the correct separator char is being used.
            if ( libDir.indexOf("\\") > -1 )
            {
                if (!libDir.endsWith("\\"))
                    libDir += "\\";
                sepChar = "\\";
            }
            else
            {
                if ( !libDir.endsWith("/") )
                    libDir += "/";
                sepChar = "/";
            }
            // We should have a WEB-INF directory.  Verify that it's there as
            // well as the lib directory.
            String realLib = locateLibDir(libDir, sepChar);
            // If neither WEB-INF/lib location exists, the normalised base path itself is returned.
            if ( realLib.trim().length() > 0 )
                libDir = realLib;
        }
        return libDir;
    }
    
    private String locateLibDir(String inLib, String sepChar)
    {
        String retVal = "";
        // Test for a WEB-INF directory directly beneath the given path.
        StringBuffer working = new StringBuffer();
        working.append(inLib);
        if (!working.toString().endsWith(sepChar))
            working.append(sepChar);
        working.append("WEB-INF");
        File tempDir = new File(working.toString());
        if ( tempDir.exists() )
        {
            // Next we need to append /lib and test for the existence of the
            // lib directory.
            working.append(sepChar);
            working.append("lib");
            tempDir = new File(working.toString());
            if ( tempDir.exists() )
            {
                // Since we have already tested the lib directory, we don't
                // have to remove it and retest for it.
                retVal = working.toString();
            }
        }
        // The parent directory is checked only when WEB-INF/lib was not found directly beneath the
        // given path.
        if ( retVal.trim().length() == 0 )
        {
            // Lets test for a WEB-INF/lib directory beneath the parent of the
            // given directory.
            String tempName = inLib.substring(0, inLib.length() - 1);
            working = new StringBuffer(tempName.substring(0, tempName.lastIndexOf(sepChar)));
            if (!working.toString().endsWith(sepChar))
                working.append(sepChar);
            working.append("WEB-INF");
            working.append(sepChar);
            working.append("lib");
            tempDir = new File(working.toString());
            if ( tempDir.exists() )
            {
                // Since we have already tested the lib directory, we don't
                // have to remove it and retest for it.
                retVal = working.toString();
            }            
        }
        return retVal;
    }
    
    /*---- Class Methods ----*/
    private class InfoSet
    {
        private String fileName = "";
        private String rootName = "";
        private String fullName = "";
        private String version = "";
        private String confidence = "";
        
        public String getConfidence()
        {
            return confidence;
        }
        public void setConfidence(String confidence)
        {
            if ( confidence != null )
                this.confidence = confidence;
        }
        public String getFullName()
        {
            return fullName;
        }
        public void setFullName(String fullName)
        {
            if ( fullName != null )
                this.fullName = fullName;
        }
        public String getVersion()
        {
            return version;
        }
        public void setVersion(String version)
        {
            if ( version != null )
                this.version = version;
        }
        public String getRootName()
        {
            return rootName;
        }
        public void setRootName(String rootName)
        {
            if ( rootName != null )
                this.rootName = rootName;
        }
        public String getFileName()
        {
            return fileName;
        }
        public void setFileName(String fileName)
        {
            if ( fileName != null )
                this.fileName = fileName;
        }        
    }
}
