package com.kd.kineticSurvey.authentication;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.StatusInfo;
import com.kd.arsHelpers.HelperContext;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.norlelio.ksr.web.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Picks and configures one authenticator per request. Subclasses must set up an authenticated
 * UserContext with an AR context, because validate() checks for exactly that.
 */
public abstract class Authenticator implements AuthenticatorInterface
{

  public static final String AUTH_TYPE_EXTERNAL = "External";
  public static final String AUTH_TYPE_DEFAULT = "Default";
  public static final String AUTH_TYPE_UNKNOWN = "Unknown";
  public static final String AUTH_TYPE_CONFIG = "Config";

  public static final String DEFAULT_ARS_CLASS = "com.kd.kineticSurvey.authentication.ARSDirectAuthentication";
  public static final String DEFAULT_CONFIG_CLASS = "com.kd.kineticSurvey.authentication.ConfigAuthentication";

  public static final String REQUEST_TYPE_HEADER = "X-Requested-With";
  public static final String XML_REQUEST_TYPE = "XMLHttpRequest";
  public static final String HTML_REQUEST_TYPE = "HTMLHttpRequest";

  protected static String loggerID = "";

  private UserContext userContext = null;

  private HttpServletRequest request = null;
  private HttpServletResponse response = null;

  private String logoutPage = "";

  private String requestType = HTML_REQUEST_TYPE;

  private static Properties properties;
  private static boolean reloadProperties = true;

  protected static final Logger logger = Logger.getLogger(Authenticator.class);

  public static final String MANUAL_LOGIN_SESSION_ATTRIBUTE = "kinetic.request.manual.login";

  /**
   * Required by sub classes of Authenticator.
   */
  protected Authenticator()
  {
  }

  /**
   * The properties file is read once and then cached in a static field for all instances until
   * reloadProperties() is called. A file that is missing or unreadable still ends the reload, and
   * it caches an empty Properties.
   */
  public Properties getProperties()
  {
    Properties props = new Properties();
    if (reloadProperties)
    {
      String fileName  = RemedyHandler.SSO_ADAPTER_PROPERTIES;
      if (fileName != null && fileName.trim().length() > 0)
      {
        File propFile = new File(fileName);
        // A path found on disk takes precedence. Otherwise the same name is looked up as a
        // classpath resource.
        if (propFile.exists())
        {
          try
          {
            props.load(new FileInputStream(propFile));
          }
          catch (Exception e)
          {
            logger.error("There was a problem reading the SSO Properties file: " + fileName, e);
          }
        }
        else
        {
          try
          {
            InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(fileName);
            if (inputStream != null)
            {
              props.load(inputStream);
            }
            else
            {
              logger.error("There was a problem reading the SSO Properties file: " + fileName);
            }
          }
          catch (IOException e)
          {
            logger.error("There was a problem reading the SSO Properties file: " + fileName, e);
          }
        }
      }
      // The flag is cleared even when loading failed, so a failed load is not retried on every
      // call.
      reloadProperties = false;
      properties = props;
    }
    else
    {
      props = properties;
    }
    return props;
  }

  /**
   * This only sets a flag. The file is reread lazily on the next getProperties() call.
   */
  public static void reloadProperties()
  {
    reloadProperties = true;
  }

  /**
   * Verifies that the authenticator set up an authenticated user context with an AR context.
   * Throws an exception if it did not.
   */
  public final void validate (String identifier)
    throws Exception
  {
    UserContext uc = getUserContext();
    if (uc == null || uc.getArContext() == null || !uc.isAuthenticated())
    {
      throw new Exception("User context was not setup correctly by " + this.getClass().getName() + " authenticator class." +
          " Identifier \"" + identifier + "\"");
    }
  }

  /**
   * Every class should set the logout page if there is one.
   *
   * @return
   */
  public String getLogoutPage()
  {
    return logoutPage;
  }

  protected void setLogoutPage(String url)
  {
    logoutPage = url;
  }

  /**
   * Get the Cookie with the corresponding cookieName. If there is no cookie then return null;
   *
   * @param cookieName
   * @return
   */
  protected Cookie getCookie(String cookieName)
  {
    Cookie[] allCookies = getRequest().getCookies();
    if (allCookies != null)
    {
      for (int i = 0; i < allCookies.length; i++)
      {
        // Cookie names are matched case-insensitively, and the first match is returned.
        if (allCookies[i].getName().equalsIgnoreCase(cookieName))
        {
          return allCookies[i];
        }
      }
    }

    return null;
  }

  protected void doRedirect(String url)
    throws IOException
  {
    // The URL is encoded by the response field directly, not through getResponse(). A subclass
    // that overrides getResponse() still encodes against the field.
    getResponse().sendRedirect(response.encodeRedirectURL(url));
  }

