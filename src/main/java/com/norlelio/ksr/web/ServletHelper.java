package com.norlelio.ksr.web;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This helper allows you to retrieve a request parameter after it has been,
 * potentially, pulled out of a multipart form request and put into a Map.
 */
public class ServletHelper {

    public static final String MULTIPART_PARAMETER_MAP = "mulitpartMap";

    public static final String VALIDATION_ENFORCE_FIlE_TYPES = "enforceFileTypes";
    public static final String VALIDATION_ALLOWED_FILE_TYPES = "allowedFileTypes";
    public static final String VALIDATION_SIZE_LIMIT = "sizeLimit";
    public static final String VALIDATION_TEMPLATE_ID = "template";

    private static final Logger logger = Logger.getLogger(ServletHelper.class);

    /**
     * Gets the request parameter object for the specified parameterName. If the
     * passed in request object has not been processed for multipart content,
     * this method invokes HttpServletRequest.getParameter(). If the passed in
     * request was processed for multipart content, then the value will come
     * from the multipart map stored in this request.
     *
     * @param request the original request.
     * @param parameterName the name of the parameter to retrieve.
     * @return the request parameter object. For requests that haven't been
     * processed for multipart content this is a String; for multipart requests
     * it is a String for form fields or a FileItem for uploaded files.
     */
    public static Object getRequestParameter(HttpServletRequest request, String parameterName) {

        Object parameter = null;
        // If the form was processed for multipart - get the parameter from the multipart map
        Map<String, Object> multipartMap = (Map<String, Object>)request.getAttribute(MULTIPART_PARAMETER_MAP);
        if (multipartMap != null) {
            parameter = multipartMap.get(parameterName);
        } else {
            parameter = request.getParameter(parameterName);
        }
        return parameter;
    }

    public static String getRequestParameterString(HttpServletRequest request, String parameterName) {
        // A file field stored as a FileItem makes this cast throw ClassCastException.
        return (String)getRequestParameter(request, parameterName);
    }

    public static Map<String, Object> getMultipartMap(HttpServletRequest request) {
        return (Map<String, Object>)request.getAttribute(MULTIPART_PARAMETER_MAP);
    }

    public static void processMultipartContent(HttpServletRequest request) throws InvalidFileTypeException {

        // A request that is not multipart gets no map attribute, so getRequestParameter falls back
        // to request.getParameter.
        if (ServletFileUpload.isMultipartContent(request)) {

            Map<String, Object> parameterMap = new HashMap<String, Object>();
            try {
                // Create Factory for creating the ServletFileUpload object
                String workPath = SurveyUtilities.getWorkDirectory();
                // Create needed dirs.
                File workDir = new File(workPath);

                if (!workDir.exists()) {
                    workDir.mkdirs();
                }
                // A threshold of 0 means every part, including plain form fields, is buffered in a
                // file under the work directory. item.delete() removes that temporary storage
                // after each part is handled.
                DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory(
                                              0, workDir);

                // Create the ServletFileUpload object
                ServletFileUpload servletFileUpload = new ServletFileUpload(diskFileItemFactory);

                // Parse the request and get the parameters
                List fileItems = servletFileUpload.parseRequest(request);
                // Get the file path and form data from the parameters
                Iterator iter = fileItems.iterator();

                // Loop over all the parts of the request, processing them
                while (iter.hasNext()) {
                    FileItem item = (FileItem) iter.next();

                    // If this is an attached file and not a form field
                    if (!item.isFormField()) {

                        // Check to see if the extension is valid.
                        validateFileExtension(item, new String[] {"zip"});

                        // Get the name of the file
                        String name = FilenameUtils.getName(item.getName());

                        // If the name isn't empty and the size greater than 0
                        // then write it to the work Path directory
                        if ((name.length() > 0) && (item.getSize() > 0)) {
                            File zipFile = new File(workPath + File.separator + name);
                            zipFile.deleteOnExit();
                            item.write(zipFile);

                            parameterMap.put(item.getFieldName(), item);
                       }
                  } else {
                      parameterMap.put(item.getFieldName(), item.getString());
                  }
                  // Deletes the item's temporary storage. For file parts, the copy written above
                  // is kept.
                  item.delete();
            }

            // Place the parameterMap into a known location
            request.setAttribute(MULTIPART_PARAMETER_MAP, parameterMap);
            } catch (InvalidFileTypeException ex) {
                // If the invalidFileTypeException then just throw it up
                throw ex;
            } catch (FileUploadException fue) {
                  throw new RuntimeException(fue);
            } catch (Exception e) {
                  throw new RuntimeException(e);
            }
        }
    }

