/*
 * Static helpers for the survey web application, sharing state only through static fields. Startup
 * calls loadSurveyProperties with the servlet context and a data directory. That records the
 * context's disk path and name, then loads ksrconfig.properties into RemedyHandler, and the
 * directory getters later build on the stored data path. Request helpers rebuild the called URL
 * and pick a caller address. String helpers escape text for regex-style, HTML and XML use and fill
 * <FLD> placeholders in qualifications from request parameters. Further helpers handle time zone
 * offsets, date format detection, byte-limited truncation and removal of JRuby temp files.
 */
package com.kd.kineticSurvey.impl;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.Field;
import com.bmc.arsys.api.FieldCriteria;
import com.kd.arsHelpers.HelperContext;
import com.norlelio.ksr.web.KineticSurvlet;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

public class SurveyUtilities
{  
  public static final String ENCRYPTION_SALT = "ENCRYPTION_SALT_PLACEHOLDER";
 
  /**
   * Both hold empty strings until loadSurveyProperties(ServletContext, String) overwrites them
   * with getContextBasePath and getContextName results.
   */
  public static String CONTEXT_BASE_PATH = "", CONTEXT_BASE_NAME = "";
  /**
   * Parameter name inside a <FLD> tag that substituteFormValues matches case-insensitively to take
   * a date from the timeCriteria request parameter.
   */
  private static String timeCriteriaIdentifier = "keywordTimeCriteria";
  private static String xForwardedForHeader = "x-forwarded-for"; 
  
  /**
   * Stays null until the two-argument loadSurveyProperties runs, so earlier calls to the directory
   * getters yield paths starting with "null".
   */
  private static String DATA_DIRECTORY_PATH;
  
  private static final Logger logger = Logger.getLogger(SurveyUtilities.class);
  

  public static void loadSurveyProperties(ServletContext servletContext, String dataDirectoryPath) throws Exception {
    
    CONTEXT_BASE_PATH = getContextBasePath(servletContext);
    CONTEXT_BASE_NAME = getContextName(servletContext);
          
    // Must be assigned before the no-argument overload runs, because that overload builds the
    // properties file path from it.
    DATA_DIRECTORY_PATH = dataDirectoryPath;
    
    loadSurveyProperties();       
  }
  
  /**
   * Reloads configuration from the stored data directory and returns true whenever no exception
   * escapes.
   */
  public static boolean loadSurveyProperties() throws Exception
  {
    try
    {            
      RemedyHandler.loadProperties(DATA_DIRECTORY_PATH + File.separator + "config" + File.separator + "ksrconfig.properties"); 
    }
    finally
    {
      KineticSurvlet.defaultMessagePage = "/surveyMessage.jsp";
      KineticSurvlet.defaultRedirectTo = "/displayPage.jsp";
    }            

    if (!RemedyHandler.isInitialStartup()) {
      RemedyHandler.setDefaults();
    }
    return true;
  }
  
  private static boolean isDefaultPort(HttpServletRequest request)
  {
    return (request.getScheme().equals("http") && request.getServerPort() == 80) ||
        (request.getScheme().equals("https") && request.getServerPort() == 443);
  }
    
  public static String buildOriginalURL(HttpServletRequest request, boolean entireURL)
  {
    StringBuffer sb = new StringBuffer();
    
    if (entireURL)
    {
      sb.append(request.getScheme());
      sb.append("://");
      sb.append(request.getServerName());
      if (!isDefaultPort(request))
      {
        sb.append(":");
        sb.append(request.getServerPort());
      }
      sb.append(request.getContextPath());
    }
    
    sb.append(request.getServletPath());
    
    if (request.getPathInfo() != null)
      sb.append(request.getPathInfo());
    
    if (request.getQueryString() != null)
    {
      sb.append("?");
      sb.append(request.getQueryString());
    }
    
    return sb.toString();

  }
  
  public static String buildOriginalURL(HttpServletRequest request)
  {
    return buildOriginalURL(request, true);
  }
  
