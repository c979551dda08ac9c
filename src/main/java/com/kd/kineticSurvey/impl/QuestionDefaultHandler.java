/*
 * Fills the form fields in one survey page's HTML with values, either the answers already saved
 * for a submission or defaults computed for the page's questions. The private constructor picks a
 * base entry (a saved survey result, or the survey template), builds a Submission from it, and
 * indexes the page's questions into three maps. The static entry points then set the page HTML,
 * run one injection pass and return the edited HTML. Defaults come from static <FLD> tags, from
 * bridge queries and from local form queries. Values are placed by searching the HTML for
 * "SRVQSTN_" plus the question id, and dynamic list options are then built into each matching
 * <select>.
 */
package com.kd.kineticSurvey.impl;

import com.kd.arsHelpers.ArsPrecisionHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.kineticSurvey.beans.CustomerSurvey;
import com.kd.ksr.beans.Answer;
import com.kd.ksr.beans.Question;
import com.kd.ksr.beans.Submission;
import com.kd.ksr.beans.questions.BridgeDefaultedQuestion;
import com.kd.ksr.beans.questions.DynamicListQuestion;
import com.kd.ksr.beans.questions.ListQuestion;
import com.kd.ksr.beans.questions.LocalDefaultedQuestion;
import com.kd.ksr.beans.questions.LocalDynamicListQuestion;
import com.kd.ksr.bridges.KsrBridgeConnector;
import com.kd.ksr.cache.AnswerCache;
import com.kd.ksr.cache.beans.SubmissionAnswers;
import com.kd.ksr.cache.beans.SubmissionPageAnswers;
import com.kd.ksr.datasources.BridgeQueryKey;
import com.kd.ksr.datasources.BridgedDataSource;
import com.kd.ksr.datasources.LocalQueryKey;
import com.kd.ksr.profiling.Call;
import com.kd.ksr.profiling.Profiler;
import com.kd.ksr.rendering.ContentRenderer;
import com.norlelio.bridges.BridgeConnector;
import com.norlelio.bridges.Record;
import com.norlelio.core.v1.utils.JsonUtils;
import com.norlelio.kql.modeling.Field;
import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.adapter.AdapterFactory;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.models.BridgedResource;
import com.norlelio.ksr.models.BridgedResourceParameter;
import com.norlelio.ksr.models.Template;
import com.norlelio.ksr.web.ServletHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Each instance handles one page: it is built, given content, run through one inject method, and
 * then read back with getContent.
 */
public class QuestionDefaultHandler {
    private final static Logger logger = Logger.getLogger(QuestionDefaultHandler.class);

    private final CustomerSurvey customerSurvey;
    private final Adapter systemAdapter;
    /**
     * Remedy helper context; the bridge connector, the precision helper and the bridged data
     * source lookups all use it.
     */
    private final HelperContext context;
    /**
     * Supplies the template id for resource lookups and is the source for tag replacement in
     * bridge parameters.
     */
    private final Submission submission;
    private String content;
    
    /**
     * True only when the base entry was built from the in-memory template object. The first time a
     * needed base field is blank, or a local list lookup needs the entry, the template is
     * re-queried, baseFormEntry is replaced and this flag is cleared, so the reload happens at
     * most once per instance.
     */
    private boolean baseFormEntryLoadedFromCachedTemplate = false;
    /**
     * Not final because the lazy reload in readStaticDefaults, loadLocalDynamicDefaults or
     * insertDynamicListQuestions can replace it.
     */
    private SimpleEntry baseFormEntry;

    /**
     * Every question on the page, of any type, keyed by question id in the order the page question
     * entries are returned.
     */
    private final Map<String,Question> pageQuestionMap = new LinkedHashMap<String,Question>();
    /**
     * Only list questions that are checkbox choices, keyed by parent id, "*--*" and choice text;
     * for example parent "Q1" with choice "Red" gives "Q1*--*Red". setQuestionValue uses this key
     * to map a parent's comma separated default onto its choice questions.
     */
    private final Map<String,ListQuestion> checkboxChoiceQuestionMap = new LinkedHashMap<String,ListQuestion>();
    /**
     * Only questions whose type is "Dynamic List"; insertDynamicListQuestions builds the options
     * for each of these.
     */
    private final Map<String,DynamicListQuestion> dynamicListQuestionMap = new LinkedHashMap<String,DynamicListQuestion>();

    /**
     * Picks the base entry when none is given: the saved survey result when the customer survey
     * has an instance id, otherwise the cached template converted by toSimpleEntry, which also
     * sets the reload flag. Any failure from the remedy handler lookups propagates as an
     * exception.
     */
    private QuestionDefaultHandler(CustomerSurvey customerSurvey, SimpleEntry baseFormEntry) throws Exception {
        this.customerSurvey = customerSurvey;

        context = customerSurvey.getRemedyHandler().getHelperContext();
        
        AdapterFactory adapterFactory = AdapterFactoryManager.getAdapterFactory();
        this.systemAdapter = adapterFactory.getSystemAdapter();
        
        // Set the base entry, if the passed in value is null use a cached template
        if (baseFormEntry == null) {
            String custSrvId = customerSurvey.getCustomerSurveyInstanceID();
            if (custSrvId != null && custSrvId.length() > 0) {
                baseFormEntry = customerSurvey.getRemedyHandler().getSurveyResultEntry(custSrvId);
            } else {
                baseFormEntryLoadedFromCachedTemplate = true;
                baseFormEntry = toSimpleEntry(customerSurvey.getTemplate());
            }
        }
        this.baseFormEntry = baseFormEntry;
        
        // Create the submission object
        if ("KS_SRV_SurveyTemplate".equals(baseFormEntry.getFormName())) {
            SimpleEntry submissionEntry = new SimpleEntry();
            submissionEntry.setFormName("KS_SRV_CustomerSurvey_base");
            submissionEntry.setEntryItems(new Hashtable<String, String>());
            submissionEntry.setEntryFieldValue("700000800",baseFormEntry.getEntryFieldValue(Template.INSTANCE_ID.getPropertyPath()));
            submissionEntry.setEntryFieldValue("700001000",baseFormEntry.getEntryFieldValue(Template.NAME.getPropertyPath()));
            this.submission = new Submission(submissionEntry);
        } else {
            this.submission = new Submission(baseFormEntry);
        }
        
        // Load all of the questions for this page into a hash map
        List<SimpleEntry> questionEntries = customerSurvey.getRemedyHandler().getPageQuestionEntries(
            customerSurvey.getSurveyTemplateInstanceID(),
            customerSurvey.getPageInstanceID());
        // Each entry is parsed once as a generic Question and, by type, again as a
        // DynamicListQuestion or ListQuestion. A later entry with the same id overwrites the
        // earlier one in every map.
        for (SimpleEntry entry : questionEntries) {
            Question question = new Question(entry);
            pageQuestionMap.put(question.getId(), question);
            if ("Dynamic List".equals(question.getType())) {
                DynamicListQuestion dynamicListQuestion = new DynamicListQuestion(entry);
                dynamicListQuestionMap.put(dynamicListQuestion.getId(), dynamicListQuestion);
            } else if ("List".equals(question.getType())) {
                ListQuestion listQuestion = new ListQuestion(entry);
                // Only checkbox choice list questions are indexed; other list questions are
                // reachable through pageQuestionMap alone.
                if (listQuestion.isCheckboxChoice()) {
                    checkboxChoiceQuestionMap.put(listQuestion.getParentId()+"*--*"+listQuestion.getChoice(), listQuestion);
                }
            }
        }
    }
    
