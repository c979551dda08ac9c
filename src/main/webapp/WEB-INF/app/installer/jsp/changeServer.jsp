<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Change AR Server"; %><%@ include file="/WEB-INF/app/installer/jsp/header.jspf" %>
<p>This wizard connects the application to another AR server, and installs or upgrades the application
there when needed.</p>
<p><a href="<%= ctx %>/app/installer/setup">Begin</a></p>
</body>
</html>
