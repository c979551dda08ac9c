<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Local Administrator"; %><%@ include file="/WEB-INF/app/installer/jsp/header.jspf" %>
<p>The local administrator logs in to the admin console and this wizard without the AR server. Replace the
default login.</p>
<%= wizardForm(ctx, csrf, "local-admin") %>
  <table>
<%= propertyRows(request.getAttribute("KineticSetupPropertiesConfigUser"), "ConfigurationUser") %>
  </table>
  <%= actionButton("Continue", "Continue") %>
</form>
</body>
</html>