    /**
     * Shorthand that passes a null base entry, so the constructor chooses the saved result or the
     * template.
     */
    public static String insertQuestionAnswerValues(CustomerSurvey customerSurvey, String pageHtml, boolean onlyLoadDynamicListSelectedValue) throws Exception {
        return insertQuestionAnswerValues(customerSurvey, pageHtml, onlyLoadDynamicListSelectedValue, null);
    }

    /**
     * Answer path: the constructor indexes the page, then saved answers are written into the HTML.
     * The flag is passed on to insertDynamicListQuestions, where true renders only the previously
     * answered option for local dynamic lists instead of querying the full list.
     */
    public static String insertQuestionAnswerValues(CustomerSurvey customerSurvey, String pageHtml,
            boolean onlyLoadDynamicListSelectedValue, SimpleEntry baseEntry) throws Exception {
        QuestionDefaultHandler pageContent = new QuestionDefaultHandler(customerSurvey, baseEntry);
        pageContent.setContent(pageHtml);
        pageContent.injectQuestionAnswerValues(customerSurvey.getSurveyTemplateInstanceID(),
            customerSurvey.getPageInstanceID(),
            customerSurvey.getCustomerSurveyInstanceID(),
            onlyLoadDynamicListSelectedValue);
        return pageContent.getContent();
    }
    
    /**
     * Shorthand that passes a null base entry, so the constructor chooses the saved result or the
     * template.
     */
    public static String insertQuestionDefaultValues(CustomerSurvey customerSurvey, String pageHtml) throws Exception {
        return insertQuestionDefaultValues(customerSurvey, pageHtml, null);
    }
      
    /**
     * Default path: same construction as the answer path, but values come from static and dynamic
     * defaults instead of saved answers.
     */
    public static String insertQuestionDefaultValues(CustomerSurvey customerSurvey, String pageHtml,
            SimpleEntry baseEntry) throws Exception {
        QuestionDefaultHandler pageContent = new QuestionDefaultHandler(customerSurvey, baseEntry);
        pageContent.setContent(pageHtml);
        pageContent.injectQuestionDefaultValues();
        return pageContent.getContent();
    }

    public RemedyHandler getRemedyHandler() {
        return customerSurvey.getRemedyHandler();
    }

    public CustomerSurvey getCustomerSurvey() {
        return customerSurvey;
    }

    public String getContent() {
        return content;
    }

    /**
     * Content must be set before an inject method runs, because both wrap it in a StringBuffer.
     */
    public void setContent(String questionText) {
        this.content = questionText;
    }

    /**
     * Leaves the content unchanged when the page has no questions. Answers whose full text is
     * empty are skipped, so those fields keep their rendered markup. Text values are written
     * first, then dynamic lists use the same map to mark their selected option.
     */
    private void injectQuestionAnswerValues(String templateId, String pageId, String submissionId, boolean onlyLoadOriginal) throws Exception {
        Call call = Profiler.start("Populate Answer Values");
        if (!pageQuestionMap.isEmpty()) {
            Map<String, String> questionAnswers = new LinkedHashMap<String,String>();
            // Iterate through the page answers, ignoring those without values
            SubmissionPageAnswers answers = AnswerCache.getSubmissionPageAnswers(templateId, submissionId, pageId);
            for (Answer answer : answers.getAnswers()) {
                String questionId = answer.getQuestionInstanceId();
                String answerValue = answer.getFullAnswer();
                if (StringUtils.isNotEmpty(answerValue)) {
                    questionAnswers.put(questionId, answerValue);
                    // Attachments are downloaded only when the given submission id differs from
                    // the customer survey's instance id.
                    if (!submissionId.equals(customerSurvey.getInstanceID())) {
                        Question question = pageQuestionMap.get(questionId);
                        if (question != null && "Attachment".equalsIgnoreCase(question.getType())) {
                            downloadAttachment(question, answer.getInstanceId());
                        }
                    }
                }
            }
            insertQuestionValues(questionAnswers);
            insertDynamicListQuestions(questionAnswers, onlyLoadOriginal);
        }
        call.stop();
    }
    
    /**
     * Static defaults are read before dynamic ones into the same map, so when a question has both,
     * the dynamic value replaces the static one. An empty page leaves the content unchanged.
     */
    private void injectQuestionDefaultValues() throws Exception {
        Call call = Profiler.start("Populate Default Values");
        Map<String,String> questionDefaults = new HashMap<String,String>();
        if (!pageQuestionMap.isEmpty()) {
            readStaticDefaults(questionDefaults);
            readDynamicDefaults(questionDefaults);
            insertQuestionValues(questionDefaults);
            insertDynamicListQuestions(questionDefaults,false);
        }
        call.stop();
    }
    
