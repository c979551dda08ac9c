package com.norlelio.ksr.web.servlets;

import com.bmc.arsys.api.ProxyManager;
import com.kd.kineticSurvey.beans.JarInfo;
import com.kd.kineticSurvey.beans.SystemInfo;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.norlelio.core.v1.web.ActionRequest;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.ksr.web.KineticSurvlet;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class LogCopyDownload extends KineticSurvlet {
    static final private Logger logger = Logger.getLogger(LogCopyDownload.class);
    
    /**
     * Serves a request for a specific log file or the entire log directory to
     * be downloaded to the user's local disk.
     * @param request
     * @param response 
     */
    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response){
        // Every route below writes straight to the response; an unmatched route throws, and the
        // catch below logs it and sets an error status if the response is not yet committed.
        ActionRequest actionRequest = new ActionRequest( request, response );
        logger.info( ( "Request received to download log file from " +
                SurveyUtilities.getRemoteAddr( request ) +
                " using " + request.getHeader( "User-Agent" ) ) );
        
        try{
            if( actionRequest.routeMatches("GET /application") ){
                writeFile( RemedyHandler.APPLICATION_LOG_FILE_PATH,
                    "application-" + getTimestamp() + ".log", response );
            } else if( actionRequest.routeMatches("GET /cache-event-monitor") ){
                writeFile( RemedyHandler.CACHE_EVENT_MONITOR_LOG_FILE_PATH,
                    "cache-event-monitor-" + getTimestamp() + ".log", response );
            } else if( actionRequest.routeMatches("GET /installation") ){
                writeFile( RemedyHandler.INSTALLATION_LOG_FILE_PATH,
                    "installation-" + getTimestamp() + ".log", response );
            } else if( actionRequest.routeMatches("GET /legacy-task-service") ){
                writeFile( RemedyHandler.LEGACY_TASK_SERVICE_LOG_FILE_PATH,
                    "legacy-task-service-" + getTimestamp() + ".log", response );
            } else if( actionRequest.routeMatches("GET /task-integration-worker") ){
                writeFile( RemedyHandler.TASK_INTEGRATION_WORKER_LOG_FILE_PATH,
                    "task-integration-worker-" + getTimestamp() + ".log", response );
            } else if( actionRequest.routeMatches("GET /web-access") ){
                writeFile( RemedyHandler.WEB_ACCESS_LOG_FILE_PATH,
                    "web-access-" + getTimestamp() + ".log", response );
	    } else if( actionRequest.routeMatches("GET /all") ){
		writeAllLogs( SurveyUtilities.getLogsDirectory()+File.separator,
                        response );
            } else {
                throw new NotFoundException("Log file not found.");
            }
        } catch( Exception e ){
            logger.error("There was a problem rendering the logs.", e);
            if( !response.isCommitted() ){
                response.setStatus( e instanceof NotFoundException
                    ? HttpServletResponse.SC_NOT_FOUND
                    : HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
            }
        }
    }

    /**
     * Compresses all log files and the environment.info file into a single
     * zip archive and streams it back to the client as a download.
     * @param logDirectory The path to the logs directory that contains the log files to compress
     * @param response The HttpServletResponse to respond with the zip data to
     * @throws Exception 
     */
    private void writeAllLogs( String logDirectory, HttpServletResponse response ) throws Exception {
        // listFiles() returns null when the path is not a readable directory, and the loop would
        // then throw before any entry is written.
        File directory = new File(logDirectory);
        response.setContentType("application/zip");
        response.setHeader("Content-Disposition","attachment; filename=\"ksrlogs-" + getTimestamp() + ".zip\"");
        ZipOutputStream out = new ZipOutputStream( response.getOutputStream() );
        try {
            // Zip the .log files
            BufferedInputStream in = null;
            for( File file : directory.listFiles() ){
                // Subdirectories are skipped, so only files sitting directly in the logs directory
                // go into the archive.
                if( file.isFile() ){
                    try {
                        in = new BufferedInputStream( new FileInputStream(file) );
                        out.putNextEntry( new ZipEntry(file.getName()) );
                        byte[] buffer = new byte[4096];
                        int length;
                        while ((length = in.read(buffer)) > 0) {
                           out.write(buffer, 0, length);
                        }
                    } finally {
                        // The entry is closed even when reading fails, so the next putNextEntry
                        // starts cleanly.
                        if( in != null ){ in.close(); }
                        out.closeEntry();
                    }
                }
            }
            // Add the environment info
            out.putNextEntry( new ZipEntry("environment.info") );
            // The PrintStream wraps the zip stream but is never closed itself; autoflush pushes
            // each println into the current entry before closeEntry.
            PrintStream printStream = new PrintStream( out, true, "UTF-8" );
            printSystemInfo( printStream, getServletContext() );
            printApplicationInfo( printStream );
            printArServerInfo( printStream );
            printConnectionPooling( printStream );
            printStream.println();
            printStream.println( "This file was generated at " + new Date() + "." );
            // Closing the entry before closing the stream ends environment.info in the archive.
            out.closeEntry();
        } finally {
            // Closing the zip stream writes the central directory; without it the download is not
            // a valid archive.
            out.close();
        }
    }
    
    
    /**
     * Returns a timestamp in the format: yyyy-MM-dd'T'HHmmssZ
     * @return A string representation of the current date and time
     */
    private String getTimestamp(){
        // The pattern has no colons, so the result can sit inside a filename, e.g.
        // 2024-03-05T142233-0500 for 14:22:33 at UTC-5.
        Calendar now = Calendar.getInstance();
        String ISO8601_FORMAT = "yyyy-MM-dd'T'HHmmssZ";
        SimpleDateFormat dateFormat = new SimpleDateFormat(ISO8601_FORMAT);
        return dateFormat.format( now.getTime() );
    }
    
    /**
     * Writes a file to the servlet response.
     * @param filePath The path to the file to write.
     * @param fileName The filename to offer in the response.
     * @param response The response to write to.
     * @throws Exception 
     */
    private void writeFile( String filePath, String fileName, HttpServletResponse response )
            throws Exception {
        // The reader is opened before any header is set, so a missing file throws before the
        // response gets a content type.
        BufferedReader in = new BufferedReader( new FileReader( filePath ) );
        PrintWriter pw = response.getWriter();
        response.setContentType("text/plain");
        response.setHeader("Content-Disposition","inline;filename=\"" + fileName + "\"");	
        try {
            String curLine = in.readLine();
            while( curLine != null ) {
                pw.println(curLine);
                curLine = in.readLine();
            }
        } catch( IOException e ) {
            logger.error("Unable to read log file.", e);
        }
        pw.close();	
        in.close();
    }

    /**
     * Prints the AR Server connection pooling state and per-server pool usage
     * to the provided PrintStream.
     * @param stream PrintStream to print to
     */
    public static void printConnectionPooling( PrintStream stream ){
        stream.println("================================================================================");
        stream.println("AR Server Connection Pooling:");
        stream.println("================================================================================");
        // Pooling counts as enabled only when the active proxy manager class is named
        // PoolingProxyManager.
        boolean poolingEnabled = ProxyManager.getProxyManager().getClass().getSimpleName().equals("PoolingProxyManager");
        StringBuilder sb = new StringBuilder("");
        sb.append( "    Connection Pooling: " ).append( poolingEnabled ? "Enabled" : "Disabled" );
        sb.append( "   -  Max Connections: " ).append( RemedyHandler.API_CONNECTION_LIMIT );
        stream.println( sb.toString() );
        ProxyManager.PoolInfo[] pools = ProxyManager.getPoolInformation();
        // One line per pool: free, in-use and not-created counts for each server name.
        for( ProxyManager.PoolInfo pool : pools ){
            sb = new StringBuilder("    ");
            sb.append("Connection Pool for '").append(pool.getPoolServerName()).append("': ");
            sb.append(pool.getPoolFree()).append(" free, ");
            sb.append(pool.getPoolInUse()).append(" in use, ");
            sb.append(pool.getPoolNotCreated()).append(" not created.");
            stream.println(sb.toString());
        }
    }
    
    /**
     * Prints system-relevant information to the provided PrintStream.  This
     * should work in any JVM.
     * @param stream PrintStream to print to (can be stdout or an outputstream)
     * @param servletContext The ServletContext for JEE servlet containers (used to retrieve server info and context path)
     */
    public static void printSystemInfo( PrintStream stream, ServletContext servletContext ) {
        SystemInfo systemInfo = new SystemInfo();
        SortedMap<String,String> props = systemInfo.getSystemProperties();
        // These keys are added to the sorted map, so they print in key order among the system
        // properties, not at the end.
        props.put("Application Directory", SurveyUtilities.getContextBasePath(servletContext));
        props.put("Web Server", servletContext.getServerInfo());
        Iterator<String> keyIterator = props.keySet().iterator();
        stream.println("================================================================================");
        stream.println("System Information:");
        stream.println("================================================================================");
        while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                StringBuilder sb = new StringBuilder("    ");
                sb.append(key).append(": ").append(props.get(key));
                stream.println(sb.toString());
        }
    }
    
    /**
     * Prints application version information to the provided PrintStream.
     * The underlying JarInfo object uses internal file paths to locate
     * information, so this should work in any JVM.
     * @param stream PrintStream to print to (can be stdout or an outputstream)
     */
    public static void printApplicationInfo( PrintStream stream ) {
        stream.println("================================================================================");
        stream.println("Application Information:");
        stream.println("================================================================================");
        JarInfo jarInfo = new JarInfo();
        // Jar indexes start at 1, so the loop runs from 1 through getJarCount().
        for( int i = 1; i < jarInfo.getJarCount()+1; i++ ) {
            StringBuilder sb = new StringBuilder("    ");
            sb.append( jarInfo.getJarKey(i) ).append( ": " ).append(jarInfo.getJarVersion(i));
            stream.println( sb.toString() );
        }
    }
    
    /**
     * Prints AR Server information to the provided PrintStream.
     * This is specific to the AR system, as this uses AR API methods to retrieve
     * the information.
     * @param stream PrintStream to print to (can be stdout or an outputstream)
     */
    public static void printArServerInfo( PrintStream stream ) {
        stream.println("================================================================================");
        stream.println("AR Server Information:");
        stream.println("================================================================================");
        // The server name is cast from the properties map and may print as null when
        // DEFAULT_SERVER is absent.
        String[][] items = {
            {"AR Server Name: ", (String) RemedyHandler.getProperties().get("DEFAULT_SERVER")},
            {"AR Server Version: ", RemedyHandler.getServerVersionString()}
        };
        StringBuilder sb = null;
        for ( int i = 0; i < items.length; i++ ) {
            sb = new StringBuilder("    ");
            sb.append( items[i][0] ).append( items[i][1] );
            stream.println( sb.toString() );
        }
    }
    
}
