<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Mid-Tier Server"; %><%@ include file="/WEB-INF/app/installer/jsp/header.jspf" %>
<%  Map<String,String> configurationValues = setupMap(session, "KineticSetupPropertiesConfig"); %>
<p>Optional: the name of the AR mid-tier server.</p>
<%= wizardForm(ctx, csrf, "process") %>
  <table>
<%= textRow("Mid-Tier Server Name", "configurationValue", "midtierServer", configurationValues) %>
  </table>
  <%= actionButton("Task", "Next") %>
  <%= actionButton("Back To License", "Back") %>
</form>
</body>
</html>
