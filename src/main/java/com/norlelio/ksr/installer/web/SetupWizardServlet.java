/*
 * Runs a multi-step setup wizard over HTTP. Each GET or POST is wrapped in an ActionRequest,
 * routed by its first path segment and the posted "confirmedAction" button value, and answered
 * with a JSP, a JSON progress map, a redirect or an error status. Wizard state lives in the
 * session under the HttpAttribute keys. Lazy getters create default maps on first read and store
 * them back, so later steps change the same map objects. The server step logs in to the AR server,
 * checks its version, the user's admin rights and any existing installation, then records the
 * identity and setup action that decide which pages follow. One static Installer, shared by every
 * session, runs the install or upgrade; while it is set, entry pages redirect to progress, and
 * finish or add-web-server clears it.
 */
package com.norlelio.ksr.installer.web;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.ServerInfoMap;
import com.bmc.arsys.api.Value;
import com.kd.kineticSurvey.authentication.Authenticator;
import com.kd.kineticSurvey.authentication.ConfigAuthentication;
import com.kd.kineticSurvey.beans.CurrentProperties;
import com.kd.kineticSurvey.beans.SystemInfo;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.record.KineticRecordPoller;
import com.kd.kineticSurvey.record.KineticRecordPollerAdmin;
import com.norlelio.core.v1.config.ConfigurableProperty;
import com.norlelio.core.v1.config.ConfigurablePropertyMap;
import com.norlelio.core.v1.logging.LoggingUtils;
import com.norlelio.core.v1.web.ActionRequest;
import com.norlelio.core.v1.web.BadRequestException;
import com.norlelio.core.v1.web.ParameterMap;
import com.norlelio.core.v1.web.ParameterObjectBuilder;
import com.norlelio.ksr.Version;
import com.norlelio.ksr.installer.DataMigrationException;
import com.norlelio.ksr.installer.DefinitionMigrationException;
import com.norlelio.ksr.installer.ExistingInstallation;
import com.norlelio.ksr.installer.Installer;
import com.norlelio.ksr.installer.InstallerException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * A single servlet instance serves every wizard session, so per-user data is kept in the session
 * and only the installer run is shared through static fields.
 */
public class SetupWizardServlet extends HttpServlet {
    // Log4j Stuff
    private static final HashMap<String,Object> COMPONENT_CONTEXT
            = new HashMap<String, Object>() {{
                    // Pushed into the logging context by the servlet-level process before routing
                    // and popped in its finally block, so every log line written while a request
                    // is handled carries this component tag.
                    put("Component", "Install");
            }};
    
    /**
     * Guards only the check-and-set of installer in importRemedyObjects; other readers rely on the
     * field being volatile and read it without locking.
     */
    private static final Object lock = new Object();
    /**
     * Used both for the connection and install trace messages and for the error entries written
     * before a 400 or 500 response is sent.
     */
    private static final Logger logger = Logger.getLogger(SetupWizardServlet.class);
    
    /**
     * Shared by all sessions: non-null means a run was started and has not yet been dismissed. It
     * is written under lock when a run starts and set back to null by finish and addWebServer.
     * Readers copy it to a local first, as getProgress does, so a concurrent reset cannot null it
     * between the check and the use.
     */
    private static volatile Installer installer;
    
    /**
     * Resolved through getRealPath in importRemedyObjects into the filesystem directory handed to
     * the Installer.
     */
    private final String INSTALLER_FILE_DIRECTORY = "/WEB-INF/app/installer";
    
    /**
     * These two keys name the credentials both in the session map under PROPERTIES_CONFIG_USER and
     * in the stored properties file that CurrentProperties reads and saveProperties writes.
     */
    public static final String LOCAL_ADMIN_PROPERTY_USERNAME = "CONFIG_ADMIN_USER";
    public static final String LOCAL_ADMIN_PROPERTY_PASSWORD = "CONFIG_ADMIN_PWD";
    
    /**
     * Keys of the "Ars" sub-map posted by the server form. The same four names are written to the
     * properties file by saveProperties from the logged-in identity.
     */
    public static final String ARS_PROPERTY_SERVER = "DEFAULT_SERVER";
    public static final String ARS_PROPERTY_PORT = "DEFAULT_TCP";
    public static final String ARS_PROPERTY_USERNAME = "DEFAULT_USER";
    public static final String ARS_PROPERTY_PASSWORD = "DEFAULT_PWD";
    
    /**
     * When the session credentials equal both of these values, the setup GET and the Back path of
     * the server POST show the local-admin form instead of the server form.
     */
    public static final String LOCAL_ADMIN_PROPERTY_VALUE_USERNAME = "admin";
    public static final String LOCAL_ADMIN_PROPERTY_VALUE_PASSWORD = "admin";
    
    // Routes
    private final String REDIRECT_APPLICATION_ADMIN_CONSOLE = "/app/admin";
    /**
     * Used by entry routes when a run already exists, so a second visitor is sent to the shared
     * run rather than starting another.
     */
    private final String REDIRECT_WIZARD_PROGRESS = "/app/installer/progress";
    private final String REDIRECT_WIZARD_HOME = "/app/installer/welcome";
    
    // JSPs
    private static String JSP_WELCOME = "/WEB-INF/app/installer/jsp/welcome.jsp";
    private static String JSP_CHANGE_SERVER = "/WEB-INF/app/installer/jsp/changeServer.jsp";
    private static String JSP_LOCAL_ADMIN_INFO = "/WEB-INF/app/installer/jsp/localAdmin.jsp";
    private static String JSP_LOCAL_ADMIN_MESSAGE = "/WEB-INF/app/installer/jsp/localAdminMessage.jsp";
    private static String JSP_SERVER_INFO = "/WEB-INF/app/installer/jsp/server.jsp";
    private static String JSP_SUMMARY = "/WEB-INF/app/installer/jsp/summary.jsp";
    private static String JSP_LICENSE = "/WEB-INF/app/installer/jsp/license.jsp";
    private static String JSP_TASK = "/WEB-INF/app/installer/jsp/task.jsp";
    private static String JSP_TASK_3 = "/WEB-INF/app/installer/jsp/task3.jsp";
    private static String JSP_TASK_4 = "/WEB-INF/app/installer/jsp/task4.jsp";
    private static String JSP_MIDTIER = "/WEB-INF/app/installer/jsp/midtier.jsp";
    private static String JSP_PROGRESS = "/WEB-INF/app/installer/jsp/progress.jsp";
    /**
     * The four action pages are chosen after a successful server check, according to the
     * SETUP_ACTION that checkExistingInstallation decided.
     */
    private static String JSP_ACTION_ADD_WEB_SERVER = "/WEB-INF/app/installer/jsp/addWebServer.jsp";
    private static String JSP_ACTION_INSTALL = "/WEB-INF/app/installer/jsp/install.jsp";
    private static String JSP_ACTION_UPGRADE = "/WEB-INF/app/installer/jsp/upgrade.jsp";
    private static String JSP_ACTION_VERSION_MISMATCH = "/WEB-INF/app/installer/jsp/versionMismatch.jsp";
    
    /**
     * Values stored under SETUP_ACTION. The "process" summary step maps install to "install" or
     * "install-skip-options" and every other action to "upgrade".
     */
    public static class Action {
        public static final String ADD_WEB_SERVER = "add-web-server";
        public static final String INSTALL = "install";
        public static final String UPGRADE = "upgrade";
        public static final String VERSION_MISMATCH = "version-mismatch";
    }
    