  /**
   * Produces error text from the exception and passes it to RemedyHandler before any truncation,
   * so only the returned copy is shortened.
   */
  public static String reportError(Exception e, boolean truncateMessage)
  {
    String excMsg = "";
        
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    e.printStackTrace(pw);
    pw.flush();
    sw.flush();
    
    excMsg = sw.toString();
        
    // The full stack trace is rendered first only to test it for "arsys"; when found, just the
    // exception's toString is kept, otherwise the message is prepended to the whole trace, giving
    // "null" first when the message is null.
    if (excMsg.indexOf("arsys") > -1) // We're dealing with an ARException
    {
      excMsg = e.toString();
    }
    else
    {
      excMsg = e.getMessage() + excMsg;
    }
            
    if ("KS_ACC_Exception_Handler" != null)
      RemedyHandler.writeExceptionToRemedy(excMsg, "KineticRecordCreator");
    
    // Truncation keeps 252 characters plus "...", so a 300-character message comes back exactly
    // 255 characters long.
    if (truncateMessage) {
			if (excMsg != null
					&& excMsg.length() > 255) {
				excMsg = excMsg.substring(0,
						252) + "...";
			}
		}
        
    return excMsg;
  }
     
  /**
   * fieldId must be a decimal number, since Integer.valueOf throws NumberFormatException
   * otherwise; setRetrieveAll asks the server for every field attribute.
   */
  public static Field getARField(String schemaName, String fieldId, ARServerUser context) throws ARException
  {
    FieldCriteria criteria = new FieldCriteria();
		criteria.setRetrieveAll(true);
		Integer intFieldId = Integer.valueOf(fieldId);
		return context.getField(schemaName, intFieldId.intValue(), criteria);
		      
  }

  /**
   * An ARException from the server is swallowed and reported as a non-administrator.
   */
  public static boolean isAdminUser(ARServerUser context) {
    
    boolean isAdmin = false;
        
    try
    {
      isAdmin = context.isAdministrator();
    }
    catch (ARException are){}
        
    return isAdmin;

  }
  
  public static boolean isAdminUser(HelperContext hc) {

    if (hc != null)
    {
      return isAdminUser(hc.getContext());
    }
    else
    {
      return false;
    }

  }
  
  /**
   * Backslash-escaping $ and \ is what java.util.regex replacement strings need to take those
   * characters literally; "a$1\b" becomes "a\$1\\b".
   */
  public static String escapeDollarSigns(String val){
    char[] chars = val.toCharArray();
    StringBuffer ret = new StringBuffer();
    for(int i=0; i<chars.length; i++){
      if(chars[i]=='$')
        ret.append("\\$");
      else if(chars[i]=='\\')
        ret.append("\\\\");
      else
        ret.append(chars[i]);
    }
    return ret.toString();
  }
  
  /**
   * getRealPath can return null, for example when the application is not unpacked on disk; new
   * File(null) then throws and the method returns an empty string instead of a path.
   */
  public static String getContextBasePath(ServletContext context) {
    File baseFile = null;
    String contextBasePath = "";
    
    try {
      baseFile = new File(context.getRealPath("/"));   
      contextBasePath = baseFile.getAbsolutePath() + File.separatorChar;
    }
    catch (Exception e) {
      logger.info("Could not locate the absolute path for the Kinetic SR application.");
    } 
    
    return contextBasePath;
  }
  
  public static String getDataDirectory() {
    return DATA_DIRECTORY_PATH;
  }
  
  public static String getConfigDirectory() {
    return DATA_DIRECTORY_PATH + File.separator + "config";
  }
  
  public static String getLogsDirectory() {
    return DATA_DIRECTORY_PATH + File.separator + "logs";
  }
  
  public static String getSurveysDirectory() {
    return DATA_DIRECTORY_PATH + File.separator + "surveys";
  }
  
  public static String getWorkDirectory() {
    return DATA_DIRECTORY_PATH + File.separator + "work";
  }
  
  
  /**
   * String.split drops trailing empty strings, so a resource path such as /webapps/kinetic/ yields
   * "kinetic" and the result "/kinetic/"; any failure falls back to that same value.
   */
  public static String getContextName(ServletContext context) {
    
    String contextName = "";
    
    try 
    {
      URL base = context.getResource("/");
      String path = base.getPath();
      String[] parts = path.split("/");
      contextName= "/" + parts[parts.length - 1] + "/";
    }
    catch (Exception e) {
      contextName = "/kinetic/";
    }
    
    return contextName;
  }
  