    /**
     * Splits dynamically defaulted questions into bridge-backed and local-form-backed lists, then
     * resolves each list in a batch. A data source question with no bridged resource for this
     * template gets no dynamic default at all.
     */
    private void readDynamicDefaults(Map<String,String> questionDefaults) throws Exception {
        Call call = Profiler.start("Populate Dynamic Defaults");
        List<BridgeDefaultedQuestion> dataSourceDefaultedQuestions = new ArrayList<BridgeDefaultedQuestion>();
        List<LocalDefaultedQuestion> localDefaultedQuestions = new ArrayList<LocalDefaultedQuestion>();
        for (Question question : pageQuestionMap.values()) {
            if (question.hasDynamicDefault() && question.useDataSourceDefault()) {
                BridgedResource bridgedResource = systemAdapter.getBridgedResourceBySource(
                    submission.getTemplateId(),
                    "Dynamic Default",
                    question.getId());
                if (bridgedResource != null) {
                    // Compose the qualification parameters
                    Map<String,String> parameters = new LinkedHashMap<String,String>();
                    for (BridgedResourceParameter bridgedResourceParameter : bridgedResource.getParameters()) {
                        // Parameter values may contain submission tags; they are resolved against
                        // the current submission before the query key is built, so identical
                        // resolved values let questions share one query.
                        String value = Submission.replaceTags(bridgedResourceParameter.getParameterValue(), submission);
                        parameters.put(bridgedResourceParameter.getParameterName(), value);
                    }
                    // Add the question for later retrieval
                    dataSourceDefaultedQuestions.add(new BridgeDefaultedQuestion(question.getEntry(),
                            bridgedResource,
                            parameters));
                }
            } else if (question.hasDynamicDefault() && question.useLocalDefault()) {
                localDefaultedQuestions.add(new LocalDefaultedQuestion(question.getEntry()));
            }
        }
        loadDataSourceDynamicDefaults(dataSourceDefaultedQuestions, questionDefaults);
        loadLocalDynamicDefaults(localDefaultedQuestions, questionDefaults);
        call.stop();
    }
    
    /**
     * Each default string has its <FLD>name;identifier;type</FLD> tags replaced. ANSWER takes the
     * full answer with that identifier from all of the submission's answers, and BASE takes that
     * field from the base entry; a missing answer or field yields an empty string. For example,
     * "Hi <FLD>n;F1;BASE</FLD>!" with base field F1 holding "Ann" becomes "Hi Ann!". Any other
     * type throws a RuntimeException and stops the whole page.
     */
    private void readStaticDefaults(Map<String,String> questionDefaults) throws Exception {
        Call call = Profiler.start("Populate Static Defaults");
        SubmissionAnswers submissionAnswers = null;
        Pattern pattern = Pattern.compile("<FLD>(.+?);([^;]+?);([^;]+?)</FLD>");
        for (Question question : pageQuestionMap.values()) {
            if (question.hasDefault()) {
                // Perform lazy loading of answers
                if (question.getDefault().contains("ANSWER</FLD>") && submissionAnswers == null) {
                    submissionAnswers = AnswerCache.getSubmissionAnswers(
                            customerSurvey.getSurveyTemplateInstanceID(),
                            customerSurvey.getCustomerSurveyInstanceID());
                }
                StringBuffer buffer = new StringBuffer();
                Matcher matcher = pattern.matcher(question.getDefault());
                while (matcher.find()) {
                    matcher.group(1);
                    String fldIdentifier = matcher.group(2);
                    String fldType = matcher.group(3);
                    String value = "";
                    if ("ANSWER".equals(fldType)) {
                        Answer answer = submissionAnswers.getAnswer(fldIdentifier);
                        if (answer != null) {
                            value = answer.getFullAnswer();
                        }
                    } else if ("BASE".equals(fldType)) {
                        // Refreshes the cached entry if the value is not present
                        if (this.baseFormEntryLoadedFromCachedTemplate && 
                                StringUtils.isBlank(baseFormEntry.getEntryFieldValue(fldIdentifier))) { 
                            // Reload the survey template.
                            this.baseFormEntry = customerSurvey.getRemedyHandler().getSurveyTemplate(
                                    "'179'=\""+this.baseFormEntry.getEntryFieldValue("179")+"\"");
                            this.baseFormEntryLoadedFromCachedTemplate = false;
                        }
                        value = StringUtils.defaultString(baseFormEntry.getEntryFieldValue(fldIdentifier));
                    } else {
                        throw new RuntimeException("The FLD type '"+fldType+"' was not recognized.  Please use 'BASE' or 'ANSWER'.");
                    }
                    // quoteReplacement keeps any $ or backslash in the value literal instead of
                    // letting appendReplacement read it as a group reference.
                    matcher.appendReplacement(buffer,Matcher.quoteReplacement(value));
                }
                // appendTail copies the text after the last tag; a default with no tags passes
                // through unchanged.
                matcher.appendTail(buffer);
                setQuestionValue(question, buffer.toString(), questionDefaults);
            }
        }
        call.stop();
    }
    
