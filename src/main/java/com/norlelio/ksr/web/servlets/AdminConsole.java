/*
 * Serves the administration console: processRequest takes the path after the servlet mapping,
 * picks a handler by its prefix (and, for setup, by HTTP method), and each handler checks the
 * session's UserContext roles before forwarding to a JSP or redirecting. The app-server and ARS
 * setup pages read current values from RemedyHandler's static settings into
 * ConfigurablePropertyMap objects, and the setup POST maps the submitted labels back to
 * property-file keys through LEGACY_PROPERTIES_MAP, stores the file and reloads it. The caching
 * pages walk the AdapterFactory's cache maps and their index metadata to list sizes, records and
 * keys. Messages for the next page travel through the session attributes "message" and
 * "messageType", and any exception escaping a handler becomes a 500 response.
 */
package com.norlelio.ksr.web.servlets;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.ProxyManager;
import com.bmc.arsys.api.ServerInfoMap;
import com.bmc.arsys.api.Value;
import com.kd.kineticSurvey.beans.CurrentProperties;
import com.kd.kineticSurvey.beans.LicenseInfo;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.core.v1.config.ConfigurablePropertyMap;
import com.norlelio.core.v1.environment.SystemInfo;
import com.norlelio.core.v1.web.ActionRequest;
import com.norlelio.core.v1.web.ParameterMap;
import com.norlelio.core.v1.web.ParameterObjectBuilder;
import com.norlelio.ksr.adapter.AdapterFactory;
import com.norlelio.ksr.adapter.ArsModel;
import com.norlelio.ksr.adapter.ArsModelMetadata;
import com.norlelio.ksr.adapter.CacheIndex;
import com.norlelio.ksr.adapter.CacheKey;
import com.norlelio.ksr.adapter.CacheMap;
import com.norlelio.ksr.adapter.RecordList;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.web.KineticSurvlet;
import com.norlelio.ksr.web.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Every request under this servlet's mapping enters through processRequest; the handlers share
 * only the route from getRoute and the UserContext stored in the session.
 */
public class AdminConsole extends KineticSurvlet {
    /**
     * Used for the unexpected-error path, failed environment lookups and the outcome of saving
     * setup properties.
     */
    private static final Logger logger = Logger.getLogger(AdminConsole.class);

    /**
     * Translates the labels that the setup forms submit as property names into the keys written to
     * the properties file. updateSetup rejects any submitted label that is missing here or maps to
     * null. The form's "Log Max Size (MB)" label is absent: updateSetup converts it to the
     * "(Bytes)" entry before the lookup. The anonymous LinkedHashMap subclass fills itself in an
     * instance initializer and keeps insertion order.
     */
    private final static Map<String,String> LEGACY_PROPERTIES_MAP = new LinkedHashMap<String,String>() {{
        put("Answer Thread RPC Port", "ANSWER_THREAD_RPC");
        put("API Connection Limit", "API_CONNECTION_LIMIT");
        put("Configurator Password", "CONFIG_ADMIN_PWD");
        put("Configurator Username", "CONFIG_ADMIN_USER");
        put("Legacy Task Query", "POLLER_QUERY");
        // A null value makes the lookup in updateSetup fail for this label, so updateSetup removes
        // it from the submitted values before its loop.
        put("Legacy Task Service", null);
        put("Legacy Task Sleep Delay", "CREATOR_SLEEP_DELAY");
        put("Log Level", "DEFAULT_LOG_LEVEL");
        // Receives the byte count that updateSetup derives from the megabyte field, e.g. 25 MB is
        // stored as 26214400.
        put("Log Max Size (Bytes)", "MAX_LOG_SIZE");
        put("Log Properties File", "LOGGING_PROPERTY_FILE");
        put("RPC Number", "DEFAULT_RPC");
        put("Server Name", "DEFAULT_SERVER");
        put("SSO Adapter Class", "SSO_ADAPTER_CLASS");
        put("SSO Properties File", "SSO_ADAPTER_PROPERTIES");
        put("TCP Port", "DEFAULT_TCP");
        put("Web User ID", "DEFAULT_USER");
        put("Web User Password", "DEFAULT_PWD");
    }};

