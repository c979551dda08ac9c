<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Session Recording"; %><%@ include file="/WEB-INF/app/consoles/diagnostics/diagnostics.jspf" %>
<%  Recording recording = (Recording)request.getAttribute("recording");
    String recordingRoute = "/session-monitoring/" + enc(recording.getId()); %>
<p><%= h(recording.getDisplayId()) %>: <%= recording.isActive() ? "Recording" : "Stopped at " + h(recording.getEndTimeIso8601()) %></p>
<% if (recording.isActive()) { %><%= postButton(ctx, csrf, recordingRoute + "/stop", "Stop") %><% } %>
<%= postButton(ctx, csrf, recordingRoute + "/delete", "Delete") %>
<p><a href="<%= ctx %>/app/diagnostics/session-monitoring">All recordings</a> | <a href="<%= h(ctx + "/app/diagnostics" + recordingRoute) %>/call-graph">Call graph</a></p>
<%@ include file="/WEB-INF/app/consoles/diagnostics/templateList.jspf" %>
</body>
</html>
