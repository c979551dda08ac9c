/*
 * Imports an exported template, given either as a zip or as an extracted folder of form XML files,
 * into an AR System server through a destination HelperContext. runLogic reads the template record
 * first and keeps its category, instance ID, data set and category ID, which handleSubstitutions
 * puts into every form's qualification, so each later step depends on that read. If no overwrite
 * is confirmed and the destination user can already see the template, it returns a difference
 * report built from FormComparison results and writes nothing; otherwise it merges and deletes
 * records form by form through processUpdate. For templates on the Task 4+ engine, tree files are
 * also compared with or sent to the task server, and server trees missing from the import are
 * archived. A successful run sets an action field on the template record and deletes the import
 * folder; main drives the same path from console input.
 */
package com.kd.kineticSurvey.migration;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.StatusInfo;
import com.bmc.arsys.api.Value;
import com.kd.arsHelpers.ArsHelper;
import com.kd.arsHelpers.HelperContext;
import com.kd.arsHelpers.SimpleEntry;
import com.kd.arsXml.ArsXmlDocument;
import com.kd.kineticSurvey.impl.RemedyHandler;
import com.kd.kineticSurvey.impl.SurveyUtilities;
import com.kd.kineticSurvey.migration.report.Diff;
import com.kd.kineticSurvey.migration.report.DiffTask4Tree;
import com.kd.kineticSurvey.migration.report.TemplateImportReport;
import com.norlelio.core.v1.utils.XmlUtils;
import com.norlelio.ksr.adapter.Adapter;
import com.norlelio.ksr.adapter.AdapterContext;
import com.norlelio.ksr.adapter.AdapterFactory;
import com.norlelio.ksr.config.AdapterFactoryManager;
import com.norlelio.ksr.config.TaskIntegrationManager;
import com.norlelio.ksr.models.Catalog;
import com.norlelio.ksr.models.Template;
import com.norlelio.ksr.web.servlets.UploadFile;
import com.norlelio.request.task.TaskApiCall;
import com.norlelio.request.task.TaskIntegrationAdapter;
import com.norlelio.request.task.TaskIntegrator;
import com.norlelio.request.task.TaskRestApi;
import com.norlelio.request.task.TaskServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.xml.xpath.XPathConstants;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Holds the state of one import: the destination connection and path given at construction, the
 * template identifiers that runLogic reads from the import, and the overwrite and create-date
 * options; each run overwrites those identifiers.
 */
public class TemplateImport {
  
  /**
   * Null until runLogic reads them from the first template record; handleSubstitutions,
   * getFormDifferences and processComplete all need them set first.
   */
  private String category;
  private String dataSet;
  private String templateInstanceId;
  private String categoryId;
  /**
   * Connection to the destination server: the ArsHelper objects that read, compare and write
   * records are built on it, while the name and access checks also use RemedyHandler's default
   * context.
   */
  private HelperContext destContext;
  private String pathToZip;
  private String resultMessage;
  private static final Logger logger = Logger.getLogger(TemplateImport.class);
  /**
   * Prefix put in front of every log message from this class.
   */
  private static String loggerID = "MIGN"+"::";
  /**
   * An empty string means no overwrite was confirmed, which lets runLogic stop at the difference
   * report; any other value, even a single space, skips both existence checks and imports at once.
   */
  private String overwriteConfirm = "";
  /**
   * When true, processUpdate drops field 3 from each entry it merges.
   */
  private boolean resetCreateDate = false;
  
  /**
   * Used by main, which fills the connection and path through getUserInput before calling run.
   */
  public TemplateImport() {
  }
  
  /**
   * Delegates with no overwrite confirmation and with create dates kept.
   */
  public TemplateImport(HelperContext destContext, String pathToZip) {
    this(destContext, pathToZip, "", false);
  }
  
  public TemplateImport(HelperContext destContext, String pathToZip, String overwriteConfirm) {
    this(destContext, pathToZip, overwriteConfirm, false);
  }
  
  public TemplateImport(HelperContext destContext, String pathToZip, String overwriteConfirm, boolean resetCreateDate) {
    this.destContext = destContext;
    this.pathToZip = pathToZip;
    this.overwriteConfirm = overwriteConfirm;
    this.resetCreateDate = resetCreateDate;
  }

  public static void main(String[] args) {
    try {
      TemplateImport templateImport = new TemplateImport();
      BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
      // Prompts for the server, credentials and zip path and stores them on the instance; no
      // connection is opened by this step.
      templateImport.getUserInput(stdin);
      // Outside the web application nothing sets up the data directory (its work folder takes the
      // unzipped files; -Ddata.directory as for the web application), the default connection or the
      // adapters: the typed connection serves as both.
      String dataDirectory = System.getProperty("data.directory", "target/data");
      new File(dataDirectory, "config").mkdirs();
      SurveyUtilities.loadSurveyProperties(null, dataDirectory);
      HelperContext typed = templateImport.getDestContext();
      RemedyHandler.setDefaultHelperContext(typed);
      AdapterFactoryManager.setAdapterFactory(new AdapterFactory(new AdapterContext(typed.getUserName(),
        typed.getPassword(), typed.getServerName(), typed.getTcpPort(), typed.getRpcPort())));
      // Built from the same typed context, so tree listing and import calls also use the typed
      // server and credentials.
      TaskIntegrationManager.setTaskIntegrator(TaskIntegrationManager.buildTaskIntegrator(typed));
      System.out.println("PROCESSING TEMPLATE FILES...");
      // No overwrite value is set on this path, so if the template already exists the returned
      // text is the difference report rather than the import summary.
      String message = templateImport.run();
      System.out.print(message);
    } catch (Exception e) {
      // Any failure, such as a non-numeric port or an invalid zip path, prints its stack trace to
      // standard output and ends the process with status 1.
      e.printStackTrace(System.out);
      System.exit(1);
    }
  }
  
