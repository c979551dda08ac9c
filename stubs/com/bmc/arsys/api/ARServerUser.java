// Stand-in for the AR System Java API (com.bmc.arsys.api), which is not available here: only the
// members the application calls. Server calls go to the stand-in AR server stub.ar.ArServer.
package com.bmc.arsys.api;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import stub.ar.ArRequest;
import stub.ar.ArResponse;

/**
 * A user's connection to an AR server. Setters and getters stay local; every server call is sent, with the
 * user's credentials and impersonated user, to the stand-in server named by setServer/setPort (port 0 means
 * the stand-in's default port 9555), over one socket kept per object (reopened after an idle minute).
 */
public class ARServerUser {
	public static final int DEFAULT_PORT = 9555;
	private static final long IDLE_MILLIS = 60000L;

	private String user;
	private String password;
	private String server;
	private int port;
	private String authentication;
	private int clientType;
	private String timeZone;
	private String locale;
	private String impersonatedUser;
	private LoggingInfo logging;
	private int rpcQueue;
	private List<StatusInfo> lastStatus;

	private Socket socket;
	private ObjectOutputStream out;
	private ObjectInputStream in;
	private long lastUsed;

	public ARServerUser() {
	}

	public ARServerUser(String user, String password, String authentication, String server, int port) {
		this.user = user;
		this.password = password;
		this.authentication = authentication;
		this.server = server;
		this.port = port;
	}

	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getServer() { return server; }
	public void setServer(String server) { closeConnection(); this.server = server; }
	public int getPort() { return port; }
	public void setPort(int port) { closeConnection(); this.port = port; }
	public String getAuthentication() { return authentication; }
	public void setAuthentication(String authentication) { this.authentication = authentication; }
	public int getClientType() { return clientType; }
	public void setClientType(int clientType) { this.clientType = clientType; }
	public String getTimeZone() { return timeZone; }
	public void setTimeZone(String timeZone) { this.timeZone = timeZone; }
	public String getLocale() { return locale; }
	public void setLocale(String locale) { this.locale = locale; }
	public String getImpersonatedUser() { return impersonatedUser; }
	public void setImpersonatedUser(String impersonatedUser) { this.impersonatedUser = impersonatedUser; }
	public LoggingInfo getLogging() { return logging; }
	/**
	 * Only stores the LoggingInfo, unlike the real API, which uses it to turn on logging of the
	 * connection's calls.
	 */
	public void setLogging(LoggingInfo logging) throws ARException { this.logging = logging; }

	/** Selects a private RPC queue; the stand-in server has one queue, so the number is only kept. */
	public void usePrivateRpcQueue(int queue) throws ARException {
		this.rpcQueue = queue;
	}

	public int getServerRpcQueueNumber() {
		return rpcQueue;
	}

	/** The messages (notes, warnings) of the last call; may be null. */
	public List<StatusInfo> getLastStatus() {
		return lastStatus;
	}

	// ---- login -------------------------------------------------------------------------------------------

	/** Checks the user's name and password (149 no name, 623 wrong name or password). */
	public void login() throws ARException {
		call("login");
	}

	/** Closes the connection. */
	public void logout() {
		// Only drops the local socket and makes no server call, whereas the real logout also ends
		// the session on the server.
		closeConnection();
	}

	public boolean isAdministrator() throws ARException {
		return (Boolean) call("isAdministrator");
	}

	// ---- server info ---------------------------------------------------------------------------------------

	public ServerInfoMap getServerInfo(int[] ids) throws ARException {
		return (ServerInfoMap) call("getServerInfo", (Object) ids);
	}

	public String getServerVersion() throws ARException {
		return (String) call("getServerVersion");
	}

	public int getServerVersionMajor() throws ARException {
		return (Integer) call("getServerVersionMajor");
	}

	public int getServerVersionMinor() throws ARException {
		return (Integer) call("getServerVersionMinor");
	}

	// ---- entries -------------------------------------------------------------------------------------------

	public String createEntry(String form, Entry entry) throws ARException {
		return (String) call("createEntry", form, entry);
	}

