package com.kd.ksr.bridges;

import com.bmc.arsys.api.ARServerUser;
import com.kd.arsHelpers.HelperContext;
import com.norlelio.bridges.BridgeConnector;
import com.norlelio.bridges.BridgeConnectorException;
import com.norlelio.bridges.BridgeException;
import com.norlelio.bridges.Request;
import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.adapter.AdapterException;
import com.norlelio.ksr.adapter.AdapterFactory;
import com.norlelio.ksr.adapter.ArsModelMetadata;
import com.norlelio.ksr.adapter.RecordList;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.models.BridgeModel;
import com.norlelio.ksr.models.BridgeModelMapping;
import com.norlelio.ksr.models.BridgedResource;
import com.norlelio.ksr.models.Template;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This connector implementation provides bridge model exposure for KSR survey questions.
 */
public class KsrBridgeConnector extends BridgeConnector  {
    /*----------------------------------------------------------------------------------------------
     * MEMBERS
     *--------------------------------------------------------------------------------------------*/
    
    private static final Logger logger = Logger.getLogger(KsrBridgeConnector.class);
    private HelperContext context;
    private String formId;
    private Map<String,String> applicationParameters;
    
    
    
    /*----------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *--------------------------------------------------------------------------------------------*/
    
    /**
     * Passthrough constructor that instantiates a bridge connected to the specified form instance.
     * @param context the current users authentication context
     * @param formId the String containing the instance id of the current form
     * @throws AdapterException if there is an error constructing the KSR adapter
     */
    public KsrBridgeConnector(HelperContext context, String formId)
        throws AdapterException {
        // The cast picks the three argument constructor taking an Adapter, since a bare null would
        // be ambiguous with the catalog and template name overload.
        this(context,formId,(Adapter)null);
    }
    
    /**
     * Passthrough constructor that instantiates a bridge connected to the specified form by name.
     * @param context the current users authentication context
     * @param catalogName the name of the catalog containing the specified form
     * @param templateName the name of the form to search for
     * @throws AdapterException if there is an error constructing the KSR adapter
     */
    public KsrBridgeConnector(HelperContext context, String catalogName, String templateName)
        throws AdapterException {
        this.context = context;
        
        // Uses the system adapter because no adapter is passed in, and that adapter then resolves
        // the form by catalog and template name.
        AdapterFactory adapterFactory = AdapterFactoryManager.getAdapterFactory();
        if (adapterFactory != null) {
            adapter = adapterFactory.getSystemAdapter();
        } else {
            throw new IllegalArgumentException("Unable to initialize a KsrBridgeConnector without"+
                " a data store connection.");
        }
        
        // Only the form's instance id is kept, so every later call looks the template up again by
        // that id.
        Template template = adapter.getTemplateByName(catalogName,templateName);
        if (template != null) {
            formId = template.getInstanceId();
        } else {
            throw new IllegalArgumentException("Unable to initialize a KsrBridgeConnector without"+
                " a valid form.");
        }
        
    }
    
    /**
     * Passthrough constructor that instantiates a bridge connected to the specified form instance
     * id using the specified {@link Adapter} instance when performing queries.
     * @param context the current users authentication context
     * @param formId the String containing the instance id of the current form
     * @param adapter the {@link Adapter} instance to use when performing queries
     * @throws AdapterException if there is an error constructing the KSR adapter
     */
    public KsrBridgeConnector(HelperContext context, String formId, Adapter adapter) 
            throws AdapterException {
        this.context = context;
        
        // A null form id is rejected at once, because every later lookup in this connector is
        // keyed on it.
        if (formId != null) {
            this.formId = formId;
        } else {
            throw new IllegalArgumentException("Unable to initialize a KsrBridgeConnector without"+
                " a valid form id.");
        }
        
        // A caller supplied adapter takes precedence; the factory's system adapter is only the
        // fallback.
        if (adapter == null) {
            AdapterFactory adapterFactory = AdapterFactoryManager.getAdapterFactory();
            if (adapterFactory != null) {
                this.adapter = adapterFactory.getSystemAdapter();
            } else {
                throw new IllegalArgumentException("Unable to initialize a KsrBridgeConnector without"+
                    " a data store connection.");
            }
        } else {
            this.adapter = adapter;
        }
    }
    
    
    
