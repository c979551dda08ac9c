package com.kd.kineticSurvey.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns "$\USER$"-style quoted keywords into bare keywords so the server evaluates them instead of
 * matching them literally.
 */
public class RemedyDynamicQualificationHelper {
    // Matches a keyword such as $\KEYWORD$ wrapped in double quotes.
    private final static Pattern QUOTED_KEYWORD_PATTERN =  Pattern.compile("\"(\\$\\\\[A-Z]+\\$)\"");
    
    // Removes the double quotes around quoted keywords in the qualification.
    public static String prepare(String qualification) {
        StringBuffer buffer = new StringBuffer();
        
        Matcher matcher = QUOTED_KEYWORD_PATTERN.matcher(qualification);
        while (matcher.find()) {
            String keyword = matcher.group(1);
            // quoteReplacement is needed because the keyword holds '$' and '\', which
            // appendReplacement would otherwise read as group references and escapes.
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(keyword));
        }
        matcher.appendTail(buffer);
        
        return buffer.toString();
    }
}