    /**
     * Session keys for all wizard state. clearSessionAttributes removes exactly this set.
     */
    public static class HttpAttribute {
        public static final String PROPERTIES_ARS = "KineticSetupPropertiesArs";
        public static final String PROPERTIES_CONFIG = "KineticSetupPropertiesConfig";
        public static final String PROPERTIES_CONFIG_TASK4 = "KineticSetupPropertiesTask4";
        public static final String PROPERTIES_CONFIG_USER = "KineticSetupPropertiesConfigUser";
        public static final String PROPERTIES_WEB = "KineticSetupPropertiesWeb";
        public static final String SETUP_ACTION = "KineticSetupAction";
        public static final String SETUP_IDENTITY = "KineticSetupIdentity";
        public static final String SETUP_STARTED = "KineticSetupStarted";
        public static final String SETUP_START_ROUTE = "KineticSetupStartRoute";
        
        /**
         * Called when a wizard is entered or finished, so a restarted wizard cannot pick up maps
         * or an identity from an earlier attempt. UserContext is not in this set, which is why
         * finish and addWebServer remove it separately.
         */
        public static void clearSessionAttributes(ActionRequest request) {
            request.removeSessionAttribute(PROPERTIES_ARS);
            request.removeSessionAttribute(PROPERTIES_CONFIG);
            request.removeSessionAttribute(PROPERTIES_CONFIG_TASK4);
            request.removeSessionAttribute(PROPERTIES_CONFIG_USER);
            request.removeSessionAttribute(PROPERTIES_WEB);
            request.removeSessionAttribute(SETUP_ACTION);
            request.removeSessionAttribute(SETUP_IDENTITY);
            request.removeSessionAttribute(SETUP_STARTED);
            request.removeSessionAttribute(SETUP_START_ROUTE);
        }
    }
    
