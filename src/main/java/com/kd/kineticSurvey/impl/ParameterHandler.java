/*
 * Sorts HTTP request parameter names into system, reserved and custom ones, and carries the custom
 * ones over onto a redirect URL for the display page. getCustomParameters takes a servlet-style
 * map of names to value arrays and URL-encodes the values. getCustomQueryParameters parses a raw,
 * XML-encoded query string and keeps its values as written. Both return insertion-ordered maps of
 * name to value list, which buildDisplayPageRedirectionUrl appends after its own csrv parameter.
 * main runs a self-check of the query-string path through the URL builder.
 */
package com.kd.kineticSurvey.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ParameterHandler {
    public static String CALLERID_PARAM                   = "ani";
    public static String SURVEYINSTANCEID_PARAM           = "srv";
    public static String SURVEYREQUESTID_PARAM            = "srvReqID";
    public static String SURVEYNAME_PARAM                 = "name";
    public static String CUSTOMERSURVEY_INSTANCEID_PARAM  = "csrv";
    public static String CUSTOMERSURVEY_REQUESTID_PARAM   = "ksr";

    public static String USER_PARAM                       = "usr";
    public static String PWD_PARAM                        = "pwd";
    public static String QUERY_STRING_PARAM               = "queryString";
    public static String REDIRECT_PARAM                   = "redirect";
    public static String SERVER_PARAM                     = "server";
    
    /**
     * isSystemParameter matches these DT_ names as prefixes, not as whole names.
     */
    public static String DT_LOCAL_PARAM                   = "local_";
    public static String DT_MONTH_PARAM                   = "month_";
    public static String DT_YEAR_PARAM                    = "year_";
    public static String DT_DAY_PARAM                     = "day_";
    public static String DT_HOUR_PARAM                    = "hour_";
    public static String DT_MIN_PARAM                     = "min_";
    public static String DT_AMPM_PARAM                    = "ampm_";
    public static String DT_HOURS_PARAM                   = "hours";
    public static String DT_MINUTES_PARAM                 = "minutes";
    public static String DT_SECONDS_PARAM                 = "seconds";
    
    /**
     * Starts with DisplayPage?csrv= followed by csrv encoded as UTF-8, then appends each custom
     * name once per value, in map order. A null value adds the bare name without '='. Names and
     * values are appended as given, so the caller decides their encoding. Example: CSRV with
     * {name:[Fu], novalue:[null]} gives DisplayPage?csrv=CSRV&name=Fu&novalue.
     */
    public static String buildDisplayPageRedirectionUrl(String csrv, Map<String,List<String>> customQueryParameters) throws UnsupportedEncodingException {
        // Build the URL.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("DisplayPage")
                  .append("?")
                  .append("csrv")
                  .append("=")
                  .append(URLEncoder.encode(csrv, "UTF-8"));
            
        // Append any custom parameters onto the URL.
        for (String name : customQueryParameters.keySet()) {
            for (String value : customQueryParameters.get(name)) {
                urlBuilder.append("&").append(name);
                if (value != null) {
                    urlBuilder.append("=").append(value);
                }
            }
        }
       
        return urlBuilder.toString();
    }
    
    public static boolean isATargetedSurvey(Map parameterMap) {
        String[] csrv = (String[]) parameterMap.get(CUSTOMERSURVEY_INSTANCEID_PARAM);
        String[] reqId = (String[]) parameterMap.get(CUSTOMERSURVEY_REQUESTID_PARAM);
        
        // && binds before ||, so this is true when either csrv or ksr has a non-empty first value.
        return csrv != null && csrv[0].length() > 0 || reqId != null && reqId[0].length() > 0;
    }
    
    public static boolean isReservedParameter(String key) {
        // Only csrv, ksr and srv are reserved, so srvReqID in a query string is carried over as a
        // custom parameter.
        return key.equals(CUSTOMERSURVEY_INSTANCEID_PARAM) ||
               key.equals(CUSTOMERSURVEY_REQUESTID_PARAM) ||
               key.equals(SURVEYINSTANCEID_PARAM);
    }
    
    public static boolean isSystemParameter(String key) {
        // Listed names must match whole, while SRVQSTN_ may appear anywhere in the key and the DT_
        // names are prefixes. So month_3 and xSRVQSTN_1 are system parameters, and because "hours"
        // has no underscore, any key starting with hours is too.
        return key.equals(CALLERID_PARAM) || 
               key.equals(CUSTOMERSURVEY_INSTANCEID_PARAM) || 
               key.equals(CUSTOMERSURVEY_REQUESTID_PARAM) ||
               key.equals(PWD_PARAM) || 
               key.equals(QUERY_STRING_PARAM) || 
               key.equals(REDIRECT_PARAM) || 
               key.equals(SURVEYINSTANCEID_PARAM) ||
               key.equals(SURVEYREQUESTID_PARAM) || 
               key.equals(USER_PARAM) || 
               key.equals("CsrfToken") || 
               key.equals("templateID") ||
               key.equals("sessionID") ||
               key.equals("surveyRequestID") || 
               key.equals("pageID") ||
               key.indexOf("SRVQSTN_") != -1 || 
               key.startsWith(DT_LOCAL_PARAM) || 
               key.startsWith(DT_MONTH_PARAM) || 
               key.startsWith(DT_YEAR_PARAM) ||
               key.startsWith(DT_DAY_PARAM) || 
               key.startsWith(DT_HOUR_PARAM) || 
               key.startsWith(DT_MIN_PARAM) ||
               key.startsWith(DT_AMPM_PARAM) || 
               key.startsWith(DT_HOURS_PARAM) || 
               key.startsWith(DT_MINUTES_PARAM) ||
               key.startsWith(DT_SECONDS_PARAM);
    }
    
    /**
     * Keeps each non-system parameter in the map's iteration order and URL-encodes every value as
     * UTF-8, so a=[x y] becomes a=[x+y]. Names are left unencoded.
     */
    public static Map<String,List<String>> getCustomParameters(Map<String,String[]> parameterMap) throws UnsupportedEncodingException  {
        Map<String,List<String>> result = new LinkedHashMap();
        for (String key : parameterMap.keySet()) {
            if (!isSystemParameter(key)) {
                List<String> values = result.get(key);
                if (values == null) {
                    values = new ArrayList();
                    result.put(key, values);
                }
                for (String value : parameterMap.get(key)) {
                    values.add(URLEncoder.encode(value, "UTF-8"));
                }
            }
        }
        return result;
    }
    
    public static Map<String,List<String>> getCustomQueryParameters(String queryString) {
        Map<String,List<String>> result = new LinkedHashMap();
        // Null or blank input gives an empty map. Otherwise the string is XML-decoded before it is
        // split on '&', and values stay as written, so fu=bar%26 keeps %26 escaped rather than
        // treating it as a separator.
        if (queryString != null && !"".equals(queryString.trim())) {
            // Split the query string and process the parameters.
            String[] parameters = SurveyUtilities.decodeXMLContent(queryString)
                                   .split("&");    
            // String.split drops trailing empty pieces, so fu=bar& yields one pair and a lone &
            // yields none. Splitting on the first '=' only keeps query=1==1 whole.
            for (String pair : parameters) {
                // Split the parameter on the '='.
                String[] tuple = pair.split("=", 2);
                // If the parameter is not a reserved parameter, add it to the
                // result.
                if (!isReservedParameter(tuple[0])) {
                    // A repeated name collects its values into one list in order, so
                    // param[]=1&param[]=2 is written out twice by the URL builder.
                    List<String> values = result.get(tuple[0]);
                    if (values == null) {
                        values = new ArrayList();
                        result.put(tuple[0], values);
                    }
                    if (tuple.length == 2) {
                        values.add(tuple[1]);
                    } else {
                        // A pair without '=' stores null, which the URL builder writes as the bare
                        // name. novalue= instead stores an empty string and keeps its '='.
                        values.add(null);
                    }
                }
            }
        }
        return result;
    }
    
    public static void main(String[] args) throws Exception {
        testBuildDisplayPageRedirectionUrl();
    }
    
    public static void testBuildDisplayPageRedirectionUrl() throws Exception {
        // Maps each input query string to its expected URL. LinkedHashMap keeps the cases in order
        // and accepts the null key used for the null-input case.
        Map<String,String> tests = new LinkedHashMap();
        tests.put(null, "DisplayPage?csrv=CSRV");
        tests.put("", "DisplayPage?csrv=CSRV");
        tests.put("csrv=Fu", "DisplayPage?csrv=CSRV");
        tests.put("name=Fu", "DisplayPage?csrv=CSRV&name=Fu");
        tests.put("srv=Fu", "DisplayPage?csrv=CSRV");
        tests.put("csrv=Fu&name=Fu&srv=Fu", "DisplayPage?csrv=CSRV&name=Fu");
        tests.put("name=Fu&debugjs=true", "DisplayPage?csrv=CSRV&name=Fu&debugjs=true");
        tests.put("1=1&3=3&5=5&7=7&9=9&2=2&6=6&8=8&4=4", "DisplayPage?csrv=CSRV&1=1&3=3&5=5&7=7&9=9&2=2&6=6&8=8&4=4");
        tests.put("novalue", "DisplayPage?csrv=CSRV&novalue");
        tests.put("novalue=&novalue2=", "DisplayPage?csrv=CSRV&novalue=&novalue2=");
        tests.put("name=Fu&param[]=1&param[]=2", "DisplayPage?csrv=CSRV&name=Fu&param[]=1&param[]=2");
        tests.put("we=me%26you", "DisplayPage?csrv=CSRV&we=me%26you");
        tests.put("query=1==1", "DisplayPage?csrv=CSRV&query=1==1");
        tests.put("&", "DisplayPage?csrv=CSRV");
        tests.put("fu=bar&", "DisplayPage?csrv=CSRV&fu=bar");
        tests.put("fu=bar%26", "DisplayPage?csrv=CSRV&fu=bar%26");
        tests.put("you%26me=us", "DisplayPage?csrv=CSRV&you%26me=us");
        
        for (String test : tests.keySet()) {
            // Each case runs twice, once on the raw string and once on its XML-encoded form, and
            // both results must equal the expected URL. Only failures are printed, and nothing is
            // thrown.
            String encodedTest = SurveyUtilities.encodeXMLContent(test);
            String expectedResult = tests.get(test);
            String actualResult = buildDisplayPageRedirectionUrl(
                "CSRV", 
                getCustomQueryParameters(test)
            );
            String actualEncodedResult = buildDisplayPageRedirectionUrl(
                    "CSRV", 
                    getCustomQueryParameters(encodedTest)
                );
            if (!expectedResult.equals(actualResult) ||
                !expectedResult.equals(actualEncodedResult)) {
                System.err.println("Failed Test: " + test);
                System.err.println("   Expected: " + expectedResult);
                System.err.println("  Unencoded: " + actualResult);
                System.err.println("    Encoded: " + actualEncodedResult);
            }
        }
    }
}
