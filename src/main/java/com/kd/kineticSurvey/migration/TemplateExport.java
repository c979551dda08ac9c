/*
 * Exports one survey template and the records tied to it from an ARS server into a new timestamped
 * directory of XML files. run() first looks up the template entry and stores its category, data
 * set, name and category id, which handleSubstitutions then puts into each form's qualification.
 * It then writes each non-omitted form's matching records to its own XML file. For Kinetic Request
 * templates on Kinetic Task 4+ it also fetches task trees over the Task REST API, then writes an
 * info file and zips the directory. runLean() does the same export without trees or zipping, and
 * main() gathers connection details from standard input before running.
 */
package com.kd.kineticSurvey.migration;

import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.arsXml.Ars2Xml;
import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.adapter.AdapterContext;
import com.norlelio.ksr.adapter.AdapterFactory;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.config.TaskIntegrationManager;
import com.norlelio.ksr.models.Catalog;
import com.norlelio.ksr.models.Template;
import com.norlelio.request.task.TaskIntegrationAdapter;
import com.norlelio.request.task.TaskIntegrator;
import com.norlelio.request.task.TaskRestApi;
import com.norlelio.request.task.TaskServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONValue;

/******************************************************
 *
 *  TemplateExport.java
 *  -------------------------------------------------
 *  Class to export a single Survey Template and
 *  related records for that template.
 *
 *****************************************************
 */


public class TemplateExport
{
  /**
   * Root for every export; paths are built by plain string concatenation, so the value must end
   * with a separator.
   */
  private String exportDirectory = "output/";

  /**
   * Substituted for the TEMPLATE_ID placeholder in qualifications and also used to fetch the
   * template through the system adapter.
   */
  private String templateInstanceId;

  private HelperContext sourceContext;

  /**
   * These five fields are filled from the matched template entry by run or runLean, and stay empty
   * strings until then.
   */
  private String application = "";
  private String templateName = "";
  private String category = "";
  private String dataSet = "";
  private String categoryId = "";
  /**
   * Forms to skip; lookups use Hashtable.contains, which tests values, so each entry must hold the
   * form name as its value.
   */
  private Hashtable omitFormList;
  /**
   * Set only at the end of run(), so it stays null until a zipped export finishes.
   */
  private String resultMessage;

  /**
   * Pattern for the per-run directory name; the trailing S adds milliseconds so two quick runs
   * still get distinct directories.
   */
  private String simpleDateFormat = "yyyy_MM_dd__HHmmssS";

  private final static Logger logger = Logger.getLogger( TemplateExport.class );
  /**
   * Prefix on every log line from this class.
   */
  private static String loggerID = "MIGN::";


 /**
  * Constructor
  */
  public TemplateExport()
  {

  }

 /**
  * Constructor with source helpercontext and the survey templateId
  * to export
  *
  * @param sourceContext     HelperContext object representing the
  *                          source server.
  *
  * @param surveyTemplateInstanceId String value containing the
  *                           instance Id of the survey template to
  *                           retrieve.
  */
  public TemplateExport( HelperContext sourceContext, String surveyTemplateInstanceId )
  {
    this.sourceContext = sourceContext;
    this.templateInstanceId = surveyTemplateInstanceId;
  }


 /**
  * Main program to be called from the command line
  */
  public static void main(String args[])
  {
    try
    {
      TemplateExport templateExport = new TemplateExport();

      // Only the no-argument launch prompts for input and configures the adapter factory and task
      // integrator; otherwise they must already be set.
      if ( args == null || args.length == 0 )
      {
        BufferedReader stdin = new BufferedReader (new InputStreamReader(System.in));
        templateExport.getUserInput(stdin);
        // Outside the web application nothing sets up the adapters (they read the template and its
        // task trees): they connect as the typed user.
        HelperContext typed = templateExport.getSourceContext();
        AdapterFactoryManager.setAdapterFactory(new AdapterFactory(new AdapterContext(typed.getUserName(),
          typed.getPassword(), typed.getServerName(), typed.getTcpPort(), typed.getRpcPort())));
        // The task integrator built here is what retrieveTask4Trees later uses to find the task
        // server by name.
        TaskIntegrationManager.setTaskIntegrator(TaskIntegrationManager.buildTaskIntegrator(typed));
      }

      // Any exception from input or export prints its stack trace and exits with status 1.
      templateExport.run();

    }
    catch(Exception e)
    {
      e.printStackTrace();
      System.exit(1);
    }
  }