    /**
     * Branches are tested in order on the action segment and the HTTP method, and "progress" is
     * further split by isAjax. A path that does not match "/{ACTION}" leaves action null and falls
     * to the final else. A branch that renders nothing leaves the response uncommitted, and the
     * outer process then answers Not Found.
     */
    private void process(ActionRequest request) throws InstallerException {
        // Determine what "page" we are processing
        String action = request.routeMatches("/{ACTION}") ? request.getRouteParameter("ACTION") : null;
        // Carries the label of the submit button that was pressed. It is null on GETs and on posts
        // without that field, in which case every equals check below is false.
        String submitValue = request.getParameter("confirmedAction");
        
        // welcome and change-server are the only routes that start a wizard: they clear old
        // session state and set SETUP_STARTED, which every later GET step checks first.
        if ("welcome".equals(action) && request.isGet()) {
            if (installer != null) {
                request.redirectTo(REDIRECT_WIZARD_PROGRESS);
            } else {
                HttpAttribute.clearSessionAttributes(request);
                request.setSessionAttribute(HttpAttribute.SETUP_STARTED, 1);
                request.setSessionAttribute(HttpAttribute.SETUP_START_ROUTE, "welcome");
                request.renderJsp(JSP_WELCOME);
            }
        } else if ("change-server".equals(action) && request.isGet()) {
            if (installer != null) {
                request.redirectTo(REDIRECT_WIZARD_PROGRESS);
            } else {
                HttpAttribute.clearSessionAttributes(request);
                request.setSessionAttribute(HttpAttribute.SETUP_STARTED, 1);
                request.setSessionAttribute(HttpAttribute.SETUP_START_ROUTE, "change-server");
                request.renderJsp(JSP_CHANGE_SERVER);
            }
        } else if ("local-admin".equals(action) && request.isGet()) {
            // Order matters: a session that never passed an entry page goes home even while
            // another session's run is in progress; only a started session is redirected to
            // progress.
            if (request.getSessionAttribute(HttpAttribute.SETUP_STARTED) == null) {
                request.redirectTo(REDIRECT_WIZARD_HOME);
            } else if (installer != null) {
                request.redirectTo(REDIRECT_WIZARD_PROGRESS);
            } else {
                // The attribute name matches HttpAttribute.PROPERTIES_CONFIG_USER but is set in
                // request scope, holding the JSON form model rather than the session map.
                request.setAttribute("KineticSetupPropertiesConfigUser", (getLocalAdministratorConfigurableProperties(request)).toJsonObject());
                request.renderJsp(JSP_LOCAL_ADMIN_INFO);
            }
        } else if ("setup".equals(action) && request.isGet()) {
            if (request.getSessionAttribute(HttpAttribute.SETUP_STARTED) == null) {
                request.redirectTo(REDIRECT_WIZARD_HOME);
            } else if (installer != null) {
                request.redirectTo(REDIRECT_WIZARD_PROGRESS);
            } else {
                // getLocalAdministratorProperties falls back to the saved properties file and
                // caches the result, so this check reflects either what was typed this session or
                // what is stored.
                Map<String,String> localAdminCredentials = getLocalAdministratorProperties(request);
                String localAdminUsername = localAdminCredentials.get(LOCAL_ADMIN_PROPERTY_USERNAME);
                String localAdminPassword = localAdminCredentials.get(LOCAL_ADMIN_PROPERTY_PASSWORD);
                if (LOCAL_ADMIN_PROPERTY_VALUE_USERNAME.equals(localAdminUsername) && LOCAL_ADMIN_PROPERTY_VALUE_PASSWORD.equals(localAdminPassword)) {
                    request.setAttribute("KineticSetupPropertiesConfigUser", (getLocalAdministratorConfigurableProperties(request)).toJsonObject());
                    request.renderJsp(JSP_LOCAL_ADMIN_INFO);
                } else {
                    request.setAttribute("KineticSetupPropertiesArs", (getArsConfigurableProperties(request)).toJsonObject());
                    request.renderJsp(JSP_SERVER_INFO);
                }
            }
        } else if ("server".equals(action) && request.isGet()) {
            if (request.getSessionAttribute(HttpAttribute.SETUP_STARTED) == null) {
                request.redirectTo(REDIRECT_WIZARD_HOME);
            } else if (installer != null) {
                request.redirectTo(REDIRECT_WIZARD_PROGRESS);
            } else {
                request.setAttribute("KineticSetupPropertiesArs", (getArsConfigurableProperties(request)).toJsonObject());
                request.renderJsp(JSP_SERVER_INFO);
            }
        } else if ("progress".equals(action) && request.isAjax() && request.isGet()) {
            // The AJAX branch returns the installer's state map as JSON for polling; the page
            // branch below embeds the same map in the progress JSP.
            if (installer == null) {
                request.redirectTo(REDIRECT_WIZARD_HOME);
            } else {
                request.renderJson(getProgress());
            }
        } else if ("progress".equals(action) && !request.isAjax() && request.isGet()) {
            if (installer == null) {
                request.redirectTo(REDIRECT_WIZARD_HOME);
            } else {
                request.setAttribute("installationState", getProgress());
                request.renderJsp(JSP_PROGRESS);
            }
        } else if ("local-admin".equals(action) && request.isPost()) {
            // Only "Continue" is handled. Any other value renders nothing, which leads to the
            // outer Not Found handling.
            if ("Continue".equals(submitValue)) {
                try {
                    // Validation saves the credentials to the properties file and signs the
                    // session in. On any InstallerException the form is shown again with the
                    // message and the values entered, which validateLocalAdministrator has already
                    // kept in the session.
                    this.validateLocalAdministrator(request);
                    request.renderJsp(JSP_LOCAL_ADMIN_MESSAGE);
                } catch (InstallerException e) {
                    logger.info(e.getMessage());
                    request.setAttribute("message", e.getMessage());
                    request.setAttribute("KineticSetupPropertiesConfigUser", (getLocalAdministratorConfigurableProperties(request)).toJsonObject());
                    request.renderJsp(JSP_LOCAL_ADMIN_INFO);
                }
            }
        } else if ("server".equals(action) && request.isPost()) {
            if ("Continue".equals(submitValue)) {
                // Attempt to connect to the server
                try {
                    // Returns the facts about an existing installation, such as
                    // "installed-version" and "installed-release-date", which are copied into
                    // request scope for the action JSP.
                    Map<String,Object> attributes = validateServer(request);
                    // Copy attributes into the request scope to be used in the page
                    for (Map.Entry<String,Object> attribute : attributes.entrySet()) {
                        request.setAttribute(attribute.getKey(), attribute.getValue());
                    }
                    
                    // Creates the configuration, task and web maps in the session if they are
                    // missing, so the later "process" steps and importRemedyObjects find them. The
                    // configuration map already exists, because validateServer stored
                    // escalationServer in it.
                    initializeAllProperties(request);
                    
                    // checkExistingInstallation always yields one of the four Action values, and
                    // validateServer stores it only after every check passes, so on this path one
                    // of the branches below renders.
                    String setupAction = (String)request.getSessionAttribute(HttpAttribute.SETUP_ACTION);
                    if (Action.ADD_WEB_SERVER.equals(setupAction)) {
                        request.renderJsp(JSP_ACTION_ADD_WEB_SERVER);
                    } else if (Action.INSTALL.equals(setupAction)) {
                        request.renderJsp(JSP_ACTION_INSTALL);
                    } else if (Action.UPGRADE.equals(setupAction)) {
                        request.renderJsp(JSP_ACTION_UPGRADE);
                    } else if (Action.VERSION_MISMATCH.equals(setupAction)) {
                        request.renderJsp(JSP_ACTION_VERSION_MISMATCH);
                    }
                } catch (InstallerException e) {
                    logger.info(e.getMessage());
                    request.setAttribute("message", e.getMessage());
                    request.setAttribute("KineticSetupPropertiesArs", (getArsConfigurableProperties(request)).toJsonObject());
                    request.renderJsp(JSP_SERVER_INFO);
                }
            } else {
                // Back - Prior - Action (Install, Add Web Server, Upgrade)
                Map<String,String> localAdminCredentials = getLocalAdministratorProperties(request);
                // The Back path decides where to return. If the stored credentials still equal the
                // admin/admin values, it shows the local-admin form. Otherwise it compares the
                // session credentials with the saved file: a match leads to the server form, and a
                // mismatch sends the user back to re-enter the local admin.
                String localAdminUsername = localAdminCredentials.get(LOCAL_ADMIN_PROPERTY_USERNAME);
                String localAdminPassword = localAdminCredentials.get(LOCAL_ADMIN_PROPERTY_PASSWORD);
                if (LOCAL_ADMIN_PROPERTY_VALUE_USERNAME.equals(localAdminUsername) && LOCAL_ADMIN_PROPERTY_VALUE_PASSWORD.equals(localAdminPassword)) {
                    request.setAttribute("KineticSetupPropertiesConfigUser", (getLocalAdministratorConfigurableProperties(request)).toJsonObject());
                    request.renderJsp(JSP_LOCAL_ADMIN_INFO);
                } else {
                    // A fresh CurrentProperties gives the saved values, which
                    // validateLocalAdministrator writes, so the session credentials count as
                    // confirmed only once they have been stored.
                    CurrentProperties currentProperties = new CurrentProperties();
                    Properties properties = currentProperties.getProperties();
                    String currentAdminUsername = properties.getProperty(LOCAL_ADMIN_PROPERTY_USERNAME);
                    String currentAdminPassword = properties.getProperty(LOCAL_ADMIN_PROPERTY_PASSWORD);
                    // StringUtils.equals is null-safe: two missing values compare equal, and a
                    // missing value never equals a present one.
                    if(StringUtils.equals(localAdminUsername,currentAdminUsername) && StringUtils.equals(localAdminPassword,currentAdminPassword)) {
                        request.setAttribute("KineticSetupPropertiesArs", (getArsConfigurableProperties(request)).toJsonObject());
                        request.renderJsp(JSP_SERVER_INFO);
                    } else {
                        request.setAttribute("KineticSetupPropertiesConfigUser", (getLocalAdministratorConfigurableProperties(request)).toJsonObject());
                        request.renderJsp(JSP_LOCAL_ADMIN_INFO);
                    }
                }
            }
        } else if ("process".equals(action) && request.isPost()) {
            // The forward buttons first merge the posted configurationValue and task4Server fields
            // into the session maps. The "Back To" buttons re-render their page without saving
            // anything posted from the page being left.
            if ("License".equals(submitValue)) {
                this.processConfigurationProperties(request);
                request.renderJsp(JSP_LICENSE);
            } else if ("Back To License".equals(submitValue)) {
                request.renderJsp(JSP_LICENSE);
            } else if ("Midtier".equals(submitValue)) {
                this.processConfigurationProperties(request);
                request.renderJsp(JSP_MIDTIER);
            } else if ("Back To Midtier".equals(submitValue)) {
                request.renderJsp(JSP_MIDTIER);
            } else if ("Task3".equals(submitValue)) {
                this.processConfigurationProperties(request);
                request.renderJsp(JSP_TASK_3);
            } else if ("Back To Task3".equals(submitValue)) {
                request.renderJsp(JSP_TASK_3);
            } else if ("Task4".equals(submitValue)) {
                this.processConfigurationProperties(request);
                request.renderJsp(JSP_TASK_4);
            } else if ("Back To Task4".equals(submitValue)) {
                request.renderJsp(JSP_TASK_4);
            } else if ("Task".equals(submitValue)) {
                this.processConfigurationProperties(request);
                request.renderJsp(JSP_TASK);
            } else if ("Back To Task".equals(submitValue)) {
                request.renderJsp(JSP_TASK);
            } else if ("Install Summary".equals(submitValue) || "Skip optional steps".equals(submitValue)) {
                this.processConfigurationProperties(request);
                if (Action.INSTALL.equals(request.getSessionAttribute(HttpAttribute.SETUP_ACTION))) {
                    if ("Skip optional steps".equals(submitValue)) {
                        request.setAttribute("action","install-skip-options");
                    } else {
                         request.setAttribute("action","install");
                    }
                } else {
                   request.setAttribute("action","upgrade");
                }
                request.renderJsp(JSP_SUMMARY);
            } else if ("Install".equals(submitValue) || "Upgrade".equals(submitValue)) {
                // Builds an Installer from the session state and starts it unless a run already
                // exists, then shows the progress page with the current state map.
                this.importRemedyObjects(request);
                request.setAttribute("installationState", getProgress());
                request.renderJsp(JSP_PROGRESS);
            } else {
                // Back - Prior - Action (Install, Add Web Server, Upgrade)
                request.setAttribute("KineticSetupPropertiesArs", (getArsConfigurableProperties(request)).toJsonObject());
                // Any unrecognised button, such as a Back from the first configuration page,
                // returns to the server form filled from the session's ARS values.
                request.renderJsp(JSP_SERVER_INFO);
            }
        } else if ("finish".equals(action) && request.isPost()) {
            // Dropping the shared installer lets the entry pages start a new wizard. The wizard
            // session data and the UserContext set during local-admin validation are also removed
            // before the user is sent to the admin console.
            installer = null;
            HttpAttribute.clearSessionAttributes(request);
            request.removeSessionAttribute("UserContext");
            request.redirectTo(REDIRECT_APPLICATION_ADMIN_CONSOLE);
        } else if ("addWebServer".equals(action) && request.isPost()) {
            if ("Continue".equals(submitValue)) {
                // Adding a web server writes the current properties, refreshed with the new
                // identity, and removes INITIAL_STARTUP. It then ends the wizard the same way
                // finish does.
                saveProperties(request, true);
                installer = null;
                HttpAttribute.clearSessionAttributes(request);
                request.removeSessionAttribute("UserContext");
                request.redirectTo(REDIRECT_APPLICATION_ADMIN_CONSOLE);
            } else {
                request.setAttribute("KineticSetupPropertiesArs", (getArsConfigurableProperties(request)).toJsonObject());
                request.renderJsp(JSP_SERVER_INFO);
            }
        } else {
            // Redirect back to the welcome screen.
            request.setAttribute("message", "Invalid request \"" + request.getMethod() + " : " + '"' + action + '"');
            // Any other combination of route and method is sent back to the welcome route.
            request.redirectTo(REDIRECT_WIZARD_HOME);
        }
    }
    
