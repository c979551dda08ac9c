/*
 * Shows a submitted request for review. It restores the session's user context and timezone, then
 * initializes the survey from the request parameters. Next it checks the application license,
 * authentication and KSL access policies, builds the list of answered content pages and forwards
 * to a review JSP. Request parameters take precedence over template attributes for the review
 * page, page exclusions and preloading, with catalog attributes or fixed defaults as the fallback.
 * loadPages gets its ordered entries from getAllContentPagesWithAnswers, which fetches each page
 * record through getPageEntry, and fills each page through loadPageInfo. The finished list reaches
 * the JSP as the "RequestPages" request attribute.
 */
package com.norlelio.ksr.web.servlets;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.authentication.Authenticator;
import com.kd.kineticSurvey.beans.CustomerSession;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.kineticSurvey.beans.CustomerSurveyReview;
import com.kd.kineticSurvey.beans.SurveyPage;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.LicenseValidation;
import com.kd.kineticSurvey.impl.QuestionDefaultHandler;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.ksr.beans.Answer;
import com.kd.ksr.beans.Page;
import com.kd.ksr.cache.AnswerCache;
import com.kd.ksr.cache.PageCache;
import com.kd.ksr.ksl.TemplateAccessEvaluator;
import com.kd.ksr.profiling.Call;
import com.kd.ksr.profiling.Profiler;
import com.norlelio.ksl.Evaluator;
import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.models.Catalog;
import com.norlelio.ksr.models.Template;
import com.norlelio.ksr.web.KineticSurvlet;
import com.norlelio.ksr.web.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ReviewRequest extends KineticSurvlet {

	/**
	 * Names of the request parameters that override the matching template attributes "Review JSP",
	 * "Review Exclude Pages", "Review Exclude Page Numbers" and "Review Preload Pages".
	 */
	private final String paramReviewPage = "reviewPage";
	private final String paramExcludeNames = "excludeByName";
	private final String paramExclude = "exclude";
	private final String paramLoadAllPages = "loadAllPages";
	
	/**
	 * Used when neither the request, the template nor the catalog names a review page; it becomes
	 * "/reviewRequest.jsp" when forwarded.
	 */
	private final String defaultReviewPage = "reviewRequest"; 
	private static final Logger logger = Logger.getLogger(ReviewRequest.class);

	@Override
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) {
		// Root profiling call; every early return below stops it itself, because only the normal
		// and exception paths reach the stop at the end of the method.
		Call call = Profiler.startRoot("Review Request");
		// Declared outside the try so that the catch block can hand the session and parameters,
		// possibly still null, to the error page.
		CustomerSession customerSession = null;
		Map parameterMap = null;
		
        try {
			if (logger.isDebugEnabled()) {
				logger.debug("Request received to review a submission from " 
						+ SurveyUtilities.getRemoteAddr(request) + " using " 
						+ request.getHeader("User-Agent"));
			}
			
			HttpSession httpSession = Session.validateSession(request, response);
			
			// get all the parameter/values from the servlet request
			parameterMap = request.getParameterMap();

			
			CustomerSurvey customerSurvey = null;
			
			// create the RemedyHandler and pass it into the CustomerSession
			RemedyHandler remedyHandler = new RemedyHandler();
			
			// The offset is read from the HTTP session first and from a request attribute only
			// when the session has none.
			String timezoneOffset = (String) httpSession.getAttribute("tzOffset");
			
			if(timezoneOffset == null){ timezoneOffset = (String) request.getAttribute("tzOffset"); }
			
			// The offset is applied when it is digits with an optional leading minus sign, such as
			// "-300" east of UTC; otherwise the handler keeps its own default.
			if(timezoneOffset != null && timezoneOffset.matches("-?\\d+")) {
				remedyHandler.setTimezoneOffset(Integer.parseInt(timezoneOffset));
			}			
	
			// Initialized after the timezone offset is set, so the handler sees the offset from
			// the start.
			remedyHandler.initialize(parameterMap);

			customerSession = attachCustomerSession(request, remedyHandler);
			
			//get existing userContext from session object if available
			UserContext userContext = (UserContext) httpSession
			    .getAttribute("UserContext");

			// A stored user context with no AR context is marked unauthenticated, so the
			// authentication branch below treats it as not logged in.
			if (userContext != null) {
			    if (userContext.getArContext() == null) {
				userContext.setAuthenticated(false);
			    }
			    customerSession.setUserContext(userContext);
			    if (logger.isDebugEnabled()) {
						if (userContext.getUserName() != null
								&& userContext.getUserName().trim()
										.length() != 0) {
							logger.debug("Existing User Session retrieved, logged in user is "
											+ userContext.getUserName()
											+ ".");
						} else {
							logger.debug("Existing User Session retrieved, user is not logged in.");
						}
			    }
			}

			// Initializes the survey from the request parameters; the template name, ids,
			// authentication flag and application name used below all come from this call.
			customerSurvey = customerSession.initializeSurvey(parameterMap);

			// Adding template name and instance id to the call for profiling
			// report
			call.setAttribute("Template Name", customerSurvey
					.getSurveyTemplateName());
			call.setAttribute("Template Id", customerSurvey
					.getSurveyTemplateInstanceID());
			
		    // With no stored context, the one the customer session created is used, so later code
		    // does not depend on an earlier login.
		    if (userContext == null) {
			userContext = customerSession.getUserContext();
		    }
		    
		    //validate the Kinetic Application Licenses
		    try {
		    	// A false result stops processing here, with no error page; the call is expected
		    	// to have written its own response.
		    	if (!LicenseValidation.getInstance().validateLicenses(remedyHandler, request, response, customerSurvey.getApplicationName())) {
		    	    logger.error(customerSurvey.getApplicationName() + " application license is not valid.");
		    	    call.stop();
		    	    return;
		    	}
		    } catch (Throwable ie) {
		    	logger.error("Failure trying to validate the " + customerSurvey.getApplicationName() + " application license.", ie);
		    	// An empty string is passed in place of the customer session for license failures.
		    	sendToErrorPage(ie, request, response, "", null);
		    	call.stop();
		    	return;
		    }

		    if ((customerSurvey.isAuthenticationRequired())) {
				if (logger.isDebugEnabled()) {
				    logger.debug("Template \""
					    + customerSurvey.getTemplate().getSourceGroup()
					    + "\" requires authentication.");
				}
				// Authentication runs only when the template requires it and a user context exists
				// that is not yet authenticated.
				if (userContext != null && !userContext.isAuthenticated()) {
				    if (logger.isDebugEnabled()) {
						logger.debug("Authenticating user for the \""
								+ customerSurvey.getTemplate()
										.getSourceGroup()
								+ "\" template.");
				    }
				    // authenticate user
				    Authenticator authenticator = Authenticator
					    .getAuthenticatorInstance(request, response,
						    userContext);
				    // If authorization fails, processing stops without rendering; the
				    // authenticator is expected to have written its own response.
				    boolean authorized = authenticator.authorizeSession();
				    // stop processing if the session could not be authorized
				    if (!authorized) {
				    	call.stop();
				    	return;
				    }
				    
					authenticator.validate(customerSurvey.getSurveyTemplateName());

				    // HelperContext in UserContext and CustomerSession should be the same.
					if (!customerSession.getRemedyHandler().getHelperContext().equals(customerSession.getUserContext().getArContext())) {
					    throw new RuntimeException(			
							"HelperContext in UserContext and CustomerSession are not the same");			
				    }
				    
					if (logger.isDebugEnabled()) {
						logger.debug("Authenticated user " + userContext.getUserName() + " for the \""
							+ customerSurvey.getTemplate()
									.getSourceGroup() + "\" template.");
					}
				}
		    }

		    // Template and catalog models come from the system adapter by instance id and supply
		    // the attributes used for policies and review settings.
		    Adapter systemAdapter = AdapterFactoryManager.getAdapterFactory().getSystemAdapter();
		    Template template = systemAdapter.getTemplateByInstanceId(customerSurvey.getSurveyTemplateInstanceID());
			
		    Catalog catalog = systemAdapter.getCatalogByInstanceId(customerSurvey.getCategoryId());
			
			
			// Apply the KSL template access policies
			// ------------------------------------------------
			List<String> kslPolicies = template.getAttributeValues("KSL Template Policy");
			// Retrieve the catalog policy  
			if (kslPolicies.isEmpty() && "Kinetic Request".equals(template.getApplication())) {
				kslPolicies = catalog.getAttributeValues("KSL Template Policy");
			}
			if (kslPolicies.size() > 0) {
				Evaluator evaluator = TemplateAccessEvaluator.get();
				Map<String,Object> variables = new LinkedHashMap<String,Object>();
				variables.put("catalog", catalog);
				variables.put("template", template);
				// Policies see the AR context as "user", or null when there is no user context.
				variables.put("user", userContext==null?null:userContext.getArContext());
				if (!evaluator.checkAccess(kslPolicies, variables)) {
					// The denial reasons are kept in the session so an error page can show them
					// after the 403 response.
					httpSession.setAttribute("Reasons For Denial", evaluator.getReasonsForDenial());
					response.sendError(HttpServletResponse.SC_FORBIDDEN);
					call.stop();
					return;
				}
			}

		    String reviewPage = request.getParameter(paramReviewPage);
		    // Only the request parameter is checked here: a path with a ".." segment or a WEB-INF
		    // or META-INF folder is dropped, and the template and catalog settings are used
		    // instead.
		    if (reviewPage != null && !isPublicPagePath(reviewPage)) {
		    	logger.warn("Ignoring review page \"" + reviewPage + "\" outside of the public web content.");
		    	reviewPage = null;
		    }
		    
		    if (reviewPage == null || reviewPage.length() == 0) {	
			    // The template's "Review JSP" wins; the catalog's is read only when the template
			    // attribute is null, not when it is empty.
			    reviewPage = template.getAttributeValue("Review JSP");
			    if (reviewPage == null) {
					reviewPage = catalog.getAttributeValue("Review JSP");
				}
			    if (reviewPage != null && reviewPage.length() != 0) {
			    	String themeBase = template.getAttributeValue("Theme Base");
					if (themeBase == null) {
						themeBase = catalog.getAttributeValue("Theme Base");
					}
					// A theme base prefixes only relative pages, with slashes trimmed at the
					// joint: base "themes/acme/" and page "review.jsp" give
					// "themes/acme/review.jsp", while "/review.jsp" is left as it is.
					if (StringUtils.isNotBlank(themeBase) && !reviewPage.startsWith("/")) {
						reviewPage = themeBase.replaceAll("/+$", "") + "/" + reviewPage.replaceAll("^/+", "");
					}
			    } else {
			    	reviewPage = defaultReviewPage;
			    }
		    } 
		    
		    String excludePagebyName = request.getParameter(paramExcludeNames);
		    // An empty parameter falls back to the template attribute, then to an empty string so
		    // the split below always has input.
		    if (excludePagebyName == null || excludePagebyName.length() == 0) {
		    	excludePagebyName = template.getAttributeValue("Review Exclude Pages");
		    	
		    	if (excludePagebyName == null || excludePagebyName.length() == 0) {
		    		excludePagebyName = "";
		    	}
		    }
		    
		    String excludePageNumbers = request.getParameter(paramExclude);
		    if (excludePageNumbers == null || excludePageNumbers.length() == 0) {
		    	excludePageNumbers = template.getAttributeValue("Review Exclude Page Numbers");
		    	
		    	if (excludePageNumbers == null || excludePageNumbers.length() == 0) {
		    		excludePageNumbers = "";
		    	}

		    }
		    
		    // Any value other than "true", case ignored, turns preloading off in loadPages.
		    String loadAllPages = request.getParameter(paramLoadAllPages);
		    if(loadAllPages == null || loadAllPages.length() == 0) {
		    	loadAllPages = template.getAttributeValue("Review Preload Pages");
		    	
		    	if(loadAllPages == null || loadAllPages.length() == 0) {
		    		loadAllPages = "false"; 
		    	}
		    }
		    		    
		    // An empty string splits into a single empty element, which loadPages and
		    // isExcludedByName skip because of their length checks.
		    String[] excludes = excludePageNumbers.split(",");
		    String[] excludesByName = excludePagebyName.split(",");
		    
		    // Cuts at the first ".jsp" occurrence, so "themes/acme/review.jsp" becomes
		    // "themes/acme/review"; the extension is added back when forwarding.
		    int idx = reviewPage.indexOf(".jsp");
		    if(idx != -1) {
		    	reviewPage = reviewPage.substring(0, idx);
		    }
		   
			// A non-numeric exclude entry such as "two" or " 2" makes Integer.valueOf throw there,
			// which sends the request to the error page.
			List pagesList = loadPages(request, customerSurvey, excludes,
					excludesByName, loadAllPages);
			
			request.setAttribute("RequestPages", pagesList);
			
		    // The context is stored back in the session so the flag and any login from this
		    // request persist for later requests.
		    userContext.setInRedirect(false);
		    httpSession.setAttribute("UserContext", userContext);
		    
			Call renderJspCall = Profiler.start("Render JSP");
			renderJspCall.setAttribute("JSP Page", reviewPage);
			if (logger.isDebugEnabled()) {
				String ksr = customerSurvey.getCustomerSurveyRequestID();
				logger.debug("Rendering \"" + reviewPage + "\" for \""
						+ template.getSourceGroup() + "\" submission \"" + ksr
						+ "\".");
			}
			// display the questions for the customer survey
			gotoPage("/" + reviewPage + ".jsp",  request, response);
			renderJspCall.stop();

		} catch (Exception e) {
			logger.error("An unexpected exception was encountered while reviewing a request.", e);
			// Any exception from the steps above, including forbidden-page I/O and page loading,
			// ends here and shows the error page.
			sendToErrorPage(e, request, response, customerSession, parameterMap);
		}
		call.stop();
	}

	/**
	 * Returns true when the page path neither leaves the web application root
	 * nor points into its protected WEB-INF or META-INF folders.
	 */
	private static boolean isPublicPagePath(String page) {
		// Backslashes are treated as separators, and anything after a semicolon in a segment is
		// ignored, so "..;x" counts as "..".
		for (String segment : page.replace('\\', '/').split("/")) {
			int semicolon = segment.indexOf(';');
			String name = (semicolon == -1 ? segment : segment.substring(0, semicolon)).trim();
			if ("..".equals(name) || "WEB-INF".equalsIgnoreCase(name) || "META-INF".equalsIgnoreCase(name)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true when the page name matches one of the non-empty names in the list.
	 */
	private static boolean isExcludedByName(String[] excludesByName, String pageName) {
		for (int i = 0; i < excludesByName.length; i++) {
			// Matching is exact and case-sensitive; null and empty names never match, so an empty
			// exclusion list excludes nothing.
			if (excludesByName[i] != null && excludesByName[i].length() > 0 && excludesByName[i].equals(pageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This method loads all the pages in the Customer Survey
	 * 
	 * @param request
	 * @param customerSurvey
	 * @param excludes
	 * @param excludesByName
	 * @param loadAllPages 
	 * @return
	 * @throws Exception
	 */
	private List loadPages(HttpServletRequest request,
			CustomerSurvey customerSurvey, String[] excludes,
			String[] excludesByName, String loadAllPages)
			throws Exception {
		Call call = Profiler.start("Load Pages");
		// retrieve the pages associated to the template that have been answered
		List pagesList = new Vector();
		RemedyHandler remedyHandler = customerSurvey.getRemedyHandler();
				
		// Entries arrive already ordered by the template's page order, and only content pages that
		// have answers are included.
		List surveyPagesEntries = getAllContentPagesWithAnswers(remedyHandler,
				customerSurvey.getSurveyTemplateInstanceID(), customerSurvey
				        .getCustomerSurveyInstanceID());
		
		// loop through the total count of pages associated to the survey 
		Iterator pagesItr;
		SimpleEntry se;
		
		boolean excludePage;
		boolean loadAll = "true".equalsIgnoreCase(loadAllPages);
		boolean firstPage = true;

		// Page positions start at 1 and count every entry, excluded ones included, so "2,4" skips
		// the second and fourth answered pages.
		int pageCtr = 1;
			
		pagesItr = surveyPagesEntries.iterator();
		
		while (pagesItr.hasNext()) {
		    se = (SimpleEntry) pagesItr.next();
		    
			excludePage = false;
			
			for ( int i=0; i<excludes.length; i++ ) {
				if (excludes[i] != null && excludes[i].length() > 0 && Integer.valueOf(excludes[i]).intValue() == pageCtr) {
				    excludePage = true;
				    break;
				}
			}
			
			// Incremented before the skip so an excluded page still uses up its position.
			pageCtr++;
			
			if (excludePage) {
			    continue;
			}
			
			CustomerSurveyReview cs = null;
			String pageInstanceID = (String) se
					.getEntryFieldValue(RemedyHandler.PAGEINSTANCEID_FIELDID);
			Call loadPageCall = Profiler.start("Load Page");
			loadPageCall.setAttribute("Page Id", pageInstanceID);
			// Each page gets its own review bean built from the shared catalog, template, handler
			// and base entry, so per-page fields do not leak between pages.
			cs = new CustomerSurveyReview(request.getLocale(), customerSurvey
					.getCatalog(), customerSurvey.getTemplate(),
					customerSurvey.getRemedyHandler(), customerSurvey
							.getCustomerSurveyBase());
			cs.setCustomerSession(customerSurvey.getCustomerSession());
			// The page instance id is written into the base entry before loadSurveyInfo, which
			// reads survey information for that page.
			cs
					.getCustomerSurveyBase()
					.setEntryFieldValue(
							RemedyHandler.PAGEINSTANCEID_FIELDID,
							(String) se
									.getEntryFieldValue(RemedyHandler.PAGEINSTANCEID_FIELDID));

			cs.loadSurveyInfo();

			cs.setLoadAllPages(loadAll);
			if (!firstPage) {
				// Later pages get full content only when loadAll is true; otherwise just the HTML,
				// names and style fields are set.
				loadPageInfo(cs, se, loadAll);

				// skip records regardless of what "loadAll" is when the
				// "excludeByName" is used; the first kept page is checked in the branch below.
				excludePage = isExcludedByName(excludesByName, cs.getPageName());

				// only add the results to the pageList object if this is not
				// a page that should be excluded by its name
				if (excludePage) {
				    loadPageCall.stop();
				    continue;
				}
			} else {
				// always load the complete page info, including the
				// question content, for the first page
				loadPageInfo(cs, se, true);
				if (isExcludedByName(excludesByName, cs.getPageName())) {
				    loadPageCall.stop();
				    continue;
				}
				firstPage = false;
			}
			loadPageCall.stop();
			
			pagesList.add(cs);
		}
		call.stop();
		return pagesList;
	}
	
	/**
	 * Retrieves the content pages that have answers for the given submission,
	 * sorted by their sort order in the template.
	 * 
	 * @param remedyHandler
	 * @param templateInstanceID
	 * @param customerSurveyId
	 * @return
	 * @throws Exception
	 */
	private List<SimpleEntry> getAllContentPagesWithAnswers(RemedyHandler remedyHandler,
			String templateInstanceID,
			String customerSurveyId)
		throws Exception {
		
		Call call = Profiler.start("Load Page Content");
		// Keyed by page instance id in insertion order, so a page answered many times is fetched
		// only once.
		Map<String, SimpleEntry> answeredPagesMap = new LinkedHashMap<String, SimpleEntry>();
		
		// Grab all the answers for the given template and submission
		List<Answer> answers = AnswerCache.getAnswers(templateInstanceID, customerSurveyId);		
		for(Answer answer : answers) {
		    String pageId = answer.getPageInstanceId();
		    // Check if the page is a content page
		    Page page = PageCache.getPageByInstanceId(
			    templateInstanceID, pageId
		    );
		    // A page missing from the cache or whose type is not "Contents" is skipped.
		    if(page != null && page.getPageType().equals("Contents") && !answeredPagesMap.containsKey(pageId)) {		    
			SimpleEntry pageEntry = getPageEntry(remedyHandler, templateInstanceID, pageId);
			// Skip pages whose entry could not be retrieved
			if(pageEntry != null) {
			    answeredPagesMap.put(pageId, pageEntry);
			}
		    }
		} 
		
		// Put the pages into a list and make sure they are sorted by their
		// sort order
		List<SimpleEntry> answeredPages = new ArrayList<SimpleEntry>();
		answeredPages.addAll(answeredPagesMap.values());
		// Entries are reordered by walking the template pages in cache order and taking, for each,
		// the first answered entry whose field 700001211 equals its sort order as text; entries
		// that match no template page are left out.
		Page [] templatePages = PageCache.getPagesByTemplateId(templateInstanceID);
		List<SimpleEntry> sortedAnsweredPages = new ArrayList<SimpleEntry>();
		for(Page templatePage : templatePages) {
		    for(SimpleEntry answeredPage : answeredPages) {
			String templatePageSortOrder = String.valueOf(templatePage.getSortOrder());
			if(templatePageSortOrder.equalsIgnoreCase((String)answeredPage.getEntryFieldValue("700001211"))) {
			    sortedAnsweredPages.add(answeredPage);
			    break;
			}
		    }
		}
		call.stop();
		return sortedAnsweredPages;
	}

	/**
	 * Return the page from the contents html form.
	 * @param remedyHandler
	 * @param templateId
	 * @param pageId
	 * @throws Exception
	 */
	private SimpleEntry getPageEntry(RemedyHandler remedyHandler, String templateId,
		String pageId) throws Exception {

		String FORM_NAME = RemedyHandler.CONTENTS_HTML_FORM;
		String TEMPLATE_ID = "700000800";
		String ELEMENT_ID = "179";
		String ELEMENT_TYPE = "700001202";

		String PAGE_TYPE = "700002307";

		// Qualification text in the form 'field'="value" AND 'field'="value", built from the
		// template and page ids.
		String qualification = "'" + TEMPLATE_ID + "'=\"" + templateId + "\" AND "
			+ "'" + ELEMENT_ID + "'=\"" + pageId + "\"";

		List<SimpleEntry> pageList = null;
		// If the precision helper fails with any exception, the plain helper retries the same
		// query, and a null result from it is treated as empty.
		try {
		    ArsPrecisionHelper pageHelper = new ArsPrecisionHelper(remedyHandler
			    .getHelperContext());
		    SimpleEntry [] entries = pageHelper.getSimpleEntryList(
			    FORM_NAME, qualification);
		    pageList = Arrays.asList(entries);
		} catch(Exception e) {
		    ArsHelper pageHelper = new ArsHelper(remedyHandler.getHelperContext(),
						    FORM_NAME);

		    pageList = pageHelper.doGetSimpleEntryList(qualification);
		    if(pageList == null) {
			pageList = new ArrayList<SimpleEntry>();
		    }
		}

		// No record returns null so the caller skips the page; more than one record is an error
		// that fails the whole review.
		if(pageList == null || pageList.isEmpty()) {
		    // Don't throw an error!
		    logger.debug("Unable to retrieve the page using id \"" + pageId 
		    	    + "\" from the template id \"" + templateId + "\".");
		} else if(pageList.size() != 1) {
		    throw new RuntimeException("Multiple records returned "
			    + "when attempting to retrieve the page using id "
			    + "\"" + pageId + "\" from the template id \"" 
			    + templateId + "\".");
		}		
		return pageList == null || pageList.isEmpty() ? null : pageList.get(0);
	}	
	/**
	 * Loads all the information needed for the pages of the information
	 * request.
	 * 
	 * @param cs
	 * @param pageEntry
	 * @param completePage
	 */
	private void loadPageInfo(CustomerSurveyReview cs, SimpleEntry pageEntry, boolean completePage)
			throws Exception {
		// Saved because the survey instance id is swapped for the page's lookup value while
		// answers are inserted, and it must be restored afterwards.
		String  saveCustomerSurveyInstanceID = cs.getCustomerSurveyInstanceID();

		// A null entry leaves the bean unchanged.
		if (pageEntry != null) {
			cs.setQuestions((String) pageEntry
					.getEntryFieldValue(RemedyHandler.CONTENTS_HTML_ELEMENT_HTML));

			cs.setPageInstanceID((String) pageEntry
					.getEntryFieldValue(RemedyHandler.CONTENTS_HTML_INSTANCE_ID));
			String pageStyleInfo = (String) pageEntry
					.getEntryFieldValue(RemedyHandler.PAGE_STYLE_FIELD_ID);

			cs.setStyleInfo(pageStyleInfo);
			String javascriptEvents = (String) pageEntry
					.getEntryFieldValue("700001056");
			cs.setJavascriptEvents(javascriptEvents);
			cs.setPageName((String)pageEntry.getEntryFieldValue("700001203"));
			
			// Partial loads stop here with the raw page HTML, before dynamic text and answers are
			// filled in.
			if (!completePage) {
			    return;
			}
			
			// Load the page to populate the dynamic content and enable
			// dynamic
			// HTML text elements.
			SurveyPage page = null;
			try {
				page = new SurveyPage( cs.getRemedyHandler() );
			} catch (NoSuchMethodError pe) {
				page = new SurveyPage( cs.getRemedyHandler() );
			}
			page.setTemplateName(cs.getSurveyTemplateName());
			page.setSurveyInstanceID(cs.getSurveyTemplateInstanceID());
			page.setPageInstanceID(cs.getPageInstanceID());
			page.setPageHTML(cs.getQuestions());

			if (logger.isDebugEnabled()) {
				logger.debug("Populating Dynamic Text elements for the \""
						+ cs.getTemplate().getSourceGroup() + "\" template.");
			}

			// Dynamic text is filled into the page HTML first; the result is copied back to the
			// bean before the answer values are inserted.
			page.populateDynamicText(cs.getClientLocale(), cs
					.getRemedyHandler(), cs.getCustomerSurveyBase(), cs
					.getCustomerSurveyInstanceID());

			cs.setQuestions(page.getPageHTML());
			page.setLookupValueId( cs.getCustomerSurveyInstanceID() );
			// The bean's instance id temporarily becomes whatever the page reports as its lookup
			// value, which insertQuestionAnswerValues then reads from the bean.
			cs.setCustomerSurveyInstanceID( page.getLookupValueId() );
			
			// Answer values are inserted into the HTML that already has dynamic text, and the
			// result replaces the bean's questions.
			String pageContent = QuestionDefaultHandler.insertQuestionAnswerValues(cs, page.getPageHTML(), true);
			cs.setQuestions(pageContent);
			
			cs.setCustomerSurveyInstanceID(saveCustomerSurveyInstanceID);
		}
	}
}
