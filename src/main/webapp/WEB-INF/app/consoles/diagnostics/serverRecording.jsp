<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Server Monitoring"; %><%@ include file="/WEB-INF/app/consoles/diagnostics/diagnostics.jspf" %>
<%  Recording recording = (Recording)request.getAttribute("recording"); %>
<p><%= h(recording.getDisplayId()) %>: <%= Profiler.isGlobalAnalyticsEnabled() ? "Recording" : "Stopped" %></p>
<% if (Profiler.isGlobalAnalyticsEnabled()) { %><%= postButton(ctx, csrf, "/server-monitoring/stop", "Stop") %><% } else { %><%= postButton(ctx, csrf, "/server-monitoring/start", "Start") %><% } %>
<%= postButton(ctx, csrf, "/server-monitoring/clear", "Clear") %>
<p><a href="<%= ctx %>/app/diagnostics/server-monitoring/call-graph">Call graph</a></p>
<%@ include file="/WEB-INF/app/consoles/diagnostics/templateList.jspf" %>
</body>
</html>