    /**
     * Gathers the session maps and the stored AR identity into a new Installer. The web properties
     * are merged with the local admin credentials, and the putAll writes into the session's own
     * web map. The Installer is built outside the lock, but it is started and published only if no
     * run exists. Otherwise it is discarded and the existing run, with its state, continues, so a
     * repeated Install click or a second session does not start a parallel run.
     */
    private void importRemedyObjects(ActionRequest request)
        throws DataMigrationException, DefinitionMigrationException, InstallerException
    {
        Map<String,String> configPropertiesMap = this.getConfigurationValueProperties(request);
        Map<String,String> taskServerProperties = this.getTask4Properties(request);
        Map<String,String> webPropertiesMap = this.getWebProperties(request);
        if (webPropertiesMap == null) {
            webPropertiesMap = new LinkedHashMap<String,String>();
        }

        Map<String,String> localAdministratorPropertyMap = this.getLocalAdministratorProperties(request);
        if (localAdministratorPropertyMap == null) {
            localAdministratorPropertyMap = new LinkedHashMap<String,String>();
        }
        webPropertiesMap.putAll(localAdministratorPropertyMap);
        ARServerUser adminUser = (ARServerUser)request.getSessionAttribute(HttpAttribute.SETUP_IDENTITY);
        // getRealPath maps the web-app-relative directory to a filesystem path; the Installer
        // receives that path, not the servlet context.
        String installerDirectoryPath = this.getServletContext().getRealPath(INSTALLER_FILE_DIRECTORY);
        String setupAction = (String)request.getSessionAttribute(HttpAttribute.SETUP_ACTION);
        Installer currentInstaller = new Installer(adminUser, installerDirectoryPath, configPropertiesMap, taskServerProperties, webPropertiesMap, setupAction);
        // The check and the assignment sit under one lock so that two concurrent Install posts
        // cannot both see null and both start.
        synchronized (lock) {
            if (installer == null) {
                currentInstaller.start();
                installer = currentInstaller;
            }
        }
    }
    
    /**
     * Returns an empty map when no run exists; otherwise the installer's own state map. The
     * volatile field is read once, so a concurrent reset to null cannot cause a null dereference
     * here.
     */
    private LinkedHashMap<String,Object> getProgress() {
        LinkedHashMap<String,Object> installationState = new LinkedHashMap<>();
        Installer currentInstaller = installer;
        if (currentInstaller != null) {
            installationState = currentInstaller.getInstallationState();
        }
        return installationState;
    }
    
    /**
     * Posted values overwrite matching keys in the session maps, and keys that were not posted
     * keep their earlier values. For example, with a session of {defaultTaskVersion,
     * defaultWebServer, escalationServer}, a page posting only a new defaultTaskVersion changes
     * that one key and keeps the other two, so fields from earlier pages survive across pages.
     */
    private void processConfigurationProperties(ActionRequest request) {
        ParameterMap parameterMap = ParameterObjectBuilder.build(request.getParameters());
        
        Map<String,String> configurationProperties = this.getConfigurationValueProperties(request);
        Map<String,String> postedConfigurationProperties = parameterMap.getMap("configurationValue");
        if (postedConfigurationProperties == null) {
            postedConfigurationProperties = new LinkedHashMap<String,String>();
        }
        for (Map.Entry<String, String> property : postedConfigurationProperties.entrySet()) {
            configurationProperties.put(property.getKey(), property.getValue());
        }
        // The map is the same object already held in the session when it existed before; setting
        // it again covers the case where the getter had just created it.
        request.setSessionAttribute(HttpAttribute.PROPERTIES_CONFIG, configurationProperties);

        Map<String,String> task4Properties = this.getTask4Properties(request);
        Map<String,String> postedTask4Properties = parameterMap.getMap("task4Server");
        if (postedTask4Properties == null) {
            postedTask4Properties = new LinkedHashMap<String,String>();
        }
        for (Map.Entry<String, String> property : postedTask4Properties.entrySet()) {
            task4Properties.put(property.getKey(), property.getValue());
        }
        request.setSessionAttribute(HttpAttribute.PROPERTIES_CONFIG_TASK4, task4Properties);
    }
    
    /**
     * Stops the record poller before rewriting the properties and starts it again only after the
     * new values are saved and reloaded. The puts run in order, and later puts win: the web
     * properties go in first, then the local admin credentials, then the four DEFAULT_* values
     * from the logged-in identity. A failed write or refresh throws a ConfigurationException
     * before startService is reached.
     */
    private void saveProperties(ActionRequest request, boolean removeStartupFlag) throws InstallerException {
        KineticRecordPoller legacyTaskService = KineticRecordPollerAdmin.getRecordPoller();
        legacyTaskService.stopService();
        
        CurrentProperties currentProperties = new CurrentProperties();
        Properties properties = currentProperties.getProperties();
        
        // In the add-web-server case this map holds a copy of the whole current properties file,
        // made by checkExistingInstallation, so every existing key is written back.
        Map<String,String> webProperties = this.getWebProperties(request);
        for (Map.Entry<String, String> webProperty : webProperties.entrySet()) {
            properties.put(webProperty.getKey(), webProperty.getValue());
        }

        Map<String,String> configUserProperties = this.getLocalAdministratorProperties(request);
        for (Map.Entry<String, String> configUserProperty : configUserProperties.entrySet()) {
            properties.put(configUserProperty.getKey(), configUserProperty.getValue());
        }

        ARServerUser adminUser = (ARServerUser)request.getSessionAttribute(HttpAttribute.SETUP_IDENTITY);
        // A null password is stored as an empty string because java.util.Properties, a Hashtable,
        // rejects null values with a NullPointerException.
        properties.put("DEFAULT_PWD", adminUser.getPassword() == null ? "" : adminUser.getPassword());
        // The port comes from validateServer and is 0 when the form left the TCP Port blank; it is
        // written as its decimal string.
        properties.put("DEFAULT_TCP", String.valueOf(adminUser.getPort()));
        properties.put("DEFAULT_SERVER", adminUser.getServer());
        properties.put("DEFAULT_USER", adminUser.getUser());

        if (removeStartupFlag) {
            // INITIAL_STARTUP is removed only when the caller asks; addWebServer, the only caller
            // shown, passes true.
            properties.remove("INITIAL_STARTUP");
        }
        
        if (!RemedyHandler.storeProperties(properties, RemedyHandler.getPropertiesFilePath())) {
            throw new ConfigurationException("Properties could not be saved.");
        }
        
        if (!currentProperties.refreshProperties()) {
            throw new ConfigurationException("Properties were saved, but could not be refreshed.");
        }
        
        legacyTaskService.startService();
        SystemInfo.printApplicationInfo();
        SystemInfo.printArServerInfo();
        SystemInfo.printConnectionPooling();
        SystemInfo.printSystemInfoEnd();
    }
    
