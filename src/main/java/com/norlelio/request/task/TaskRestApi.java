package com.norlelio.request.task;

import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONValue;

/**
 * Class simplifying calling the Task REST API, as well as handling generic REST
 * exceptions (Connection exceptions, API level Exceptions with formatted error
 * JSON, etc).
 */
public class TaskRestApi {

    /** Defines the logger. */
    public static final Logger logger = Logger.getLogger(TaskRestApi.class);
    
    /** 
     * The authentication token to use for API calls. 
     */
    private String taskApiAuthenticationToken;

    /**
     * The base URL for Task.
     */
    private String taskApiUrl;

    /**
     * Constructs a new TaskRestApi instance.
     * @param taskApiAuthenticationToken The authentication token to use for API calls.
     * @param taskApiUrl The base URL for the Task server.
     */
    public TaskRestApi(String taskApiAuthenticationToken, String taskApiUrl) {
        this.taskApiAuthenticationToken = taskApiAuthenticationToken;
        this.taskApiUrl = taskApiUrl.endsWith("/") ? taskApiUrl.substring(0, taskApiUrl.length()-1) : taskApiUrl;
    }
    
    public String getTaskApiUrl() {
        return taskApiUrl;
    }

    public void setTaskApiUrl(String taskApiUrl) {
        // Same normalisation as the constructor, so every path join sees a base without one
        // trailing slash.
        this.taskApiUrl = taskApiUrl.endsWith("/") ? taskApiUrl.substring(0, taskApiUrl.length()-1) : taskApiUrl;
    }
    
    /**
     * Executes a post request.
     * @param apiPath The api path from the base task api url (e.g. "/api/v1/...").
     * @param bodyContent The body content.
     * @throws ApiException If an exception exists in the response.
     * @throws ConnectException If the function fails to connect to the Task Api.
     * @throws UnexpectedException If there is an unexpected exception.
     * @throws UnexpectedResponseException If the response was not expected.
     * @return The response content.
     */
    public String post(String apiPath, String bodyContent) 
        throws ApiException, ConnectException, UnexpectedException, UnexpectedResponseException {
        // Delegates with no extra headers; the three-argument form skips the header loop when
        // headers is null.
        return post(apiPath, bodyContent, null);
    }
    
    /**
     * Executes a post request.
     * @param apiPath The api path from the base task api url (e.g. "/api/v1/...").
     * @param bodyContent The body content.
     * @param headers Additional headers to be added to the request.
     * @throws ApiException If an exception exists in the response.
     * @throws ConnectException If the function fails to connect to the Task Api.
     * @throws UnexpectedException If there is an unexpected exception.
     * @throws UnexpectedResponseException If the response was not expected.
     * @return The response content.
     */
    public String post(String apiPath, String bodyContent, Map<String,String> headers) 
        throws ApiException, ConnectException, UnexpectedException, UnexpectedResponseException {
        String result = null;
        // A new client is built for each call and its connection manager is shut down in the
        // finally block, so no connection outlives one request.
        HttpClient client = new DefaultHttpClient();
        
        try {
            // A leading slash is added when apiPath lacks one, so "api/v1/x" and "/api/v1/x"
            // resolve to the same URL.
            String url = this.taskApiUrl + (apiPath.startsWith("/") ? apiPath : "/" + apiPath);
            HttpPost request = new HttpPost(url);
            
            // Adding the Accept and Content headers
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-Type", "application/json");
            
            //add the authentication token
            if (this.taskApiAuthenticationToken != null) {
                // The token header is set only when a token exists; get, by contrast, always sets
                // it.
                request.setHeader("X-Authentication-Token",this.taskApiAuthenticationToken);
            }
            
            //add any provided headers
            if (headers != null) {
                // Caller headers are applied after the defaults with setHeader, so they replace
                // Accept, Content-Type or the token header with the same name.
                for (Map.Entry<String,String> entry : headers.entrySet()) {
                    request.setHeader(entry.getKey(),entry.getValue());
                }
            }
            
            //add the body content if provided
            if (bodyContent != null) {
                // With no body the POST is sent without an entity. The body text is encoded as
                // UTF-8.
                request.setEntity(new StringEntity(bodyContent, "UTF-8"));
            }

            if (logger.isTraceEnabled()) {
                logRequest(request, bodyContent);
            }
            
            // The response is read in full before the status is checked, so error bodies are
            // available for ApiException and for trace logging.
            HttpResponse response = client.execute(request);
            
            String responseContent = EntityUtils.toString(response.getEntity());
            
            if (logger.isTraceEnabled()) {
                logResponse(response, responseContent);
            }
            
            // Check for proper status and process the request data in
            // the response if necessary
            if (response.getStatusLine().getStatusCode() == 200) {
                result = responseContent;
            }
            //If there is a 400 response attempt to parse the error message.
            else if (response.getStatusLine().getStatusCode() == 400) {
                // ApiException's constructor parses the body itself and may throw
                // UnexpectedResponseException instead when the body is not a JSON object.
                throw new ApiException(responseContent);
            }
            else {
                throw new UnexpectedResponseException(response);
            }
            
        } 
        catch (ApiException e) {
            // These rethrows come before the broad Exception catch so the specific API exceptions
            // are not wrapped as UnexpectedException.
            throw e;
        }
        catch (UnexpectedResponseException e) {
            throw e;
        }
        catch (java.net.ConnectException e) {
            // Only a refused or unreachable host maps to ConnectException; timeouts and other I/O
            // errors become UnexpectedException.
            throw new ConnectException(e);
        }
        // Catch any other exceptions that are thrown and throw an UnexpectedException.
        catch (Exception e) {
            throw new UnexpectedException(e);
        } 
        finally {
            // Clean up connection
            client.getConnectionManager().shutdown();
        }
        
        // Reached only on status 200, so the result is the response body and never the initial
        // null.
        return result;
    }
    
