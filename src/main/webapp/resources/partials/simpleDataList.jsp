<%--
    Sample partial of SimpleDataRequest (...&format=simpleDataList): the records found (request
    attribute resultsList, a List of SimpleEntry, or null when none) as an HTML list, one item per
    record with the values of the fields the data request defines ("id;label,..."), as the XML answer
    has them. Loaded into a page by AJAX.
--%><%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.kd.arsHelpers.SimpleEntry,com.norlelio.ksr.config.AdapterFactoryManager,com.norlelio.ksr.models.SimpleDataDefinition" %><%@ include file="/WEB-INF/jsp/common.jspf" %><%
    List results = (List)request.getAttribute("resultsList");
    SimpleDataDefinition definition = AdapterFactoryManager.getAdapterFactory().getSystemAdapter()
        .getSimpleDataDefinitionByInstanceId((String)request.getAttribute("dataRequestId"));
    String fields = definition == null || definition.getFields() == null ? "" : definition.getFields();
%><ul class="simpleDataList" data-request-name="<%= h(request.getParameter("requestName")) %>">
<% if (results != null) { for (Object o : results) { SimpleEntry entry = (SimpleEntry)o; %><li>
<% for (String field : fields.split(",")) { if (field.indexOf(';') < 0) continue; String id = field.substring(0, field.indexOf(';')).trim(); %><span data-field-id="<%= h(id) %>" title="<%= h(field.substring(field.indexOf(';') + 1)) %>"><%= h(entry.getEntryFieldValue(id)) %></span>
<% } %></li>
<% } } %></ul>
