/*
 * Handles GET requests that list the Task 4+ trees for one service item, whose instance id comes
 * from the "srv" parameter. It loads the template and its catalog through the system adapter and
 * checks the template's task engine. It counts pending synchronization calls for that template,
 * then resolves the source name and task server name, taking each from the template first and the
 * catalog second. It queries the server's tree list through TaskRestApi.get and forwards to a list
 * JSP. Any failure forwards to an error JSP instead; only ExpectedException messages are passed on
 * as errorMessage.
 */
package com.norlelio.request.task;

import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.config.TaskIntegrationManager;
import com.norlelio.ksr.models.Catalog;
import com.norlelio.ksr.models.Template;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.simple.JSONValue;

public class TaskTreeServlet extends HttpServlet {

    private static class TaskApiPath {

        /**
         * Relative path that TaskRestApi joins to the server's base URL, with source and
         * sourceGroup appended as query parameters.
         */
        public static final String LIST_TREES = "/app/api/v1/trees";
    }
    /**
     * Defines the logger.
     */
    private static final Logger logger = Logger.getLogger(TaskTreeServlet.class);

    /**
     * Renders the tree list page for a service item.
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Every failure in this block ends in the error page, so each check below throws rather
        // than returning early.
        try {
            // Retrieve the service item id.
            String templateId = request.getParameter("srv");
            // Only a missing parameter is rejected here; "srv=" gives "" and goes on to the
            // template lookup.
            if (templateId == null) {
                throw new ExpectedException("The service item id must be provided");
            }

            // Retreive the corresponding Template.
            Adapter systemAdapter = AdapterFactoryManager.getAdapterFactory().getSystemAdapter();
            Template template = systemAdapter.getTemplateByInstanceId(templateId);

            // Validate the service item and ensure it uses the Task 4+ engine.
            if (template == null) {
                throw new ExpectedException("The specified service item does not exist: " + templateId);
            }
            // The catalog serves only as the fallback source for the two attribute lookups below.
            Catalog catalog = systemAdapter.getCatalogByInstanceId(template.getCatalogId());
            // Exact, case-sensitive comparison, so a null engine or any other spelling is
            // rejected.
            if (!"Kinetic Task 4+".equals(template.getTaskEngine())) {
                throw new ExpectedException("The specified service item does not use the Kinetic Task 4+ task engine.");
            }

            TaskIntegrator taskIntegrator = TaskIntegrationManager.getTaskIntegrator();
            TaskIntegrationAdapter taskIntegratorAdapter = taskIntegrator.getAdapter();

            // Pending calls are those for this template id in status Failed, New or Retry;
            // failures are tallied separately because they choose a different page message.
            int failedApiCallCount = 0;
            // Double quotes inside a qualification string literal are escaped by doubling them
            List<TaskApiCall> pendingTaskApiCalls = taskIntegratorAdapter.retrieveTaskApiCalls(
                    "'700000001' = \"Rename Trees\" AND " +
                    "'700000002' = \"" + templateId.replace("\"", "\"\"") + "\"" +
                    " AND (" +
                    "'" + "7" + "' = \"" + "Failed" + "\"" +
                    " OR '" + "7" + "' = \"" + "New" + "\"" +
                    " OR '" + "7" + "' = \"" + "Retry" + "\"" +
                    ")");
            // Only Failed calls are counted; New and Retry calls still count toward
            // pendingTaskApiCalls.size() at the message check.
            for (TaskApiCall taskApiCall : pendingTaskApiCalls) {
                if ("Failed".equals(taskApiCall.getStatus())) {
                    ++failedApiCallCount;
                }
            }

            // Load the configuration variables and validate them.
            String sourceName = template.getAttributeValue("Task Source Name");
            // The catalog is consulted only when the template value is null, so an empty string on
            // the template still wins.
            if (sourceName == null) {
                sourceName = catalog.getAttributeValue("Task Source Name");
            }
            if (sourceName == null) {
                throw new ExpectedException("The \"Task Source Name\" attribute must be defined on the service item or catalog.");
            }

            String taskServerName = template.getAttributeValue("Task Server Name");
            if (taskServerName == null) {
                taskServerName = catalog.getAttributeValue("Task Server Name");
            }
            if (taskServerName == null) {
                throw new ExpectedException("The \"Task Server Name\" attribute must be defined on the service item or catalog.");
            }

            // The server is found by name and supplies both the base URL and the token for the API
            // call.
            TaskServer taskServer = taskIntegratorAdapter.retrieveTaskServer(taskServerName);
            if (taskServer == null) {
                throw new ExpectedException("The specified task server has not been configured in Kinetic Request: " + taskServerName);
            }

            // For example, catalog "IT" and template "Laptop" give "IT > Laptop".
            String sourceGroup = template.getCatalogName() + " > " + template.getName();

            // LinkedHashMap keeps insertion order, so the query becomes
            // ?source=...&sourceGroup=IT+%3E+Laptop once URLEncoder has encoded the values.
            Map<String, String> apiRequestParameters = new LinkedHashMap<String, String>();

            // Added the trees parameters.
            apiRequestParameters.put("source", sourceName);
            apiRequestParameters.put("sourceGroup", sourceGroup);

            // Call and process the task api response.
            TaskRestApi api = new TaskRestApi(taskServer.getAuthenticationToken(), taskServer.getApplicationBaseUrl());
            String responseContent;
            // Each TaskRestApi exception type is wrapped as an ExpectedException so that a
            // readable message reaches the error page; for an ApiException that message is the
            // "message" value from the error JSON.
            try {
                // Content is returned only for a 200 status; a 400 arrives as ApiException and any
                // other status as UnexpectedResponseException.
                responseContent = api.get(TaskApiPath.LIST_TREES, apiRequestParameters);
            } catch (TaskRestApi.ConnectException e) {
                throw new ExpectedException("Failed to connect to the Kinetic Task server: " + taskServer.getApplicationBaseUrl(), e);
            } catch (TaskRestApi.ApiException e) {
                throw new ExpectedException(e.getMessage(), e);
            } catch (TaskRestApi.UnexpectedException e) {
                throw new ExpectedException("Unexpected exception from the Kinetic Task API.", e);
            } catch (TaskRestApi.UnexpectedResponseException e) {
                throw new ExpectedException("Unexpected response from the Kinetic Task API.", e);
            }

            // At most one message is set, and outstanding failures take precedence over
            // in-progress synchronization.
            if (failedApiCallCount > 0) {
                request.setAttribute("message", "There are Kinetic Task tree synchronization failures that require manual resolution from the Task 4+ Manager console.");
            } else if (pendingTaskApiCalls.size() > 0) {
                request.setAttribute("message", "There are trees being synchronized with Kinetic Task that may not appear in this list.");
            }

            // The raw JSON text is parsed here so the JSP receives a structured object rather than
            // a string.
            request.setAttribute("responseObject", JSONValue.parse(responseContent));
            request.setAttribute("sourceName", sourceName);
            request.setAttribute("sourceGroup", sourceGroup);
            request.setAttribute("taskServerBaseUrl", taskServer.getApplicationBaseUrl());
            renderJsp(request, response, "/WEB-INF/app/interface/task4/listTrees.jsp");
        } catch (ExpectedException e) {
            logger.warn("Unable to render trees list.", e);
            request.setAttribute("errorMessage", e.getMessage());
            renderJsp(request, response, "/WEB-INF/app/interface/task4/listTreesError.jsp");
        } catch (Exception e) {
            logger.warn("Unable to render trees list.", e);
            renderJsp(request, response, "/WEB-INF/app/interface/task4/listTreesError.jsp");
        }
    }

    /**
     * Forwards the request to the given JSP, with UTF-8 encoding and caching
     * disabled.
     *
     * @param request
     * @param response
     * @param jspPath
     * @throws IOException
     * @throws ServletException
     */
    private void renderJsp(HttpServletRequest request,HttpServletResponse response,String jspPath) throws IOException, ServletException {
        // Response headers are set before forwarding; Expires 0 together with the no-cache headers
        // keeps browsers and proxies from reusing the generated list.
        try {
            //needed for international support
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/html");
            response.setDateHeader("Expires", 0);
            response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
            response.setHeader("Pragma", "no-cache");

            //give all the data to the jsp with the request attributes
            RequestDispatcher dispatcher = request.getRequestDispatcher(jspPath);
            dispatcher.forward(request, response);
        } catch (IOException e) {
            logger.error("There was a problem processing the HTTP request.", e);
            throw e;
        } catch (ServletException e) {
            logger.error("There was a problem processing the HTTP request.", e);
            throw e;
        } catch (RuntimeException e) {
            logger.error("There was a problem processing the HTTP request.", e);
            throw e;
        }
    }

    /**
     * Marks failures whose message is fit to show the user, so doGet can tell them apart from all
     * other exceptions.
     */
    private static class ExpectedException extends Exception {

        public ExpectedException(String message) {
            super(message);
        }

        public ExpectedException(String message, Exception e) {
            super(message, e);
        }
    }
}
