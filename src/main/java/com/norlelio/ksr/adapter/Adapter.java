/*
 * Loads and saves ARS-backed model records for one user context, and builds composite objects such
 * as bridge models, catalogs and templates out of several lookups. The get* lookups go through
 * genericGetSingle and genericGetMultiple, which read the factory's cache map for the model class
 * when there is one and query the server when there isn't. The count*, retrieve* and save* methods
 * reach the server directly through genericCount, genericRetrieve, genericRetrieveSingle,
 * genericRetrieveMultiple and genericSave. Each server call turns a KQL expression into a
 * qualification using the model's metadata, opens an ArsHelper for the context's user, and builds
 * model instances from the returned entries with construct. Composite getters load the parent
 * first and then query children by its id or name, so a missing parent skips every child query.
 */
package com.norlelio.ksr.adapter;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.OutputInteger;
import com.bmc.arsys.api.SortInfo;
import com.bmc.arsys.api.StatusInfo;
import com.kd.ksr.profiling.Call;
import com.kd.ksr.profiling.Profiler;
import com.norlelio.kql.Clause;
import com.norlelio.kql.Expression;
import com.norlelio.kql.Query;
import com.norlelio.kql.modeling.Field;
import com.norlelio.ksr.models.Attribute;
import com.norlelio.ksr.models.AttributeDefinition;
import com.norlelio.ksr.models.Bridge;
import com.norlelio.ksr.models.BridgeModel;
import com.norlelio.ksr.models.BridgeModelAttribute;
import com.norlelio.ksr.models.BridgeModelAttributeMapping;
import com.norlelio.ksr.models.BridgeModelMapping;
import com.norlelio.ksr.models.BridgeModelQualification;
import com.norlelio.ksr.models.BridgeModelQualificationMapping;
import com.norlelio.ksr.models.BridgeModelQualificationParameter;
import com.norlelio.ksr.models.BridgedResource;
import com.norlelio.ksr.models.BridgedResourceParameter;
import com.norlelio.ksr.models.CacheEvent;
import com.norlelio.ksr.models.Catalog;
import com.norlelio.ksr.models.ConfigurationItem;
import com.norlelio.ksr.models.DatasetMapping;
import com.norlelio.ksr.models.PageElement;
import com.norlelio.ksr.models.PageEvent;
import com.norlelio.ksr.models.ServiceCatalog;
import com.norlelio.ksr.models.SimpleDataDefinition;
import com.norlelio.ksr.models.TaskServer;
import com.norlelio.ksr.models.Template;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds no per-call state besides its two final collaborators, so every method reads its user and
 * cache configuration from the same context and factory it was built with. Instances are created
 * only from within this package, since the constructor is package-private.
 */
public class Adapter {
    public static final Logger logger = Logger.getLogger(Adapter.class);
    /**
     * Supplies the user handed to each new ArsHelper and the usernames written into trace lines
     * and into saved models.
     */
    private final AdapterContext context;
    /**
     * Consulted only for cache maps: a non-null map for a model class sends get* lookups for that
     * class to the cache instead of the server.
     */
    private final AdapterFactory factory;

    /**
     * Package-private, so instances are obtained through other code in this package that passes in
     * its factory and context.
     */
    Adapter(AdapterFactory factory, AdapterContext context) {
        this.factory = factory;
        this.context = context;
    }

    // Convenience
    public RecordList<Attribute> getAttributesByParentId(String parentId) throws AdapterException {
        // Fetches the child attributes of one parent through the cache-aware path, then attaches a
        // definition to each one, looking every distinct definition id up only once.
        RecordList<Attribute> results = new RecordList<Attribute>();
        RecordList<Attribute> attributes = genericGetMultiple(Attribute.class, Attribute.PARENT_ID.equalTo(parentId));
        Map<String, AttributeDefinition> definitions = new HashMap<String, AttributeDefinition>();
        for (Attribute attribute : attributes) {
            // The map lookup comes before the containsKey check on purpose: a definition id that
            // resolved to null is stored as null, so a second attribute with the same unknown id
            // skips the lookup and still lands in the null branch below.
            AttributeDefinition attributeDefinition = definitions.get(attribute.getDefinitionId());
            // Example: three attributes with definition ids A, A, B cost two definition lookups (A
            // and B); the second A reads its value straight from the map.
            if (!definitions.containsKey(attribute.getDefinitionId())) {
                attributeDefinition = getAttributeDefinitionByInstanceId(attribute.getDefinitionId());
                definitions.put(attribute.getDefinitionId(), attributeDefinition);
            }
            // Attributes whose definition can't be found are logged at warn level and left out of
            // the result, so callers never see an attribute with a null definition from this
            // method.
            if (attributeDefinition == null) {
                logger.warn("Attribute " + attribute.getInstanceId()
                    + " references an "
                    + "attribute definition that does not exist: "
                    + attribute.getDefinitionId());
            } else {
                attribute.setDefinition(attributeDefinition);
                results.add(attribute);
            }
        }
        // The count is reset to the number of attributes kept after filtering, not the number
        // fetched, so a list of 5 with one orphaned attribute reports 4.
        results.setCount(results.size());
        return results;
    }
    public AttributeDefinition getAttributeDefinitionByInstanceId(String instanceId) throws AdapterException {
        // Goes through genericGetSingle, so when AttributeDefinition has a cache map the
        // instance-id expression must match a unique cache index or the call throws.
        AttributeDefinition attributeDefinition = genericGetSingle(AttributeDefinition.class, AttributeDefinition.INSTANCE_ID.equalTo(instanceId));
        return attributeDefinition;
    }
    public AttributeDefinition getAttributeDefinitionByName(String type, String name) throws AdapterException {
        // Both the type and the name must match; the two equality clauses are combined with AND
        // into one expression.
        AttributeDefinition attributeDefinition = genericGetSingle(AttributeDefinition.class, Clause.and(AttributeDefinition.TYPE.equalTo(type), AttributeDefinition.NAME.equalTo(name)));
        return attributeDefinition;
    }
    public Bridge getBridgeByName(String name) throws AdapterException {
        Bridge bridge = genericGetSingle(Bridge.class, Bridge.NAME.equalTo(name));
        return bridge;
    }
    public BridgeModel getBridgeModelByName(String name) throws AdapterException {
        // Children are looked up by the model name that was passed in, not by a value read back
        // from the loaded model.
        BridgeModel model = genericGetSingle(BridgeModel.class, BridgeModel.NAME.equalTo(name));
        if (model != null) {
            RecordList<BridgeModelAttribute> attributes = genericGetMultiple(BridgeModelAttribute.class, BridgeModelAttribute.MODEL_NAME.equalTo(name));
            model.setAttributes(attributes);
            
            // Every qualification gets a fresh empty parameter list before any parameters are
            // attached, so addParameter below always has a list to append to and a qualification
            // with no parameters ends up with an empty list instead of none.
            RecordList<BridgeModelQualification> qualifications = genericGetMultiple(BridgeModelQualification.class, BridgeModelQualification.MODEL_NAME.equalTo(name));
            for (BridgeModelQualification qualification : qualifications) {
               qualification.setParameters(new ArrayList<BridgeModelQualificationParameter>());
            }
            model.setQualifications(qualifications);
            
            // Parameters are fetched for the whole model in one query and then given to their
            // qualification by name; a parameter whose qualification name matches no loaded
            // qualification is dropped without notice.
            RecordList<BridgeModelQualificationParameter> parameters = genericGetMultiple(BridgeModelQualificationParameter.class, BridgeModelQualificationParameter.MODEL_NAME.equalTo(name));
            for (BridgeModelQualificationParameter parameter : parameters) {
                BridgeModelQualification qualification = model.getQualification(parameter.getQualificationName());
                if (qualification != null) qualification.addParameter(parameter);
            }
        }
        return model;
    }
    public BridgeModelMapping getBridgeModelMappingByModelName(String modelName) throws AdapterException {
        // Only mappings whose status equals the literal "Active" are considered, so inactive
        // mappings for the same model never cause the duplicate error below.
        RecordList<BridgeModelMapping> modelMappings = genericGetMultiple(BridgeModelMapping.class, Clause.and(BridgeModelMapping.MODEL_NAME.equalTo(modelName), BridgeModelMapping.STATUS.equalTo("Active")));
        // Two or more active mappings for one model raise an unchecked RuntimeException, not an
        // AdapterException, so callers catching only AdapterException won't catch it.
        if (modelMappings.size() > 1) {
            throw new RuntimeException("Multiple active " + BridgeModelMapping.class.getSimpleName() + " records were found for the \"" + modelName + "\" " + BridgeModel.class.getSimpleName());
        }
        // With zero active mappings nothing further is loaded, and whatever first() yields for an
        // empty list is returned unchanged.
        BridgeModelMapping modelMapping = modelMappings.first();
        if (modelMapping != null) {
            // Attribute and qualification mappings are keyed by the mapping's own name, not by the
            // model name used to find the mapping.
            RecordList<BridgeModelAttributeMapping> attributeMappings = genericGetMultiple(BridgeModelAttributeMapping.class, BridgeModelAttributeMapping.MODEL_MAPPING_NAME.equalTo(modelMapping.getName()));
            modelMapping.setAttributeMappings(attributeMappings);

            RecordList<BridgeModelQualificationMapping> qualificationMappings = genericGetMultiple(BridgeModelQualificationMapping.class, BridgeModelQualificationMapping.MODEL_MAPPING_NAME.equalTo(modelMapping.getName()));
            modelMapping.setQualificationMappings(qualificationMappings);
        }
        return modelMapping;
    }

