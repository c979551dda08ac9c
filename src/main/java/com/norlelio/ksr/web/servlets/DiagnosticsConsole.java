/*
 * Runs a diagnostics console with two groups of routes. POST routes reset, start and stop the
 * global server profiler, or start, stop and delete per-user session recordings, and then
 * redirect. GET routes time round trips to the AR server and its database, or turn a recording's
 * profile into attribute maps for JSP views or into a plain-text call graph. Recordings live in
 * static Profiler state shared across requests, and a null recording id means the global
 * recording. The session recording started here has its id stored in the HTTP session, and any
 * error redirects to the session monitoring list with a message left in the session.
 */
package com.norlelio.ksr.web.servlets;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.QualifierInfo;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.beans.UserContext;
import com.kd.kineticSurvey.impl.RemedyDynamicQualificationHelper;
import com.kd.ksr.beans.Page;
import com.kd.ksr.beans.Question;
import com.kd.ksr.beans.questions.BridgeDefaultedQuestion;
import com.kd.ksr.beans.questions.LocalDefaultedQuestion;
import com.kd.ksr.cache.PageCache;
import com.kd.ksr.datasources.BridgeQueryKey;
import com.kd.ksr.datasources.LocalQueryKey;
import com.kd.ksr.profiling.Profiler;
import com.kd.ksr.profiling.Recording;
import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.core.v1.web.ActionRequest;
import com.norlelio.core.v1.web.NotFoundException;
import com.norlelio.core.v1.web.ResourceNotFoundException;
import com.norlelio.kql.Clause;
import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.adapter.AdapterException;
import com.norlelio.ksr.adapter.AdapterFactory;
import com.norlelio.ksr.adapter.RecordList;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.models.BridgedResource;
import com.norlelio.ksr.models.BridgedResourceParameter;
import com.norlelio.ksr.models.PageElement;
import com.norlelio.ksr.models.PageEvent;
import com.norlelio.ksr.models.Template;
import com.norlelio.ksr.web.KineticSurvlet;
import com.norlelio.profiling.IllegalProfilerStateException;
import com.norlelio.profiling.Profile;
import com.norlelio.profiling.ResultGroup;
import com.norlelio.profiling.ResultRoot;
import com.norlelio.profiling.ResultValue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.log4j.Logger;

/**
 * Routes diagnostics requests and builds the view models for them. Helpers that query profile data
 * take a null recording id to mean the global recording.
 */
public class DiagnosticsConsole extends KineticSurvlet {

    private static final Logger logger = Logger.getLogger(DiagnosticsConsole.class);

