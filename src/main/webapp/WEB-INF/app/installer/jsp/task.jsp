<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Task Engine"; %><%@ include file="/WEB-INF/app/installer/jsp/header.jspf" %>
<p>Optional: the default task engine of new templates. Current choice:
<span id="defaultTaskVersion"><%= h(setupMap(session, "KineticSetupPropertiesConfig").get("defaultTaskVersion")) %></span>.</p>
<%= wizardForm(ctx, csrf, "process") %>
  <input type="hidden" name="configurationValue[defaultTaskVersion]" value="Kinetic Task 4+">
  <%= actionButton("Task4", "Use Kinetic Task 4+") %>
</form>
<%= wizardForm(ctx, csrf, "process") %>
  <input type="hidden" name="configurationValue[defaultTaskVersion]" value="Kinetic Task 2/3">
  <%= actionButton("Task3", "Use Kinetic Task 2/3") %>
</form>
<%= wizardForm(ctx, csrf, "process") %>
  <%= actionButton("Back To Midtier", "Back") %>
</form>
</body>
</html>