  /**
   * This method reads through the forms and checks for differences between 
     the imported XML data, and the system data
   * @param importFile the directory holding the imported XML files
   * @param importTaskTrees whether Kinetic Task 4+ trees are compared as well
   */
  private List<Diff> getFormDifferences(File importFile, boolean importTaskTrees) throws Exception {
    
    // Receives one Diff per form that has records in the import, then at most one tree diff; a
    // form with no XML file, or whose file yields no entries, adds nothing.
    List<Diff> differences = new ArrayList<Diff>();
    
    List<String[]> formsAndQuals = MigrationConstants.getFormsAndQuals();
    
    for (String[] formAndQual:formsAndQuals) {
      String form = formAndQual[0];
      String qual = formAndQual[1];
      // The third element names a Diff subclass in the report subpackage, built reflectively
      // below; e.g. a third element X gives com.kd.kineticSurvey.migration.report.X, which needs a
      // public no-argument constructor for newInstance.
      String diffClass = this.getClass().getPackage().getName()+".report."+formAndQual[2];
      // Placeholders are filled from the fields runLogic set, so this method gives correct
      // qualifications only after the template record has been read.
      qual = handleSubstitutions(qual);
      
      if (logger.isDebugEnabled()) {
        logger.debug(loggerID+" HANDLING: "+form);
      }

      File xmlDocFile = new File(importFile.getAbsolutePath()+File.separatorChar+form+".xml");
      
      List<SimpleEntry> thisSimpleEntries = new ArrayList<SimpleEntry>();
      if (xmlDocFile.exists()) {
        ArsXmlDocument xmlDoc = new ArsXmlDocument();
        xmlDoc.setParentDirectory(importFile.getAbsolutePath());
        List list = xmlDoc.unMarshall(importFile.getAbsolutePath()+File.separatorChar+form+".xml");      
        Entry[] entries = (Entry[]) list.toArray(new Entry[list.size()]);
        ArsHelper tmpHelper = new ArsHelper(getDestContext(),form);
        thisSimpleEntries = tmpHelper.transformToSimpleEntries(entries);
      } 
      
      if (thisSimpleEntries != null && !thisSimpleEntries.isEmpty()) {
        ArsHelper destHelper = new ArsHelper(getDestContext(),form);
        // Pulls the destination records that match the substituted qualification, the same set the
        // real import compares against.
        List destRecords = destHelper.doGetSimpleEntryList(qual);
        // Records are paired on the key field, so the create, delete and update sets here are the
        // ones processUpdate would apply.
        FormComparison fc = new FormComparison(thisSimpleEntries, destRecords, MigrationConstants.KS_KEY_FIELD_ID);
        UpdatedRecords updatedRecordsObject = fc.buildUpdatedRecords();
        
        Diff fd = (Diff)Class.forName(diffClass).newInstance();
        fd.setup(form, updatedRecordsObject.getRecordsToCreate(), updatedRecordsObject.getRecordsToDelete(),updatedRecordsObject.getUpdatedRecords());
        differences.add(fd);
        
      } 
    }
    
    // check if there are task trees to be imported / updated
    if (importTaskTrees) {
      // The template is looked up by the instance ID read from the import, together with its
      // attributes and catalog, because listTask4Trees takes the task server and source names from
      // them.
      Adapter systemAdapter = AdapterFactoryManager.getAdapterFactory().getSystemAdapter();
      
      Template templateObject = systemAdapter.retrieveTemplate(Template.INSTANCE_ID.equalTo(this.templateInstanceId));
      templateObject.setAttributes(systemAdapter.retrieveAttributesByParentId(templateObject.getInstanceId()));
      Catalog catalogObject = systemAdapter.getCatalogByInstanceId(templateObject.getCatalogId());

      // Only a template whose application and task engine equal both strings exactly takes part;
      // any other template yields no tree diff.
      if ("Kinetic Request".equals(templateObject.getApplication()) && "Kinetic Task 4+".equals(templateObject.getTaskEngine())) {
        List<String> existingTreeNames = new ArrayList<String>();
        // A failed listing is kept rather than thrown: the existing names stay empty, so every
        // imported tree shows as one to create and the exception travels on the diff.
        Exception task4ApiException = null;
        try {
          List<Map> existingTrees = this.listTask4Trees(catalogObject, templateObject);
          for (Map existingTree : existingTrees) {
            existingTreeNames.add((String)existingTree.get("name"));
          }
        }
        catch (Exception e) {
          task4ApiException = e;
        }
        
        List<String> thisTreeNames = new ArrayList<String>();
        File importFileDirectory = new File(importFile.getAbsolutePath());
        // Only files named Tree-*.xml or LocalRoutine-*.xml are read here, while importTask4Trees
        // reads every .xml file; a file counts when it has both /tree and /tree/taskTree nodes.
        String[] thisTreeFiles = importFileDirectory.list(new WildcardFileFilter(new String[] { "Tree-*.xml", "LocalRoutine-*.xml" }));
        for (String treeFile : thisTreeFiles) {
          org.w3c.dom.Document xmlDocument = XmlUtils.buildDocument(new FileInputStream(importFileDirectory.getAbsolutePath() + File.separator + treeFile));
          if (xmlDocument != null) {
            Node treeNode = (Node)XmlUtils.query(xmlDocument, "/tree", XPathConstants.NODE);
            if (treeNode == null) {
              // ignore
            } else {
              Node taskTreeNode = (Node)XmlUtils.query(xmlDocument, "/tree/taskTree", XPathConstants.NODE);
              if (taskTreeNode == null) {
                // ignore
              } else {
                // Uses the same /tree/taskTree/name path that importTask4Trees sends as the tree
                // name, so the two lists compare like for like.
                String treeName = (String)XmlUtils.query(xmlDocument, "/tree/taskTree/name");
                XmlUtils.query(xmlDocument, "/tree/type");
                thisTreeNames.add(treeName);
              } 
            } 
          }
        } 
        
        // now compare lists
        List<String> treesToCreate = new ArrayList<String>();
        List<String> treesToDelete = new ArrayList<String>();
        List<String> treesToUpdate = new ArrayList<String>();
        // Example: the import holds A and B and the server holds A and C; A goes to update, B to
        // create and C to delete.
        for (String thisTreeName : thisTreeNames) {
          if (existingTreeNames.contains(thisTreeName)) {
            treesToUpdate.add(thisTreeName);
          } else {
            treesToCreate.add(thisTreeName);
          }
        }
        for (String existingTreeName: existingTreeNames) {
          if (!thisTreeNames.contains(existingTreeName)) {
            treesToDelete.add(existingTreeName);
          }
        }
        
        // A tree diff is added only when some list is non-empty, so with no tree files and no
        // server trees nothing is reported, even when the listing failed.
        if (!treesToCreate.isEmpty() || !treesToDelete.isEmpty() || !treesToUpdate.isEmpty()){
          DiffTask4Tree task4TreeDiff = new DiffTask4Tree();
          task4TreeDiff.setup(null, treesToCreate, treesToDelete,treesToUpdate);
          if (task4ApiException != null) {
             task4TreeDiff.setException(task4ApiException);
          }
          differences.add(task4TreeDiff);
        }
      } 
    } 
    return differences;
  }
  
