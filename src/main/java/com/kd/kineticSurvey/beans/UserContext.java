package com.kd.kineticSurvey.beans;

import com.bmc.arsys.api.ARException;
import com.kd.arsHelpers.HelperContext;
import com.kd.kineticSurvey.impl.RemedyHandler;

import org.apache.log4j.Logger;

/**
 * Per-user session state: authentication, the AR server context, page navigation and the single
 * message currently shown to the user.
 */
public class UserContext {
	private static final Logger logger = Logger.getLogger(UserContext.class);
	private String userName = "";
	private String customerSessionInstanceID = "";
	private String originatingPage = "";
	private String originatingPageShort = "";
	private String successMessage = "";
	private String errorMessage = "";
	private boolean authenticated = false;
	private HelperContext arContext = null;
	private String arServer = RemedyHandler.DEFAULT_SERVER;
	private String logoutPage = "";
	private String authenticationType = "";
	private String authenticationURL = "";
	private String fullRedirectURL = "";
	private boolean inRedirect = false;
	
	/**
	 * Clear any important elements of the context after a logout.
	 */
	public void clearArContext() {
		// Does nothing when there is no context, so authenticated, userName and the messages are
		// left unchanged in that case.
		if (this.getArContext() != null) {

			// Only a context the user logged into is logged out; an impersonated context is just
			// dropped.
			if (arContext.getImpersonatedUser() == null) {
				// Remove the logged-in context
				arContext.logout();				
			}
			
			arContext = null;
			this.setAuthenticated(false);
			this.setUserName("");
			this.setErrorMessage("");
			this.setSuccessMessage("");
			this.setInRedirect(false);
		}
	}
	
	/**
	 * @return the arContext
	 */
	public HelperContext getArContext() {
		return arContext;
	}
	
	/**
	 * @param arContext the arContext to set
	 */
	public void setArContext(HelperContext arContext) {
		// A null argument is ignored, so this method can never clear the context; clearArContext
		// does that. A non-null context also replaces arServer with that context's server name.
		if (arContext != null) {
			this.arContext = arContext;
			setArServer(arContext.getServerName());
		}
	}
	
	/**
	 * @return the authenticated flag
	 */
	public boolean isAuthenticated() {
		return authenticated;
	}
	
