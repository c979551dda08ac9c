/*
 * Holds AR server connection settings and hands each calling thread its own ARServerUser. The user
 * is built lazily on the first getUser() and kept in a ThreadLocal, so threads never share one
 * connection object. cleanup() logs out and discards only the calling thread's user; a thread that
 * calls getUser() again afterwards gets a freshly built one.
 */
package com.norlelio.ksr.adapter;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.LoggingInfo;

import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Credential context useful for acquiring thread-safe ARServerUser objects.
 */
public class AdapterContext {

    private static final Logger logger = Logger.getLogger(AdapterContext.class);

    /**
     * Holds one value per thread, and a value set by one thread is invisible to the others, so
     * cleanup must run on each thread that used getUser.
     */
    private final ThreadLocal<ARServerUser> userThreadLocal = new ThreadLocal<ARServerUser>();

    private final String username;
    private final String password;
    private final String server;
    private final int tcp;
    private final int rpc;
    private final String impersonatedUsername;

    public AdapterContext(String username, String password, String server, int tcp, int rpc) {
        this.username = username;
        this.password = password;
        this.server = server;
        this.tcp = tcp;
        this.rpc = rpc;
        this.impersonatedUsername = null;
    }

    public AdapterContext(String username, String password, String server, int tcp, int rpc, String impersonatedUsername) {
        this.username = username;
        this.password = password;
        this.server = server;
        this.tcp = tcp;
        this.rpc = rpc;
        this.impersonatedUsername = impersonatedUsername;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getServer() {
        return server;
    }

    public int getTcp() {
        return tcp;
    }

    public int getRpc() {
        return rpc;
    }

    public String getImpersonatedUsername() {
        return impersonatedUsername;
    }

    /**
     * Builds the user once per thread from the stored credentials, server and TCP port, then
     * returns that same instance on later calls from the thread.
     */
    public ARServerUser getUser() throws ARException {
        if (userThreadLocal.get() == null) {
            ARServerUser user = new ARServerUser();
            user.setTimeZone(TimeZone.getTimeZone("GMT").getID());

            user.setUser(username);
            user.setPassword(password);
            user.setServer(server);
            user.setPort(tcp);

            // An rpc of 0 leaves the default queue; any other value selects that private RPC
            // queue.
            if (rpc != 0) {
                user.usePrivateRpcQueue(rpc);
            }

            if (impersonatedUsername != null) {
                user.setImpersonatedUser(impersonatedUsername);
            }

            // Logging settings are prepared but switched off with enable(false); if applying them
            // fails, only a warning is logged and the user is still cached and returned.
            LoggingInfo loggingInfo = new LoggingInfo();
            loggingInfo.setType(17L);
            loggingInfo.setWriteToFileOrStatus(2L);
            loggingInfo.enable(false);

            try {
                user.setLogging(loggingInfo);
            } catch (ARException ex) {
                logger.warn("Failed to enable ARServerUser logging",  ex);
            }

            userThreadLocal.set(user);
        }

        return userThreadLocal.get();
    }

    public void cleanup() {
        ARServerUser user = userThreadLocal.get();
        if (user != null) {
            user.logout();
        }

        userThreadLocal.remove();
    }
}
