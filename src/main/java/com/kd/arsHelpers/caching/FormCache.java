/*
 * Caches form definitions per HelperContext, keyed by form name. getForm serves a cached Form or
 * loads it on a miss through retrieveForm, which works on a copy of the helper's connection to
 * fetch the field list and the form type. Each server call is bracketed by
 * HelperContext.updateLoggingConfig and logLastMessages so that call's API messages reach log4j.
 * Entries stay until clear removes them, since isExpired reports no form as stale.
 */
package com.kd.arsHelpers.caching;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.Field;
import com.bmc.arsys.api.FieldCriteria;
import com.bmc.arsys.api.FormCriteria;
import com.kd.arsHelpers.HelperContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class FormCache {

    private static ConcurrentHashMap<String, FormCache> cacheMap = new ConcurrentHashMap<String, FormCache>();
    
    private HelperContext helper;
    /**
     * Keys are the form names exactly as passed to getForm; differently spelled names are cached
     * as separate entries.
     */
    private ConcurrentHashMap<String, Form> formMap = new ConcurrentHashMap<String, Form>();
    private static final Logger logger = Logger.getLogger("com.kd.kineticSurvey");
    private static final Logger arapiLogger = Logger.getLogger("com.norlelio.arapi");
    
    private FormCache() { }

    public FormCache(HelperContext helper) {
        this.helper = helper;
    }

    public void clear() {
        formMap.clear();
    }

    public void clear(String formName) {
        // The next getForm for this name loads it from the server again.
        formMap.remove(formName);
    }

    /**
     * An ARException from the server propagates and leaves nothing cached for that name.
     */
    public Form getForm(String formName) throws ARException {
        // Try to locate the form in the map
        Form form = (Form) formMap.get(formName);
        if (form == null) {
            // Cache and return the form retrieved from the AR system
            form = retrieveForm(formName);
            if (form != null) {
                formMap.put(formName, form);
            }
        }
        // Check if the cached form definition is out of date
        if (isExpired(form)) {
            // Cache and return the form retrieved from the AR system
            form = retrieveForm(formName);
            // Cache or remove if null
            if (form == null) {
                formMap.remove(formName);
            } else {
                formMap.put(formName, form);
            }
        }
        return form;
    }

    // Cached forms currently never expire.
    private boolean isExpired(Form form) throws ARException {
        return false;
    }

    /**
     * Fetches the whole form definition on a copy of the connection and returns its last update
     * time, or null when getForm returns no form.
     */
    private Long retrieveFormTimestamp(String formName) throws ARException {
        Long result = null;
        long start = System.currentTimeMillis();
        // The starting message needs trace on both loggers, while the finishing message below
        // needs it only on this one.
        if (arapiLogger.isTraceEnabled() && logger.isTraceEnabled()) {
            // Shows the login user, or the login user followed by " impersonating " and the
            // impersonated name.
            String userString = !helper.isImpersonating() ? helper.getContext().getUser() : helper.getContext().getUser()+" impersonating "+helper.getImpersonatedUser();
            logger.trace("{DB} Retrieving last update time for the the "+formName+" schema "+"as "+userString+".");
        }
        FormCriteria formCriteria = new FormCriteria();
        formCriteria.setRetrieveAll(true);
        ARServerUser context = helper.getContextCopy();
        com.bmc.arsys.api.Form form = context.getForm(formName, formCriteria);
        if (form != null) {
            result = form.getLastUpdateTime().getValue();
        }
        if (logger.isTraceEnabled()) {
            String userString = !helper.isImpersonating() ? helper.getContext().getUser() : helper.getContext().getUser()+" impersonating "+helper.getImpersonatedUser();
            logger.trace("{DB} Retrieved last update time for the "+formName+" schema as "+userString+" ("+(System.currentTimeMillis()-start)+"ms).");
        }
        return result;
    }

    public Form retrieveForm(String formName) throws ARException {
        Form result = null;
        long start = System.currentTimeMillis();
        if (arapiLogger.isTraceEnabled() && logger.isTraceEnabled()) {
            String userString = !helper.isImpersonating() ? helper.getContext().getUser() : helper.getContext().getUser()+" impersonating "+helper.getImpersonatedUser();
            logger.trace("{DB} Retrieving form definition for the "+formName+" schema "+"as "+userString+".");
        }
        // Prepare the field criteria
        FieldCriteria criteria = new FieldCriteria();
        // Complementing and combining the flags leaves every property bit set except change diary
        // and help text.
        criteria.setPropertiesToRetrieve(
            ~FieldCriteria.CHANGE_DIARY &
            ~FieldCriteria.HELP_TEXT
        );
        // A copy keeps logging toggles off the helper's shared connection, yet it carries the
        // impersonation, so fields are read as the impersonated user.
        ARServerUser context = helper.getContextCopy();
        HelperContext.updateLoggingConfig(context);
        List<Field> fields = context.getListFieldObjects(formName, 1, 0L, criteria);
        HelperContext.logLastMessages(context);
        // Convert the field list to a map
        Map<String, Field> fieldMap = new LinkedHashMap<String, Field>();
        for (Field field : fields) {
            fieldMap.put(String.valueOf(field.getFieldID()), field);
        }
        // Get the type of form
        FormCriteria formCriteria = new FormCriteria();
        // Only the change diary is left out here; all other form properties are requested.
        formCriteria.setPropertiesToRetrieve(
            ~FormCriteria.CHANGE_DIARY
        );
        HelperContext.updateLoggingConfig(context);
        // Each server call is wrapped by the logging update before it and the status dump after
        // it, so the messages logged belong to that call.
        int formType = context.getForm(formName, formCriteria).getFormType();
        HelperContext.logLastMessages(context);
        result = new Form(formName, fieldMap, formType);
        if (logger.isTraceEnabled()) {
            // Names the copy's login user only, without the impersonated user.
            logger.trace("{DB} Retrieved form definition for the "+formName+" schema as "+context.getUser()+" ("+(System.currentTimeMillis()-start)+"ms).");
        }
        return result;
    }

}