  /**
   * Returns the first pattern that parses the text, and the order matters because parse only needs
   * a leading match. "2020-01-05" fails each time-only pattern at the "-", fails the longer
   * date-time patterns when the text ends, and settles on "yyyy-MM-dd". If nothing matches, the
   * formatter keeps the last pattern, "yyyy/MM/dd".
   */
  public static SimpleDateFormat getDateFormatFromString(String theDate)
  {
    String[] pattern = { 
        "hh:mm:ss a z",
        "HH:mm:ss z",
        "hh:mm:ss a",
        "HH:mm:ss",
        "hh:mm a z",
        "hh:mm a",
        "HH:mm z",
        "HH:mm",
        "MM/dd/yyyy HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd hh:mm:ss a z",
        "yyyy/MM/dd hh:mm:ss a z",
        "yyyy-MM-dd hh:mm:ss a",
        "yyyy/MM/dd hh:mm:ss a",
        "yyyy-MM-dd HH:mm:ss z",
        "yyyy/MM/dd HH:mm:ss z",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy/MM/dd HH:mm:ss",
        "yyyy-MM-dd hh:mm a",
        "yyyy-MM-dd hh:mm",
        "yyyy/MM/dd hh:mm",
        "yyyy-MM-dd HH:mm",
        "yyyy/MM/dd HH:mm",
        "yyyy-MM-dd",
        "yyyy/MM/dd"
      };           

    SimpleDateFormat sdf = new SimpleDateFormat(); 
    
    for(int i=0; i<pattern.length; i++)
    {
      try {
        sdf.applyPattern(pattern[i]);
        sdf.parse(theDate);
        break;
      } catch (ParseException pe) {
        continue;
      }            
    }    
    
    return sdf;
  }

  /**
   * Puts a backslash before each listed special character and doubles existing backslashes, so
   * "a(b)-c" becomes "a\(b\)\-c"; all other characters pass through unchanged.
   */
  public static String encodeRegChars(String value) {
    
    StringBuffer retVal = new StringBuffer(value.length());
    
    for(int i = 0; i < value.length(); i++)
    {
      char ch = value.charAt(i);
                      
      if(ch == '(') {
        retVal.append("\\(");
      }
      else if (ch == '\\') {
        retVal.append("\\\\");
      }
      else if(ch == ')') {
        retVal.append("\\)");
      }
      else if(ch == '[') {
        retVal.append("\\[");
      }
      else if(ch == ']') {
        retVal.append("\\]");
      }
      else if(ch == ';') {
        retVal.append("\\;");
      }
      else if(ch == '$') {
        retVal.append("\\$");
      }
      else if(ch == '^') {
        retVal.append("\\^");
      }
      else if(ch == '-') {
        retVal.append("\\-");
      }
      else if(ch == '&') {
        retVal.append("\\&");
      }
      else if(ch == '{') {
        retVal.append("\\{");
      }
      else if(ch == '}') {
        retVal.append("\\}");
      }
      else if(ch == '?') {
        retVal.append("\\?");
      }
      else if(ch == '*') {
        retVal.append("\\*");
      }
      else if(ch == '+') {
        retVal.append("\\+");
      }
      else if(ch == '@') {
        retVal.append("\\@");
      }
      else {
        retVal.append(ch);
      }              
    }
      
    return(retVal.toString());
  }
  
  /**
   * Encodes one character at a time, so the ampersands of entities it emits are never themselves
   * re-encoded; a null input throws NullPointerException.
   */
  public static String fixForHTML(String inText) throws Exception
  {
    StringBuffer retVal;

    retVal = new StringBuffer();
    for (int i = 0; i < inText.length(); i++) {
      char ch = inText.charAt(i);
      if (ch == '<') {
        retVal.append("&lt;");
      } else if (ch == '>') {
        retVal.append("&gt;");
      } else if (ch == '"') {
        retVal.append("&quot;");
      } else if (ch == '\'') {
        retVal.append("&#039;");
      } else if (ch == '\\') {
        retVal.append("&#092;");
      } else if (ch == '&') {
        retVal.append("&amp;");
      } else {
        retVal.append(ch);
      }
    }

    return retVal.toString();
  }