  public String getCategory() {
    return category;
  }
  
  public String getCategoryId() {
    return this.categoryId;
  }
  
  public String getTemplateInstanceId() {
    return this.templateInstanceId;
  }
  
  /**
   * Formatting is left to TemplateImportReport, which writes into the builder passed to it.
   */
  private String generateDiffReport(File importFiles, List<Diff> formDiffs) {
    StringBuilder reportStr = new StringBuilder();
    
    TemplateImportReport report = new TemplateImportReport();    
    report.runReport(reportStr, importFiles, formDiffs);
    
    return reportStr.toString();
  }
  
  /**
   * Runs the overall process for moving data from the source to the destination
   * application server.
   * 
   * @throws Exception 
   */
  public String run() throws Exception {

    // The path must exist and its text must contain .zip somewhere, e.g. /tmp/a.zip passes; it is
    // unzipped into the work directory and imported with tree import switched on.
    String zipFilePath = getPathToZip();
    File file = new File(zipFilePath);

    //if the selected import file exists and it is a zip file
    //Run the import functionality and show a confirmation
    if (file.exists() && zipFilePath.indexOf(".zip") != -1) {
      if (logger.isDebugEnabled()) {
        logger.debug(loggerID+" File and user are valid.  Now unzipping file: "+zipFilePath);
      }
      File importFiles = unzipDir(zipFilePath);
      
      return runLogic(importFiles, true);
    } else {
      throw new Exception("Zip file invalid.  Either the file was not found or it is not a valid zip file.");
    }
  }
  
  /**
   * Check to make sure filepath is a directory, and then runs the overall process for moving data from the source to the destination
   * application server.
   * 
   * @throws Exception 
   */
  public String runLean() throws Exception {

    // The path is taken as an already extracted folder; tree import and tree diffs are off, and
    // runLogic deletes this folder after a successful import just as it does an unzipped one.
    String xmlFilePath = getPathToZip();
    File importFiles = new File(xmlFilePath);

    //if the selected path to XML files is a directory
    if (!importFiles.isDirectory()) {
      throw new Exception("Path for import is invalid: "+xmlFilePath);
    } else if (logger.isDebugEnabled()) {
      logger.debug(loggerID+" Path is valid:"+xmlFilePath);
    }
    return runLogic(importFiles, false);
  }
  
