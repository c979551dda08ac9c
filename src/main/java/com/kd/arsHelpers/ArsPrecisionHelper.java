package com.kd.arsHelpers;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Field;
import com.bmc.arsys.api.FieldCriteria;
import com.bmc.arsys.api.OutputInteger;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.SortInfo;
import com.bmc.arsys.api.StatisticsResultInfo;
import com.kd.arsHelpers.caching.Form;
import com.kd.arsHelpers.caching.FormCache;
import com.kd.arsHelpers.utils.ArrayUtils;
import com.kd.arsHelpers.utils.Utils;
import com.kd.ksr.profiling.Call;
import com.kd.ksr.profiling.Profiler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>The {@link ArsPrecisionHelper} is designed to provide a series of helpful utility methods to allow a developer
 * to maintain extremely tight constraints around data retrieval. In particular, these helpers allow a developer to 
 * specify exactly which fields should be returned and extract the data in a format that does not relate to specific
 * field identifiers. In addition, this helper will automatically ensure that data is formatted to the local ARServerUser's
 * specific time zone (providing their field identifier is sent in).</p>
 *
 * <p>Another significant difference between this helper and the {@link ArsHelper} is that this helper takes fully qualified
 * queries, using the $fieldName$ syntax, instead of the field identifier values. These queries are sent directly to the
 * server with minimal syntax checking.</p>
 * 
 * @visibility Public
 */
public class ArsPrecisionHelper {
	
	// Private Variables
	private final static Logger logger = Logger.getLogger(ArsPrecisionHelper.class);
	private final static Logger arapiLogger = Logger.getLogger("com.norlelio.arapi");
	/**
	 * This is static, so one assignment is seen by every instance in the JVM. It is consulted only
	 * when an instance has no local cache.
	 */
	public static FormCache globalCache = null;
	public FormCache localCache = null;
	/**
	 * This is the default pattern passed to ArsHelper for date-to-string conversion until
	 * setSimpleDateFormat replaces it.
	 */
	private String simpleDateFormat = "MM/dd/yyyy HH:mm:ss";
	private HelperContext helperContext = null;
	
	
	/**
	 * Default Constructor.
	 * 
	 * @param username The user name to use for login.
	 * @param password The password for the user.
	 * @param server The on-resolvable server name.
	 * @throws ARException When a connection cannot be established.
	 */
	public ArsPrecisionHelper(String username, String password, String server) throws ARException {
		// This passes 0 for both the TCP port and the RPC number. The five-argument constructor is
		// the one to use when these need setting.
		helperContext = new HelperContext(username, password, server, 0, 0);
	}
	
	/**
	 * Default Constructor.
	 * 
	 * @param username The user name to use for login.
	 * @param password The password for the user.
	 * @param server The on-resolvable server name.
	 * @param tcpPort The TCP port to use.
	 * @param rpcNum The ARS RPC Number.
	 * @throws ARException When a connection cannot be established.
	 */
	public ArsPrecisionHelper(String username, String password, String server, int tcpPort, int rpcNum) throws ARException {
		helperContext = new HelperContext(username, password, server, tcpPort, rpcNum);
	}
	
	/**
	 * <p>Secondary Constructor.  Uses the provided ARServerUser context instead of creating a new context from the provided details.</p>
	 * 
	 * @param context The ARServerUser to use for API communication
	 * @throws ARException When the ARServerUser already has operations in progress, or when a helper function fails.
	 */
	public ArsPrecisionHelper(ARServerUser context) throws ARException {
		// The supplied ARServerUser is wrapped in a new HelperContext rather than used directly.
		helperContext = new HelperContext(context);
	}
	
	/**
	 * <p>Tertiary Constructor.  Uses the provided helperContext for authentication, timezone, and impersonation. This is the best choice
	 * for performance in situations where a valid helperContext exists</p>
	 * 
	 * @param helperContext The helperContext to use for API communication.
	 * @throws ARException When a helper function fails.
	 */
	public ArsPrecisionHelper(HelperContext helperContext) throws ARException {
		// The given context is stored as is, not copied. Timezone changes made through this helper
		// are seen by every holder of the same context.
		this.helperContext = helperContext;
	}
	
	
	
	// Public Methods
	/**
	 * <p>This method allows the user to view the current global cache that is being used.  This is used in situations where the helper is creation
	 * is not currently thread-local, and a cache is used globally across all helpers.  For most cases of web application development, this is undesirable
	 * and local caches should be used to ensure persistent connections never cause cross-session data leakage.</p>
	 * 
	 * @return The currently used FormCache globally across all instances of this class.
	 * @visibility Public
	 */
	public static FormCache getGlobalFormCache() {
		return ArsPrecisionHelper.globalCache;
	}
	
	/**
	 * <p>This method allows a FormCache to be provided, which will be used globally across all instances of this application.  This is useful in situations
	 * where the helper is guaranteed to not be re-used across multiple HTTP contexts, and thread safety need not be a factor.  For all other use cases, the
	 * global cache will not be used.</p>
	 * 
	 * @param formCache The cache to use across all instances of this application.
	 * @visibility Public
	 */
	public static void setGlobalFormCache(FormCache formCache) {
		ArsPrecisionHelper.globalCache = formCache;
	}
	
