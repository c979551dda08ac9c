/*
 * Sends one call to a bridge endpoint over HTTP and turns the JSON reply into a Response. send
 * joins the bridge URL with the method name, posts the parameters as a UTF-8 form marked as a GET
 * override, reads the body as a string, and hands it to Response for parsing. Connection or HTTP
 * failures become BridgeConnectorException, and a parsed reply whose code is not 200 becomes
 * BridgeException.
 */
package com.norlelio.bridges;

import com.norlelio.ksr.models.Bridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

public class Request {
    private static final Logger logger = Logger.getLogger(Response.class);

    /**
     * The client belongs to this Request, and send shuts down its connection manager at the end,
     * so each Request serves a single send.
     */
    private final HttpClient client = new DefaultHttpClient();

    private final Bridge bridge;
    private final String method;
    private final Map<String,String> parameters;

    
    public Request(String method, Bridge bridge, Map<String,String> parameters) {
        this.method = method;
        this.bridge = bridge;
        this.parameters = parameters;
    }
    
    public Map<String, String> getParameters() {
        return parameters;
    }

    public Response send() throws BridgeConnectorException, BridgeException {
        String requestUrl = (bridge.getUrl().endsWith("/") ?
            bridge.getUrl() + this.method :
            bridge.getUrl() + "/" + this.method);
        logger.trace("Bridge Request: " + this.method);
        logger.trace("  Bridge Name: " + bridge.getName());
        logger.trace("  Bridge Path: " + bridge.getUrl());
        
        String responseBody;
        try {
            HttpPost post = new HttpPost(requestUrl);
            BasicResponseHandler handler = new BasicResponseHandler();
            List<BasicNameValuePair> requestParameters = new ArrayList<BasicNameValuePair>();

            // Make sure to make post requests regardless
            post.setHeader("Accept","application/json");
            // The header and the _method form field tell the endpoint to treat this POST as a GET.
            post.setHeader("X-HTTP-Method-Override","GET");
            requestParameters.add(new BasicNameValuePair("_method","GET"));
            for (String name : parameters.keySet()) {
                logger.trace("    " + name + "=" + parameters.get(name));
                requestParameters.add(new BasicNameValuePair(name, parameters.get(name)));
            }
            post.setEntity(new UrlEncodedFormEntity(requestParameters,"UTF-8"));
            // BasicResponseHandler returns the body for 2xx statuses and throws for other
            // statuses, and the catch below wraps that like any connection error.
            responseBody = client.execute(post, (ResponseHandler<String>) handler);
        } catch (Exception e) {
            throw new BridgeConnectorException("There was a problem connecting to the '"+this.bridge.getName()+"' Bridge endpoint.", e);
        } finally {
            // Need to remove the idle connection once the request is executed regardless of the outcome
            client.getConnectionManager().shutdown();
        }

        logger.trace("Bridge Response:");
        logger.trace("  " + responseBody);

        // Parsing errors from Response arise outside the try, so they propagate as
        // BridgeConnectorException without being wrapped again.
        Response response = new Response(responseBody);
        if (!response.isSuccessful()) {
            throw new BridgeException(response.getResponseCode(), response.getResponseMessage());
        }
        else {
            return response;
        }
        
    }

}
