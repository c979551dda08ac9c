/*
 * Holds the fixed strings the application matches against: two application names, plus the
 * attribute names read from catalogs and from templates. They are grouped in nested classes, so
 * callers write Constants.TemplateAttributes.THEME_BASE and similar.
 */
package com.norlelio.ksr;

public class Constants {

    public static class Applications {
        public static final String REQUEST = "Kinetic Request";
        public static final String SURVEY = "Kinetic Survey";
    }
    
    public static class CatalogAttributes {
        public static final String KSL_TEMPLATE_POLICY = "KSL Template Policy";
        public static final String REVIEW_JSP = "Review JSP";
        public static final String REVIEW_TAB_JSP = "Review Tab JSP";
        public static final String TASK_SERVER_NAME = "Task Server Name";
        public static final String TASK_SOURCE_NAME = "Task Source Name";
        public static final String THEME_BASE = "Theme Base";
    }
    
    /**
     * Repeats all six catalog attribute names with identical strings, so one attribute name
     * resolves at either level, and adds three review page settings that only templates carry.
     */
    public static class TemplateAttributes {
        public static final String KSL_TEMPLATE_POLICY = "KSL Template Policy";
        public static final String REVIEW_JSP = "Review JSP";
        public static final String REVIEW_TAB_JSP = "Review Tab JSP";
        public static final String REVIEW_EXCLUDE_PAGES = "Review Exclude Pages";
        public static final String REVIEW_PRELOAD_PAGES = "Review Preload Pages";
        public static final String REVIEW_EXCLUDE_PAGE_NUMBERS = "Review Exclude Page Numbers";
        public static final String TASK_SERVER_NAME = "Task Server Name";
        public static final String TASK_SOURCE_NAME = "Task Source Name";
        public static final String THEME_BASE = "Theme Base";
    }

}