	/** The entry with the given fields (all when null), or null when there is no such entry. */
	public Entry getEntry(String form, String entryId, int[] fieldIds) throws ARException {
		return (Entry) call("getEntry", form, entryId, fieldIds);
	}

	public void setEntry(String form, String entryId, Entry entry, Timestamp getTime, int option)
		throws ARException {
		call("setEntry", form, entryId, entry, getTime, option);
	}

	public void deleteEntry(String form, String entryId, int option) throws ARException {
		call("deleteEntry", form, entryId, option);
	}

	/** Creates the entry, or overwrites the one with the id given in field 1. */
	public String mergeEntry(String form, Entry entry, int mergeType) throws ARException {
		return (String) call("mergeEntry", form, entry, mergeType);
	}

	public byte[] getEntryBlob(String form, String entryId, int fieldId) throws ARException {
		return (byte[]) call("getEntryBlob", form, entryId, fieldId);
	}

	/** Writes the attachment's bytes to the file. */
	public void getEntryBlob(String form, String entryId, int fieldId, String outFilePath) throws ARException {
		byte[] content = getEntryBlob(form, entryId, fieldId);
		try {
			java.nio.file.Files.write(new java.io.File(outFilePath).toPath(), content == null ? new byte[0] : content);
		} catch (IOException e) {
			throw new ARException(2, 9999, "Cannot write the attachment file", outFilePath + ": " + e.getMessage());
		}
	}

	// ---- list and search -----------------------------------------------------------------------------------

	public QualifierInfo parseQualification(String form, String qualification) throws ARException {
		return (QualifierInfo) call("parseQualification", form, qualification);
	}

	/** Parses against the given fields (names resolved through them). */
	public QualifierInfo parseQualification(String qualification, List<Field> fields, List<Field> remoteFields,
		int context) throws ARException {
		return (QualifierInfo) call("parseQualification", qualification, fields, remoteFields, context);
	}

	public List<Entry> getListEntryObjects(String form, QualifierInfo qualifier, int firstRetrieve,
		int maxRetrieve, List<SortInfo> sortList, int[] fieldIds, boolean useLocale, OutputInteger numMatches)
		throws ARException {
		return cast(call("getListEntryObjects", form, qualifier, firstRetrieve, maxRetrieve, sortList, fieldIds,
			useLocale, numMatches));
	}

	public List<Entry> getListEntryObjects(String form, List<String> entryIds, int[] fieldIds) throws ARException {
		return cast(call("getListEntryObjects", form, entryIds, fieldIds));
	}

	public List<EntryListInfo> getListEntry(String form, QualifierInfo qualifier, int firstRetrieve,
		int maxRetrieve, List<SortInfo> sortList, List<EntryListFieldInfo> fields, boolean useLocale,
		OutputInteger numMatches) throws ARException {
		return cast(call("getListEntry", form, qualifier, firstRetrieve, maxRetrieve, sortList, fields, useLocale,
			numMatches));
	}

	/** Only COUNT (operation 1) without grouping: one row holding the number of matches. */
	public List<StatisticsResultInfo> getEntryStatistics(String form, QualifierInfo qualifier, Object target,
		int statistic, int[] groupByFields) throws ARException {
		return cast(call("getEntryStatistics", form, qualifier, target, statistic, groupByFields));
	}

	// ---- metadata ------------------------------------------------------------------------------------------

	public List<Field> getListFieldObjects(String form, int fieldType, long changedSince, FieldCriteria criteria)
		throws ARException {
		return cast(call("getListFieldObjects", form, fieldType, changedSince, criteria));
	}

	public Field getField(String form, int fieldId) throws ARException {
		return (Field) call("getField", form, fieldId);
	}

	public Field getField(String form, int fieldId, FieldCriteria criteria) throws ARException {
		return (Field) call("getField", form, fieldId, criteria);
	}

	public Form getForm(String name) throws ARException {
		return (Form) call("getForm", name);
	}

	public Form getForm(String name, FormCriteria criteria) throws ARException {
		return (Form) call("getForm", name, criteria);
	}

	public List<String> getListForm() throws ARException {
		return cast(call("getListForm"));
	}

	// ---- groups --------------------------------------------------------------------------------------------

