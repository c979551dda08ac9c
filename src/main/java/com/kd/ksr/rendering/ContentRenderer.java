package com.kd.ksr.rendering;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Builds the HTML inserted into a page's content, such as the options of a dynamic list's select
 * (&lt;select id='SRVQSTN_questionId'&gt;).
 */
public class ContentRenderer {
    /**
     * Static helpers only; never instantiated.
     */
    private ContentRenderer() {
    }

    /**
     * Returns the empty first option of a dynamic list, selected when no value is chosen.
     */
    public static String buildDefaultOption() {
        return buildOption("", "");
    }

    /**
     * Returns an option element with the given label and value, both HTML escaped.
     */
    public static String buildOption(String label, String value) {
        return buildOption(label, value, false);
    }

    /**
     * Returns an option element with the given label and value, both HTML escaped, written as
     * {@code <option SELECTED value='VALUE'>LABEL</option>} when selected, as the page's static
     * selects are.
     */
    public static String buildOption(String label, String value, boolean selected) {
        StringBuilder option = new StringBuilder("<option ");
        if (selected) {
            option.append("SELECTED ");
        }
        option.append("value='").append(escape(value)).append("'>");
        option.append(escape(label));
        option.append("</option>");
        return option.toString();
    }

    private static String escape(String text) {
        // Null prints as empty, so a missing value gives value='' rather than the text "null".
        if (text == null) {
            return "";
        }
        // escapeHtml4 leaves single quotes alone, but the value sits in a single-quoted attribute,
        // so they become &#39;. For example, O'Brien becomes O&#39;Brien.
        return StringEscapeUtils.escapeHtml4(text).replace("'", "&#39;");
    }
}