  /**
   * Reads the template file first, since its values fill every later qualification, then picks
   * between reporting and importing: with no overwrite confirmed and the template visible to the
   * destination user it returns the diff report; if only the default context finds it, it throws;
   * otherwise it imports each form, then trees, then marks completion and deletes the folder.
   */
  private String runLogic(File importFiles, boolean importTaskTrees) throws Exception {
    ArsXmlDocument xmlTemplateDoc = new ArsXmlDocument();	   
	// Only the template form's file is required; a file that yields no entries stops the import
	// below.
	List templateEntryList = xmlTemplateDoc.unMarshall(importFiles.getAbsolutePath()+File.separatorChar+MigrationConstants.SURVEY_TEMPLATE_FORM+".xml");
	Entry[] templateEntryArray = (Entry[]) templateEntryList.toArray(new Entry[templateEntryList.size()]);
	//if any of the ArsXmlDocuments contained no entries throw exception, this file is invalid
	if (templateEntryArray.length == 0) {
	  throw new Exception("Cannot find a valid template.  Looking for: "+importFiles.getAbsolutePath()+File.separatorChar+MigrationConstants.SURVEY_TEMPLATE_FORM+".xml");
	}
	
	//reads the KS_SRV_SurveyTemplate data and pupulates this file's instance data
	if (logger.isDebugEnabled()) {
	  logger.debug(loggerID+" Checking template xml file (KS_SRV_SurveyTemplate).");
	}
	ArsHelper helper = new ArsHelper(destContext,MigrationConstants.SURVEY_TEMPLATE_FORM);
	List simpleEntries = helper.transformToSimpleEntries(templateEntryArray);
	// Only the first entry identifies the template; any further entries in the file do not affect
	// the identifiers.
	SimpleEntry templateEntry = (SimpleEntry) simpleEntries.get(0);
	templateInstanceId = (String) templateEntry.getEntryFieldValue(MigrationConstants.TEMPLATE_INSTANCE_ID);
	category = (String) templateEntry.getEntryFieldValue(MigrationConstants.TEMPLATE_CATEGORY_FIELDID);
	dataSet = (String) templateEntry.getEntryFieldValue(MigrationConstants.TEMPLATE_DATASET_FIELDID);
	categoryId = (String) templateEntry.getEntryFieldValue(MigrationConstants.CATEGORY_ID_FIELDID);
	//check to see if another template exists with same category and name, but has a different instance ID
	ArsHelper defaultHelper = new ArsHelper(RemedyHandler.getDefaultHelperContext(), MigrationConstants.SURVEY_TEMPLATE_FORM);
	// Runs through the default context, so templates the destination user cannot see still count;
	// a clash throws before anything is written.
	checkForTemplateName(templateEntry, defaultHelper);
	
	
	if (overwriteConfirm.equals("")) {
	  // Checked through the destination user's own context: a match means the user can see the
	  // template, so the report is returned instead of importing.
	  boolean exists = checkForTemplateId(templateEntry, helper);
	  if (exists) { 
	    //Run report and return result
	    List<Diff> formDiffs = getFormDifferences(importFiles, importTaskTrees);
        String diffReport = generateDiffReport(importFiles, formDiffs);
        return diffReport;
	  } 
	}
    // Reached when the user's search found nothing. Example: overwrite empty, user search empty,
    // default search finds one record, so the template exists but is hidden from this user and the
    // import stops.
    if (overwriteConfirm.equals("") && checkForTemplateId(templateEntry, defaultHelper)) { 
        //user is not going to overwrite
        String msg = "This template already exists in the system, but you do not have access to it.";
        msg+=" Please contact a Remedy administrator for help.";
        throw new Exception(msg);
    }
    
	//loops through each form and imports data into repository 
	StringBuffer resultMsgBuffer = new StringBuffer();
	StringBuffer exceptionMsgBuffer = new StringBuffer();
	// The summary opens with the template name; one count line per imported form follows.
	resultMsgBuffer.append("\n").append("IMPORT TEMPLATE NAME: ").append(templateEntry.getEntryFieldValue(MigrationConstants.TEMPLATE_NAME_FIELDID)).append("\n");
	List<String[]> formsAndQuals = MigrationConstants.getFormsAndQuals();
	// Forms are handled in the order getFormsAndQuals returns, and an error on a required form
	// stops the loop with the earlier forms already written.
	for (String[] formAndQual:formsAndQuals) {
	  String form = formAndQual[0];
	  String qual = formAndQual[1];
	  qual = handleSubstitutions(qual);

	  if (logger.isDebugEnabled()) {
        logger.debug(loggerID+" HANDLING: "+form);
      }

	  File xmlDocFile = new File(importFiles.getAbsolutePath()+File.separatorChar+form+".xml");
	  
	  List<SimpleEntry> thisSimpleEntries = new ArrayList<SimpleEntry>();
      if (xmlDocFile.exists()) {
        ArsXmlDocument xmlDoc = new ArsXmlDocument();	    
        xmlDoc.setParentDirectory(importFiles.getAbsolutePath());
        List list = xmlDoc.unMarshall(importFiles.getAbsolutePath()+File.separatorChar+form+".xml");      
        Entry[] entries = (Entry[]) list.toArray(new Entry[list.size()]);
        ArsHelper tmpHelper = new ArsHelper(getDestContext(),form);
        thisSimpleEntries = tmpHelper.transformToSimpleEntries(entries);
      } 
	  
	  if (thisSimpleEntries != null && thisSimpleEntries.size() > 0) {
		ArsHelper destHelper = new ArsHelper(getDestContext(),form);
		
	    //pull down the matching destination records
		List destRecords = destHelper.doGetSimpleEntryList(qual);
		//compares source and destination records, creating add, update, delete sets
		FormComparison fc = new FormComparison(thisSimpleEntries, destRecords, MigrationConstants.KS_KEY_FIELD_ID);
		// The same comparison as in getFormDifferences, but here the result is applied instead of
		// reported.
		UpdatedRecords records = fc.buildUpdatedRecords();
		
		//create, update, delete the appropriate records in the destination form
		String message = "";
		try {
          message = processUpdate(destHelper, records);
          // The count is the number of records in the import file, not the number changed on the
          // server.
          resultMsgBuffer.append(" -").append(form).append(": ").append(thisSimpleEntries.size()).append("\n");
        } catch (ARException processErr) {
          
          // Only forms listed as optional tolerate an ARException: the form is added to the
          // exception list and the loop continues; on any other form the ARException is wrapped
          // and the whole import stops.
          if (MigrationConstants.getOptionalForms().contains(form)) {
            if (logger.isDebugEnabled()) {
              logger.debug(loggerID+" Non-fatal exception encountered while importing form: "+form);
              logger.debug(loggerID+"  Actual exception: ");
              for (StatusInfo statusInfo: processErr.getLastStatus()) {
                logger.debug(loggerID+statusInfo.getMessageText() + statusInfo.getAppendedText());
              }
            }
            exceptionMsgBuffer.append(" -").append(form).append(": ").append(thisSimpleEntries.size()).append("\n");
          } else {
            throw new Exception(processErr); 
          }
        } catch (Exception e) {
          throw e; 
        }
	  }
	}
	
	// check if there are task trees to be imported / updated
	if (importTaskTrees) {
	  Adapter systemAdapter = AdapterFactoryManager.getAdapterFactory().getSystemAdapter();
      
      Template templateObject = systemAdapter.retrieveTemplate(Template.INSTANCE_ID.equalTo(this.templateInstanceId));
      templateObject.setAttributes(systemAdapter.retrieveAttributesByParentId(templateObject.getInstanceId()));
      Catalog catalogObject = systemAdapter.getCatalogByInstanceId(templateObject.getCatalogId());


      // Same application and engine test as in getFormDifferences; importTask4Trees writes its own
      // soft failures into the summary.
      if ("Kinetic Request".equals(templateObject.getApplication()) && "Kinetic Task 4+".equals(templateObject.getTaskEngine())) {
        importTask4Trees(catalogObject, templateObject, importFiles, resultMsgBuffer);
      } 
	}
	
	// Runs only after every form and tree step has finished, so an earlier exception leaves the
	// template record unchanged; failures inside it do not stop the import.
	processComplete();
	if (logger.isDebugEnabled()) {
      logger.debug(loggerID+" Deleting imported files: "+importFiles.getName());
    }
	// The extracted directory is deleted only on success, so a failed import leaves the extracted
	// files in place.
	UploadFile.deleteDirectory(importFiles);
	// Summary first, then the optional-form section, which is empty when no optional form failed.
	return createImportMessage(resultMsgBuffer.toString())+createExceptionMessage(exceptionMsgBuffer.toString());
  }
  
  
  
