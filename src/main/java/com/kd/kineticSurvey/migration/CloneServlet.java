/*
 * Handles a form post that copies a survey template. It loads the source template and refuses a
 * name already used in the destination catalog. It then writes a lean export to the work
 * directory, runs a Ruby cloner script in an embedded JRuby container to rewrite that export into
 * a "cl" subfolder, and imports the result. The container and script path are set up once in init
 * and reused by every post. When the source template's application and task engine strings match
 * the literals tested in doPost and the template has task trees, a JSON request is also sent to
 * the task server's clone-trees endpoint. Outcome messages go into the HTTP session, and the
 * client is redirected back to the clone page.
 */
package com.kd.kineticSurvey.migration;

import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.kql.Clause;
import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.config.TaskIntegrationManager;
import com.norlelio.ksr.models.Catalog;
import com.norlelio.ksr.models.Template;
import com.norlelio.ksr.web.Session;
import com.norlelio.request.task.TaskApiCall;
import com.norlelio.request.task.TaskIntegrationAdapter;
import com.norlelio.request.task.TaskIntegrator;
import com.norlelio.request.task.TaskServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jruby.embed.LocalContextScope;
import org.jruby.embed.ScriptingContainer;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class CloneServlet extends HttpServlet {
    
    private static final Logger logger = Logger.getLogger(CloneServlet.class);

    // The working directory where the xml files will be written.
    private String workPath;
    
    /**
     * Built in init with THREADSAFE scope, which gives one Ruby runtime whose variables are shared
     * by all threads, so concurrent posts run their clones in the same container.
     */
    private ScriptingContainer container;
    /**
     * Absolute path of the Ruby file, joined in init from the jar directory and the script name.
     * It stays empty if init fails before that assignment.
     */
    private String script = "";
    
    /**
     * Holds the relative endpoint path that cloneTask4Trees passes as the request path of its task
     * API call.
     */
    private static class TaskApiPath {
        public static final String CLONE_TREES = "/app/api/v1/clone-trees";
    }

    /**
     * Fixed at construction. Every lean export creates its folder under this directory.
     */
    public CloneServlet() {
        this.workPath = SurveyUtilities.getWorkDirectory();
    }
    
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        try {
            // Locates the script next to the jar directory that JarHelper reports and requires it
            // once, so a missing or broken script is logged at startup. Any Throwable is caught
            // and logged, and destroy is called instead of failing servlet startup.
            String scriptlet = "kinetic-cloner.rb";
            String jarPath = JarHelper.getJarPath(scriptlet);
            script = jarPath + "/" + scriptlet;

            container = new ScriptingContainer(LocalContextScope.THREADSAFE);
            // Ruby's require loads a given path only once per runtime. After this succeeds, the
            // same require in cloneTemplate returns without reloading the file.
            container.runScriptlet("require '" + script + "'");

            logger.info("Initialized the template cloner.");
        } catch(Throwable e) {
            logger.error("Exception occurred while initializing the template cloner.", e);
            destroy();
         }
    }
    
    /**
     * Called by the servlet container on unload, and also from the catch block in init.
     */
    @Override
    public void destroy() {
        // Tear down the scripting container that hosts the Ruby runtime.
        container.terminate();
    }
    
    /**
     * Cloning works only by POST. A GET is logged at debug level and forwarded server-side to the
     * message page, so the URL the client sees does not change.
     */
    @Override
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException,
            IOException {
        if(logger.isDebugEnabled()) {
            logger.debug("Method " + request.getMethod() + " not allowed.");
        }

        ServletContext myContext = this.getServletContext();                          
        RequestDispatcher dispatcher =  myContext.getRequestDispatcher("/surveyMessage.jsp");
        dispatcher.forward( request, response );
    }
    
    /**
     * Gets the survey template definition as a 'lean' export.  This export is
     * then cloned based on the parameters supplied in the request.  Then the
     * cloned 'lean' template is imported.
     * @param request HTTP request from the clone.jsp page.
     * @param response HTTP response to provide back to the clone.jsp page.
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void doPost (HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        if(logger.isDebugEnabled()) {
            logger.debug("Request received to clone a template from " + SurveyUtilities.getRemoteAddr(request) + " and User Agent " + request.getHeader("User-Agent"));
        }

        // These are declared outside the try so that the catch, the finally and the redirect below
        // can read them. A value never assigned stays null in the redirect; for example, a failure
        // before srv is read sends the client to clone.jsp?srv=null.
        HttpSession httpSession = null;
        RemedyHandler remedyHandler = null;
        String templateId = null;
        String exportPath = null;
        String newName = null;
        String newCatId = null;
        String newCatName = null;
        String newWebUrl = null;
        String newGuid = null;
        
        try {
            Adapter systemAdapter = com.norlelio.ksr.config.AdapterFactoryManager.getAdapterFactory().getSystemAdapter();
            
            // If this throws, httpSession stays null, so the catch can only log the error and no
            // message reaches the page.
            httpSession = Session.validateSession(request,response);
    
            Map parameterMap = request.getParameterMap();

            remedyHandler = new RemedyHandler();
            // The handler's helper context is used by both the export and the import below.
            remedyHandler.initialize(parameterMap);
            
            // Get the parameters from the request.
            templateId = (parameterMap.containsKey("srv")) ? ((String[])parameterMap.get("srv"))[0] : null;
            // Each optional field takes the first value of its parameter, or null when absent. For
            // example, newName=A&newName=B gives "A".
            newName = (parameterMap.containsKey("newName")) ? ((String[])parameterMap.get("newName"))[0] : null;
            newCatId = (parameterMap.containsKey("newCatId")) ? ((String[])parameterMap.get("newCatId"))[0] : null;
            newCatName = (parameterMap.containsKey("newCatName")) ? ((String[])parameterMap.get("newCatName"))[0] : null;
            newWebUrl = (parameterMap.containsKey("newWebUrl")) ? ((String[])parameterMap.get("newWebUrl"))[0] : null;
            newGuid = (parameterMap.containsKey("newGuid")) ? ((String[])parameterMap.get("newGuid"))[0] : null;
        
            // Only the source id is required, and both a missing and an empty value fail here. The
            // exception message becomes the session error shown on the clone page.
            if (templateId == null || templateId.equals(""))
                throw new Exception("The instance Id of the template to clone must be provided.");
            
            Template templateToClone = systemAdapter.retrieveTemplate(Template.INSTANCE_ID.equalTo(templateId));
            if (templateToClone == null) {
                throw new Exception("The template to clone does not exist \"" + templateId + "\".");
            }
            
            // The attributes are loaded onto the template so that cloneTask4Trees can read its
            // Task Server Name and Task Source Name from them.
            templateToClone.setAttributes(systemAdapter.retrieveAttributesByParentId(templateToClone.getInstanceId()));
            
            // The name must be unique in the destination catalog: the one given by newCatId, or
            // the source's own catalog when no new catalog id is given. When only a new catalog id
            // is supplied, its name is looked up so the cloner receives both values.
            boolean exists = false;
            if (newCatId != null && newCatId.length() > 0) {
                if (StringUtils.isBlank(newCatName)) {
                    Catalog catalog = systemAdapter.getCatalogByInstanceId(newCatId);
                    newCatName = catalog.getName();
                }
                exists = templateNameExists(systemAdapter, newName, newCatId);
            } else {
                exists = templateNameExists(systemAdapter, newName, templateToClone.getCatalogId());
            }
            
            if (exists) {
                // Only the wording of the error differs by application. Any name match rejects the
                // clone.
                if ("Kinetic Request".equals(templateToClone.getApplication())) {
                    throw new Exception("A template with the name \"" + newName + "\" already exists for " +
                        "this Kinetic Request catalog.  Please choose a new name for the cloned template.");
                } else {
                    throw new Exception("A template named \"" + newName + "\" already exists for " +
                        "this Kinetic Survey category.  Please choose a new name for the cloned survey.");
                }
            }

            // Perform the template export.
            TemplateExport exporter = new TemplateExport(remedyHandler.getHelperContext(), templateId);
            // The trailing separator is appended here, so the exporter receives a directory path
            // ending in one.
            exporter.setExportDirectory(this.workPath + File.separator);
            
            // exportPath is set only once runLean returns. If the export itself throws, exportPath
            // stays null and the finally block has nothing to delete.
            exportPath = exporter.runLean();
            
            // The clone output lives inside the export folder, so deleting exportPath in the
            // finally block also removes the cloned copy. For example, an export at work/X puts
            // the clone at work/X/cl.
            String clonePath = exportPath + File.separator + "cl";
            
            // Build the arguments hash to send to the cloner.
            String clonerArgs = buildArguments(exportPath, clonePath, newName, newCatId, newCatName, newWebUrl);
            
            // Run the cloner script and clone the exported template.
            cloneTemplate(clonerArgs);
            
            // The import must follow cloneTemplate, because it reads the files the cloner wrote to
            // clonePath. A cloner failure throws before this point, so nothing is imported.
            TemplateImport templateImport = new TemplateImport(remedyHandler.getHelperContext(), clonePath);
            templateImport.runLean();

            // The trees are read from the source template and catalog, not from the imported copy.
            if (("Kinetic Request".equals(templateToClone.getApplication()) && "Kinetic Task 4+".equals(templateToClone.getTaskEngine()))) {
                Catalog sourceCatalog = systemAdapter.getCatalogByInstanceId(templateToClone.getCatalogId());
                
                @SuppressWarnings("unchecked")
                List<Map> sourceTrees = exporter.retrieveTask4Trees(sourceCatalog, templateToClone);
                
                // No API request is made for a template without trees.
                if (!sourceTrees.isEmpty()) {
                
                    // From the imported template, we can grab the correct instance Id.
                    Template clonedTemplate = systemAdapter.retrieveTemplate(Template.INSTANCE_ID.equalTo(templateImport.getTemplateInstanceId()));
                    // Attributes are attached to the new template so that cloneTask4Trees can read
                    // its task settings, falling back to its catalog when an attribute is null.
                    clonedTemplate.setAttributes(systemAdapter.retrieveAttributesByParentId(clonedTemplate.getInstanceId()));
                    
                    // Then, call the API to clone the trees and routines.
                    cloneTask4Trees(templateToClone, clonedTemplate, sourceTrees, parameterMap);
                    
                }
            }
            
            // Set only when every step above returned without throwing. cloneTask4Trees returns
            // early on missing settings and logs, rather than rethrows, failures of its API call,
            // so both cases still reach this message.
            httpSession.setAttribute("cloneSuccessMessage", "Clone complete." );
        }
        catch (Exception e) {
            // The cloner's failures arrive wrapped in a RuntimeException, whose message is the
            // wrapped exception's toString. That is the text the page shows.
            logger.error("An unexpected exception was encountered cloning a template.", e );

            if (httpSession != null) {
                httpSession.setAttribute("cloneErrorMessage", e.getMessage() );
            }
        }
        finally {
            // Always cleanup the temporary files.
            cleanUp(exportPath);
        }

        try {
            // The redirect happens on success and failure alike. It carries the source id back so
            // the page reopens for the same template. encodeRedirectURL adds the session id when
            // cookies are not in use.
            response.sendRedirect(response.encodeRedirectURL("resources/clone.jsp?srv=" + templateId));
        } catch (IOException ioe) {
            logger.error("There was a problem sending HTTP redirection response.", ioe);
        }
    }
    
    /**
     * Builds Ruby hash-literal source text that becomes the Cloner constructor argument.
     * Backslashes in the two paths become forward slashes, so C:\work\X becomes C:/work/X. Keys c,
     * z and w are added only when their values are non-empty, while i, o and t are always present.
     * t comes last, so it carries no trailing comma.
     */
    private String buildArguments(String exportPath, String clonePath,
            String newName, String newCatId, String newCatName, String newWebUrl) {

        Matcher matcher = null;
        // As a Java string this is the regex \\, which matches one literal backslash.
        Pattern pattern = Pattern.compile("\\\\");

        matcher = pattern.matcher(exportPath);
        String export = matcher.replaceAll("/");

        matcher = pattern.matcher(clonePath);
        String clone = matcher.replaceAll("/");

        StringBuffer clonerArgs = new StringBuffer();
        clonerArgs.append("{");

        // The cloner is always created with trace log level.
        clonerArgs.append("'loglevel' => 'trace', ");
        
        if (newCatId != null && newCatId.length() > 0) {
            clonerArgs.append("'c' => '" + escapeRubyString(newCatId) + "', ");
        }
        if (newCatName != null && newCatName.length() > 0) {
            clonerArgs.append("'z' => '" + escapeRubyString(newCatName) + "', ");
        }
        if (newWebUrl != null && newWebUrl.length() > 0) {
            clonerArgs.append("'w' => '" + escapeRubyString(newWebUrl) + "', ");
        }
        
        clonerArgs.append("'i' => '" + export + "', ");
        clonerArgs.append("'o' => '" + clone + "', ");
        // For example, newName Tom's gives 't' => 'Tom\'s' inside the braces.
        clonerArgs.append("'t' => '" + escapeRubyString(newName) + "'");

        clonerArgs.append("}");

        return clonerArgs.toString();
    }

    /**
     * Escapes a value for use inside a single-quoted Ruby string literal.
     */
    private String escapeRubyString(String value) {
        // Backslashes are doubled first and quotes prefixed second. In the opposite order, the
        // backslash added before each quote would itself be doubled. For example, O'Neil\x becomes
        // O\'Neil\\x.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * This method runs the template cloning script against the exported
     * template.
     */
    private void cloneTemplate(String args) {
        try {
            logger.info("Cloning the template with args: " + args);
            
            // When init already loaded the file, this require returns without reloading it.
            container.runScriptlet("require '" + script + "'");
            logger.debug("Initialized the template cloner");
          
            // The args text is evaluated as Ruby, so it must form a valid hash literal. The result
            // is the cloner instance that the next two calls target.
            Object cloner = container.runScriptlet("KineticCloner::Cloner.new(" + args + ")");
            // Because the key starts with @, this sets an instance variable on the cloner object
            // itself before execute runs.
            container.put(cloner, "@logger", logger);
            container.callMethod(cloner, "execute");

            logger.info("Template cloning complete.");
        } catch (Exception e) {
            logger.error("An error was encountered while cloning a template.", e);
            // For now, rethrow any exception so that we can detect an error.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Deletes the temporary export files of a clone attempt.
     * @param dirName Path to the temporary exported lean template.
     */
    private void cleanUp(String dirName) {
        // A blank path means no export was produced, so nothing is deleted.
        if (StringUtils.isNotBlank(dirName)) {
            deleteDir(new File(dirName));
        }
    }
    
    /**
     * Matches on exact catalog id and template name. Any template returned counts as a clash,
     * whatever its application.
     */
    private boolean templateNameExists (Adapter adapter, String templateName, String catalogId) throws Exception {
        Template template = adapter.retrieveTemplate(Clause.and(Template.CATALOG_ID.equalTo(catalogId), Template.NAME.equalTo(templateName)));
        
        return (template != null);
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. It stops at the
     * first child that cannot be removed and returns false, leaving the remaining entries in
     * place. A plain file is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }
    
    /**
     * Calls the Kinetic Task API's Clone Trees and Routines endpoint, which 
     * clones the Kinetic Task 4 Trees and Routines associated with a template.
     * The Local Trees will automatically be copied over to the new trees.
     * However, Local Routines must be matched with existing source routines.
     * @param sourceTemplate Template that was cloned.
     * @param clonedTemplate Newly cloned template from the sourceTemplate.
     * @param sourceTrees List of trees associated with the source template.
     * @param requestParameterMap Mapping of all the request source parameters.
     */
    @SuppressWarnings("unchecked")
    public void cloneTask4Trees (Template sourceTemplate, Template clonedTemplate, List<Map> sourceTrees, Map<String, String[]> requestParameterMap) throws Exception {
        StringBuffer resultMsgBuffer = new StringBuffer();
        
        // Make sure we have access to the source and cloned templates.
        // Should never happen, since the cloning has already been done at this point.
        if (sourceTemplate == null) {
            String message = "No access to the source template, skip cloning Kinetic Task 4+ trees.";
            resultMsgBuffer.append(message);
            logger.debug(message);
            return;
        }
        if (clonedTemplate == null) {
            String message = "No access to the cloned template, skip cloning Kinetic Task 4+ trees.";
            resultMsgBuffer.append(message);
            logger.debug(message);
            return;
        }
        
        logger.debug("Cloning Kinetic Task 4 Trees for cloned template " + clonedTemplate.getInstanceId() + 
            " from source template " + sourceTemplate.getInstanceId());
        
        Adapter systemAdapter = com.norlelio.ksr.config.AdapterFactoryManager.getAdapterFactory().getSystemAdapter();
        
        Catalog sourceCatalog = systemAdapter.getCatalogByInstanceId(sourceTemplate.getCatalogId());
        Catalog clonedCatalog = systemAdapter.getCatalogByInstanceId(clonedTemplate.getCatalogId());
        
        // Retrieve the Task Servers for the source template.
        String sourceTaskServerName = sourceTemplate.getAttributeValue("Task Server Name");
        // Each template and server setting comes from the template attribute first and from the
        // catalog only when the attribute is null. A blank but non-null template value is not
        // replaced, so it fails the blank check below even if the catalog has a value.
        if (sourceTaskServerName == null) {
            sourceTaskServerName = sourceCatalog.getAttributeValue("Task Server Name");
        }
        
        // If we don't have a task server name, we can't clone Task 4 trees/routines
        if (StringUtils.isBlank(sourceTaskServerName)) {
            String message = "The Task Server Name template and catalog attributes are both blank for the source template, cannot clone Kinetic Task 4+ trees";
            logger.debug(message);
            
            resultMsgBuffer.append("\n")
                .append("WARNING - ").append(message).append("\n")
                .append("CLONED (0) TASK 4+ TREES / ROUTINES\n");
            
            return;
        }
        
        // If we don't have a task source name, we can't clone Task 4 trees/routines
        String sourceTaskSourceName = sourceTemplate.getAttributeValue("Task Source Name");
        if (sourceTaskSourceName == null) {
            sourceTaskSourceName = sourceCatalog.getAttributeValue("Task Source Name");
        }
        if (StringUtils.isBlank(sourceTaskSourceName)) {
            String message = "The Task Source Name template and catalog attributes are both blank for the source template, cannot clone Kinetic Task 4+ trees";
            logger.debug(message);
            
            resultMsgBuffer.append("\n")
                .append("WARNING - ").append(message).append("\n")
                .append("CLONED (0) TASK 4+ TREES / ROUTINES\n");
            
            return;
        }
        
        // Retrieve the Task Servers for the cloned template.
        String cloneTaskServerName = clonedTemplate.getAttributeValue("Task Server Name");
        if (cloneTaskServerName == null) {
            cloneTaskServerName = clonedCatalog.getAttributeValue("Task Server Name");
        }
        
        // If we don't have a task server name, we can't clone Task 4 trees/routines
        if (StringUtils.isBlank(cloneTaskServerName)) {
            String message = "The Task Server Name template and catalog attributes are both blank for the cloned template, cannot clone Kinetic Task 4+ trees";
            logger.debug(message);
            
            resultMsgBuffer.append("\n")
                .append("WARNING - ").append(message).append("\n")
                .append("CLONED (0) TASK 4+ TREES / ROUTINES\n");
            
            return;
        }
        
        // If we don't have a task source name, we can't clone Task 4 trees/routines
        String cloneTaskSourceName = clonedTemplate.getAttributeValue("Task Source Name");
        if (cloneTaskSourceName == null) {
            cloneTaskSourceName = clonedCatalog.getAttributeValue("Task Source Name");
        }
        if (StringUtils.isBlank(cloneTaskSourceName)) {
            String message = "The Task Source Name template and catalog attributes are both blank for the cloned template, cannot clone Kinetic Task 4+ trees";
            logger.debug(message);
            
            resultMsgBuffer.append("\n")
                .append("WARNING - ").append(message).append("\n")
                .append("CLONED (0) TASK 4+ TREES / ROUTINES\n");
            
            return;
        }
        
        // The source and cloned templates must be associated with the same Task Server.
        if (!StringUtils.equals(sourceTaskServerName, cloneTaskServerName)) {
            String message = "The source template uses the " + sourceTaskServerName + " Kinetic Task server, " +
                "and the cloned template uses the " + cloneTaskServerName + " Kinetic Task server.";
            logger.debug(message);
            
            resultMsgBuffer.append("\n")
                .append("WARNING - ").append(message).append("\n")
                .append("CLONED (0) TASK 4+ TREES / ROUTINES\n");
            
            return;
        }
        
        TaskIntegrator taskIntegrator = TaskIntegrationManager.getTaskIntegrator();
        TaskIntegrationAdapter taskIntegratorAdapter = taskIntegrator.getAdapter();
        // Only the source server name is looked up, since the equality check above makes it the
        // same as the clone's server.
        TaskServer taskServer = taskIntegratorAdapter.retrieveTaskServer(sourceTaskServerName);
        if (taskServer == null) {
            String message = "The specified task server has not been configured in Kinetic Request: " + sourceTaskServerName;
            logger.warn(message);
            
            resultMsgBuffer.append("\n")
                .append("WARNING - ").append(message).append("\n")
                .append("CLONED (0) TASK 4+ TREES / ROUTINES\n");
            
            return;
        }
        
        // Retrieve the list of Local Routine definition IDs from the source trees.
        List<String> existingLocalRoutineDefinitionIds = new ArrayList<String>();
        // Only trees of type Local Routine contribute. The structure XML of each must contain
        // /tree and /tree/taskTree, and its /tree/definitionId is collected when non-blank. A
        // parse or query error skips that tree with a debug log.
        for (Map sourceTree : sourceTrees) {
            String type = (String)sourceTree.get("type");
            
            // For the Local Routines, the only acceptable parameter is the definitionId.
            if (StringUtils.equals("Local Routine", type)) {
                try {
                    Document xmlDocument = XmlUtils.buildDocument((String)sourceTree.get("structure"));
                    Node treeNode = (Node)XmlUtils.query(xmlDocument,  "/tree", XPathConstants.NODE);
                    
                    // If any of the following nodes are missing, the routine is skipped.
                    if (treeNode == null) { continue; }
                    
                    Node taskTreeNode = (Node)XmlUtils.query(xmlDocument,  "/tree/taskTree", XPathConstants.NODE);
                    if (taskTreeNode == null) { continue; }
                    
                    String definitionId = XmlUtils.query(xmlDocument, "/tree/definitionId");
                    if (StringUtils.isNotBlank(definitionId)) {
                        existingLocalRoutineDefinitionIds.add(definitionId);
                    }
                } catch (Exception e) {
                    logger.debug("Failed to create a task tree xml document.", e);
                }
            }
        }
        
        try {
            // Build the post body parameters.
            Map<String, Object> postBodyParameters = new LinkedHashMap<String, Object>();

            Map<String, String> sourceParameters = new LinkedHashMap<String, String>();
            sourceParameters.put("from", sourceTaskSourceName);
            sourceParameters.put("to", cloneTaskSourceName);

            postBodyParameters.put("source", sourceParameters);

            Map<String, String> sourceGroupParameters = new LinkedHashMap<String, String>();
            sourceGroupParameters.put("from", sourceTemplate.getSourceGroup());
            sourceGroupParameters.put("to", clonedTemplate.getSourceGroup());

            postBodyParameters.put("sourceGroup", sourceGroupParameters);

            List<Map<String, String>> localRoutineParameters = new ArrayList<Map<String, String>>();
            for (String definitionId : existingLocalRoutineDefinitionIds) {
                Map<String, String> localRoutineMap = new LinkedHashMap<String, String>();
                String fromDefinitionId = definitionId;
                // The target routine comes from the request parameter routines[<id>]. For example,
                // source id abc is read from routines[abc]. When that parameter is missing, to is
                // null, which json-simple writes as JSON null.
                String toDefinitionId = (requestParameterMap.containsKey("routines[" + fromDefinitionId + "]")) ? ((String[])requestParameterMap.get("routines[" + fromDefinitionId + "]"))[0] : null;
                localRoutineMap.put("from", fromDefinitionId);
                localRoutineMap.put("to", toDefinitionId);
                localRoutineParameters.add(localRoutineMap);
            }

            postBodyParameters.put("localRoutines", localRoutineParameters);

            // Call the API endpoint.
            taskIntegrator.execute(new TaskApiCall()
                .setApiRequestContent(JSONObject.toJSONString(postBodyParameters))
                .setApiRequestPath(TaskApiPath.CLONE_TREES)
                .setEvent("Clone Trees")
                .setRecordId(sourceTemplate.getInstanceId())
                .setTaskServerName(sourceTaskServerName));
            
            // Reached only when execute did not throw. indexOf keeps the result line from being
            // appended twice. Its search text differs from the CLONED (0) line written by the
            // early exits.
            if (resultMsgBuffer.indexOf("CLONED TASK 4+ TREES / ROUTINES") == -1) {
                resultMsgBuffer.append("\n")
                    .append("CLONED TASK 4+ TREES / ROUTINES").append("\n");
            }
        } catch (Exception e) {
            // The failure is logged at debug level and not rethrown, so the caller continues as if
            // the trees were cloned.
            logger.debug("Failed to clone the Kinetic Task 4 Trees and Routines.", e);
        }
    }

}