 /**
  * Method to run the program given the parameters
  * defined within the class
  */
  public File run()
    throws Exception
  {

    // A null or whitespace-only id is rejected before any server call is made.
    if ( this.getTemplateInstanceId() == null || this.getTemplateInstanceId().trim().length()==0 )
    {
      throw new Exception("No template instance Id has been set to retrieve");
    }

    //make sure the main template exists first...
    ArsHelper templateHelper = new ArsHelper( sourceContext, MigrationConstants.SURVEY_TEMPLATE_FORM );
    // At this point only TEMPLATE_ID is meaningful in substitutions; category and data set fields
    // still hold empty strings on a first run.
    List templateEntries = templateHelper.doGetSimpleEntryList( handleSubstitutions(MigrationConstants.SURVEY_TEMPLATE_QUAL) );

    // An empty result stops the export before any directory is created.
    if ( templateEntries == null || templateEntries.size() == 0 )
    {
      throw new Exception("No template matched the id: " + this.getTemplateInstanceId());
    }

    //Todo: Handle error case if multiple rows with matching id found?

    SimpleEntry templateEntry = (SimpleEntry)templateEntries.get(0);

    // These values must be set before the form loop, because handleSubstitutions inserts them into
    // every later qualification.
    this.application = templateEntry.getEntryFieldValue(MigrationConstants.APPLICATION_FIELDID);
    this.category     = templateEntry.getEntryFieldValue(MigrationConstants.TEMPLATE_CATEGORY_FIELDID);
    this.dataSet		= templateEntry.getEntryFieldValue(MigrationConstants.TEMPLATE_DATASET_FIELDID);
    this.templateName = templateEntry.getEntryFieldValue(MigrationConstants.TEMPLATE_NAME_FIELDID);
    this.categoryId = templateEntry.getEntryFieldValue(MigrationConstants.CATEGORY_ID_FIELDID);

    SimpleDateFormat sdf = new SimpleDateFormat(simpleDateFormat);
    String runDate = sdf.format(new Date());

    StringBuffer exportInfo = new StringBuffer();
    // For example, template name "New Hire #2" with export directory "output/" gives
    // "output/NewHire2_" followed by the run date and a separator.
    String templateExportDir = this.getExportDirectory() + encodeTemplateName( templateName ) + "_" + runDate + File.separatorChar;
    File zipDir = new File( templateExportDir );
    // mkdirs also creates any missing parent directories of the export root.
    zipDir.mkdirs();

    exportInfo.append("ARSERVER EXPORTED FROM: ").append(sourceContext.getServerName()).append("\n");
    // The label depends on the application: Kinetic Survey templates report a category, anything
    // else a catalog.
    exportInfo.append("Kinetic Survey".equals(application)
        ? "CATEGORY NAME: " : "CATALOG NAME: ").append(category).append("\n");
    exportInfo.append("TEMPLATE NAME: ").append(templateName).append("\n");

    if ( logger.isDebugEnabled() ) logger.debug(loggerID + exportInfo.toString() );

    // Each pair is a form name followed by a qualification that may contain placeholders.
    for ( String[] formAndQual : MigrationConstants.getFormsAndQuals() )
    {
      String form  = formAndQual[0];
      String qual  = formAndQual[1];


      //handle substitutions...
      qual = handleSubstitutions(qual);

      if ( logger.isDebugEnabled() ) logger.debug(loggerID + " Exporting: " + form + " with qualification: " + qual );

      // The omit list is filled by getUserInput or setOmitFormList; a form in it produces no XML
      // file at all.
      if ( !this.getOmitFormList().contains(form) )
      {
        ArsHelper sourceHelper = new ArsHelper( sourceContext, form );
        List<SimpleEntry> sourceRecords = sourceHelper.doGetSimpleEntryList(qual);
        // A form with no matching records produces no XML file.
        if ( sourceRecords != null && sourceRecords.size() > 0 )
        {
          // The mapping-file lookup below only feeds a debug message; it tries the system
          // resource, this class's loader, then the system loader.
          if ( logger.isDebugEnabled() )
          {
            logger.debug(loggerID + sourceRecords.size() + " records found for " + form );


            String mapFileName = "com/kd/arsXml/ARXMLMapping.xml";
            URL mapFileURL = null;
            mapFileURL = ClassLoader.getSystemResource(mapFileName);

            if ( mapFileURL == null )
              mapFileURL = this.getClass().getClassLoader().getResource(mapFileName);

            if ( mapFileURL == null )
              mapFileURL = ClassLoader.getSystemClassLoader().getResource(mapFileName);

            logger.debug(loggerID + " Creating XML file with mapping: " + mapFileURL );
          }

          // Each form gets its own file named after the form in the export directory, built from a
          // copy of the source context.
          Ars2Xml xmlHelper = new Ars2Xml( this.sourceContext.getContextCopy(), form, templateExportDir + form + ".xml" );
          xmlHelper.setExportDirectory(templateExportDir);
          xmlHelper.createXMLFile(sourceRecords);

          if ( logger.isDebugEnabled() ) logger.debug(loggerID + " XML File created for: " + form );

        }
        else
        {
          if ( logger.isDebugEnabled() ) logger.debug(loggerID + " No records found to export for " + form );
        }

      }
    }

    // The adapter factory comes from AdapterFactoryManager, which main sets for command-line runs.
    Adapter systemAdapter = AdapterFactoryManager.getAdapterFactory().getSystemAdapter();
    Template template = systemAdapter.retrieveTemplate(Template.INSTANCE_ID.equalTo(this.templateInstanceId));
    // Attributes are attached so that retrieveTask4Trees can read the task server and source names
    // from the template.
    template.setAttributes(systemAdapter.retrieveAttributesByParentId(template.getInstanceId()));
    Catalog catalog = systemAdapter.getCatalogByInstanceId(template.getCatalogId());

    // Both checks must pass; other applications or task engines export no trees.
    if ( "Kinetic Request".equals(template.getApplication()) )
      if ("Kinetic Task 4+".equals(template.getTaskEngine()) )
        exportTask4Trees( catalog, template, zipDir, exportInfo);

    if ( logger.isDebugEnabled() ) logger.debug(loggerID + " Creating the export information text file" );

    // Written after all XML files so it is inside the directory when it is zipped.
    this.createExportInfo(zipDir, exportInfo.toString() );

    if ( logger.isDebugEnabled() ) logger.debug(loggerID + " Zipping file: " + zipDir.getPath() );

    // The archive sits beside the directory, with the same path plus ".zip".
    File zipFile = ZipDir.zipDir(zipDir.getPath() + ".zip", zipDir.getPath());

    // Holds the server, category or catalog, and template name lines.
    this.resultMessage = exportInfo.toString();

    return zipFile;
  }


