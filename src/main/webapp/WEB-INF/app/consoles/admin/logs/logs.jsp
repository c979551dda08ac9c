<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Logs"; %><%@ include file="/WEB-INF/app/consoles/admin/header.jspf" %>
<table border="1">
  <tr><th>Log</th><th>File</th></tr>
  <tr><td>Application</td><td><a href="<%= ctx %>/app/logs/application">application.log</a></td></tr>
  <tr><td>Cache Event Monitor</td><td><a href="<%= ctx %>/app/logs/cache-event-monitor">cache-event-monitor.log</a></td></tr>
  <tr><td>Installation</td><td><a href="<%= ctx %>/app/logs/installation">installation.log</a></td></tr>
  <tr><td>Legacy Task Service</td><td><a href="<%= ctx %>/app/logs/legacy-task-service">legacy-task-service.log</a></td></tr>
  <tr><td>Task Integration Worker</td><td><a href="<%= ctx %>/app/logs/task-integration-worker">task-integration-worker.log</a></td></tr>
  <tr><td>Web Access</td><td><a href="<%= ctx %>/app/logs/web-access">web-access.log</a></td></tr>
</table>
<p><a href="<%= ctx %>/app/logs/all">Download all logs (zip)</a></p>
</body>
</html>
