<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><%@ page import="com.kd.kineticSurvey.impl.RemedyHandler, com.kd.kineticSurvey.record.KineticRecordPollerAdmin" %><% String pageTitle = "Legacy Task Service"; %><%@ include file="/WEB-INF/app/consoles/admin/header.jspf" %>
<table border="1">
  <tr><th>State</th><td id="state"><%= h(KineticRecordPollerAdmin.getRecordPoller().getState()) %></td></tr>
  <tr><th>Sleep Delay (seconds)</th><td><%= RemedyHandler.CREATOR_SLEEP_DELAY > 0 ? String.valueOf(RemedyHandler.CREATOR_SLEEP_DELAY / 1000) : "0 (disabled; set it on the App Server page)" %></td></tr>
  <tr><th>Query</th><td><%= h(RemedyHandler.POLLER_QUERY) %></td></tr>
</table>
<form method="post" action="<%= ctx %>/TaskManagerServlet">
  <input type="hidden" name="CsrfToken" value="<%= h(csrf) %>">
  <button type="submit" name="operation" value="START">Start</button>
  <button type="submit" name="operation" value="STOP">Stop</button>
</form>
<p><a href="<%= ctx %>/app/logs/legacy-task-service">Legacy task service log</a></p>
</body>
</html>
