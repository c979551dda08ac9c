<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Progress"; %><%@ include file="/WEB-INF/app/installer/jsp/header.jspf" %>
<%  Map<String,Object> installationState = (Map<String,Object>)request.getAttribute("installationState");
    if (installationState == null) {
        installationState = new LinkedHashMap<String,Object>();
    }
    List<Map<String,Object>> steps = installationState.get("steps") instanceof List
        ? (List<Map<String,Object>>)installationState.get("steps") : new ArrayList<Map<String,Object>>(); %>
<p>Status: <span id="status"><%= h(installationState.get("status")) %></span></p>
<table border="1" id="steps">
  <tr><th>Step</th><th>Status</th><th>Done</th></tr>
<%  for (Map<String,Object> step : steps) { %>
  <tr><td><%= h(step.get("step")) %></td><td><%= h(step.get("status")) %></td><td><%= h(step.get("substepIndex")) %> of <%= h(step.get("substepTotal")) %></td></tr>
<%  } %>
</table>
<div id="complete" style="display:<%= "Complete".equals(installationState.get("status")) ? "block" : "none" %>">
  <p>The setup is complete. Finish to go to the admin console and log in again.</p>
  <%= wizardForm(ctx, csrf, "finish") %>
    <input type="submit" value="Finish">
  </form>
</div>
<div id="error" style="display:<%= "Error".equals(installationState.get("status")) ? "block" : "none" %>">
  <p>The setup failed. See the <a href="<%= ctx %>/app/logs/installation">installation log</a>.</p>
</div>
<script>
(function() {
  // Polls the installation state (JSON {status, steps: [{step, status, substepIndex, substepTotal}]})
  // every 2 seconds until the installation is complete or has failed.
  var status = document.getElementById('status').textContent;
  if (status === 'Complete' || status === 'Error') {
    return;
  }
  function poll() {
    var xhr = new XMLHttpRequest();
    xhr.open('GET', '<%= ctx %>/app/installer/progress');
    xhr.setRequestHeader('X-Requested-With', 'XMLHttpRequest');
    xhr.setRequestHeader('Accept', 'application/json');
    xhr.onload = function() {
      var state;
      try {
        state = JSON.parse(xhr.responseText);
      } catch (e) {
        setTimeout(poll, 2000);
        return;
      }
      var table = document.getElementById('steps');
      while (table.rows.length > 1) {
        table.deleteRow(1);
      }
      var steps = state.steps || [];
      for (var i = 0; i < steps.length; i++) {
        var row = table.insertRow(-1);
        row.insertCell(-1).textContent = steps[i].step;
        row.insertCell(-1).textContent = steps[i].status;
        row.insertCell(-1).textContent = steps[i].substepIndex + ' of ' + steps[i].substepTotal;
      }
      document.getElementById('status').textContent = state.status;
      if (state.status === 'Complete') {
        document.getElementById('complete').style.display = 'block';
      } else if (state.status === 'Error') {
        document.getElementById('error').style.display = 'block';
      } else {
        setTimeout(poll, 2000);
      }
    };
    xhr.onerror = function() { setTimeout(poll, 2000); };
    xhr.send();
  }
  setTimeout(poll, 2000);
})();
</script>
</body>
</html>