    /*----------------------------------------------------------------------------------------------
     * PUBLIC METHODS
     *--------------------------------------------------------------------------------------------*/
    
    @Override
    public Map<String,String> getApplicationParameters() throws AdapterException, 
                BridgeConnectorException {
        // if application parameters have not been retrieved, go ahead and pull them
        if (applicationParameters == null) {
            // The result is cached in applicationParameters after the first successful load, so
            // later calls don't query the template again.
            Template template = adapter.getTemplateByInstanceId(formId);
            if (template != null) {
                // extract the template fields which will be used as the applicationParameters
                applicationParameters = new LinkedHashMap<String,String>();
                // Insertion order is kept by the LinkedHashMap, so the application[...] entries
                // are added to requests in this same order.
                applicationParameters.put("catalogId", template.getCatalogId());
                applicationParameters.put("catalogName", template.getCatalogName());
                applicationParameters.put("formId", template.getId());
                applicationParameters.put("formName", template.getName());
                applicationParameters.put("name","Kinetic Request");
                // The username entry is left out when there is no context, and a substitution
                // naming it then fails in translateParameter.
                if (context != null) {
                    applicationParameters.put("username", context.getUserName());
                }
            } else {
                throw new BridgeConnectorException("The specified Kinetic form does not exist.");
            }
        }
        
        // return all of the extracted application parameters
        return applicationParameters;
    }
    
    /**
     * Adds form context to every bridged request: application substitutions in parameter values
     * are resolved, then each application parameter is added as "application[name]".
     */
    @Override
    protected Request buildRequest(String method, BridgeModel model, BridgeModelMapping modelMapping, 
            String qualificationName, Map<String,String> passedParameters, 
            Map<String,String> passedMetadata, String[] attributeNames) 
                    throws AdapterException, BridgeConnectorException, BridgeException  {
        Request request = super.buildRequest(method, model, modelMapping, qualificationName, 
            passedParameters, passedMetadata, attributeNames);
        
        Map<String,String> applicationParamaters = getApplicationParameters();
        Map<String,String> qualificationParameters = request.getParameters();
        
        // translate the passed parameters to capture any application parameter substitutions
        for (String parameterName : qualificationParameters.keySet()) {
            String rawParameter = qualificationParameters.get(parameterName);
            String translatedParameter = translateParameter(rawParameter,applicationParamaters);
            qualificationParameters.put(parameterName, translatedParameter);
        }
        
        // add the application parameters to the bridged qualification method
        for (String name : applicationParamaters.keySet()) {
            qualificationParameters.put("application["+name+"]",applicationParamaters.get(name));
        }
        
        return request;
    }
    