  /**
   * helper method that handles the interaction between the destination form
   * to perform the create, update and delete
   */
  private String processUpdate(ArsHelper destHelper, UpdatedRecords records) throws Exception {
	if (logger.isDebugEnabled()) {
	  logger.debug(loggerID+" Comparing source and destination records for "+destHelper.getFormName());
	}
	//separate the SimpleEntries into their types (create, update, delete)
    Entry[] recordsToCreate = destHelper.transformToArsEntryArray(records.getRecordsToCreate(), destHelper.getHelperContext().getContext());
	Entry[] recordsToUpdate = destHelper.transformToArsEntryArray(records.getUpdatedRecords(), destHelper.getHelperContext().getContext());
	// Creates and updates go through one merge loop, creates first: e.g. 2 creates and 3 updates
	// give an array of 5 with the creates at positions 0 and 1.
	Entry[] arsUpdates = new Entry[recordsToUpdate.length+recordsToCreate.length];
	System.arraycopy( recordsToCreate, 0, arsUpdates, 0, recordsToCreate.length );
	System.arraycopy( recordsToUpdate, 0, arsUpdates, recordsToCreate.length, recordsToUpdate.length );
	
	for (Entry entry:arsUpdates) {

      // Fields to drop are gathered first and removed after the loop, because removing them while
      // iterating the entry set would disturb that iteration.
      List<Map.Entry<Integer, Value>> entryItemsToRemove = new ArrayList<Map.Entry<Integer, Value>>();
      for (Map.Entry<Integer, Value> entryItem : entry.entrySet()) {
        Integer fieldId = entryItem.getKey();
        Value fieldValue = entryItem.getValue();
  
        // Field 1 is dropped only when it is null, holds a null value or is blank after trimming,
        // so a set value is kept and sent to the merge.
        if (fieldId == 1) {
          // if value is null or empty
          if (fieldValue == null || fieldValue.getValue() == null || fieldValue.getValue().toString().trim().length() == 0) {
            entryItemsToRemove.add(entryItem);
          }
        // if we are resetting the Create Date, say of a Survey that is being re-imported
        } else if (fieldId == 3 && this.resetCreateDate) {
          entryItemsToRemove.add(entryItem);
        } else if (fieldId == 5 || fieldId == 6) {
          // Fields 5 and 6 are dropped from every merged entry, whatever their value.
          entryItemsToRemove.add(entryItem);
        }
      } 
      for (Map.Entry entryItemToRemove : entryItemsToRemove) {
        entry.remove(entryItemToRemove.getKey());
      }
      // 2 is chosen when the entry has no ID or a blank one, 3 otherwise; 3072 is then added, so
      // an entry without an ID merges with 3074 and one with an ID with 3075.
      int mergeType = null == entry.getEntryId() || entry.getEntryId().trim().length() == 0 ? 2 : 3;
      mergeType += 3072;
      // Each entry is merged in its own call, so an ARException part way through leaves the
      // earlier entries already merged.
      destHelper.getHelperContext().getContext().mergeEntry(destHelper.getFormName(), entry, mergeType);
    }
    
    // Deletes run only after every merge has succeeded.
    Entry[] arsDeletes = destHelper.transformToArsEntryArray(records.getRecordsToDelete(), destHelper.getHelperContext().getContext());
    for (int i = 0; i < arsDeletes.length; i++) {
      
      // When the destination user is an admin the entry is deleted outright; for other users it is
      // kept and updated instead.
      if (destContext.isAdminUser()) {
        destHelper.getHelperContext().getContext().deleteEntry(destHelper.getFormName(), arsDeletes[i].getEntryId(), 0);
      } else {
        // Only a field 7 already present in the entry is changed to the text Delete; an entry that
        // holds no field 7 is saved with its values as they are.
        for (Map.Entry<Integer, Value> entryItem : arsDeletes[i].entrySet()) {
          Integer fieldId = entryItem.getKey();
          if (fieldId == 7) {
            entryItem.setValue(new Value("Delete"));
          }
        }
        destHelper.getHelperContext().getContext().setEntry(destHelper.getFormName(), arsDeletes[i].getEntryId(), arsDeletes[i], null, 0);
      } 
    }
    
    // Names the form and the server it was written to, and is also logged at debug level.
    String message = destHelper.getFormName()+" records successfully migrated to "+destHelper.getHelperContext().getContext().getServer();
    if (logger.isDebugEnabled()) {
      logger.debug(loggerID+message);
    }
    return message;
  }
  
  /**
   * This method sets the action field on the KS_SRV_SurveyTemplate record to COMPLETE_IMPORT
   * to signal that the import process has finished.
   */
  private void processComplete() {
	String entryId = "";
	try {
	  String form = MigrationConstants.SURVEY_TEMPLATE_FORM;
	  // Filled from the same fields as the form qualifications, so it targets the imported
	  // template's record.
	  String qual = handleSubstitutions(MigrationConstants.SURVEY_TEMPLATE_QUAL);
	  if (logger.isDebugEnabled()) {
        logger.debug(loggerID+" Getting template from form "+form+" with qualification "+qual);
      }    
	  ArsHelper helper = new ArsHelper(getDestContext(),form);
	  List entries = helper.doGetSimpleEntryList(qual);
      if (logger.isDebugEnabled()) {
        logger.debug(loggerID+" Retrieved "+entries.size()+" entries.");
      }
      // Takes the first match; with no match the array access throws, which the catch below
      // absorbs.
      SimpleEntry template = (SimpleEntry) entries.toArray()[0];
      template.setEntryFieldValue(MigrationConstants.TEMPLATE_ACTION_ONE_FIELDID, "COMPLETE_IMPORT");
      entryId = helper.doSetSimpleEntry(template, true);
      if (logger.isDebugEnabled()) {
        logger.debug(loggerID+" set _Action1 on record "+entryId+" to signal import process is complete.");
      }
	} catch (Exception e 
      ) {
      // Any failure is only logged at debug level and goes no further, so runLogic still returns
      // its import summary.
      if (logger.isDebugEnabled()) {
        logger.debug(loggerID+" Exception caught trying to complete the import process. "+e.toString());
      }
    } 
  }
  
  /**
   * Reads user input including the destination server and login credentials and the
   * path of the template zip, then populates the destination fields
   */
  private void getUserInput(BufferedReader stdin) throws Exception {
	System.out.println("*******************************");
	System.out.println("--KINETIC SURVEY/REQUEST IMPORT TOOL---");
	
	String destPort = "";

	System.out.print("DESTINATION ARS Server(append :Port, if needed):");
	String destServer = stdin.readLine();
	  // Text after the first colon is taken as the port. Without a colon, the port stays empty and
	  // 0 is passed below, so the default port is used.
	  if (destServer.indexOf(":") != -1) {
		destPort = destServer.substring(destServer.indexOf(":")+1);
		destServer = destServer.substring(0,destServer.indexOf(":"));
	  } 
	System.out.print("DESTINATION Username:");
	String user = stdin.readLine();
	System.out.print("DESTINATION Pwd:");
	String pwd = stdin.readLine();
	// Only the password gets an empty default when input ends.
	if (pwd == null) {
	  pwd = "";
	}
	
	// Example: server:2020 gives server and port 2020, while server alone gives port 0; a
	// non-numeric port makes parseInt throw, which ends main with status 1.
	HelperContext thisContext = new HelperContext(user, pwd, destServer, destPort.trim().length() == 0 ? 0 : Integer.parseInt(destPort.trim()),0);
	thisContext.setClientType(34);
	
	
	System.out.print("Template Zip to Import:");
	// Stored exactly as typed; run later checks that it exists and contains .zip.
	String outputDir = stdin.readLine();
	setPathToZip(outputDir);

	setDestContext(thisContext);
  }
  
  /**
   * Unzips zipped importfiles to a temporary directory on the application server
   */
  private File unzipDir(String zipFilePath) {
	File zipFile = new File(zipFilePath);
	String fileName = zipFile.getName();
	File extractTmpDir = new File(SurveyUtilities.getWorkDirectory());
	extractTmpDir.mkdir();
	// The extraction folder is named after the zip with its .zip text removed, e.g. survey.zip
	// becomes survey under the work directory; mkdir does nothing when the folder already exists.
	File extractDir = new File(extractTmpDir, fileName.replaceAll(".zip", ""));
	extractDir.mkdir();
	// unzips the imported file into files on the server
	UnzipDir.unzipDir(zipFilePath, extractDir.getAbsolutePath());  
	return extractDir;
  }
  
