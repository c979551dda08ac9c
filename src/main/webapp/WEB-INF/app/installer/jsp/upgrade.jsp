<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Upgrade"; %><%@ include file="/WEB-INF/app/installer/jsp/header.jspf" %>
<%  Object installedVersion = request.getAttribute("installed-version");
    Object installedReleaseDate = request.getAttribute("installed-release-date");
    Object fullAnswerFieldLength = request.getAttribute("full-answer-field-length"); %>
<p>An older version of the application is installed on AR server "<%= h(setupMap(session, "KineticSetupPropertiesArs").get("DEFAULT_SERVER")) %>".</p>
<table>
  <tr><th>Installed version</th><td id="installedVersion"><%= installedVersion == null ? "unknown" : h(installedVersion) %></td></tr>
  <tr><th>Installed release date</th><td id="installedReleaseDate"><%= installedReleaseDate == null ? "unknown" : h(installedReleaseDate) %></td></tr>
  <tr><th>New version</th><td><%= h(Version.getVersion()) %> (<%= h(Version.getReleaseDate()) %>)</td></tr>
</table>
<% if (fullAnswerFieldLength != null && !"4000".equals(String.valueOf(fullAnswerFieldLength))) { %>
<p id="warning">Warning: the "Full Answer" field of form KS_SRV_SurveyAnswer has been changed to <%= h(fullAnswerFieldLength) %>
characters. Submitted answers may be truncated after the upgrade.</p>
<% } %>
<%= wizardForm(ctx, csrf, "process") %>
  <%= actionButton("Install Summary", "Continue") %>
  <%= actionButton("Back", "Back") %>
</form>
</body>
</html>