    // BridgedResource
    public BridgedResource getBridgedResourceByInstanceId(String instanceId) throws AdapterException {
        // The parameters below are fetched only after the resource is found, and keyed by the
        // instance id stored on the loaded record.
        BridgedResource bridgedResource = genericGetSingle(BridgedResource.class, BridgedResource.INSTANCE_ID.equalTo(instanceId));

        if (bridgedResource != null) {
            // Parameters come through the cache-aware path, so a BridgedResourceParameter cache
            // map must have a non-unique index on the resource instance id.
            RecordList<BridgedResourceParameter> parameters = genericGetMultiple(BridgedResourceParameter.class, BridgedResourceParameter.BRIDGED_RESOURCE_INSTANCE_ID.equalTo(bridgedResource.getInstanceId()));
            bridgedResource.setParameters(parameters);
        }

        return bridgedResource;
    }
    public RecordList<BridgedResource> getBridgedResourcesByModelQualification(String formId, String modelName, String qualificationName) throws AdapterException {
        // Form id, model name and qualification name must all match; an empty result returns at
        // once without any parameter query.
        RecordList<BridgedResource> results = genericGetMultiple(BridgedResource.class, Clause.and(BridgedResource.FORM_ID.equalTo(formId), BridgedResource.MODEL_NAME.equalTo(modelName), BridgedResource.QUALIFICATION_NAME.equalTo(qualificationName)));

        for (BridgedResource bridgedResource : results) {
            // Issues one parameter lookup per resource, so a result of N resources costs N further
            // reads from the cache or server.
            RecordList<BridgedResourceParameter> parameters = genericGetMultiple(BridgedResourceParameter.class, BridgedResourceParameter.BRIDGED_RESOURCE_INSTANCE_ID.equalTo(bridgedResource.getInstanceId()));
            bridgedResource.setParameters(parameters);
        }

        return results;
    }
    public BridgedResource getBridgedResourceBySource(String formId, String source, String sourceId) throws AdapterException {
        // Looks a resource up by its form together with an external source name and source id;
        // more than one match is handled by genericGetSingle (a cache-index rule or a server-side
        // multiple-result error).
        BridgedResource bridgedResource = genericGetSingle(BridgedResource.class, Clause.and(BridgedResource.FORM_ID.equalTo(formId), BridgedResource.SOURCE.equalTo(source), BridgedResource.SOURCE_ID.equalTo(sourceId)));

        if (bridgedResource != null) {
            RecordList<BridgedResourceParameter> parameters = genericGetMultiple(BridgedResourceParameter.class, BridgedResourceParameter.BRIDGED_RESOURCE_INSTANCE_ID.equalTo(bridgedResource.getInstanceId()));
            bridgedResource.setParameters(parameters);
        }

        return bridgedResource;
    }
    public RecordList<BridgedResource> getBridgedResourcesByTemplateInstanceId(String instanceId) throws AdapterException {
        // The template instance id is matched against the resource's FORM_ID field, so a resource
        // belongs to a template when its form id equals that template's instance id.
        RecordList<BridgedResource> results = genericGetMultiple(BridgedResource.class, BridgedResource.FORM_ID.equalTo(instanceId));

        for (BridgedResource bridgedResource : results) {
            RecordList<BridgedResourceParameter> parameters = genericGetMultiple(BridgedResourceParameter.class, BridgedResourceParameter.BRIDGED_RESOURCE_INSTANCE_ID.equalTo(bridgedResource.getInstanceId()));
            bridgedResource.setParameters(parameters);
        }

        return results;
    }

    // Catalog
    public Catalog getCatalogByInstanceId(String instanceId) throws AdapterException {
        // When found, the catalog's attributes are filled through getAttributesByParentId, so
        // attributes with unknown definitions are dropped and logged.
        Catalog catalog = genericGetSingle(Catalog.class, Catalog.INSTANCE_ID.equalTo(instanceId));
        if (catalog != null) {
            catalog.setAttributes(getAttributesByParentId(catalog.getInstanceId()));
        }
        return catalog;
    }
    public Catalog getCatalogByName(String application, String catalogName) throws AdapterException {
        // A catalog is identified by its application and name together; the same name under
        // another application is a different catalog.
        Catalog catalog = genericGetSingle(Catalog.class, Clause.and(Catalog.APPLICATION.equalTo(application), Catalog.NAME.equalTo(catalogName)));
        if (catalog != null) {
            catalog.setAttributes(getAttributesByParentId(catalog.getInstanceId()));
        }
        return catalog;
    }

