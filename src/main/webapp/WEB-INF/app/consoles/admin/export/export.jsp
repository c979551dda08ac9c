<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="java.io.File,
            java.io.FileInputStream,
            java.io.InputStream,
            java.io.OutputStream,
            java.util.Hashtable,
            java.util.List,
            org.apache.commons.io.FileUtils,
            org.apache.commons.io.IOUtils,
            org.apache.commons.lang3.StringEscapeUtils,
            org.apache.log4j.Logger,
            com.kd.arsHelpers.ArsHelper,
            com.kd.arsHelpers.HelperContext,
            com.kd.arsHelpers.SimpleEntry,
            com.kd.kineticSurvey.beans.UserContext,
            com.kd.kineticSurvey.impl.SurveyUtilities,
            com.kd.kineticSurvey.migration.MigrationConstants,
            com.kd.kineticSurvey.migration.TemplateExport" %>
<%--
    Admin console: template export. AdminConsole renders this page for GET and POST /app/admin/export
    (migrators only).
    GET  lists the templates of the chosen application (parameter "application").
    POST exports the template "templateId" with TemplateExport and returns the zip as a download;
         "omitMessageTemplates", "omitCategory" and "omitDataSet" leave those forms out, like the
         answers to the command-line export.
--%>
<%
    Logger logger = Logger.getLogger("com.kd.kineticSurvey.migration.TemplateExport");
    UserContext userContext = (UserContext) session.getAttribute("UserContext");
    HelperContext context = userContext.getArContext();
    String errorMessage = null;

    if ("POST".equals(request.getMethod())) {
        String templateId = request.getParameter("templateId");
        File zipFile = null;
        try {
            if (templateId == null || templateId.trim().length() == 0) {
                throw new Exception("Choose the template to export.");
            }
            TemplateExport exporter = new TemplateExport(context, templateId);
            exporter.setExportDirectory(SurveyUtilities.getWorkDirectory() + File.separator);
            Hashtable omitFormList = exporter.getOmitFormList();
            if (request.getParameter("omitMessageTemplates") != null) {
                omitFormList.put(MigrationConstants.MESSAGE_TEMPLATE_FORM, MigrationConstants.MESSAGE_TEMPLATE_FORM);
            }
            if (request.getParameter("omitCategory") != null) {
                omitFormList.put(MigrationConstants.CATEGORY_FORM, MigrationConstants.CATEGORY_FORM);
            }
            if (request.getParameter("omitDataSet") != null) {
                omitFormList.put(MigrationConstants.DATA_SET_FORM, MigrationConstants.DATA_SET_FORM);
            }
            zipFile = exporter.run();

            // Send the zip instead of the page.
            out.clear();
            response.setContentType("application/zip");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + zipFile.getName() + "\"");
            response.setContentLength((int) zipFile.length());
            InputStream zipStream = new FileInputStream(zipFile);
            try {
                OutputStream responseStream = response.getOutputStream();
                IOUtils.copy(zipStream, responseStream);
                responseStream.flush();
            } finally {
                zipStream.close();
            }
            return;
        } catch (Exception e) {
            logger.error("The export of template " + templateId + " failed.", e);
            errorMessage = e.getMessage() == null ? e.toString() : e.getMessage();
        } finally {
            // The zip and the folder it was made from are only needed for this download.
            if (zipFile != null) {
                String zipPath = zipFile.getPath();
                FileUtils.deleteQuietly(new File(zipPath.substring(0, zipPath.length() - ".zip".length())));
                FileUtils.deleteQuietly(zipFile);
            }
        }
    }

    // The templates of the chosen application.
    String applicationName = request.getParameter("application");
    List templates = null;
    if (applicationName != null && applicationName.length() > 0) {
        try {
            ArsHelper templateHelper = new ArsHelper(context, MigrationConstants.SURVEY_TEMPLATE_FORM);
            templates = templateHelper.doGetSimpleEntryList(
                "'" + MigrationConstants.APPLICATION_FIELDID + "' = \"" + applicationName.replace("\"", "\"\"") + "\"",
                new String[] {MigrationConstants.TEMPLATE_CATEGORY_FIELDID, MigrationConstants.TEMPLATE_NAME_FIELDID});
            if (templates == null) {
                // No matching records come back as null.
                templates = java.util.Collections.emptyList();
            }
        } catch (Exception e) {
            logger.error("The templates of " + applicationName + " could not be retrieved.", e);
            errorMessage = e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }
    String csrfToken = (String) session.getAttribute("CsrfToken");
%>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>Admin Console - Export</title>
</head>
<body>
    <p>
        <a href="<%= request.getContextPath() %>/app/admin/export">Export</a> |
        <a href="<%= request.getContextPath() %>/app/admin/import">Import</a>
    </p>
    <h1>Export a Template</h1>

    <% if (errorMessage != null) { %>
    <p class="error" style="color: #b00;"><%= StringEscapeUtils.escapeHtml4(errorMessage) %></p>
    <% } %>

    <form method="get" action="<%= request.getContextPath() %>/app/admin/export">
        <label for="application">Application</label>
        <select id="application" name="application">
            <%= session.getAttribute("applicationOptions") %>
        </select>
        <input type="submit" value="List Templates">
    </form>

    <% if (templates != null) { %>
    <h2><%= StringEscapeUtils.escapeHtml4(applicationName) %> Templates</h2>
    <% if (templates.isEmpty()) { %>
    <p>There are no templates for this application.</p>
    <% } else { %>
    <form method="post" action="<%= request.getContextPath() %>/app/admin/export">
        <input type="hidden" name="CsrfToken" value="<%= StringEscapeUtils.escapeHtml4(csrfToken) %>">
        <input type="hidden" name="application" value="<%= StringEscapeUtils.escapeHtml4(applicationName) %>">
        <p>
            <label for="templateId">Template</label>
            <select id="templateId" name="templateId">
                <% for (Object template : templates) {
                       SimpleEntry entry = (SimpleEntry) template; %>
                <option value="<%= StringEscapeUtils.escapeHtml4(entry.getEntryFieldValue(MigrationConstants.TEMPLATE_INSTANCE_ID)) %>"><%=
                    StringEscapeUtils.escapeHtml4(entry.getEntryFieldValue(MigrationConstants.TEMPLATE_CATEGORY_FIELDID)) %> &gt; <%=
                    StringEscapeUtils.escapeHtml4(entry.getEntryFieldValue(MigrationConstants.TEMPLATE_NAME_FIELDID)) %></option>
                <% } %>
            </select>
        </p>
        <p>
            <label><input type="checkbox" name="omitMessageTemplates"> Leave out the message templates</label><br>
            <label><input type="checkbox" name="omitCategory"> Leave out the category / service catalog</label><br>
            <label><input type="checkbox" name="omitDataSet"> Leave out the data set</label>
        </p>
        <input type="submit" value="Export">
    </form>
    <% } %>
    <% } %>
</body>
</html>
