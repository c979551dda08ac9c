<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Licence Keys"; %><%@ include file="/WEB-INF/app/installer/jsp/header.jspf" %>
<%  Map<String,String> configurationValues = setupMap(session, "KineticSetupPropertiesConfig"); %>
<p>Optional: the licence keys to store on the AR server. Blank keys keep the values of the installed data.</p>
<%= wizardForm(ctx, csrf, "process") %>
  <table>
<%= textRow("Request License Key", "configurationValue", "licenseRequest", configurationValues) %>
<%= textRow("Survey License Key", "configurationValue", "licenseSurvey", configurationValues) %>
<%= textRow("Manager License Key", "configurationValue", "licenseManager", configurationValues) %>
  </table>
  <%= actionButton("Midtier", "Next") %>
  <%= actionButton("Back", "Back") %>
</form>
</body>
</html>