 /**
  * Method to run the program given the parameters
  * defined within the class, writing the export into
  * a plain directory without zipping it
  */
  public String runLean()
    throws Exception
  {

    // Same guard as run(): a blank id fails before any server call.
    if ( this.getTemplateInstanceId() == null || this.getTemplateInstanceId().trim().length()==0 )
    {
      throw new Exception("No template instance Id has been set to retrieve");
    }

    //make sure the main template exists first...
    ArsHelper templateHelper = new ArsHelper( sourceContext, MigrationConstants.SURVEY_TEMPLATE_FORM );
    // Same template lookup as run(); category fields are still empty for a first run.
    List templateEntries = templateHelper.doGetSimpleEntryList( handleSubstitutions(MigrationConstants.SURVEY_TEMPLATE_QUAL) );

    if ( templateEntries == null || templateEntries.size() == 0 )
    {
      throw new Exception("No template matched the id: " + this.getTemplateInstanceId());
    }

    //Todo: Handle error case if multiple rows with matching id found?

    SimpleEntry templateEntry = (SimpleEntry)templateEntries.get(0);

    // Stored before the form loop for use in handleSubstitutions.
    this.application = templateEntry.getEntryFieldValue(MigrationConstants.APPLICATION_FIELDID);
    this.category     = templateEntry.getEntryFieldValue(MigrationConstants.TEMPLATE_CATEGORY_FIELDID);
    this.dataSet		= templateEntry.getEntryFieldValue(MigrationConstants.TEMPLATE_DATASET_FIELDID);
    this.templateName = templateEntry.getEntryFieldValue(MigrationConstants.TEMPLATE_NAME_FIELDID);
    this.categoryId = templateEntry.getEntryFieldValue(MigrationConstants.CATEGORY_ID_FIELDID);

    SimpleDateFormat sdf = new SimpleDateFormat(simpleDateFormat);
    String runDate = sdf.format(new Date());

    StringBuffer exportInfo = new StringBuffer();

    // Unlike run(), the directory name carries only the run date, not the encoded template name.
    String templateExportDir = this.getExportDirectory() + runDate + File.separatorChar;
    File outputDir = new File( templateExportDir );
    outputDir.mkdirs();

    exportInfo.append("ARSERVER EXPORTED FROM: ").append(sourceContext.getServerName()).append("\n");
    exportInfo.append("Kinetic Survey".equals(application)
        ? "CATEGORY NAME: " : "CATALOG NAME: ").append(category).append("\n");
    exportInfo.append("TEMPLATE NAME: ").append(templateName).append("\n");

    if ( logger.isDebugEnabled() ) logger.debug(loggerID + exportInfo.toString() );

    for ( String[] formAndQual : MigrationConstants.getFormsAndQuals() )
    {
      String form  = formAndQual[0];
      String qual  = formAndQual[1];


      //handle substitutions...
      qual = handleSubstitutions(qual);

      if ( logger.isDebugEnabled() ) logger.debug(loggerID + " Exporting: " + form + " with qualification: " + qual );

      // Forms in the omit list are skipped, matched on their stored value.
      if ( !this.getOmitFormList().contains(form) )
      {
        ArsHelper sourceHelper = new ArsHelper( sourceContext, form );
        List sourceRecords = sourceHelper.doGetSimpleEntryList(qual);
        if ( sourceRecords != null && sourceRecords.size() > 0 )
        {
          if ( logger.isDebugEnabled() )
          {
            logger.debug(loggerID + sourceRecords.size() + " records found for " + form );


            String mapFileName = "com/kd/arsXml/ARXMLMapping.xml";
            URL mapFileURL = null;
            mapFileURL = ClassLoader.getSystemResource(mapFileName);

            if ( mapFileURL == null )
              mapFileURL = this.getClass().getClassLoader().getResource(mapFileName);

            if ( mapFileURL == null )
              mapFileURL = ClassLoader.getSystemClassLoader().getResource(mapFileName);

            logger.debug(loggerID + " Creating XML file with mapping: " + mapFileURL );
          }

          // One XML file per form, named after the form.
          Ars2Xml xmlHelper = new Ars2Xml( this.sourceContext.getContextCopy(), form, templateExportDir + form + ".xml" );
          xmlHelper.setExportDirectory(templateExportDir);
          xmlHelper.createXMLFile(sourceRecords);

          if ( logger.isDebugEnabled() ) logger.debug(loggerID + " XML File created for: " + form );

        }
        else
        {
          if ( logger.isDebugEnabled() ) logger.debug(loggerID + " No records found to export for " + form );
        }

      }
    }

    if ( logger.isDebugEnabled() ) logger.debug(loggerID + " Creating the export information text file" );

    // This method writes no task trees and creates no zip; resultMessage is left unchanged.
    this.createExportInfo(outputDir, exportInfo.toString() );
    // Returns the directory path, which ends with the separator added above.
    return outputDir.getPath();
  }

