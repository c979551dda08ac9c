/*
 * Answers bridge data GET requests by resolving a form id, building a KsrBridgeConnector from the
 * session user's context, and branching on the "source" parameter. With no source or "Custom", it
 * runs a count, retrieve or search described by request parameters and answers in JSON. Any other
 * source loads a stored bridged resource, fills its parameter templates from the request, and
 * answers in XML for "Populate Menu" or "Set Fields - External". One root profiler call spans the
 * whole request, with nested calls timing each branch. Unauthorized connector errors outside the
 * custom branch become a 401, and other exceptions become a 500 plain-text reply.
 */
package com.norlelio.ksr.web.servlets;

import com.kd.arsHelpers.HelperContext;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.ksr.bridges.BridgeConnectorUnauthorizedException;
import com.kd.ksr.bridges.KsrBridgeConnector;
import com.kd.ksr.datasources.BridgedDataSource;
import com.kd.ksr.profiling.Call;
import com.kd.ksr.profiling.Profiler;
import com.norlelio.bridges.BridgeConnector;
import com.norlelio.bridges.Count;
import com.norlelio.bridges.Record;
import com.norlelio.bridges.RecordList;
import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.adapter.AdapterFactory;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.models.BridgedResource;
import com.norlelio.ksr.models.BridgedResourceParameter;
import com.norlelio.ksr.models.Template;
import com.norlelio.ksr.web.Session;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

public class BridgeDataRequest extends HttpServlet {
    private static final Logger logger = Logger.getLogger(BridgeDataRequest.class);
    