  /**
   * Returns a string with the text from the API (or our) error list.
   *
   * @param siList
   * @param userName
   * @return
   */
  protected String buildLoginStatusMessage(List<StatusInfo> siList, String userName)
  {
    String loginStatusMessage = "";

    if (siList != null && !siList.isEmpty())
    {
      StringBuilder statusText = new StringBuilder();

      // always only use the first error code returned
      StatusInfo si = siList.get(0);
      // Message numbers 59 and 623 both map to the same generic text. For any other number, the
      // server's own message text is passed through.
      if (si.getMessageNum() == 59)
      {
        statusText.append("Authentication failed.");
      }
      else if (si.getMessageNum() == 623)
      {
        statusText.append("Authentication failed.");
      }
      else if (si.getMessageNum() == 149)
      {
        statusText.append("A user name must be supplied.");
      }
      else
      {
        statusText.append(si.getMessageText());
      }

      loginStatusMessage = statusText.toString();
    }

    return loginStatusMessage;
  }

  /**
   * Sub classes should only call this method if the password is not available.
   * Connects with the default server name and port numbers unless a sub class overrides them.
   */
  protected void intializeUserSession(String userName) throws Exception
  {
    HelperContext helperContext = null;
    // -- Create new context
    if (RemedyHandler.usesImpersonatedUser())
    {
      if (!RemedyHandler.isDefaultUserAdmin())
      {
        throw new Exception("The default user must be a Remedy Administrator to Impersonate users.");
      }
      // Working on a copy keeps the impersonated user from leaking into the shared default
      // context.
      helperContext = RemedyHandler.getDefaultHelperContext().getCopy();
      helperContext.setImpersonatedUser(userName);
    }
    else
    {
      // The client type 34 here matches the value passed in the password-based overload.
      helperContext = new HelperContext(userName, "", getServerName(), getTcpPort(), getRpcPort(), Integer.valueOf(34));
      helperContext.login();
    }

    if (logger.isDebugEnabled()) logger.debug("Logged in " + userName);

    // -- populate session fields
    UserContext uc = getUserContext();
    uc.setAuthenticated(true);
    uc.setUserName(userName);
    uc.setArContext(helperContext);
    uc.setErrorMessage("");
  }

  /**
   * A user's password needs to be changed. Redirect them to the change password form.
   * The given UserContext is marked as not authenticated and stored in the session.
   *
   * @param uc
   * @param helperContext
   * @throws Exception
   */
  private void forcePasswordChange(UserContext uc, HelperContext helperContext) throws Exception
  {
    String errorMsg = "Expired Password";
    String username = helperContext.getUserName();

    logger.info(errorMsg);
    // The impersonated user is cleared before the context is dropped from the UserContext.
    helperContext.setImpersonatedUser(null);

    uc.setArContext(null);
    uc.setAuthenticated(false);
    uc.setUserName(username);
    uc.setErrorMessage(errorMsg);
    uc.setInRedirect(true);
    // @todo: check config for http(s) in url.
    StringBuilder url = new StringBuilder(getRequest().getContextPath());
    url.append("/DisplayPage?");
    // A template id found for the originating page takes precedence. Otherwise the fixed
    // forcePasswordChange page is used.
    String id = SurveyUtilities.lookupForcePasswordChangeTemplate(uc.getOriginatingPage());
    if (id != null)
    {
      url.append("srv=");
      url.append(id);
    }
    else
    {
      url.append("srv=forcePasswordChange");
    }

    if (logger.isDebugEnabled()) logger.debug("Redirecting user " + uc.getUserName() + " to force a password change: " + url);

    // store the user context in the session for the password change page
    HttpSession httpSession = Session.validateSession(request, response);
    // The password change page reads the context under the "UserContext" attribute, so it must be
    // stored before the redirect.
    httpSession.setAttribute("UserContext", uc);

    doRedirect(url.toString());
  }