 /**
  * This method adds migration information to the text
  * file as well as the additional information passed in
  * to this method
  *
  * @param exportDir         java.io.File reference to
  *                          the directory that receives the
  *                          export info file.
  * @param exportInfo        String containing additional
  *                          information to put into the file.
  */
  private void createExportInfo( File exportDir, String exportInfo )
    throws Exception
  {

    // FileWriter replaces any existing file of this name in the directory.
    File exportInfoFile = new File( exportDir, MigrationConstants.EXPORT_INFO );

    BufferedWriter out = new BufferedWriter( new FileWriter(exportInfoFile) );

    out.write("KINETIC SURVEY EXPORT\n");
    out.write("KINETIC SURVEY VERSION: " + MigrationConstants.KINETICSURVEY_VERSION + "\n");
    out.write("EXPORTER VERSION: " + MigrationConstants.MIGRATION_VERSION + "\n");
    // The export timestamp uses MigrationConstants.DATE_FORMAT, which is separate from the
    // directory-name pattern.
    out.write("EXPORTED ON: " + new SimpleDateFormat(MigrationConstants.DATE_FORMAT).format( new Date()) + "\n");
    out.write(exportInfo);
    // Marks the end after the caller's header lines.
    out.write("--END--");

    out.close();
  }



 /**
  * Method to retrieve user inputs from the
  * command line.
  */
  public void getUserInput( BufferedReader stdin )
    throws Exception
  {

    System.out.println("*******************************");
    System.out.println("--KINETIC SURVEY EXPORT TOOL---");

    String sourcePort = "";

    // Text after the first colon is the port: "myserver:2020" gives server "myserver" and port
    // "2020".
    System.out.print("SOURCE ARS Server(append :Port, if needed):");
    String sourceServer = stdin.readLine();

    if ( sourceServer.indexOf(":") != -1 )
    {
      sourcePort   = sourceServer.substring( sourceServer.indexOf(":")+1 );
      sourceServer = sourceServer.substring(0, sourceServer.indexOf(":") );
    }

    System.out.print("SOURCE Username:");
    String user = stdin.readLine();
    System.out.print("SOURCE Pwd:");
    String pwd = stdin.readLine();
    // A null password, as at end of input, becomes an empty string.
    if ( pwd == null ) pwd = "";

    // no port given means the default port (0)
    int port = sourcePort.trim().length() == 0 ? 0 : Integer.parseInt(sourcePort.trim());
    // An empty port string becomes 0 here; the last argument is also 0.
    HelperContext thisContext = new  HelperContext( user, pwd, sourceServer, port, 0  );
    thisContext.setClientType(34);

    System.out.print("Survey Template Instance ID:");
    // Read as typed; run() rejects it later if it is blank.
    this.templateInstanceId = stdin.readLine();

    System.out.print("Include Message Templates (Y/N)");
    String includeMsg = stdin.readLine();
    // Only an explicit N or No, in any case, omits the form; a blank answer includes it.
    if ( includeMsg.equalsIgnoreCase("N") || includeMsg.equalsIgnoreCase("No") )
      this.getOmitFormList().put( MigrationConstants.MESSAGE_TEMPLATE_FORM, MigrationConstants.MESSAGE_TEMPLATE_FORM);

    System.out.print("Include Category/Service Catalog (Y/N)");
    String includeCat = stdin.readLine();
    if ( includeCat.equalsIgnoreCase("N") || includeCat.equalsIgnoreCase("No") )
      this.getOmitFormList().put( MigrationConstants.CATEGORY_FORM, MigrationConstants.CATEGORY_FORM);

    System.out.print("Include Data Set (Y/N)");
    String includeDS = stdin.readLine();
    if ( includeDS.equalsIgnoreCase("N") || includeDS.equalsIgnoreCase("No") )
      this.getOmitFormList().put( MigrationConstants.DATA_SET_FORM, MigrationConstants.DATA_SET_FORM);

    // The context is set last, after all prompts have been answered.
    this.setSourceContext(thisContext);
  }