    @Override
    protected void processRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        // Routes are tried in the order written and the first match wins, so each literal path
        // such as the call-graph ones is tested before the route with a {TEMPLATE_ID} segment in
        // the same position.
        ActionRequest actionRequest = new ActionRequest(httpServletRequest, httpServletResponse);
        try {
            if (actionRequest.routeMatches("POST /server-monitoring/clear")) {
                String redirectLocation;
                // The return page is chosen before the profiler is touched: a templateId parameter
                // wins over page=graph. For example, templateId=abc redirects to
                // /app/diagnostics/server-monitoring/abc.
                if (actionRequest.getParameter("templateId") != null) {
                    redirectLocation = "/app/diagnostics/server-monitoring/" + actionRequest.getParameter("templateId");
                } else if ("graph".equals(actionRequest.getParameter("page"))) {
                    redirectLocation = "/app/diagnostics/server-monitoring/call-graph";
                } else {
                    redirectLocation = "/app/diagnostics/server-monitoring";
                }
                // Discards the data collected so far and sends the user back to the view they
                // posted from.
                Profiler.resetGlobalProfiler();
                actionRequest.redirectTo(redirectLocation);
            } else if (actionRequest.routeMatches("POST /server-monitoring/start")) {
                String redirectLocation;
                if (actionRequest.getParameter("templateId") != null) {
                    redirectLocation = "/app/diagnostics/server-monitoring/" + actionRequest.getParameter("templateId");
                } else if ("graph".equals(actionRequest.getParameter("page"))) {
                    redirectLocation = "/app/diagnostics/server-monitoring/call-graph";
                } else {
                    redirectLocation = "/app/diagnostics/server-monitoring";
                }
                // Turns on global profiling; the view chosen above then shows data as it
                // accumulates.
                Profiler.enableGlobalAnalytics();
                actionRequest.redirectTo(redirectLocation);
            } else if (actionRequest.routeMatches("POST /server-monitoring/stop")) {
                String redirectLocation;
                if (actionRequest.getParameter("templateId") != null) {
                    redirectLocation = "/app/diagnostics/server-monitoring/" + actionRequest.getParameter("templateId");
                } else if ("graph".equals(actionRequest.getParameter("page"))) {
                    redirectLocation = "/app/diagnostics/server-monitoring/call-graph";
                } else {
                    redirectLocation = "/app/diagnostics/server-monitoring";
                }
                // Turns global profiling off and returns to the chosen view.
                Profiler.disableGlobalAnalytics();
                actionRequest.redirectTo(redirectLocation);
            } else if (actionRequest.routeMatches("POST /session-monitoring/delete-all")) {
                // Removes every stored session recording, and the user then returns to the list.
                Profiler.clearRecordings();
                actionRequest.redirectTo("/app/diagnostics/session-monitoring");
            } else if (actionRequest.routeMatches("POST /session-monitoring/start")) {
                // The redirect takes its id from Profiler.getActiveRecording(), so it depends on
                // the recording started just above being the active one at that point.
                startRecording(actionRequest);
                actionRequest.redirectTo("/app/diagnostics/session-monitoring/" + Profiler.getActiveRecording().getId());
            } else if (actionRequest.routeMatches("POST /session-monitoring/{RECORDING_ID}/stop")) {
                // Checks run in this order: templateId, then page=graph, then page=list, then the
                // recording's own page. For example, RECORDING_ID=r1 with page=graph gives
                // /app/diagnostics/session-monitoring/r1/call-graph.
                String redirectLocation;
                if (actionRequest.getParameter("templateId") != null) {
                    redirectLocation = "/app/diagnostics/session-monitoring/" + 
                        actionRequest.getRouteParameter("RECORDING_ID") +
                        "/" +
                        actionRequest.getParameter("templateId");
                } else if ("graph".equals(actionRequest.getParameter("page"))) {
                    redirectLocation = "/app/diagnostics/session-monitoring/" + 
                        actionRequest.getRouteParameter("RECORDING_ID") +
                        "/call-graph";
                } else {
                    if ("list".equals(actionRequest.getParameter("page"))) {
                        redirectLocation = "/app/diagnostics/session-monitoring";
                    } else {
                        redirectLocation = "/app/diagnostics/session-monitoring/" +
                            actionRequest.getRouteParameter("RECORDING_ID");
                    }
                }
                // Stops the recording only after the redirect target is known; an unknown id is
                // ignored by stopRecording.
                stopRecording(actionRequest, actionRequest.getRouteParameter("RECORDING_ID"));
                actionRequest.redirectTo(redirectLocation);
            } else if (actionRequest.routeMatches("POST /session-monitoring/{RECORDING_ID}/delete")) {
                // An unknown id throws ResourceNotFoundException, which the handler below turns
                // into a warning message.
                Recording recording = Profiler.getRecording(actionRequest.getRouteParameter("RECORDING_ID"));
                if (recording == null) {
                    throw new ResourceNotFoundException("Unknown recording.");
                }
                // The active recording is cleared before removal, so the profiler is not left
                // pointing at a recording that was deleted.
                if (recording == Profiler.getActiveRecording()) {
                    Profiler.clearActiveRecording();
                }
                Profiler.removeRecording(recording.getId());
                actionRequest.redirectTo("/app/diagnostics/session-monitoring");
            } else {
                // The adapter factory and system adapter are fetched only on the read routes,
                // which are the only routes that query templates or server latency.
                AdapterFactory adapterFactory = AdapterFactoryManager.getAdapterFactory();
                Adapter systemAdapter = adapterFactory.getSystemAdapter();
                if (actionRequest.routeMatches("GET /")) {
                    actionRequest.redirectTo("/app/diagnostics/session-monitoring");
                } else if (actionRequest.routeMatches("GET /latency")) {
                    // An Ajax call takes one sample of each latency and returns JSON. The full
                    // page takes two samples and exposes the map as request attributes.
                    if (actionRequest.isAjax()) {
                        actionRequest.renderJson(showLatency(adapterFactory, 1));
                    } else {
                        actionRequest.setAttributes(showLatency(adapterFactory, 2));
                        actionRequest.renderJsp("/WEB-INF/app/consoles/diagnostics/latency.jsp");
                    }
                } else if (actionRequest.routeMatches("GET /server-monitoring")) {
                    actionRequest.setAttributes(showProfile(systemAdapter, null));
                    actionRequest.renderJsp("/WEB-INF/app/consoles/diagnostics/serverRecording.jsp");
                } else if (actionRequest.routeMatches("GET /server-monitoring/call-graph")) {
                    actionRequest.setAttributes(showProfileCallGraph(null));
                    actionRequest.renderJsp("/WEB-INF/app/consoles/diagnostics/serverRecordingCallGraph.jsp");
                } else if (actionRequest.routeMatches("GET /server-monitoring/call-graph/raw")) {
                    // The text output is the recording's display id, a blank line, the grouped
                    // call graph, another blank line and then each IllegalProfilerStateException
                    // on its own line.
                    Recording recording = Profiler.getGlobalRecording();
                    Profile profile = recording.getProfiler().buildProfile();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    PrintStream printStream = new PrintStream(stream);
                    printStream.println(recording.getDisplayId());
                    printStream.println();
                    profile.printGroupedCallGraph(printStream);
                    printStream.println();
                    for (IllegalProfilerStateException exception : recording.getIllegalProfilerStateExceptions()) {
                        printStream.println(exception.toString());
                    }
                    actionRequest.renderText(stream.toString());
                } else if (actionRequest.routeMatches("GET /server-monitoring/{TEMPLATE_ID}")) {
                    String templateId = actionRequest.getRouteParameter("TEMPLATE_ID");
                    actionRequest.setAttributes(showProfileTemplate(systemAdapter, null, templateId));
                    actionRequest.renderJsp("/WEB-INF/app/consoles/diagnostics/serverRecordingTemplate.jsp");
                } else if (actionRequest.routeMatches("GET /session-monitoring")) {
                    actionRequest.renderJsp("/WEB-INF/app/consoles/diagnostics/sessionMonitoring.jsp");
                } else if (actionRequest.routeMatches("GET /session-monitoring/{RECORDING_ID}")) {
                    String recordingId = actionRequest.getRouteParameter("RECORDING_ID");
                    actionRequest.setAttributes(showProfile(systemAdapter, recordingId));
                    actionRequest.renderJsp("/WEB-INF/app/consoles/diagnostics/sessionRecording.jsp");
                } else if (actionRequest.routeMatches("GET /session-monitoring/{RECORDING_ID}/call-graph")) {
                    String recordingId = actionRequest.getRouteParameter("RECORDING_ID");
                    actionRequest.setAttributes(showProfileCallGraph(recordingId));
                    actionRequest.renderJsp("/WEB-INF/app/consoles/diagnostics/sessionRecordingCallGraph.jsp");
                } else if (actionRequest.routeMatches("GET /session-monitoring/{RECORDING_ID}/call-graph/raw")) {
                    String recordingId = actionRequest.getRouteParameter("RECORDING_ID");
                    Recording recording = Profiler.getRecording(recordingId);
                    Profile profile = recording.getProfiler().buildProfile();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    PrintStream printStream = new PrintStream(stream);
                    printStream.println(recording.getDisplayId());
                    printStream.println();
                    profile.printGroupedCallGraph(printStream);
                    printStream.println();
                    for (IllegalProfilerStateException exception : recording.getIllegalProfilerStateExceptions()) {
                        printStream.println(exception.toString());
                    }
                    actionRequest.renderText(stream.toString());
                } else if (actionRequest.routeMatches("GET /session-monitoring/{RECORDING_ID}/{TEMPLATE_ID}")) {
                    String recordingId = actionRequest.getRouteParameter("RECORDING_ID");
                    String templateId = actionRequest.getRouteParameter("TEMPLATE_ID");
                    actionRequest.setAttributes(showProfileTemplate(systemAdapter, recordingId, templateId));
                    actionRequest.renderJsp("/WEB-INF/app/consoles/diagnostics/sessionRecordingTemplate.jsp");
                } else {
                    throw new NotFoundException("Unknown path: " + actionRequest.getRequestUri());
                }
            }
        } catch (ResourceNotFoundException e) {
            actionRequest.setSessionAttribute("message", e.getMessage());
            actionRequest.setSessionAttribute("messageType", "warning");
            actionRequest.redirectTo("/app/diagnostics/session-monitoring");
        } catch (Exception e) {
            String message = "An unexpected exception was encountered processing the request.";
            logger.error(message, e);
            actionRequest.setSessionAttribute("message", message);
            actionRequest.setSessionAttribute("messageType", "error");
            actionRequest.redirectTo("/app/diagnostics/session-monitoring");
        }
    }
    
    /**
     * Takes count samples. Each sample measures the AR server round trip and then the database
     * round trip. The result has the form {"latency": {"ars": [...], "database": [...]}}, with
     * times in milliseconds in sample order. A count of zero yields two empty lists.
     */
    public Map<String,Object> showLatency(final AdapterFactory adapterFactory, int count) throws ARException {
        Map<String,Object> result = new LinkedHashMap<String,Object>();

        ARServerUser user = adapterFactory.getSystemContext().getUser();

        final ArrayList<Long> arsLatencies = new ArrayList<Long>();
        final ArrayList<Long> databaseLatencies = new ArrayList<Long>();
        for (int i = 0; i < count; i++) {
            arsLatencies.add(getLatency(user));
            databaseLatencies.add(getLatencyToDatabase(user));
        }

        result.put("latency", new LinkedHashMap<String,Object>() {{
            put("ars", arsLatencies);
            put("database", databaseLatencies);
        }});

        return result;
    }

    /**
     * Resolves the recording and returns a map holding only "recording"; the call-graph JSPs read
     * everything they need from it.
     */
    public Map<String,Object> showProfileCallGraph(String recordingId) throws ResourceNotFoundException {

        Map<String,Object> result = new LinkedHashMap<String,Object>();
        Recording recording = null;
        if (recordingId == null) {
            recording = Profiler.getGlobalRecording();
        } else {
            recording = Profiler.getRecording(recordingId);
        }
        if (recording == null) {
            throw new ResourceNotFoundException("Unknown recording.");
        }

        result.put("recording", recording);

        return result;
    }

    /**
     * Collects the distinct "Template Id" attributes from the values of every top-level group of
     * the profile list, then looks up each template. Each data row holds catalogName, templateName
     * and id. Because the ids are gathered in a HashSet, the row order is not defined.
     */
    public Map<String,Object> showProfile(final Adapter systemAdapter, String recordingId) throws AdapterException, ResourceNotFoundException {

        Map<String,Object> result = new LinkedHashMap<String,Object>();

        Recording recording = null;
        if (recordingId == null) {
            recording = Profiler.getGlobalRecording();
        } else {
            recording = Profiler.getRecording(recordingId);
        }
        if (recording == null) {
            throw new ResourceNotFoundException("Unknown recording.");
        }

        Profile profile = recording.getProfiler().buildProfile();

        HashSet<String> templateIds = new HashSet<String>();
        for (ResultGroup group : profile.list().children()) {
            for (ResultValue value : group.values()) {
                String templateId = value.getAttribute("Template Id");
                // Values without a template id attribute are profiled calls not tied to a template
                // and add no row.
                if (templateId != null) {
                    templateIds.add(templateId);
                }
            }
        }

        ArrayList<LinkedHashMap<String,Object>> data = new ArrayList<LinkedHashMap<String,Object>>();

        for (final String templateId : templateIds) {
            // Makes one adapter lookup for each distinct template id.
            final Template template = systemAdapter.getTemplateByInstanceId(templateId);

            data.add(new LinkedHashMap<String,Object>(){{
                put("catalogName", template.getCatalogName());
                put("templateName", template.getName());
                put("id", template.getInstanceId());
            }});
        }

        result.put("data", data);
        result.put("recording", recording);
        
        return result;
    }

    /**
     * Builds three sections for one template from the recording's call graph. displayData holds
     * rendering rows for pages, dynamic defaults, dynamic lists, dynamic text, JSPs and
     * application internals. ajaxEventsData holds rows for bridge and simple data requests.
     * submitData holds rows for Previous and Submit. A row is added only when its profile subgroup
     * has a count above zero. The result holds recording, template and the three lists.
     */
    public Map<String,Object> showProfileTemplate(final Adapter systemAdapter, String recordingId, final String templateId) throws Exception {
        Map<String,Object> result = new LinkedHashMap<String,Object>();

        Recording recording = null;
        if (recordingId == null) {
            recording = Profiler.getGlobalRecording();
        } else {
            recording = Profiler.getRecording(recordingId);
        }
        if (recording == null) {
            throw new ResourceNotFoundException("Unknown recording.");
        }

        // Clear the page cache before loading the template's pages
        PageCache.clear();

        final Template template = systemAdapter.getTemplateByInstanceId(templateId);
        // Because the cache was just cleared, these pages are loaded fresh for this template.
        final Page[] pages = PageCache.getPagesByTemplateId(templateId);

        // Every section below reads from this single graph view of the profile.
        ResultRoot profile = recording.getProfiler().buildProfile().graph();

        // prepare rendering section 
        final ResultGroup displayBase = profile.child("Display Page").subgroup(new LinkedHashMap<String,String>() {{
            put("Template Id", template.getInstanceId());
        }});

        // Rows sort by sortOrder ascending and then by type descending. At an equal sortOrder this
        // puts Page before Dynamic Text, Dynamic List, Dynamic Default, Display JSP and
        // Application Internals. A TreeSet treats rows equal on both keys as one row, so a later
        // add with the same sortOrder and type is ignored.
        TreeSet<LinkedHashMap<String,Comparable>> displayData =
            new TreeSet<LinkedHashMap<String,Comparable>>(new MapComparator()
            .ascending("sortOrder")
            .desending("type")
        );
        
        
        for (final Page page : pages) {
            // Sums the time spent in the child operations listed for this page, so that the time
            // left over can be reported as application internals.
            double profiledPageTime = 0;
            ResultGroup pageResults = displayBase.subgroup(new LinkedHashMap<String,String>() {{
                put("Page Id", page.getInstanceId());
            }});

            // A page that never appeared in the recording gets no Page row, but its child lookups
            // below still run.
            if (pageResults.getCount() > 0) {
                displayData.add(new LinkedHashMap<String,Comparable>() {{
                    put("name", page.getName());
                    put("type", "Page");
                    put("sortOrder", (double)page.getSortOrder());
                    put("average", pageResults.getAverageTime());
                    put("count", pageResults.getCount());
                }});
            }

            // Maps question ids to their shared default query. Only the first question of each
            // query group is a key, so every group yields at most one row.
            Map<String,QuestionDefaultQuery> dynamicDefaults = buildDynamicDefaultsMap(systemAdapter, page.getPageQuestions());

            for (SimpleEntry entry : page.getPageQuestions()) {
                final QuestionElement question = new QuestionElement(entry);

                // Questions that share a query with an earlier question are not keys, which is why
                // the row name joins every question in the group, such as "Region, Country".
                if (dynamicDefaults.containsKey(question.getId())) {
                    final QuestionDefaultQuery questionDefaultQuery = dynamicDefaults.get(question.getId());
                    ResultGroup results = pageResults.descendant("Dynamic Default").subgroup(questionDefaultQuery.getSubgroupAttributes());
                    // The subgroup's total is added whether or not a row is shown.
                    profiledPageTime += results.getTotalTime();
                    if (results.getCount() > 0) {
                        displayData.add(new LinkedHashMap<String,Comparable>() {{
                            put("name", StringUtils.join(questionDefaultQuery.getQuestionNames(), ", "));
                            put("type", "Dynamic Default");
                            put("sortOrder", Double.valueOf(question.getSortOrder()));
                            put("average", results.getAverageTime());
                            put("count", results.getCount());
                        }});
                    }
                }

                // The constant is the receiver, so a question with no type value simply fails the
                // test.
                if (QuestionElement.Type.DYNAMIC_LIST.equals(question.getType())) {
                    // A dynamic list is matched by its question id under the page's "Dynamic List
                    // Question" descendant.
                    ResultGroup results = pageResults.descendant("Dynamic List Question").subgroup(new LinkedHashMap<String,String>() {{
                        put("Question Id", question.getId());
                    }});
                    profiledPageTime += results.getTotalTime();
                    if (results.getCount() > 0) {
                        displayData.add(new LinkedHashMap<String,Comparable>() {{
                            put("name", question.getName());
                            put("type", QuestionElement.Type.DYNAMIC_LIST);
                            put("sortOrder", Double.valueOf(question.getSortOrder()));
                            put("average", results.getAverageTime());
                            put("count", results.getCount());
                        }});
                    }
                }
            }

            for (SimpleEntry entry: page.getDynamicTextElements()) {
                final DynamicText dynamicText = new DynamicText(entry);
                // A dynamic text element is matched by its element id under the page's "Dynamic
                // Text" descendant.
                ResultGroup results = pageResults.descendant("Dynamic Text").subgroup(new LinkedHashMap<String,String>() {{
                    put("Element Id", dynamicText.getInstanceId());
                }});
                profiledPageTime += results.getTotalTime();
                if (results.getCount() > 0) {
                    displayData.add(new LinkedHashMap<String,Comparable>() {{
                        put("name", dynamicText.getName());
                        put("type", "Dynamic Text");
                        put("sortOrder", Double.valueOf(dynamicText.getSortOrder()));
                        put("average", results.getAverageTime());
                        put("count", results.getCount());
                    }});
                }
            }

            // Each rendered JSP is listed just after the last entry collected so far
            ResultGroup renderResults = pageResults.descendant("Display Page").descendant("Render JSP");
            // JSP rows carry the JSP name from the value's "JSP Page" attribute. Their average and
            // count come from that value alone, not from a subgroup.
            if (!renderResults.values().isEmpty()) {
                for (ResultValue value : renderResults.values()) {
                    // The offset is taken from displayData.last(), which after each add is the JSP
                    // row just added. With a last sortOrder of 3.0, two JSPs get 3.001 and 3.002.
                    final double displayJspSortOrder = 0.001 + (Double) displayData.last().get("sortOrder");
                    profiledPageTime += (double) value.getTotalTime();
                    displayData.add(new LinkedHashMap<String,Comparable>() {{
                        put("name", value.getAttribute("JSP Page"));
                        put("type", "Display JSP");
                        put("sortOrder", displayJspSortOrder);
                        put("average", value.getAverageTime());
                        put("count", value.getCount());
                    }});
                }
            }

            // The average is the page's total time minus the time already attributed to children,
            // divided by the page count. For example, a total of 900 ms over 3 calls with 300 ms
            // profiled gives 200 ms. A count of zero yields 0.0 instead of dividing.
            final double averageTime = pageResults.getCount() == 0 ? 0.0
                    : (pageResults.getTotalTime() - profiledPageTime) / pageResults.getCount();
            if (renderResults.getCount() > 0) {
                // last() is the row that sorts highest so far, so the internals row is placed just
                // after it. A last sortOrder of 3.002 gives 3.003.
                final double applicationInternalsSortOrder = 0.001 + (Double)displayData.last().get("sortOrder");
                displayData.add(new LinkedHashMap<String,Comparable>() {{
                    put("name", "");
                    put("type", "Application Internals");
                    put("sortOrder", applicationInternalsSortOrder);
                    put("average", averageTime);
                    put("count", renderResults.getCount());
                }});
            }
        }

        // prepare AjaxEvents section
        TreeSet<LinkedHashMap<String,Comparable>> ajaxEventsData = new TreeSet<LinkedHashMap<String, Comparable>>(
            new MapComparator()
            .ascending("eventName")
            .desending("eventType")
            .ascending("elementName")
        );
        
        // Cache of page events keyed by bridged resource id
        RecordList<PageEvent> pageEvents = systemAdapter.retrievePageEvents(PageEvent.TEMPLATE_ID.equalTo(templateId));
        // If two events use the same bridged resource id, the later one replaces the earlier one
        // here.
        Map<String,PageEvent> bridgedEventsMap = new LinkedHashMap<String,PageEvent>();
        for (PageEvent pageEvent : pageEvents) {
            if (pageEvent.usesBridgeDataRequest()) {
                bridgedEventsMap.put(pageEvent.getBridgedResourceId(), pageEvent);
            }
        }
        
        RecordList<PageElement> pageElements = systemAdapter.retrievePageElements(
            PageElement.TEMPLATE_ID.equalTo(templateId),
            Clause.orderBy(PageElement.NAME.ascending)
        );
        // Keyed by element instance id so that each event can find its element through its element
        // id.
        Map<String,PageElement> pageElementsMap = new LinkedHashMap<String,PageElement>();
        for (PageElement pageElement : pageElements) {
            pageElementsMap.put(pageElement.getInstanceId(), pageElement);
        }
        
        // Holds each (model, qualification) pair already reported, so every Custom pair produces a
        // single combined row however many events share it.
        HashSet<ImmutablePair<String, String>> customBridgeQualifications = new HashSet<ImmutablePair<String,String>>();
        for (PageEvent pageEvent : pageEvents) {
            // This may be null when no element has the event's element id. It is only read inside the
            // non-Custom branches.
            final PageElement pageElement = pageElementsMap.get(pageEvent.getElementId());
            if (pageEvent.usesBridgeDataRequest()) {
                if ("Custom".equals(pageEvent.getAction())) {
                    // Custom bridge events are grouped by model and qualification rather than
                    // reported one by one.
                    BridgedResource bridgedResource = systemAdapter.getBridgedResourceByInstanceId(pageEvent.getBridgedResourceId());
                    ImmutablePair<String, String> bridgeQualificationKey = new ImmutablePair<String, String>(
                        bridgedResource.getModelName(),
                        bridgedResource.getQualificationName()
                    );
                    if (!customBridgeQualifications.contains(bridgeQualificationKey)) {
                        customBridgeQualifications.add(bridgeQualificationKey);

                        // A TreeSet sorts the names and drops duplicates. Events "Load B" and
                        // "Load A" are joined as "Load A, Load B".
                        TreeSet<String> groupedAjaxEventNames = new TreeSet<String>();
                        RecordList<BridgedResource> bridgedResources =
                            systemAdapter.getBridgedResourcesByModelQualification(
                                templateId,
                                bridgedResource.getModelName(),
                                bridgedResource.getQualificationName()
                            );
                        // Only resources whose source is Custom add names, and each name is found
                        // through the bridged resource id in bridgedEventsMap.
                        for (BridgedResource groupedBridgedResource : bridgedResources) {
                            if ("Custom".equals(groupedBridgedResource.getSource())) {
                                PageEvent groupedPageEvent = bridgedEventsMap.get(groupedBridgedResource.getInstanceId());
                                groupedAjaxEventNames.add(
                                    groupedPageEvent.getName()
                                );
                            }
                        }

                        // This subgroup is matched only by template, model and qualification, so
                        // it covers every Custom event sharing the pair.
                        final ResultGroup results = profile.child("Bridge Data Request").subgroup(
                            new LinkedHashMap<String,String>() {{
                                put("Template Id", template.getInstanceId());
                                put("Model", bridgedResource.getModelName());
                                put("Qualification", bridgedResource.getQualificationName());
                            }}
                        );
                    
                        if (results.getCount() > 0) {
                            ajaxEventsData.add(new LinkedHashMap<String,Comparable>() {{
                                put("eventName", StringUtils.join(groupedAjaxEventNames, ", "));
                                put("eventType", pageEvent.getAction());
                                put("type", "Bridge Request");
                                put("average", results.getAverageTime());
                                put("count", results.getCount());
                            }});
                        }
                    }
                } else {
                    // A non-Custom bridge event is matched by its own bridged resource id.
                    final ResultGroup results  = profile.child("Bridge Data Request").subgroup(
                        new LinkedHashMap<String,String>() {{
                            put("Template Id", template.getInstanceId());
                            put("Bridged Resource Id", pageEvent.getBridgedResourceId());
                        }}
                    );
                    if (results.getCount() > 0) {
                        ajaxEventsData.add(new LinkedHashMap<String,Comparable>() {{
                            put("eventName", pageEvent.getName());
                            put("elementName", pageElement.getName());
                            put("eventType", pageEvent.getAction());
                            put("type", "Bridge Request");
                            put("average", results.getAverageTime());
                            put("count", results.getCount());
                        }});
                    }
                }
            } else {
                // An event that makes no bridge request is matched under "Simple Data Request" by
                // its simple data request id.
                final ResultGroup results  = profile.child("Simple Data Request").subgroup(
                    new LinkedHashMap<String,String>() {{
                        put("Template Id", template.getInstanceId());
                        put("Id", pageEvent.getSimpleDataRequestId());
                    }}
                );
                if (results.getCount() > 0) {
                    ajaxEventsData.add(new LinkedHashMap<String,Comparable>() {{
                        put("eventName", pageEvent.getName());
                        put("elementName", pageElement.getName());
                        put("eventType", pageEvent.getAction());
                        put("type", "Simple Data Request");
                        put("average", results.getAverageTime());
                        put("count", results.getCount());
                    }});
                }
            }
        }

        // prepare Submission Section
        ArrayList<LinkedHashMap<String,Object>> submitData = new ArrayList<LinkedHashMap<String,Object>>();
        // A list keeps the pages in PageCache order. Within a page, the Previous row, added only
        // when the page enables it, comes before the Submit row.
        for (final Page page : pages) {
            if (page.isPreviousPageEnabled()) {
                final ResultGroup results = profile.child("Previous Page").subgroup(new LinkedHashMap<String,String>() {{
                    put("Template Id", template.getInstanceId());
                    put("Page Id", page.getInstanceId());
                }});

                if (results.getCount() > 0) {
                    submitData.add(new LinkedHashMap<String,Object>() {{
                        put("pageName", page.getName());
                        put("action", "Previous");
                        put("average", results.getAverageTime());
                        put("count", results.getCount());
                    }});
                }
            }

            final ResultGroup results = profile.child("Submit Page").subgroup(new LinkedHashMap<String,String>() {{
                put("Template Id", template.getInstanceId());
                put("Page Id", page.getInstanceId());
            }});

            if (results.getCount() > 0) {
                submitData.add(new LinkedHashMap<String,Object>() {{
                    put("pageName", page.getName());
                    put("action", "Submit");
                    put("average", results.getAverageTime());
                    put("count", results.getCount());
                }});
            }
        }

        result.put("recording", recording);
        result.put("template", template);
        
        // The sorted sets are copied into lists in their sorted order for the JSP.
        result.put("displayData", new ArrayList<LinkedHashMap<String, Comparable>>(
            displayData
        ));
        result.put("ajaxEventsData", new ArrayList<LinkedHashMap<String, Comparable>>(
            ajaxEventsData
        ));
        
        result.put("submitData", submitData);

        return result;
    }
    
    /**
     * Ends whatever recording is active, then starts a new one named after the user in the
     * "UserContext" session attribute. The new id is stored in the session so that later requests
     * from this session can be tied to it.
     */
    public void startRecording(ActionRequest actionRequest) {
        HttpSession session = actionRequest.getSession();
        UserContext userContext = (UserContext) actionRequest.getSessionAttribute("UserContext");
        
        // End the previous recording if there is one
        if (Profiler.getActiveRecording() != null) {
            Profiler.getActiveRecording().end();
        }
        
        // Start a new recording
        Recording recording = Profiler.startRecording(userContext.getUserName());
        
        // Register the recording id with the session
        if (recording != null) {
            // The session key is set only when a recording was returned; otherwise any earlier
            // value stays.
            session.setAttribute("com.kd.ksr.profiling.RecordingId", recording.getId());
        }
    }
    
    /**
     * Ends the recording if it exists and does nothing for an unknown id. The session key is
     * cleared only when it holds this recording's id, so stopping some other recording leaves this
     * session's id in place.
     */
    public void stopRecording(ActionRequest actionRequest, String recordingId) {
        HttpSession session = actionRequest.getSession();
        
        Recording recording = Profiler.getRecording(recordingId);
        
        if (recording != null) {
            recording.end();
            
            // A missing session attribute makes the equals false, so nothing is removed.
            if (recording.getId().equals(
                session.getAttribute("com.kd.ksr.profiling.RecordingId")
            )) {
                session.removeAttribute("com.kd.ksr.profiling.RecordingId");
            }
        }
    }

    /**
     * Holds the profile subgroup attributes that identify one dynamic default query, along with
     * the names of every question that shares that query. A LinkedHashMap keeps the attributes in
     * insertion order.
     */
    private static class QuestionDefaultQuery {
        private final ArrayList<String> questionNames = new ArrayList<String>();
        private final LinkedHashMap<String,String> subgroupAttributes = new LinkedHashMap<String,String>();

        private QuestionDefaultQuery(BridgeQueryKey queryKey) {
            subgroupAttributes.put("Type", "Bridge");
            subgroupAttributes.put("Model", queryKey.getModelName());
            subgroupAttributes.put("Qualification", queryKey.getQualificationName());
            // The parameters are turned into a JSON string so that they can be matched as a single
            // attribute value.
            subgroupAttributes.put("Parameters", JsonUtils.toJsonString(queryKey.getParameterValues()));
        }

        private QuestionDefaultQuery(LocalQueryKey queryKey) {
            subgroupAttributes.put("Type", "Local");
            subgroupAttributes.put("Schema", queryKey.getSchemaName());
            subgroupAttributes.put("Qualification", queryKey.getQualification());
        }

        private void addQuestionName(String name) {
            questionNames.add(name);
        }

        public ArrayList<String> getQuestionNames() {
            return questionNames;
        }

        public Map<String,String> getSubgroupAttributes() {
            return subgroupAttributes;
        }
    }

    /**
     * Works in two passes. The first sorts the questions into bridge and local defaults. The
     * second groups each kind by its query key. The result maps only the first question id of each
     * group to the shared query, and later questions just add their names. For example, Q1 and Q2
     * with equal keys give {Q1: names [Q1 name, Q2 name]}.
     */
    private Map<String,QuestionDefaultQuery> buildDynamicDefaultsMap(
        Adapter adapter,
        SimpleEntry[] entries
    ) throws AdapterException {
        Map<String,QuestionDefaultQuery> results = new LinkedHashMap<String,QuestionDefaultQuery>();

        // Construct a list of the questions that need dynamic defaults
        ArrayList<BridgeDefaultedQuestion> bridgeDefaultedQuestions = new ArrayList<BridgeDefaultedQuestion>();
        ArrayList<LocalDefaultedQuestion> localDefaultedQuestions = new ArrayList<LocalDefaultedQuestion>();
        for (SimpleEntry entry : entries) {
            Question question = new Question(entry);
            // The data source test comes first, so a question for which both tests are true is
            // treated as a bridge default.
            if (question.hasDynamicDefault() && question.useDataSourceDefault()) {
                BridgedResource bridgedResource = adapter.getBridgedResourceBySource(question.getTemplateId(), "Dynamic Default", question.getId());
                // A question with no bridged resource for its dynamic default is skipped and gets
                // no row.
                if (bridgedResource != null) {
                    Map<String,String> parameters = new LinkedHashMap<String,String>();
                    // Parameters keep the bridged resource's order, and a repeated parameter name
                    // keeps its last value.
                    for (BridgedResourceParameter bridgedResourceParameter : bridgedResource.getParameters()) {
                        parameters.put(
                            bridgedResourceParameter.getParameterName(),
                            bridgedResourceParameter.getParameterValue()
                        );
                    }
                    bridgeDefaultedQuestions.add(
                        new BridgeDefaultedQuestion(question.getEntry(), bridgedResource, parameters)
                    );
                }
            } else if (question.hasDynamicDefault() && question.useLocalDefault()) {
                localDefaultedQuestions.add(new LocalDefaultedQuestion(question.getEntry()));
            }
        }

        // Group the bridge defaulted questions by query
        Map<BridgeQueryKey,QuestionDefaultQuery> bridgeQueryMap =  new LinkedHashMap<BridgeQueryKey,QuestionDefaultQuery>();
        for (BridgeDefaultedQuestion question : bridgeDefaultedQuestions) {
            BridgeQueryKey queryKey = new BridgeQueryKey(
                question.getDefaultModelName(),
                question.getDefaultQualificationName(),
                question.getDefaultQualificationParameters()
            );

            // Questions whose keys are equal share one QuestionDefaultQuery.
            QuestionDefaultQuery questionDefaultQuery = bridgeQueryMap.get(queryKey);
            if (questionDefaultQuery == null) {
                questionDefaultQuery = new QuestionDefaultQuery(queryKey);
                questionDefaultQuery.addQuestionName(question.getName());
                results.put(question.getId(), questionDefaultQuery);
                bridgeQueryMap.put(queryKey, questionDefaultQuery);
            } else {
                questionDefaultQuery.addQuestionName(question.getName());
            }
        }

        // Group the local defaulted questions by query
        Map<LocalQueryKey,QuestionDefaultQuery> localQueryMap = new LinkedHashMap<LocalQueryKey,QuestionDefaultQuery>();
        for (LocalDefaultedQuestion question : localDefaultedQuestions) {
            LocalQueryKey queryKey = new LocalQueryKey(
                question.getFormName(),
                RemedyDynamicQualificationHelper.prepare(question.getQualification())
            );

            QuestionDefaultQuery questionDefaultQuery = localQueryMap.get(queryKey);
            if (questionDefaultQuery == null) {
                questionDefaultQuery = new QuestionDefaultQuery(queryKey);
                questionDefaultQuery.addQuestionName(question.getName());
                results.put(question.getId(), questionDefaultQuery);
                localQueryMap.put(queryKey, questionDefaultQuery);
            } else {
                questionDefaultQuery.addQuestionName(question.getName());
            }
        }

        return results;
    }

    /**
     * Measures wall-clock milliseconds around one list query on the User form. Zero for both
     * numeric arguments is passed as given.
     */
    public static Long getLatencyToDatabase(ARServerUser user) throws ARException {
        // The qualification matches no records, so only the query itself is timed
        QualifierInfo qualification = user.parseQualification("User", "'1'<0");
        long start = System.currentTimeMillis();
        user.getListEntry("User", qualification, 0, 0, null, null, false, null);
        return System.currentTimeMillis() - start;
    }

    /**
     * Takes count database samples and reports Average, Min, Max and the comma-joined durations.
     * Integer division truncates the average: 3, 4 and 6 ms total 13, and 13 / 3 gives "4ms". The
     * count must be at least 1, since the average divides by it.
     */
    public static LinkedHashMap<String,String> getLatencyToDatabaseInformation(
        ARServerUser user,
        int count
    ) throws ARException {
        LinkedHashMap<String, String> results = new LinkedHashMap<String,String>();
        ArrayList<Long> durations = new ArrayList<Long>();
        long total = 0;
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            long duration = getLatencyToDatabase(user);
            durations.add(duration);
            total += duration;
            if (duration < min) { min = duration; }
            if (duration > max) { max = duration; }
        }
        results.put("Average", String.valueOf(total / count) + "ms");
        results.put("Min", String.valueOf(min) + "ms");
        results.put("Max", String.valueOf(max) + "ms");
        results.put("Durations", StringUtils.join(durations, ", "));

        return results;
    }
    
    /**
     * Measures wall-clock milliseconds around one getServerInfo call for a fixed id.
     */
    public static Long getLatency(ARServerUser user) throws ARException {
        // Times a round trip for a single server info value
        long start = System.currentTimeMillis();
        user.getServerInfo(new int[]{116});
        return System.currentTimeMillis() - start;
    }

    /**
     * Uses the same statistics as getLatencyToDatabaseInformation, applied to getLatency samples,
     * with the same need for a count of at least 1.
     */
    public static LinkedHashMap<String,String> getLatencyInformation(
        ARServerUser user,
        int count
    ) throws ARException {
        LinkedHashMap<String, String> results = new LinkedHashMap<String,String>();
        ArrayList<Long> durations = new ArrayList<Long>();
        long total = 0;
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            long duration = getLatency(user);
            durations.add(duration);
            total += duration;
            if (duration < min) { min = duration; }
            if (duration > max) { max = duration; }
        }
        results.put("Average", String.valueOf(total / count) + "ms");
        results.put("Min", String.valueOf(min) + "ms");
        results.put("Max", String.valueOf(max) + "ms");
        results.put("Durations", StringUtils.join(durations, ", "));

        return results;
    }

    /**
     * Reads a dynamic text element's values from its SimpleEntry by fixed field id strings. The
     * sort order stays a String, and the caller parses it with Double.valueOf, so a value that is
     * not numeric throws NumberFormatException there.
     */
    private static class DynamicText {
        private SimpleEntry entry;
        public DynamicText(SimpleEntry entry) {
            this.entry = entry;
        }

        private String getInstanceId() {
            return entry.getEntryFieldValue("179");
        }

        private String getName() {
            return entry.getEntryFieldValue("1002");
        }
        
        private String getSortOrder() {
            return entry.getEntryFieldValue("700001211");
        }
    }

    /**
     * Reads a question's values from its SimpleEntry by fixed field id strings. getId reads the
     * same field id as DynamicText.getInstanceId.
     */
    private static class QuestionElement {
        private static class Type {
            /**
             * This is the type value compared against getType, and it is also used as the row type
             * for dynamic lists.
             */
            private static String DYNAMIC_LIST = "Dynamic List";
        }
        private SimpleEntry entry;
        public QuestionElement(SimpleEntry entry) {
            this.entry = entry;
        }

        private String getId() {
            return entry.getEntryFieldValue("179");
        }

        private String getName() {
            return entry.getEntryFieldValue("700001833");
        }

        private String getType() {
            return entry.getEntryFieldValue("700000002");
        }
        
        private String getSortOrder() {
            return entry.getEntryFieldValue("700001211");
        }
    }

    /**
     * Compares maps key by key in the order the keys were first registered, and the first nonzero
     * result decides. Registering a key again changes its direction but keeps its original
     * position.
     */
    private static class MapComparator implements Comparator<Map<String,Comparable>> {
        private static final String ASCENDING = "ascending";
        private static final String DESCENDING = "descending";
        
        private LinkedHashMap<String, String> order = new LinkedHashMap<String, String>();
        
        public MapComparator ascending(String key) {
            order.put(key, ASCENDING);
            return this;
        }
        
        /**
         * A descending key is compared with the arguments swapped.
         */
        public MapComparator desending(String key) {
            order.put(key, DESCENDING);
            return this;
        }

        @Override
        public int compare(Map<String, Comparable> item1, Map<String, Comparable> item2) {
            int result = 0;
            // For example, with sortOrder ascending then type descending, two rows at 2.0 typed
            // Page and Dynamic Text tie on the first key, and the swapped comparison of type puts
            // Page first.
            for (Map.Entry<String,String> entry : order.entrySet()) {
                if (ASCENDING.equals(entry.getValue())) {
                    result = ObjectUtils.compare(
                        item1.get(entry.getKey()),
                        item2.get(entry.getKey())
                    );
                } else {
                    result = ObjectUtils.compare(
                        item2.get(entry.getKey()),
                        item1.get(entry.getKey())
                    );
                }
                if (result != 0) {
                    break;
                }
            }
            return result;
        }
    }
}