    /**
     * Groups bridge defaults so questions with the same model, qualification and parameters share
     * one retrieve call, grouped by BridgeQueryKey as a HashMap key. Each group requests the union
     * of its questions' attributes; for example, two questions on the same query asking for
     * "First" and "Last" make one call that requests both. Questions are then mapped back to their
     * query's record.
     */
    private void loadDataSourceDynamicDefaults(List<BridgeDefaultedQuestion> questions, Map<String,String> questionDefaults) throws Exception {
        Map<BridgeQueryKey,Set<String>> uniqueQueries = new HashMap<BridgeQueryKey,Set<String>>();
        Map<String,BridgeQueryKey> questionQueries = new HashMap<String,BridgeQueryKey>();
        Map<BridgeQueryKey,Record> queryResults = new LinkedHashMap<BridgeQueryKey,Record>();
        
        // Gather the unique queries to make
        for (BridgeDefaultedQuestion question : questions) {
            BridgeQueryKey queryKey = new BridgeQueryKey(
                question.getDefaultModelName(),
                question.getDefaultQualificationName(),
                question.getDefaultQualificationParameters());
            
            Set<String> attributes = uniqueQueries.get(queryKey);
            if (attributes == null) {
                attributes = new HashSet<String>();
                uniqueQueries.put(queryKey,attributes);
            }
            attributes.add(question.getDefaultValueAttribute());
            questionQueries.put(question.getId(), queryKey);
        }
        
        // Perform the unique queries and store the results
        BridgeConnector connector = new KsrBridgeConnector(context, submission.getTemplateId());
        // Each unique query gets its own profiler call tagged with the model, the qualification
        // and the parameters as JSON.
        for (BridgeQueryKey queryKey : uniqueQueries.keySet()) {
            Call dymamicDefaultCall = Profiler.start("Dynamic Default");
            dymamicDefaultCall.setAttribute("Type", "Bridge");
            dymamicDefaultCall.setAttribute("Model", queryKey.getModelName());
            dymamicDefaultCall.setAttribute("Qualification", queryKey.getQualificationName());
            dymamicDefaultCall.setAttribute("Parameters", JsonUtils.toJsonString(queryKey.getParameterValues()));
            
            Set<String> attributes = uniqueQueries.get(queryKey);
            Record record = connector.retrieve(
                queryKey.getModelName(),
                queryKey.getQualificationName(),
                queryKey.getParameterValues(),
                attributes.toArray(new String[attributes.size()]));
            queryResults.put(queryKey,record);
            
            dymamicDefaultCall.stop();
        }
        
        // Set the question values
        for (BridgeDefaultedQuestion question : questions) {
            BridgeQueryKey queryKey = questionQueries.get(question.getId());
            Record record = queryResults.get(queryKey);
            // A record that does not exist leaves the question without a dynamic default, so any
            // static default set earlier stays.
            if (record.exists()) {
                String value = record.get(question.getDefaultValueAttribute());
                setQuestionValue(question, value, questionDefaults);
            }
        }
    }

    /**
     * Same batching as the bridge version but against local forms: questions whose prepared
     * qualification and form name match share one query, and the field ids they need are unioned.
     * The first matching entry is then converted per question by translateLocalDefaultValue.
     */
    private void loadLocalDynamicDefaults(List<LocalDefaultedQuestion> questions, Map<String,String> questionDefaults) throws Exception {
        Map<LocalQueryKey,Set<String>> uniqueQueries = new HashMap<LocalQueryKey,Set<String>>();
        Map<String,LocalQueryKey> questionQueries = new HashMap<String,LocalQueryKey>();
        Map<LocalQueryKey,SimpleEntry> queryResults = new LinkedHashMap<LocalQueryKey,SimpleEntry>();
        
        // Gather the unique queries to make
        for (LocalDefaultedQuestion question : questions) {
            // Because we translate the entry properties vs. showing the form id values in the defaults
            // let's translate the old field numbers if necessary
            String qualification = RemedyDynamicQualificationHelper.prepare(question.getQualification());
            LocalQueryKey localQueryKey = new LocalQueryKey(question.getFormName(), qualification);

            Set<String> fields = uniqueQueries.get(localQueryKey);
            if (fields == null) {
                fields = new HashSet<String>();
                uniqueQueries.put(localQueryKey,fields);
            }
            fields.add(question.getFieldId());
            questionQueries.put(question.getId(), localQueryKey);
        }
        
        // Perform the unique queries and store the results
        ArsPrecisionHelper helper = new ArsPrecisionHelper(context);
        for (LocalQueryKey queryKey : uniqueQueries.keySet()) {
            Call dymamicDefaultCall = Profiler.start("Dynamic Default");
            dymamicDefaultCall.setAttribute("Type", "Local");
            dymamicDefaultCall.setAttribute("Schema", queryKey.getSchemaName());
            dymamicDefaultCall.setAttribute("Qualification", queryKey.getQualification());
            
            // Tokens of the form $digits$ are replaced with the base entry field of that number;
            // for example "$12$" with base field 12 holding "Open" becomes "Open", and a blank
            // field becomes an empty string. This runs per unique query, so it may trigger the
            // one-time template reload.
            Pattern pattern = Pattern.compile("\\$(\\d+)\\$");
            Matcher matcher = pattern.matcher(queryKey.getQualification());
            StringBuffer qualification = new StringBuffer();
            while (matcher.find()) {
                // Refreshes the cached entry if the value is not present
                if (this.baseFormEntryLoadedFromCachedTemplate && 
                        StringUtils.isBlank(baseFormEntry.getEntryFieldValue(matcher.group(1)))) { 
                    // Reload the survey template.
                    this.baseFormEntry = customerSurvey.getRemedyHandler().getSurveyTemplate(
                            "'179'=\""+this.baseFormEntry.getEntryFieldValue("179")+"\"");
                    this.baseFormEntryLoadedFromCachedTemplate = false;
                }
                String value = StringUtils.defaultString(baseFormEntry.getEntryFieldValue(matcher.group(1)));
                matcher.appendReplacement(qualification,Matcher.quoteReplacement(value));
            }
            matcher.appendTail(qualification);
            
            // Execute the query
            Set<String> fields = uniqueQueries.get(queryKey);
            // Field "1" is added to the set stored for this key, so it is requested on every local
            // default query together with the questions' fields.
            fields.add("1");
            // Only the first matching entry is used; a null result leaves every question on this
            // key without a dynamic default.
            SimpleEntry entry = helper.getFirstSimpleEntry(
                queryKey.getSchemaName(), qualification.toString(),
                fields.toArray(new String[fields.size()]));
            queryResults.put(queryKey,entry);
            
            dymamicDefaultCall.stop();
        }
        
        // Set the question values
        for (LocalDefaultedQuestion question : questions) {
            LocalQueryKey queryKey = questionQueries.get(question.getId());
            SimpleEntry entry = queryResults.get(queryKey);
            if (entry != null) {
                String value = translateLocalDefaultValue(question, entry);
                setQuestionValue(question, value, questionDefaults); 
            }
        }
    }

    /**
     * A null or empty map leaves the content unchanged. Each question's value is placed by a fresh
     * search from the start of the buffer for its "SRVQSTN_" prefixed id.
     */
    private void insertQuestionValues(Map<String, String> questionValues) throws Exception {
        if ((questionValues != null) && (questionValues.size() > 0)) {
            StringBuffer contentBuffer = new StringBuffer(getContent());
            for (String questionId : questionValues.keySet()) {
                substituteDefaultValue(contentBuffer, 0, "SRVQSTN_" + questionId, questionValues.get(questionId));
            }
            setContent(contentBuffer.toString());
        }
    }

