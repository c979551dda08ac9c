<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Server Monitoring: Call Graph"; %><%@ include file="/WEB-INF/app/consoles/diagnostics/diagnostics.jspf" %>
<%  Recording recording = (Recording)request.getAttribute("recording"); %>
<p><%= h(recording.getDisplayId()) %>: <%= Profiler.isGlobalAnalyticsEnabled() ? "Recording" : "Stopped" %></p>
<% if (Profiler.isGlobalAnalyticsEnabled()) { %><%= postButton(ctx, csrf, "/server-monitoring/stop", "Stop", "page", "graph") %><% } else { %><%= postButton(ctx, csrf, "/server-monitoring/start", "Start", "page", "graph") %><% } %>
<%= postButton(ctx, csrf, "/server-monitoring/clear", "Clear", "page", "graph") %>
<p><a href="<%= ctx %>/app/diagnostics/server-monitoring">Templates</a> | <a href="<%= ctx %>/app/diagnostics/server-monitoring/call-graph/raw">Plain text</a></p>
<%@ include file="/WEB-INF/app/consoles/diagnostics/callGraph.jspf" %>
</body>
</html>
