package com.kd.kineticSurvey.beans;

import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.norlelio.ksr.models.Catalog;
import com.norlelio.ksr.models.Template;

import java.util.Locale;

/**
 * Review variant of a survey, which namespaces the page's JavaScript init hook by page ID so that
 * several pages can coexist on one screen.
 */
public class CustomerSurveyReview extends CustomerSurvey {
	
		private String javascriptEvents;
		private String sanitizedPageId;
		private boolean loadAllPages = false;

		/**
		 * 
		 * constructs a CustomerSurvey
		 * @param clientLocale the Locale reported by the user's request object
		 * @param catalog the survey catalog which determines which questions to group languages for
		 * @param template the survey to initialize
		 * @param handler handles Remedy functions for application
		 * @param customerSurveyBase
		 * @throws Exception
		 */
		public CustomerSurveyReview(Locale clientLocale, Catalog catalog, Template template, RemedyHandler handler, SimpleEntry customerSurveyBase) throws Exception {
			super(clientLocale, catalog, template, handler, customerSurveyBase);
			javascriptEvents = "";
		}

		/**
		 * @throws Exception
		 */
		public CustomerSurveyReview() throws Exception {
			// Passes nulls to the parent constructor, which therefore has to accept an empty
			// survey.
			this(null, null, null, null, null);
		}

		public void setJavascriptEvents(String javascriptEvents) {
			this.javascriptEvents = javascriptEvents;
		}

		public String getJavascriptEvents() {
			if (javascriptEvents == null)
				return "";
			else
				return javascriptEvents;
		}

		public String getSanitizedPageId() {
			if (sanitizedPageId == null) {
				setSanitizedPageId();
			}
			return sanitizedPageId;
		}

		public void setSanitizedPageId() {
			// Strips & - $ _ # [ ] so that the page ID can be used inside a JavaScript identifier.
			// Throws if the page instance ID is null.
			sanitizedPageId = getPageInstanceID().replaceAll("[&\\-\\$\\_#\\[\\]]", "");
		}
		
		public boolean getLoadAllPages() {
			return loadAllPages;
		}

		public void setLoadAllPages(boolean loadAllPages) {
			this.loadAllPages = loadAllPages;
		}
		
		@Override
		public void setStyleInfo(String styleInfo) {
			// The sanitized ID is computed and cached from the current page ID, so the page ID has
			// to be set before the style info.
			super.setStyleInfo(styleInfo.replace("ks_actionsInit", getSanitizedPageId() + "_ks_actionsInit"));
		}
		
}
