<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.norlelio.ksr.models.Template" %><% String pageTitle = Template.TaskEngine.KINETIC_TASK_4_PLUS; %><%@ include file="/WEB-INF/app/installer/jsp/header.jspf" %>
<%  Map<String,String> task4Server = setupMap(session, "KineticSetupPropertiesTask4"); %>
<p>Optional: the <%= h(Template.TaskEngine.KINETIC_TASK_4_PLUS) %> server that runs the task trees of new requests. It is added only on a new install,
and only when the server name is given.</p>
<%= wizardForm(ctx, csrf, "process") %>
  <table>
<%= textRow("Server Name", "task4Server", "serverName", task4Server) %>
<%= textRow("Web URL", "task4Server", "webURL", task4Server) %>
<%= textRow("Authentication Token", "task4Server", "authToken", task4Server) %>
  </table>
  <%= actionButton("Install Summary", "Next") %>
  <%= actionButton("Back To Task", "Back") %>
</form>
</body>
</html>
