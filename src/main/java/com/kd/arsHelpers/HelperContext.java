/*
 * Wraps one ARServerUser connection, exposing its settings, managing impersonation and answering
 * group-membership and administrator questions for the effective user. Group lists are fetched
 * from the server on first use and cached in allGroups and myGroups. setImpersonatedUser(String)
 * drops myGroups and the cached administrator flag when the impersonated name changes, so later
 * checks refetch for the new user. getMyGroupsMap briefly clears the impersonation on the shared
 * connection to list the impersonated user's groups, then restores it. The static helpers tie the
 * API's client logging to the trace level of the arapi logger and route a call's status messages
 * into log4j.
 */
package com.kd.arsHelpers;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.GroupInfo;
import com.bmc.arsys.api.LoggingInfo;
import com.bmc.arsys.api.StatusInfo;
import com.kd.arsHelpers.utils.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class HelperContext {
    
    private static final Logger logger = Logger.getLogger(HelperContext.class);
    /**
     * Its trace level decides both whether API client logging is enabled in updateLoggingConfig
     * and whether server log messages are written in logLastMessages.
     */
    private static final Logger arapiLogger = Logger.getLogger("com.norlelio.arapi");
    /**
     * Locale given to every connection built from credentials in the constructor below.
     */
    private static final String defaultLocale = "EN";
    
    private ARServerUser context = null;
    /**
     * Only stored and returned here; nothing in this class reads it, and getCopy does not carry it
     * over.
     */
    private int tzOffset = 0;

    /**
     * Keyed by the group id as a decimal string; filled once by getGroupsMap and never reset for
     * the life of this object.
     */
    private TreeMap<String, GroupInfo> allGroups;
    /**
     * Same keying as allGroups, but holds only the effective user's groups; set back to null
     * whenever the impersonated user changes.
     */
    private TreeMap<String, GroupInfo> myGroups;
    /**
     * Three states: null means not yet worked out for the current impersonated user, otherwise the
     * cached answer from isAdminUser.
     */
    private Boolean isImpersonatedUserAnAdministrator = null;

    /**
     * Keeps the given object itself, so impersonation set through this helper changes that same
     * ARServerUser.
     */
    public HelperContext(ARServerUser context) {
        this.context = context;
    }
    
    public HelperContext(String userName, String password, String serverName, int tcp, int rpc) throws ARException {
        // Passes a null client type, so the connection keeps whatever client type ARServerUser
        // starts with.
        this(userName, password, serverName, tcp, rpc, null);
    }

    public HelperContext(
        String username,
        String password,
        String server,
        int tcp,
        int rpc,
        Integer clientType
    ) throws ARException {
        // Only configures the connection; no login is attempted here.
        context = new ARServerUser();
        context.setUser(username);
        context.setPassword(password);
        context.setServer(server);
        context.setPort(tcp);
        context.setLocale(defaultLocale);
        // An rpc value of 0 leaves the default queue in place; any other value selects a private
        // RPC queue.
        if (rpc!=0) context.usePrivateRpcQueue(rpc);
        if (clientType != null) context.setClientType(clientType);
        // Logging is attached switched off; updateLoggingConfig turns it on later only while the
        // arapi logger traces.
        LoggingInfo loggingInfo = new LoggingInfo();
        loggingInfo.setType(17L);
        loggingInfo.setWriteToFileOrStatus(2L);
        loggingInfo.enable(false);
        // A failure to attach logging is only warned about, so the constructor still returns a
        // usable connection.
        try {
            context.setLogging(loggingInfo);
        } catch (ARException e) {
            logger.warn("Failed to enable ARServerUser logging", e);
        }
    }

    public ARServerUser getContext() {
        return context;
    }
    
    public void setContext(ARServerUser context) {
        this.context = context;
    }

    public int getTimezoneOffset() {
        return tzOffset;
    }
    
    public void setTimezoneOffset(int tzOffset) {
        this.tzOffset = tzOffset;
    }

    public String getAuthentication() {
        // Maps a missing authentication string to "" so callers never get null.
        return context.getAuthentication() == null ? "" : context.getAuthentication();
    }

    public void setAuthentication(String authentication) {
        context.setAuthentication(authentication);
    }

    public int getClientType() {
        return context.getClientType();
    }

    public void setClientType(int clientType) {
        context.setClientType(clientType);
    }

    public String getImpersonatedUser() {
        return context.getImpersonatedUser();
    }

    public String getPassword() {
        // While impersonating, the stored password belongs to the login user, not to the name
        // getUserName reports, so an empty string is returned instead.
        return isImpersonating() ? "" : context.getPassword();
    }

    public int getRpcPort() {
        return context.getServerRpcQueueNumber();
    }

    public String getServerName() {
        return context.getServer();
    }

    public int getTcpPort() {
        return context.getPort();
    }

    public String getUserName() {
        return isImpersonating() ? context.getImpersonatedUser() : context.getUser();
    }
    

    /**
     * When impersonating someone other than the login user, the answer comes from that user's
     * cached groups, where a group with id 1 counts as administrator; otherwise the server is
     * asked directly through context.isAdministrator(). For example, logging in as U and
     * impersonating U takes the direct branch. An ARException is logged and yields false.
     */
    public boolean isAdminUser() {
        boolean isAdministrator = false;
        try {
            if (isImpersonating() && !StringUtils.equals(context.getUser(), context.getImpersonatedUser())) {
                if (isImpersonatedUserAnAdministrator == null) {
                    isImpersonatedUserAnAdministrator = false;
                    Map<String, GroupInfo> groupsMap = getMyGroupsMap();
                    for (GroupInfo group : groupsMap.values()) {
                        if (group.getId() == 1) {
                            isImpersonatedUserAnAdministrator = true;
                            break;
                        }
                    }
                }
                // The flag computed above is reused until setImpersonatedUser switches to a
                // different name.
                isAdministrator = isImpersonatedUserAnAdministrator;
            } else {
                isAdministrator = context.isAdministrator();
            }
        } catch (ARException e) {
            logger.warn("There was a problem checking if the HelperContext is an Administrator.", e);
        }
        return isAdministrator;
    }

    public boolean isImpersonating() {
        // Both null and an empty name count as not impersonating.
        return getImpersonatedUser() != null && getImpersonatedUser().length() > 0;
    }

    public void setImpersonatedUser(String userName) throws ARException {
        // Caches are kept when the same name is set again and dropped only when the name differs,
        // so the next membership check refetches groups for the new user.
        if (!StringUtils.equals(userName, context.getImpersonatedUser())) {
            isImpersonatedUserAnAdministrator = null;
            myGroups = null;
        }
        context.setImpersonatedUser(userName);
    }

    public void setImpersonatedUser(String userName, String password) throws ARException {
        setImpersonatedUser(userName, password, "");
    }

    public void setImpersonatedUser(String userName, String password, String authString) throws ARException {
        // Proves the credentials by logging in and out on a separate copy; a failed login throws
        // ARException before the shared connection is touched, leaving the current impersonation
        // as it was.
        ARServerUser impersonatedUser = copyContext(context);
        // The copy inherits the current impersonation, which is cleared so the login runs as
        // userName itself.
        impersonatedUser.setImpersonatedUser(null);
        impersonatedUser.setUser(userName);
        impersonatedUser.setPassword(password);
        impersonatedUser.setAuthentication(authString);
        impersonatedUser.login();
        impersonatedUser.logout();
        // The shared connection keeps its own login user and only gains the impersonated name.
        setImpersonatedUser(userName);
    }

    public ARServerUser getContextCopy() throws ARException {
        return copyContext(context);
    }
    
    public HelperContext getCopy() throws ARException {
        // The new helper starts with empty group caches and a zero timezone offset.
        return new HelperContext(getContextCopy());
    }
    
    /**
     * This method takes a group name as a String and returns a boolean if the context
     * is a member of that group OR if the user has admin rights.
     */
    public boolean userIsMemberOfGroup(String groupName) throws ARException {
        if ("Public".equals(groupName) || isAdminUser()) {
            return true;
        } else {
            // Compares groupName against every name of every group the effective user belongs to,
            // using case-sensitive equals; "Public" and administrators were accepted above without
            // a server call.
            Map<String, GroupInfo> groupsMap = getMyGroupsMap();
            for (GroupInfo group : groupsMap.values()) {
                for (String name : group.getGroupNames()) {
                    if (name.equals(groupName)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    // Returns false if groupNames is null.
    public boolean userIsMemberOfGroup(String[] groupNames) throws ARException {
        if (groupNames != null) {
            // Stops at the first group that matches.
            for (String groupName : groupNames) {
                if (userIsMemberOfGroup(groupName)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean userIsMemberOfGroupById(String groupId) throws ARException {
        // A null id is rejected before the administrator check, so even administrators get false
        // for it.
        if (groupId == null) {
            return false;
        } else if ("0".equals(groupId) || isAdminUser()) {
            return true;
        } else {
            Map<String, GroupInfo> groupsMap = getMyGroupsMap();
            // Ids must match the decimal keys built in getMyGroupsMap exactly: "1" matches group
            // id 1, while " 1" or "01" do not.
            return groupsMap.containsKey(groupId);
        }
    }
    
    public boolean userIsMemberOfGroupById(String[] groupIds) throws ARException {
        if (groupIds != null) {
            for (String groupId : groupIds) {
                // Returns true at the first id that matches, so the result is an any-of test.
                if (userIsMemberOfGroupById(groupId)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public static void updateLoggingConfig(ARServerUser user) {
        // Does nothing when no LoggingInfo is attached; otherwise the client logging flag follows
        // the arapi logger's trace level at the moment of the call.
        LoggingInfo config = user.getLogging();
        if (config != null) {
            if (arapiLogger.isTraceEnabled()) {
                config.enable(true);
            } else {
                config.enable(false);
            }
        }
    }
    
    public static void logLastMessages(ARServerUser user) {
        // Reads the status messages left by the most recent API call on this user.
        List<StatusInfo> messages = user.getLastStatus();
        if (messages != null) {
            for (StatusInfo info : messages) {
                // Messages numbered 8914 are written only at trace level on the arapi logger,
                // never as warnings or notes.
                if (info.getMessageNum() == 8914L) {
                    if (arapiLogger.isTraceEnabled()) {
                        // Each newline in the text is followed by four spaces, so multi-line
                        // server output appears indented under the header.
                        arapiLogger.trace("ARS SERVER LOG (8914):\n    "+info.getMessageText().trim().replaceAll("\\n", "\n    "));
                    }
                } else {
                    // Message type 1 is a warning, 0 is a note
                    if (1 == info.getMessageType()) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("ARS WARNING (").append(info.getMessageNum()).append("): ");
                        builder.append(info.getMessageText());
                        // Appended text is added after " --- " only when it is not blank.
                        if (info.getAppendedText() != null && !"".equals(info.getAppendedText().trim())) {
                            builder.append(" --- ").append(info.getAppendedText());
                        }
                        // Warnings 66 and 60 are lowered to trace; every other warning number is
                        // logged at warn.
                        if (info.getMessageNum() == 66L) {
                            logger.trace(builder.toString());
                        } else if (info.getMessageNum() == 60L) {
                            logger.trace(builder.toString());
                        } else {
                            logger.warn(builder.toString());
                        }
                    } else if (0 == info.getMessageType()) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("ARS NOTE (").append(info.getMessageNum()).append("): ");
                        builder.append(info.getMessageText());
                        if (info.getAppendedText() != null && !"".equals(info.getAppendedText().trim())) {
                            builder.append(" --- ").append(info.getAppendedText());
                        }
                        logger.info(builder.toString());
                    } else {
                        // Message types other than 0 and 1 are logged at warn without their
                        // appended text.
                        logger.warn("ARS UNKNOWN TYPE ("+info.getMessageNum()+"): " + info.getMessageText());
                    }
                }
            }
        }
    }
    
    /**
     * This method does a SHALLOW copy of an incoming context.
     */
    private static ARServerUser copyContext(ARServerUser context) throws ARException {
        // Builds a new ARServerUser with no session of its own, copying user, password,
        // impersonated user, server, port, RPC queue, authentication, locale, time zone and client
        // type.
        ARServerUser contextCopy = new ARServerUser();
        contextCopy.setUser(context.getUser());
        contextCopy.setPassword(context.getPassword());
        contextCopy.setImpersonatedUser(context.getImpersonatedUser());
        contextCopy.setServer(context.getServer());
        contextCopy.setPort(context.getPort());
        // The queue number is passed through even when it is 0, unlike the constructor, which
        // skips 0.
        contextCopy.usePrivateRpcQueue(context.getServerRpcQueueNumber());
        contextCopy.setAuthentication(context.getAuthentication());
        contextCopy.setLocale(context.getLocale());
        contextCopy.setTimeZone(context.getTimeZone());
        contextCopy.setClientType(context.getClientType());
        LoggingInfo loggingInfo = context.getLogging();
        // Logging is set on the copy only when the source has some, so updateLoggingConfig on the
        // copy is a no-op otherwise.
        if (loggingInfo != null) {
            contextCopy.setLogging(loggingInfo);
        }
        return contextCopy;
    }
    
    /**
     * This method makes sure that the myGroups map is populated. If this is 
     * called on an impersonated user, it will return the impersonated user's
     * groups!
     * 
     * @return TreeMap
     * @throws ARException
     */
    private TreeMap<String, GroupInfo> getMyGroupsMap() throws ARException {
        if (myGroups == null) {
            List<GroupInfo> groups;
            if (isImpersonating()) {
                // The list call runs with impersonation cleared, so it is made as the login user
                // while asking for the impersonated user's groups.
                String impersonatedUser = context.getImpersonatedUser();
                context.setImpersonatedUser(null);
                try {
                    groups = context.getListGroup(impersonatedUser, null);
                } finally {
                    // The impersonated user is put back even if getListGroup throws.
                    context.setImpersonatedUser(impersonatedUser);
                }
            } else {
                groups = context.getListGroup(context.getUser(), null);
            }
            myGroups = new TreeMap<>();
            for (GroupInfo group : groups) {
                // String keys come from String.valueOf(id), for example id 1 gives "1", which is
                // the form userIsMemberOfGroupById expects.
                myGroups.put(String.valueOf(group.getId()), group);
            }
        }
        return myGroups;
    }
    
    /**
     * This private method returns a treemap of all the group information with the 
     * keys as group IDs.
     * 
     * @return TreeMap
     * @throws ARException
     */
    private TreeMap<String, GroupInfo> getGroupsMap() throws ARException {
        if (allGroups == null) {
            // Null arguments ask the server for every group; the result is cached with no way to
            // refresh it.
            List<GroupInfo> groups = context.getListGroup(null, null);
            allGroups = new TreeMap<>();
            for (GroupInfo group : groups) {
                allGroups.put(String.valueOf(group.getId()), group);
            }
        }
        return allGroups;
    }
    
    
    
//==============================================================================
//An area for deprecated methods:
//==============================================================================

    @Deprecated
    public HelperContext(ARServerUser user, int tcp, int rpc) throws ARException {
        // Builds a fresh connection from the given user's name, password, server and client type,
        // but uses the explicit tcp and rpc values instead of that user's ports; impersonation and
        // authentication are not carried over.
        this(
            user.getUser(), 
            user.getPassword(), 
            user.getServer(), 
            tcp, 
            rpc, 
            user.getClientType()
        );
    }
    
    @Deprecated
    private String adminUser = null;
    
    @Deprecated
    public String getAdminUser() {
        // Returns the login user even while impersonating.
        return context.getUser();
    }

    @Deprecated
    private void setAdminUser(String userName) {
        adminUser = userName;
    }

    @Deprecated
    public void login() throws ARException {
        context.login();
    }

    @Deprecated
    public void logout() {
        try {
            // Any error from logout is logged and swallowed, so callers never see it.
            context.logout();
        } catch (Exception e) {
            logger.warn("There was an error logging '"+context.getUser()+"' out.", e);
        }
    }

    @Deprecated
    public void login(String ip) throws ARException {
        context.login();
    }

    @Deprecated
    public Hashtable getAllGroups() throws ARException {
        // A new Hashtable is made on each call; its values are the cached GroupInfo objects.
        Hashtable result = new Hashtable<>();
        for (Map.Entry<String, GroupInfo> entry : getGroupsMap().entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }
    
    @Deprecated
    public GroupInfo[] getMyGroups() throws ARException {
        // Order follows the TreeMap's string keys, so group "10" comes before group "2".
        List<GroupInfo> groups = new ArrayList<>(getMyGroupsMap().values());
        return groups.toArray(new GroupInfo[groups.size()]);
    }
    
    @Deprecated
    public String translateToGroupNames(String groupIds) throws ARException {
        if (groupIds == null) {
            return "";
        } else {
            // Ids are separated by semicolons: "1;3" becomes two ids, and a trailing semicolon
            // adds no empty entry.
            return translateToGroupNames(groupIds.split(";"));
        }
    }
    
    @Deprecated
    public String translateToGroupNames(String[] groupIds) throws ARException {
        if (groupIds == null) {
            return "";
        } else {
            StringBuilder buffer = new StringBuilder();
            for (String groupId : groupIds) {
                if (buffer.length() != 0) {
                    buffer.append(",");
                }
                // Each id is looked up among all groups; an unknown id, such as "99" in "1;99", is
                // written back as "99", so the result has the name of group 1, a comma, then 99.
                GroupInfo group = getGroupsMap().get(groupId);
                if (group == null) {
                    buffer.append(groupId);
                } else {
                    buffer.append(group.getName());
                }
            }
            return buffer.toString();
        }
    }

}
