/*
 * Serves deployed template files from the surveys directory for GET
 * /{TEMPLATE_ID}/{RESOURCE_NAME}. The root path is refused with 400, a path that resolves outside
 * the directory or an unknown route gets 404, and other exceptions get 400. When an
 * If-Modified-Since header is not older than the file's time, only a 304 is sent. Otherwise the
 * file is streamed with its detected MIME type, length, Last-Modified and an inline
 * Content-Disposition header.
 */
package com.norlelio.ksr.web.servlets;

import com.ibm.icu.text.SimpleDateFormat;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.norlelio.core.v1.web.ActionRequest;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.ksr.web.KineticSurvlet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;

public class DeployedResourceServlet extends KineticSurvlet {
    
    /*----------------------------------------------------------------------------------------------
     * SETTINGS
     *--------------------------------------------------------------------------------------------*/

    private static final Logger logger = Logger.getLogger(DeployedResourceServlet.class);
    /**
     * HTTP date pattern, matching values such as Sun, 06 Nov 1994 08:49:37 GMT.
     */
    private static final String httpDateHeaderFormatString = "EEE, dd MMM yyyy HH:mm:ss z";
        
    /*----------------------------------------------------------------------------------------------
     * PROCESS REQUEST METHOD
     *--------------------------------------------------------------------------------------------*/
    
    /**
     * This method processes the incoming HTTP request for a deployed survey template
     * resource.
     * 
     * @param httpServletRequest the incoming HTTP request
     * @param httpServletResponse the outgoing HTTP response
     */
    @Override
    protected void processRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        
        /*------------------------------------------------------------------------------------------
         * CREATE THE ACTION REQUEST
         *----------------------------------------------------------------------------------------*/
        
        ActionRequest actionRequest = new ActionRequest(
            httpServletRequest, httpServletResponse
        );
        