  /**
  * This method replaces the placeholder sequences in a
  * qualification with the current values; it
  * handles CATEGORY_NAME, TEMPLATE_ID, DATA_SET_NAME
  * and CATEGORY_ID
  *
  * @param qualification  String containing the qualification
  *                       to process
  *
  * @return String containing the processed String value
  */
  private String handleSubstitutions( String qualification )
  {

		// replaceAll treats each placeholder constant as a regex, while quoteReplacement keeps any
		// $ or backslash in a value literal; for example, category "Ops $Team" goes in exactly as
		// written.
		qualification = qualification.replaceAll(MigrationConstants.CATEGORY_NAME, Matcher.quoteReplacement(this.category));
    qualification = qualification.replaceAll( MigrationConstants.TEMPLATE_ID, Matcher.quoteReplacement(this.templateInstanceId) );
		qualification = qualification.replaceAll( MigrationConstants.DATA_SET_NAME, Matcher.quoteReplacement(this.dataSet) );
    qualification = qualification.replaceAll( MigrationConstants.CATEGORY_ID, Matcher.quoteReplacement(this.categoryId) );

    // Placeholders with no match leave the qualification unchanged.
    return qualification;
  }



/* Setters & Getters */

  public void setSourceContext(HelperContext sourceContext)
  {
    this.sourceContext = sourceContext;
  }
  public HelperContext getSourceContext()
  {
    return this.sourceContext;
  }

