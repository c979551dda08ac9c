package com.kd.kineticSurvey.beans;

import com.bmc.arsys.api.ARException;
import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.arsHelpers.SimpleEntryItems;
import com.kd.kineticSurvey.impl.RemedyDynamicQualificationHelper;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.ksr.profiling.Call;
import com.kd.ksr.profiling.Profiler;
import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.models.SimpleDataDefinition;
import com.norlelio.ksr.models.Template;
import com.norlelio.ksr.web.Session;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Builds the response to one simple data request. It streams either an XML result, a forwarded
 * partial JSP, or an attachment file to the servlet response.
 */
public class SimpleDataResponse {

    private String templateId;
    private String dataRequestId;
    private String sessionId;

    private String formName = "";
    private String qualification = "";
    private String fieldsToShow = "";
    private String displayPage = "";
    private int maxEntries = 0;
    private String[] sortByFieldsArray;
    private String[] fieldIds;

    private Map fieldNames;
    private String requestName;
    private Map parameterMap;

    private HelperContext myContext;
    private SimpleDataDefinition dataRequestRecord;

    private boolean testingMode = false;
    private RemedyHandler remedyHandler;
    private int orderInt = 1;
    private boolean useGetList = false;
    private String encType = "UTF-8";
    private HttpServletRequest request;
    private HttpServletResponse response;
    private Adapter systemAdapter;

    private static final Logger logger = Logger.getLogger(SimpleDataResponse.class);

    public SimpleDataResponse(HttpServletRequest request, HttpServletResponse response,Adapter systemAdapter) {
        this.request = request;
        this.response = response;
        this.systemAdapter = systemAdapter;
        this.parameterMap = request.getParameterMap();
        // dataRequestId is read once here. Later lookups and the attachment check use this value.
        dataRequestId = Session.getEncodedRequestParameter(request, "dataRequestId");
    }

    /**
	 * Process the master request and render the response (XML, or a partial JSP
	 * if a display page is set).  Note that this is streamed to the response
	 * object.  If you call this method and then attempt to redirect and return
	 * a page it will throw a stream close exception.
	 * @param userContext
	 * @throws Exception
     */
    public void processRequest(UserContext userContext) throws Exception {
    	Call call = Profiler.start("Build Response");
	    try {
    	// Make sure data is provided.
            requestName = Session.getEncodedRequestParameter(request, "requestName");
	    	// templateId must be set before this call, through setTemplateId or
	    	// getDataRequestRecord. The data request record is only loaded later.
	    	if (templateId == null || templateId.trim().length() == 0) throw new Exception("A valid template id must be provided.");
	    	if (dataRequestId == null || dataRequestId.trim().length() == 0) throw new Exception("A data request id must be provided.");
	    	if (logger.isDebugEnabled()) {
	    		logger.debug("Processing Simple Data Response for data request id \""+dataRequestId+" on template \""+templateId+"\" for request name \""+requestName+"\".");
	    	}
    	// Check for file downloads first since we don't need database context or ArsHelper
            if (dataRequestId.equalsIgnoreCase("attachment") || dataRequestId.equalsIgnoreCase("existingAttachment")) {
                createFileDownload(response,userContext);
                call.stop();
                return;
            }
    	// For now, data requests require a HelperContext
	    	if (myContext == null) myContext = RemedyHandler.getDefaultHelperContext(getTimezoneOffset());
		// Load the data request definition and store now available information
            if (dataRequestId.trim().length() > 0) {
                prepareRequest(getDataRequestRecord());
            }
            if (fieldsToShow != null && fieldsToShow.trim().length() > 0) {
                String[] fields = fieldsToShow.split(",");
                fieldNames = new Hashtable(fields.length);
                for (int i=0; i < fields.length; i++) {
            // The returned field list may be a pair with the  syntax--> FIELD_ID;LABEL
                    String fieldId = fields[i].split(";", 2)[0];
                    String fieldName = fields[i].substring(fields[i].indexOf(';') + 1, fields[i].length());
                    fieldNames.put(fieldId.trim(), fieldName);
                }
            }
        // Verify that we have an authenticated context for this datasource
            if (userContext == null) throw new Exception("Data request requires authentication.");
            myContext = userContext.getArContext();
            if (myContext == null) throw new Exception("Data request requires authentication.");
            myContext.setTimezoneOffset(getTimezoneOffset());
	    // Data is used purely for building results XML.
            List results = null;
    	// getDataRecords() may throw an ARException when using Get List.
    	// We need to catch this and retry using ArsHelper, otherwise our results document
    	// will contain this error and the user never gets their data.
            try {
                results = getDataRecords(isUseGetList());
            } catch (ARException are)
            {
            	// The fallback applies only when Get List was in use. An ARException from the
            	// ArsHelper path is rethrown and reported by the outer catch as an error document.
            	if(!isUseGetList())
            		throw are;
            	if (logger.isTraceEnabled())
            		logger.trace("Unable to use API Get List for data request id \""+dataRequestId+"\", retry using API Get Entry.");
            	results = getDataRecords(false);
            }
            if (displayPage != null && displayPage.length() > 0) {
	            // A display page of "list" is forwarded to /resources/partials/list.jsp.
	            if (!displayPage.endsWith(".jsp")) displayPage = displayPage + ".jsp";
	            String url = "/resources/partials/" + displayPage;
	            RequestDispatcher dispatcher = request.getRequestDispatcher(url);
	            if (logger.isDebugEnabled()) {
	            	logger.debug("Sending Simple Data Request results to \""+url+"\".");
	            }
	            request.setAttribute("resultsList", results);
	            dispatcher.forward(request, response);
            } else {
            	createXMLResultsDocument(results,response);
            }
	    } catch(Exception e) {
        // createErrorXMLDocument() will create a document and print it to the response stream.
	    	createErrorXMLDocument(e);
	    }
	    // The attachment branch stops its own profiler call and returns before reaching this line.
	    call.stop();
    }
    