    // ConfigurationItem
    public String getConfigurationItemValue(String configurationItemName) throws AdapterException {
        String result = null;

        // All items with the name are fetched rather than one, so duplicates can be detected
        // instead of one being picked silently.
        RecordList<ConfigurationItem> configurationItems = genericGetMultiple(ConfigurationItem.class, ConfigurationItem.NAME.equalTo(configurationItemName));
        // Outcome by match count: zero gives null, one gives that item's value, two or more throw
        // a RuntimeException naming the item.
        if (configurationItems.size() > 1) {
            throw new RuntimeException("Multiple \"" + configurationItemName + "\" configuration item "
                    + "values were found when only a single value was expected.");
        }

        if (configurationItems.size() == 1) {
            result = configurationItems.first().getValue();
        }

        return result;
    }
    public List<String> getConfigurationItemValues(String configurationItemName) throws AdapterException {
        List<String> results = new ArrayList<String>();

        // Returns every value with the given name in list order; no match gives an empty list,
        // never null.
        RecordList<ConfigurationItem> configurationItems = genericGetMultiple(ConfigurationItem.class, ConfigurationItem.NAME.equalTo(configurationItemName));
        for (ConfigurationItem item : configurationItems) {
            results.add(item.getValue());
        }

        return results;
    }

    // DatasetMapping
    public RecordList<DatasetMapping> getDatasetMappingsByDatasetName(String datasetName) throws AdapterException {
        // A plain filtered lookup with no child loading; the result is returned as
        // genericGetMultiple produced it.
        RecordList<DatasetMapping> results = genericGetMultiple(DatasetMapping.class, DatasetMapping.DATASET_NAME.equalTo(datasetName));
        return results;
    }

    // ServiceCatalog
    public ServiceCatalog getServiceCatalogByCatalogId(String catalogId) throws AdapterException {
        // The service catalog is found by its catalog id, and then the full catalog, with its
        // attributes, is loaded by that id and attached.
        ServiceCatalog serviceCatalog = genericGetSingle(ServiceCatalog.class, ServiceCatalog.CATALOG_ID.equalTo(catalogId));
        if (serviceCatalog != null) {
            // Uses the catalog id read back from the loaded record, which matches the argument
            // because the lookup was an equality on that field.
            serviceCatalog.setCatalog(getCatalogByInstanceId(serviceCatalog.getCatalogId()));
        }
        return serviceCatalog;
    }

    // SimpleDataDefinition
    public SimpleDataDefinition getSimpleDataDefinitionByInstanceId(String instanceId) throws AdapterException {
        // A direct single lookup with no child records attached.
        return genericGetSingle(SimpleDataDefinition.class, SimpleDataDefinition.INSTANCE_ID.equalTo(instanceId));
    }

    // TaskServer
    public TaskServer getTaskServerByInstanceId(String instanceId) throws AdapterException {
        // Like the name lookup below, this returns the bare record; any related data has to be
        // loaded by the caller.
        return genericGetSingle(TaskServer.class, TaskServer.INSTANCE_ID.equalTo(instanceId));
    }
    public TaskServer getTaskServerByName(String name) throws AdapterException {
        // Goes through genericGetSingle, so with a cache map present the name expression must map
        // to a unique cache index.
        return genericGetSingle(TaskServer.class, TaskServer.NAME.equalTo(name));
    }

    // Template
    public Template getTemplateByDisplayName(String displayName) throws AdapterException {
        // All three template lookups end the same way: attributes are attached by the template's
        // instance id, and a null template skips that step.
        Template template = genericGetSingle(Template.class, Template.DISPLAY_NAME.equalTo(displayName));
        if (template != null) {
            template.setAttributes(getAttributesByParentId(template.getInstanceId()));
        }
        return template;
    }
    public Template getTemplateByInstanceId(String instanceId) throws AdapterException {
        // Finds the template by instance id and then reuses that id as the parent id of its
        // attributes.
        Template template = genericGetSingle(Template.class, Template.INSTANCE_ID.equalTo(instanceId));
        if (template != null) {
            template.setAttributes(getAttributesByParentId(template.getInstanceId()));
        }
        return template;
    }
    public Template getTemplateByName(String catalogName, String templateName) throws AdapterException {
        // A template name is unique only within its catalog, so both catalog name and template
        // name must match.
        Template template = genericGetSingle(Template.class, Clause.and(Template.CATALOG_NAME.equalTo(catalogName), Template.NAME.equalTo(templateName)));
        if (template != null) {
            template.setAttributes(getAttributesByParentId(template.getInstanceId()));
        }
        return template;
    }

    // Bridge
    public Integer countBridges() throws AdapterException {
        // A null expression makes genericCount use the qualification that matches every record of
        // the form.
        return genericCount(Bridge.class, null);
    }
    public Integer countBridges(Expression expression) throws AdapterException {
        return genericCount(Bridge.class, expression);
    }
    public Bridge retrieveBridge(String id) throws AdapterException {
        // retrieve* methods never read the cache: this goes to the server by request id, where the
        // get* methods above may be answered from cache maps.
        return genericRetrieve(Bridge.class, id);
    }
    public Bridge retrieveBridge(Expression expression) throws AdapterException {
        // Throws AdapterException when the server reports more than one match, and returns null
        // when there is none.
        return genericRetrieveSingle(Bridge.class, expression);
    }
    public RecordList<Bridge> retrieveBridges(Clause... clauses) throws AdapterException {
        // The clauses are wrapped into a Query, so ordering, limit and offset held in them reach
        // genericRetrieveMultiple's paging logic.
        return genericRetrieveMultiple(Bridge.class, new Query(clauses));
    }
    public Bridge saveBridge(Bridge bridge) throws AdapterException {
        // Returns the same instance it was given; genericSave writes the new id and usernames into
        // it, so the caller's reference sees them too.
        genericSave(bridge);
        return bridge;
    }

    // BridgeModel
    public Integer countBridgeModels() throws AdapterException {
        // Counting runs on the server even when BridgeModel has a cache map, so the figure can
        // differ from what the cache holds.
        return genericCount(BridgeModel.class, null);
    }
    public Integer countBridgeModels(Expression expression) throws AdapterException {
        return genericCount(BridgeModel.class, expression);
    }
    public BridgeModel retrieveBridgeModel(String id) throws AdapterException {
        return genericRetrieve(BridgeModel.class, id);
    }
    public BridgeModel retrieveBridgeModel(Expression expression) throws AdapterException {
        return genericRetrieveSingle(BridgeModel.class, expression);
    }
    public RecordList<BridgeModel> retrieveBridgeModels(Clause... clauses) throws AdapterException {
        return genericRetrieveMultiple(BridgeModel.class, new Query(clauses));
    }
    public BridgeModel saveBridgeModel(BridgeModel bridgeModel) throws AdapterException {
        // The model's child attributes and qualifications are not saved along with it; each child
        // type has its own save method.
        genericSave(bridgeModel);
        return bridgeModel;
    }

