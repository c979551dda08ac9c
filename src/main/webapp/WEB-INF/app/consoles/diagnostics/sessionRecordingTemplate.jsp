<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Session Recording: Template"; %><%@ include file="/WEB-INF/app/consoles/diagnostics/diagnostics.jspf" %>
<%  Recording recording = (Recording)request.getAttribute("recording");
    String recordingRoute = "/session-monitoring/" + enc(recording.getId());
    String templateId = ((com.norlelio.ksr.models.Template)request.getAttribute("template")).getInstanceId(); %>
<p><%= h(recording.getDisplayId()) %>: <%= recording.isActive() ? "Recording" : "Stopped" %></p>
<% if (recording.isActive()) { %><%= postButton(ctx, csrf, recordingRoute + "/stop", "Stop", "templateId", templateId) %><% } %>
<p><a href="<%= h(ctx + "/app/diagnostics" + recordingRoute) %>">Templates</a></p>
<%@ include file="/WEB-INF/app/consoles/diagnostics/templateTables.jspf" %>
</body>
</html>