    /**
     * Does nothing when the page has no dynamic lists. For each list it records the original
     * value, then builds options in one of three ways: from the bridged data source, as a single
     * selected option showing the saved answer, or by querying the local form for all entries. The
     * options are inserted into the list's <select>. The whole buffer is written back once at the
     * end.
     */
    private void insertDynamicListQuestions(Map<String, String> questionDefaults, boolean onlyLoadAnswerValue) throws Exception {
        if (dynamicListQuestionMap.isEmpty()) {
            return;
        }
        Call call = Profiler.start("Populate Dynamic Lists");
        StringBuffer pageContent = new StringBuffer(getContent());
        for (DynamicListQuestion question : dynamicListQuestionMap.values()) {
            Call dynamicListQuestionCall = Profiler.start("Dynamic List Question");
            dynamicListQuestionCall.setAttribute("Question Id",question.getId());

            String defaultValue = questionDefaults.get(question.getId());
            if (defaultValue == null) {
                defaultValue = "";
            }
            // Insert the original default value
            insertOriginalValue(pageContent, question.getId(), defaultValue);
            
            String optionsString = "";
            if (question.useDataSource()) {
                Map<String,String> optionMap = BridgedDataSource.getDynamicListOptions(context, submission, question.getId());
                StringBuilder options = new StringBuilder(ContentRenderer.buildDefaultOption());
                for (String value : optionMap.keySet()) {
                    // The selected option is chosen by exact string match between the option value
                    // and the default.
                    if (value.equals(defaultValue)) {
                        options.append(ContentRenderer.buildOption(optionMap.get(value), value, true));
                    } else {
                        options.append(ContentRenderer.buildOption(optionMap.get(value), value));
                    }
                }
                optionsString = options.toString();
            } else if (onlyLoadAnswerValue) {
                // Just show the previous answer
                String label = null;
                String value = null;
                LocalDynamicListQuestion localQuestion = new LocalDynamicListQuestion(question.getEntry());
                String localQualification = RemedyDynamicQualificationHelper.prepare(localQuestion.getQualification());
                // An empty saved answer produces a single option with empty label and value.
                if ("".equals(defaultValue)) {
                    label = "";
                    value = "";
                } else if (!localQuestion.getValueFieldId().equals(localQuestion.getLabelFieldId())) {
                    // Double quotes are doubled so the answer can sit inside the double-quoted
                    // literal of the appended qualification; for example He said "hi" becomes He
                    // said ""hi"".
                    defaultValue = defaultValue.replaceAll("\"", "\"\"");
                    // Append the value qualification to the existing qualification
                    String qualification = localQualification+" AND ('"+localQuestion.getValueFieldId()+"' = \""+defaultValue+"\")";
                    // Refreshes the cached entry
                    if (this.baseFormEntryLoadedFromCachedTemplate) {
                        // Reload the survey template.
                        this.baseFormEntry = customerSurvey.getRemedyHandler().getSurveyTemplate(
                                "'179'=\""+this.baseFormEntry.getEntryFieldValue("179")+"\"");
                        this.baseFormEntryLoadedFromCachedTemplate = false;
                    }
                    List<SimpleEntry> listValues = getRemedyHandler().getQuestionDefaultEntries(
                        localQuestion.getFormName(), qualification, baseFormEntry, getCustomerSurvey().getCachedEntries(),
                        localQuestion.getSortFieldId(), localQuestion.getValueFieldId(), localQuestion.getLabelFieldId(),
                        localQuestion.useGetEntry(), localQuestion.getDateFormatString());
                    // With no match the label stays null while the value still carries the saved
                    // answer.
                    if (listValues == null || listValues.isEmpty()) {
                        // Do nothing, there is no match
                    }  else {
                        SimpleEntry entry = listValues.get(0);
                        if (entry != null) {
                            label = entry.getEntryFieldValue(localQuestion.getLabelFieldId());
                        }
                    }
                    value = defaultValue;
                } else {
                    label = defaultValue;
                    value = defaultValue;
                }
                optionsString = ContentRenderer.buildOption(label, value, true);
            } else {
                // Perform a lookup
                LocalDynamicListQuestion localList = new LocalDynamicListQuestion(question.getEntry());
                // Because we translate the entry properties vs. showing the form id values in
                // the defaults let's translate the old field numbers if necessary
                String localQualification = RemedyDynamicQualificationHelper.prepare(localList.getQualification());
                // Refreshes the cached entry
                if (this.baseFormEntryLoadedFromCachedTemplate) {
                    // Reload the survey template.
                    this.baseFormEntry = customerSurvey.getRemedyHandler().getSurveyTemplate(
                            "'179'=\""+this.baseFormEntry.getEntryFieldValue("179")+"\"");
                    this.baseFormEntryLoadedFromCachedTemplate = false;
                }
                List<SimpleEntry> listEntries = getRemedyHandler().getQuestionDefaultEntries(
                    localList.getFormName(), localQualification, baseFormEntry,
                    getCustomerSurvey().getCachedEntries(), localList.getSortFieldId(),
                    localList.getValueFieldId(), localList.getLabelFieldId(),
                    localList.useGetEntry(), localList.getDateFormatString());
                StringBuilder options = new StringBuilder(ContentRenderer.buildDefaultOption());
                // Entries with a null or blank value are skipped, and duplicates are dropped by
                // value with the first entry's label winning. For example, entries (A,"1"),
                // (B,"1"), (C,"") yield a single option labelled A with value 1.
                if (listEntries != null && listEntries.size() > 0) {
                    // Use a temporary set to skip duplicates and build the option values
                    Set<String> uniqueValues = new LinkedHashSet<String>();
                    for (SimpleEntry entry : listEntries) {
                        String label = entry.getEntryFieldValue(localList.getLabelFieldId());
                        String value = entry.getEntryFieldValue(localList.getValueFieldId());
                        if (value == null || value.trim().length() <= 0 || uniqueValues.contains(value)) {
                            // Do nothing
                        } else {
                            if (value.equals(defaultValue)) {
                                options.append(ContentRenderer.buildOption(label, value, true));
                            } else {
                                options.append(ContentRenderer.buildOption(label, value));
                            }
                            uniqueValues.add(value);
                        }
                    }
                }
                optionsString = options.toString();
            }

            // Add the static options
            insertDynamicListValues(pageContent, question.getId(), optionsString);
            dynamicListQuestionCall.stop();
        }
        setContent(pageContent.toString());
        call.stop();
    }

