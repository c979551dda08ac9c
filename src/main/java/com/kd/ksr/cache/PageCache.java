/*
 * Keeps an in-memory, per-template cache of pages loaded from the elements, page-questions and
 * branching-options forms, and answers page lookups from it. getTemplatePageMap and
 * getPageByInstanceId read the shared templateMap and call loadTemplatePages on a miss.
 * loadTemplatePages queries the three forms, groups questions, dynamic text and branch options by
 * page id, and builds Page objects in element order. getPageByInstanceId also calls isExpired,
 * which compares a page's stored modified date with the form at most once every five seconds per
 * page, and reloads the whole template when they differ. getNextPage walks the cached order and
 * falls back to a default confirmation page after the last page.
 */
package com.kd.ksr.cache;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.ksr.beans.Page;
import com.kd.ksr.beans.PageBranchOption;
import com.kd.ksr.profiling.Call;
import com.kd.ksr.profiling.Profiler;
import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.models.Template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * All state is static and shared across threads; the outer map is concurrent, and each inner page
 * map is only stored after it has been fully built.
 */
public class PageCache {
	/* Suppress Default Constructor for noninstantiability */
    private PageCache() {}
    
	private static final Logger logger = Logger.getLogger(PageCache.class);
	
	/**
	 * Maps a page request id to the time in milliseconds of its last modified-date query;
	 * isExpired adds entries and nothing here removes them, so clear() leaves them in place.
	 */
	private static final ConcurrentHashMap<String,Long> expirationChecks = new ConcurrentHashMap<String,Long>(); 
	
	// Map<String, Map<String, Page>> = TemplateInstanceId, < PageId, Page Instance>
	private static Map<String, Map<String, Page>> templateMap = new ConcurrentHashMap<String, Map<String, Page>>();

	// Return the total number of pages stored.
	public static int getCount(){
		// Counts every cached page across all templates; an empty cache gives 0.
		int count = 0;
		for (Map<String, Page> pageMap : templateMap.values()){
			count += (pageMap.size());
		}
		return count;
	}
	
	public static void clear() {
		if (logger.isTraceEnabled()) {
    		logger.trace("PageCache: Clearing PageCache...");
    	}
		// Only the page maps are dropped; the timestamps in expirationChecks survive, so a page
		// reloaded right after clearing may skip its next expiration query for up to five seconds.
		templateMap.clear();	// Length will be 0 after clearing
	}
	
	public static void removeTemplatePages(String templateId) {
		if (logger.isTraceEnabled()) {
    		logger.trace("PageCache: Removing " +templateId + " from PageCache...");
    	}
		// The next lookup for this template misses and reloads it from the forms.
		templateMap.remove(templateId);
	}
	
	public static Map<String, Page> getTemplatePageMap(String templateId) throws Exception {
	    // Check Cache for Template Pages and return if available
	    Call call = Profiler.start("Get Template Pages");
	    Call cacheCall = Profiler.start("Cache Read");
	    // A null result means the template was never loaded or has been removed; the load below
	    // also stores the map for later calls, and unlike getPageByInstanceId no expiration check
	    // is made on a hit.
	    Map<String, Page> pageMap = templateMap.get(templateId);
        cacheCall.stop();
	    if (pageMap == null) {
	        pageMap = loadTemplatePages(templateId);
	    } 
	    
	    call.stop();
	    return pageMap;
	}
	
	public static Page getNextPage(Map<String, Page> pageMap, String currentPageId) throws Exception { 
		Page nextPage = null;
		Call call = Profiler.start("Determine Next Page");
		Page currentPage = pageMap.get(currentPageId);
		if (currentPage == null ) {
			// The current page must be in the given map; any other id fails here before the order
			// is searched.
			throw new Exception("Current Page is Null");
		}
		Collection<Page> templatePages = pageMap.values();
		ArrayList<Page> templatePagesList = new ArrayList<Page>(templatePages);
		// Position comes from the map's iteration order, which for maps built by loadTemplatePages
		// is the element order they were loaded in.
		int currentPageIndex = templatePagesList.indexOf(currentPage);
		
		// Example: with pages A, B, C and current B, the index is 1 and 3 > 2 picks C; with
		// current C, 3 > 3 fails and the default confirmation page is used.
		if (templatePagesList.size() > currentPageIndex + 1) {
			nextPage = templatePagesList.get(currentPageIndex + 1);
		} else {
			// No next page, return default confirmation page for the template's application
			Adapter adapter = AdapterFactoryManager.getAdapterFactory().getSystemAdapter();
			Template template = adapter.getTemplateByInstanceId(currentPage.getTemplateInstanceId());
			// The template's application name picks which of the two default confirmation pages
			// follows the last page; any other application value gets the second one.
			if ("Kinetic Survey".equals(template.getApplication())){
				nextPage = getDefaultConfirmationPage(PageCache.KINETIC_SURVEY_DEFAULT_CONFIRM_PAGE);
			} else {
				nextPage = getDefaultConfirmationPage(PageCache.KINETIC_REQUEST_DEFAULT_CONFIRM_PAGE);
			}
		}
		call.stop();
		return nextPage;
	}