	/**
	 * <p>This method will return the most appropriate cache to be used in this helper.  If a local cache is provided, that is used.  If neither a local nor a
	 * global cache is provided, it will return null.</p>
	 * 
	 * @return The FormCache to be used in this helper.
	 * @ignore
	 */
	public FormCache getCache() {
		// A local cache always takes precedence over the global one. With neither set, callers
		// fetch field definitions from the server on each use.
		FormCache cache = null;
		if(this.localCache != null) {
			cache = this.localCache;
		} else if(globalCache != null) {
			cache = globalCache;
		}
		return cache;
	}
	
	/**
	 * <p>This method returns the HelperContext that is currently being used.</p>
	 * 
	 * @return The HelperContext currently in use by this object
	 * @visibility Public
	 */
	public HelperContext getHelperContext() {
		return this.helperContext;
	}
	
	/**
	 * <p>This method allows the user to set a different HelperContext.</p>
	 * 
	 * @param helperContext The HelperContext object to use with this Helper.
	 * @visibility Public
	 */
	public void setHelperContext(HelperContext helperContext) {
		// Replacing the context affects all later queries on this helper, including timezone and
		// impersonation.
		this.helperContext = helperContext;
	}
	
	/**
	 * <p>This method returns the FormCache that is currently being used.</p>
	 * 
	 * @return The FormCache currently in use by this object.
	 * @visibility Public
	 */
	public FormCache getLocalCache() {
		return localCache;
	}
	
	/**
	 * <p>This method allows assigning a local FormCache.  When a local cache is provided, the global cache
	 * is overriden by the local cache in all instances.  This is useful for preserving cached data across some
	 * number of ArsHelpers or static method invocations.</p>
	 * 
	 * @param localCache
	 * @visibility Public
	 */
	public void setLocalCache(FormCache localCache) {
		// Setting a local cache makes getCache ignore the global cache for this instance. Setting
		// null falls back to the global cache.
		this.localCache = localCache;
	}
	
	/**
	 * <p>This method returns the current SimpleDateFormat being used to represent conversions of date objects to String objects.</p>
	 * 
	 * @return The SimpleDateFormat used by this instance.
	 * @visibility Public
	 */
	public String getSimpleDateFormat() {
		return this.simpleDateFormat;
	}
	
	/**
	 * This method allows the user to set the SimpleDateFormat.
	 * 
	 * @param simpleDateFormat The SimpleDateFormat to be used by the helper.
	 * @visibility Public
	 */
	public void setSimpleDateFormat(String simpleDateFormat) {
		// A null argument is ignored, and the previous pattern stays in effect.
		if(simpleDateFormat != null) {
			this.simpleDateFormat = simpleDateFormat;
		}
	}
	
	/**
	 * <p>This method returns the TimeZoneOffset being used by this field to calculate timestamp conversions.</p>
	 * 
	 * @return The time zone offset that is currently in use.
	 * @visibility Public
	 */
	public int getTimezoneOffset() {
		return helperContext.getTimezoneOffset();
	}
	
	/** 
	 * This method permits the setting of the local timezone offset.  This number comes in directly from the client
	 * web browser, as the epoch milliseconds of the client minus the epoch milliseconds of the server.  Therefore,
	 * if the user is GMT-5, it will be -18000000, or 5 hours worth of milliseconds in the negative range.
	 * 
	 * @param tzOffset The timezone offset, in milliseconds.
	 * @visibility Public
	 */
	public void setTimezoneOffset(int tzOffset) {
		// This writes into the shared HelperContext. Other helpers built from the same context see
		// the new offset too.
		this.helperContext.setTimezoneOffset(tzOffset);
	}
    
	/**
	 * This method returns a count of how many matches are found for the given qualification.
	 * 
	 * @param formName The schema to query for
	 * @param qualification The qualification to use when calculating the match count
	 * @throws ARException When the qualification format is incorrect and the server is unable to parse it.
	 */
	public Integer getEntryCount(String formName, String qualification) throws ARException {
		ARServerUser user = this.helperContext.getContext();
		long start = System.currentTimeMillis();
		
		if(logger.isTraceEnabled()) {
			// When impersonating, the trace line names both the login user and the impersonated
			// user, so logs show whose permissions applied.
			String userString = (!this.helperContext.isImpersonating()) ? user.getUser() : user.getUser()+" impersonating "+this.helperContext.getImpersonatedUser();
			logger.trace("{DB} Counting "+formName+" records as "+userString+":\n    ["+formName+"]: "+qualification);
		}
		
		// Each server call in this class is preceded by updateLoggingConfig and followed by
		// logLastMessages. Keep that pairing when adding or moving calls.
		HelperContext.updateLoggingConfig(user);
		
		// The qualification is parsed by the server against this form. Field names inside it must
		// therefore exist on formName.
		QualifierInfo qualifierInfo = user.parseQualification(formName, qualification);
		HelperContext.logLastMessages(user);
		
		HelperContext.updateLoggingConfig(user);
		Call call = Profiler.start("Database Count");
		call.setAttribute("Schema", formName);
		// Operation 1 is the count statistic
		List<StatisticsResultInfo> countInfos = user.getEntryStatistics(formName, qualifierInfo, null, 1, new int[0]);
		call.stop();
		HelperContext.logLastMessages(user);
		
		// The count comes back as the integer value of that single result row.
		Integer result = countInfos.get(0).getResult().getIntValue();
		
		if(logger.isTraceEnabled()) {
			logger.trace("{DB} Counted "+result+" "+formName+" records ("+(System.currentTimeMillis()-start)+"ms).");
		}
		
		return result;
	}
	