    /**
     * A non-checkbox question stores its value under its own id. A checkbox parent splits its
     * value on commas, ignoring surrounding whitespace, and stores each choice under the matching
     * choice question. For example, "Red , Blue" for parent Q1 sets the questions keyed
     * "Q1*--*Red" and "Q1*--*Blue". Choices with no matching question, and checkbox questions that
     * are not parents, are ignored.
     */
    private void setQuestionValue(Question question, String value, Map<String,String> questionDefaults) {
        if (!ListQuestion.isCheckbox(question)) {
            questionDefaults.put(question.getId(), value);
        } else if (ListQuestion.isCheckboxParent(question)) {
            String[] choices = value.split("\\s*,\\s*");
            for (String choice : choices) {
                ListQuestion choiceQuestion = checkboxChoiceQuestionMap.get(question.getId()+"*--*"+choice);
                if (choiceQuestion != null) {
                    questionDefaults.put(choiceQuestion.getId(), choice);
                }
            }
        }
    }

    /**
     * Copies every model attribute of the template under its property path. The fixed form name
     * makes the constructor build a synthesized submission entry for it.
     */
    private static SimpleEntry toSimpleEntry(Template template) {
        SimpleEntry result = new SimpleEntry("KS_SRV_SurveyTemplate",template.getId());
        for (Map.Entry<Field,String> entry : template.getModelAttributes().entrySet()) {
            result.setEntryFieldValue(entry.getKey().getPropertyPath(), entry.getValue());
        }
        return result;
    }

    /**
     * Turns a null, empty or literal "null" field value into an empty string. Attachment fields
     * are downloaded under the work directory, in a session folder and a field folder, and the
     * download call's return value is used. TIME fields are reparsed from MM/dd/yyyy HH:mm:ss into
     * yyyy-MM-dd for DATE questions or yyyy-MM-dd HH:mm:ss for DATE/TIME questions. Other question
     * types are reformatted in the server pattern. A parse failure is logged and the raw value is
     * kept.
     */
    @SuppressWarnings("deprecation")
    private String translateLocalDefaultValue(LocalDefaultedQuestion question, SimpleEntry entry) throws Exception {
        String value = entry.getEntryFieldValue(question.getFieldId());
        if (value != null && !value.equals("") && !value.equals("null")) {
            if (entry.getEntryFieldType(question.getFieldId()).equals("ATTACHMENT")) {
                File path = new File(SurveyUtilities.getWorkDirectory());
                // The session id is passed through ServletHelper.stripCharacters before it becomes
                // part of the download path.
                String tempSession = ServletHelper.stripCharacters(getCustomerSurvey().getCustomerSessionInstanceID());
                value = getRemedyHandler().downloadExtAttachment(
                    entry, question.getFieldId(),
                    path.getAbsolutePath() + File.separatorChar + tempSession + File.separatorChar + question.getFieldId());
            } else if (entry.getEntryFieldType(question.getFieldId()).equals("TIME")) {
                DateFormat serverDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                DateFormat clientDateFormat;
                if ("DATE".equalsIgnoreCase(question.getType())) {
                    clientDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                } else if ("DATE/TIME".equalsIgnoreCase(question.getType())) {
                    clientDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                } else {
                    clientDateFormat = serverDateFormat;
                }
                try {
                    Date dt = serverDateFormat.parse(value);
                    value = clientDateFormat.format(dt);
                } catch (ParseException pe) {
                    logger.warn("Exception parsing Time value \"" + value + "\" when defaulting the \"" +
                            question.getName() + "\" question on the \"" + customerSurvey.getTemplate().getSourceGroup() +
                            "\" template.", pe);
                }
            }
        } else {
            value = "";
        }
        return value;
    }
    
    /**
     * Walks backwards from idx one character at a time, prepending each character to qLine, until
     * the collected text contains an opening <input, <textarea or <select. The input type is then
     * read from a single-quoted type attribute; an unrecognised tag gives "". If the start of the
     * buffer is reached first, charAt throws, and substituteDefaultValue catches that.
     */
    private String findQuestionType(StringBuffer buff, StringBuffer qLine, int idx) {
        String questionType = "";

        while (idx >= 0) {
            idx--;
            qLine.insert(0, buff.charAt(idx));
            if (qLine.indexOf("<input") != -1 || qLine.indexOf("<textarea") != -1 || qLine.indexOf("<select") != -1) {
                break;
            }
        }
        if ((qLine.indexOf("<input") != -1) && (qLine.indexOf("type='radio'") != -1)) {
            questionType = "radio";
        }
        else if ((qLine.indexOf("<input") != -1) && (qLine.indexOf("type='checkbox'") != -1)) {
            questionType = "checkbox";
        }
        else if ((qLine.indexOf("<input") != -1) && (qLine.indexOf("type='text'") != -1)) {
            questionType = "text";
        }
        else if ((qLine.indexOf("<input") != -1) && (qLine.indexOf("type='hidden'") != -1)) {
            questionType = "hidden";
        }
        else if (qLine.indexOf("<textarea") != -1) {
            questionType  = "textarea";
        }
        else if (qLine.indexOf("<select") != -1) {
            questionType  = "select";
        }
        
        return questionType;
    }
    
    /**
     * Finds the first '>' after bufferIdx and searches backwards from there for value='…' holding
     * the encoded default. It matches only if that attribute lies after bufferIdx, that is within
     * the current tag after the question id. Single quotes are sent as %27, so a default of It's
     * looks for value='It%27s'.
     */
    private boolean questionPartMatchesDefault(StringBuffer qLine, int bufferIdx, String defaultValue) {
        int endOfQst = qLine.indexOf(">", bufferIdx);

        // Possibility of display attributes making the qst broken
        if(endOfQst == -1) {
            return false;
        }

        // Have to remember to encode any single quotes since that
        // is how they were encoded before getting stored into the question.
        String encDefault = defaultValue.replaceAll("'", "%27");

        int valueIdx = qLine.lastIndexOf("value='" + encDefault + "'", endOfQst);
        return (valueIdx != -1) && (valueIdx > bufferIdx);
    }
    
