<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Add Web Server"; %><%@ include file="/WEB-INF/app/installer/jsp/header.jspf" %>
<p>Version <%= h(Version.getVersion()) %> of the application is already installed on AR server
"<%= h(setupMap(session, "KineticSetupPropertiesArs").get("DEFAULT_SERVER")) %>". Continue to save the
settings and use this web server with it; nothing is imported.</p>
<%= wizardForm(ctx, csrf, "addWebServer") %>
  <%= actionButton("Continue", "Continue") %>
  <%= actionButton("Back", "Back") %>
</form>
</body>
</html>