    /**
     * Writes only the two local admin keys over the loaded properties, then reloads them. A save
     * failure raises ConfigurationException, and an exception thrown by refreshProperties is
     * wrapped in the same type.
     */
    private void saveLocalAdminProperties(ActionRequest request) throws InstallerException {
        CurrentProperties currentProperties = new CurrentProperties();
        Properties properties = currentProperties.getProperties();
        
        Map<String,String> localAdministratorProperties = this.getLocalAdministratorProperties(request);
        for (Map.Entry<String, String> localAdministratorProperty : localAdministratorProperties.entrySet()) {
            properties.put(localAdministratorProperty.getKey(), localAdministratorProperty.getValue());
        }
        
        if (!RemedyHandler.storeProperties(properties, RemedyHandler.getPropertiesFilePath())) {
            throw new ConfigurationException("Properties could not be saved.");
        }
        
        try {
            currentProperties.refreshProperties();
        } catch(Exception e) {
            throw new ConfigurationException(e.getMessage(), e);
        }
    }
    
    /**
     * The posted ConfigurationUser values are merged into the session map before validation, so a
     * failed attempt still shows what was typed. Blank fields are rejected with their labels; for
     * example, an empty Login ID gives "Missing required parameters: Login ID". The credentials
     * are written to the properties file before authentication is attempted. Any authentication
     * failure is wrapped as an InstallerException, which the local-admin POST turns into the form
     * with a message.
     */
    private void validateLocalAdministrator(ActionRequest request) throws InstallerException {
        Map<String,String> localAdminProperties = this.getLocalAdministratorProperties(request);
        ParameterMap parameterMap = ParameterObjectBuilder.build(request.getParameters());
        Map<String,String> postedConfigAdminProperties = parameterMap.getMap("ConfigurationUser");
        for (Map.Entry<String, String> postedConfigAdminProperty : postedConfigAdminProperties.entrySet()) {
            localAdminProperties.put(postedConfigAdminProperty.getKey(), postedConfigAdminProperty.getValue());
        }
        request.setSessionAttribute(HttpAttribute.PROPERTIES_CONFIG_USER, localAdminProperties);

        try {
            LinkedHashMap<String,String> requiredParameters = new LinkedHashMap<String,String>() {{
                put(LOCAL_ADMIN_PROPERTY_USERNAME, "Login ID");
                put(LOCAL_ADMIN_PROPERTY_PASSWORD, "Password");
            }};
            validateParameters(localAdminProperties, requiredParameters);
            
            this.saveLocalAdminProperties(request);
            
            try {
                Authenticator authenticator = new ConfigAuthentication();
                // The third argument is passed as null; the UserContext below is stored only if
                // authenticate returns without throwing.
                authenticator.authenticate(localAdminProperties.get(LOCAL_ADMIN_PROPERTY_USERNAME), localAdminProperties.get(LOCAL_ADMIN_PROPERTY_PASSWORD), null);

                UserContext userContext = new UserContext();
                userContext.setAuthenticated(true);
                userContext.setAuthenticationType("Config");
                // The suffix marks the signed-in name as a configuration-only login; the outer
                // process uses this name when it writes its trace log.
                userContext.setUserName(localAdminProperties.get(LOCAL_ADMIN_PROPERTY_USERNAME) + " (local configuration only)");
                request.setSessionAttribute("UserContext", userContext);
            } catch(Exception e) {
                throw new InstallerException(e);
            }
        } catch(BadRequestException e) {
            throw new InstallerException(e.getMessage(), e);
        }

    }
    
    /**
     * Any identity from an earlier attempt is removed first, so a failed check leaves the session
     * with no identity. The posted ARS map is stored before validation so the form can show the
     * values again. The steps are: check the required fields, parse the port, log in, require a
     * major server version of 7 or higher, require admin rights, examine any existing
     * installation, and for install or upgrade require that admin operations are allowed. Only
     * then are the identity and action stored.
     */
    private Map<String,Object> validateServer(ActionRequest request) throws InstallerException {
        Map<String,Object> results = new LinkedHashMap<>();
        
        if (request.getSessionAttribute(HttpAttribute.SETUP_IDENTITY) != null) {
            request.removeSessionAttribute(HttpAttribute.SETUP_IDENTITY);
        }
        
        ParameterMap parameterMap = ParameterObjectBuilder.build(request.getParameters());
        Map<String,String> arsProperties = parameterMap.getMap("Ars");
        request.setSessionAttribute(HttpAttribute.PROPERTIES_ARS, parameterMap.getMap("Ars"));
        
        String server = arsProperties.get(ARS_PROPERTY_SERVER);
        String portString = arsProperties.get(ARS_PROPERTY_PORT);
        String username = arsProperties.get(ARS_PROPERTY_USERNAME);
        String password = arsProperties.get(ARS_PROPERTY_PASSWORD);
        
        // Validate the required parameters
        LinkedHashMap<String,String> requiredParameters = new LinkedHashMap<String,String>() {{
            put(ARS_PROPERTY_SERVER, "Server Name");
            put(ARS_PROPERTY_USERNAME, "Web User ID");
        }};
        
        try {
            this.validateParameters(arsProperties, requiredParameters);
        } catch(BadRequestException e) {
            throw new InstallerException(e.getMessage(), e);
        }
        
        // A blank port stays 0. A non-numeric one such as "abc" fails with "The port must be an
        // integer value: abc".
        Integer port = 0;
        
        if (StringUtils.isNotBlank(portString)) {
            try {
                port = Integer.valueOf(portString);
            } catch (NumberFormatException e) {
                throw new InstallerException("The port must be an integer value: " + portString, e);
            }
        }
        
        ARServerUser remedyUser = new ARServerUser();
        remedyUser.setPassword(password);
        remedyUser.setPort(port);
        remedyUser.setServer(server);
        remedyUser.setUser(username);
        
        // Attempt to connect to the server
        try {
            logger.info("Testing the connection to the Remedy server with the specified credentials");
            logger.info("  Server:   " + server);
            logger.info("  Port:     " + String.valueOf(port));
            logger.info("  Username: " + username);
            logger.info("  Password:  ******");
            
            // Login to the server at the specified host and port with the provided credentials.
            remedyUser.login();
            
            // Log a success Message
            logger.info("Authenticated to server: '" + server + "' version: " + remedyUser.getServerVersion());
            
            // Only the major version is compared, so any 7.x or later server passes; a 6.x server
            // is rejected with its full version string in the message.
            if (remedyUser.getServerVersionMajor() < 7) {
                throw new InstallerException("Cannot install to Remedy server " + server + ". Remedy server must "
                        + "be at least version 7.0, this server is version " + remedyUser.getServerVersion() + ".");
            }
            
            // Check to make sure the user is a Remedy Administrator
            if (!remedyUser.isAdministrator()) {
                throw new InstallerException(remedyUser.getUser() + " is NOT a Remedy Administrator, cannot continue with this user.");
            }
            
            // Check for an existing installation of Kinetic Request
            Map<String,Object> existingInstallationResults = this.checkExistingInstallation(request, remedyUser);
            String setupAction = (String)existingInstallationResults.get(HttpAttribute.SETUP_ACTION);
            if (Action.INSTALL.equals(setupAction) || Action.UPGRADE.equals(setupAction)) {
                // The keys are the numeric codes requested in getServerInfo. Only the
                // disable-admin-operations flag affects the outcome here.
                Map<Integer, Object> serverInfo = this.getServerInfo(remedyUser);
                Boolean disableAdminOperations = (Boolean)serverInfo.get(142);
                String serverNameAlias = (String)serverInfo.get(89);
                Boolean serverGroupMember = (Boolean)serverInfo.get(192);
                String serverGroupName = (String)serverInfo.get(202);

                if (disableAdminOperations) {
                    throw new InstallerException("The Remedy server " + server + " does NOT allow Admin Operations,"
                            + " Kinetic Setup cannot proceed with this " + setupAction + ".");
                }
                results.putAll(existingInstallationResults);
            } else {
                results.putAll(existingInstallationResults);
            }
            
            // Populate the escalation server value.
            Map<String,String> configurationProperties = this.getConfigurationValueProperties(request);
            // escalationServer defaults to the AR server name just entered; a later
            // configurationValue post can overwrite it through processConfigurationProperties.
            configurationProperties.put("escalationServer", server);
            
            // Store the values in the session
            request.setSessionAttribute(HttpAttribute.SETUP_IDENTITY, remedyUser);
            // The stored ARServerUser is logged out by the finally block below, but it keeps the
            // server, port, user and password that saveProperties and importRemedyObjects read
            // later.
            request.setSessionAttribute(HttpAttribute.SETUP_ACTION, setupAction);
        } catch(ARException e) {
            throw new InstallerException(e.getMessage(), e);
        }
        finally {
            // Runs on success and on every failure, so the connection opened by login is released
            // whatever the outcome.
            remedyUser.logout();
        }
        return results;
    }
    
