package com.kd.kineticSurvey.beans;

import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.utils.StringUtils;
import com.kd.kineticSurvey.impl.MessageHandler;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.norlelio.ksr.adapter.AdapterContext;
import com.norlelio.ksr.adapter.AdapterFactory;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.config.ArsCachePropertyManager;
import com.norlelio.ksr.config.TaskIntegrationManager;
import com.norlelio.request.task.TaskIntegrator;

import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The CurrentProperties class is a class repository for all the system
 * properties to be used during the life of the application.
 * 
 */
public class CurrentProperties implements Cloneable
{

	/* ****************************
	 * Properties Object Methods
	 * ****************************
	 */

	private Properties properties = null;
	private static final Logger logger = Logger.getLogger(CurrentProperties.class);

	public CurrentProperties()
	{
		properties = collectCurrentProperties();
	}

	public Properties getProperties()
	{
		return properties;
	}

	/**
	 * A null argument is ignored and the current properties are kept.
	 */
	public void setProperties(Properties properties)
	{
		if (properties != null)
			this.properties = properties;
	}

	/**
	 * Positions follow the Hashtable enumeration order, which is not sorted and may shift after
	 * the properties change. An index at or beyond the size returns an array holding two nulls.
	 */
	public String[] getAProperty(int inItem)
	{
		String[] retVal = new String[2];
		if (inItem < properties.size())
		{
			Enumeration<Object> keys = properties.keys();
			for (int i = 0; i < inItem; i++)
			{
				keys.nextElement();
			}
			String thisKey = (String) keys.nextElement();
			retVal[0] = thisKey;
			retVal[1] = properties.getProperty(thisKey);
		}

		return retVal;
	}

	/**
	 * A missing key yields an empty string rather than null.
	 */
	public String getProperty(String key)
	{
		String retVal = "";
		if (properties.containsKey(key))
			retVal = properties.getProperty(key);
		return retVal;
	}

	private Properties collectCurrentProperties()
	{
		return RemedyHandler.getProperties();
	}
	
	//Using this lock object to ensure only one thread at a time can refresh the backing properties.
	private final Object lockObject = new Object();

	/**
	 * Holding the lock makes concurrent refreshes run one after another.
	 */
	public boolean refreshProperties() {
		synchronized (lockObject) {
			try {
				// Saving the current context so we can compare it to the updated context once the properties are reloaded.
				HelperContext previousSystemContext = RemedyHandler.getSystemContext();
				logger.info("Updating application properties.");
				// Reloading the properties.
				Boolean retVal = SurveyUtilities.loadSurveyProperties();
				SystemInfo.printApplicationInfo();
				SystemInfo.printArServerInfo();
				SystemInfo.printConnectionPooling();
				SystemInfo.printSystemInfoEnd();
				// Getting the updated context.
				HelperContext systemContext = RemedyHandler.getSystemContext();
	
				// Adapters, the cache context, the task integrator and the message handler are
				// rebuilt only when the ARS connection settings differ; other property changes
				// leave them running.
				if (arsPropertiesChanged(previousSystemContext, systemContext)) {
					// The old factory is torn down before the new one is registered, so only one
					// factory is ever installed.
					AdapterFactoryManager.teardown();
					
					// Creating a new AdapterContext and AdapterFactory for the new ARS connection.
					AdapterContext adapterContext = new AdapterContext(
						systemContext.getUserName(),
						systemContext.getPassword(),
						systemContext.getServerName(),
						systemContext.getTcpPort(),
						systemContext.getRpcPort()
					);
					AdapterFactory adapterFactory = new AdapterFactory(adapterContext);
					AdapterFactoryManager.setAdapterFactory(adapterFactory);
					//Initialize the Caching Adapter Manager.
					logger.info("Initializing caching as " + systemContext.getUserName() + ".");
					adapterFactory.enableCaching(1000);
					//Use the explicit updated context here instead of relying on the RemedyHandler.
					ArsCachePropertyManager.setContext(systemContext);
					
					// Teardown the existing task integrator.
					TaskIntegrationManager.teardown();
					// Create a new task integrator.
					TaskIntegrator taskIntegrator = TaskIntegrationManager.buildTaskIntegrator(systemContext);
					TaskIntegrationManager.setTaskIntegrator(taskIntegrator);
					// Start retry worker for the task integrator.
					taskIntegrator.startRetryWorker();
					
					// Re-initialize the message handler
					MessageHandler.initialize();
				}
				return retVal;
			} catch (Exception e) {
				logger.error("Failed to reload the application properties.", e);
			}
			// Reached only after an exception; any failure during reload reports false, even if
			// part of the rebuild already ran.
			return false;
		}
	}

	/**
	 * Returns true when there was no earlier context, or when the server, TCP port, RPC port,
	 * user, password or authentication differs.
	 */
	private static boolean arsPropertiesChanged(HelperContext previousSystemContext, HelperContext systemContext) {
		boolean propertiesChanged = false;
		if (previousSystemContext == null) {
			// We only need to evaluate if there is actually a HelperContext
			propertiesChanged = true;
		} else if (!StringUtils.equals(previousSystemContext.getServerName(), systemContext.getServerName())) {
			propertiesChanged = true;
		} else if (previousSystemContext.getTcpPort() != systemContext.getTcpPort()) {
			propertiesChanged = true;
		} else if (previousSystemContext.getRpcPort() != systemContext.getRpcPort()) {
			propertiesChanged = true;
		} else if (!StringUtils.equals(previousSystemContext.getUserName(), systemContext.getUserName())) {
			propertiesChanged = true;
		} else if (!StringUtils.equals(previousSystemContext.getPassword(), systemContext.getPassword())) {
			propertiesChanged = true;
		} else if (!StringUtils.equals(previousSystemContext.getAuthentication(), systemContext.getAuthentication())) {
			propertiesChanged = true;
		}
		return propertiesChanged;
	}

}
