/*
 * Receives a multipart file upload for a survey question and answers with a small HTML page.
 * Script on that page writes the uploaded file name, escaped, into the question field of the
 * opener window and closes itself after one second. Errors go to `ServletHelper.sendError`, and to
 * the standard error page if that fails too. The class also offers static helpers that recursively
 * delete directories and prune the work directory, gated by a shared last-cleanup timestamp.
 */
package com.norlelio.ksr.web.servlets;

import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.norlelio.ksr.web.KineticSurvlet;
import com.norlelio.ksr.web.ServletHelper;
import com.norlelio.ksr.web.Session;

import java.io.File;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.log4j.Logger;

/**
 * This servlet handles the file upload functionality. 
 */
public class UploadFile extends KineticSurvlet {
    private static final Logger logger = Logger.getLogger(UploadFile.class);
    /**
     * Shared by every caller of `cleanUpFile`; 0 means no cleanup has run yet, which makes the
     * first run delete every eligible entry regardless of age.
     */
    private static long lastCleanup = 0;

    /**
     * Deletes children depth first, because `File.delete` fails on a directory that still has
     * contents; a plain file passed in skips the listing and is deleted directly.
     */
    public static void deleteDirectory(File directory) throws Exception {
        File uploadedFiles = new File(directory.getAbsolutePath() + File.separatorChar);
        if (uploadedFiles.exists() && uploadedFiles.isDirectory()) {
            File[] loadedFile = uploadedFiles.listFiles();
            for (int i = 0; i < loadedFile.length; i++) {
                if (loadedFile[i].isDirectory()) { // directory found
                    deleteDirectory((File) loadedFile[i]);
                }
                loadedFile[i].delete();
            }
            directory.delete();
        } else {
            directory.delete();
        }
    }

    /**
     * Runs only when the stored interval has passed since the last run. Entries named `index.html`
     * (any case) and names starting with a dot are kept. After the first run, only entries last
     * modified at least one interval ago are deleted.
     */
    public static void cleanUpFile() throws Exception {
        long now = System.currentTimeMillis();

        if ((now - UploadFile.lastCleanup) > 24 * 60 * 60 * 100) {
            File directoryList = new File(SurveyUtilities.getWorkDirectory() + File.separator);
            if (directoryList.exists()) {
                File[] directories = directoryList.listFiles();
                for (int i = 0; i < directories.length; i++) { // delete all old folder files
                    if ((directories[i].getName() == null) || ((!directories[i].getName().equalsIgnoreCase("index.html")) && (!directories[i].getName().startsWith(".")))) {
                        if (UploadFile.lastCleanup == 0) {
                            deleteDirectory(directories[i]);
                        } else if (directories[i].lastModified() <= now - (24 * 60 * 60 * 100)) {
                            deleteDirectory(directories[i]);
                        }
                    }
                }
            }
            // Recorded even when the work directory does not exist, so the next attempt waits a
            // full interval.
            UploadFile.lastCleanup = now;
        }
    }

    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) {
        // Non-POST requests get an empty response with no error.
        if (!request.getMethod().equalsIgnoreCase("POST")) {
            return;
        }

        String questionID = "";
        String sessionID = "";
        Map<String, Object> parameterMap = null;

        try {
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            Session.validateSession(request, response);

            // A null map is reported as an invalid or timed-out session.
            parameterMap = ServletHelper.getMultipartMap(request);

            if (parameterMap == null) {
                throw new Exception("This request has been made with an invalid session ID. Session may have timed out.");
            }
            questionID = (String) parameterMap.get("questionID");
            sessionID = (String) parameterMap.get("sessionID");

            // get the uploaded file item for the question
            DiskFileItem fileItem = (DiskFileItem) parameterMap.get(questionID);
            String fileName = "";

            if (fileItem != null) {
                fileName = fileItem.getName();
            }
            // write the new filename to the corresponding field value textbox
            String escapedFileName = escapeJavaScript(fileName);
            out.println("<html>");
            out.println("<head>");
            out.println("<title>File Uploaded</title>");
            out.println("<script>");
            out.println("var fileLoader=window.opener.KD.utils.FileLoader;");
            out.println("var actions=window.opener.KD.utils.Action;");
            out.println("fileLoader.questionObj.value = \"" + escapedFileName + "\";");
            out.println("fileLoader.questionObj.setAttribute('Attachment', \"" + escapedFileName + "\");");
            out.println("actions._setFileLink(fileLoader.questionObj);");
            out.println("</script>");
            out.println("<script>function setToClose(){setTimeout('window.close()', 1000);}</script>");
            out.println("</head>");
            out.println("<body bgcolor='#FFFFFF' style='font: 14px Arial;' onLoad='setToClose()'>");
            out.println("Your file has successfully been uploaded. ");
            out.println("</body>");
            out.println("</html>");
        } catch (Exception e) {
            logger.error("An unexpected exception was encountered while uploading a file.", e);
            try {
                // Sends the error for the question being uploaded; if that fails as well, the
                // standard error page is used, with no customer session.
                ServletHelper.sendError(request, response, questionID, e.getMessage());
            } catch (Exception e1) {
                sendToErrorPage(e1, request, response, null, parameterMap);
            }
        }
    }

    // Escapes a value for use inside a JavaScript string literal within an HTML script block
    private static String escapeJavaScript(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c < 0x20
                    || c == '\u2028' || c == '\u2029') {
                escaped.append(String.format("\\u%04x", (int) c));
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