    /**
     * Same test as questionPartMatchesDefault, but it bounds the search by the next </select> and
     * looks for an <option value='…'> holding the encoded default.
     */
    private boolean questionSelectPartMatchesDefault(StringBuffer qLine, int bufferIdx, String defaultValue) {
        int endOfQst = qLine.indexOf("</select>", bufferIdx);

        // Possibility of display attributes making the qst broken
        if(endOfQst == -1) {
            return false;
        }

        // Have to remember to encode any single quotes since that
        // is how they were encoded before getting stored into the question.
        String encDefault = defaultValue.replaceAll("'", "%27");

        int valueIdx = qLine.lastIndexOf("<option value='" + encDefault + "'", endOfQst);
        return (valueIdx != -1) && (valueIdx > bufferIdx);
    }
    
    /**
     * Downloads into the work directory under the session and question id, creating the folders
     * first. Failures are logged and not rethrown, so one failed attachment does not stop the page
     * from rendering.
     */
    private void downloadAttachment(Question question, String answerId) {
        if ("Attachment".equalsIgnoreCase(question.getType())) {
            String tempSession = ServletHelper.stripCharacters(customerSurvey.getCustomerSessionInstanceID());
            File path = new File(SurveyUtilities.getWorkDirectory()
                + File.separator + tempSession + File.separator + question.getId());
            path.mkdirs();
            try {
                getRemedyHandler().downloadAttachment(answerId, path.getAbsolutePath()+File.separator);
            } catch (Exception e) {
                logger.warn("Failed to download the attachment for submission: "+customerSurvey.getCustomerSessionInstanceID()+
                    " question: "+question.getId());
            }
        }
    }
    
    /**
     * Recursively places one value for an id that includes the "SRVQSTN_" prefix, starting the
     * search at bufferIdx. Text and hidden inputs receive a value attribute, and textareas receive
     * escaped body text. Radio and checkbox inputs receive CHECKED on the first input whose value
     * matches, recursing past inputs that do not. Select options receive SELECTED. Each handled
     * field also gets an originalValue attribute. An id that is not found ends the search quietly.
     */
    private void substituteDefaultValue(StringBuffer questionsBuffer, int bufferIdx, String questionID, String defaultValue) {
        StringBuffer qLine = new StringBuffer(100);
        int qIdx = questionsBuffer.indexOf(questionID, bufferIdx);

        if (qIdx == -1) {
            // This question was not found in the buffer starting at bufferIdx.
            bufferIdx = -1;
        }
        else {
            String qType = "";
            // The findQuestionType method will handle parsing the question buffer and
            // determining the question type based off of its type attribute.
            try {
                // When the backward scan fails, the search restarts just past this occurrence;
                // qType stays empty, so this frame then does nothing more.
                qType = findQuestionType(questionsBuffer, qLine, qIdx);
            } catch (Exception e) {
                // Continue the search after the end of the question id.
                substituteDefaultValue(questionsBuffer, qIdx + questionID.length(), questionID, defaultValue);
            }

            // Need to handle the floating hidden fields that are not within the same
            // html tag
            if (qType.equals("text") || qType.equals("hidden")) {
                // substring(8) strips the "SRVQSTN_" prefix to recover the question id used as the
                // map key.
                Question question = pageQuestionMap.get(questionID.substring(8));
                // Double quotes become &quot; because the value is placed inside a double-quoted
                // attribute.
                defaultValue = defaultValue.replaceAll("\"", "&quot;");
                if ("Date/Time".equals(question.getType())) {
                    SimpleDateFormat iso8601Fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                    // A 10-character date-only value gets " 00:00:00" appended, so it then falls
                    // into the 19-character date-time handling as midnight.
                    if (defaultValue.length() == 10) {
                        defaultValue += " 00:00:00";
                    }
                    if (defaultValue.length() == 19) {
                        String formatString = null;

                        // Determine which question format the date/time question is in
                        String questionFormatString = "([0-9]{4})([^0-9]{1})([0-9]{2})([^0-9]{1})([0-9]{2})(\\s*?)([0-9]{2}:[0-9]{2}:[0-9]{2})";
                        Pattern pattern = Pattern.compile(questionFormatString);
                        Matcher matcher = pattern.matcher(defaultValue);
                        // The date and time separators found in the value are copied into the
                        // parse pattern; for example, "-" and " " give "yyyy-MM-dd HH:mm:ss", and
                        // month-first values are tried when this fails.
                        if (matcher.matches()) {
                            formatString = "yyyy" + matcher.group(2) + "MM" + matcher.group(4) + "dd" + matcher.group(6) + "HH:mm:ss";
                        } else {
                            // Try again with different format
                            String baseFormatString = "([0-9]{2})([^0-9]{1})([0-9]{2})([^0-9]{1})([0-9]{4})(\\s*?)([0-9]{2}:[0-9]{2}:[0-9]{2})";
                            pattern = Pattern.compile(baseFormatString);
                            matcher = pattern.matcher(defaultValue);
                            if (matcher.matches()) {
                                formatString = "MM" + matcher.group(2) + "dd" + matcher.group(4) + "yyyy" + matcher.group(6) + "HH:mm:ss";
                            } else {
                                // yyyy-MM-dd HH:mm:ss | yyyy/MM/dd HH:mm:ss | MM-dd-yyyy HH:mm:ss | MM/dd/yyyy HH:mm:ss
                                logger.error(
                                        "Date format did not match any of the expected patterns (yyyy-MM-dd HH:mm:ss), (yyyy/MM/dd HH:mm:ss), (MM-dd-yyyy HH:mm:ss), or (MM/dd/yyyy HH:mm:ss): "
                                                + defaultValue);
                            }
                        }
    
                        // If the question format was able to be determined
                        if (formatString != null) {
                            SimpleDateFormat remedyDateTimeFmt = new SimpleDateFormat(formatString);
                            try {
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(remedyDateTimeFmt.parse(defaultValue));
                                cal.setTimeZone(TimeZone.getTimeZone("GMT"));
                                // The parsed instant is formatted with iso8601Fmt, so the result
                                // takes the yyyy-MM-dd'T'HH:mm:ssZ form with that formatter's zone
                                // offset; on a parse error the value is left as it was.
                                defaultValue = iso8601Fmt.format(cal.getTime());
                            }
                            catch(ParseException e) {
                                logger.error("There was a problem parsing the date/time value: " + defaultValue, e);
                            }
                        }
                    }
                }
                // Assumes two characters, such as the closing quote and a space, follow the id
                // before the value attribute is inserted.
                questionsBuffer.insert(qIdx + questionID.length() + 2, "value=\"" + defaultValue + "\" ");
                bufferIdx += questionID.length() + 2;
                bufferIdx += ("value=\"" + defaultValue + "\" ").length();
                int buffBump = insertOriginalValue(questionsBuffer,questionID,defaultValue);
                bufferIdx += buffBump;
            }
            else if (qType.equals("textarea")) {
                // The escaped value goes just before the first closing </textarea> after the id,
                // becoming the textarea body.
                questionsBuffer.insert(questionsBuffer.indexOf("</textarea>", qIdx), StringEscapeUtils.escapeHtml4(defaultValue));
                bufferIdx += questionID.length() + 2;
                bufferIdx += ("value='" + defaultValue + "' ").length();
                int buffBump = insertOriginalValue(questionsBuffer,questionID,defaultValue);
                bufferIdx += buffBump;
            }
            else if (qType.equals("radio") || qType.equals("checkbox")) {
                // Radio and checkbox inputs share the id across options, so only an input whose
                // value attribute matches gets CHECKED; otherwise the search moves past this
                // occurrence to the next input.
                if (questionPartMatchesDefault(questionsBuffer, qIdx, defaultValue)) {
                    questionsBuffer.insert(qIdx + questionID.length() + 2, "CHECKED ");
                    bufferIdx += questionID.length() + 2;
                    bufferIdx += "CHECKED".length();
                    int buffBump = insertOriginalValue(questionsBuffer,questionID,defaultValue);
                    bufferIdx += buffBump;
                }
                else {
                    qIdx += questionID.length() + 2;
                    qIdx += "CHECKED".length();
                    substituteDefaultValue(questionsBuffer, qIdx, questionID, defaultValue);
                }
            } 
            else if (qType.equals("select")) {
                if (questionSelectPartMatchesDefault(questionsBuffer, qIdx, defaultValue)) {
                    // Have to remember to encode any single quotes since that
                    // is how they were encoded before getting stored into the question.
                    String encValue = defaultValue.replaceAll("'", "%27");

                    // <option value='AA'>
                    int valueIdx = questionsBuffer.indexOf("<option value='" + encValue + "'", qIdx);
                    // TODO will it be a problem if we do not find the value within
                    // the current range of the SELECT qtag (between qIdx and endSelIdx)?
                    if (valueIdx != -1) {
                        questionsBuffer.insert(valueIdx + "<option ".length(), "SELECTED ");
                    }
                }
                // originalValue is added for selects whether or not an option matched.
                insertOriginalValue(questionsBuffer,questionID,defaultValue);
            } 
        }
    }
    