  public void setTemplateInstanceId(String templateId)
  {
    this.templateInstanceId = templateId;
  }
  public String getTemplateInstanceId()
  {
    return this.templateInstanceId;
  }

  public void setExportDirectory( String exportDirectory )
  {
    this.exportDirectory = exportDirectory;
  }

  public void setOmitFormList( Hashtable omitFormList )
  {
    this.omitFormList = omitFormList;
  }

  public String getExportDirectory()
  {
    return this.exportDirectory;
  }

  public Hashtable getOmitFormList()
  {
    // Created lazily so callers can add omissions without calling setOmitFormList first.
    if ( this.omitFormList == null )
      this.omitFormList = new Hashtable();
    return this.omitFormList;
  }

  public String getResultMessage()
  {
    return this.resultMessage;
  }

  private String encodeTemplateName( String templateName ) throws Exception
  {

    templateName = templateName.replaceAll(" ", "");
    // Keeps only ASCII letters and digits, which also removes spaces.
    templateName = templateName.replaceAll("[^a-zA-Z0-9]", "");

    // Names over 15 characters are cut to 14: "EmployeeOnboardingRequest" becomes
    // "EmployeeOnboar", while a name of exactly 15 is kept whole.
    if ( templateName.length() > 15 )
      return templateName.substring(0, 14);

    return templateName;
  }

  private static class TaskApiPath {
    /**
     * Appended to the task server's application base URL by TaskRestApi.
     */
    public static final String EXPORT_TREES = "/app/api/v1/export-trees";
  }