    /**
	 * Set a custom JSP name to use for formatting results of the request. If
	 * this is not set, the default XML formatting will take place.  The JSP
	 * will be rendered directly from the partials folder.
	 * @param displayPageName
	 */
    public void setDisplayPage(String displayPageName) {
    	displayPage = displayPageName;
    }
    protected String getDisplayPage() {
    	return displayPage;
    }
    
    /**
     * This is used to tell the request whether to use API Get List or to
     * fall back to Get Entry for retrieving the data.
     * @param useGetList
     */
    public void setUseGetList(boolean useGetList) {
    	this.useGetList = useGetList;
    }
    protected boolean isUseGetList() {
    	return useGetList;
    }
    
    public void setMyContext(HelperContext myContext) {
    	this.myContext = myContext;
    }
    protected HelperContext getMyContext() {
    	return myContext;
    }
    protected RemedyHandler getRemedyHandler() {
        return remedyHandler;
    }

    /**
     * The template id associated with this data request
     * @return
     */
    public String getTemplateId() {
        return this.templateId;
    }
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }
    
    
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
    protected String getSessionId() {
        return sessionId;
   }
    
    
    public void setRemedyHandler(RemedyHandler remedyHandler) {
        this.remedyHandler = remedyHandler;
    }

    public boolean validateCorrectTemplate(String templateId) throws Exception {
        boolean valid = false;
        SimpleDataDefinition requestRecord = getDataRequestRecord();
        // Compares the caller's id with the record's template id, not with any id set through
        // setTemplateId.
        if (requestRecord != null && requestRecord.getTemplateId().equals(templateId)) {
            valid = true;
        }
        return valid;
    }

        public SimpleDataDefinition getDataRequestRecord() throws Exception {
            if (dataRequestRecord == null) {
                // The record is cached for this object. Loading it overwrites templateId with the
                // record's own template id.
                dataRequestRecord = systemAdapter.getSimpleDataDefinitionByInstanceId(dataRequestId);
                if (dataRequestRecord == null) throw new Exception("Failed to retrieve a valid data request for id " + dataRequestId);
                setTemplateId(dataRequestRecord.getTemplateId());
            }
            return dataRequestRecord;
        }

	/**
	 * Retrieve the data based on the request parameters, using either the
	 * API Get List call or ArsHelper.
	 * @return a List of SimpleEntry objects
	 * @throws Exception
	 */
    private List getDataRecords(boolean useGetList) throws Exception {
    	Call call = Profiler.start("Retrieve Records");
    	call.setAttribute("Use Get List", String.valueOf(useGetList));
    	call.setAttribute("SDR Id", dataRequestId);
    	List results = null;
    	if (!useGetList) {
    		ArsHelper ah = new ArsHelper(myContext,formName);
    		ah.setMaxRecords(maxEntries);
    		if (sortByFieldsArray != null && sortByFieldsArray.length > 0) results = ah.doGetSimpleEntryList(qualification,sortByFieldsArray,orderInt);
    		else results = ah.doGetSimpleEntryList(qualification);
    		if (logger.isDebugEnabled()) {
    			if (results != null && results.size() > 0) {
    				logger.debug("SimpleDataRequest \""+dataRequestId+"\" retrieved " + results.size() + " entries from " + formName + " using qualification " + qualification);
    			} else {
    				logger.debug("SimpleDataRequest \""+dataRequestId+"\" retrieved zero entries from " + formName + " using qualification " + qualification);    				
    			}
    		}
    	} else {
            ArsPrecisionHelper aph = new ArsPrecisionHelper(myContext);
            // The start offset is 0. The sort fields array is empty when none are configured.
            SimpleEntry[] arr = aph.getSimpleEntryList(formName, qualification, fieldIds, sortByFieldsArray, maxEntries, 0L, orderInt);
            if (arr != null && arr.length > 0) {
            	// An empty or null array from Get List leaves results null.
            	// createXMLResultsDocument then throws "No results found", and the display page
            	// receives a null resultsList.
            	results = Arrays.asList(arr);
                if (logger.isDebugEnabled()) {
                    logger.debug("Simple data request \""+dataRequestId+"\" retrieved " + arr.length + " entries from " + formName + " using qualification " + qualification);
                }
            } else {
                if (logger.isDebugEnabled()) {
                	logger.debug("Simple data request \""+dataRequestId+"\" retrieved zero entries from " + formName + " using qualification " + qualification);
                }
            }
    	}
    	call.stop();
    	return results;
    }

    private void prepareRequest(SimpleDataDefinition simpleDataDefinition ) throws Exception {
    // formName, qualification, maxEntries
        formName = simpleDataDefinition.getSchema();
        qualification = simpleDataDefinition.getQualification();
        // A null or non-numeric max entries value throws NumberFormatException, which ends up in
        // the error document.
        maxEntries = Integer.parseInt(simpleDataDefinition.getMaxEntries());
        // Dynamic qualification tokens are prepared before request parameters are substituted.
        // Swapping the two would apply the preparation to user-supplied values.
        qualification = RemedyDynamicQualificationHelper.prepare(qualification);
        qualification = SurveyUtilities.substituteFormValues(qualification, parameterMap);
    // sort fields
        String sortByFields = simpleDataDefinition.getSortFields();
    // field labels
        fieldsToShow = simpleDataDefinition.getFields();
        if (sortByFields != null && sortByFields.trim().length() > 0) {
            sortByFieldsArray = sortByFields.split(",");
            for (int j=0; j< sortByFieldsArray.length; j++) {
    // The returned field list may be a pair with the  syntax--> FIELD_ID;LABEL
                sortByFieldsArray[j] = sortByFieldsArray[j].split(";", 2)[0].trim();
            }
            String order = simpleDataDefinition.getSortOrder();
            // The comparison ignores case. Any other value, or none, keeps orderInt at 1, which is
            // ascending. orderInt is never reset to 1, so this object serves a single request.
            if (order != null && order.toUpperCase().equals("DESCENDING")) {
                orderInt = 2;
            }
        } else {
            // An empty array makes the ArsHelper path use the unsorted overload.
            sortByFieldsArray = new String[0];
         }
        if (fieldsToShow != null && fieldsToShow.trim().length() > 0) {
            fieldIds = fieldsToShow.split(",");
      // The returned field list may be a pair with the  syntax--> FIELD_ID;LABEL
            for (int l=0; l < fieldIds.length; l++) {
                fieldIds[l] = fieldIds[l].split(";", 2)[0].trim();
            }
        }
        // Null is only detected after both rewrites. The "1=2" qualification is set, and then the
        // request is aborted by the exception.
        if (qualification == null) {
            qualification = "1=2";
            throw new Exception("Failed to create a valid simple data request qualification.  Check your parameters.");
        }
    }

    /**
     * Add the file to the provided HttpServletResponse.  Note that
     * this method closes the response stream.
     * @param response
     * @throws Exception
     */
        private void createFileDownload(HttpServletResponse response, UserContext userContext) throws Exception {
            Call call = Profiler.start("Prepare File Download");
            String fileName = Session.getEncodedRequestParameter(request, "fileName");
            File file = getAttachmentFile(userContext);
            if (file != null && file.exists()) {
                    int length = 0;
                    response.setContentType("application/x-download");
                    response.setCharacterEncoding( encType );
                    // The download name comes from the fileName request parameter, not from the
                    // file on disk.
                    response.setHeader("Content-Disposition", "attachment; filename=\""+fileName+"\"");
                // Add the length of the file to the response for faster downloads.
                    response.setContentLength((int)file.length());
                // Read in the file and write it to the OutputStream.
                    OutputStream out = response.getOutputStream();
                    DataInputStream in = null;
                    try {
                            byte[] bbuf = new byte[1024];
                            in = new DataInputStream(new FileInputStream(file));
                            // The file is copied in 1024-byte chunks until read returns -1.
                            while (in != null && (length = in.read(bbuf)) != -1) {
                                out.write(bbuf,0,length);
                            }
                        out.flush();
                        in.close();
                        out.close();
                    } catch (Exception e) {
                        createErrorXMLDocument(e);
                    }
            } else {
            	createErrorXMLDocument(new Exception("An error has occurred.  The attachment file " + fileName + " could not be found."));
            }
            call.stop();
        }

        private File getAttachmentFile(UserContext userContext) throws Exception {
            String questionId = Session.getEncodedRequestParameter(request, "questionId");
            Session.getEncodedRequestParameter(request, "fileName");
            //decode URL request encoding
            String questionStr = URLDecoder.decode(questionId, encType);
            String sessionStr = getSessionId();
            //build path of the attachment directory for this session and question
            String sessionPath = SurveyUtilities.getWorkDirectory() + File.separator + sessionStr;
            String path = sessionPath + File.separator + questionStr;
            File pathDir = new File(path);
            // questionId comes from the request, so a value such as ../other can resolve outside
            // the session directory. Returning null here makes createFileDownload write the "could
            // not be found" error document.
            if (!isWithinDirectory(new File(sessionPath), pathDir)) {
                    return null;
            }
            File[] files = pathDir.listFiles();
            File file = null;
            //if attachments exist in Survey record
            if (files != null && files.length > 0) {
                    // Only the first file in the question directory is served. File.listFiles
                    // gives no ordering guarantee, so a directory holding several files may return
                    // any of them.
                    file = files[0];
            }
            //no files found, lets try and download from Remedy record
            if (file == null || !file.exists()) {
                    if (userContext != null) myContext = userContext.getArContext();
                    else myContext = RemedyHandler.getDefaultHelperContext(getTimezoneOffset());
                    setRemedyHandler(new RemedyHandler(this.getMyContext()));
                    String answerId = getRemedyHandler().getAnswerInstanceID(sessionStr, questionStr);
                    if (answerId != null && answerId.length() > 0) {
                            if (!pathDir.exists()) {
                                    pathDir.mkdirs();                                
                            }
                            if (file == null) {
                                    // This placeholder name is only a target path for the
                                    // download. The directory is listed again afterwards and its
                                    // first file is used, so the name actually served is whatever
                                    // file ends up in the directory.
                                    file = new File(pathDir + File.separator + "myfile.txt");
                            }
                            getRemedyHandler().downloadAttachment(answerId, file.getAbsolutePath());
                            files = pathDir.listFiles();
                            if (files.length > 0) {
                                    file = files[0];
                            }
                    }
            }
            return file;
        }

    /**
     * Create the results page in XML format and add it to the HttpServletResponse
     * stream.  This method adds the necessary header information to the response
     * object, so any subsequent calls to add that error data are not encouraged.
     * @param results
     * @throws Exception
     */
        private void createXMLResultsDocument(List results, HttpServletResponse response) throws Exception {
            if (results == null) {
                throw new Exception("No results found");
            }
            response.setContentType("text/xml");
            response.setCharacterEncoding( encType );
            response.addHeader("Cache-Control", "no-cache, no-store");
            response.addHeader("Pragma", "no-cache");
            // An Expires date of 0 is the epoch, so the response is already expired.
            response.addDateHeader("Expires", 0);
            PrintWriter out = response.getWriter();
            out.println("<?xml version=\"1.0\" encoding=\""+encType+"\"?>");
            out.println("<result>");
            out.println("<requestName>" + encodeXml(requestName) + "</requestName>");
            out.println("<errorMessage></errorMessage>");
            Iterator itr = results.iterator();
            while (itr.hasNext()) {
                SimpleEntry entry = (SimpleEntry)itr.next();
                out.println("<record>");
                Hashtable entryItems = entry.getEntryItems();
            // only retreive field ids in fieldNames;  there can be more entryItems than fields
                Iterator itemItr = fieldNames.keySet().iterator();
                while (itemItr.hasNext()) {
                    String key = (String)itemItr.next();
                    SimpleEntryItems field = (SimpleEntryItems)entryItems.get(key);
                    String fieldName = (String)fieldNames.get(key);
                    // A field missing from the entry, or one with a null value, is written as an
                    // empty element.
                    String value = (field != null ? (field.getValue() != null ? field.getValue().toString() : "") : "");
                // make sure that we encode the tags
                    fieldName = SurveyUtilities.encodeXMLContent(fieldName);
                    value = SurveyUtilities.encodeXMLContent(value);

                    // The label, not the field id, goes into the id attribute.
                    out.print("<field id=\"" + fieldName + "\">");
                    out.print(value);
                    out.println("</field>");
                }
                out.println("</record>");
            }
            out.println("</result>");
        }

       /**
        * Create an error document in XML format and add it to the HttpServletResponse
        * stream.  This method adds the necessary header information to the response
        * object, so any subsequent calls to add data are not encouraged.
        * @param e
        */
        public void createErrorXMLDocument(Exception e) {
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("No results were found for simple data request "+dataRequestId+". " + e.getMessage());
                }
                response.setContentType("text/xml");
                response.setCharacterEncoding( encType );
                response.addHeader("Cache-Control", "no-cache, no-store");
                response.addHeader("Pragma", "no-cache");
                response.addDateHeader("Expires", 0);
                PrintWriter out = response.getWriter();
                out.println("<?xml version=\"1.0\" encoding=\""+encType+"\"?>");
                out.println("<result>");
                out.println("<requestName>" + encodeXml(requestName) + "</requestName>");
                // The exact class name is compared, so subclasses of ARException take the
                // getMessage branch. Only a plain ARException reports its toString text.
                if (e.getClass().getName().equals("com.bmc.arsys.api.ARException")) {
                    out.println("<errorMessage>" + encodeXml(((com.bmc.arsys.api.ARException)e).toString()) + "</errorMessage>");
                } else {
                    out.println("<errorMessage>" + encodeXml(e.getMessage()) + "</errorMessage>");
                }
                out.println("</result>");
            } catch (Exception printException ) {
                printException.printStackTrace();
            }
        }

    // Checks that the target resolves to the base directory or a location beneath it.
    private static boolean isWithinDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // Canonical paths resolve ".." segments and symbolic links before comparing. The separator
        // is appended so that a base of /work/s1 does not accept /work/s12 as a child, while
        // /work/s1/q5 passes.
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    // Escapes text for XML output, leaving null as is.
    private static String encodeXml(String text) {
        // Null passes through, and string concatenation then prints the literal text "null" inside
        // requestName.
        return text == null ? null : SurveyUtilities.encodeXMLContent(text);
    }

    public boolean templateRequiresAuthorization() throws Exception {
        HttpSession httpSession = Session.validateSession(request, response);

        // The authentication flag is cached in the HTTP session under the template id, so the
        // template is looked up only once per session.
        Boolean authRequired = (Boolean) httpSession.getAttribute(this.getTemplateId());

        if (authRequired == null) {
            Template template = systemAdapter.getTemplateByInstanceId(templateId);
            authRequired = template.isAuthenticationRequired();
            httpSession.setAttribute(this.getTemplateId(), authRequired);
        }
        return authRequired;
    }

    private int getTimezoneOffset() {
    	HttpSession session = Session.validateSession(request, response);
    	String tz = (String)session.getAttribute("tzOffset");
    	if(tz == null)
    		tz = "0";
    	// tzOffset must be an integer string, otherwise Integer.valueOf throws
    	// NumberFormatException. A missing value means an offset of 0.
    	return Integer.valueOf(tz).intValue();
    }
}