    // BridgeModelMapping
    public Integer countBridgeModelMappings() throws AdapterException {
        return genericCount(BridgeModelMapping.class, null);
    }
    public Integer countBridgeModelMappings(Expression expression) throws AdapterException {
        return genericCount(BridgeModelMapping.class, expression);
    }
    public BridgeModelMapping retrieveBridgeModelMapping(String id) throws AdapterException {
        return genericRetrieve(BridgeModelMapping.class, id);
    }
    public BridgeModelMapping retrieveBridgeModelMapping(Expression expression) throws AdapterException {
        return genericRetrieveSingle(BridgeModelMapping.class, expression);
    }
    public RecordList<BridgeModelMapping> retrieveBridgeModelMappings(Clause... clauses) throws AdapterException {
        return genericRetrieveMultiple(BridgeModelMapping.class, new Query(clauses));
    }
    public BridgeModelMapping saveBridgeModelMapping(BridgeModelMapping bridgeModelMapping) throws AdapterException {
        // Saves only this mapping record; its attribute and qualification mappings have to be
        // saved one by one through their own methods.
        genericSave(bridgeModelMapping);
        return bridgeModelMapping;
    }

    // BridgeModelAttribute
    public Integer countBridgeModelAttributes() throws AdapterException {
        return genericCount(BridgeModelAttribute.class, null);
    }
    public Integer countBridgeModelAttributes(Expression expression) throws AdapterException {
        return genericCount(BridgeModelAttribute.class, expression);
    }
    public BridgeModelAttribute retrieveBridgeModelAttribute(String id) throws AdapterException {
        return genericRetrieve(BridgeModelAttribute.class, id);
    }
    public BridgeModelAttribute retrieveBridgeModelAttribute(Expression expression) throws AdapterException {
        return genericRetrieveSingle(BridgeModelAttribute.class, expression);
    }
    public RecordList<BridgeModelAttribute> retrieveBridgeModelAttributes(Clause... clauses) throws AdapterException {
        return genericRetrieveMultiple(BridgeModelAttribute.class, new Query(clauses));
    }
    public BridgeModelAttribute saveBridgeModelAttribute(BridgeModelAttribute bridgeModelAttribute) throws AdapterException {
        genericSave(bridgeModelAttribute);
        return bridgeModelAttribute;
    }

    // BridgeModelAttributeMapping
    public Integer countBridgeModelAttributeMappings() throws AdapterException {
        return genericCount(BridgeModelAttributeMapping.class, null);
    }
    public Integer countBridgeModelAttributeMappings(Expression expression) throws AdapterException {
        return genericCount(BridgeModelAttributeMapping.class, expression);
    }
    public BridgeModelAttributeMapping retrieveBridgeModelAttributeMapping(String id) throws AdapterException {
        return genericRetrieve(BridgeModelAttributeMapping.class, id);
    }
    public BridgeModelAttributeMapping retrieveBridgeModelAttributeMapping(Expression expression) throws AdapterException {
        return genericRetrieveSingle(BridgeModelAttributeMapping.class, expression);
    }
    public RecordList<BridgeModelAttributeMapping> retrieveBridgeModelAttributeMappings(Clause... clauses) throws AdapterException {
        return genericRetrieveMultiple(BridgeModelAttributeMapping.class, new Query(clauses));
    }
    public BridgeModelAttributeMapping saveBridgeModelAttributeMapping(BridgeModelAttributeMapping bridgeModelAttributeMapping) throws AdapterException {
        genericSave(bridgeModelAttributeMapping);
        return bridgeModelAttributeMapping;
    }

    // BridgeModelQualificationParameter
    public Integer countBridgeModelQualificationParameters() throws AdapterException {
        return genericCount(BridgeModelQualificationParameter.class, null);
    }
    public Integer countBridgeModelQualificationParameters(Expression expression) throws AdapterException {
        return genericCount(BridgeModelQualificationParameter.class, expression);
    }
    public BridgeModelQualificationParameter retrieveBridgeModelQualificationParameter(String id) throws AdapterException {
        // Reads the parameter by request id straight from the server, skipping any cache map
        // registered for the class.
        return genericRetrieve(BridgeModelQualificationParameter.class, id);
    }
    public BridgeModelQualificationParameter retrieveBridgeModelQualificationParameter(Expression expression) throws AdapterException {
        return genericRetrieveSingle(BridgeModelQualificationParameter.class, expression);
    }
    public RecordList<BridgeModelQualificationParameter> retrieveBridgeModelQualificationParameters(Clause... clauses) throws AdapterException {
        return genericRetrieveMultiple(BridgeModelQualificationParameter.class, new Query(clauses));
    }
    public BridgeModelQualificationParameter saveBridgeModelQualificationParameter(BridgeModelQualificationParameter bridgeModelQualificationParameter) throws AdapterException {
        genericSave(bridgeModelQualificationParameter);
        return bridgeModelQualificationParameter;
    }

    // BridgeModelQualification
    public Integer countBridgeModelQualifications() throws AdapterException {
        return genericCount(BridgeModelQualification.class, null);
    }
    public Integer countBridgeModelQualifications(Expression expression) throws AdapterException {
        return genericCount(BridgeModelQualification.class, expression);
    }
    public BridgeModelQualification retrieveBridgeModelQualification(String id) throws AdapterException {
        return genericRetrieve(BridgeModelQualification.class, id);
    }
    public BridgeModelQualification retrieveBridgeModelQualification(Expression expression) throws AdapterException {
        return genericRetrieveSingle(BridgeModelQualification.class, expression);
    }
    public RecordList<BridgeModelQualification> retrieveBridgeModelQualifications(Clause... clauses) throws AdapterException {
        return genericRetrieveMultiple(BridgeModelQualification.class, new Query(clauses));
    }
    public BridgeModelQualification saveBridgeModelQualification(BridgeModelQualification bridgeModelQualification) throws AdapterException {
        genericSave(bridgeModelQualification);
        return bridgeModelQualification;
    }

    // BridgeModelQualificationMapping
    public Integer countBridgeModelQualificationMappings() throws AdapterException {
        return genericCount(BridgeModelQualificationMapping.class, null);
    }
    public Integer countBridgeModelQualificationMappings(Expression expression) throws AdapterException {
        return genericCount(BridgeModelQualificationMapping.class, expression);
    }
    public BridgeModelQualificationMapping retrieveBridgeModelQualificationMapping(String id) throws AdapterException {
        return genericRetrieve(BridgeModelQualificationMapping.class, id);
    }
    public BridgeModelQualificationMapping retrieveBridgeModelQualificationMapping(Expression expression) throws AdapterException {
        return genericRetrieveSingle(BridgeModelQualificationMapping.class, expression);
    }
    public RecordList<BridgeModelQualificationMapping> retrieveBridgeModelQualificationMappings(Clause... clauses) throws AdapterException {
        return genericRetrieveMultiple(BridgeModelQualificationMapping.class, new Query(clauses));
    }
    public BridgeModelQualificationMapping saveBridgeModelQualificationMapping(BridgeModelQualificationMapping bridgeModelQualificationMapping) throws AdapterException {
        genericSave(bridgeModelQualificationMapping);
        return bridgeModelQualificationMapping;
    }