    /**
     * Checks in order that the form exists, that the current user can reach it when it requires
     * authentication, that the base validation passes, and that this model and qualification are
     * exposed as a bridged resource for the form.
     */
    @Override
    protected void validate(String method, BridgeModel model, BridgeModelMapping modelMapping, 
            String qualificationName) throws BridgeConnectorException {
        Template template;
        try {
            // retrieve the specified template using the formId
            template = adapter.getTemplateByInstanceId(formId);
        } catch (AdapterException e) {
            throw new BridgeConnectorException("Unable to validate bridge call for "+
                "the specified Kinetic Form: "+formId);
        }
    
        if (template == null) {
            throw new BridgeConnectorException("The specified Kinetic Form does not exist: "+formId);
        }
        
        // if the current form requires authentication, check to see if the current user can access
        // the form.
        if (template.isAuthenticationRequired()) {
            // if the current user does not have cached authentication information, throw an exception
            if (context == null) {
                throw new BridgeConnectorUnauthorizedException("Access denied.  Authentication is "+
                    "required to access the requested Kinetic Form: "+formId);
            }
            
            // Access is granted only when the user's own server context can read the form's
            // template entry; a null entry or any error counts as no access.
            boolean hasAccess = false;
            try {
                ArsModelMetadata metadata = ArsModelMetadata.getMetadata(Template.class);
                ARServerUser user = context.getContext();
                
                // if an entry is returned for the current users authentication context, then
                // the user has access to the form
                Object entry = user.getEntry(
                    metadata.getStructure(),
                    template.getId(),
                    new int[]{}
                );
                if (entry != null) {
                    hasAccess = true;
                }
            } catch (Exception e) {
                throw new BridgeConnectorException("Unable to validate access to the "+
                    "specified Kinetic Form: "+formId, e);
            }
             
            // if the current user does not have access, throw an exception
            if (!hasAccess) {
                throw new BridgeConnectorException("Access denied.  You do not have access "+
                    "to to requested Kinetic Form: "+formId);
            }
        }
        
        // call the default bridge connector validation
        super.validate(method, model, modelMapping, qualificationName);
        
        // retrieve the current bridged resources matching the current form, model and qualification
        RecordList<BridgedResource> resources;
        try {
            resources = adapter.getBridgedResourcesByModelQualification(formId,model.getName(),
                qualificationName);
        } catch (AdapterException e) {
            throw new BridgeConnectorException("Unable to verify access to the '"+model.getName()+
                "' model '"+qualificationName+"' qualification.", e);
        }
        
        // if no bridged resources are returned, the requested bridged qualification cannot be
        // executed, and an exception is thrown
        if (resources.isEmpty()) {
            throw new BridgeConnectorException("Access denied.  The '"+qualificationName+"' "+
                "qualification for the '"+model.getName()+"' model has not been exposed as a "+
                "bridged resource for the current form.");
        }
    }
    
    /*----------------------------------------------------------------------------------------------
     * PRIVATE METHODS
     *--------------------------------------------------------------------------------------------*/
    
    private static final String PARAMETER_PATTERN_CONTEXT = "<%=\\s*application\\[\\\"(.*?)\\\"\\]\\s*%>";
    
    /**
     * Translates any application field substitutions in the specified parameter with the actual
     * value of the substitution.  This logic will exhaust any substitutions in the parameter.
     * Substitutions which do not match an application parameter cause a RuntimeException.
     * @param parameter the parameter to parse for application substitutions
     * @param applicationParameters the application parameters to use in the substitutions
     * @return the translated parameter
     */
    private String translateParameter(String parameter, Map<String,String> applicationParameters) {
        // setup the matcher to parse out the names of all of the application substitutions
        Pattern pattern = Pattern.compile(PARAMETER_PATTERN_CONTEXT);
        Matcher matcher = pattern.matcher(parameter);
        StringBuffer buffer = new StringBuffer();
        
        // iterate over the substitutions in the specified parameters
        while(matcher.find()) {
            String applicationFieldName = matcher.group(1);
            
            // get the application parameter for the current substitution
            String applicationFieldValue = applicationParameters.get(applicationFieldName);
            
            // replace the captured substitution with the parameter value
            if (applicationFieldValue != null) {
                // quoteReplacement keeps any '$' or '\' in the value from being treated as group
                // references by appendReplacement.
                matcher.appendReplacement(buffer,Matcher.
                    quoteReplacement(applicationFieldValue));
            } else {
                // An unknown name fails the whole request instead of being left in place or
                // replaced with an empty string.
                throw new RuntimeException("Unable to retrieve the field value for the '"+
                    applicationFieldName+"' application field.");
            }
        }
        matcher.appendTail(buffer);
        
        // return the parameter with all of the application substitutions translated
        return buffer.toString();
    }
}
