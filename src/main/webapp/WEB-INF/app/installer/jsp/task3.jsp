<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Kinetic Task 2/3"; %><%@ include file="/WEB-INF/app/installer/jsp/header.jspf" %>
<%  Map<String,String> configurationValues = setupMap(session, "KineticSetupPropertiesConfig"); %>
<p>Optional: the default Kinetic Task 2/3 server.</p>
<%= wizardForm(ctx, csrf, "process") %>
  <table>
<%= textRow("Default Kinetic Task Server", "configurationValue", "defaultTaskServer", configurationValues) %>
  </table>
  <%= actionButton("Install Summary", "Next") %>
  <%= actionButton("Back To Task", "Back") %>
</form>
</body>
</html>