    /**
     * Builds the server form model from the session's ARS map, or from an empty-string map before
     * the first post. Server and user are marked required, and the password is flagged sensitive;
     * the JSP receives the model through toJsonObject.
     */
    private ConfigurablePropertyMap getArsConfigurableProperties(ActionRequest request) {
        Map<String,String> arsProperties = this.getArsProperties(request);
        ConfigurablePropertyMap arsPropertiesMap = new ConfigurablePropertyMap(
                "Kinetic EFM is a great product"
        );
        arsPropertiesMap.addAll(
            new ConfigurableProperty(ARS_PROPERTY_SERVER)
                .setDescription("")
                .setIsRequired(true)
                .setLabel("Server Name")
                .setValue(arsProperties.get(ARS_PROPERTY_SERVER)),
            new ConfigurableProperty(ARS_PROPERTY_PORT)
                .setDescription("")
                .setLabel("TCP Port")
                .setValue(arsProperties.get(ARS_PROPERTY_PORT)),
            new ConfigurableProperty(ARS_PROPERTY_USERNAME)
                .setDescription("")
                .setIsRequired(true)
                .setLabel("Web User ID")
                .setValue(arsProperties.get(ARS_PROPERTY_USERNAME)),
            new ConfigurableProperty(ARS_PROPERTY_PASSWORD)
                .setDescription("")
                .setIsRequired(false)
                .setIsSensitive(true)
                .setLabel("Web User Password")
                .setValue(arsProperties.get(ARS_PROPERTY_PASSWORD))
        );
        return arsPropertiesMap;
    }
    
    /**
     * The values may be null when neither the session nor the properties file holds credentials;
     * both fields are marked required to match validateLocalAdministrator.
     */
    private ConfigurablePropertyMap getLocalAdministratorConfigurableProperties(ActionRequest request) {
        Map<String,String> configUserProperties = this.getLocalAdministratorProperties(request);
        ConfigurablePropertyMap localAdministratorPropertiesMap = new ConfigurablePropertyMap(
                "Kinetic EFM is a great product"
        );
        localAdministratorPropertiesMap.addAll(
            new ConfigurableProperty(LOCAL_ADMIN_PROPERTY_USERNAME)
                .setDescription("")
                .setIsRequired(true)
                .setLabel("Login ID")
                .setValue(configUserProperties.get(LOCAL_ADMIN_PROPERTY_USERNAME)),
            new ConfigurableProperty(LOCAL_ADMIN_PROPERTY_PASSWORD)
                .setDescription("")
                .setIsRequired(true)
                .setIsSensitive(true)
                .setLabel("Password")
                .setValue(configUserProperties.get(LOCAL_ADMIN_PROPERTY_PASSWORD))
        );
        return localAdministratorPropertiesMap;
    }
    
    /**
     * Collects the label of every blank required key in the map's insertion order and reports them
     * all in one exception. isBlank treats null, empty and whitespace-only as missing. For
     * example, an Ars map with server "" and user " " gives "Missing required parameters: Server
     * Name, Web User ID".
     */
    private void validateParameters(Map<String,String> parameters, LinkedHashMap<String,String> requiredParameters)
                                        throws BadRequestException {
        List<String> missingParameters = new ArrayList<>();
        for (Map.Entry<String,String> requiredParameter : requiredParameters.entrySet()) {
            String requiredParameterName = requiredParameter.getKey();
            String requiredParameterLabel = requiredParameter.getValue();
            if (StringUtils.isBlank(parameters.get(requiredParameterName))) {
                missingParameters.add(requiredParameterLabel);
            }
        }
        
        if (missingParameters.size() > 0) {
            throw new BadRequestException("Missing required parameters: " + StringUtils.join(missingParameters, ", "));
        }
    }
    
    /**
     * Asks the server for four values in one call and normalises them: integer flags become
     * Booleans, true only when the value is exactly 1. The group name becomes "" when it is
     * absent, and the alias becomes its string form. ARException is logged and rethrown as an
     * InstallerException.
     */
    private Map<Integer, Object> getServerInfo(ARServerUser adminUser)
                                        throws InstallerException {
        Map<Integer, Object> results = new HashMap<>();
        int DISABLE_ADMIN_OPERATIONS = 142;
        int SERVERGROUP_MEMBER = 192;
        int SERVERGROUP_NAME = 202;
        int SERVER_NAME_ALIAS = 89;
        
        try {
            ServerInfoMap serverInfo = adminUser.getServerInfo(
                new int[] {
                    DISABLE_ADMIN_OPERATIONS,
                    SERVERGROUP_MEMBER,
                    SERVERGROUP_NAME,
                    SERVER_NAME_ALIAS
                });
            // Only the group name is guarded against a missing Value or payload; the other three
            // are dereferenced directly.
            Value serverGroupValue = (Value)serverInfo.get(SERVERGROUP_NAME);
            String serverGroupName = "";
            if (serverGroupValue != null && serverGroupValue.getValue() != null) {
                serverGroupName = serverGroupValue.getValue().toString();
            }
            
            results.put(DISABLE_ADMIN_OPERATIONS, (Boolean)(((Value)serverInfo.get(DISABLE_ADMIN_OPERATIONS)).getIntValue() == 1));
            results.put(SERVERGROUP_MEMBER, (Boolean)(((Value)serverInfo.get(SERVERGROUP_MEMBER)).getIntValue() == 1));
            results.put(SERVERGROUP_NAME, serverGroupName);
            results.put(SERVER_NAME_ALIAS, ((Value)serverInfo.get(SERVER_NAME_ALIAS)).getValue().toString());
        } catch(ARException e) {
            String message = "Unable to retrieve the server information";
            logger.error(message);
            throw new InstallerException(message, e);
        }
        
        return results;
    }
    
