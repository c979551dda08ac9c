package com.kd.kineticSurvey.impl;

import org.apache.log4j.Logger;

/**
 * This is a shared logger named after SurveyLogger for classes without their own.
 */
public class SurveyLogger {
    /**
     * This function returns the Log4j logger for SurveyLogger.
     * @return Logger A Logger object.
     */
     public static Logger getLogger() {
        return Logger.getLogger(SurveyLogger.class);
    }
}