	/**
	 * Pages and dynamic text are both stored in this form and told apart by the element type
	 * field.
	 */
	private static final String ELEMENTS_FORM = "KS_SRV_ContentsElementHTML";
	private static final String FIELDID_ELEMENT_TEMPLATE_INSTANCE_ID = "700000800";
	private static final String FIELDID_ELEMENT_TYPE = "700001202";
	private static final String FIELDID_ELEMENT_ORDER_INDEX = "700001211";
	private static final String FIELDID_ELEMENT_PAGE_ID = "700002303";

	private static final String PAGE_QUESTIONS_FORM = "KS_SRV_PageQuestions";
	private static final String FIELDID_QUESTION_TEMPLATE_ID = "700000850";
	private static final String FIELDID_QUESTION_PAGE_ID = "700002303";
	
	/**
	 * Instance ids of the two default confirmation pages and the templates that hold them, paired
	 * up by getDefaultConfirmationPagesAndTemplates.
	 */
	private static final String KINETIC_SURVEY_DEFAULT_CONFIRM_PAGE = "KS005056C00008xvw3QwtrI[Fw3wMA"; 
	private static final String KINETIC_SURVEY_DEFAULT_TEMPLATE = "KS005056C00008JPw3QwFjw8Fw3QMA"; 
	private static final String KINETIC_REQUEST_DEFAULT_CONFIRM_PAGE = "KS000C29497A1AWmO#RQ1e#mDQJw8A";
	private static final String KINETIC_REQUEST_DEFAULT_TEMPLATE = "KS000C29497A1ARmO#RQNaGmDQJg8A";
	
	private static HashMap<String, String> getDefaultConfirmationPagesAndTemplates(){
		// A new map is built on every call, keyed by confirmation page id with the owning template
		// id as value.
		HashMap<String, String> defaultPagesAndTemplates = new HashMap<String, String>();
		defaultPagesAndTemplates.put(KINETIC_SURVEY_DEFAULT_CONFIRM_PAGE, KINETIC_SURVEY_DEFAULT_TEMPLATE);
		defaultPagesAndTemplates.put(KINETIC_REQUEST_DEFAULT_CONFIRM_PAGE, KINETIC_REQUEST_DEFAULT_TEMPLATE);
		return defaultPagesAndTemplates;
	}
	
	private static Page getDefaultConfirmationPage(String pageInstanceId) throws Exception {
		HashMap<String, String> defaultPagesAndTemplates = getDefaultConfirmationPagesAndTemplates();
		Page page = null;
		// Scans for an exact id match; an id that is neither confirmation page returns null, which
		// getPageByInstanceId uses to decide to reload.
		for (String id : defaultPagesAndTemplates.keySet()) {
			if (id.equals( pageInstanceId ) ) {
				// The page is fetched through the normal cache path under its own template, so it
				// is loaded and expiry-checked like any other page.
				page = getPageByInstanceId(defaultPagesAndTemplates.get(id), id);
				break;
			}
		}
		return page;
	}
	
	public static Page[] getPagesByTemplateId(String templateId) throws Exception {
		Page[] results = null;
		Map<String,Page> pageMap = getTemplatePageMap(templateId);
		// Array order follows the page map's iteration order; a template with no page elements
		// yields an empty array.
		results = pageMap.values().toArray(new Page[pageMap.size()]);
		return results;
	}

	public static Page getPageByInstanceId(String templateId, String pageId) throws Exception {
	    Page result = null;
        // Check Cache for Templates
	    Call call = Profiler.start("Get Template Page");
        Call cacheCall = Profiler.start("Cache Read");
	    Map<String, Page> pageMap = templateMap.get(templateId);
	    cacheCall.stop();
	    if (pageMap == null) {
	    	// Template cache miss
	    	pageMap = PageCache.loadTemplatePages(templateId);
	    }
	    // A null here is not final: the branches below retry through the default confirmation
	    // pages and then a fresh load.
	    result = pageMap.get(pageId);

	    // Check Page expiration.  Only page updates are detected here; a page newly added to an
	    // existing template is picked up by the reload below when it is not found
	    if (result != null) {
		    // A reload replaces the whole template's map, not just this page, and result becomes
		    // null if the page is no longer there.
		    if (PageCache.isExpired(result)) {
		    	pageMap = PageCache.loadTemplatePages(templateId);
		    	result = pageMap.get(pageId);
		    }
	    } else {
	    	// Page wasn't found.  Check default confirmation pages for it.
	    	result = PageCache.getDefaultConfirmationPage(pageId);
	    	// Only reached for ids outside both default confirmation pages; if the fresh load
	    	// still lacks the id, null is returned.
	    	if (result == null) {
	    		// Reload template pages in case page was just added
		    	pageMap = PageCache.loadTemplatePages(templateId);
		    	result = pageMap.get(pageId); 
	    	}
	    }
	    call.stop();
	    return result;
	}

	
    