    /**
     * Decides the setup action. When no version record is found, it tries a version read from
     * workflow and then the presence of the KS_SRV_CustomerSurvey_base form, either of which means
     * upgrade; with neither, it is a new install. When a record exists, its release date is
     * compared as a string with String.compareTo against this build's date. Sorting before means
     * upgrade, sorting after means version mismatch, and equal means only a web server is added.
     */
    private Map<String,Object> checkExistingInstallation(ActionRequest request, ARServerUser remedyUser)
                                                                            throws InstallerException {
        Map<String,Object> results = new HashMap<>();
        String server = remedyUser.getServer();
        logger.info("Checking for a previous installation of Kinetic Request and Kinetic Survey on Remedy server: \"" + server + "\".");
        Map<String,String> existingRelease = ExistingInstallation.getVersionInformation(remedyUser);
        String existingReleaseDate = null;
        String existingReleaseVersion = null;
        if (existingRelease != null && !existingRelease.isEmpty()) {
            // Only the first entry of the returned map is used: its key is taken as the release
            // date and its value as the version.
            Map.Entry<String,String> existingReleaseEntry = existingRelease.entrySet().iterator().next();
            existingReleaseDate = existingReleaseEntry.getKey();
            existingReleaseVersion = existingReleaseEntry.getValue();
        }

        if (existingReleaseDate == null) {
            String versionFromWorkflow = ExistingInstallation.getLegacyVersionFromActiveLink(remedyUser);
            if (StringUtils.isNotBlank(versionFromWorkflow)) {
                logger.info("An older version of Kinetic Request and Kinetic Survey is installed on server " + server + ".  The installed version " + versionFromWorkflow + " was determined from workflow.");
                // existingReleaseDate is still null on this path, so the date attribute is
                // recorded as null while the version comes from workflow.
                results.put("installed-release-date", existingReleaseDate);
                results.put("installed-version", versionFromWorkflow);
                results.put(HttpAttribute.SETUP_ACTION, Action.UPGRADE);
            } else if (ExistingInstallation.checkExistingForm(remedyUser, "KS_SRV_CustomerSurvey_base")) {
                logger.info("An older version of Kinetic Request and Kinetic Survey is installed on server " + server + ".  The exact installed version could not be determined.");
                results.put("installed-release-date", existingReleaseDate);
                // Both the date and the version are null here, because neither a record nor a
                // workflow version was found.
                results.put("installed-version", existingReleaseVersion);
                results.put(HttpAttribute.SETUP_ACTION, Action.UPGRADE);
            } else {
                logger.info("Kinetic Request and Kinetic Survey is not installed on server " + server + ".");
                results.put(HttpAttribute.SETUP_ACTION, Action.INSTALL);
            }
        } else if (existingReleaseDate.compareTo(Version.getReleaseDate()) < 0) {
            logger.info("Kinetic Request and Kinetic Survey version " + existingReleaseVersion + " is installed on server " + server + ", which is older than this version " + Version.getVersion() + ".");
            results.put("installed-release-date", existingReleaseDate);
            results.put("installed-version", existingReleaseVersion);
            results.put(HttpAttribute.SETUP_ACTION, Action.UPGRADE);
        } else if (existingReleaseDate.compareTo(Version.getReleaseDate()) > 0) {
            logger.info("Kinetic Request and Kinetic Survey version " + existingReleaseVersion + " is installed on server " + server + ", which is newer than this version " + Version.getVersion() + ".");
            results.put("installed-release-date", existingReleaseDate);
            results.put("installed-version", existingReleaseVersion);
            results.put(HttpAttribute.SETUP_ACTION, Action.VERSION_MISMATCH);
        } else if (existingReleaseDate.compareTo(Version.getReleaseDate()) == 0) {
            logger.info("Kinetic Request and Kinetic Survey " + Version.getVersion() + " is already installed on server " + server + ".");
            results.put(HttpAttribute.SETUP_ACTION, Action.ADD_WEB_SERVER);
            // For an add-web-server run, the entire current properties file is copied into the
            // session web map. saveProperties later writes those entries back with the new
            // identity applied on top.
            Map<String,String> webProperties = new HashMap<>();
            Properties properties = new CurrentProperties().getProperties();
            for (String property : properties.stringPropertyNames()) {
                webProperties.put(property, properties.getProperty(property));
            }
            request.setSessionAttribute(HttpAttribute.PROPERTIES_WEB, webProperties);
        }

        // Upgrades check the answer field length. A value other than 4000 is only logged as a
        // warning and does not stop the upgrade. The length is passed to the page in request
        // scope, not through the returned map.
        if (StringUtils.equals((String)results.get(HttpAttribute.SETUP_ACTION), Action.UPGRADE)) {
            Integer fullAnswerFieldLength = ExistingInstallation.checkFullAnswerFieldLength(remedyUser);
            if (fullAnswerFieldLength != null && fullAnswerFieldLength != 4000) {
                logger.warn("*** WARNING *** - the 'Full Answer' field on the \"KS_SRV_SurveyAnswer\" form has been changed by the customer to " + fullAnswerFieldLength + " characters. This may result in submitted answer truncation if the user continues with the upgrade.");
            }
            request.setAttribute("full-answer-field-length", fullAnswerFieldLength);
        }
        
        return results;
    }
    
    /**
     * Unlike the other getters, the empty default map is not stored in the session; it only feeds
     * the form until the first server post stores the real map.
     */
    private Map<String,String> getArsProperties(ActionRequest request) {
        Map<String,String> arsProperties = (Map<String,String>)request.getSessionAttribute(HttpAttribute.PROPERTIES_ARS);
        if (arsProperties == null) {
            arsProperties = new LinkedHashMap<String,String>() {{
                put(ARS_PROPERTY_SERVER, "");
                put(ARS_PROPERTY_PORT, "");
                put(ARS_PROPERTY_USERNAME, "");
                put(ARS_PROPERTY_PASSWORD, "");
            }};
        }
        return arsProperties;
    }
    
    /**
     * On first read, the credentials come from the saved properties file and are cached in the
     * session. Later calls, and the merges in validateLocalAdministrator, work on that cached map.
     */
    private Map<String,String> getLocalAdministratorProperties(ActionRequest request) {
        Map<String,String> localAdminCredentials = (Map<String,String>)request.getSessionAttribute(HttpAttribute.PROPERTIES_CONFIG_USER);
        if (localAdminCredentials == null) {
            Properties properties = new CurrentProperties().getProperties();
            localAdminCredentials = new LinkedHashMap<String,String>() {{
                put(LOCAL_ADMIN_PROPERTY_USERNAME, properties.getProperty(LOCAL_ADMIN_PROPERTY_USERNAME));
                put(LOCAL_ADMIN_PROPERTY_PASSWORD, properties.getProperty(LOCAL_ADMIN_PROPERTY_PASSWORD));
            }};
            request.setSessionAttribute(HttpAttribute.PROPERTIES_CONFIG_USER, localAdminCredentials);
        }
        return localAdminCredentials;
    }
    
