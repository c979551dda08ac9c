<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.norlelio.ksr.models.Template" %><% String pageTitle = Template.TaskEngine.KINETIC_TASK_2_OR_3; %><%@ include file="/WEB-INF/app/installer/jsp/header.jspf" %>
<%  Map<String,String> configurationValues = setupMap(session, "KineticSetupPropertiesConfig"); %>
<p>Optional: the default server of the task engine <%= h(Template.TaskEngine.KINETIC_TASK_2_OR_3) %>.</p>
<%= wizardForm(ctx, csrf, "process") %>
  <table>
<%= textRow("Default Task Server", "configurationValue", "defaultTaskServer", configurationValues) %>
  </table>
  <%= actionButton("Install Summary", "Next") %>
  <%= actionButton("Back To Task", "Back") %>
</form>
</body>
</html>
