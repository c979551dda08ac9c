<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" import="com.norlelio.ksr.models.Template" %><% String pageTitle = "Summary"; %><%@ include file="/WEB-INF/app/installer/jsp/header.jspf" %>
<%  String setupAction = String.valueOf(request.getAttribute("action"));
    boolean upgrade = "upgrade".equals(setupAction);
    Map<String,String> ars = setupMap(session, "KineticSetupPropertiesArs");
    Map<String,String> configurationValues = setupMap(session, "KineticSetupPropertiesConfig");
    Map<String,String> task4Server = setupMap(session, "KineticSetupPropertiesTask4");
    // The configuration values by the name of the configuration item they set
    Map<String,String> configurationLabels = new LinkedHashMap<String,String>();
    configurationLabels.put("defaultWebServer", "Default Web Server");
    configurationLabels.put("escalationServer", "Escalation AR Server");
    configurationLabels.put("defaultTaskVersion", "Default Task Version");
    configurationLabels.put("defaultTaskServer", "Default Task Server");
    configurationLabels.put("midtierServer", "Mid-Tier Server Name");
    configurationLabels.put("licenseRequest", "Request License Key");
    configurationLabels.put("licenseSurvey", "Survey License Key");
    configurationLabels.put("licenseManager", "Manager License Key"); %>
<p id="action"><%= upgrade ? "Upgrade" : "Install" %> version <%= h(Version.getVersion()) %> on the AR server below.</p>
<table border="1">
  <tr><th>AR Server</th><td><%= h(ars.get("DEFAULT_SERVER")) %></td></tr>
  <tr><th>TCP Port</th><td><%= h(ars.get("DEFAULT_TCP")) %></td></tr>
  <tr><th>AR User</th><td><%= h(ars.get("DEFAULT_USER")) %></td></tr>
<%  for (Map.Entry<String,String> configurationLabel : configurationLabels.entrySet()) {
        if (configurationValues.get(configurationLabel.getKey()) != null && configurationValues.get(configurationLabel.getKey()).length() > 0) { %>
  <tr><th><%= h(configurationLabel.getValue()) %></th><td><%= h(configurationValues.get(configurationLabel.getKey())) %></td></tr>
<%      }
    }
    if (!upgrade && task4Server.get("serverName") != null && task4Server.get("serverName").length() > 0) { %>
  <tr><th>Task Server</th><td><%= h(task4Server.get("serverName")) %> (<%= h(task4Server.get("webURL")) %>)</td></tr>
<%  } %>
</table>
<%= wizardForm(ctx, csrf, "process") %>
  <%= upgrade ? actionButton("Upgrade", "Upgrade") : actionButton("Install", "Install") %>
<%  if ("install".equals(setupAction)) { %>
  <%= actionButton(Template.TaskEngine.KINETIC_TASK_2_OR_3.equals(configurationValues.get("defaultTaskVersion")) ? "Back To Task3" : "Back To Task4", "Back") %>
<%  } else { %>
  <%= actionButton("Back", "Back") %>
<%  } %>
</form>
</body>
</html>
