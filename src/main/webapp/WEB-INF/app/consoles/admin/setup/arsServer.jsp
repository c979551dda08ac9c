<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Setup: AR Server"; %><%@ include file="/WEB-INF/app/consoles/admin/header.jspf" %>
<p><a href="<%= ctx %>/app/admin/setup/app-server">App Server</a> | <a href="<%= ctx %>/app/admin/setup/ars-server">AR Server</a> | <a href="<%= ctx %>/app/admin/setup/licensing">Licensing</a></p>
<form method="post" action="<%= ctx %>/app/admin/setup/ars-server" onsubmit="<%= h(KEEP_PASSWORDS_ONSUBMIT) %>">
  <input type="hidden" name="CsrfToken" value="<%= h(csrf) %>">
  <table>
<%= propertyRows(request.getAttribute("arsProperties"), "Ars") %>
  </table>
  <p>A password left blank keeps the current password.</p>
  <input type="submit" value="Save">
</form>
</body>
</html>