	/**
	 * <p>This method returns a single SimpleEntry that matches the provided qualification.  If more than one matches it will
	 * throw a MultipleResultsException.</p>
	 * 
	 * @param qualification The qualification to use when selecting records
	 * @return The SimpleEntry that matches the provided qualification.  If none are found, returns null.
	 * @throws ARException Thrown if the qualification is malformed or the server timed out (etc)
	 * @throws MultipleResultsException Thrown if more than one result is matched by the provided criteria
	 */
	public SimpleEntry getSingleSimpleEntry(String formName, String qualification) throws ARException, MultipleResultsException {
		return getSingleSimpleEntry(formName, qualification, null);
	}
	
	/**
	 * <p>This method returns a single SimpleEntry that matches the provided qualification.  If more than one matches it will
	 * throw a MultipleResultsException.</p>
	 * 
	 * @param qualification The qualification to use when selecting records
	 * @param includeFields The fields to be retrieved.
	 * @return The SimpleEntry that matches the provided qualification.  If none are found, returns null.
	 * @throws ARException Thrown if the qualification is malformed or the server timed out (etc)
	 * @throws MultipleResultsException Thrown if more than one result is matched by the provided criteria
	 */
	public SimpleEntry getSingleSimpleEntry(String formName, String qualification, String[] includeFields) throws ARException, MultipleResultsException {
		SimpleEntry result = null;
		// A null include list is replaced by the form's data field IDs. Without this, the length
		// check below would throw a NullPointerException.
		if(includeFields == null) { includeFields = this.getDataFieldIdsFor(formName); }
			
		Entry entry = this.getSingleEntry(formName, qualification, includeFields);
		if(entry != null) {
			// The request ID (field "1") is kept when it was named in the include list. It is also
			// kept when the list is empty, which happens when getDataFieldIdsFor finds no cached
			// form. In every other case it is stripped after conversion.
			boolean includeRequestId = (includeFields.length == 0 || ArrayUtils.contains(includeFields, "1"));
			result = convertEntryToSimpleEntry(formName, entry, includeRequestId);
		}
		return result;
	}
	
	/**
	 * <p>This method returns the first SimpleEntry that matches the provided qualification.</p>
	 * 
	 * @param qualification The qualification to use when selecting records
	 * @return The SimpleEntry that matches the provided qualification.  If none are found, returns null.
	 * @throws ARException Thrown if the qualification is malformed or the server timed out (etc)
	 */
	public SimpleEntry getFirstSimpleEntry(String formName, String qualification) throws ARException {
		return this.getFirstSimpleEntry(formName, qualification, null);
	}
	
	/**
	 * <p>This method returns the first SimpleEntry that matches the provided qualification.</p>
	 * 
	 * @param qualification The qualification to use when selecting records
	 * @param includeFields The fields to be retrieved.
	 * @return The SimpleEntry that matches the provided qualification.  If none are found, returns null.
	 * @throws ARException Thrown if the qualification is malformed or the server timed out (etc)
	 */
	public SimpleEntry getFirstSimpleEntry(String formName, String qualification, String[] includeFields) throws ARException {
		SimpleEntry result = null;
		// A null include list becomes the form's data field IDs. Callers passing null therefore
		// get every data field, except field 15 and display-only fields.
		if(includeFields == null) { includeFields = this.getDataFieldIdsFor(formName); }
			
		Entry entry = this.getFirstEntry(formName, qualification, includeFields);
		if(entry != null) {
			// This follows the same request-ID rule as getSingleSimpleEntry. Field "1" survives
			// only if it was asked for or the include list is empty.
			boolean includeRequestId = (includeFields.length == 0 || ArrayUtils.contains(includeFields, "1"));
			result = convertEntryToSimpleEntry(formName, entry, includeRequestId);
		}
		
		return result;
	}
	
	/**
	 * <p>This method returns a list of SimpleEntry objects, which loosely represent the data structure available
	 * in the Remedy Entry objects.  No limits are provided, and therefore it is possible to run this method and
	 * result in an OutOfMemory Exception and freeze up the server.</p>
	 * 
	 * @param qualification The qualification to use when retrieving the data.
	 * @return A list of SimpleEntry objects that represent the list of data matching the provided qualification.
	 * @throws ARException Generated when there are exceptions thrown by the server.
	 */
	public SimpleEntry[] getSimpleEntryList(String formName, String qualification) throws ARException {
		// This fetches every data field with no sort, no size limit and no offset. Large forms can
		// return very large arrays.
		return this.getSimpleEntryList(formName, qualification, null, new String[0], 0, 0, 1);
	}
	
	/**
	 * <p>This method returns a list of SimpleEntry objects, which loosely represent the data structure available
	 * in the Remedy Entry objects.  No limits are provided, and therefore it is possible to run this method and
	 * result in an OutOfMemory Exception and freeze up the server.</p>
	 * 
	 * @param qualification The qualification to use when retrieving the data.
	 * @param includeFields The fields to be retrieved.
	 * @return A list of SimpleEntry objects that represent the list of data matching the provided qualification.
	 * @throws ARException Generated when there are exceptions thrown by the server.
	 */
	public SimpleEntry[] getSimpleEntryList(String formName, String qualification, String[] includeFields) throws ARException {
		return this.getSimpleEntryList(formName, qualification, includeFields, new String[0], 0, 0, 1);
	}
	