  /**
   * Handles the substitution of the qualification parameters with the actual values e.g. Category.
   */
  private String handleSubstitutions(String qualification) {
    // Each placeholder constant is used as a regular expression and every match is replaced with
    // the current field value, quoted so it goes in literally; e.g. a category of A$1 is inserted
    // as A$1 and not read as a group reference.
    qualification = qualification.replaceAll(MigrationConstants.CATEGORY_NAME, literalReplacement(category));
	qualification = qualification.replaceAll(MigrationConstants.TEMPLATE_ID, literalReplacement(templateInstanceId));
	qualification = qualification.replaceAll(MigrationConstants.DATA_SET_NAME, literalReplacement(dataSet));	
	qualification = qualification.replaceAll(MigrationConstants.CATEGORY_ID, literalReplacement(categoryId));
    return qualification;
  }

  /**
   * Keeps '$' and '\' in a substituted value from being read as group references.
   */
  private static String literalReplacement(String value) {
    // Null passes through unchanged; e.g. $5 becomes \$5, which replaceAll then writes back as $5.
    return value == null ? null : Matcher.quoteReplacement(value);
  }

  /**
   * Helper method to generate the result message.
   */
  private String createImportMessage(String message) {
    StringBuffer fullMessage = new StringBuffer();
    fullMessage.append("KINETIC SURVEY/REQUEST IMPORT\n");
    fullMessage.append("KINETIC SURVEY/REQUEST VERSION: "+MigrationConstants.KINETICSURVEY_VERSION+"\n");
    fullMessage.append("IMPORTER VERSION: "+MigrationConstants.MIGRATION_VERSION+"\n");
    // The header carries the product and importer version constants and the time of the run in
    // DATE_FORMAT, followed by the per-form counts.
    fullMessage.append("IMPORTED ON: "+new SimpleDateFormat(MigrationConstants.DATE_FORMAT).format(new Date())+"\n");
    fullMessage.append("IMPORTED FILES: (count) \n");        
    fullMessage.append(message);
    return fullMessage.toString();
  }
          
  /**
   * Helper method to generate the result message.
   */
  private String createExceptionMessage(String msg) {
    StringBuffer fullMsg = new StringBuffer();
    // Empty input gives an empty string, so nothing is appended when no optional form failed;
    // otherwise the list is wrapped in HTML div elements under a fixed header.
    if (msg.length() > 0) {
      fullMsg.append("\n");
      fullMsg.append("<div class=\"uniqueIdMsg\">\n");
      fullMsg.append("<div class=\"uniqueIdMsgHeader\">");
      fullMsg.append("There were some forms that contained records with unique index errors.  ");
      fullMsg.append("These records were skipped by the import process, and may require manual attention:\n");
      fullMsg.append("</div>\n");
      fullMsg.append(msg);
      fullMsg.append("</div>\n");
    }
    return fullMsg.toString();  
  }
  
  /**
   * This method checks to see if any template records exist in the database with the same category and name, 
   * but a different instance ID.  If it does, then the import cannot continue due to the field index
   */
  private void checkForTemplateName(SimpleEntry template, ArsHelper helper) throws Exception {
    String category_template = (String)template.getEntryFieldValue("600000500");
    String name = (String)template.getEntryFieldValue("700001000");
    String instanceId = (String)template.getEntryFieldValue("179");
    // Finds records whose fields 600000500 and 700001000 equal the imported values while field 179
    // differs. Example: importing category C, name N, ID X finds a record C, N, Y and throws; a
    // record C, N, X is the same template and passes.
    List exists = helper.doGetSimpleEntryList("'600000500'=\""+escapeQualValue(category_template)+"\" AND '700001000'=\""+escapeQualValue(name)+"\" AND '179' != \""+escapeQualValue(instanceId)+"\"");
    if (exists != null && exists.size() > 0) {
      throw new Exception("A template with the same category and name, but different instance ID already exists");
    }
  }
  
  /**
   * This method checks to see if any template record exists in the database with the same instance ID.
   */
  private boolean checkForTemplateId(SimpleEntry template, ArsHelper helper) throws Exception {
    String instanceId = (String)template.getEntryFieldValue("179");
    // True when at least one record has the same value in field 179; the records searched depend
    // on the helper's context, which runLogic relies on by calling this with two contexts.
    List exists = helper.doGetSimpleEntryList("'179' = \""+escapeQualValue(instanceId)+"\"");
    if (exists != null && exists.size() > 0) {
      return true;
    }
    return false;
  }

  /**
   * Doubles double quotes so a value stays inside its quoted string in a qualification.
   */
  private static String escapeQualValue(String value) {
    // Example: a"b becomes a""b inside the quotes; a null value stays null and is joined into the
    // qualification as the text null.
    return value == null ? null : value.replace("\"", "\"\"");
  }
  
  /**
   * Sets the destination HelperContext
   * @param destContext
   */
  public void setDestContext(HelperContext destContext) {
	this.destContext = destContext;
  }
  
  /**
   * Sets the path to the zip file to be imported
   * @param pathToZip
   */
  public void setPathToZip(String pathToZip) {
	this.pathToZip = pathToZip;
  }
  
  /**
   *  Retrieves the dest Arsystem Helper Context
   *  @return HelperContext destContext
   */
  public HelperContext getDestContext() {
	return destContext;
  }
  
  /**
   * Retrieves the zipfile's path 
   * @return String pathToZip
   */
  public String getPathToZip() {
	return pathToZip;
  }
  
  /**
   * Retrieves the result message
   * @return String resultMessage
   */
  public String getResultMessage() {
	return resultMessage;
  }

  /**
   * Static Class for /app/api/v1 paths used by the Kinetic Task 4+ API Adapter.
   */
  private static class TaskApiPath {
    /**
     * TREE_LIST is fetched through a TaskRestApi built with the server's application base URL,
     * while TREE_IMPORT and TREE_ARCHIVE are sent through the task integrator by server name.
     */
    public static final String TREE_LIST = "/app/api/v1/trees";
    public static final String TREE_IMPORT = "/app/api/v1/import-tree";
    public static final String TREE_ARCHIVE = "/app/api/v1/archive-trees";
  } 
  
