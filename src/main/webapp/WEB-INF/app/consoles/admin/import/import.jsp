<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true"
    import="java.io.File,
            org.apache.commons.fileupload.FileItem,
            org.apache.commons.io.FilenameUtils,
            org.apache.commons.lang3.StringEscapeUtils,
            org.apache.log4j.Logger,
            com.kd.arsHelpers.HelperContext,
            com.kd.kineticSurvey.beans.UserContext,
            com.kd.kineticSurvey.impl.SurveyUtilities,
            com.kd.kineticSurvey.migration.MigrationConstants,
            com.kd.kineticSurvey.migration.TemplateImport,
            com.norlelio.ksr.web.ServletHelper" %>
<%--
    Admin console: template import. AdminConsole renders this page for GET and POST /app/admin/import
    (migrators only).
    GET  shows the upload form.
    POST with the uploaded zip "importFile" (multipart; CsrfFilter has parsed it into the multipart
         map and written the zip to the work directory) imports it with TemplateImport. When the
         template already exists, TemplateImport returns its difference report instead, and the page
         asks for the overwrite confirmation.
    POST with "overwrite" (the confirmation) imports the zip named "zipFile" again, overwriting.
--%>
<%
    Logger logger = Logger.getLogger("com.kd.kineticSurvey.migration.TemplateImport");
    UserContext userContext = (UserContext) session.getAttribute("UserContext");
    HelperContext context = userContext.getArContext();
    String errorMessage = null;
    String result = null;
    String diffReport = null;
    String zipName = null;

    if ("POST".equals(request.getMethod())) {
        try {
            String overwriteConfirm = "";
            if (ServletHelper.getMultipartMap(request) != null) {
                FileItem importFile = (FileItem) ServletHelper.getRequestParameter(request, "importFile");
                if (importFile == null) {
                    throw new Exception("Choose the template zip file to import.");
                }
                zipName = FilenameUtils.getName(importFile.getName());
            } else {
                zipName = FilenameUtils.getName(request.getParameter("zipFile"));
                if (request.getParameter("overwrite") != null) {
                    overwriteConfirm = "Overwrite";
                }
            }
            if (zipName == null || zipName.length() == 0) {
                throw new Exception("Choose the template zip file to import.");
            }

            TemplateImport templateImport = new TemplateImport(context,
                SurveyUtilities.getWorkDirectory() + File.separator + zipName, overwriteConfirm);
            String message = templateImport.run();
            if (message.endsWith(MigrationConstants.TEMPLATE_CONFIRM_OVERWRITE_REQ)) {
                diffReport = message.substring(0, message.length() - MigrationConstants.TEMPLATE_CONFIRM_OVERWRITE_REQ.length());
            } else {
                result = message;
            }
        } catch (Exception e) {
            logger.error("The import of " + zipName + " failed.", e);
            errorMessage = e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }
    String csrfToken = (String) session.getAttribute("CsrfToken");
%>
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>Admin Console - Import</title>
</head>
<body>
    <p>
        <a href="<%= request.getContextPath() %>/app/admin/export">Export</a> |
        <a href="<%= request.getContextPath() %>/app/admin/import">Import</a>
    </p>
    <h1>Import a Template</h1>

    <% if (errorMessage != null) { %>
    <p class="error" style="color: #b00;"><%= StringEscapeUtils.escapeHtml4(errorMessage) %></p>
    <% } %>

    <% if (diffReport != null) { %>
    <div class="diffReport"><%= diffReport %></div>
    <form method="post" action="<%= request.getContextPath() %>/app/admin/import">
        <input type="hidden" name="CsrfToken" value="<%= StringEscapeUtils.escapeHtml4(csrfToken) %>">
        <input type="hidden" name="zipFile" value="<%= StringEscapeUtils.escapeHtml4(zipName) %>">
        <p><%= MigrationConstants.TEMPLATE_EXISTS_OVERWRITE_MSG %></p>
        <input type="submit" name="overwrite" value="Overwrite">
        <a href="<%= request.getContextPath() %>/app/admin/import">Cancel</a>
    </form>
    <% } else if (result != null) { %>
    <div class="importResult" style="white-space: pre-wrap;"><%= result %></div>
    <p><a href="<%= request.getContextPath() %>/app/admin/import">Import another template</a></p>
    <% } else { %>
    <form method="post" enctype="multipart/form-data" action="<%= request.getContextPath() %>/app/admin/import">
        <input type="hidden" name="CsrfToken" value="<%= StringEscapeUtils.escapeHtml4(csrfToken) %>">
        <label for="importFile">Template zip file</label>
        <input type="file" id="importFile" name="importFile" accept=".zip">
        <input type="submit" value="Import">
    </form>
    <% } %>
</body>
</html>