	/** All groups when userName is null, else the groups of that user. */
	public List<GroupInfo> getListGroup(String userName, String password) throws ARException {
		return cast(call("getListGroup", userName, password));
	}

	// ---- workflow definitions ------------------------------------------------------------------------------

	public ActiveLink getActiveLink(String name, ActiveLinkCriteria criteria) throws ARException {
		return (ActiveLink) call("getActiveLink", name, criteria);
	}

	/**
	 * The criteria argument is ignored here, and the definition comes back as a plain Object from
	 * one generic call. The real API returns a typed Escalation filled in as the criteria ask, and
	 * the same difference holds for getFilter, getImage, getMenu and getContainer below.
	 */
	public Object getEscalation(String name, EscalationCriteria criteria) throws ARException {
		return call("getWorkflowObject", "Escalation", name);
	}

	public Object getFilter(String name, FilterCriteria criteria) throws ARException {
		return call("getWorkflowObject", "Filter", name);
	}

	public Object getImage(String name, ImageCriteria criteria) throws ARException {
		return call("getWorkflowObject", "Image", name);
	}

	public Object getMenu(String name, MenuCriteria criteria) throws ARException {
		return call("getWorkflowObject", "Menu", name);
	}

	public Object getContainer(String name, ContainerCriteria criteria) throws ARException {
		return call("getWorkflowObject", "Container", name);
	}

	/** Reads a definition file of the stand-in's format (see stub.ar.DefinitionReader) on the server side. */
	public void importDefFromFile(String filePath, int optionMask) throws ARException {
		String text;
		try {
			text = new String(java.nio.file.Files.readAllBytes(new java.io.File(filePath).toPath()),
				java.nio.charset.StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new ARException(2, 9999, "Cannot read the definition file", filePath + ": " + e.getMessage());
		}
		call("importDefinition", filePath, text);
	}

	// ---- transport -----------------------------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	private static <T> List<T> cast(Object o) {
		return (List<T>) o;
	}

	/** Sends one call to the server and returns its result; copies out-parameters back. */
	private synchronized Object call(String method, Object... args) throws ARException {
		ArRequest request = new ArRequest();
		request.method = method;
		request.args = args;
		request.user = user;
		request.password = password;
		request.authentication = authentication;
		request.impersonatedUser = impersonatedUser;
		request.locale = locale;
		request.timeZone = timeZone;
		ArResponse response;
		try {
			if (socket != null && System.currentTimeMillis() - lastUsed > IDLE_MILLIS) {
				closeConnection();
			}
			if (socket == null) {
				openConnection();
			}
			out.reset();
			out.writeObject(request);
			out.flush();
			response = (ArResponse) in.readObject();
			lastUsed = System.currentTimeMillis();
		} catch (IOException | ClassNotFoundException | RuntimeException e) {
			closeConnection();
			lastStatus = null;
			throw new ARException(2, 90, "Cannot establish a network connection to the AR System server",
				host() + ":" + effectivePort() + " " + e);
		}
		lastStatus = response.status;
		if (response.args != null) {
			for (int i = 0; i < args.length && i < response.args.length; i++) {
				if (args[i] instanceof OutputInteger && response.args[i] instanceof OutputInteger) {
					((OutputInteger) args[i]).setValue(((OutputInteger) response.args[i]).intValue());
				}
			}
		}
		if (response.error != null) {
			throw new ARException(response.error.getLastStatus());
		}
		return response.result;
	}

	private String host() {
		return server == null || server.trim().isEmpty() ? "localhost" : server.trim();
	}

	private int effectivePort() {
		// A port of 0 or less falls back to the fixed 9555 here, whereas the real API then looks
		// up the server's port through its portmapper.
		return port <= 0 ? DEFAULT_PORT : port;
	}

	private void openConnection() throws IOException {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host(), effectivePort()), 10000);
			s.setTcpNoDelay(true);
			out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
			out.flush();
			in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
		} catch (IOException e) {
			s.close();
			throw e;
		}
		socket = s;
		lastUsed = System.currentTimeMillis();
	}

	private synchronized void closeConnection() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
		socket = null;
		out = null;
		in = null;
	}
}
