package com.kd.kineticSurvey.authentication;

/**
 * The operations of an authenticator, implemented through Authenticator by the built-in
 * authenticators (ARSDirectAuthentication, ConfigAuthentication) and by external authenticator
 * classes named in the configuration.
 */
public interface AuthenticatorInterface {
    /**
     * Checks that the request's session is authenticated, authenticating it (or sending the user
     * to the login page) when it is not.
     *
     * @return <code>true</code> if the session is authorized and the request may go on.
     */
    boolean authorizeSession() throws Exception;

    /**
     * Authenticates a user with a password and an authentication string, setting up the user's
     * context in the session.
     */
    void authenticate(String userName, String password, String authString) throws Exception;

    /**
     * Logs the current user out.
     */
    void logout() throws Exception;

    /**
     * Handles a user who is authenticated but lacks the permissions needed, with the message to
     * show.
     */
    void handleIncorrectPermissions(String message) throws Exception;
}