    /**
     * Executes a get request.
     * @param apiPath The api path from the base task api url (e.g. "/api/v1/...").
     * @throws ApiException If an exception exists in the response.
     * @throws ConnectException If the function fails to connect to the Task Api.
     * @throws UnexpectedException If there is an unexpected exception.
     * @throws UnexpectedResponseException If the response was not expected.
     * @return The response content.
     */
    public String get(String apiPath) 
        throws ApiException, ConnectException, UnexpectedException, UnexpectedResponseException {
        // No parameters and no headers, so the URL is the base plus apiPath unchanged.
        return get(apiPath,null,null);
    }
    
    /**
     * Executes a get request.
     * @param apiPath The api path from the base task api url (e.g. "/api/v1/...").
     * @param parameters The parameters to add to the query string.
     * @throws ApiException If an exception exists in the response.
     * @throws ConnectException If the function fails to connect to the Task Api.
     * @throws UnexpectedException If there is an unexpected exception.
     * @throws UnexpectedResponseException If the response was not expected.
     * @return The response content.
     */
    public String get(String apiPath, Map<String,String> parameters) 
        throws ApiException, ConnectException, UnexpectedException, UnexpectedResponseException {
        return get(apiPath,parameters,null);
    }
    
    /**
     * Executes a get request.
     * @param apiPath The api path from the base task api url (e.g. "/api/v1/...").
     * @param parameters The parameters to add to the query string.
     * @param headers Additional headers to be added to the request.
     * @throws ApiException If an exception exists in the response.
     * @throws ConnectException If the function fails to connect to the Task Api.
     * @throws UnexpectedException If there is an unexpected exception.
     * @throws UnexpectedResponseException If the response was not expected.
     * @return The response content.
     */
    public String get(String apiPath, Map<String,String> parameters, Map<String,String> headers) 
        throws ApiException, ConnectException, UnexpectedException, UnexpectedResponseException {
        String result = null;
        // One client per call, shut down in finally, as in post.
        HttpClient client = new DefaultHttpClient();
        
        try {
            //add parameters to url
            String path = apiPath;
            if (parameters != null) {
                for (Map.Entry<String,String> parameter : parameters.entrySet()) {
                    // Uses "?" for the first parameter unless apiPath already has a query string,
                    // then "&". For example "/trees" with source=A and sourceGroup=B gives
                    // "/trees?source=A&sourceGroup=B".
                    path += (!path.contains("?")) ? "?" : "&";
                    // Only values are URL-encoded; keys are appended as given. A null value makes
                    // URLEncoder throw, which surfaces as UnexpectedException.
                    path += parameter.getKey() + "=" + URLEncoder.encode(parameter.getValue(),"UTF-8");
                }
            }
            String url = this.taskApiUrl + (path.startsWith("/") ? path : "/" + path);
            
            HttpGet request = new HttpGet(url);
            
            // Adding the Accept and authentication headers
            request.setHeader("Accept", "application/json");
            // Set even when the token is null, unlike post.
            request.setHeader("X-Authentication-Token",this.taskApiAuthenticationToken);

            //add any provided headers
            if (headers != null) {
                for (Map.Entry<String,String> entry : headers.entrySet()) {
                    request.setHeader(entry.getKey(),entry.getValue());
                }
            }
            
            if (logger.isTraceEnabled()) {
                // The query parameters are already in the request line, so no separate content is
                // passed.
                logRequest(request, null);
            }
            
            HttpResponse response = client.execute(request);
            
            String responseContent = EntityUtils.toString(response.getEntity());
            
            if (logger.isTraceEnabled()) {
                logResponse(response, responseContent);
            }
            
            // Check for proper status and process the request data in
            // the response if necessary
            if (response.getStatusLine().getStatusCode() == 200) {
                result = responseContent;
            }
            //If there is a 400 response attempt to parse the error message.
            else if (response.getStatusLine().getStatusCode() == 400) {
                throw new ApiException(responseContent);
            }
            else {
                throw new UnexpectedResponseException(response);
            }
            
        } 
        catch (ApiException e) {
            throw e;
        }
        catch (UnexpectedResponseException e) {
            throw e;
        }
        catch (java.net.ConnectException e) {
            throw new ConnectException(e);
        }
        // Catch any other exceptions that are thrown and throw an UnexpectedException.
        catch (Exception e) {
            throw new UnexpectedException(e);
        } 
        finally {
            // Clean up connection
            client.getConnectionManager().shutdown();
        }
        
        return result;
    }
    