    /**
     * Tests route prefixes in order with startsWith, so "/setupx" would also reach the setup
     * handlers. GET and POST on "/setup" split between showSetup and updateSetup, while any other
     * method on "/setup" falls through every branch to the 404. Each handler repeats its own
     * authentication and role check rather than relying on this method.
     */
    @Override
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) {
        HttpSession session = Session.validateSession(request, response);
        UserContext userContext = (UserContext)session.getAttribute("UserContext");
        // Example: context path "/ksr", servlet path "/app/admin" and URI "/ksr/app/admin/logs"
        // give "/logs"; the bare servlet URL gives "".
        String route = this.getRoute(request);

        try {
            // An empty route sends the user to the first page their role may open. Configuration
            // users and managers go to app-server setup, and migrators go to export. Anyone else
            // gets a 403.
            if (StringUtils.isBlank(route)) {
                if (userContext.isConfigurationUser() || userContext.isManager()) {
                    response.sendRedirect(request.getContextPath() + "/app/admin/setup/app-server");
                } else if (userContext.isMigrator()) {
                    response.sendRedirect(request.getContextPath() + "/app/admin/export");
                } else {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN,
                        "User \"" + userContext.getUserName() + "\" is not authorized: " + request.getRequestURI());
                }
            } else if (route.startsWith("/setup") && "GET".equals(request.getMethod())) {
                showSetup(request, response);
            } else if (route.startsWith("/setup") && "POST".equals(request.getMethod())) {
                updateSetup(request, response);
            } else if (route.startsWith("/import")) {
                showImport(request, response);
            } else if (route.startsWith("/export")) {
                showExport(request, response);
            } else if (route.startsWith("/caching")) {
                showCaching(request, response);
            } else if (route.startsWith("/environment")) {
                showEnvironment(request, response);
            } else if (route.startsWith("/legacy-task-service")) {
                showLegacyTaskService(request, response);
            } else if (route.startsWith("/logs")) {
                showLogs(request, response);
            } else {
                // No route was matched, send a 404 error back to the client.
                response.sendError(HttpServletResponse.SC_NOT_FOUND,
                    "Unknown path to: " + request.getRequestURI());
            }
        } catch (Exception e) {
            // Everything a handler throws ends here: ClassNotFoundException from the caching
            // browser, and the RuntimeExceptions updateSetup throws for an unexpected route or
            // property. Each is answered with a 500 whose text is the exception message.
            logger.error("An unexpected exception was encountered processing the request.", e);

            try {
                // sendError can itself throw, for example once the response has been committed, so
                // that failure is only logged.
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            } catch (IOException ioe)  {
                logger.error("An exception was encountered sending an error code back to the client.", ioe);
            }
        }
    }

    /**
     * Requires a configuration user or manager. Each branch tests one "GET" route pattern through
     * ActionRequest, sets request attributes and renders a JSP. An unmatched route redirects to
     * the caching summary with a warning. The {CACHED_CLASS} route parameter must be a fully
     * qualified class name, because it is loaded with Class.forName.
     */
    private void showCaching(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, ClassNotFoundException {
        HttpSession session = Session.validateSession(request, response);
        UserContext userContext = (UserContext)session.getAttribute("UserContext");
        if (userContext == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Requires authentication: "+request.getRequestURI());
            return;
        }
        if (!userContext.isConfigurationUser() && !userContext.isManager()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "User \"" + userContext.getUserName() + "\" is not authorized: "+request.getRequestURI());
            return;
        }
        ActionRequest actionRequest = new ActionRequest(request, response);
        // The factory supplies the cache maps keyed by model class, and each class's
        // ArsModelMetadata describes its id field and cache indexes.
        AdapterFactory adapterFactory = AdapterFactoryManager.getAdapterFactory();

        if (actionRequest.routeMatches("GET /caching")) {
            // Build the details list
            List<Map<String,Object>> cacheDetails = new ArrayList<Map<String,Object>>();
            long total = 0;
            // Sizes come from getSizeInBytes once per cache, and the same readings feed both the
            // per-cache rows and the running total. Caches of 1536 and 2048 bytes give a total of
            // 3584. byteCountToDisplaySize shows that as "3 KB" because it rounds down to whole
            // units.
            for (Map.Entry<Class, CacheMap> entry : adapterFactory.getCacheMaps().entrySet()) {
                ArsModelMetadata metadata = ArsModelMetadata.getMetadata(entry.getKey());
                final long size = entry.getValue().getSizeInBytes();
                total += size;
                // The anonymous LinkedHashMap keeps the row keys in insertion order for the JSP.
                // Its initializer captures entry, metadata and size, which must stay effectively
                // final.
                cacheDetails.add(new LinkedHashMap<String,Object>() {{
                    put("name", metadata.getHumanizedName());
                    put("count", entry.getValue().count());
                    put("size", size);
                    put("sizeString", FileUtils.byteCountToDisplaySize(size));
                }});
            }

            // Set the cache details attribute
            actionRequest.setAttribute("cacheDetails", cacheDetails);
            // Set the total cache size attribute
            actionRequest.setAttribute("total", FileUtils.byteCountToDisplaySize(total));

            // Render the template
            actionRequest.renderJsp("/WEB-INF/app/consoles/admin/caching/caching.jsp");
        } else if (actionRequest.routeMatches("GET /caching/browser")) {
            // Build the details list
            List<Map<String,Object>> cacheDetails = new ArrayList<Map<String,Object>>();
            long total = 0;
            // Same per-cache figures as the summary page, plus an index count and the class name
            // used to build the deeper browser routes.
            for (Map.Entry<Class, CacheMap> entry : adapterFactory.getCacheMaps().entrySet()) {
                ArsModelMetadata metadata = ArsModelMetadata.getMetadata(entry.getKey());
                final long size = entry.getValue().getSizeInBytes();
                total += size;
                cacheDetails.add(new LinkedHashMap<String,Object>() {{
                    put("name", metadata.getHumanizedName());
                    put("count", entry.getValue().count());
                    // Reports one less than the number of CacheIndex entries in the metadata. The
                    // indexes page separately leaves out indexes that have no field names.
                    put("indexes", metadata.getCacheIndexes().size()-1);
                    put("size", size);
                    put("sizeString", FileUtils.byteCountToDisplaySize(size));
                    // The fully qualified name is the form that the {CACHED_CLASS} branches below
                    // accept for Class.forName.
                    put("class", entry.getKey().getName());
                }});
            }

            // Set the cache details attribute
            actionRequest.setAttribute("cacheDetails", cacheDetails);
            // Set the total cache size attribute
            actionRequest.setAttribute("total", FileUtils.byteCountToDisplaySize(total));

            // Render the template
            actionRequest.renderJsp("/WEB-INF/app/consoles/admin/caching/browser.jsp");
        } else if (actionRequest.routeMatches("GET /caching/browser/{CACHED_CLASS}")) {
            // Whatever follows "/caching/browser/" is loaded as a class. An unknown name throws
            // ClassNotFoundException, which processRequest turns into a 500.
            Class cachedClass = Class.forName(actionRequest.getRouteParameter("CACHED_CLASS"));
            ArsModelMetadata metadata = ArsModelMetadata.getMetadata(cachedClass);
            CacheMap<? extends ArsModel> cacheMap = adapterFactory.getCacheMap(cachedClass);
            
            // Build the data list
            ArrayList<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
            // Lists every cached record of the class with its id field value, its size and its
            // concrete class name.
            for (ArsModel model : cacheMap.getAll()) {
                final ArsModel m = model;
                final long size = m.getSizeInBytes();
                data.add(new LinkedHashMap<String,Object>() {{
                    put("id", m.getModelAttribute(metadata.getIdField()));
                    put("size", size);
                    put("sizeString", FileUtils.byteCountToDisplaySize(size));
                    put("class", m.getClass().getName());
                }});
            }

            // Set the class name attribute
            actionRequest.setAttribute("className", cachedClass.getName());
            // Set the display name attribute
            actionRequest.setAttribute("displayName", metadata.getHumanizedName());
            // Set the cache details attribute
            actionRequest.setAttribute("data", data);

            // Render the template
            actionRequest.renderJsp("/WEB-INF/app/consoles/admin/caching/browser/records.jsp");
        } else if (actionRequest.routeMatches("GET /caching/browser/{CACHED_CLASS}/indexes")) {
            Class cachedClass = Class.forName(actionRequest.getRouteParameter("CACHED_CLASS"));
            ArsModelMetadata metadata = ArsModelMetadata.getMetadata(cachedClass);
            
            // Build the data list
            ArrayList<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
            // Indexes without field names are left out of the list.
            for (CacheIndex cacheIndex : metadata.getCacheIndexes()) {
                // The row id joins the field names with "-", the separator the single-index branch
                // splits on. Fields name and status give the id "name-status".
                if (!cacheIndex.getFieldNames().isEmpty()) {
                    final CacheIndex index = cacheIndex;
                    data.add(new LinkedHashMap<String,Object>() {{
                        put("id", StringUtils.join(index.getFieldNames(), "-"));
                        put("fields", StringUtils.join(index.getFieldNames(), ", "));
                        put("type", index.isUnique() ? "Unique" : "Non-unique");
                    }});
                }
            }

            // Set the class name attribute
            actionRequest.setAttribute("className", cachedClass.getName());
            // Set the display name attribute
            actionRequest.setAttribute("displayName", metadata.getHumanizedName());
            // Set the cache details attribute
            actionRequest.setAttribute("data", data);

            // Render the template
            actionRequest.renderJsp("/WEB-INF/app/consoles/admin/caching/browser/indexes.jsp");
        } else if (actionRequest.routeMatches("GET /caching/browser/{CACHED_CLASS}/indexes/{INDEX}")) {
            Class cachedClass = Class.forName(actionRequest.getRouteParameter("CACHED_CLASS"));
            ArsModelMetadata metadata = ArsModelMetadata.getMetadata(cachedClass);
            CacheMap<? extends ArsModel> cacheMap = adapterFactory.getCacheMap(cachedClass);
            // Reverses the id built on the indexes page: "name-status" splits into name and
            // status. The LinkedHashSet keeps that order for the getCacheIndex lookup, and the set
            // is also passed to the JSP as the key column names.
            String[] fieldNamesParameter = actionRequest.getRouteParameter("INDEX").split("-");
            LinkedHashSet<String> fieldNames = new LinkedHashSet<String>(Arrays.asList(fieldNamesParameter));
            final CacheIndex cacheIndex = metadata.getCacheIndex(fieldNames);

            // Unique index
            if (cacheIndex.isUnique()) {
                // Build the data list
                ArrayList<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
                // getAll with an index returns each key with its single record.
                for (Map.Entry<CacheKey,? extends ArsModel> entry : cacheMap.getAll(cacheIndex).entrySet()) {
                    final ArsModel model = entry.getValue();
                    final long size = model.getSizeInBytes();
                    // Key values are read from the record's own fields, in the index's field
                    // order, so each row shows the key the record sits under.
                    final ArrayList<String> key = new ArrayList<String>();
                    for (String fieldName : cacheIndex.getFieldNames()) {
                        key.add(model.getModelAttribute(metadata.getField(fieldName)));
                    }
                    data.add(new LinkedHashMap<String,Object>() {{
                        put("key", key);
                        put("id", model.getModelAttribute(metadata.getIdField()));
                        put("size", size);
                        put("sizeString", FileUtils.byteCountToDisplaySize(size));
                        put("class", model.getClass().getName());
                    }});
                }

                // Set the class name attribute
                actionRequest.setAttribute("className", cachedClass.getName());
                // Set the display name attribute
                actionRequest.setAttribute("displayName", metadata.getHumanizedName());
                // Set the new field names parameter
                actionRequest.setAttribute("fieldNames", fieldNames);
                // Set the cache details attribute
                actionRequest.setAttribute("data", data);

                // Render the template
                actionRequest.renderJsp("/WEB-INF/app/consoles/admin/caching/browser/keyedRecords.jsp");
            // Non-unique index
            } else {
                // Index key provided
                if (!actionRequest.getParameters().isEmpty()) {
                    // Build the key
                    CacheKey.NonUniqueCacheKey cacheKey = new CacheKey.NonUniqueCacheKey();
                    for (String parameterName : request.getParameterMap().keySet()) {
                        cacheKey.set(metadata.getField(parameterName), request.getParameter(parameterName));
                    }

                    // Build the data list
                    ArrayList<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
                    // getList returns the records that share the built key. Each row's key columns
                    // are again read from the record's own fields in index order.
                    for (ArsModel model : cacheMap.getList(cacheKey)) {
                        final ArsModel m = model;
                        final long size = m.getSizeInBytes();
                        final ArrayList<String> key = new ArrayList<String>();
                        for (String fieldName : cacheIndex.getFieldNames()) {
                            key.add(m.getModelAttribute(metadata.getField(fieldName)));
                        }
                        data.add(new LinkedHashMap<String,Object>() {{
                            put("key", key);
                            put("id", m.getModelAttribute(metadata.getIdField()));
                            put("size", size);
                            put("sizeString", FileUtils.byteCountToDisplaySize(size));
                            put("class", m.getClass().getName());
                        }});
                    }

                    // Set the class name attribute
                    actionRequest.setAttribute("className", cachedClass.getName());
                    // Set the display name attribute
                    actionRequest.setAttribute("displayName", metadata.getHumanizedName());
                    // Set the new field names parameter
                    actionRequest.setAttribute("fieldNames", fieldNames);
                    // Set the cache details attribute
                    actionRequest.setAttribute("data", data);

                    // Render the template
                    actionRequest.renderJsp("/WEB-INF/app/consoles/admin/caching/browser/keyedRecords.jsp");
                // Key not provided
                } else {
                    // Build the data list
                    ArrayList<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
                    // Without key parameters, each distinct key of the index is listed with the
                    // size of its record list instead of the records themselves.
                    Map<CacheKey,RecordList<? extends ArsModel>> map = cacheMap.getAllLists(cacheIndex);
                    for (Map.Entry<CacheKey,RecordList<? extends ArsModel>> entry : map.entrySet()) {
                        final CacheKey cacheKey = entry.getKey();
                        final RecordList<? extends ArsModel> list = entry.getValue();
                        final ArrayList<String> key = new ArrayList<String>();
                        for (String fieldName : cacheIndex.getFieldNames()) {
                            // Key parts come from the CacheKey's field mappings rather than from a
                            // record. String.valueOf turns a field with no mapping into the text
                            // "null".
                            key.add(String.valueOf(cacheKey.mappings().get(metadata.getField(fieldName))));
                        }
                        data.add(new LinkedHashMap<String,Object>() {{
                            put("key", key);
                            put("count", list.size());
                        }});
                    }

                    // Set the class name attribute
                    actionRequest.setAttribute("className", cachedClass.getName());
                    // Set the display name attribute
                    actionRequest.setAttribute("displayName", metadata.getHumanizedName());
                    // Set the new field names parameter
                    actionRequest.setAttribute("fieldNames", fieldNames);
                    // Set the cache details attribute
                    actionRequest.setAttribute("data", data);

                    // Render the template
                    actionRequest.renderJsp("/WEB-INF/app/consoles/admin/caching/browser/indexKeys.jsp");
                }
            }
        } else if (actionRequest.routeMatches("GET /caching/browser/{CACHED_CLASS}/{ID}")) {
            // The {ID} segment is turned into a lookup key for the id by metadata.getIdCacheKey.
            Class cachedClass = Class.forName(actionRequest.getRouteParameter("CACHED_CLASS"));
            ArsModelMetadata metadata = ArsModelMetadata.getMetadata(cachedClass);
            CacheMap<? extends ArsModel> cacheMap = adapterFactory.getCacheMap(cachedClass);
            ArsModel model = cacheMap.get(metadata.getIdCacheKey(actionRequest.getRouteParameter("ID")));

            actionRequest.setAttribute("className", cachedClass.getName());
            actionRequest.setAttribute("displayName", metadata.getHumanizedName());
            // The id shown is read back from the record's id field, and the whole record goes to
            // the JSP in its JSON form.
            actionRequest.setAttribute("id", model.getModelAttribute(metadata.getIdField()));
            actionRequest.setAttribute("data", model.toJsonObject());

            actionRequest.renderJsp("/WEB-INF/app/consoles/admin/caching/browser/record.jsp");
        } else {
            // No route was matched, redirect to the caching console with a warning message.
            actionRequest.setSessionAttribute("message", "Unknown route: " + actionRequest.getRoute());
            actionRequest.setSessionAttribute("messageType","warning");
            actionRequest.redirectTo("/app/admin/caching");
        }
   }

    /**
     * Requires a configuration user or manager. Builds named sections in insertion order (ARS
     * information, then system information, then server information) into one map for
     * environment.jsp. The ARS section is added only when RemedyHandler.INITIAL_STARTUP is not the
     * string "true".
     */
    private void showEnvironment(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        HttpSession session = Session.validateSession(request, response);
        UserContext userContext = (UserContext)session.getAttribute("UserContext");
        if (userContext == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Requires authentication: "+request.getRequestURI());
            return;
        }
        if (!userContext.isConfigurationUser() && !userContext.isManager()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "User \"" + userContext.getUserName() + "\" is not authorized: "+request.getRequestURI());
            return;
        }

        // Build the data list
        Map<String,Map<String,String>> environmentInfo = new LinkedHashMap<String,Map<String,String>>();

        // ARS Information
        if (!"true".equals(RemedyHandler.INITIAL_STARTUP)) {
            Map<String,String> arsInformation = new LinkedHashMap<String,String>();
            try {
                // The server queries below run on a copy of the default helper context's server
                // user.
                ARServerUser user = RemedyHandler.getDefaultHelperContext().getContextCopy();
                // Server info ids: database name, database version, server time, server group, server version
                ServerInfoMap info = user.getServerInfo(new int[] {1, 27, 116, 202, 4});

                // Values are looked up by the same ids requested above. A blank server group is
                // displayed as "None".
                String serverGroup = ((Value) info.get(202)).toString();
                if (StringUtils.isBlank(serverGroup)) {
                    serverGroup = "None";
                }

                // The server time value is treated as seconds and scaled to the milliseconds Date
                // expects, so 1000 becomes 1000000 ms.
                long timestamp = 1000L * ((Value) info.get(116)).getIntValue();
                String serverTime = new Date(timestamp).toString();

                String connectionPooling;
                // Pool information exists
                if (ProxyManager.isUseConnectionPooling()) {
                    StringBuilder buffer = new StringBuilder();
                    buffer.append(ProxyManager.getMaxProxiesPerServer()).append(" per server");
                    // Marks where the limit text ends, so the check in the loop adds " -- " only
                    // before the first matching pool. Example: "5 per server -- host:2020 (3 free,
                    // 2 in use, 0 not created)".
                    int length = buffer.length();

                    String serverReference = user.getPort() == 0 ? user.getServer() : user.getServer()+":"+user.getPort();
                    for (ProxyManager.PoolInfo poolInfo : ProxyManager.getPoolInformation()) {
                        if (serverReference.equals(poolInfo.getPoolServerName())) {
                            if (buffer.length() == length) { buffer.append(" -- "); }
                            buffer.append(poolInfo.getPoolServerName()).append(" (");
                            buffer.append(poolInfo.getPoolFree()).append(" free, ");
                            buffer.append(poolInfo.getPoolInUse()).append(" in use, ");
                            buffer.append(poolInfo.getPoolNotCreated()).append(" not created)");
                        }
                    }
                    connectionPooling = buffer.toString();
                // Pool information does not exist
                } else {
                    connectionPooling = "Disabled";
                }

                // Build the server string from the configuration
                StringBuilder builder = new StringBuilder();
                // Shows the configured address rather than the connected one. RPC 390620 with TCP
                // 2020 gives "server:2020/390620", and RPC 0 with TCP 2020 gives "server:2020".
                // With both 0 the result is the server name alone. A non-zero RPC is shown after
                // the TCP value even when that value is 0.
                builder.append(RemedyHandler.DEFAULT_SERVER);
                if (RemedyHandler.DEFAULT_RPC != 0) {
                    builder.append(":").append(RemedyHandler.DEFAULT_TCP).append("/").append(RemedyHandler.DEFAULT_RPC);
                } else if (RemedyHandler.DEFAULT_TCP != 0) {
                    builder.append(":").append(RemedyHandler.DEFAULT_TCP);
                }

                // Add the data to the ars information map
                arsInformation.put("AR Server", builder.toString());
                // The two values are joined by one space using their string forms.
                arsInformation.put("AR Server Database", info.get(Integer.valueOf(1))+" "+info.get(Integer.valueOf(27)));
                arsInformation.put("AR Server Group", serverGroup);
                arsInformation.put("AR Server Time", serverTime);
                arsInformation.put("AR Server Version", ((Value) info.get(4)).toString());
                arsInformation.put("Connection Pooling", connectionPooling);
            } catch (ARException e) {
                // There was a problem retrieving the environment information, produce a warning
                logger.warn("There was a problem retrieving the environment information", e);

                // On failure every ARS key is still filled, with "Unknown", so the page receives
                // the same six entries either way.
                arsInformation.put("AR Server", "Unknown");
                arsInformation.put("AR Server Database", "Unknown");
                arsInformation.put("AR Server Group", "Unknown");
                arsInformation.put("AR Server Time", "Unknown");
                arsInformation.put("AR Server Version", "Unknown");
                arsInformation.put("Connection Pooling", "Unknown");
            }
            // The section is added even after a failure, so the page still shows the ARS heading.
            environmentInfo.put("ARS Information", arsInformation);
        }

        // System Information
        Map<String,String> systemInfo = SystemInfo.getEnvironmentInfo();
        // Adds the web server's clock, read at render time, to the system section.
        systemInfo.put("Server Time", new Date().toString());
        environmentInfo.put("System Information", systemInfo);

        // Server Information
        String applicationDirectory = this.getServletContext().getRealPath("/");
        Map<String,String> serverInformation = new LinkedHashMap<String,String>();
        // Strips one trailing slash or backslash from the real path, so "C:\apps\ksr\" becomes
        // "C:\apps\ksr".
        serverInformation.put("Application Directory", applicationDirectory.replaceAll("[\\/\\\\]$", ""));
        serverInformation.put("Web Server", this.getServletContext().getServerInfo());
        environmentInfo.put("Server Information", serverInformation);

        // Add the environment information to the request
        request.setAttribute("environmentInfo", environmentInfo);

        // Render the template
        RequestDispatcher dispatcher = request.getRequestDispatcher("/WEB-INF/app/consoles/admin/environment/environment.jsp");

        // Forwarding keeps the request, so environment.jsp reads "environmentInfo" from it
        // directly.
        dispatcher.forward(request, response);
    }

    /**
     * Only migrators may open the export page. The option markup for the application select box is
     * built once per session and reused afterwards.
     */
    private void showExport(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        HttpSession session = Session.validateSession(request, response);
        UserContext userContext = (UserContext)session.getAttribute("UserContext");
        if (userContext == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Requires authentication: "+request.getRequestURI());
            return;
        }
        if (!userContext.isMigrator()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "User \"" + userContext.getUserName() + "\" is not authorized: " + request.getRequestURI());
            return;
        }

        // Store the application select options in the session
        if(session.getAttribute("applicationOptions")==null){
            session.setAttribute("applicationOptions", getApplicationOptions(""));
        }

        // Render the template
        RequestDispatcher dispatcher = request.getRequestDispatcher("/WEB-INF/app/consoles/admin/export/export.jsp");
        dispatcher.forward(request, response);
    }

    /**
     * Only migrators may open the import page, which is forwarded to with no request attributes.
     */
    private void showImport(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        HttpSession session = Session.validateSession(request, response);
        UserContext userContext = (UserContext)session.getAttribute("UserContext");
        if (userContext == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Requires authentication: "+request.getRequestURI());
            return;
        }
        if (!userContext.isMigrator()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "User \"" + userContext.getUserName() + "\" is not authorized: " + request.getRequestURI());
            return;
        }

        // Render the template
        RequestDispatcher dispatcher = request.getRequestDispatcher("/WEB-INF/app/consoles/admin/import/import.jsp");
        dispatcher.forward(request, response);
    }

    /**
     * Access here depends on isRequestManager instead of the configuration or migrator roles; the
     * page gets no request attributes.
     */
    private void showLegacyTaskService(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        HttpSession session = Session.validateSession(request, response);
        UserContext userContext = (UserContext)session.getAttribute("UserContext");
        if (userContext == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Requires authentication: "+request.getRequestURI());
            return;
        }
        if (!userContext.isRequestManager()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "User \"" + userContext.getUserName() + "\" is not authorized: " + request.getRequestURI());
            return;
        }

        // Render the template
        RequestDispatcher dispatcher = request.getRequestDispatcher("/WEB-INF/app/consoles/admin/legacyTaskService/legacyTaskService.jsp");
        dispatcher.forward(request, response);
    }

    /**
     * Requires a configuration user or manager; logs.jsp is forwarded to with no request
     * attributes.
     */
    private void showLogs(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        HttpSession session = Session.validateSession(request, response);
        UserContext userContext = (UserContext)session.getAttribute("UserContext");
        if (userContext == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Requires authentication: "+request.getRequestURI());
            return;
        }
        if (!userContext.isConfigurationUser() && !userContext.isManager()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "User \"" + userContext.getUserName() + "\" is not authorized: "+request.getRequestURI());
            return;
        }

        // Render the template
        RequestDispatcher dispatcher = request.getRequestDispatcher("/WEB-INF/app/consoles/admin/logs/logs.jsp");
        dispatcher.forward(request, response);
    }

    /**
     * Renders one of three setup pages by route prefix and redirects any other "/setup" route to
     * the app-server page. On the app-server and ARS pages, each property name is either a label
     * in LEGACY_PROPERTIES_MAP or one that updateSetup converts, because updateSetup looks the
     * submitted names up in that map.
     */
    private void showSetup(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        HttpSession session = Session.validateSession(request, response);
        UserContext userContext = (UserContext)session.getAttribute("UserContext");
        if (userContext == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Requires authentication: "+request.getRequestURI());
            return;
        }
        if (!userContext.isConfigurationUser() && !userContext.isManager()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "User \"" + userContext.getUserName() + "\" is not authorized: "+request.getRequestURI());
            return;
        }

        String route = this.getRoute(request);
        if (route.startsWith("/setup/app-server")) {
            // The values shown are RemedyHandler's current static settings. The map is created
            // with the key from SurveyUtilities.getEncryptionKey, and the password entry is
            // flagged sensitive.
            ConfigurablePropertyMap serverProperties = new ConfigurablePropertyMap(SurveyUtilities.getEncryptionKey());
            // Any log level other than INFO or TRACE is displayed as DEBUG, so a stored "WARN"
            // appears as DEBUG. The log size is shown in whole megabytes: 10485760 bytes shows as
            // "10", with integer division dropping any remainder. The legacy task service shows as
            // Enabled when the sleep delay is positive, with the delay in seconds (30000 shows as
            // "30"). When disabled, the delay field offers 60. The delay and query fields depend
            // on the service being Enabled.
            serverProperties.addAll(
                new ConfigurableProperty("Configurator Username")
                    .setDescription("")
                    .setIsRequired(true)
                    .setValue(RemedyHandler.CONFIG_ADMIN_USER),
                new ConfigurableProperty("Configurator Password")
                    .setDescription("")
                    .setIsSensitive(true)
                    .setValue(RemedyHandler.CONFIG_ADMIN_PWD),
                new ConfigurableProperty("Log Level")
                    .setDescription("")
                    .setIsRequired(true)
                    .addPossibleValue("INFO (Production)", "INFO")
                    .addPossibleValue("DEBUG (Development)", "DEBUG")
                    .addPossibleValue("TRACE (Troubleshooting)", "TRACE")
                    .setValue(("INFO".equals(RemedyHandler.DEFAULT_LOG_LEVEL) || "TRACE".equals(RemedyHandler.DEFAULT_LOG_LEVEL)) ? RemedyHandler.DEFAULT_LOG_LEVEL : "DEBUG"),
                new ConfigurableProperty("Log Max Size (MB)")
                    .setDescription("")
                    .setValue(String.valueOf(RemedyHandler.MAX_LOG_SIZE/1048576)),
                new ConfigurableProperty("Log Properties File")
                    .setDescription("")
                    .setValue(RemedyHandler.LOGGING_PROPERTY_FILE),
                new ConfigurableProperty("SSO Adapter Class")
                    .setDescription("")
                    .setValue(RemedyHandler.SSO_ADAPTER_CLASS),
                new ConfigurableProperty("SSO Properties File")
                    .setDescription("")
                    .setValue(RemedyHandler.SSO_ADAPTER_PROPERTIES),
                new ConfigurableProperty("Legacy Task Service")
                    .setDescription("")
                    .setPossibleValues(new String[]{"Enabled","Disabled"})
                    .setValue(RemedyHandler.CREATOR_SLEEP_DELAY > 0 ? "Enabled" : "Disabled"),
                new ConfigurableProperty("Legacy Task Sleep Delay")
                    .setDescription("")
                    .setDependency("Legacy Task Service", "Enabled")
                    .setValue(String.valueOf(RemedyHandler.CREATOR_SLEEP_DELAY > 0 ? RemedyHandler.CREATOR_SLEEP_DELAY/1000 : 60)),
                new ConfigurableProperty("Legacy Task Query")
                    .setDescription("")
                    .setDependency("Legacy Task Service", "Enabled")
                    .setValue(RemedyHandler.POLLER_QUERY)
            );
            // The property map is passed to appServer.jsp in its JSON form.
            request.setAttribute("serverProperties", serverProperties.toJsonObject());

            // Render the template
            RequestDispatcher dispatcher = request.getRequestDispatcher("/WEB-INF/app/consoles/admin/setup/appServer.jsp");
            dispatcher.forward(request, response);
        } else if (route.startsWith("/setup/licensing")) {
            // Both license beans carry only a display name; nothing else is set on them here.
            LicenseInfo requestLicence = new LicenseInfo();
            requestLicence.setLicenseName("Request License Key");

            LicenseInfo surveyLicence = new LicenseInfo();
            surveyLicence.setLicenseName("Survey License Key");

            request.setAttribute("requestLicence", requestLicence);
            request.setAttribute("surveyLicence", surveyLicence);

            // Render the template
            RequestDispatcher dispatcher = request.getRequestDispatcher("/WEB-INF/app/consoles/admin/setup/licensing.jsp");
            dispatcher.forward(request, response);
        } else if (route.startsWith("/setup/ars-server")) {
            // Built with the same encryption key. A zero TCP port displays as "0", and the web
            // user password is flagged sensitive.
            ConfigurablePropertyMap arsProperties = new ConfigurablePropertyMap(SurveyUtilities.getEncryptionKey());
            arsProperties.addAll(
                new ConfigurableProperty("Server Name")
                    .setDescription("")
                    .setIsRequired(true)
                    .setValue(RemedyHandler.DEFAULT_SERVER),
                new ConfigurableProperty("TCP Port")
                    .setDescription("")
                    .setValue(String.valueOf(RemedyHandler.DEFAULT_TCP)),
                new ConfigurableProperty("Web User ID")
                    .setDescription("")
                    .setIsRequired(true)
                    .setValue(RemedyHandler.DEFAULT_USER),
                new ConfigurableProperty("Web User Password")
                    .setDescription("")
                    .setIsRequired(true)
                    .setIsSensitive(true)
                    .setValue(RemedyHandler.DEFAULT_PWD)
            );
            request.setAttribute("arsProperties", arsProperties.toJsonObject());

            // Render the template
            RequestDispatcher dispatcher = request.getRequestDispatcher("/WEB-INF/app/consoles/admin/setup/arsServer.jsp");
            dispatcher.forward(request, response);
        } else {
            // Any other "/setup" route, including "/setup" itself, is sent to the app-server page.
            response.sendRedirect(request.getContextPath() + "/app/admin/setup/app-server");
        }
    }

    /**
     * Handles a setup form POST. It reads the current properties, writes the submitted values over
     * them under their file keys, stores the file, reloads it, and redirects back to the same page
     * with a session message. An unexpected route or property name throws a RuntimeException
     * before anything is stored, and processRequest reports it as a 500.
     */
    private void updateSetup(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        HttpSession session = Session.validateSession(request, response);
        UserContext userContext = (UserContext)session.getAttribute("UserContext");
        if (userContext == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Requires authentication: " + request.getRequestURI());
            return;
        }
        if (!userContext.isConfigurationUser() && !userContext.isManager()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "User \"" + userContext.getUserName() + "\" is not authorized: "+request.getRequestURI());
            return;
        }

        // Load the current application properties
        CurrentProperties currentProperties = new CurrentProperties();
        Properties properties = currentProperties.getProperties();

        // Get the current parameters
        ParameterMap parameters = ParameterObjectBuilder.build(request.getParameterMap());

        String route = this.getRoute(request);
        Map<String,String> propertyParameters;
        // The app-server form needs two conversions before the lookup loop. The megabyte log size
        // is removed and re-added as "Log Max Size (Bytes)", falling back to 20 when the input is
        // not all digits. So "25" becomes 26214400 and "abc" becomes 20971520. Values of 2048 and
        // above overflow the int product, and digit strings beyond int range make Integer.valueOf
        // throw.
        if (route.startsWith("/setup/app-server")) {
            propertyParameters = parameters.getMap("Server");
            // Removed because its label maps to null in LEGACY_PROPERTIES_MAP and would fail the
            // lookup. Its only effect is deciding whether the delay is forced to "0".
            String legacyTaskService = propertyParameters.remove("Legacy Task Service");
            // If disabled, then force the sleep delay to zero (which will disable it)
            if ("Disabled".equals(legacyTaskService)) {
                propertyParameters.put("Legacy Task Sleep Delay", "0");
            }

            // Pull the log file size parameter
            String logFileSizeString = propertyParameters.remove("Log Max Size (MB)");
            // Derive the Integer value of the log file size parameter
            Integer logFileSize = (logFileSizeString.matches("\\d+") ? Integer.valueOf(logFileSizeString) : 20);
            // Override the log file size parameter with the byte equivalent of the named field
            propertyParameters.put("Log Max Size (Bytes)", String.valueOf(logFileSize*1024*1024));
        } else if (route.startsWith("/setup/ars-server")) {
            // ARS values need no conversion, but each name must still be a mapped label.
            propertyParameters = parameters.getMap("Ars");
        } else {
            // Only the two setup pages post here; any other route throws before a property is
            // changed.
            throw new RuntimeException("Unexpected route: "+route);
        }

        // Iterate the parameter map
        for (Map.Entry<String,String> entry : propertyParameters.entrySet()) {
            // Lookup the legacy property name mapping for the new parameter name
            String propertyName = LEGACY_PROPERTIES_MAP.get(entry.getKey());
            // A missing or null mapping throws in the middle of the loop. Nothing is stored in
            // that case, since storing happens only after the loop completes.
            if (propertyName != null) {
                properties.setProperty(propertyName, entry.getValue());
            } else {
                throw new RuntimeException("Unexpected property: "+entry.getKey());
            }
        }

        // Remove the initial startup flag
        properties.remove("INITIAL_STARTUP");

        // Before this, the INITIAL_STARTUP key is dropped from what gets stored. Reloading is
        // attempted only after storing succeeds. Either failure becomes an error message in the
        // session instead of an exception, and the user is still redirected to "/app/admin" plus
        // the same route, such as "/app/admin/setup/ars-server".
        try {
            // If the properties could not be stored, throw error
            if (!RemedyHandler.storeProperties(properties,RemedyHandler.getPropertiesFilePath())) {
                // Properties could not be saved, throw a configuration exception
                throw new ConfigurationException("Properties could not be saved.");
            } else if (!currentProperties.refreshProperties()) {
                throw new ConfigurationException("Properties were saved, but could not be reloaded.");
            }

            // Refresh the ArServer in the user context
            userContext.setArServer(RemedyHandler.DEFAULT_SERVER);

            // Before this, the user context's server is set from RemedyHandler.DEFAULT_SERVER
            // after the reload step. The session message survives the redirect that follows.
            session.setAttribute("message", "Properties were saved and reloaded.");
            session.setAttribute("messageType", "success");
            logger.info("Application properties were saved and reloaded.");
        } catch (ConfigurationException e) {
            session.setAttribute("message", e.getMessage());
            session.setAttribute("messageType", "error");
            logger.error("There was a problem configuring the application.", e);
        }

        // Send redirect
        response.sendRedirect(request.getContextPath() + "/app/admin" + route);
    }

    /**
     * Removes the servlet and context paths from the URI to build the route.
     *
     * @param request The servlet request.
     * @return The route of the http servlet request.
     */
    public String getRoute(HttpServletRequest request) {
        // Works on lengths only: the URI is cut after as many characters as the context path and
        // servlet path together. "/ksr" plus "/app/admin" against
        // "/ksr/app/admin/setup/ars-server" gives "/setup/ars-server". getRequestURI is not
        // decoded, so encoded characters stay encoded in the route.
        String result = null;

        String servletPath = request.getServletPath();
        int requestUriLength = request.getRequestURI().length();
        int contextPathLength = request.getContextPath().length();
        int servletPathLength = servletPath.length();

        // A URI no longer than the two prefixes, as for the bare mapping, yields "" rather than
        // null, which processRequest treats as blank.
        if (requestUriLength > (contextPathLength+servletPathLength)) {
            result = request.getRequestURI().substring(contextPathLength+servletPathLength);
        } else {
            result = "";
        }

        return result;
    }

    /**
     * Builds option tags for the two application names in fixed order, marking the one equal to
     * selectedApp ignoring case.
     */
    private String getApplicationOptions(String selectedApp){
        //Build the option elements for the select box
        StringBuilder options = new StringBuilder();

        //Set the options
        String[] applications = new String[]{
            "Kinetic Request",
            "Kinetic Survey"
        };

        //Generate Options String
        for (String app:applications){
            boolean selected = false;
            if (app.equalsIgnoreCase(selectedApp)){
                selected=true;
            }
            // Value and label are the same name, so "" gives "<option value="Kinetic
            // Request">Kinetic Request</option><option value="Kinetic Survey">Kinetic
            // Survey</option>".
            String option = buildOptionElement(app,app,selected);
            options.append(option);
        }
        return options.toString();
    }
    /**
     * Writes value and label as given. A selected option gets selected="selected" with a space on
     * each side, as in "<option value="Kinetic Survey" selected="selected" >Kinetic
     * Survey</option>".
     */
    private String buildOptionElement(String value, String label,boolean selected){
        StringBuilder el = new StringBuilder();
        el.append("<option value=\"")
                .append(value).append("\"");
        if (selected) el.append(" selected=\"selected\" ");
        el.append(">").append(label).append("</option>");
        return el.toString();
    }

    /**
     * Checked exception thrown and caught inside updateSetup, so a failed store or reload becomes
     * an error message shown after the redirect instead of a 500.
     */
    private static class ConfigurationException extends Exception {
        public ConfigurationException(String message) {
            super(message);
        }

        public ConfigurationException(String message, Exception cause) {
            super(message, cause);
        }
    }
}
