/*
 * Checks product license keys stored as configuration values and caches a successful result per
 * product for a fixed interval. When a check fails, the browser is redirected to a static error
 * page. A key is read through RemedyHandler, its backslash escapes are turned into control
 * characters, and it is then decrypted and split on "---". In the result, field 0 is the license
 * type, 1 the site name, 2 the server, 3 the expiry, 4 an item limit and 5 the application. One
 * instance is shared through getInstance(). Its check timestamps and site name are plain fields
 * that each successful validation updates.
 */
package com.kd.kineticSurvey.impl;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class LicenseValidation
{
    public static String KINETIC_SURVEY = "Kinetic Survey";
    public static String KINETIC_REQUEST = "Kinetic Request";
    public static String SURVEY_ERROR_MESSAGE = "Kinetic Survey is not licensed. " +
        "A new license must be issued. Please contact sales@vendor.example";
    public static String REQUEST_ERROR_MESSAGE = "Kinetic Request is not licensed. " +
        "A new license must be issued. Please contact sales@vendor.example";

    /**
     * Null means no successful check yet. These are set only on success, so a failed check runs
     * again in full on the next call.
     */
    private Date lastSurveyLicenseCheck = null;
    private Date lastRequestLicenseCheck = null;
    /**
     * Site name from field 1 of the last key that passed; survey and request checks share it, and
     * runManagerLicenseCheck treats null as nothing validated.
     */
    private String licenseSiteName = null;

    private static LicenseValidation instance = null;
    private final static Logger logger = Logger.getLogger(LicenseValidation.class);
  

    /**
     * Lazily creates the single instance; only this method is synchronized.
     */
    public static synchronized LicenseValidation getInstance()
    {
       if (LicenseValidation.instance == null)
       {
           LicenseValidation.instance = new LicenseValidation();
       }
       return LicenseValidation.instance;
    }

    /**
     * With a context path of "/app" this returns "/app/resources/surveyLicenseError.html".
     */
    public String getSurveyLicenseWarningFile(HttpServletRequest request)
    {
        String contextPath = request.getContextPath();
        return contextPath + "/resources/surveyLicenseError.html";
    }

    public String getRequestLicenseWarningFile(HttpServletRequest request)
    {
        String contextPath = request.getContextPath();
        return contextPath + "/resources/requestLicenseError.html";
    }

    /**
     * Turns the two-character sequences backslash followed by r, n, t, f, b or 0 into the matching
     * single control character and copies all other characters unchanged. For example the six
     * characters a, b, \, n, c, d become "ab", a newline and "cd". A trailing lone backslash is
     * kept because of the i + 1 bound check. The input must not be null.
     */
    private String removeEscapeChars(String licenseKey)
    {
        String escapedKey = "";
        for (int i = 0; i < licenseKey.length(); i++)
        {
            char c = licenseKey.charAt(i);
            if (c == '\\' && i + 1 < licenseKey.length() && licenseKey.charAt(i + 1) == 'r')
            {
                escapedKey += (char) ('\r');
                // Skips the escape letter that was just consumed.
                i++;
            }
            else if (c == '\\' && i + 1 < licenseKey.length() && licenseKey.charAt(i + 1) == 'n')
            {
                escapedKey += (char) ('\n');
                i++;
            }
            else if (c == '\\' && i + 1 < licenseKey.length() && licenseKey.charAt(i + 1) == 't')
            {
                escapedKey += (char) ('\t');
                i++;
            }
            else if (c == '\\' && i + 1 < licenseKey.length() && licenseKey.charAt(i + 1) == 'f')
            {
                escapedKey += (char) ('\f');
                i++;
            }
            else if (c == '\\' && i + 1 < licenseKey.length() && licenseKey.charAt(i + 1) == 'b')
            {
                escapedKey += (char) ('\b');
                i++;
            }
            else if (c == '\\' && i + 1 < licenseKey.length() && licenseKey.charAt(i + 1) == '0')
            {
                escapedKey += (char) ('\0');
                i++;
            }
            else
            {
                escapedKey += c;
            }
        }
        return escapedKey;
    }

    /**
     * Returns true without reading the key while the last successful check is inside the reuse
     * window. Otherwise it reads "Survey License Key", decodes and decrypts it, and checks it by
     * type. A non-numeric expiry in field 3, or too few fields, throws out of the method instead
     * of returning false.
     */
    public boolean validateSurvey(RemedyHandler remedyHandler)
        throws Exception
    {
        Date now = new Date();
        // Re-check the license once the last check is older than 8,640,000 ms
        if (lastSurveyLicenseCheck == null || now.getTime() - lastSurveyLicenseCheck.getTime() > 8640000)
        {
            String licenseKey = remedyHandler.getConfigurationValue("Survey License Key");
            licenseKey = removeEscapeChars(licenseKey);


            if (licenseKey.trim().length() == 0)
            {
                logger.error("Kinetic Survey product has no license key");
                return false;
            }
            String decryptedValue = "";
            try
            {
                StringEncrypter encrypter = new StringEncrypter("DES","<LICENSE_PASSPHRASE>");
                decryptedValue = encrypter.decrypt(licenseKey);
            }
            catch (Exception e)
            {
                logger.error("Invalid License Key [" + licenseKey + "} is not a valid Kinetic Survey license");
                return false;
            }
            String[] values = decryptedValue.split("---");

            // These three types, compared ignoring case, are checked by newLicenseCheck, and the
            // result is cached only when that check passes.
            if (values[0].equalsIgnoreCase("unrestricted")
                || values[0].equalsIgnoreCase("item count")
                || values[0].equalsIgnoreCase("days count"))  {

                boolean checkResult = newLicenseCheck(licenseKey, remedyHandler, values, "KineticSurvey", logger);
                if (checkResult)  {
                    licenseSiteName = values[1];
                    lastSurveyLicenseCheck = now;
                    return true;
                } else {
                    return false;
                }
            }

            // Any other type must be exactly "Application", compared case-sensitively unlike the
            // types above.
            if (!values[0].equals("Application")) {
                logger.error("License Key [" + licenseKey +"} is not a valid Kinetic Survey license");
                return false;                
            }

            if (!values[5].equals("KineticSurvey"))
            {
                logger.error("License Key [" + licenseKey +"} is not a valid Kinetic Survey license");

                return false;
            }

            //check the license key against the server.  If it is not the same than this
            //is an invalid license.
            if (!values[2].equals(RemedyHandler.DEFAULT_SERVER.toUpperCase()))
            {
                logger.error("License Key [" + licenseKey +"} is not a valid Kinetic Survey license for the server [" + values[2] + "]");
                return false;
            }

            //check the expiration date
            String expirationDate = values[3];
            // "PRODUCTION" never expires. Any other value is parsed as epoch milliseconds and
            // fails once that moment is past.
            if (!expirationDate.equals("PRODUCTION"))
            {
                Date expDate = new Date(Long.parseLong(expirationDate));
                if (expDate.before(new Date()))
                {
                    logger.error( "The Kinetic Survey license key has expired ["
                        + expDate + "]");
                    return false;
                }
            }
            licenseSiteName = values[1];
            lastSurveyLicenseCheck = now;
        }
        return true;
    }

    /**
     * Same steps as validateSurvey, but it uses "Request License Key", application KineticRequest
     * and its own timestamp. It writes the same shared licenseSiteName.
     */
    public boolean validateRequest(RemedyHandler remedyHandler)
        throws Exception
    {
        Date now = new Date();
        // Re-check the license once the last check is older than 8,640,000 ms
        if (lastRequestLicenseCheck == null || now.getTime() - lastRequestLicenseCheck.getTime() > 8640000)
        {
            String licenseKey = remedyHandler.getConfigurationValue("Request License Key");

            licenseKey = removeEscapeChars(licenseKey);

            if (licenseKey.trim().length() == 0)
            {
                logger.error("Kinetic Request product has no license key");
                return false;
            }

            String decryptedValue = "";
            try
            {
                StringEncrypter encrypter = new StringEncrypter("DES","<LICENSE_PASSPHRASE>");
                decryptedValue = encrypter.decrypt(licenseKey);
            }
            catch (Exception e)
            {
                logger.error("Invalid License Key [" + licenseKey + "} is not a valid Kinetic Request license");
                return false;
            }

            String[] values = decryptedValue.split("---");

            if (values[0].equalsIgnoreCase("unrestricted")
                || values[0].equalsIgnoreCase("item count")
                || values[0].equalsIgnoreCase("days count"))  {

                boolean checkResult = newLicenseCheck(licenseKey, remedyHandler, values, "KineticRequest", logger);
                if (checkResult)  {
                    licenseSiteName = values[1];
                    lastRequestLicenseCheck = now;
                    return true;
                } else {
                    return false;
                }
            }

            if (!values[0].equals("Application")) {
                logger.error("License Key [" + licenseKey +"} is not a valid Kinetic Request license");
                return false;                
            }

            if (!values[5].equals("KineticRequest"))
            {
                logger.error("License Key [" + licenseKey +"} is not a valid Kinetic Request license");
                return false;
            }

            //check the license key against the server.  If it is not the same than this
            //is an invalid license.
            if (!values[2].equals(RemedyHandler.DEFAULT_SERVER.toUpperCase()))
            {
                logger.error( "License Key [" + licenseKey +"} is not a valid Kinetic Request license for the server [" + values[2] + "]");
                return false;
            }

            //check the expiration date
            String expirationDate = values[3];
            if (!expirationDate.equals("PRODUCTION"))
            {
                Date expDate = new Date(Long.parseLong(expirationDate));
                if (expDate.before(new Date()))
                {
                    logger.error("The Kinetic Request license key has expired ["
                        + expDate + "]");
                    return false;
                }
            }
            licenseSiteName = values[1];
            lastRequestLicenseCheck = now;
        }
        return true;
    }

    /**
     * Every type must match the application in field 5 and the server in field 2. "days count"
     * also checks field 3 as an expiry in milliseconds. "item count" compares the count reported
     * by RemedyHandler with field 4. "unrestricted" gets only the first two checks.
     */
    private boolean newLicenseCheck(String licenseKey, RemedyHandler remedyHandler, String[] values, String application, Logger logger) 
    throws Exception {
        if (!values[5].equals(application))
        {
            logger.error("License Key [" + licenseKey +"} is not a valid " + application + " license");
            return false;
        }

        //check the license key against the server.  If it is not the same than this
        //is an invalid license.
        if (!values[2].equals(RemedyHandler.DEFAULT_SERVER.toUpperCase()))
        {
            logger.error( "License Key [" + licenseKey +"} is not a valid " + application + " license for the server [" + values[2] + "]");
            return false;
        }

        //check the expiration date
        String expirationDate = values[3];
        if (values[0].equalsIgnoreCase("days count")) {
            Date expDate = new Date(Long.parseLong(expirationDate));
            if (expDate.before(new Date()))
            {
                logger.error("The " + application + " license key has expired ["
                    + expDate + "]");
                return false;
            }
        }

        if (values[0].equalsIgnoreCase("item count")) { 
            int targetVal = Integer.parseInt(values[4]);
            int countVal = Integer.MAX_VALUE;
            if (application.equalsIgnoreCase("KineticSurvey")) {
                countVal = remedyHandler.getLicensedSurveyCount();
            }
            if (application.equalsIgnoreCase("KineticRequest")) {
                countVal = remedyHandler.getLicensedRequestCount();
            }
            // Only a count above the limit fails: with a limit of 100, a count of 100 passes and
            // 101 fails. If application matched neither name, countVal stays Integer.MAX_VALUE and
            // fails any lower limit.
            if (countVal > targetVal) {
                logger.error("The " + application + " license key item count has been exceeded [" + targetVal + "]");
                return false;
            }
        }
        return true;
    }

    /**
     * On failure the redirect has already been sent before false is returned. An application name
     * matching neither constant skips both checks and returns true.
     */
    public boolean validateLicenses(RemedyHandler remedyHandler,
                                    HttpServletRequest request,
                                    HttpServletResponse response,
                                    String applicationName)
        throws Exception
    {
        if (applicationName.equals(KINETIC_SURVEY) )
        {
            if (!validateSurvey(remedyHandler))
            {
                logger.error(SURVEY_ERROR_MESSAGE);
                response.sendRedirect(getSurveyLicenseWarningFile(request));
                return false;
            }
        }
        else if ( applicationName.equals(KINETIC_REQUEST) )
        {
            if (!validateRequest(remedyHandler))
            {
                logger.error(REQUEST_ERROR_MESSAGE);

                response.sendRedirect(getRequestLicenseWarningFile(request));
                return false;
            }
        }

        return true;
    }

    /**
     * The boolean results are ignored; the call is made only for its side effects of setting
     * licenseSiteName and the check timestamps. The request license is checked only if the survey
     * check left the site name null.
     */
    public void runManagerLicenseCheck(RemedyHandler remedyHandler) 
        throws Exception {
        if (licenseSiteName == null) {
            validateSurvey(remedyHandler);
            if (licenseSiteName == null) {
                validateRequest(remedyHandler);
            }
        }
    }

    /**
     * Decryption failures are logged and give back an empty string instead of an exception.
     */
    private String getDecryptedValue(String licenseKey) {
        String decryptedValue = "";
        try
        {
            licenseKey = removeEscapeChars(licenseKey);
            StringEncrypter encrypter = new StringEncrypter("DES","<LICENSE_PASSPHRASE>");
            decryptedValue = encrypter.decrypt(licenseKey);
        }
        catch (Exception e)
        {
            logger.error("Invalid License Key [" + licenseKey + "] is not a valid license");
        }
        return decryptedValue;
    }


    /**
     * Null or empty input gives a zero-length array. A key that fails to decrypt gives a
     * one-element array holding an empty string, because split never returns an empty array for
     * that input.
     */
    public String[] getLicenseValues(String licenseKey) {
        if (licenseKey == null || licenseKey.equals("")) {
            return new String[0];
        }
        String decryptedValue = getDecryptedValue(licenseKey);
        return decryptedValue.split("---");
    }

}
