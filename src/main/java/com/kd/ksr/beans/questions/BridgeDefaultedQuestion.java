/*
 * Extends Question with default-value settings taken from a bridged resource: three getters read
 * the model name, qualification name and value attribute from that resource, and a fourth returns
 * the qualification parameters passed to the constructor.
 */
package com.kd.ksr.beans.questions;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.ksr.beans.Question;
import com.norlelio.ksr.models.BridgedResource;

import java.util.Map;

public class BridgeDefaultedQuestion extends Question {
    /*----------------------------------------------------------------------------------------------
     * MEMBERS
     *--------------------------------------------------------------------------------------------*/
    
    private BridgedResource bridgedResource;
    /**
     * Holds the same map instance the caller passed in, so later changes the caller makes show
     * through getDefaultQualificationParameters.
     */
    private Map<String,String> qualificationParameters;
    
    
    
    /*----------------------------------------------------------------------------------------------
     * CONSTRUCTORS
     *--------------------------------------------------------------------------------------------*/
    
    public BridgeDefaultedQuestion(SimpleEntry answerEntry, BridgedResource bridgedResource, 
            Map<String,String> qualificationParameters) {
        super(answerEntry);
        // Neither argument is checked for null, so a null resource fails only later, with a
        // NullPointerException, when one of the three resource getters is called.
        this.bridgedResource = bridgedResource;
        this.qualificationParameters = qualificationParameters;
    }
    
    
    
    /*----------------------------------------------------------------------------------------------
     * PUBLIC METHODS
     *--------------------------------------------------------------------------------------------*/
    
    public String getDefaultModelName() {
        return bridgedResource.getModelName();
    }
    
    public String getDefaultQualificationName() {
        return bridgedResource.getQualificationName();
    }
    
    public Map<String,String> getDefaultQualificationParameters() {
        return qualificationParameters;
    }
    
    public String getDefaultValueAttribute() {
        return bridgedResource.getValueAttribute();
    }
}
