<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Server Monitoring: Template"; %><%@ include file="/WEB-INF/app/consoles/diagnostics/diagnostics.jspf" %>
<%  Recording recording = (Recording)request.getAttribute("recording");
    String templateId = ((com.norlelio.ksr.models.Template)request.getAttribute("template")).getInstanceId(); %>
<p><%= h(recording.getDisplayId()) %>: <%= Profiler.isGlobalAnalyticsEnabled() ? "Recording" : "Stopped" %></p>
<% if (Profiler.isGlobalAnalyticsEnabled()) { %><%= postButton(ctx, csrf, "/server-monitoring/stop", "Stop", "templateId", templateId) %><% } else { %><%= postButton(ctx, csrf, "/server-monitoring/start", "Start", "templateId", templateId) %><% } %>
<%= postButton(ctx, csrf, "/server-monitoring/clear", "Clear", "templateId", templateId) %>
<p><a href="<%= ctx %>/app/diagnostics/server-monitoring">Templates</a></p>
<%@ include file="/WEB-INF/app/consoles/diagnostics/templateTables.jspf" %>
</body>
</html>
