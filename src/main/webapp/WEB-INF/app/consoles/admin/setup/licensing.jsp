<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><%@ page import="com.kd.kineticSurvey.beans.LicenseInfo" %><% String pageTitle = "Setup: Licensing"; %><%@ include file="/WEB-INF/app/consoles/admin/header.jspf" %>
<p><a href="<%= ctx %>/app/admin/setup/app-server">App Server</a> | <a href="<%= ctx %>/app/admin/setup/ars-server">AR Server</a> | <a href="<%= ctx %>/app/admin/setup/licensing">Licensing</a></p>
<%  LicenseInfo requestLicence = (LicenseInfo)request.getAttribute("requestLicence");
    LicenseInfo surveyLicence = (LicenseInfo)request.getAttribute("surveyLicence"); %>
<table border="1">
  <tr><th>Licence</th></tr>
<%  for (LicenseInfo licence : new LicenseInfo[] {requestLicence, surveyLicence}) {
        if (licence != null) { %>
  <tr><td><%= h(licence.getLicenseName()) %></td></tr>
<%      }
    } %>
</table>
<p>The licence keys are the configuration values of the same names on the AR server.</p>
</body>
</html>