  /**
   * Returns an empty list when the template is null or no server or source name can be resolved.
   */
  public List<Map> retrieveTask4Trees( Catalog catalog, Template template ) throws Exception {
    List<Map> treeList = new ArrayList<>();

    if (template != null) {

      // Each template attribute overrides the catalog's, and the catalog value is used only when
      // the template returns null.
      String taskServerName = template.getAttributeValue("Task Server Name");
      if (taskServerName == null && catalog != null) {
        taskServerName = catalog.getAttributeValue("Task Server Name");
      }

      String taskSourceName = template.getAttributeValue("Task Source Name");
      if (taskSourceName == null && catalog != null) {
        taskSourceName = catalog.getAttributeValue("Task Source Name");
      }

      // An empty or blank name from the template does not fall back to the catalog; it leaves the
      // list empty.
      if (StringUtils.isNotBlank(taskServerName) && StringUtils.isNotBlank(taskSourceName)) {
        TaskIntegrator taskIntegrator = TaskIntegrationManager.getTaskIntegrator();
        TaskIntegrationAdapter taskIntegratorAdapter = taskIntegrator.getAdapter();
        TaskServer taskServer = taskIntegratorAdapter.retrieveTaskServer(taskServerName);

        // A task server name that is not configured stops the export with a RuntimeException.
        if (taskServer == null) {
          String message = "The specified task server has not been configured in Kinetic Request: " + taskServerName;
          throw new RuntimeException(message);
        }

        // Query parameters are sent in insertion order: source, then sourceGroup.
        Map<String,String> apiRequestParameters = new LinkedHashMap<>();
        apiRequestParameters.put("source", taskSourceName);
        apiRequestParameters.put("sourceGroup", template.getSourceGroup());

        // Retrieve the Trees from the Task API
        TaskRestApi api = new TaskRestApi(taskServer.getAuthenticationToken(), taskServer.getApplicationBaseUrl());
        String responseContent;
        // Every failure is rethrown as a RuntimeException that carries only the message text.
        try {
          responseContent = api.get(TaskApiPath.EXPORT_TREES, apiRequestParameters);
        } catch (TaskRestApi.ConnectException e){
          String message = "Failed to connect to the Kinetic Task API: " + e.getMessage();
          throw new RuntimeException(message);
        } catch (TaskRestApi.ApiException e) {
          String message = "Unexpected exception from the Kinetic Task API: " + e.getMessage();
          throw new RuntimeException(message);
        } catch (TaskRestApi.UnexpectedException e) {
          String message = "Unexpected exception from the Kinetic Task API: " + e.getMessage();
          throw new RuntimeException(message);
        } catch (TaskRestApi.UnexpectedResponseException e) {
          String message = "Unexpected exception from the Kinetic Task API: " + e.getMessage();
          throw new RuntimeException(message);
        }catch (Exception e) {
          String message = "Unexpected exception from the Kinetic Task API: " + e.getMessage();
          throw new RuntimeException(message);
        }
        // A null response leaves the list empty; otherwise the response's message is logged and
        // its trees list is returned.
        if (responseContent != null) {
          Map responseObject = (Map)JSONValue.parse(responseContent);
          logger.debug(loggerID + " Kinetic Task 4+ API: " + (String)responseObject.get("message"));
          treeList = (List)responseObject.get("trees");
        }
      }
    }
    return treeList;
  }

  public void exportTask4Trees(Catalog catalog, Template template, File exportZipDirectory,
                               StringBuffer resultMsgBuffer) throws Exception {
    List<Map> existingTrees = retrieveTask4Trees(catalog, template);

    // Each tree is written to its own XML file in the export directory.
    if (!existingTrees.isEmpty()) {
      for (Map existingTree : existingTrees) {
        // For example, type "Tree" and name "Café Order" give "Tree-CafeOrder.xml".
        String treeFileName = toFileName((String)existingTree.get("type")) + "-" + toFileName((String)existingTree.get("name")) + ".xml";
        File treeXmlFile = new File(exportZipDirectory + File.separator + treeFileName);
        if (!treeXmlFile.exists()) {
          treeXmlFile.createNewFile();
        }
        logger.debug(loggerID + " Creating Kinetic Task 4+ Tree XML file: " + treeXmlFile.getName());
        // FileWriter overwrites any earlier file of the same name; the tree's structure string
        // follows the XML declaration as-is.
        FileWriter fw = new FileWriter(treeXmlFile.getAbsoluteFile());
        BufferedWriter bw = new BufferedWriter(fw);
        bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        bw.newLine();
        bw.write((String)existingTree.get("structure"));
        bw.close();
      }
    }
  }

  /**
   * Strips accents, then removes spaces; other punctuation is kept.
   */
  public static String toFileName(String string) {
    return StringUtils.replace(StringUtils.stripAccents(string), " ", "");
  }

}