    // BridgedResource
    public Integer countBridgedResources() throws AdapterException {
        return genericCount(BridgedResource.class, null);
    }
    public Integer countBridgedResources(Expression expression) throws AdapterException {
        return genericCount(BridgedResource.class, expression);
    }
    public BridgedResource retrieveBridgedResource(String id) throws AdapterException {
        // Unlike getBridgedResourceByInstanceId, this returns the resource without its parameters
        // attached.
        return genericRetrieve(BridgedResource.class, id);
    }
    public BridgedResource retrieveBridgedResource(Expression expression) throws AdapterException {
        return genericRetrieveSingle(BridgedResource.class, expression);
    }
    public RecordList<BridgedResource> retrieveBridgedResources(Clause... clauses) throws AdapterException {
        return genericRetrieveMultiple(BridgedResource.class, new Query(clauses));
    }
    public BridgedResource saveBridgedResource(BridgedResource bridgedResource) throws AdapterException {
        genericSave(bridgedResource);
        return bridgedResource;
    }

    // BridgedResourceParameter
    public Integer countBridgedResourceParameters() throws AdapterException {
        return genericCount(BridgedResourceParameter.class, null);
    }
    public Integer countBridgedResourceParameters(Expression expression) throws AdapterException {
        return genericCount(BridgedResourceParameter.class, expression);
    }
    public BridgedResourceParameter retrieveBridgedResourceParameter(String id) throws AdapterException {
        return genericRetrieve(BridgedResourceParameter.class, id);
    }
    public BridgedResourceParameter retrieveBridgedResourceParameter(Expression expression) throws AdapterException {
        return genericRetrieveSingle(BridgedResourceParameter.class, expression);
    }
    public RecordList<BridgedResourceParameter> retrieveBridgedResourceParameters(Clause... clauses) throws AdapterException {
        return genericRetrieveMultiple(BridgedResourceParameter.class, new Query(clauses));
    }
    public BridgedResourceParameter saveBridgedResourceParameter(BridgedResourceParameter bridgedResourceParameter) throws AdapterException {
        genericSave(bridgedResourceParameter);
        return bridgedResourceParameter;
    }

    // CacheEvent
    public Integer countCacheEvents() throws AdapterException {
        return genericCount(CacheEvent.class, null);
    }
    public Integer countCacheEvents(Expression expression) throws AdapterException {
        return genericCount(CacheEvent.class, expression);
    }
    public CacheEvent retrieveCacheEvent(String id) throws AdapterException {
        return genericRetrieve(CacheEvent.class, id);
    }
    public CacheEvent retrieveCacheEvent(Expression expression) throws AdapterException {
        return genericRetrieveSingle(CacheEvent.class, expression);
    }
    public RecordList<CacheEvent> retrieveCacheEvents(Clause... clauses) throws AdapterException {
        return genericRetrieveMultiple(CacheEvent.class, new Query(clauses));
    }
    public CacheEvent saveCacheEvent(CacheEvent cacheEvent) throws AdapterException {
        // Has no effect on the server when the event has no changed attributes, because
        // genericSave skips such models.
        genericSave(cacheEvent);
        return cacheEvent;
    }

    // ConfigurationItem
    public Integer countConfigurationItems() throws AdapterException {
        return genericCount(ConfigurationItem.class, null);
    }
    public Integer countConfigurationItems(Expression expression) throws AdapterException {
        return genericCount(ConfigurationItem.class, expression);
    }
    public ConfigurationItem retrieveConfigurationItem(String id) throws AdapterException {
        // Returns null when the server gives back no entry for the id.
        return genericRetrieve(ConfigurationItem.class, id);
    }
    public ConfigurationItem retrieveConfigurationItem(Expression expression) throws AdapterException {
        return genericRetrieveSingle(ConfigurationItem.class, expression);
    }
    public RecordList<ConfigurationItem> retrieveConfigurationItems(Clause... clauses) throws AdapterException {
        return genericRetrieveMultiple(ConfigurationItem.class, new Query(clauses));
    }
    public ConfigurationItem saveConfigurationItem(ConfigurationItem configurationItem) throws AdapterException {
        genericSave(configurationItem);
        return configurationItem;
    }

    // PageElement
    public Integer countPageElements() throws AdapterException {
        return genericCount(PageElement.class, null);
    }
    public Integer countPageElements(Expression expression) throws AdapterException {
        return genericCount(PageElement.class, expression);
    }
    public PageElement retrievePageElement(String id) throws AdapterException {
        return genericRetrieve(PageElement.class, id);
    }
    public PageElement retrievePageElement(Expression expression) throws AdapterException {
        // Fails with AdapterException if the expression matches more than one page element.
        return genericRetrieveSingle(PageElement.class, expression);
    }
    public RecordList<PageElement> retrievePageElements(Clause... clauses) throws AdapterException {
        return genericRetrieveMultiple(PageElement.class, new Query(clauses));
    }
    public PageElement savePageElement(PageElement pageElement) throws AdapterException {
        genericSave(pageElement);
        return pageElement;
    }

    // PageEvent
    public Integer countPageEvents() throws AdapterException {
        return genericCount(PageEvent.class, null);
    }
    public Integer countPageEvents(Expression expression) throws AdapterException {
        return genericCount(PageEvent.class, expression);
    }
    public PageEvent retrievePageEvent(String id) throws AdapterException {
        return genericRetrieve(PageEvent.class, id);
    }
    public PageEvent retrievePageEvent(Expression expression) throws AdapterException {
        return genericRetrieveSingle(PageEvent.class, expression);
    }
    public RecordList<PageEvent> retrievePageEvents(Clause... clauses) throws AdapterException {
        // With no clauses the Query is built from an empty array; which records that returns
        // depends on whether the Query reports an expression.
        return genericRetrieveMultiple(PageEvent.class, new Query(clauses));
    }
    public PageEvent savePageEvent(PageEvent pageEvent) throws AdapterException {
        genericSave(pageEvent);
        return pageEvent;
    }

    // TaskServer
    public Integer countTaskServers() throws AdapterException {
        return genericCount(TaskServer.class, null);
    }
    public Integer countTaskServers(Expression expression) throws AdapterException {
        return genericCount(TaskServer.class, expression);
    }
    public TaskServer retrieveTaskServer(String id) throws AdapterException {
        return genericRetrieve(TaskServer.class, id);
    }
    public TaskServer retrieveTaskServer(Expression expression) throws AdapterException {
        return genericRetrieveSingle(TaskServer.class, expression);
    }
    public RecordList<TaskServer> retrieveTaskServers(Clause... clauses) throws AdapterException {
        return genericRetrieveMultiple(TaskServer.class, new Query(clauses));
    }
    public TaskServer saveTaskServer(TaskServer taskServer) throws AdapterException {
        // As with every save here, the task server's id and usernames are written back into it
        // after the server call.
        genericSave(taskServer);
        return taskServer;
    }