	/**
	 * <p>This method returns a list of SimpleEntry objects, which loosely represent the data structure available
	 * in the Remedy Entry objects.  No limits are provided, and therefore it is possible to run this method and
	 * result in an OutOfMemory Exception and freeze up the server.</p>
	 * 
	 * @param qualification The qualification to use when retrieving the data.
	 * @param includeFields The fields to be retrieved.
	 * @param sortFields The sort fields to order the results.
	 * @return A list of SimpleEntry objects that represent the list of data matching the provided qualification.
	 * @throws ARException Generated when there are exceptions thrown by the server.
	 */
	public SimpleEntry[] getSimpleEntryList(String formName, String qualification, String[] includeFields, String[] sortFields) throws ARException {
		return this.getSimpleEntryList(formName, qualification, includeFields, sortFields, 0, 0, 1);
	}
	
	/**
	 * <p>This method returns a list of SimpleEntry objects, which loosely represent the data structure available
	 * in the Remedy Entry objects.  No limits are provided, and therefore it is possible to run this method and
	 * result in an OutOfMemory Exception and freeze up the server.</p>
	 * 
	 * @param qualification The qualification to use when retrieving the data.
	 * @param includeFields The fields to be retrieved.
	 * @param sortFields The sort fields to order the results.
	 * @return A list of SimpleEntry objects that represent the list of data matching the provided qualification.
	 * @throws ARException Generated when there are exceptions thrown by the server.
	 */
	public SimpleEntry[] getSimpleEntryList(String formName, String qualification, String[] includeFields, LinkedHashMap<String,String> sortFields) throws ARException {
		return this.getSimpleEntryList(formName, qualification, includeFields, sortFields, 0, 0);
	}
	
	/**
	 * <p>This method returns a list of SimpleEntry objects, which loosely represent the data structure available
	 * in the Remedy Entry objects.  The size limit is specified by the size parameter, and offsets may be provided
	 * by the offset parameter.  If not needed, simply provide 0 for the size parameter.</p>
	 * 
	 * @param qualification The qualification to use when retrieving the data.
	 * @param includeFields The fields to be retrieved.
	 * @param sortFields The sort fields to order the results.
	 * @param size The maximum number of entries to view.  0 indicates no limit.
	 * @return A list of SimpleEntry objects that represent the list of data matching the provided qualification.
	 * @throws ARException Generated when there are exceptions thrown by the server.
	 */
	public SimpleEntry[] getSimpleEntryList(String formName, String qualification, String[] includeFields, String[] sortFields, int size) throws ARException {
		return this.getSimpleEntryList(formName, qualification, includeFields, sortFields, size, 0, 1);
	}
	
	/**
	 * <p>This method returns a list of SimpleEntry objects, which loosely represent the data structure available
	 * in the Remedy Entry objects.  The size limit is specified by the size parameter, and offsets may be provided
	 * by the offset parameter.  If not needed, simply provide 0 for the size parameter.</p>
	 * 
	 * @param qualification The qualification to use when retrieving the data.
	 * @param includeFields The fields to be retrieved.
	 * @param sortFields The sort fields to order the results.
	 * @param size The maximum number of entries to view.  0 indicates no limit.
	 * @return A list of SimpleEntry objects that represent the list of data matching the provided qualification.
	 * @throws ARException Generated when there are exceptions thrown by the server.
	 */
	public SimpleEntry[] getSimpleEntryList(String formName, String qualification, String[] includeFields, LinkedHashMap<String,String> sortFields, int size) throws ARException {
		return this.getSimpleEntryList(formName, qualification, includeFields, sortFields, size, 0);
	}
	
	/**
	 * <p>This method returns a list of SimpleEntry objects, which loosely represent the data structure available
	 * in the Remedy Entry objects.  The size limit is specified by the size parameter, and offsets may be provided
	 * by the offset parameter.  If not needed, simply provide 0 for the size parameter.</p>
	 * 
	 * <p>NOTE that this method is precise with regards to Firld order, and in fact performance can be increased
	 * by using this method instead of some of its alternatives.  This is because the field retrieve list specifies
	 * the order in which it is returned by the server, therefore providing a fully qualified order the server will
	 * return the data in its intended order.</p>
	 * 
	 * @param qualification The qualification to use when retrieving the data.
	 * @param includeFields The fields to be retrieved.
	 * @param sortFields The sort fields to order the results.
	 * @param size The maximum number of entries to view.  0 indicates no limit.
	 * @param offset The offset value, where the retrieved data should start.
	 * @return A list of SimpleEntry objects that represent the list of data matching the provided qualification.
	 * @throws ARException Generated when there are exceptions thrown by the server.
	 */
	public SimpleEntry[] getSimpleEntryList(String formName, String qualification, String[] includeFields, String[] sortFields, int size, long offset) throws ARException {
		return this.getSimpleEntryList(formName, qualification, includeFields, sortFields, size, offset, 1);
	}
    