    /**
     * Every path returns through the catch blocks below, so a failure never escapes the servlet.
     * The root profiler call is stopped in the finally block whether the request succeeds or
     * fails.
     */
    @Override
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        Call call = Profiler.startRoot("Bridge Data Request");
        
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("Request received for bridge request from "
                    +SurveyUtilities.getRemoteAddr(request)
                    +" using "+request.getHeader("User-Agent"));
            }
            
            // The default context is used only to read the set-fields field map, while the
            // connector gets the user's own context.
            HelperContext defaultContext = RemedyHandler.getDefaultHelperContext();
            // The context stays null when the session holds no UserContext, and the connector is
            // then built with a null context.
            HttpSession httpSession = Session.validateSession(request, response);
            UserContext userContext = (UserContext)httpSession.getAttribute("UserContext");
            HelperContext context = null;
            if (userContext != null) {
                context = userContext.getArContext();
            }
            
            // A null or "Custom" source takes the JSON branch, and any other value is treated as a
            // bridged resource source.
            String source = request.getParameter("source");
            
            // Retrieve the Adapter instance that should be used to load context
            // specific information.
            AdapterFactory adapterFactory = AdapterFactoryManager.getAdapterFactory();
            Adapter adapter = adapterFactory.getSystemAdapter();
            
            String formId;
            // Both catalogName and formName must be present for a name lookup. Otherwise the
            // formId parameter is used as given, possibly null.
            if (
                request.getParameterMap().containsKey("catalogName") &&
                request.getParameterMap().containsKey("formName")
            ) {
                Template template = adapter.getTemplateByName(
                    request.getParameter("catalogName"),
                    request.getParameter("formName")
                );
                
                // A missing template throws out of the whole try, so the outer catch answers with
                // a 500 text reply, not JSON.
                if (template == null) {
                    throw new IllegalArgumentException(
                        "Unable to initialize a KsrBridgeConnector " +
                        "without a valid form id."
                    );
                }
                
                formId = template.getInstanceId();
            } else {
                formId = request.getParameter("formId");
            }
            
            // One connector serves both branches, and its form id and context are fixed for the
            // request.
            BridgeConnector connector = new KsrBridgeConnector(
                context,
                formId
            );
            
            // Only the "Populate Menu" and "Set Fields - External" branches assign content before
            // it is written as XML.
            String content = null;
            
            if (source == null || "Custom".equals(source)) {
                String action = request.getParameter("action");
                String model = request.getParameter("model");
                String qualification = request.getParameter("qualification");
                
                call.setAttribute("Template Id", formId);
                call.setAttribute("Source", "Custom");
                call.setAttribute("Model", model);
                call.setAttribute("Qualification", qualification);
                
                if (logger.isDebugEnabled()) {
                    logger.debug(
                        "Processing custom bridge request to "
                        +action+" \""+model+"\" records"
                        +" using the \""+qualification+"\" qualification."
                    );
                }
                
                
                // Times only the custom work, nested under the root call.
                Call customCall = Profiler.start("Custom Request");
                String[] attributes = null;
                Map<String,String> parameters = new LinkedHashMap<String,String>();
                Map<String,String> metadata   = new LinkedHashMap<String,String>();

                String attributeString = request.getParameter("attributes");
                
                // Without an attributes parameter the array stays null and is passed as null to
                // retrieve and search.
                if (attributeString != null) {
                    // The split does not trim, so "a, b" yields "a" and " b".
                    attributes = attributeString.split(",");
                }
                
                for (String parameterName : request.getParameterMap().keySet()) {
                    //Get the parameter and/or the metadata using a regular 
                    //expression.
                    //Parameters come in the format parameter["name_of_field"]
                    //Metadata comes in the format metadata["name_of_metadata"]
                    Pattern pattern = 
                        Pattern.compile("(parameter|metadata)\\[\\\"(.+?)\\\"\\]");
                    
                    Matcher matcher = pattern.matcher(parameterName);
                    // One key can hold several matches, and each of them receives the same request
                    // value.
                    while(matcher.find()) 
                    {
                        if ("parameter".equals(matcher.group(1))) {
                            parameters.put(matcher.group(2), request.getParameter(parameterName));
                        } else if ("metadata".equals(matcher.group(1))) {
                            metadata.put(matcher.group(2), request.getParameter(parameterName));
                        }
                    }
                }
                
                // Every failure in this block, including an unsupported action or an unauthorized
                // connector, is answered as JSON with responseCode 500 in the body. The HTTP
                // status itself is not changed here.
                try {
                    Map<String,Object> output = new LinkedHashMap<String,Object>();
                    // A null or unknown action reaches the final else and throws into the catch
                    // below.
                    if ("count".equals(action)) {
                        Count count = connector.count(model, qualification, parameters, metadata);
                        // The response code is stored as a Long, and the same three keys are
                        // produced by count, retrieve and search.
                        output.put("responseCode", 200L);
                        output.put("responseMessage", "OK");
                        output.put("data", count.toJsonObject());
                    }
                    else if ("retrieve".equals(action)) {
                        Record record = connector.retrieve(model, qualification, parameters, metadata, attributes);
                        output.put("responseCode", 200L);
                        output.put("responseMessage", "OK");
                        output.put("data", record.toJsonObject());
                    }
                    else if ("search".equals(action)) {
                        RecordList list = connector.search(model, qualification, parameters, metadata, attributes);
                        output.put("responseCode", 200L);
                        output.put("responseMessage", "OK");
                        output.put("data", list.toJsonObject());
                    }
                    else {
                        throw new IllegalArgumentException(
                            "The '"+action+"' "
                            +"action is not supported.  Please use count, "
                            +"retrieve, or search."
                        );
                    }
                    writeJsonResponse(response, JSONObject.toJSONString(output));
                } catch (Exception e) {
                    String message = e.getMessage();
                    // Some exceptions have no message, so toString supplies at least the class
                    // name.
                    if (message == null) { message = e.toString(); }
                    
                    logger.error("There was a problem executing the custom Bridge Data Request.", e);
                    Map<String,Object> output = new LinkedHashMap<String,Object>();
                    output.put("responseCode", 500L);
                    output.put("responseMessage", message);
                    // The message and exception class are also sent as headers, next to the JSON
                    // body.
                    response.addHeader("X-Error-Message", message);
                    response.addHeader("X-Error-Type", e.getClass().getName());
                    writeJsonResponse(response, JSONObject.toJSONString(output));
                }
                customCall.stop();
                
                
            } else {
                String bridgedResourceId = request.getParameter("bridgedResourceId");
                
                BridgedResource bridgedResource =
                    adapter.getBridgedResourceByInstanceId(
                        bridgedResourceId
                    );
                
                // A missing resource or a mismatched source goes to the outer catch as a 500 text
                // reply. Source is non-null here because null took the custom branch.
                if (bridgedResource == null) {
                    throw new IllegalArgumentException(
                        "The requested bridged resource event does not exist."
                    );
                } else if (!source.equals(bridgedResource.getSource())) {
                    throw new IllegalArgumentException(
                        "The requested bridged resource event source ("+source+")"
                        +" does not match "
                        +"the actual bridged event source ("+bridgedResource.getSource()+")."
                    );
                }
                
                if (logger.isDebugEnabled()) {
                    // This value is computed only for the log line: "Single" logs retrieve and any
                    // other type logs search.
                    String action =
                        "Single".equals(bridgedResource.getQualificationType()) ?
                        "retrieve" : "search";
                    logger.debug(
                        "Processing "+source+" bridge data to "
                        +action.toLowerCase()+" \""+bridgedResource.getModelName()+"\" records"
                        +" using the \""+bridgedResource.getQualificationName()+"\" qualification."
                    );
                }
                
                call.setAttribute("Template Id", bridgedResource.getFormId());
                call.setAttribute("Bridged Resource Id", bridgedResource.getInstanceId());
                call.setAttribute("Source", source);
                
                Map<String,String> parameters = new LinkedHashMap<String,String>();
                // Group 2 is the request parameter name. For example, the template
                // id=<FLD>x;Status;y</FLD> with the request value Status=Open becomes id=Open.
                Pattern pattern = Pattern.compile("<FLD>(.+?);([^;]+?);([^;]+?)</FLD>");
    
                for (BridgedResourceParameter bridgedResourceParameter : bridgedResource.getParameters()) {
                    StringBuffer buffer = new StringBuffer();
                    Matcher matcher = pattern.matcher(bridgedResourceParameter.getParameterValue());
                    
                    while(matcher.find()) 
                    {
                        String value = request.getParameter(matcher.group(2));
                        // A request parameter that is not present is substituted as an empty
                        // string rather than left as a marker.
                        if (value == null) {
                            value = "";
                        }
                        
                        // Quoting keeps any $ or \ in the user value from being read as a group
                        // reference.
                        matcher.appendReplacement(buffer, Matcher.quoteReplacement(value));
                    }
                    // Copies the text after the last marker, so a value with no markers passes
                    // through unchanged.
                    matcher.appendTail(buffer);
                    // Parameters with the same name overwrite earlier ones, and the last one wins.
                    parameters.put(bridgedResourceParameter.getParameterName(),buffer.toString());
                }
                
                if ("Populate Menu".equals(source)) {
                    Call populateMenuCall = Profiler.start("Populate Menu Request");
                    // The ordered set keeps the label first and the value second, and it collapses
                    // them into one attribute when both names are the same.
                    Set<String> attributeSet = new LinkedHashSet<String>();
                    attributeSet.add(bridgedResource.getLabelAttribute());
                    attributeSet.add(bridgedResource.getValueAttribute());
                    String[] attributes = attributeSet.toArray(new String[attributeSet.size()]);
                    
                    // Unlike the custom branch, this call passes no metadata map.
                    RecordList records = connector.search(
                        bridgedResource.getModelName(),
                        bridgedResource.getQualificationName(),
                        parameters,
                        attributes
                    );
                    
                    content = buildPopulateMenuResponse(records, attributes);
                    populateMenuCall.stop();
                    
                } else if ("Set Fields - External".equals(source)) {
                    Call setFieldsCall = Profiler.start("Set Fields Request");
                    // Only the attributes that the set-fields field map refers to are requested
                    // from the bridge.
                    String[] attributes = getSetFieldsExternalAttributes(
                        defaultContext,
                        formId,
                        bridgedResource.getSourceId()
                    );
                    
                    // "Single" retrieves one record and "Multiple" searches. Any other type throws
                    // to the outer catch.
                    if ("Single".equals(bridgedResource.getQualificationType())) {
                        
                        Record record = connector.retrieve(
                            bridgedResource.getModelName(),
                            bridgedResource.getQualificationName(),
                            parameters,
                            attributes
                        );
                        
                        content = buildSetFieldsExternalResponse(record, attributes);
                        
                    } else if ("Multiple".equals(bridgedResource.getQualificationType())) {
                        
                        RecordList list = connector.search(
                            bridgedResource.getModelName(),
                            bridgedResource.getQualificationName(),
                            parameters,
                            attributes
                        );
                        
                        content = buildSetFieldsExternalResponse(list, attributes);
                        
                    } else {
                        throw new UnsupportedOperationException(
                            "The qualification type specified by the bridged resource "
                            +"("+bridgedResource.getQualificationType()+") is not supported.  "
                            +"Supported types include Single and Multiple."
                        );
                    }
                    setFieldsCall.stop();
                }
                
                writeXmlResponse(response, content);
            }
        }
        catch (BridgeConnectorUnauthorizedException e) {
            writeUnauthorizedResponse(request, response);
        }
        catch (Exception e) {
            logger.error("There was a problem executing a bridged data request.", e);
            writeErrorResponse(request, response, e);
        }
        finally {
            call.stop();
        }
    }
    
    //////////////////////STRING BUILDING METHODS START\\\\\\\\\\\\\\\\\\\\\\\\\\
    
    private String buildPopulateMenuResponse(RecordList records, String[] attributes) {
        StringBuilder builder = new StringBuilder();
        
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        builder.append("<result>\n");
        builder.append("<requestName>attachMenu</requestName>\n");
        builder.append("<errorMessage></errorMessage>\n");
        for (Record record : records) {
            builder.append("<record>\n");
            for (String attribute : attributes) {
                builder.append("<field id=\"")
                    .append(SurveyUtilities.encodeXMLContent(attribute))
                    .append("\">");
                builder.append(SurveyUtilities.encodeXMLContent(
                    record.get(attribute)
                ));
                builder.append("</field>\n");
            }
            builder.append("</record>\n");
        }
        builder.append("</result>\n");
        
        return builder.toString();
    }
    
    /**
     * For a record that does not exist, the reply carries "No results found" and no record
     * element. Otherwise the reply carries one record with an encoded field for each attribute.
     */
    private String buildSetFieldsExternalResponse(Record record,
            String[] attributes)
    {
        StringBuilder builder = new StringBuilder();
        String errorMessage = "";
        
        if (!record.exists()) {
            errorMessage = "No results found";
        }
        
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        builder.append("<result>\n");
        builder.append("<requestName>setFieldValues</requestName>\n");
        builder.append("<errorMessage>")
            .append(errorMessage)
            .append("</errorMessage>\n");
        if (record.exists()) {
            builder.append("<record>\n");
            for (String attribute : attributes) {
                builder.append("<field id=\"")
                    .append(SurveyUtilities.encodeXMLContent(attribute))
                    .append("\">");
                builder.append(SurveyUtilities.encodeXMLContent(
                    record.get(attribute)
                ));
                builder.append("</field>\n");
            }
            builder.append("</record>\n");
        }
        builder.append("</result>\n");
        
        return builder.toString();
    }
    
    /**
     * An empty list gives "No results found" and no record elements. Otherwise each record is
     * written with one field per attribute, in the order of the attributes array.
     */
    private String buildSetFieldsExternalResponse(RecordList list,
            String[] attributes)
    {
        StringBuilder builder = new StringBuilder();
        String errorMessage = "";
        
        if (list.isEmpty()) {
            errorMessage = "No results found";
        }
        
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        builder.append("<result>\n");
        builder.append("<requestName>setFieldValues</requestName>\n");
        builder.append("<errorMessage>")
            .append(errorMessage)
            .append("</errorMessage>\n");
        for (Record record : list) {
            builder.append("<record>\n");
            for (String attribute : attributes) {
                builder.append("<field id=\"")
                    .append(SurveyUtilities.encodeXMLContent(attribute))
                    .append("\">");
                builder.append(SurveyUtilities.encodeXMLContent(
                    record.get(attribute)
                ));
                builder.append("</field>\n");
            }
            builder.append("</record>\n");
        }
        builder.append("</result>\n");
        
        return builder.toString();
    }
    
    //////////////////////STRING BUILDING METHODS END\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
    
    private String[] getSetFieldsExternalAttributes(HelperContext context,
        String templateId, String eventId) throws Exception
    {
        Set<String> attributes = new LinkedHashSet<String>();
        Map<String,String> fieldMap = BridgedDataSource.getSetFieldsExternalFieldMap(
            context, templateId, eventId
        );
        
        Pattern pattern = Pattern.compile("<%=\\s*attribute\\[\\\"(.+?)\\\"\\]\\s*%>");
        for (String value : fieldMap.values()) {
            Matcher matcher = pattern.matcher(value);
            while (matcher.find()) {
                attributes.add(matcher.group(1));
            }
        }
        
        return attributes.toArray(new String[attributes.size()]);
    }
    
    /**
     * Content type and encoding have to come before getWriter, because the writer's charset is
     * fixed when it is obtained.
     */
    private void writeJsonResponse(HttpServletResponse response,
            String responseBody) throws IOException {
        // must be set first
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
            
        PrintWriter out = response.getWriter();
        out.append(responseBody);
    }
    
    /**
     * Sends a 500 with the exception class and message as plain text. The X-Error-Message header
     * adds a fixed prefix to the message, which can read "null".
     */
    private void writeErrorResponse(HttpServletRequest request,
            HttpServletResponse response, Exception e) throws IOException {
        //Set the response status.
        response.setStatus(500);
        
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
            
        PrintWriter out = response.getWriter();
        response.setHeader("X-Error-Message", 
            "There was a problem executing a bridged data request.  "
            +e.getMessage()
        );
        out.append("(" + e.getClass().getName() + ") " + e.getMessage());
    }
    
    /**
     * Makes sure the session holds a UserContext, creating an empty one if none exists, and then
     * sends a 401 with the body "Unauthorized".
     */
    private void writeUnauthorizedResponse(HttpServletRequest request, 
                                            HttpServletResponse response) 
        throws IOException 
    {
        //Set the user context in the session
        HttpSession httpSession = Session.validateSession(request, response);
        
        UserContext userContext = (UserContext)httpSession.getAttribute("UserContext");
        if (userContext == null) {
            userContext = new UserContext();
        }
        
        httpSession.setAttribute("UserContext", userContext);
        
        //Set the response status.
        response.setStatus(401);
        
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
            
        PrintWriter out = response.getWriter();
        out.append("Unauthorized");
    }
    
    /**
     * Sends the XML body as text/xml in UTF-8, setting these before getWriter for the same reason
     * as the JSON writer.
     */
    private void writeXmlResponse(HttpServletResponse response,
            String responseBody) throws IOException {
        // must be set first
        response.setContentType("text/xml");
        response.setCharacterEncoding("UTF-8");
            
        PrintWriter out = response.getWriter();
        out.append(responseBody);
    }
}
