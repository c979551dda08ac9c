/*
 * Handles a POST that changes the logged-in user's password. It checks the request method and
 * session user, then checks the submitted login name and the new, current and confirmation
 * passwords against fixed rules. It then calls RemedyHandler.changeUserPwd and redirects to the
 * user's originating page. A failed rule check puts its message in the UserContext and redirects
 * back to the form. Any other failure goes to the error page.
 */
package com.norlelio.ksr.web.servlets;

import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.norlelio.ksr.web.KineticSurvlet;
import com.norlelio.ksr.web.Session;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class ForcePwdChange extends KineticSurvlet
{
    private static final Logger logger = Logger.getLogger(ForcePwdChange.class);

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    {
        Map parameterMap = null;
        // Session and user context are read before the try so both catch blocks can use them.
        HttpSession httpSession = Session.validateSession(request,response);
        UserContext userContext = (UserContext)httpSession.getAttribute("UserContext");

        try
        {
            if (logger.isDebugEnabled())
            {
                logger.info("Request received to update a user password from "+SurveyUtilities.getRemoteAddr(request)+
                            " using "+request.getHeader("User-Agent"));
            }

            parameterMap = request.getParameterMap();

            // Each parameter takes the first submitted value, or null when the name is absent.
            String paramARLogin = (parameterMap.containsKey("arLogin") ? ((String[])parameterMap.get("arLogin"))[0] : null);
            String paramCPwd = (parameterMap.containsKey("cPwd") ? ((String[]) parameterMap.get("cPwd"))[0] : null);
            String paramNPwd = (parameterMap.containsKey("nPwd") ? ((String[]) parameterMap.get("nPwd"))[0] : null);
            String paramNPwdConfirm = (parameterMap.containsKey("nPwdConfirm") ? ((String[]) parameterMap.get("nPwdConfirm"))[0] : null);

            // A request that is not POST, or that has no named session user, fails with a plain
            // Exception and goes to the error page rather than back to the form.
            if (!request.getMethod().equalsIgnoreCase("POST"))
            {
                throw new Exception("Invalid request method.");
            }

            if (userContext == null || userContext.getUserName() == null || userContext.getUserName().length() == 0)
            {
                throw new Exception("Invalid request.");
            }

            // The login must match the session user case-insensitively, so "JSmith" passes for
            // "jsmith".
            if (paramARLogin == null || paramARLogin.trim().length() == 0)
            {
                throw new ForcePasswordChangeException("Invalid user.");
            }
            else if (!userContext.getUserName().equalsIgnoreCase(paramARLogin))
            {
                throw new ForcePasswordChangeException("Invalid user.");
            }
            // The new password must not be blank or whitespace only, must differ from the current
            // one, and must equal the confirmation exactly, checked in that order; the first
            // failure's message is the one shown.
            if (paramNPwd == null || paramNPwd.trim().length() == 0)
            {
                throw new ForcePasswordChangeException("Password cannot be blank.");
            }
            else if (paramCPwd.equals(paramNPwd))
            {
                throw new ForcePasswordChangeException("Password cannot be the same as the current password.");
            }
            else if (!paramNPwd.equals(paramNPwdConfirm))
            {
                throw new ForcePasswordChangeException("Password does not match the confirmation password.");
            }

            // Any exception from the change itself is a plain Exception and ends on the error
            // page; only on success is the message saved and the user sent to the originating
            // page.
            RemedyHandler.changeUserPwd(userContext.getUserName(),paramCPwd,paramNPwd,paramNPwdConfirm);

            userContext.setSuccessMessage("Your password was successfully changed.  Please login with your new password.");
            httpSession.setAttribute("UserContext",userContext);
            redirectTo(userContext.getOriginatingPage(),request,response);
        }
        catch (ForcePasswordChangeException e)
        {
            // A rule failure keeps the user in the flow: the message and the redirect flag are
            // stored in the session before redirecting.
            logger.info("There was an error trying to change the password for "+userContext.getUserName()+": "+e.getMessage());
            userContext.setErrorMessage(e.getMessage());
            userContext.setInRedirect(true);
            httpSession.setAttribute("UserContext",userContext);

            String refererUrl = null;

            if (request.getHeader("referer") != null && request.getHeader("referer").length() > 0)
            {
                refererUrl = request.getHeader("referer");
            }

            // Without a non-empty referer, the target is built from the context path: with "/app"
            // and no template found for the originating page, it is
            // "/app/DisplayPage?srv=forcePasswordChange".
            if (refererUrl == null)
            {
                StringBuilder url = new StringBuilder(request.getContextPath()).append("/DisplayPage?");

                String id = SurveyUtilities.lookupForcePasswordChangeTemplate(userContext.getOriginatingPage());
                if (id != null)
                {
                    url.append("srv=").append(id);
                }
                else
                {
                    url.append("srv=forcePasswordChange");
                }

                refererUrl = url.toString();
            }

            if (logger.isDebugEnabled())
            {
                logger.debug("Redirecting user ["+userContext.getUserName()+"] to force a password change: "+refererUrl);
            }
            try
            {
                redirectTo(refererUrl,request,response);
            }
            catch (Exception e2)
            {
                sendToErrorPage(e2,request,response,null,parameterMap);
            }
        }
        catch (Exception e)
        {
            logger.error("An unexpected exception was encountered while forcing a user to change their password.",e);
            sendToErrorPage(e,request,response,null,parameterMap);
        }
    }

    /**
     * Marks rule failures that send the user back to the form instead of to the error page.
     */
    class ForcePasswordChangeException extends Exception
    {
        ForcePasswordChangeException(String message)
        {
            super(message);
        }

        ForcePasswordChangeException(String message, Exception e)
        {
            super(message,e);
        }
    }
}
