<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.norlelio.ksr.models.Template" %><% String pageTitle = "Task Engine"; %><%@ include file="/WEB-INF/app/installer/jsp/header.jspf" %>
<p>Optional: the default task engine of new templates. Current choice:
<span id="defaultTaskVersion"><%= h(setupMap(session, "KineticSetupPropertiesConfig").get("defaultTaskVersion")) %></span>.</p>
<%= wizardForm(ctx, csrf, "process") %>
  <input type="hidden" name="configurationValue[defaultTaskVersion]" value="<%= Template.TaskEngine.KINETIC_TASK_4_PLUS %>">
  <%= actionButton("Task4", "Use " + Template.TaskEngine.KINETIC_TASK_4_PLUS) %>
</form>
<%= wizardForm(ctx, csrf, "process") %>
  <input type="hidden" name="configurationValue[defaultTaskVersion]" value="<%= Template.TaskEngine.KINETIC_TASK_2_OR_3 %>">
  <%= actionButton("Task3", "Use " + Template.TaskEngine.KINETIC_TASK_2_OR_3) %>
</form>
<%= wizardForm(ctx, csrf, "process") %>
  <%= actionButton("Back To Midtier", "Back") %>
</form>
</body>
</html>