    public static void processMultipartContent(HttpServletRequest request, HttpServletResponse response, String questionId, String sessionId)
        throws FileSizeLimitExceededException, InvalidFileTypeException, Exception {

        if (ServletFileUpload.isMultipartContent(request)) {

            Map<String, Object> parameterMap = new HashMap<String, Object>();
            try {
                // These checks throw a plain Exception, which the final catch wraps in a
                // RuntimeException.
                if (StringUtils.isBlank(sessionId) ) {
                    throw new Exception("This request has been made with an invalid session ID");
                }
                parameterMap.put("sessionID", sessionId);

                if (StringUtils.isBlank(questionId) ) {
                    throw new Exception("This request has been made with an invalid question ID");
                }
                parameterMap.put("questionID", questionId);

                // The handler is initialized only after both IDs are in the map, and that same map
                // later receives the parsed form fields.
                RemedyHandler remedyHandler = new RemedyHandler();
                remedyHandler.initialize(parameterMap);

                // Get the validation fields for the question
                Map<String, Object> validationFields = getValidationFields(remedyHandler, questionId);

                // Get the path to where the uploaded files will be stored
                String sessionStr = stripCharacters(URLDecoder.decode(sessionId, "UTF-8"));
                // Rejects IDs made only of dots, such as "." or "..", which would otherwise point
                // the work path at the current or parent directory. Slashes and other separators
                // are already replaced by stripCharacters, so each ID stays one path segment.
                if (sessionStr.matches("\\.+") || stripCharacters(questionId).matches("\\.+")) {
                    throw new Exception("This request has been made with an invalid session or question ID");
                }
                String workPath = SurveyUtilities.getWorkDirectory() + File.separator + sessionStr + File.separator + stripCharacters(questionId);

                File workDir = new File(workPath);

                // Create needed dirs.
                if (!workDir.exists()) {
                    workDir.mkdirs();
                }
                // Purge any previously put files into the workspace directory
                for (File file : workDir.listFiles()) {
                    file.delete();
                }

                // Create Factory for creating the ServletFileUpload object
                DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory(
                        0, // The threshold size
                        workDir // The repository context
                );

                // Create the ServletFileUpload object
                ServletFileUpload servletFileUpload = new ServletFileUpload(diskFileItemFactory);

                // If there is a specified size limit then apply it to the servlet file upload
                Long fileSizeMax = (Long)validationFields.get(VALIDATION_SIZE_LIMIT);
                // The limit is stored in KB and converted to bytes here, so 500 allows 512000
                // bytes. Zero or negative values, including the -1 default and any unparseable
                // value, leave the upload unlimited.
                if (fileSizeMax > 0) {
                    servletFileUpload.setFileSizeMax(fileSizeMax * 1024);
                }

                // Parse the request and get the parameters
                List fileItems = servletFileUpload.parseRequest(request);
                // Get the file path and form data from the parameters
                Iterator iter = fileItems.iterator();

                // Loop over all the parts of the request, processing them
                while (iter.hasNext()) {
                    FileItem item = (FileItem) iter.next();

                    // If this is an attached file and not a form field
                    if (!item.isFormField()) {

                        // Check to see if the extension is valid
                        if ((Boolean)validationFields.get(VALIDATION_ENFORCE_FIlE_TYPES)) {
                            validateFileExtension(item, (String[]) validationFields.get(VALIDATION_ALLOWED_FILE_TYPES));
                        }

                        // Remove the directory path for the file
                        String itemName = item.getName();
                        // Drops everything up to the last backslash, which removes a full Windows
                        // path sent by some browsers.
                        String fileName = itemName.substring((itemName.lastIndexOf("\\")+1),itemName.length());

                        // Get the file extension and set the name as the current timestamp
                        String ext = "";
                        int lastDot = fileName.lastIndexOf(".");
                        if (lastDot == -1) {
                            ext = "";
                        } else {
                            ext = fileName.substring(lastDot);
                        }
                        fileName = System.currentTimeMillis() + ext;
                        
                        // Truncate the file name so the full path doesn't exceed the maximum length
                        int maxLength = 255;
                        // The stored name is the current millisecond timestamp plus the original
                        // extension, so the client's name never reaches the disk. For example, a
                        // 250-character full path gives an excess of 5, and the first 5 characters
                        // of the timestamp are dropped. If the excess is larger than the whole
                        // name, nothing can be trimmed and the upload fails.
                        String fullPath = workDir + File.separator + fileName;
                        if (fullPath.length() > maxLength) {
                            int excess = fullPath.length() - maxLength;
                            if (excess > fileName.length()) {
                                throw new Exception("File path \"" + fullPath + "\" is too long to store " +
                                        "attachment questions.  Maximum length is " + maxLength + " characters.");
                            }
                            fileName = fileName.substring(excess);
                        }
                            
                        // Create and save the file object to the system
                        File attachmentFile = new File(workDir, fileName);
                        attachmentFile.deleteOnExit();
                        item.write(attachmentFile);

                        // Place the attachment file into the parameter map
                        parameterMap.put(item.getFieldName(), item);
                  
                  // Not an attached file - it is a form field
                  } else {
                      parameterMap.put(item.getFieldName(), item.getString());
                  }
                  item.delete();
            }

            // Place the parameterMap into a known location
            request.setAttribute(MULTIPART_PARAMETER_MAP, parameterMap);

            } catch (FileUploadBase.FileSizeLimitExceededException exs) {
                  // Divides the permitted size back by 1024 so the message uses the same KB unit
                  // as the question setting.
                  FileSizeLimitExceededException fs = new FileSizeLimitExceededException("Cannot accept the attachment, it exceeds the permitted file size of " + (exs.getPermittedSize() / 1024) + " KB.", exs.getActualSize(), exs.getPermittedSize());
                  // If the file upload size is exceeding the limit, then throw this exception
                  throw fs;
            } catch (InvalidFileTypeException ex) {
                // If the invalidFileTypeException then just throw it up
                throw ex;
            } catch (Exception e) {
                  // Something else went wrong
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * This function will replace the characters not allowed in file names
     *
     * @param input the input that needs to be changed
     * @return the same string, but with each of the specified characters replaced by a short code
     */
    public static String stripCharacters(String input) {
        StringBuilder output = new StringBuilder();
            String tempString = null;

            for (char character : input.toCharArray()) {
                tempString =  String.valueOf(character);
                switch (character) {
                    case '/':    {tempString = "bsl";  break;}  // Forward slash
                    case '\\':   {tempString = "fsl";  break;}  // Back slash
                    case ':':    {tempString = "sem";  break;}  // Colon
                    case '"' :   {tempString = "dbl";  break;}  // Quote
                    case '?':    {tempString = "qstn";     break;}  // Question mark
                    case '>':    {tempString = "gtn";      break;}  // Greater than
                    case '<':    {tempString = "ltn";      break;}  // Less than
                    case '|':    {tempString = "pip";      break;}  // Pipe
                }
                output.append(tempString);
            }
        return output.toString();
    }

    /**
     * This will retreive the valdiation information for the attachment question.
     * Namely, the template id, whether file types are enforced, the allowed file
     * types (extensions), and the max file size.
     *
     * @param remedyHandler a Remedy handler with the info needed to connect ARS
     * @param questionID the instance id of the question
     * @return a map of the validation attributes
     */
    private static Map<String, Object> getValidationFields(RemedyHandler remedyHandler, String questionID) {

        // Create a Map of the validation attributes that will be retrieved
        final Map<String, Object> fields = new HashMap<String, Object>() {{
            put(VALIDATION_ENFORCE_FIlE_TYPES, false);
            put(VALIDATION_SIZE_LIMIT, -1l);
            put(VALIDATION_ALLOWED_FILE_TYPES, new String[0]);
            put(VALIDATION_TEMPLATE_ID, null);
        }};

        try {
            ArsPrecisionHelper helper = new ArsPrecisionHelper(remedyHandler.getHelperContext());

            // Specify the fields to retrieve: template id, file type flag, max file size, allowed file types
            String[] fieldIds = new String[] {
                    "700000850",
                    "700002390",
                    "700002350",
                    "700002360" };

            // Quotes inside the ID are doubled so the value cannot end the quoted literal early.
            String qual = "'" + RemedyHandler.INSTANCEID_FIELDID + "'=\"" + escapeQualificationValue(questionID) + "\"";

            if (logger.isDebugEnabled()) {
                logger.debug("Retrieving question from [" + RemedyHandler.SURVEY_QUESTIONS_FORM +
                        "] using qual [" + qual + "]");
            }

            // Retrieve the specific question based on the id passed
            com.kd.arsHelpers.SimpleEntry question = helper.getFirstSimpleEntry(RemedyHandler.SURVEY_QUESTIONS_FORM, qual, fieldIds);

            if (question != null) {

                // Store the template id for the question
                fields.put(VALIDATION_TEMPLATE_ID, question.getEntryFieldValue("700000850"));

                String fieldValue = "";

                // Is the file type enforcement enabled
                fieldValue = question.getEntryFieldValue("700002390");
                // File types are enforced only when the stored value equals "Enforce", ignoring
                // case. Any other value, or an empty one, leaves enforcement off.
                if ( fieldValue != null && fieldValue.trim().length() > 0) {

                    if (fieldValue.equalsIgnoreCase("Enforce")) {
                        fields.put(VALIDATION_ENFORCE_FIlE_TYPES, true);
                    }
                }

                // Create the max file size limit
                fieldValue = question.getEntryFieldValue("700002350");
                if ( fieldValue != null && fieldValue.trim().length() > 0) {
                    Long sizeLimit;
                    try {
                        sizeLimit = Long.parseLong(fieldValue);
                    } catch (Exception ex) {
                        // Nothing we need to do here - just ignore the invalid limit
                        sizeLimit = -1l;
                    }

                    // Add the sizeLimit to the map
                    fields.put(VALIDATION_SIZE_LIMIT, sizeLimit);
                }

                // Enforce the file types
                if ((Boolean)fields.get(VALIDATION_ENFORCE_FIlE_TYPES)) {
                    // Get the allowed file types
                    fieldValue = question.getEntryFieldValue("700002360");
                    if (fieldValue != null && fieldValue.trim().length() > 0) {
                        // Splits a dot-separated list and trims each entry. For example, ".doc.
                        // pdf" becomes {"doc", "pdf"}. The list is read only when enforcement is
                        // on, and empty entries between consecutive dots are skipped.
                        StringTokenizer st = new StringTokenizer(fieldValue, ".");
                        String[] fileTypes = new String[st.countTokens()];

                        // Split the dot separated list into an array of file types
                        if (st.countTokens() > 0) {
                            int i = 0;
                            while (st.hasMoreTokens()) {
                                fileTypes[i++] = st.nextToken().trim();
                            }
                        }

                        // Add the filetypes into the map
                        fields.put(VALIDATION_ALLOWED_FILE_TYPES, fileTypes);
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to get validation information for attachment question " +
                    "id \"" + questionID + "\".", e);
        }

        return fields;
    }

    /**
     * Escapes a value for use inside a double quoted string literal of an ARS
     * qualification by doubling any embedded double quote characters.
     *
     * @param value the value to escape
     * @return the escaped value
     */
    private static String escapeQualificationValue(String value) {
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * This method validates that the extension of the file item used to upload
     * the attachemnt file is actually valid.
     *
     * @param item the FileItem where we can retreive the file extension
     * @param allowedFileTypes a String[] of the allowed file extensions
     * @throws InvalidFileTypeException if the file extension is not valid an exception is thrown
     */
    private static void validateFileExtension(FileItem item, String[] allowedFileTypes)
            throws InvalidFileTypeException {

        // An empty allowed list means any extension is accepted.
        if (item!= null && allowedFileTypes.length > 0) {

            // Get the file extension.
            String fileExt = item.getName().substring(item.getName().lastIndexOf(".")+1, item.getName().length());

            if (!Arrays.asList(allowedFileTypes).contains(fileExt)) {
                StringBuilder errorMsg = new StringBuilder("Please only upload files with the following extensions :\n");
                for (int i = 0; i <allowedFileTypes.length; i++) {
                    errorMsg.append(".");
                    errorMsg.append(allowedFileTypes[i]);
                    errorMsg.append("\n");
                }
                throw new InvalidFileTypeException(errorMsg.toString());
            }
        }
    }

    public static void sendError(HttpServletRequest request, HttpServletResponse response, String questionID,
            String errorMessage) throws IOException {
        // Drain the request input stream, ignoring any errors while doing so
        try {
            // Reads and discards whatever is left of the request body before writing the error
            // page.
            ServletInputStream in = request.getInputStream();
            in.skip(in.available());
            while (in.read() != -1) {
            }
        } catch (IOException e) {
        }

        // The ID is XML-encoded before being placed inside the generated script and HTML.
        questionID = SurveyUtilities.encodeXMLContent(questionID);
        // Display the error to the user
        PrintWriter out = response.getWriter();
        out.println("<html>");
        out.println("<head>");
        out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
        out.println("<title>File Uploaded Error</title>");
        // Show javascript that will clear the original attachment
        StringBuffer js = new StringBuffer();
        // Build the javascript to clear out the original attachment, allow for another upload
        js.append("function setFileLink(qstnId){");
        js.append("var link = window.opener.document.getElementById(qstnId + '_link');");
        js.append("if(link){var qstn=link.parentNode;qstn.removeChild(link);");
        js.append("var qstnEl = window.opener.document.getElementById(qstnId);");
        js.append("if(!qstnEl.originalDisplay || !qstnEl.originalDisplay == ''){");
        js.append("qstnEl.originalDisplay='inline';");
        js.append("}");
        js.append("qstnEl.style.display=qstnEl.originalDisplay;");

        js.append("}");
        js.append("}\n");
        js.append("function clearFile(){");
        js.append("var questionObj = window.opener.document.getElementById('SRVQSTN_" + questionID + "');");
        js.append("if (questionObj) {");
        js.append("questionObj.value='';");
        js.append("setFileLink('SRVQSTN_" + questionID + "');");
        js.append("}");
        js.append("}");
        out.println("<script>");
        out.println(js.toString());
        out.println("</script>");
        out.println("</head>");
        out.println("<body bgcolor='#FFFFFF' style='font: 14px Arial;' onLoad='clearFile()'>");
        out.println("Your upload has failed. ");
        out.println(errorMessage);
        out.println("</body>");
        out.println("</html>");
    }

    public static void sendError(HttpServletRequest request, HttpServletResponse response,
            String errorMessage) throws IOException {
        // Drain the request input stream, ignoring any errors while doing so
        try {
            ServletInputStream in = request.getInputStream();
            in.skip(in.available());
            while (in.read() != -1) {
            }
        } catch (IOException e) {
        }

        // Display the error to the user
        PrintWriter out = response.getWriter();
        StringBuffer js = new StringBuffer();
        
        out.println("<div class=\"error\">");
        out.println("Your upload has failed. ");
        out.println(errorMessage);
        out.println("</div>");
    }
}