	/**
	 * @param authenticated the authenticated flag to set
	 */
	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}
	
	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	/**
	 * @param errorMessage the errorMessage to set
	 */
	public void setErrorMessage(String errorMessage) {
		// The error and success messages are mutually exclusive; setting either one clears the
		// other. A null argument leaves both unchanged.
		if (errorMessage != null){
			this.errorMessage = errorMessage;
			this.successMessage="";
		}
	}
	
	/**
	 * @return the originatingPage
	 */
	public String getOriginatingPage() {
		return originatingPage;
	}
	/**
	 * @param originatingPage the originatingPage to set
	 */
	public void setOriginatingPage(String originatingPage) {
		if ((originatingPage != null))
			this.originatingPage = originatingPage;
	}
	
	/**
	 * @return the customerSessionInstanceID
	 */
	public String getCustomerSessionInstanceID() {
		return customerSessionInstanceID;
	}
	/**
	 * @param customerSessionInstanceID the customerSessionInstanceID to set
	 */
	public void setCustomerSessionInstanceID(String customerSessionInstanceID) {
		if (customerSessionInstanceID != null)
			this.customerSessionInstanceID = customerSessionInstanceID;
	}

	/**
	 * @return the successMessage
	 */
	public String getSuccessMessage() {
		return successMessage;
	}

	/**
	 * @param successMessage the successMessage to set
	 */
	public void setSuccessMessage(String successMessage) {
		if (successMessage != null){
			this.successMessage = successMessage;
			this.errorMessage="";
		}
	}

	/**
	 * @return the userName
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		if (userName != null)
			this.userName = userName;
	}

	/**
	 * @return the authenticationType
	 */
	public String getAuthenticationType() {
		return authenticationType;
	}

	/**
	 * @param authenticationType the authenticationType to set
	 */
	public void setAuthenticationType(String authenticationType) {
		if (authenticationType != null)
			this.authenticationType = authenticationType;
	}

	/**
	 * @return the authenticationURL
	 */
	public String getAuthenticationURL() {
		return authenticationURL;
	}

	/**
	 * @param authenticationURL the authenticationURL to set
	 */
	public void setAuthenticationURL(String authenticationURL) {
		if (authenticationURL != null)
			this.authenticationURL = authenticationURL;
	}

	/**
	 * @return the fullRedirectURL
	 */
	public String getFullRedirectURL() {
		return fullRedirectURL;
	}

	/**
	 * @param fullRedirectURL the fullRedirectURL to set
	 */
	public void setFullRedirectURL(String fullRedirectURL) {
		// Unlike the other string setters, this one accepts null, so callers of the getter may
		// receive null.
		this.fullRedirectURL = fullRedirectURL;
	}

	/**
	 * @return the inRedirect
	 */
	public boolean isInRedirect() {
		return inRedirect;
	}

	/**
	 * @param inRedirect the inRedirect to set
	 */
	public void setInRedirect(boolean inRedirect) {
		this.inRedirect = inRedirect;
	}

	/**
	 * @return the arServer
	 */
	public String getArServer() {
		return arServer;
	}

	/**
	 * @param arServer the arServer to set
	 */
	public void setArServer(String arServer) {
		this.arServer = arServer;
	}

	/**
	 * @return the originatingPageShort
	 */
	public String getOriginatingPageShort() {
		return originatingPageShort;
	}

	/**
	 * @param originatingPageShort the originatingPageShort to set
	 */
	public void setOriginatingPageShort(String originatingPageShort) {
		if (originatingPageShort != null)
			this.originatingPageShort = originatingPageShort;
	}

	/**
	 * @return the logoutPage
	 */
	public String getLogoutPage() {
		return logoutPage;
	}

	/**
	 * @param logoutPage the logoutPage to set
	 */
	public void setLogoutPage(String logoutPage) {
		if (logoutPage != null)
			this.logoutPage = logoutPage;
	}
	
	/**
	 * Check for the config user
	 * @return true if authenticated with the "Config" authentication type
	 */
	public boolean isConfigurationUser() {
		boolean returnValue = false;
	
		// The type is compared case-insensitively, so "config" and "CONFIG" both match.
		if (this.isAuthenticated() && (this.getAuthenticationType() != null) && this.getAuthenticationType().equalsIgnoreCase("Config")) {
			returnValue = true;
		}
		
		return returnValue;
	}
	
	public boolean isMigrator() {
		// Default value
		boolean returnValue = false;
		
		// Anyone who passes isManager qualifies, which includes holders of either the survey or
		// the request manager group, as well as members of the migrator group.
		if (this.isRemedyAdministrator() || this.isManager() || 
				this.belongsToGroups(new String[]{"KS_SRV"}, new String[] {"KS_SRV_Migrator"})) {
			returnValue = true;
		}
		
		return returnValue;
	}

	public boolean isManager() {
		// Default value
		boolean returnValue = false;
		
		if (this.isRemedyAdministrator() || this.belongsToGroups(new String[]{"KS_SRV", "KS_CORE", "KS_MSG"}, new String[] {"KS_SRV_Manager", "KS_RQT_Manager"})) {
			returnValue = true;
		}
		
		return returnValue;
	}
	
	public boolean isSurveyManager() {
		// Default value
		boolean returnValue = false;
		
		if (this.isRemedyAdministrator() || this.belongsToGroups(new String[]{"KS_SRV", "KS_CORE", "KS_MSG"}, new String[] {"KS_SRV_Manager"})) {
			returnValue = true;
		}
		
		return returnValue;
	}
	
	public boolean isRequestManager() {
		// Default value
		boolean returnValue = false;
		
		if (this.isRemedyAdministrator() || this.belongsToGroups(new String[]{"KS_SRV", "KS_CORE", "KS_MSG"}, new String[] {"KS_RQT_Manager"})) {
			returnValue = true;
		}
		
		return returnValue;
	}

	public boolean isRemedyAdministrator() {
		// Default value
		boolean returnValue = false;

		if (this.isAuthenticated()) {
		
			// Administrator status requires both the authenticated flag and a context; a context
			// left over without authentication does not count.
			returnValue = (arContext != null) ? arContext.isAdminUser() : false;
			
		}
		
		return returnValue;
	}
	
	/**
	 * True only when the user is in at least one designated group (as userIsMemberOfGroup on an
	 * array evaluates it) and in every one of the required base groups. An empty required list
	 * with a designated match yields true; no context or an ARException yields false.
	 */
	private boolean belongsToGroups(String[] requiredBaseGroups, String[] designatedGroups) {
		boolean returnValue = false;
		
		if (arContext != null) {
			try {
				if (arContext.userIsMemberOfGroup(designatedGroups)) {
					for (String requiredBaseGroup: requiredBaseGroups) {
						if (arContext.userIsMemberOfGroup(requiredBaseGroup)) {
							returnValue = true;
						} else {
							returnValue = false;
							break;
						}
					}
				}
			} catch (ARException e) {
				logger.warn("Unable to check group membership for " + userName + ".", e);
			}
		}
		
		return returnValue;
	}
}