    /**
     * Needs the exact opening text "<select id='SRVQSTN_<id>'" and inserts the options immediately
     * after the first '>' that follows it; without that tag the buffer is unchanged.
     */
    private void insertDynamicListValues(StringBuffer questionsBuffer, String questionID, String listValue) {
        String startTag = "<select id='SRVQSTN_"+questionID+"'";
        int startIdx = questionsBuffer.indexOf(startTag);
        if (startIdx != -1) {
            int insertPos = questionsBuffer.indexOf(">",startIdx+startTag.length());
            if (insertPos != -1) {
                questionsBuffer.insert(insertPos+1, listValue);
            }
        }
    }
    
    /**
     * Accepts an id with or without the "SRVQSTN" prefix and inserts originalValue='…' into the
     * first tag found, with single quotes encoded as %27. When a CHECKED appears after that tag
     * and before the next </div>, the attribute goes just after CHECKED. Otherwise it goes one
     * character past the id text, and before a self-closing '/'. It returns the attribute's length
     * even when nothing was inserted, and callers add this to their offsets.
     */
    private int insertOriginalValue(StringBuffer questionsBuffer, String questionId, String defaultValue) {
        String startTag = "";
        
        if ( questionId.indexOf("SRVQSTN") == -1 ) { // The prefix SRVQSTN wasn't found so we add it...
            startTag = "id='SRVQSTN_"+questionId+"'";
        }
        else { // The prefix SRVQSTN was found...
            startTag = questionId;
        }

        String encValue = "";
        if( defaultValue != null ) {
            // Have to remember to encode any single quotes since that
            // is how they were encoded before getting stored into the question
            encValue = defaultValue.replaceAll("'", "%27");
        }
        String origValTag = " originalValue='"+encValue+"'";
        int startIdx = questionsBuffer.indexOf(startTag);
        if (startIdx != -1) {
            int insertPos = 0;
            if((questionsBuffer.indexOf("CHECKED", startIdx) > -1) && (questionsBuffer.indexOf("CHECKED", startIdx) < questionsBuffer.indexOf("</div>", startIdx+startTag.length()))) {
                insertPos = questionsBuffer.indexOf("CHECKED", startIdx) + "CHECKED".length();
            }else {
                insertPos = startIdx+startTag.length()+1;
            }    
                
            if (insertPos != -1) {
                if (questionsBuffer.charAt(insertPos-1) == '/') {
                    insertPos--;
                }
                questionsBuffer.insert(insertPos, origValTag);
            }
        }
        return origValTag.length();
    }
    
    /**
     * Replaces the content with the whole file read as UTF-8, one character at a time; available()
     * only sizes the buffer. An IOException is logged and rethrown to the caller.
     */
    public void setQuestions(File questionsFile) throws Exception {
        try {
            FileInputStream fis = new FileInputStream(questionsFile);
            InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
            int ch;
            StringBuffer sb = new StringBuffer(fis.available());
            while ((ch = reader.read()) != -1) {
                sb.append((char) ch);
            }
            reader.close();
            setContent(sb.toString());
        } catch (IOException e) {
            logger.error("QuestionDefaultHandler Failed: ", e);
            throw e;
        }
    }
}
