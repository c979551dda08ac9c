/*
 * Inspects a Remedy AR server through the caller's admin session to find out what an earlier
 * installation left behind: a legacy version string set by older active links, whether a named
 * form exists, the maximum length of one answer field, and the newest row of the version form.
 * Every method is static and keeps no state, so they can be called in any order. Status message 90
 * is turned into a connection InstallerException wherever it is checked, while expected absences
 * come back as null, false or an empty map.
 */
package com.norlelio.ksr.installer;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.ActiveLink;
import com.bmc.arsys.api.ActiveLinkAction;
import com.bmc.arsys.api.ActiveLinkCriteria;
import com.bmc.arsys.api.AssignInfo;
import com.bmc.arsys.api.CharacterFieldLimit;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Field;
import com.bmc.arsys.api.FieldAssignInfo;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.SetFieldsAction;
import com.bmc.arsys.api.SortInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ExistingInstallation {
    
    private static final Logger logger = Logger.getLogger(ExistingInstallation.class);

    /**
     * Returns null when neither active link yields a value, and the caller has to handle that
     * case.
     */
    public static String getLegacyVersionFromActiveLink(ARServerUser adminUser) throws InstallerException {
        String version = null;
        // Check for all active link names that have been used previously to get 
        //  the version information from a 4.x installation.
        List<String> activeLinkNames = new ArrayList<String>() {{
            add("KS_SRV_MANAGER_SetVersion0");
            add("KS_SRV_Manager_SetVersion");
        }};
        // Names are tried in list order with a fresh criteria that fetches only the action list;
        // an active link that is found adds nothing unless one of its SetFieldsActions has a
        // non-null assignment value.
        for (String activeLinkName : activeLinkNames) {
            // Get the active link from the server and confirm that it is a valid 
            //  installation.
            ActiveLinkCriteria criteria = new ActiveLinkCriteria();
            criteria.setPropertiesToRetrieve(ActiveLinkCriteria.ACTION_LIST);
            try {
                ActiveLink activeLink = adminUser.getActiveLink(activeLinkName, criteria);
                // Loop over all of the active link actions looking for  
                //  SetFieldsActions.
                for (ActiveLinkAction action : activeLink.getActionList()) {
                    if (action instanceof SetFieldsAction) {
                        List<FieldAssignInfo> setFieldsList = ((SetFieldsAction)action).getSetFieldsList();
                        for (FieldAssignInfo fieldAssignInfo : setFieldsList) {
                            // Get the AssignInfo object from the FieldAssignInfo  
                            //  object and check to see if it has a non-null  
                            //  value.  Store that value and break execution of  
                            //   the nested for-loop as soon as a non-null value  
                            //   is found.
                            AssignInfo assignInfo = fieldAssignInfo.getAssignment();
                            if (assignInfo.getValue() != null) {
                                version = assignInfo.getValue().toString();
                                // The break leaves only the assignment loop, so a later
                                // SetFieldsAction or the second active link can overwrite this
                                // value; the last non-null value seen wins.
                                break;
                            }
                        }
                    }
                }
            } catch (ARException e) {
                // Only the first status entry is inspected: 90 aborts with a connection error, 346
                // is passed over so the next name is tried, and any other code aborts.
                if (e.getLastStatus().get(0).getMessageNum() == 90) {
                    throw new InstallerException("Unable to connect to ARS.", e);
                } else if (e.getLastStatus().get(0).getMessageNum() != 346) {
                    throw new InstallerException("Unexpected exception communicating with ARS.", e);
                }
            }
        }
        if (version == null) {
            logger.info("Unable to detect Kinetic Request and Survey version from existing workflow.  Either Kinetic Request and Survey are not installed on the server, or a version older than v4.4 is installed.");
        }
        
        return version;
    }
    
    public static boolean checkExistingForm(ARServerUser adminUser, String formName)
        throws InstallerException {
        // Retrieve all form names in the Remedy server
        boolean formExists = false;
        try {
            List<String> formNames = adminUser.getListForm();

            // The match is an exact, case-sensitive List.contains on the name; a null list is
            // treated as the form being absent.
            if (formNames != null && formNames.contains(formName)) {
                logger.info("The "+formName+" form does exist on the server");
                formExists = true;
            } else {
                logger.info("The "+formName+" form does NOT exist on the server");
            }
        } catch (ARException e) {
            throw new InstallerException(e);
        }
        return formExists;
    }

    
    /**
     * Returns null both when the lookup throws an ARException and when the server returns no
     * field, so null does not tell the two cases apart.
     */
    public static Integer checkFullAnswerFieldLength(ARServerUser adminUser) {
        Integer fieldLength;
        try {
            Field fullAnswerField = adminUser.getField("KS_SRV_SurveyAnswer", 700002832);
            if (fullAnswerField != null) {
                // The field is expected to carry a character limit, and its maximum length is
                // returned as is.
                CharacterFieldLimit fullAnswerFieldLimit = (CharacterFieldLimit)fullAnswerField.getFieldLimit();
                fieldLength =  fullAnswerFieldLimit.getMaxLength();
            } else {
                fieldLength = null;
            }
        } catch (ARException e) {
            fieldLength = null;
        }
        return fieldLength;
    }


    /**
     * The returned map holds at most one pair, release date to release version, taken from the
     * newest version row; it stays empty when the form has no rows or is missing.
     */
    public static Map<String, String> getVersionInformation(ARServerUser adminUser)
        throws InstallerException {
        Map<String, String> release = new HashMap<>();
        String versionForm = "KS_SRV_Version";
        int FIELD_ID_RELEASE_VERSION = 700000001;
        int FIELD_ID_RELEASE_DATE = 700000002;
        try {
            // Fails if the version form does not exist.
            adminUser.getForm(versionForm);
            // Retrieve the most recent active version from the form.
            int[] fieldIds = { FIELD_ID_RELEASE_VERSION, FIELD_ID_RELEASE_DATE };
            QualifierInfo qualInfo = adminUser.parseQualification(versionForm, "1=1");
            // Sort descending by release date.
            SortInfo sortInfo = new SortInfo(FIELD_ID_RELEASE_DATE, 2);
            List<SortInfo> sortList = new ArrayList<>();
            sortList.add(sortInfo);
            // The qualification 1=1 matches every row, and fetching from index 0 with a maximum of
            // 1 keeps only the first row of the sorted result, which is the latest release.
            List<Entry> entries = adminUser.getListEntryObjects(
                versionForm, qualInfo, 0, 1, sortList, fieldIds, false, null);
            if (!entries.isEmpty()) {
                // Both values are cast to String, so each field is expected to hold character
                // data.
                String releaseDate = (String)entries.get(0).get(FIELD_ID_RELEASE_DATE).getValue();
                String releaseVersion = (String)entries.get(0).get(FIELD_ID_RELEASE_VERSION).getValue();
                // Map the release date to its version.
                release.put(releaseDate, releaseVersion);
            }
        } catch (ARException e) {
            // 90 is again a connection failure, 303 is the missing-form case that the log text
            // describes and leaves the map empty, and any other code aborts.
            if (e.getLastStatus().get(0).getMessageNum() == 90) {
                throw new InstallerException("Unable to connect to ARS.", e);
            } else if (e.getLastStatus().get(0).getMessageNum() == 303) {
                logger.info(new StringBuilder().append("The ").append(versionForm)
                    .append(" form doesn't exist.  Either Kinetic Request and ")
                    .append("Survey are not installed on the server, or an older version of Kinetic ")
                    .append("Request and Survey that pre-dates the ").append(versionForm)
                    .append(" form exists.").toString());
            } else {
                throw new InstallerException("Unexpected exception communicating with ARS.", e);
            }
        }
        return release;
    }
}