  /**
   * This method is used to retrieve the collection of Kinetic Task 4 trees and routines.
   * 
   * @param catalog the Catalog Object for the task trees list
   * @param template the Template Object for the task trees list
   * @throws Exception
   */
  private List<Map> listTask4Trees(Catalog catalog, Template template) throws Exception {
    // Stays empty when the template is null or the API returns no content.
    List<Map> treeList = new ArrayList<Map>();
        
    if (template != null) {
      /*------------------------------------------------------------------------------
       * Step 1. - Validate template / catalog attributes for task integration
       *-----------------------------------------------------------------------------*/
      String taskServerName = template.getAttributeValue("Task Server Name");
      // The catalog value is used only when the template attribute is absent; a template attribute
      // that is present but blank is kept and fails the check below. Example: template value
      // empty, catalog value S gives empty and throws.
      if (taskServerName == null) {
        taskServerName = catalog.getAttributeValue("Task Server Name");
      }
      String taskSourceName = template.getAttributeValue("Task Source Name");
      if (taskSourceName == null) {
        taskSourceName = catalog.getAttributeValue("Task Source Name");
      }
      
      // These unchecked exceptions are kept on the diff by getFormDifferences and logged as a
      // warning by importTask4Trees.
      if (StringUtils.isBlank(taskServerName)) {
        String message = "The Task Server Name template and catalog attributes are both blank, cannot retrieve existing Kinetic Task 4+ trees";
        throw new RuntimeException(message);
      }
      if (StringUtils.isBlank(taskSourceName)) {
        String message = "The Task Source Name template and catalog attributes are both blank, cannot retrieve existing Kinetic Task 4+ trees";
        throw new RuntimeException(message);
      }
      
      /*------------------------------------------------------------------------------
       * Step 2. - Validate Task Server Name
       *-----------------------------------------------------------------------------*/
      TaskIntegrator taskIntegrator = TaskIntegrationManager.getTaskIntegrator();
      TaskIntegrationAdapter taskIntegratorAdapter = taskIntegrator.getAdapter();
      
      // The name must match a task server configured through the integrator's adapter, or the
      // listing stops here.
      TaskServer taskServer = taskIntegratorAdapter.retrieveTaskServer(taskServerName);
      if (taskServer == null) {
        String message = "The specified task server has not been configured in Kinetic Request: " + taskServerName;
        throw new RuntimeException(message);
      }
      
      /*------------------------------------------------------------------------------
       * Step 3. - Make API Call
       *-----------------------------------------------------------------------------*/
      Map<String,String> apiRequestParameters = new LinkedHashMap<String, String>();
      apiRequestParameters.put("source", taskSourceName);
      // The source name and the template's source group are the request parameters, kept in that
      // order by the LinkedHashMap.
      apiRequestParameters.put("sourceGroup", template.getSourceGroup());
      
      TaskRestApi api = new TaskRestApi(taskServer.getAuthenticationToken(), taskServer.getApplicationBaseUrl());
      try {
        String responseContent = api.get(TaskApiPath.TREE_LIST, apiRequestParameters);
        
        /*------------------------------------------------------------------------------
         * Step 4. - Process Response
         *-----------------------------------------------------------------------------*/
        if (responseContent != null ) {
          // The JSON body is read as an object whose trees member is a list of maps, each holding
          // a name; its message member is only logged.
          Map responseObject =  (Map)JSONValue.parse(responseContent);
          
          logger.debug(loggerID + " Kinetic Task 4+ API: " + (String)responseObject.get("message"));
          
          treeList = (List<Map>)responseObject.get("trees");
        }
      } catch (TaskRestApi.ConnectException e) {
        // Every API failure is rethrown as a RuntimeException carrying only the message text; the
        // original exception is not attached.
        String message = "Failed to connect to the Kinetic Task API: "+e.getMessage();
        throw new RuntimeException(message);
      } catch (TaskRestApi.ApiException e) {
        String message = "Unexpected exception from the Kinetic Task API: "+e.getMessage();
        throw new RuntimeException(message);
      } catch (TaskRestApi.UnexpectedException e) {
        String message = "Unexpected exception from the Kinetic Task API: "+e.getMessage();
        throw new RuntimeException(message);
      } catch (TaskRestApi.UnexpectedResponseException e) {
        String message = "Unexpected exception from the Kinetic Task API: "+e.getMessage();
        throw new RuntimeException(message);
      } catch (Exception e) {
        String message = "Unexpected exception from the Kinetic Task API: "+e.getMessage();
        throw new RuntimeException(message);
      }
    }
    
    return treeList;
  }
  