  // Replaces each <FLD>...;paramName...</FLD> tag with the sanitized request value of that parameter
  public static String substituteFormValues(String qualification, Map parameterMap) {
    StringBuffer qualTemp = new StringBuffer(qualification);
        
    // Each pass rewrites the first remaining tag, so the loop ends once no "<FLD>" is left.
    // Example: "<FLD>x;status;y</FLD>" splits into "<FLD>x", "status" and "y", so "status" is the
    // parameter name.
    while (qualTemp.indexOf("<FLD>") >= 0) {
      int beginTag = qualTemp.indexOf("<FLD>");
      int endTag = qualTemp.indexOf("</FLD>");
            
      String paramName = qualTemp.substring(beginTag, endTag).split(";")[1];
      String val = "";
			if (paramName.equalsIgnoreCase(timeCriteriaIdentifier)
					&& parameterMap.get("timeCriteria") != null) {
				String timeCriteria = ((String[]) parameterMap
						.get("timeCriteria"))[0];
				val = translateTimeCriteria(timeCriteria);
			} else {
				// Only the first value of a multi-valued parameter is used, and a missing
				// parameter becomes an empty string.
				String[] paramValue = (String[]) parameterMap.get(paramName);
				if (paramValue != null)
					val = paramValue[0];
			}

      String goodParam = sanitizeParam(val);

      // endTag + 6 covers the six characters of "</FLD>", so the whole tag, closing marker
      // included, is replaced.
      qualTemp.replace(beginTag, endTag + 6, goodParam);
    }

    return qualTemp.toString();
    
  }

