<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "AR Server"; %><%@ include file="/WEB-INF/app/installer/jsp/header.jspf" %>
<p>The AR server and an AR administrator account. The wizard logs in with it to check the server and
any installed version; the application then uses it as its web user.</p>
<%= wizardForm(ctx, csrf, "server") %>
  <table>
<%= propertyRows(request.getAttribute("KineticSetupPropertiesArs"), "Ars") %>
  </table>
  <%= actionButton("Continue", "Continue") %>
  <%= actionButton("Back", "Back") %>
</form>
</body>
</html>
