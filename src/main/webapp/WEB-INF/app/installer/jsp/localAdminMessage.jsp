<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Local Administrator Saved"; %><%@ include file="/WEB-INF/app/installer/jsp/header.jspf" %>
<p>The local administrator "<%= h(setupMap(session, "KineticSetupPropertiesConfigUser").get("CONFIG_ADMIN_USER")) %>" was saved.
Use it from now on to log in to the admin console and this wizard.</p>
<p><a href="<%= ctx %>/app/installer/server">Continue</a></p>
</body>
</html>