  // Translates a time criteria keyword (today, 24Hours, 7Days, ...) into a formatted start date
	public static String translateTimeCriteria(String criteria) {
		// default is today
		Calendar cal = Calendar.getInstance();
		// Unrecognised keywords fall through every branch and return today's date; only 24Hours
		// adds a time of day to the pattern.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");

		if (!criteria.equalsIgnoreCase("today")) {

			if (criteria.equalsIgnoreCase("24Hours")) {
				sdf.applyPattern("MMM dd, yyyy HH:mm:ss");
				cal.add(Calendar.HOUR, -24);
			} else if (criteria.equalsIgnoreCase("7Days")) {
				cal.add(Calendar.DAY_OF_MONTH, -7);
			} else if (criteria.equalsIgnoreCase("thisMonth")) {
				// thisMonth and thisYear reset day and month only, so the time of day is untouched
				// but hidden by the date-only pattern.
				cal.set(Calendar.DAY_OF_MONTH, 1);
			} else if (criteria.equalsIgnoreCase("30Days")) {
				cal.add(Calendar.DAY_OF_MONTH, -30);
			} else if (criteria.equalsIgnoreCase("thisYear")
					|| criteria.equalsIgnoreCase("thisYear")) {
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MONTH, 0);
			} else if (criteria.equalsIgnoreCase("365Days")) {
				cal.add(Calendar.DAY_OF_MONTH, -365);
			}
		}
		return sdf.format(cal.getTime());
	}
  
  /**
   * Removes every double quote and every pair of adjacent single quotes, while a lone single quote
   * stays: O''Brien becomes OBrien and O'Brien is unchanged.
   */
  public static String sanitizeParam(String parameterValue) {
        
    parameterValue = parameterValue.replaceAll("\"", "");
    
    parameterValue = parameterValue.replaceAll("''", "");

    return parameterValue;
    
  }
  
  public static String encodeXMLContent(String content) {
    return StringEscapeUtils.escapeXml(content);
  }
  
  public static String decodeXMLContent(String content) {
    return StringEscapeUtils.unescapeXml(content);
  }
  
  /**
   * Ensures the temp directory path ends with a separator, falling back to "/" when the
   * file.separator property is blank.
   */
  private static String getTempDir() {
    
    StringBuffer temp = new StringBuffer(System.getProperty("java.io.tmpdir"));
    String fileSep = System.getProperty("file.separator");
    if (fileSep.trim().length() == 0) {
      fileSep = "/";
    }
    if (!temp.toString().endsWith(fileSep)) {
      temp.append(fileSep);
    }
    
    return temp.toString();
  }
  
  /**
   * Directories are skipped without error; with silent set, any exception from the delete is
   * swallowed, otherwise it is rethrown wrapped.
   */
  public static void deleteFile(File file, boolean silent) throws Exception {
    if (file.isDirectory()) {
      return;
    }
    
    try {
      file.delete();
    }
    catch (Exception e) {
      if (!silent)
        throw new Exception(e);
    }
  }
  
  /**
   * Expects a leading sign character before the hours: "+05:30" gives 330 and "-05:30" gives -330;
   * input without exactly one colon gives 0.
   */
  public static int tzOffsetMinutes(String tzOffset) {
    String[] tzParts = tzOffset.split(":");
    if (tzParts.length != 2)
      return 0;
    int multiplier = tzParts[0].substring(0,1).equals("-") ? -1 : 1;
    int hr = Integer.parseInt(tzParts[0].substring(1));
    int mn = Integer.parseInt(tzParts[1]);
    return ((hr * 60) + mn) * multiplier;
  }
  
  /**
   * Uses the opposite sign to tzOffsetMinutes: -330 becomes "+05:30" and 330 becomes "-05:30",
   * with zero shown as "+00:00".
   */
  public static String formatTzOffset(int offsetMinutes) {
    String sign = offsetMinutes <= 0 ? "+" : "-";
    String hr = padZeros(Math.abs(offsetMinutes / 60), 2);
    String mn = padZeros(Math.abs(offsetMinutes % 60), 2);
    return sign + hr + ":" + mn; 
  }

  /**
   * Left-pads the decimal form to the given width and never shortens it: padZeros(5, 2) is "05"
   * and padZeros(123, 2) stays "123".
   */
  public static String padZeros(int val, int digits) {
    String pad = "";
    String str = String.valueOf(val);
    if (digits > str.length()) {
      for (int i = 0; i < digits - str.length(); i++) 
        pad = pad + "0";
    }
    return pad + str;
  }
  
  public static void cleanUpJRubyTemp() throws Exception {
    File directoryList = new File(getTempDir());
    if (directoryList.exists()) {
      // listFiles returns null when the directory cannot be read, which the loop condition checks
      // before indexing.
      File[] files = directoryList.listFiles();

      // JRuby's native library copies are named jffi*.tmp; other programs' files stay.
      for (int i = 0; files != null && i < files.length; i++) {
        if (!files[i].isDirectory() && files[i].getName() != null && files[i].getName().startsWith("jffi") && files[i].getName().indexOf(".tmp") != -1) {
          deleteFile(files[i], true);
        }
      }
    }

  }
  
  /**
   * A callerId request parameter outranks the x-forwarded-for header, which outranks the socket
   * address; the header is taken whole and can hold several comma-separated addresses.
   */
  public static String getRemoteAddr(HttpServletRequest request) {
    String ipCallerID = request.getRemoteAddr();
    
    if(request.getHeader(xForwardedForHeader) != null) {
      ipCallerID = request.getHeader(xForwardedForHeader);
    }
    
    if(request.getParameter(ParameterHandler.CALLERID_PARAM) != null) {
      ipCallerID = request.getParameter(ParameterHandler.CALLERID_PARAM);
    }
    
    return ipCallerID;
  }
  
  /**
   * Only the first name=value pair of the query string is used: "page?name=Foo" asks RemedyHandler
   * for the catalog behind template name/Foo, then for that catalog's "Force Password Change"
   * template. A missing query, no "=", or any lookup exception yields null.
   */
  public static String lookupForcePasswordChangeTemplate(String url) {
    String page = url;
    String params = null;
    String catalogId = null;
    String[] pageParts = null;
    String[] paramParts = null;
    String forcePasswordTemplateName = "Force Password Change";
    String forcePasswordTemplateId = null;
    
    if (page != null) {
      pageParts = page.split("\\?");
     
     if (pageParts.length > 1) {
      params = pageParts[1];
      paramParts = params.split("=");
     }
     
     if (paramParts != null && paramParts.length > 1) {
       try {
        catalogId = RemedyHandler.findCatalogIdFromTemplate(paramParts[0],paramParts[1]);
       }
       catch (Exception e) {}
     }
     
     if (catalogId != null) {
       try {
  
         forcePasswordTemplateId = RemedyHandler.findCatalogTemplateByName(catalogId, forcePasswordTemplateName);
       }
       catch (Exception e) {}
     }
       
    }
    
    return forcePasswordTemplateId;
  }
  
  
  /**
   * Truncates a value to a maximum byte limit (UTF-8)
   *
   * @return String
   */
  public static String truncateBytes(String input, int limit) {

    String result = null;

    if (input != null && StringUtils.getBytesUtf8(input).length <= limit) {

      result = input;

    } else if (input != null) {

      // Loop thru the string
      int index = 0;
      int byteCount = 0;

      while (byteCount <= limit) {

        byteCount += StringUtils.getBytesUtf8(input.substring(index, index + 1)).length;
        index++;
      }

      result = input.substring(0, index - 1);

    }
    return result;
  }

  
public static String getEncryptionKey() {
    return "ENCRYPTION_KEY_PLACEHOLDER";
  }
  
}
