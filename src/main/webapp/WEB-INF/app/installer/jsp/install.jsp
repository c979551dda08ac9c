<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Install"; %><%@ include file="/WEB-INF/app/installer/jsp/header.jspf" %>
<p>The application is not installed on AR server "<%= h(setupMap(session, "KineticSetupPropertiesArs").get("DEFAULT_SERVER")) %>".
The wizard will install version <%= h(Version.getVersion()) %>.</p>
<p>The optional steps set the licence keys, the mid-tier server and the task server.</p>
<%= wizardForm(ctx, csrf, "process") %>
  <%= actionButton("License", "Optional steps") %>
  <%= actionButton("Skip optional steps", "Skip optional steps") %>
  <%= actionButton("Back", "Back") %>
</form>
</body>
</html>