    // Template
    public Integer countTemplates() throws AdapterException {
        return genericCount(Template.class, null);
    }
    public Integer countTemplates(Expression expression) throws AdapterException {
        return genericCount(Template.class, expression);
    }
    public Template retrieveTemplate(String id) throws AdapterException {
        // Unlike the get* template lookups, this returns the template without attributes.
        return genericRetrieve(Template.class, id);
    }
    public Template retrieveTemplate(Expression expression) throws AdapterException {
        return genericRetrieveSingle(Template.class, expression);
    }
    public RecordList<Template> retrieveTemplates(Clause... clauses) throws AdapterException {
        return genericRetrieveMultiple(Template.class, new Query(clauses));
    }
    public Template saveTemplate(Template template) throws AdapterException {
        genericSave(template);
        return template;
    }
    
    // Attributes
    public RecordList<Attribute> retrieveAttributesByParentId(String parentId) throws AdapterException {
        // Differs from getAttributesByParentId: attributes come straight from the server, those
        // with unknown definitions stay in the result, and the count is the server's total, not
        // the filtered size.
        RecordList<Attribute> attributes = genericRetrieveMultiple(Attribute.class, new Query(Attribute.PARENT_ID.equalTo(parentId)));
        
        Map<String,AttributeDefinition> definitions = new HashMap<String,AttributeDefinition>();
        for (Attribute attribute: attributes) {
            if (!definitions.containsKey(attribute.getDefinitionId())) {
                // Definitions still come through getAttributeDefinitionByInstanceId, so they may
                // be answered from the AttributeDefinition cache map.
                AttributeDefinition attributeDefinition = getAttributeDefinitionByInstanceId(attribute.getDefinitionId());
                // The map is keyed by the id that was asked for. If no definition is found, the
                // attribute is left without a definition.
                definitions.put(attribute.getDefinitionId(), attributeDefinition);
            }
            // Reads the map rather than the local variable so that repeat definition ids, which
            // skip the lookup, still receive the definition stored for them.
            attribute.setDefinition(definitions.get(attribute.getDefinitionId()));
        }
        
        return attributes;
    }