    /**
     * <p>This method returns a list of SimpleEntry objects, which loosely represent the data structure available
     * in the Remedy Entry objects.  The size limit is specified by the size parameter, and offsets may be provided
     * by the offset parameter.  If not needed, simply provide 0 for the size parameter.</p>
     * 
     * <p>NOTE that this method is precise with regards to Firld order, and in fact performance can be increased
     * by using this method instead of some of its alternatives.  This is because the field retrieve list specifies
     * the order in which it is returned by the server, therefore providing a fully qualified order the server will
     * return the data in its intended order.</p>
     * 
     * @param qualification The qualification to use when retrieving the data.
     * @param includeFields The fields to be retrieved.
     * @param sortFields The sort fields to order the results.
     * @param size The maximum number of entries to view.  0 indicates no limit.
     * @param offset The offset value, where the retrieved data should start.
     * @return A list of SimpleEntry objects that represent the list of data matching the provided qualification.
     * @throws ARException Generated when there are exceptions thrown by the server.
     */
	public SimpleEntry[] getSimpleEntryList(String formName, String qualification, String[] includeFields, LinkedHashMap<String,String> sortFields, int size, long offset) throws ARException {
		// Passing null means the total match count is not requested from the server.
		return this.getSimpleEntryList(formName, qualification, includeFields, sortFields, size, offset, null);
	}
    
    /**
     * <p>This method returns a list of SimpleEntry objects, which loosely represent the data structure available
     * in the Remedy Entry objects.  The size limit is specified by the size parameter, and offsets may be provided
     * by the offset parameter.  If not needed, simply provide 0 for the size parameter.</p>
     * 
     * <p>NOTE that this method uses a sort order that will be applied to all sort fields, which is a limitation 
     * when trying to use the maximum performance on the API. To specify a detailed list of sort fields that have
     * customized sort orders, use the overloaded method that accepts a LinkedHashMap.</p>
     * 
     * @param qualification The qualification to use when retrieving the data.
     * @param includeFields The fields to be retrieved.  If null, all fields will be retrieved from the form.
     * @param sortFields The sort fields to order the results.
     * @param size The maximum number of entries to view.  0 indicates no limit.
     * @param offset The offset value, where the retrieved data should start.
     * @param order The sort order applied to every sort field.
     * @return A list of SimpleEntry objects that represent the list of data matching the provided qualification.
     * @throws ARException Generated when there are exceptions thrown by the server.
     */
    public SimpleEntry[] getSimpleEntryList(String formName, String qualification, String[] includeFields, String[] sortFields, int size, long offset, int order) throws ARException {
    	// One order is applied to every sort field. For mixed ascending and descending sorts, the
    	// LinkedHashMap overload must be used.
    	String orderString = Utils.decodeSortOrder(order);
    	
        LinkedHashMap<String,String> sortFieldMap = new LinkedHashMap<String,String>();
        // As in getEntryList, a null sortFields array throws here. Repeated field IDs keep only
        // their first position in the sort order.
        for(String sortField : sortFields) {
            sortFieldMap.put(sortField, orderString);
        }
        
        return this.getSimpleEntryList(formName, qualification, includeFields, sortFieldMap, size, offset, null);
    }
	
	/**
	 * <p>This method returns a list of SimpleEntry objects, which loosely represent the data structure available
	 * in the Remedy Entry objects.  The size limit is specified by the size parameter, and offsets may be provided
	 * by the offset parameter.  If not needed, simply provide 0 for the size parameter.</p>
	 * 
	 * <p>NOTE that this method is precise with regards to Firld order, and in fact performance can be increased
	 * by using this method instead of some of its alternatives.  This is because the field retrieve list specifies
	 * the order in which it is returned by the server, therefore providing a fully qualified order the server will
	 * return the data in its intended order.</p>
	 * 
	 * @param qualification The qualification to use when retrieving the data.
	 * @param includeFields The fields to be retrieved.  If null, all fields will be retrieved from the form.
	 * @param sortFields The sort fields to order the results.
	 * @param size The maximum number of entries to view.  0 indicates no limit.
	 * @param offset The offset value, where the retrieved data should start.
	 * @param totalMatchCount When this argument is not null, the string value of the argument will be used as a number to represent the count of all possible matches from the database.
	 * @return A list of SimpleEntry objects that represent the list of data matching the provided qualification.
	 * @throws ARException Generated when there are exceptions thrown by the server.
	 */
	public SimpleEntry[] getSimpleEntryList(String formName, String qualification, String[] includeFields, LinkedHashMap<String,String> sortFields, int size, long offset, RecordCount totalMatchCount) throws ARException {
		// This fills in the include list before it is used for both the server request and the
		// request-ID decision. Both must see the same list.
		if(includeFields == null) {
			includeFields = this.getDataFieldIdsFor(formName);
		}
		
		Entry[] entries = this.getEntryList(formName, qualification, includeFields, sortFields, size, offset, totalMatchCount);
		// includeFields is never null by this point, so its length can be read safely. This
		// applies the same request-ID rule as the single-entry methods.
		boolean includeRequestId = (includeFields.length == 0 || ArrayUtils.contains(includeFields, "1"));
		SimpleEntry[] resultEntries = convertEntriesToSimpleEntries(formName, entries, includeRequestId);
		return resultEntries;
	}
	
