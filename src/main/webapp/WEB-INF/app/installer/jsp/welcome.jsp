<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Welcome"; %><%@ include file="/WEB-INF/app/installer/jsp/header.jspf" %>
<p>This wizard sets up the application: the local administrator, the AR server it runs against, and the
install or upgrade of its AR definitions, data and templates.</p>
<p><a href="<%= ctx %>/app/installer/setup">Begin</a></p>
</body>
</html>