	/*
	 * Function to determine if the page currently cached is the newest version.
	 */
	public static boolean isExpired(Page page) throws Exception{
		boolean isExpired = false;
		Call call = Profiler.start("Check Expiration");		
		
		// Skip the check if one was already done within the last five seconds
		Long lastCheck = expirationChecks.get(page.getRequestId());
		Long now = System.currentTimeMillis();
		// Example: a check recorded at 10,000 ms is skipped at 13,000 (10,000 is not below 8,000)
		// and repeated at 16,000 (below 11,000); a skipped check reports not expired.
		if (lastCheck == null || lastCheck < (System.currentTimeMillis() - 5000)) {
			// The timestamp is stored before the query, so a query that throws still suppresses
			// further queries for this page for five seconds.
			expirationChecks.put(page.getRequestId(), now);
			
			ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
			String currentModifiedDate = helper.getSimpleFieldValue(ELEMENTS_FORM, "'1'=\"" + escapeQualificationValue(page.getRequestId()) + "\"" , "6");
			// Expired means the stored modified date string differs in any way from the one
			// currently on the element record.
			isExpired  = !page.getModifiedDate().equals(currentModifiedDate);
		}
		call.stop();
		return isExpired;
	}	
	
    private static Map<String, Page> loadTemplatePages(String templateId) throws Exception{
    	if (logger.isTraceEnabled()) {
    		logger.trace("PageCache: Retrieving template pages for template " +templateId + "...");
    	}
		Call call = Profiler.start("Retrieve Template Pages");
        // Remove Existing Template From Cache, if it exists
        templateMap.remove(templateId);
        
        // While this map is built the template is absent from templateMap, so concurrent lookups
        // miss and load their own copy, and the last put wins; insertion order here is the order
        // getNextPage and getPagesByTemplateId see.
        Map<String, Page> pageIdToPageMap = new LinkedHashMap<String, Page>(); // Page Instance Id to Page Map
        // Get Elements
        // Build q = Template = ? AND (Element Type = Page OR ElementType = Dynamic Text)
    	ArsPrecisionHelper helper = new ArsPrecisionHelper(RemedyHandler.getDefaultHelperContext());
        Call pageAndDynamicTextCall = Profiler.start("Retrieve Pages And Dynamic Text");
        // Element records are requested sorted by the order index field, and the LinkedHashMaps
        // below keep that order.
        SimpleEntry[] elementEntries = helper.getSimpleEntryList(ELEMENTS_FORM, 
        		"'" + FIELDID_ELEMENT_TEMPLATE_INSTANCE_ID + "' = \"" + escapeQualificationValue(templateId) + "\"" +
        		"AND ('" +
    			FIELDID_ELEMENT_TYPE +"' = \"Page\" " +
    			"OR '" + FIELDID_ELEMENT_TYPE + "' =\"DynamicText\")"
        		, null, new String[]{FIELDID_ELEMENT_ORDER_INDEX} );
        pageAndDynamicTextCall.stop();
        

        // Get Questions
        Call questionCall = Profiler.start("Retrieve Questions");
        // Questions are fetched without an explicit sort, so each page's question list follows the
        // order the form returns.
        SimpleEntry[] questionEntries = helper.getSimpleEntryList(PAGE_QUESTIONS_FORM,
        		"'" + FIELDID_QUESTION_TEMPLATE_ID + "'=\"" + escapeQualificationValue(templateId)+"\"");
        questionCall.stop();
        
        // Get Branching Options
        Call pageBranchesCall = Profiler.start("Retrieve Page Branch Options");
        // Branch options come sorted by their sort order field and are each wrapped in a
        // PageBranchOption below.
        SimpleEntry[] pageBranchEntries = helper.getSimpleEntryList("KS_SRV_PageBranchingOptions", "'" + PageBranchOption.FIELDID_TEMPLATE_INSTANCE_ID + 
    			"'=\"" + escapeQualificationValue(templateId)+"\"",
    			PageBranchOption.fieldIds, new String[]{PageBranchOption.FIELDID_SORT_ORDER});
        pageBranchesCall.stop();

        
        
        // Create & populate Elements map -- Page and Dynamic Text by page instance id
        List<SimpleEntry> pageEntries = new ArrayList<SimpleEntry>();
        Map<String,List<SimpleEntry>> pageDynamicTextsMap = new LinkedHashMap<String,List<SimpleEntry>>();
        // One pass splits elements: page records become Page candidates, and dynamic text is
        // grouped by the page id it belongs to.
        for(SimpleEntry entry : elementEntries) {
            String elementType = entry.getEntryFieldValue(FIELDID_ELEMENT_TYPE);
            if ("Page".equals(elementType)) {
            	// Page Element Type
            	pageEntries.add(entry);
            } else if ("DynamicText".equals(elementType)) {
                // Dynamic text element type: create the page's list if needed and add the entry to it
            	String pageId = entry.getEntryFieldValue(FIELDID_ELEMENT_PAGE_ID);
            	List<SimpleEntry> entryList = pageDynamicTextsMap.get(pageId);
                if (entryList == null) {
                	entryList = new ArrayList<SimpleEntry>();
                	pageDynamicTextsMap.put(pageId, entryList);
                } 
                entryList.add(entry);
            } else {
            	// Any other element type aborts the whole load, leaving the template out of the
            	// cache.
            	throw new RuntimeException("Unexpected Element Type: " + elementType);
            }
        }
        
        // Create & Populate Questions Map
        Map<String, List<SimpleEntry>> pageQuestionsMap = new LinkedHashMap<String, List<SimpleEntry>>();
        // Questions whose page id matches no page element are grouped here but never attached to a
        // Page.
        for(SimpleEntry entry : questionEntries) {
            String pageId = entry.getEntryFieldValue(FIELDID_QUESTION_PAGE_ID);
            List<SimpleEntry> entryList = pageQuestionsMap.get(pageId);
            if (entryList == null) {
            	entryList = new ArrayList<SimpleEntry>();
            	pageQuestionsMap.put(pageId, entryList);
            } 
            entryList.add(entry);
        }
        
        // Create & Populate Branching Options Map
        Map<String, List<PageBranchOption>> pageBranchOptionsMap = new LinkedHashMap<String, List<PageBranchOption>>();
        for(SimpleEntry entry : pageBranchEntries) {
            String pageId = entry.getEntryFieldValue(PageBranchOption.FIELDID_PAGE_INSTANCE_ID);
            List<PageBranchOption> entryList = pageBranchOptionsMap.get(pageId);
            if (entryList == null) {
            	entryList = new ArrayList<PageBranchOption>();
            	pageBranchOptionsMap.put(pageId, entryList);
            } 
            entryList.add(new PageBranchOption(entry));
        }
        
        // Create Page Instances, using the element entries found matching both templateId and pageId
    	for(SimpleEntry entry: pageEntries){
    		String pageId = entry.getEntryFieldValue(FIELDID_ELEMENT_PAGE_ID);
    		// Empty arrays, never null, reach Page when a page has no branch options, questions or
    		// dynamic text.
    		PageBranchOption[] pageBranchOptions = new PageBranchOption[0];
    		List<PageBranchOption> pageBranchOptionList = pageBranchOptionsMap.get(pageId);
    		if (pageBranchOptionList != null) {
    			pageBranchOptions = pageBranchOptionList.toArray(new PageBranchOption[pageBranchOptionList.size()]);
    		}
    		// Populate question entries, if any exist
    		SimpleEntry[] pageQuestionEntries = new SimpleEntry[0];
    		List<SimpleEntry> pageQuestionEntryList = pageQuestionsMap.get(pageId);
    		if (pageQuestionEntryList != null) {
    			pageQuestionEntries = pageQuestionEntryList.toArray(new SimpleEntry[pageQuestionEntryList.size()]);
    		}
    		// Populate element entries, if any exist
    		SimpleEntry[] pageDynamicTextElements = new SimpleEntry[0];
    		List<SimpleEntry> pageElementEntryList = pageDynamicTextsMap.get(pageId);
    		if (pageElementEntryList != null) {
    			pageDynamicTextElements = pageElementEntryList.toArray(new SimpleEntry[pageElementEntryList.size()]);
    		}
    		Page page = new Page(entry, pageBranchOptions, pageQuestionEntries, pageDynamicTextElements);
    		// Keyed by the Page's own instance id; a duplicate id replaces the earlier page but
    		// keeps its position.
    		pageIdToPageMap.put(page.getInstanceId(), page);
    	}
        
    	// Stored only once fully built, so readers never see a partly filled map.
    	templateMap.put(templateId, pageIdToPageMap);
    	call.stop();
    	return pageIdToPageMap;
    }

    // Doubles embedded double quotes so the value stays a single qualification string literal
    private static String escapeQualificationValue(String value) {
        // Example: ab"c becomes ab""c; null passes through as null.
        return value == null ? null : value.replace("\"", "\"\"");
    }
}