	/**
	 * <p>This method will return a SimpleEntry value for the given qualification and field ID.  This method assumes
	 * that the qualification and field ID result in an unique match.  In the event that there are more than one unique
	 * values that match the qualification and include field, a MultipleResultsException will be generated and the
	 * method will take no action.</p>
	 * 
	 * @param formName The schema to gather data from
	 * @param qualification The qualification to use when retrieving the data
	 * @param fieldId The field ID to retrieve from the form.
	 * @return The value for the given schema, field, and qualification.  Null if not found, otherwise the field value.
	 * @throws ARException Generated when the query is malformed or the returned entry is unexpected.
	 * @throws MultipleResultsException Generated when more than one result is matched by the Qualification and FieldID.
	 */
	public String getSimpleFieldValue(String formName, String qualification, String fieldId) throws ARException, MultipleResultsException {
		String result = null;
		// Only the one field is requested. Its value is read by that same ID, and field "1" is
		// dropped unless fieldId is "1" itself.
		SimpleEntry entry = getSingleSimpleEntry(formName, qualification, new String[]{fieldId});
		// A qualification that matches nothing yields null. One matching several rows throws
		// before this point.
		if(entry != null) {
			result = entry.getEntryFieldValue(fieldId);
		}
		return result;
	}
	
	public Entry getFirstEntry(String formName, String qualification) throws ARException {
		return getFirstEntry(formName, qualification, null);
	}
	
	public Entry getFirstEntry(String formName, String qualification, String[] includeFields) throws ARException {
		Entry entry = null;
		// The size is capped at 1 and an empty sort list is passed. The "first" entry is therefore
		// whichever row the server returns first for this qualification.
		Entry[] entries = this.getEntryList(formName, qualification, includeFields, new String[0], 1, 0, 1);
		// An empty result returns null rather than throwing.
		if(entries != null && entries.length > 0) {
			entry = entries[0];
		}
		return entry;
	}
	
	public Entry getSingleEntry(String formName, String qualification) throws ARException, MultipleResultsException {
		return getSingleEntry(formName, qualification, null);
	}
	
	public Entry getSingleEntry(String formName, String qualification, String[] includeFields) throws ARException, MultipleResultsException {
		Entry entry = null;
		RecordCount totalMatchCount = new RecordCount();
		// Passing a RecordCount here makes getEntryList ask the server for the total match count.
		// The single-entry check below depends on that count being filled in.
		Entry[] entries = this.getEntryList(formName, qualification, includeFields, new String[0], 1, 0, 1, totalMatchCount);
		// The request is capped at one row, yet the server still reports how many rows matched in
		// total. That lets this check detect a non-unique qualification without pulling the extra
		// rows. A count of exactly 1 passes, and 0 falls through to a null return.
		if(totalMatchCount.getValue() > 1) {
			throw new MultipleResultsException("Multiple results matched an expected single match query of "+formName+": "+qualification);
		}
		// Zero matches return null. More than one match has already been rejected above, so this
		// takes the only row.
		if(entries != null && entries.length > 0) {
			entry = entries[0];
		}
		return entry;
	}
    
    public Entry[] getEntryList(String formName, String qualification, String[] includeFields) throws ARException {
        return this.getEntryList(formName, qualification, includeFields, new String[0], 0, 0, 1);
    }
    
    public Entry[] getEntryList(String formName, String qualification, String[] includeFields, String[] sortFields) throws ARException {
        return this.getEntryList(formName, qualification, includeFields, sortFields, 0, 0, 1);
    }
    
    public Entry[] getEntryList(String formName, String qualification, String[] includeFields, String[] sortFields, int size) throws ARException {
    	return this.getEntryList(formName, qualification, includeFields, sortFields, size, 0, 1);
    }
    
    /**
     * <p>This method returns a list of Entry objects, which contain the raw data elements returned by the server.  These
     * are highly efficient for data manipulation and can be transformed to other objects if necessary.  If the size value is
     * specified, only that many records will be returned.  If size is 0, there will be no limit.</p>
     * 
     * <p>NOTE that this method is precise with regards to Firld order, and in fact performance can be increased
     * by using this method instead of some of its alternatives.  This is because the field retrieve list specifies
     * the order in which it is returned by the server, therefore providing a fully qualified order the server will
     * return the data in its intended order.</p>
     * 
     * @param qualification The qualification to use when pulling data
     * @param includeFields The field ids to include in the result
     * @param sortFields The field ids to sort by
     * @param size The maximum number of records to return.
     * @return The list of Entry objects, of an undetermined length if no size is specified.
     * @throws ARException
     */
    public Entry[] getEntryList(String formName, String qualification, String[] includeFields, String[] sortFields, int size, long offset) throws ARException {
    	return this.getEntryList(formName, qualification, includeFields, sortFields, size, offset, 1);
    }
    