    /**
     * Displays the request in the log.
     * @param request The request instance to be displayed in the logs.
     * @param content The request body (a String) or parameters (a Map), if any.
     */
    private void logRequest(HttpRequestBase request,Object content) {
        // Called only when trace is enabled, so building the text costs nothing otherwise.
        StringBuilder buffer = new StringBuilder();
        buffer.append("Sending Task API ").append(request.getMethod()).append(" Request:\n");
        buffer.append("    Request\n");
        buffer.append("        ").append(request.getRequestLine().toString()).append("\n");
        for (Header header : request.getAllHeaders()) {
            // Mask the authentication token so it is not written to the log
            if ("X-Authentication-Token".equalsIgnoreCase(header.getName())) {
                buffer.append("        ").append(header.getName()).append(": ********\n");
            } else {
                buffer.append("        ").append(header.toString()).append("\n");
            }
        }
        if (content instanceof String) {
            buffer.append("    Body\n");
            // The body is logged unmasked, so any secrets in it reach the trace log.
            buffer.append("        ").append(content.toString());
        }
        else if (content instanceof Map) {
            Map<String,String> parameterMap = (Map)content;
            buffer.append("    Parameters\n");
            for (Map.Entry<String,String> parameter : parameterMap.entrySet()) {
                buffer.append("        ")
                    .append(parameter.getKey()).append("=")
                    .append((parameter.getValue() == null) ? "" : parameter.getValue())
                    .append("\n");
            }
        }
        // trim removes the trailing newline left by the last header or parameter line.
        logger.trace(buffer.toString().trim());
    }
    
    /**
     * Displays the response in the log.
     * @param response The response instance to be displayed in the logs.
     * @param responseContent The response content.
     */
    private void logResponse(HttpResponse response,String responseContent) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Received Task API Response:\n");
        buffer.append("    Response\n");
        buffer.append("        ").append(response.getStatusLine().toString()).append("\n");
        for (Header header : response.getAllHeaders()) {
            buffer.append("        ").append(header.toString()).append("\n");
        }
        buffer.append("    Content\n");
        // Each newline in the content is indented to line up with the other log lines. A null
        // entity makes responseContent null and this line throw.
        buffer.append("        ").append(responseContent.replaceAll("\\n", "\n        "));
        logger.trace(buffer.toString());
    }
    
    /**
     * The api exception object.
     */
    public static class ApiException extends Exception {
        private String responseContent;
        
        /**
         * Declares UnexpectedResponseException because the message is extracted from JSON during
         * construction.
         */
        public ApiException(String responseContent) throws UnexpectedResponseException {
            super(extractErrorMessage(responseContent));
            this.responseContent = responseContent;
        }
        
        public String getResponseContent() {
            return this.responseContent;
        }
            
        private static String extractErrorMessage(String responseContent) throws UnexpectedResponseException {
            try {
                // A body that is not a JSON object makes the cast or the lookup fail, and that is
                // reported as UnexpectedResponseException. A missing "message" gives a null
                // message without failing.
                Map<String, Object> responseJsonContent = (Map) JSONValue.parse(responseContent);
                String result = (String) responseJsonContent.get("message");
                return result;
            }
            catch (Exception e) {
                throw new UnexpectedResponseException("Unable to parse response message.", e);
            }
        }
    }
    
    public static class ConnectException extends Exception {
        public ConnectException(Exception e) {
            super("Failed to connect to the Kinetic Task API.",e);
        }    
    }
    
    public static class UnexpectedResponseException extends Exception {
        public UnexpectedResponseException(String message) {
            super(message);
        }
        public UnexpectedResponseException(String message, Throwable cause) {
            super(message, cause);
        }
        public UnexpectedResponseException(HttpResponse response) {
            // The status line, such as "HTTP/1.1 500 Internal Server Error", is put in the
            // message; the body is not kept.
            super("Received an unexpected response from the Kinetic Task API: "+response.getStatusLine());
        }
    }
    
    public static class UnexpectedException extends Exception {
        public UnexpectedException(Exception e) {
            super("An unexpected exception was encountered calling the Kinetic Task API.", e);
        }
    }
}