    private Map<String,String> getConfigurationValueProperties(ActionRequest request) {
        Map<String,String> configurationValueProperties = (Map<String,String>)request.getSessionAttribute(HttpAttribute.PROPERTIES_CONFIG);
        if (configurationValueProperties == null) {
            configurationValueProperties = new LinkedHashMap<>();
            configurationValueProperties.put("defaultTaskVersion", "Kinetic Task 4+");
            HttpServletRequest servletRequest = request.getServletRequest();
            String defaultWebServer = servletRequest.getScheme() + "://" + servletRequest.getServerName();
            if (servletRequest.getServerPort() != 80 && servletRequest.getServerPort() != 443) {
                defaultWebServer += ":" + servletRequest.getServerPort();
            }
            if (servletRequest.getContextPath().length() > 0) {
                defaultWebServer += servletRequest.getContextPath();
            }
            defaultWebServer += "/";
            configurationValueProperties.put("defaultWebServer", defaultWebServer);
            request.setSessionAttribute(HttpAttribute.PROPERTIES_CONFIG, configurationValueProperties);
        }
        return configurationValueProperties;
    }
    
    /**
     * The empty map is stored at once, so the merge in processConfigurationProperties updates the
     * stored object.
     */
    private Map<String,String> getTask4Properties(ActionRequest request) {
        Map<String,String> task4Properties = (Map<String,String>)request.getSessionAttribute(HttpAttribute.PROPERTIES_CONFIG_TASK4);
        if (task4Properties == null) {
            task4Properties = new LinkedHashMap<>();
            request.setSessionAttribute(HttpAttribute.PROPERTIES_CONFIG_TASK4, task4Properties);
        }
        return task4Properties;
    }
    
    /**
     * The same map is filled by checkExistingInstallation for add-web-server runs, extended in
     * importRemedyObjects, and read by saveProperties.
     */
    private Map<String,String> getWebProperties(ActionRequest request) {
        Map<String,String> webProperties = (Map<String,String>)request.getSessionAttribute(HttpAttribute.PROPERTIES_WEB);
        if (webProperties == null) {
            webProperties = new LinkedHashMap<>();
            request.setSessionAttribute(HttpAttribute.PROPERTIES_WEB, webProperties);
        }
        return webProperties;
    }
    
    /**
     * Called only for the side effect of the three getters, which create and store any missing
     * map.
     */
    private void initializeAllProperties(ActionRequest request) {
        this.getConfigurationValueProperties(request);
        this.getTask4Properties(request);
        this.getWebProperties(request);
    }
    
    /**
     * GET and POST share one handler; the routing method checks isGet and isPost itself.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        process(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        process(request, response);
    }
    
    /**
     * Wraps the request, publishes the wrapper for JSPs, and sets the logging context. It then
     * routes the request and turns its outcome into a response. An uncommitted response becomes a
     * 404, an InstallerException becomes a 400, and any other exception becomes a 500. Each is
     * sent as JSON when the client accepts it, and otherwise as an error page with the message
     * placed in the session. The logging context is popped on every path.
     */
    private void process(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // Create a request object to provide convenience methods for the current request.
        ActionRequest actionRequest = new ActionRequest(request, response);
        // Store the request object in request scope, so it can be easily accessed from JSPs.
        request.setAttribute(ActionRequest.class.getName(), actionRequest);
        // The user context is read only to name the caller in the trace log.
        UserContext userContext = (UserContext)actionRequest.getSessionAttribute("UserContext");
        try {
            // Log the request information.
            if (logger.isTraceEnabled()) {
                // Requests carrying the XMLHttpRequest header are labelled asynchronous in the
                // trace log.
                String requestType = "XMLHttpRequest".equals(request.getHeader("X-Requested-With"))
                                         ? " asynchronous request" : " request";
                if (userContext == null) {
                    logger.trace("{WEB} Incoming anonymous " + request.getMethod() + requestType + " for " + this.getClass().getName() + ":");
                } else {
                    logger.trace("{WEB} Incoming " + request.getMethod() + requestType + " by " + userContext.getUserName() + " for " + this.getClass().getName() + ":");
                }
                logger.trace("  Request URI:  " + request.getRequestURI());
                logger.trace("  Servlet Path: " + request.getServletPath());
                logger.trace("  Context Path: " + request.getContextPath());
            }
            LoggingUtils.setContext(COMPONENT_CONTEXT);
            // Process the request.
            this.process(actionRequest);
            // If this request has been never handled, render a 404 page or send a JSON response.
            if (!response.isCommitted()) {
                // An uncommitted response means no branch rendered or redirected, for example an
                // unhandled button value, so the request is reported as Not Found.
                if (actionRequest.acceptsJson()) {
                    Map<String,Object> responseData = new LinkedHashMap<>();
                    responseData.put("messageType", "error");
                    responseData.put("message", "Not Found");
                    actionRequest.renderJson(404, responseData);
                } else {
                    actionRequest.setSessionAttribute("messageType", "error");
                    actionRequest.setSessionAttribute("message", "Not Found");
                    request.setAttribute("error", new RuntimeException(
                        "Unknown route: (" + request.getMethod() + ") " + actionRequest.getContextRelativeUri()));
                    try {
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    }
                    catch (IOException ioe) {
                        // IOException is rethrown unchecked; being inside the try, it is then
                        // handled by the generic catch below.
                        throw new RuntimeException(ioe);
                    }
                }
            }
        }
        // If an installer exception was thrown, render a 400 Error page or send a JSON response.
        catch (InstallerException e) {
            // ConfigurationException extends InstallerException, so failures to save or refresh
            // properties are reported here as 400 rather than 500.
            logger.error(e.getMessage(), e);
            if (actionRequest.acceptsJson()) {
                Map<String,Object> responseData = new LinkedHashMap<>();
                responseData.put("messageType", "error");
                responseData.put("message", e.getMessage());
                actionRequest.renderJson(400, responseData);
            } else {
                actionRequest.setSessionAttribute("messageType", "error");
                actionRequest.setSessionAttribute("message", e.getMessage());
                request.setAttribute("error", e);
                try {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                } catch (IOException ioe) {
                    throw new RuntimeException(ioe);
                }
            }
        }
        // For any other exception, render a 500 Error page or send a JSON response.
        catch (Exception e) {
            // Anything else, including runtime errors from the AR API or the properties code, is
            // logged with its stack trace and rendered as a 500 through renderError.
            logger.error("An unexpected exception was encountered during installation.", e);
            if (actionRequest.acceptsJson()) {
                Map<String,Object> responseData = new LinkedHashMap<>();
                responseData.put("messageType", "error");
                responseData.put("message", e.getMessage());
                actionRequest.renderJson(500, responseData);
            } else {
                actionRequest.setSessionAttribute("messageType", "error");
                actionRequest.setSessionAttribute("message", e.getMessage());
                actionRequest.setAttribute("error", e);
                actionRequest.renderError(500, e);
            }
        } finally {
            // Pairs with setContext above, so the component tag does not leak onto the next
            // request served by this thread.
            LoggingUtils.popContext();
        }
    }
    
    /**
     * Raised when properties cannot be saved or reloaded. As an InstallerException subtype, it is
     * caught by the local-admin POST handler and reported as a 400 by the outer process.
     */
    private static class ConfigurationException extends InstallerException {
        public ConfigurationException(String message) {
            super(message);
        }
        
        public ConfigurationException(String message, Exception cause) {
            super(message, cause);
        }
    }
}