    /**
     * <p>This method returns a list of Entry objects, which contain the raw data elements returned by the server.  These
     * are highly efficient for data manipulation and can be transformed to other objects if necessary.  If the size value is
     * specified, only that many records will be returned.  If size is 0, there will be no limit.</p>
     * 
     * <p>NOTE that this method is precise with regards to Firld order, and in fact performance can be increased
     * by using this method instead of some of its alternatives.  This is because the field retrieve list specifies
     * the order in which it is returned by the server, therefore providing a fully qualified order the server will
     * return the data in its intended order.</p>
     * 
     * @param qualification The qualification to use when pulling data
     * @param includeFields The field ids to include in the result
     * @param sortFields The field ids to sort by
     * @param size The maximum number of records to return.
     * @return The list of Entry objects, of an undetermined length if no size is specified.
     * @throws ARException
     */
    public Entry[] getEntryList(String formName, String qualification, String[] includeFields, String[] sortFields, int size, long offset, int order) throws ARException {
    	return this.getEntryList(formName, qualification, includeFields, sortFields, size, offset, order, null);
    }
    
    public Entry[] getEntryList(String formName, String qualification, String[] includeFields, String[] sortFields, int size, long offset, int order, RecordCount totalMatchCount) throws ARException {
    	// The integer order is turned into its string form once and reused for every sort field in
    	// the map.
    	String orderString = Utils.decodeSortOrder(order);
    	
        // Build out a sort field map using the provided string array.
        LinkedHashMap<String,String> sortFieldMap = new LinkedHashMap<String,String>();
        // sortFields must not be null here, or the loop throws NullPointerException. Duplicate IDs
        // collapse into one map key, and that key keeps the position of its first occurrence. For
        // example, {"7","3","7"} sorts by 7 then 3.
        for(String sortField : sortFields) {
            sortFieldMap.put(sortField, orderString);
        }
        
    	return this.getEntryList(formName, qualification, includeFields, sortFieldMap, size, offset, totalMatchCount);
    }
    
    /**
     * <p>This method returns a list of Entry objects, which contain the raw data elements returned by the server.  These
     * are highly efficient for data manipulation and can be transformed to other objects if necessary.  If the size value is
     * specified, only that many records will be returned.  If size is 0, there will be no limit.</p>
     * 
     * <p>NOTE that this method is precise with regards to Firld order, and in fact performance can be increased
     * by using this method instead of some of its alternatives.  This is because the field retrieve list specifies
     * the order in which it is returned by the server, therefore providing a fully qualified order the server will
     * return the data in its intended order.</p>
     * 
     * @param qualification The qualification to use when pulling data
     * @param includeFields The field ids to include in the result
     * @param sortFields The field ids to sort by
     * @param size The maximum number of records to return.
     * @param totalMatchCount When this argument is not null, the string value of the argument will be used as a number to represent the count of all possible matches from the database.
     * @return The list of Entry objects, of an undetermined length if no size is specified.
     * @throws ARException
     */
    public Entry[] getEntryList(String formName, String qualification, String[] includeFields, LinkedHashMap<String,String> sortFields, int size, long offset, RecordCount totalMatchCount) throws ARException {
    	// Initiate our logging stuff
		long start = System.currentTimeMillis();
		// The user description is built only when tracing is on. This avoids the string work and
		// extra context lookups on normal requests.
		if(logger.isTraceEnabled()) {
			String userString = (!this.helperContext.isImpersonating()) ? this.helperContext.getContext().getUser() : this.helperContext.getContext().getUser()+" impersonating "+this.helperContext.getImpersonatedUser();
			logger.trace("{DB} Retrieving "+formName+" records as "+userString+":\n    ["+formName+"]: "+qualification);
		}
        
		// Pull the necessary objects from the helper context
		ARServerUser user = this.helperContext.getContext();
		
		// Pull out the field data elements, if necessary
    	if(includeFields == null) {
			includeFields = this.getDataFieldIdsFor(formName);
		}
    	
		// Parse out the ARQualification Object
		HelperContext.updateLoggingConfig(user);
        QualifierInfo qualifier = user.parseQualification(formName, qualification);
        HelperContext.logLastMessages(user);
        
        // Generate the sort info objects.
        List<SortInfo> sortInfos = new ArrayList<SortInfo>();
        // A null map is accepted and produces an empty sort list. The String[] overloads, by
        // contrast, iterate their array without a null check.
        if(sortFields != null) {
	        for(Map.Entry<String,String> entry : sortFields.entrySet()) {
	        	// Sort keys must be numeric field ID strings. A key such as "Status" throws
	        	// NumberFormatException before any server call is made.
	        	Integer fieldId = Integer.parseInt(entry.getKey());
	        	// The sort order travels as a string through the map and is turned back into the
	        	// API's integer form here.
	        	Integer sortOrder = Utils.encodeSortOrder(entry.getValue());
	        	sortInfos.add(new SortInfo(fieldId, sortOrder));
	        }
        }
        
        // Generate the int array from the String array
        int[] fieldIds = new int[includeFields.length];
        for(int i = 0; i < includeFields.length; i++) {
        	// Every include entry must be a numeric field ID string. One non-numeric entry aborts
        	// the whole request with NumberFormatException.
        	fieldIds[i] = Integer.valueOf(includeFields[i]);
        }
        
        // The OutputInteger is created only when the caller supplied a RecordCount. The server is
        // then asked for the total match count only when someone will read it.
        OutputInteger count = (totalMatchCount == null) ? null : new OutputInteger();
        
        // Get the list of entries, log any messages
    	List<Entry> entries;
        // The Profiler call wraps only the read itself. The recorded time excludes qualification
        // parsing and the building of the field arrays.
        HelperContext.updateLoggingConfig(user);
        Call call = Profiler.start("Database Read");
        call.setAttribute("Schema", formName);
    	// offset is narrowed to int here, so only offsets up to Integer.MAX_VALUE carry through
    	// unchanged. A size of 0 means no limit, so every matching row is loaded into memory.
    	entries = user.getListEntryObjects(formName, qualifier, (int)offset, size, sortInfos, fieldIds, false, count);
    	call.stop();
    	
    	HelperContext.logLastMessages(user);
    	
    	// If we are logging, post it here.
		if(logger.isTraceEnabled()) {
			logger.trace("{DB} Retrieved "+entries.size()+" "+formName+" records ("+(System.currentTimeMillis()-start)+"ms).");
		}
		
		// Return the value of count as totalMatchCount for larger tracking.
		if(totalMatchCount != null) {
			// count is non-null here because it was created under the same totalMatchCount != null
			// condition. Any change to one condition must also be made to the other.
			totalMatchCount.setValue(count.intValue());
		}
		
		// The array is sized exactly to the list, so an empty result gives a zero-length array
		// rather than null.
		return entries.toArray(new Entry[entries.size()]);
    }
	
	
	
