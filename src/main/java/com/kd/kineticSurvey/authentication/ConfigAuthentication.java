package com.kd.kineticSurvey.authentication;

import com.bmc.arsys.api.ARException;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.norlelio.ksr.web.Session;

import javax.servlet.http.HttpSession;

/**
 * Class to provide configuration access to the system with the local configuration administrator.
 * This class will passthrough to the ARS Direct Authentication if the user is trying to login
 * using a Remedy username/password.
 */
public class ConfigAuthentication extends ARSDirectAuthentication
{

  @Override
  public void authenticate(String userName, String password, String authString) throws ARException
  {
    UserContext userContext = this.getUserContext();
    if (userContext == null)
    {
      // A freshly created context is not attached to this authenticator, so its changes are not
      // seen by getUserContext().
      userContext = new UserContext();
    }
    // A null userName or password throws NullPointerException here.
    if (userName.equals(RemedyHandler.CONFIG_ADMIN_USER) && password.equals(RemedyHandler.CONFIG_ADMIN_PWD))
    {
      userContext.setAuthenticated(true);
      userContext.setUserName(userName + " (local configuration only)");
    }
    else if (RemedyHandler.INITIAL_STARTUP.equalsIgnoreCase("true"))
    {
      // assume this is a first time installation and just tell the user it failed.
      userContext.setErrorMessage("Local Administrator login incorrect.  Please try again.");
    }
    else // it was a real remedy pwd, so just let the class handle it.
    {
      super.authenticate(userName,password,authString);
      // userContext is the same object that the superclass updated, as long as it was not freshly
      // created above.
      if (userContext.isAuthenticated())
      {
        // once a user logs in with their credentials
        // replace this user context's type to be the default
        userContext.setAuthenticationType(Authenticator.AUTH_TYPE_DEFAULT);

        // mark the session as a manual login
        HttpSession httpSession = Session.validateSession(this.getRequest(), this.getResponse());
        httpSession.setAttribute(Authenticator.MANUAL_LOGIN_SESSION_ATTRIBUTE,"true");
      }
    }
  }

}
