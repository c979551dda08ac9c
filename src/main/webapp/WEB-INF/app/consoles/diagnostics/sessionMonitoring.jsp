<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Session Monitoring"; %><%@ include file="/WEB-INF/app/consoles/diagnostics/diagnostics.jspf" %>
<p>A session recording records the requests of the session that starts it until it is stopped.</p>
<%= postButton(ctx, csrf, "/session-monitoring/start", "Start Recording") %>
<%= postButton(ctx, csrf, "/session-monitoring/delete-all", "Delete All Recordings") %>
<table border="1">
  <tr><th>Recording</th><th>Started</th><th>Ended</th><th>State</th><th></th></tr>
<%  for (Recording recording : new ArrayList<Recording>(Profiler.getRecordings())) {
        String recordingRoute = "/session-monitoring/" + enc(recording.getId()); %>
  <tr>
    <td><a href="<%= h(ctx + "/app/diagnostics" + recordingRoute) %>"><%= h(recording.getDisplayId()) %></a></td>
    <td><%= h(recording.getStartTimeIso8601()) %></td>
    <td><%= h(recording.getEndTimeIso8601()) %></td>
    <td><%= recording.isActive() ? "Recording" : "Stopped" %></td>
    <td>
      <% if (recording.isActive()) { %><%= postButton(ctx, csrf, recordingRoute + "/stop", "Stop", "page", "list") %><% } %>
      <%= postButton(ctx, csrf, recordingRoute + "/delete", "Delete") %>
    </td>
  </tr>
<%  } %>
</table>
</body>
</html>