	// Private Methods
	private SimpleEntry convertEntryToSimpleEntry(String formName, Entry entry, boolean includeRequestId) throws ARException {
		// A fresh ArsHelper is built for each conversion and given this helper's date format. A
		// later change to the format therefore affects only later conversions.
		ArsHelper helper = new ArsHelper(this.getHelperContext(), formName);
		helper.setSimpleDateFormat(this.getSimpleDateFormat());
		SimpleEntry simpleEntry = helper.transformToSimpleEntry(entry);
		if(!includeRequestId) {
			// Field "1" is removed from the converted entry when the caller's include list left it
			// out. The result then holds only requested fields.
			simpleEntry.getEntryItems().remove("1");
		}
		return simpleEntry;
	}
	
	private SimpleEntry[] convertEntriesToSimpleEntries(String formName, Entry[] entries, boolean includeRequestId) throws ARException {
		// One ArsHelper serves the whole batch, so every entry is formatted with the same date
		// format and context.
		ArsHelper helper = new ArsHelper(this.getHelperContext(), formName);
		helper.setSimpleDateFormat(this.getSimpleDateFormat());
		List<SimpleEntry> simpleEntries = helper.transformToSimpleEntries(entries);
		for(SimpleEntry simpleEntry : simpleEntries) {
			// The request-ID decision is the same for every entry in the batch, based on the
			// caller's include list.
			if(!includeRequestId) {
				simpleEntry.getEntryItems().remove("1");
			}
		}
		// An empty input produces a zero-length array, never null.
		return simpleEntries.toArray(new SimpleEntry[simpleEntries.size()]);
	}
	
	private String[] getDataFieldIdsFor(String formName) throws ARException {
		ARServerUser user = this.helperContext.getContext();
		List<Field> fields;
		// When a cache is present, the field list comes only from it and the server is not asked.
		// A form missing from the cache yields an empty field list and therefore an empty include
		// list.
		if(this.getCache() != null) {
			Form form = this.getCache().getForm(formName);
			if(form != null) {
				fields = form.getFieldsList();
			} else {
				fields = new ArrayList<Field>();
			}
		} else {
			long start = System.currentTimeMillis();
			// This start message is written only when both this class's logger and the arapi
			// logger trace. The closing message below needs only this class's logger.
			if(arapiLogger.isTraceEnabled() && logger.isTraceEnabled()) {
				String userString = (!this.helperContext.isImpersonating()) ? user.getUser() : user.getUser()+" impersonating "+this.helperContext.getImpersonatedUser();
				logger.trace("{DB} Retrieving all "+formName+" fields as "+userString+".");
			}
			
			HelperContext.updateLoggingConfig(user);
			FieldCriteria fc = new FieldCriteria();
			// The mask ~CHANGE_DIARY & ~HELP_TEXT keeps every property bit except those two. Field
			// objects therefore come back without their change diary and help text.
			fc.setPropertiesToRetrieve(~FieldCriteria.CHANGE_DIARY & ~FieldCriteria.HELP_TEXT);
			fields = user.getListFieldObjects(formName, 1, 0, fc);
			HelperContext.logLastMessages(user);
			
			if(logger.isTraceEnabled()) {
				String userString = (!this.helperContext.isImpersonating()) ? user.getUser() : user.getUser()+" impersonating "+this.helperContext.getImpersonatedUser();
				// This logs the number of fields fetched before filtering out field 15 and
				// display-only fields.
				logger.trace("{DB} Retrieved "+fields.size()+" "+formName+" fields as "+userString+" ("+(System.currentTimeMillis()-start)+"ms).");
			}
		}
		
		// Skip the status history field (15) and display-only fields (option 4)
		List<String> fieldIds = new ArrayList<String>();
		for(Field field : fields) {
			// field.getFieldID() and getFieldOption() are compared as numbers. The surviving IDs
			// are returned as strings for the String[] include lists used above.
			if(field.getFieldID() != 15 && field.getFieldOption() != 4) {
				fieldIds.add(String.valueOf(field.getFieldID()));
			}
		}
		return fieldIds.toArray(new String[fieldIds.size()]);
	}
}