    // Generic ARS Model passthrough methods
    public <T extends ArsModel> Integer genericCount(Class<T> modelClass, Expression expression) throws AdapterException {
        // Returns the server's count of matching entries; a null expression counts the whole form.
        Integer result = null;
        
        ArsModelMetadata metadata = ArsModelMetadata.getMetadata(modelClass);
        // The structure name from the model's metadata is used as the form name in the server
        // call.
        String schema = metadata.getStructure();
        String qualification = (expression == null) ? ArsQualificationParser.buildAllQualification() : ArsQualificationParser.buildQualification(metadata, expression);

        
        try {
            Long start = System.currentTimeMillis();
            if (logger.isTraceEnabled()) {
                // The trace line names the impersonated user only when one is set, for example
                // "alice impersonating bob"; without one it prints just the username.
                String userString = (context.getImpersonatedUsername() == null) ? context.getUsername() : context.getUsername() + " impersonating " + context.getImpersonatedUsername();
                logger.trace("{DB} Counting " + modelClass.getSimpleName() + " records as "+userString+":" + "\n" +
                             "    [KQL]: " + (expression == null ? "(ALL)" : expression.toString()) + "\n" +
                             "    [" + schema + "]: " + qualification
                );
            }
            // A new helper is created for every call from the context's current user, so a changed
            // user in the context takes effect on the next call.
            ArsHelper helper = new ArsHelper(context.getUser());
            result = helper.countEntries(schema, qualification);
            if (logger.isTraceEnabled()) {
                logger.trace("{DB} Counted " + result + " " + modelClass.getSimpleName() + " records (" + (System.currentTimeMillis()-start) + "ms).");
            }
        } catch (ARException e) {
            // Only the first status entry's message is carried over; the original ARException
            // stays attached as the cause. Other exceptions are not caught here and reach the
            // caller unwrapped.
            throw new AdapterException(((StatusInfo) e.getLastStatus().get(0)).getMessageText(), e);
        }

        return result;
    }
    /**
     * Answers a single-record lookup from the model's cache map when the factory has one, and from
     * the server otherwise.
     */
    public <T extends ArsModel> T genericGetSingle(Class<T> modelClass, Expression expression) throws AdapterException {
        T result;
        
        CacheMap<T> cacheMap = factory.getCacheMap(modelClass);
        
        if (cacheMap != null) {
            ArsModelMetadata metadata = ArsModelMetadata.getMetadata(modelClass);
            // The metadata decides which cache index, if any, the expression fits; the cache path
            // never falls back to the server.
            CacheKey cacheKey = metadata.getCacheKey(expression);
            
            if (cacheKey != null) {
                // With a cache map present, an expression that maps to no index throws
                // UnsupportedOperationException, and one that maps to a non-unique index throws
                // RuntimeException.
                if (cacheKey instanceof CacheKey.UniqueCacheKey) {
                    Call call = Profiler.start("Cache Read");
                    call.setAttribute("Schema", metadata.getStructure());
                    result = cacheMap.get((CacheKey.UniqueCacheKey)cacheKey);
                    call.stop();
                } else throw new RuntimeException("The specified expression does not correspond to a unique cache index.");
            } else throw new UnsupportedOperationException("Not implemented.");
        } else {
            // The server path fails with AdapterException on multiple matches and returns null on
            // none.
            result = (T)genericRetrieveSingle(modelClass, expression);
        }
        
        return result;
    }
    /**
     * The list counterpart of genericGetSingle: the cache is read by a non-unique index, and the
     * server path wraps the expression in a Query with no order or limit.
     */
    public <T extends ArsModel> RecordList<T> genericGetMultiple(Class<T> modelClass, Expression expression) throws AdapterException {
        RecordList<T> results;
        
        CacheMap<T> cacheMap = factory.getCacheMap(modelClass);
        
        if (cacheMap != null) {
            ArsModelMetadata metadata = ArsModelMetadata.getMetadata(modelClass);
            CacheKey cacheKey = metadata.getCacheKey(expression);
            
            if (cacheKey != null) {
                // The rule is the reverse of genericGetSingle's: an expression that fits a unique
                // index is refused here even though it would give at most one record.
                if (cacheKey instanceof CacheKey.NonUniqueCacheKey) {
                    Call call = Profiler.start("Cache Read");
                    call.setAttribute("Schema", metadata.getStructure());
                    results = cacheMap.getList((CacheKey.NonUniqueCacheKey)cacheKey);
                    call.stop();
                } else throw new RuntimeException("The specified expression does not correspond to a non-unique cache index.");
            } else throw new UnsupportedOperationException("Not implemented.");
        } else {
            // Whatever count the server reports is kept on the returned list; the cache path
            // leaves the count to CacheMap.getList.
            results = (RecordList<T>)genericRetrieveMultiple(modelClass, new Query(expression));
        }
        
        return results;
    }
    /**
     * Fetches one entry by its request id instead of a qualification, asking for every field the
     * metadata knows about.
     */
    public <T extends ArsModel> T genericRetrieve(Class<T> modelClass, String id) throws AdapterException {
        T result = null;
        
        ArsModelMetadata metadata = ArsModelMetadata.getMetadata(modelClass);
        
        try {
            ArsHelper helper = new ArsHelper(context.getUser());
            
            String schema = metadata.getStructure();
            List<Integer> fieldIds = new ArrayList<Integer>();
            // Each field's property path must parse as an integer field id; a non-numeric path
            // throws NumberFormatException, which this method does not catch.
            for (Field field : metadata.getFields()) fieldIds.add(Integer.valueOf(field.getPropertyPath()));

            Long start = System.currentTimeMillis();
            if (logger.isTraceEnabled()) {
                String userString = (context.getImpersonatedUsername() == null) ? context.getUsername() : context.getUsername() + " impersonating " + context.getImpersonatedUsername();
                logger.trace("{DB} Retrieving " + modelClass.getSimpleName() + " record as "+userString+":" + "\n" +
                             "    [ID]: " + id + "\n" +
                             "    [" + schema + "]: " + ArsQualificationParser.buildQualification(metadata, metadata.getIdField().equalTo(id))
                );
            }
            SimpleEntry entry = helper.retrieveEntryById(schema, id, fieldIds);
            if (logger.isTraceEnabled()) {
                logger.trace("{DB} Retrieved " + modelClass.getSimpleName() + " record (" + (System.currentTimeMillis()-start) + "ms).");
            }

            // A null entry from the helper leaves the result null; otherwise construct builds the
            // model instance.
            if (entry != null) result = construct(modelClass, metadata, entry);
        } catch (ARException e) {
            throw new AdapterException(((StatusInfo) e.getLastStatus().get(0)).getMessageText(), e);
        }
        
        return result;
    }
    public <T extends ArsModel> T genericRetrieveSingle(Class<T> modelClass, Expression expression) throws AdapterException {
        // Asks the server for at most one entry, but also reads the total match count so that
        // ambiguous queries can be refused.
        T result = null;
        
        ArsModelMetadata metadata = ArsModelMetadata.getMetadata(modelClass);
        
        try {
            ArsHelper helper = new ArsHelper(context.getUser());
            
            String schema = metadata.getStructure();
            
            List<Integer> fieldIds = new ArrayList<Integer>();
            for (Field field : metadata.getFields()) fieldIds.add(Integer.valueOf(field.getPropertyPath()));

            String qualification = (expression == null) ? ArsQualificationParser.buildAllQualification() : ArsQualificationParser.buildQualification(metadata, expression);
            // The TreeSet removes duplicate field ids and sorts them, so property paths giving 7,
            // 1, 7 become the request list [1, 7].
            Set<Integer> fieldSet = new TreeSet<Integer>(fieldIds);
            List<Integer> fieldList = new ArrayList<Integer>(fieldSet);
            // A limit of one keeps the transfer to a single entry; the OutputInteger still
            // receives the full number of matches.
            int limit=1, offset=0;
            OutputInteger count = new OutputInteger(0);

            Long start = System.currentTimeMillis();
            if (logger.isTraceEnabled()) {
                String userString = (context.getImpersonatedUsername() == null) ? context.getUsername() : context.getUsername() + " impersonating " + context.getImpersonatedUsername();
                logger.trace("{DB} Retrieving " + modelClass.getSimpleName() + " record as "+userString+":" + "\n" +
                             "    [KQL]: " + (expression == null ? "(ALL)" : expression.toString()) + "\n" +
                             "    [" + schema + "]: " + qualification
                );
            }
            // No sort list is passed, which is acceptable since more than one match is refused
            // below anyway.
            List<SimpleEntry> entries = helper.retrieveEntries(schema, qualification, offset, limit, null, fieldList, count);
            if (logger.isTraceEnabled()) {
                // When the fetched size and total differ the trace shows both, for example "1 of
                // 3" when three entries matched but one was fetched.
                String sizeString = (entries.size() == count.longValue()) ?
                    String.valueOf(entries.size())
                    : String.valueOf(entries.size()) + " of " + String.valueOf(count.longValue());
                logger.trace("{DB} Retrieved " + sizeString + " " + modelClass.getSimpleName() + " records (" + (System.currentTimeMillis()-start) + "ms).");
            }
            
            // The check uses the server's total, not the fetched size, so three matches throw even
            // though only one entry came back.
            if (count.intValue() > 1) throw new AdapterException("Mutiple results found for single '" + metadata.getStructure() + "' query:" + ArsQualificationParser.buildQualification(metadata, expression));

            if (entries.size() > 0) result = construct(modelClass, metadata, entries.get(0));
        } catch (ARException e) {
            // ARException has its own catch placed first so its status text is used; any other
            // failure, including a construct error, is wrapped with its own message.
            throw new AdapterException(((StatusInfo) e.getLastStatus().get(0)).getMessageText(), e);
        } catch (Exception e) {
            throw new AdapterException(e.getMessage(), e);
        }
        
        return result;
    }
    public <T extends ArsModel> RecordList<T> genericRetrieveMultiple(Class<T> modelClass, Query query) throws AdapterException {
        // Retrieves every entry matching the query, paging until the requested window is filled,
        // and stores the server's total match count on the list.
        RecordList<T> results = new RecordList<T>();
        
        ArsModelMetadata metadata = ArsModelMetadata.getMetadata(modelClass);
        
        try {
            ArsHelper helper = new ArsHelper(context.getUser());
            
            String schema = metadata.getStructure();
            
            List<Integer> fieldIds = new ArrayList<Integer>();
            for (Field field : metadata.getFields()) fieldIds.add(Integer.valueOf(field.getPropertyPath()));
            
            // A query without an expression matches the whole form.
            String qualification = (!query.hasExpression()) ? ArsQualificationParser.buildAllQualification() : ArsQualificationParser.buildQualification(metadata, query.getExpression());
            Set<Integer> fieldSet = new TreeSet<Integer>(fieldIds);
            List<Integer> fieldList = new ArrayList<Integer>(fieldSet);
            List<SortInfo> sortList = new ArrayList<SortInfo>();
            if (query.hasOrder()) {
                for (Field.SortItem item : query.getOrder()) {
                    Integer fieldId = Integer.valueOf(item.getField().getPropertyPath());
                    // Sort directions go to the server as codes: ascending becomes 1 and every
                    // other direction becomes 2.
                    int direction = (item.getDirection()==Field.SortItem.Direction.ASCENDING)?1:2;
                    sortList.add(new SortInfo(fieldId, direction));
                }
            }
            // A limit of 0 is passed through unchanged and treated by the paging below as no
            // limit; an unset offset starts at the first matching entry.
            int limit = query.hasLimit() ? query.getLimit() : 0;
            int offset = query.hasOffset() ? query.getOffset() : 0;
            OutputInteger count = new OutputInteger(0);

            Long start = System.currentTimeMillis();
            if (logger.isTraceEnabled()) {
                String userString = (context.getImpersonatedUsername() == null) ? context.getUsername() : context.getUsername() + " impersonating " + context.getImpersonatedUsername();
                String kql = StringUtils.isBlank(query.toString()) ? "(ALL)" : query.toString();
                logger.trace("{DB} Retrieving " + modelClass.getSimpleName() + " records as "+userString+":" + "\n" +
                             "    [KQL]: " + kql + "\n" +
                             "    [" + schema + "]: " + qualification
                );
            }
            // The first call also fills count with the total number of matches, which sets how
            // many entries the loop below waits for.
            List<SimpleEntry> entries = helper.retrieveEntries(schema, qualification, offset, limit, sortList, fieldList, count);

            // Keep fetching pages until the expected number of entries has been retrieved
            int expectedSize = (limit == 0) ? count.intValue() - offset : Math.min(limit,count.intValue() - offset);
            // Loops until the collected entries reach expectedSize, which is the smaller of limit
            // and the server's total count past the offset, or that remainder when limit is 0.
            // Each pass asks the server to start at the offset plus the number of entries already
            // held, for no more than the rows still missing. The loop also ends when a page
            // returns nothing.
            while (entries.size() < expectedSize) {
                // Example: offset 10, limit 50, a total of 200, and a first page of 20 give an
                // expected size of 50, so the next call starts at 30 and asks for 30 more.
                int currentOffset = offset + entries.size();
                // With no limit the follow-up request also uses 0, so each extra page is as large
                // as the server allows.
                int pageLimit = (limit == 0) ? 0 : limit - entries.size();
                // Every page call overwrites count, so the total reported at the end is the one
                // from the last page fetched.
                List<SimpleEntry> nextPage = helper.retrieveEntries(schema, qualification, currentOffset, pageLimit, sortList, fieldList, count);
                // When the offset is beyond the total, expectedSize is negative and the loop never
                // runs; an empty page stops the loop, so shrinking data can't loop forever.
                if (nextPage.isEmpty()) break;
                entries.addAll(nextPage);
            }
            if (logger.isTraceEnabled()) {
                String sizeString = (entries.size() == count.longValue()) ?
                    String.valueOf(entries.size())
                    : String.valueOf(entries.size()) + " of " + String.valueOf(count.longValue());
                logger.trace("{DB} Retrieved " + sizeString + " " + modelClass.getSimpleName() + " records (" + (System.currentTimeMillis()-start) + "ms).");
            }
            
            // Entries are converted in server order, so any requested sort order is kept in the
            // list.
            for (SimpleEntry entry : entries) {
                results.add(construct(modelClass, metadata, entry));
            }
            
            // The count is the server's total of matches, not the list's size: 200 matches fetched
            // with limit 50 give a list of 50 with count 200.
            results.setCount(count.intValue());
        } catch (ARException e) {
            throw new AdapterException(((StatusInfo) e.getLastStatus().get(0)).getMessageText(), e);
        } catch (Exception e) {
            throw new AdapterException(e.getMessage(), e);
        }
        
        return results;
    }
    /**
     * Sends each model's changed fields to the server in the order given, then writes the
     * resulting id and the context username back into the model.
     */
    public <T extends ArsModel> void genericSave(ArsModel... models) throws AdapterException {
        try {
            ArsHelper helper = new ArsHelper(context.getUser());
            
            for (ArsModel model : models) {
                // A model with no changed attributes is skipped completely, with no server call
                // and no fields written back.
                if (model.getModelChangedAttributes().size() > 0) {
                    ArsModelMetadata metadata = ArsModelMetadata.getMetadata(model.getClass());
                    
                    SimpleEntry simpleEntry = new SimpleEntry(metadata.getStructure());
                    // The id field "1" is included when the model has a value for it, whichever
                    // attributes changed; the trace line treats its presence as an update and its
                    // absence as a create.
                    if (model.getModelAttribute(metadata.getFieldByPropertyPath("1")) != null) {
                        simpleEntry.put(1, model.getModelAttribute(metadata.getFieldByPropertyPath("1")));
                    }
                    // Only changed attributes are sent, keyed by the integer form of each field's
                    // property path; unchanged fields are left out of the server request.
                    for (Map.Entry<Field,String> entry : model.getModelChangedAttributes().entrySet()) {
                        Integer fieldId = Integer.valueOf(entry.getKey().getPropertyPath());
                        simpleEntry.put(fieldId, entry.getValue());
                    }

                    Long start = System.currentTimeMillis();
                    if (logger.isTraceEnabled()) {
                        String userString = (context.getImpersonatedUsername() == null) ? context.getUsername() : context.getUsername() + " impersonating " + context.getImpersonatedUsername();
                        if (simpleEntry.get(1) == null) logger.trace("{DB} Creating new " + model.getClass().getSimpleName() + " record as "+userString+".");
                        else logger.trace("{DB} Updating " + model.getClass().getSimpleName() + " record as "+userString+".");
                    }
                    // The id returned by the server is written back below, so a newly created
                    // model gets its id from this call.
                    String id = helper.saveEntry(simpleEntry);
                    if (logger.isTraceEnabled()) {
                        logger.trace("{DB} Saved " + model.getClass().getSimpleName() + " record " + simpleEntry.get(1) + " (" + (System.currentTimeMillis()-start) + "ms).");
                    }
                    
                    // After the save the returned id goes into field "1", and the context's
                    // username, not any impersonated name, goes into fields "2" and "5", each
                    // through setModelLoadedAttribute.
                    model.setModelLoadedAttribute(metadata.getFieldByPropertyPath("1"), id);
                    model.setModelLoadedAttribute(metadata.getFieldByPropertyPath("2"), context.getUsername());
                    model.setModelLoadedAttribute(metadata.getFieldByPropertyPath("5"), context.getUsername());
                }
            }
        } catch (ARException e) {
            // If one model in the batch fails, the models before it have already been sent to the
            // server and the rest are not attempted.
            throw new AdapterException(((StatusInfo) e.getLastStatus().get(0)).getMessageText(), e);
        } catch (Exception e) {
            throw new AdapterException(e.getMessage(), e);
        }
    }

    // Private Methods
    private <T extends ArsModel> T construct(Class<T> modelClass, ArsModelMetadata metadata, SimpleEntry simpleEntry) {
        // Builds a model instance from one server entry by setting each value on the field whose
        // property path equals the entry's numeric field id.
        T result = null;

        // Create a new instance of the model
        try {
            // getConstructor finds only a public no-argument constructor; a model class without
            // one fails here with a RuntimeException naming the class.
            Constructor constructor = modelClass.getConstructor();
            result = (T)constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Unable to obtain the default constructor for the '"+ modelClass.getName() + "' class.",e);
        }

        // Set attribute values and clear changed attributes
        for (Map.Entry<Integer,String> entry : simpleEntry.entrySet()) {
            String fieldId = String.valueOf(entry.getKey());
            // Field ids in the entry that the metadata doesn't know are skipped, so extra server
            // fields never reach the model.
            Field field = metadata.getFieldByPropertyPath(fieldId);
            if (field != null) result.setModelAttribute(field, entry.getValue());
        }
        result.loadModelChangedAttributes();

        return result;
    }
}