        /*------------------------------------------------------------------------------------------
         * PROCESS THE REQUEST
         *----------------------------------------------------------------------------------------*/
        try {
            // Reject directory listing requests
            if (actionRequest.routeMatches("GET /")) {
                // The bare root is answered explicitly, so it never falls through to the 404 for
                // unknown routes.
                String message = "Deployed resource directory listing not available.";
                logger.error(message);
                actionRequest.renderError(HttpServletResponse.SC_BAD_REQUEST, message);
            }
            // Get the resource
            else if (actionRequest.routeMatches("GET /{TEMPLATE_ID}/{RESOURCE_NAME}")) {
                
                // Retrieve parameters
                String templateId = actionRequest.getRouteParameter("TEMPLATE_ID");
                String resourceName = actionRequest.getRouteParameter("RESOURCE_NAME");
                
                // Get the resource file
                String surveysDirectory = SurveyUtilities.getSurveysDirectory();
                // Route parameters are joined unchecked, so segments such as .. are possible here
                // and are caught by the containment test below.
                String resourcePath = surveysDirectory
                    +File.separator+templateId
                    +File.separator+resourceName;
                File resource = new File(resourcePath);
                // A path that escapes the directory gets the same 404 message as an unknown route.
                if (!isWithinDirectory(new File(surveysDirectory+File.separator), resource)) {
                    throw new ResourceNotFoundException(
                        "Resource \"" + actionRequest.getRoute() + "\" not found."
                    );
                }
                
                // Check If-Modified-Since headers
                String ifLastModifiedAt = httpServletRequest.getHeader("If-Modified-Since");
                // A blank header skips the freshness check entirely.
                if (StringUtils.isNotBlank(ifLastModifiedAt)) {
                    try {
                        // Parsing uses the request locale, so day and month names must be in that
                        // locale. A parse failure is logged and the full file is sent.
                        SimpleDateFormat httpDateFormat = new SimpleDateFormat(
                            httpDateHeaderFormatString,
                            httpServletRequest.getLocale()
                        );
                        Date ifModifiedSinceDate = httpDateFormat.parse(
                            httpServletRequest.getHeader("If-Modified-Since")
                        );
                        // File time is truncated to whole seconds because the header has second
                        // precision. For example, 12345 ms becomes 12000 and equals a header of
                        // 12000, so a 304 is sent.
                        if (resource.lastModified() / 1000 * 1000 <= ifModifiedSinceDate.getTime()) {
                            actionRequest.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                            // Returns with no body once the 304 status is set.
                            return;
                        }
                    } catch (Exception e) {
                        logger.error(
                            "There was a problem rendering a template resource.",
                            e
                        );
                    }
                }
                
                // Render the resource
                renderResource(resource, httpServletResponse);
            }
            // Unknown route
            else {
                throw new ResourceNotFoundException(
                    "Resource \"" + actionRequest.getRoute() + "\" not found."
                );
            }
        }
        // Return a 404
        catch (ResourceNotFoundException e) {
            actionRequest.renderError(HttpServletResponse.SC_NOT_FOUND, e);
        }
        // Return a 400 (Bad Request)
        catch (Exception e) {
            logger.error("An unexpected exception was encountered processing the request.", e);
            actionRequest.renderError(HttpServletResponse.SC_BAD_REQUEST, e);
        }
    }
    
    /**
     * Compares canonical paths, which resolves .. and links. The trailing separator keeps a
     * directory /a/b from matching a file under /a/bc.
     */
    private static boolean isWithinDirectory(File directory, File file) throws IOException {
        String directoryPath = directory.getCanonicalPath();
        if (!directoryPath.endsWith(File.separator)) {
            directoryPath += File.separator;
        }
        return file.getCanonicalPath().startsWith(directoryPath);
    }
    
    private void renderResource(File resourceFile,
        HttpServletResponse response) throws FileNotFoundException, IOException {
        
        // The file is opened before any header is set, so a missing file throws and leaves the
        // response headers untouched.
        BufferedInputStream inputStream = new BufferedInputStream(
            FileUtils.openInputStream(resourceFile)
        );
        
        // Set the mime type
        response.setContentType(detectMimeType(resourceFile));
        response.setCharacterEncoding("UTF-8");
        // Set the Content-Length
        response.setContentLength((int)resourceFile.length());

        // Set the Last-Modified header
        response.setDateHeader("Last-Modified", resourceFile.lastModified());

        // Set the content disposition header
        response.setHeader(
            "Content-Disposition",
            "inline;filename=\"" + resourceFile.getName() + "\""
        );

        ServletOutputStream outputStream = response.getOutputStream();

        // Copies in 1 KB chunks until read returns -1. Only the input stream is closed here, and
        // close errors are ignored so they cannot replace an error from the copy.
        byte[] buffer = new byte[1024];
        int numberBytesRead;

        try {
            // Write the resource file to the response
            numberBytesRead = inputStream.read(buffer);
            while (numberBytesRead != -1) {
                outputStream.write(buffer, 0, numberBytesRead);
                numberBytesRead = inputStream.read(buffer);
            }
        } finally {
            try { inputStream.close(); } catch (IOException e) {}
        }
    }
    
    /**
     * Tika uses both the file name, supplied through the metadata, and the file content. The
     * result is null when the detector returns no type, and every failure is rethrown as an
     * IOException.
     */
    private String detectMimeType(File resourceFile)
        throws FileNotFoundException, IOException {
        
        String mimeType = null;
        // Get the MimeType.
        try {
            TikaConfig tika = new TikaConfig();
            Metadata metadata = new Metadata();
            metadata.set(
                Metadata.RESOURCE_NAME_KEY,
                resourceFile.toString()
            );
            TikaInputStream tikaInputStream = TikaInputStream.get(resourceFile);
            try {
                MediaType mediaType = tika.getDetector().detect(
                    tikaInputStream,
                    metadata
                );
                if (mediaType != null) {
                    mimeType = mediaType.toString();
                }
            } finally {
                // The stream is closed even when detection throws.
                tikaInputStream.close();
            }
        }
        // Convert all exceptions to IOExceptions for consistency in this method
        catch (Exception e) { throw new IOException(e); }
        if (logger.isTraceEnabled()) {
            logger.trace(
                "Detected MIME type \""+mimeType+"\" for deployed"
                +" resource file "+resourceFile.toString()
            );
        }
        return mimeType;
    }
}
