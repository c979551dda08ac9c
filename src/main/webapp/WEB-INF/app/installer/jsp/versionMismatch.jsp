<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Version Mismatch"; %><%@ include file="/WEB-INF/app/installer/jsp/header.jspf" %>
<p>AR server "<%= h(setupMap(session, "KineticSetupPropertiesArs").get("DEFAULT_SERVER")) %>" holds a newer version of the
application than this one, so this web application cannot use it.</p>
<table>
  <tr><th>Installed version</th><td id="installedVersion"><%= h(request.getAttribute("installed-version")) %></td></tr>
  <tr><th>Installed release date</th><td id="installedReleaseDate"><%= h(request.getAttribute("installed-release-date")) %></td></tr>
  <tr><th>This version</th><td><%= h(Version.getVersion()) %> (<%= h(Version.getReleaseDate()) %>)</td></tr>
</table>
<p>Deploy the installed version of the web application, or choose another AR server.</p>
<%= wizardForm(ctx, csrf, "process") %>
  <%= actionButton("Back", "Back") %>
</form>
</body>
</html>