  /**
   * Sub classes should only call this method if the password is available.
   *
   * @throws ARException
   */
  protected void intializeUserSession(String userName, String password, String authenticationText) throws ARException
  {
    HelperContext helperContext = null;
    UserContext uc = getUserContext();

    try
    {
      if (RemedyHandler.usesImpersonatedUser())
      {
        helperContext = RemedyHandler.getDefaultHelperContext().getCopy();
        helperContext.setClientType(34);
        helperContext.setImpersonatedUser(userName, password, authenticationText);
        logger.info("Logged in " + userName);
        if (RemedyHandler.supportForUserPasswordChange)
        {
          try
          {
            // Check if the user is required to change their password.
            // If so, the user is redirected to a password change form.
            if (logger.isDebugEnabled()) logger.debug("Checking if user " + userName + " requires a password change.");
            if (RemedyHandler.isForcePwdChange(helperContext))
            {
              forcePasswordChange(uc, helperContext);

              // force a change password because a password change is required.
              return;
            } 
          }
          catch (Exception e)
          {
            if (logger.isDebugEnabled()) logger.debug(e.getMessage());
          }
        }
      }
      else
      {
        helperContext = new HelperContext(userName, password, getServerName(), getTcpPort(), getRpcPort(), Integer.valueOf(34));
        helperContext.setAuthentication(authenticationText);
        helperContext.login();
        logger.info("Logged in " + userName);
        if (RemedyHandler.supportForUserPasswordChange)
        {
          try
          {
            // Check if the user is required to change their password.
            // If so, the user is redirected to a password change form.
            if (logger.isDebugEnabled()) logger.debug("Checking if user " + userName + " requires a password change.");
            if (RemedyHandler.isForcePwdChange(helperContext))
            {
              forcePasswordChange(uc, helperContext);

              // force a change password because a password change is required.
              return;
            }
          }
          catch (Exception e)
          {
            if (logger.isDebugEnabled()) logger.debug(e.getMessage());
          }
        }
      }
    }
    catch (ARException are)
    {
      handleLoginError(are, userName);

      // rethrow back to calling method
      throw are;
    }

    // This is reached only when no password change was forced. Both branches share these field
    // updates.
    uc.setUserName(userName);
    uc.setArContext(helperContext);
    uc.setAuthenticated(true);
    uc.setErrorMessage("");
  }

  protected UserContext getUserContext()
  {
    return userContext;
  }

  protected int getTcpPort()
  {
    return RemedyHandler.DEFAULT_TCP;
  }

  protected HttpServletRequest getRequest()
  {
    return request;
  }

  protected HttpServletResponse getResponse()
  {
    return response;
  }

  /**
   * By default, the standard Remedy server name is returned.
   * Sub classes must override this method if they need to connect
   * to a different server.
   *
   * @return The AR Server name
   */
  protected String getServerName()
  {
    return RemedyHandler.DEFAULT_SERVER;
  }

  /**
   * By default, the standard Remedy port is returned.
   * Sub classes must override this method if they need to connect
   * to a different port.
   *
   * @return
   */
  protected int getRpcPort()
  {
    return RemedyHandler.DEFAULT_RPC;
  }

  protected String getRequestType()
  {
    return requestType;
  }

  /**
   * A method to get a copy of the current proxy user.
   *
   * @return
   */
  protected ARServerUser getAdminUser()
  {
    try
    {
      HelperContext hc = RemedyHandler.getDefaultHelperContext();
      if (hc == null || hc.getContext() == null)
      {
        return null;
      }
      return hc.getContextCopy();
    }
    catch (Exception e)
    {
      logger.debug("There was an error getting a copy of the default proxy user", e);
      return null;
    }
  }

  private void handleLoginError(ARException are, String userName)
  {
    // -- Get the error from the ARS
    getUserContext().setErrorMessage(buildLoginStatusMessage(are.getLastStatus(), userName));
    getUserContext().setAuthenticated(false);
  }

  public static Authenticator getAuthenticatorInstance(HttpServletRequest request,
                                                       HttpServletResponse response, UserContext uc)
  throws Exception
  {
    // by default the authentication type is set to default
    String authType = AUTH_TYPE_DEFAULT;
    if (uc != null &&
        uc.getAuthenticationType() != null &&
        uc.getAuthenticationType().trim().length() > 0) // if the type is available use that to override Default
    {
      authType = uc.getAuthenticationType();
    }

    Class myClass = getMyClass(authType);
    // newInstance() requires a public or otherwise accessible no-argument constructor in the
    // chosen subclass.
    Authenticator auth = (Authenticator) myClass.newInstance();

    auth.userContext = uc;
    auth.request = request;
    auth.response = response;

    // -- Set the request type if appropriate
    String requestType = request.getHeader(REQUEST_TYPE_HEADER);
    if (requestType != null && requestType.trim().length() > 0)
    {
      auth.requestType = requestType;
    }

    return auth;
  }

  private static Class getMyClass(String authenticationType)
    throws ClassNotFoundException
  {
    String authClassName = DEFAULT_ARS_CLASS;
    // Type names are matched case-insensitively. For "External", the class comes from the
    // configured SSO adapter setting.
    if (authenticationType.equalsIgnoreCase(AUTH_TYPE_EXTERNAL))
    {
      authClassName = RemedyHandler.SSO_ADAPTER_CLASS;
    }
    else if (authenticationType.equalsIgnoreCase(AUTH_TYPE_CONFIG))
    {
      authClassName = DEFAULT_CONFIG_CLASS;
    }

    try
    {
      return Class.forName(authClassName);
    }
    catch (ClassNotFoundException ce)
    {
      // The log message names the SSO adapter class even when a different class failed to load.
      logger.debug("Unable to load Class for SSO Adaptor " + RemedyHandler.SSO_ADAPTER_CLASS);
      throw ce;
    }
  }

}
