<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Session Recording: Call Graph"; %><%@ include file="/WEB-INF/app/consoles/diagnostics/diagnostics.jspf" %>
<%  Recording recording = (Recording)request.getAttribute("recording");
    String recordingRoute = "/session-monitoring/" + enc(recording.getId()); %>
<p><%= h(recording.getDisplayId()) %>: <%= recording.isActive() ? "Recording" : "Stopped" %></p>
<% if (recording.isActive()) { %><%= postButton(ctx, csrf, recordingRoute + "/stop", "Stop", "page", "graph") %><% } %>
<p><a href="<%= h(ctx + "/app/diagnostics" + recordingRoute) %>">Templates</a> | <a href="<%= h(ctx + "/app/diagnostics" + recordingRoute) %>/call-graph/raw">Plain text</a></p>
<%@ include file="/WEB-INF/app/consoles/diagnostics/callGraph.jspf" %>
</body>
</html>