  /**
   * This method is used to import task 4+ trees and routines for the template from the import files
   * and to archive existing trees that were not imported.
   * 
   * @param catalog the Catalog Object for the task trees list
   * @param template the Template Object for the task trees list
   * @param importFileDirectory the import File directory from the imported zip file
   * @param resultMsgBuffer the string buffer for the result message
   * @throws Exception
   */
  private void importTask4Trees(Catalog catalog, Template template, File importFileDirectory, StringBuffer resultMsgBuffer) throws Exception {
    // For a null template only a debug message is logged below and nothing is added to the
    // summary.
    if (template != null) {
      /*------------------------------------------------------------------------------
       * Step 1. - Validate template / catalog attributes for task integration
       *-----------------------------------------------------------------------------*/
      String taskServerName = template.getAttributeValue("Task Server Name");
      // Same fallback as in listTask4Trees: the catalog value is used only when the template
      // attribute is null.
      if (taskServerName == null) {
        taskServerName = catalog.getAttributeValue("Task Server Name");
      }
      String taskSourceName = template.getAttributeValue("Task Source Name");
      if (taskSourceName == null) {
        taskSourceName = catalog.getAttributeValue("Task Source Name");
      }
      
      // Unlike listTask4Trees, missing settings here add a warning block with a zero count to the
      // summary and return, so the form import still succeeds.
      if (StringUtils.isBlank(taskServerName)) {
        String message = "The Task Server Name template and catalog attributes are both blank, cannot import Kinetic Task 4+ trees";
        logger.debug(message);
        resultMsgBuffer.append("\n").append("IMPORTED (0) TASK 4+ TREES / ROUTINES\n\n").append("<div class='alert alert-warning'>").append(message).append("</div>\n");
        return;
      }
      if (StringUtils.isBlank(taskSourceName)) {
        String message = "The Task Source Name template and catalog attributes are both blank, cannot import Kinetic Task 4+ trees";
        logger.debug(message);
        resultMsgBuffer.append("\n").append("IMPORTED (0) TASK 4+ TREES / ROUTINES\n\n").append("<div class='alert alert-warning'>").append(message).append("</div>\n");
        return;
      }
      
      /*------------------------------------------------------------------------------
       * Step 2. - Validate Task Server Name
       *-----------------------------------------------------------------------------*/
      TaskIntegrator taskIntegrator = TaskIntegrationManager.getTaskIntegrator();
      TaskIntegrationAdapter taskIntegratorAdapter = taskIntegrator.getAdapter();
      
      TaskServer taskServer = taskIntegratorAdapter.retrieveTaskServer(taskServerName);
      if (taskServer == null) {
        String message = "The specified task server has not been configured in Kinetic Request: " + taskServerName;
        logger.warn(loggerID + " " + message);
        resultMsgBuffer.append("\n").append("IMPORTED (0) TASK 4+ TREES / ROUTINES\n\n").append("<div class='alert alert-warning'>").append(message).append("</div>\n");
        return;
      }
      
      /*------------------------------------------------------------------------------
       * Step 3. - Get List of Existing Tree Names
       *-----------------------------------------------------------------------------*/
      List<String> importedTreeNames = new ArrayList<String>();

      // If listing fails this stays empty, so Step 5 archives nothing.
      List<String> existingTreeNames = new ArrayList<String>();
      try {
        // listTask4Trees checks the same names and server again before calling the API.
        for (Map existingTree : listTask4Trees(catalog, template)) {
          existingTreeNames.add((String)existingTree.get("name"));
        }
      } catch (Exception e) {
        logger.warn("Failed to retrieve existing Task 4 Trees", e);
      }
      
      /*------------------------------------------------------------------------------
       * Step 4. - Import Task 4+ Trees
       *-----------------------------------------------------------------------------*/
      FileFilter xmlFileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathName) {
          return pathName.isFile() && pathName.getName().endsWith(".xml");
        }
      };      
      // Every regular .xml file in the folder is tried, form files included; files without /tree
      // and /tree/taskTree nodes are skipped.
      for (File importFile : importFileDirectory.listFiles(xmlFileFilter)) {
        // Opened here and closed in finally, so each file is released even when parsing or the API
        // call fails.
        FileInputStream inputStream = null;
        try {
          inputStream = new FileInputStream(importFile);
          org.w3c.dom.Document xmlDocument = XmlUtils.buildDocument(inputStream);
          
          Node treeNode = (Node)XmlUtils.query(xmlDocument, "/tree", XPathConstants.NODE);
          if (treeNode == null) {
            // ignore
          } else {         
            Node taskTreeNode = (Node)XmlUtils.query(xmlDocument, "/tree/taskTree", XPathConstants.NODE);
            if (taskTreeNode == null) {
              // ignore
            } else {
              String treeName = (String)XmlUtils.query(xmlDocument, "/tree/taskTree/name");
              String treeType = (String)XmlUtils.query(xmlDocument, "/tree/type");
              
              // The body carries source, source group, tree name, type, status and the whole /tree
              // node serialised as XML text under structure, all sent as one JSON object.
              Map<String,String> postBodyParameters = new LinkedHashMap<String,String>();
              postBodyParameters.put("source", taskSourceName);
              postBodyParameters.put("sourceGroup", template.getSourceGroup());
              postBodyParameters.put("name", treeName);
              postBodyParameters.put("type", treeType);
              postBodyParameters.put("status", (String)XmlUtils.query(xmlDocument, "/tree/status"));
              postBodyParameters.put("structure", XmlUtils.toString(treeNode));
              
              // Sent by task server name through the integrator and tagged with the template's
              // instance ID as the record.
              taskIntegrator.execute(new TaskApiCall()
                .setApiRequestContent(JSONObject.toJSONString(postBodyParameters))
                .setApiRequestPath(TaskApiPath.TREE_IMPORT)
                .setEvent("Import Tree")
                .setRecordId(template.getInstanceId())
                .setTaskServerName(taskServerName));
              
              // Only names whose import call returned without an exception are recorded; Step 5
              // archives every existing name not recorded here.
              importedTreeNames.add(treeName);
              
              // The header is appended once, the first time any tree is imported, found by
              // searching the buffer for its text.
              if (resultMsgBuffer.indexOf("IMPORTED TASK 4+ TREES / ROUTINES") == -1) {
                resultMsgBuffer.append("\n").append("IMPORTED TASK 4+ TREES / ROUTINES").append("\n");
              }
              resultMsgBuffer.append(" -").append(treeType).append(": ").append(treeName).append("\n");
            } 
          }
        } catch (FileNotFoundException e) {
          // Read, parse and API failures for one file are logged at debug level, and the loop
          // moves on to the next file.
          logger.debug(loggerID + " Failed to read the import file: " + importFile.getName(), e);
        } catch (Exception e) {
          logger.debug(loggerID + " Failed to import the Kinetic Task 4 Tree / Routine: " + importFile.getName(), e);
        } finally {
          if (inputStream != null) {
            try {
              inputStream.close();
            } catch (IOException e) {
              logger.debug(loggerID + " Failed to close the import file: " + importFile.getName(), e);
            }
          }
        }
      } 
      
      /*------------------------------------------------------------------------------
       * Step 5. - Archive Task 4+ Trees
       *-----------------------------------------------------------------------------*/
      for (String existingTreeName: existingTreeNames) {
        // Example: existing A and C with A and B imported; only C is archived.
        if (!importedTreeNames.contains(existingTreeName)) {
          Map<String,String> postBodyParameters = new LinkedHashMap<String,String>();
          postBodyParameters.put("source", taskSourceName);
          postBodyParameters.put("sourceGroup", template.getSourceGroup());
          postBodyParameters.put("name", existingTreeName);
        
          // Archive calls sit outside any try, so a failure here propagates out of runLogic before
          // processComplete and before the folder is deleted.
          taskIntegrator.execute(new TaskApiCall()
            .setApiRequestContent(JSONObject.toJSONString(postBodyParameters))
            .setApiRequestPath(TaskApiPath.TREE_ARCHIVE)
            .setEvent("Archive Trees")
            .setRecordId(template.getInstanceId())
            .setTaskServerName(taskServerName));
          
          // As with the import header, this one is appended only once, before the first removed
          // tree.
          if (resultMsgBuffer.indexOf("REMOVED TASK 4+ TREES / ROUTINES") == -1) {
            resultMsgBuffer.append("\n").append("REMOVED TASK 4+ TREES / ROUTINES").append("\n");
          }
          resultMsgBuffer.append(" -").append(existingTreeName).append("\n");
        }
      }
    } else {
      logger.debug(loggerID + " The template could not be found on the system, skip importing the Kinetic Task 4+ trees");
    }
  }
  
}
