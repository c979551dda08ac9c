<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Latency"; %><%@ include file="/WEB-INF/app/consoles/diagnostics/diagnostics.jspf" %>
<%  Map<String,List<Object>> latency = (Map<String,List<Object>>)request.getAttribute("latency");
    List<Object> arsLatencies = latency == null ? new ArrayList<Object>() : latency.get("ars");
    List<Object> databaseLatencies = latency == null ? new ArrayList<Object>() : latency.get("database"); %>
<p>Round-trip times in milliseconds: an AR server call, and an AR call that queries the database. A new sample is taken every 5 seconds.</p>
<table border="1" id="latency">
  <tr><th>Sample</th><th>AR Server (ms)</th><th>Database (ms)</th></tr>
<%  for (int i = 0; i < arsLatencies.size(); i++) { %>
  <tr><td><%= i + 1 %></td><td><%= h(arsLatencies.get(i)) %></td><td><%= h(i < databaseLatencies.size() ? databaseLatencies.get(i) : "") %></td></tr>
<%  } %>
</table>
<p id="latencyError"></p>
<script>
(function() {
  var table = document.getElementById('latency');
  function sample() {
    var xhr = new XMLHttpRequest();
    xhr.open('GET', '<%= ctx %>/app/diagnostics/latency');
    xhr.setRequestHeader('X-Requested-With', 'XMLHttpRequest');
    xhr.setRequestHeader('Accept', 'application/json');
    xhr.onload = function() {
      try {
        var latency = JSON.parse(xhr.responseText).latency;
        for (var i = 0; i < latency.ars.length; i++) {
          var row = table.insertRow(-1);
          row.insertCell(-1).textContent = table.rows.length - 1;
          row.insertCell(-1).textContent = latency.ars[i];
          row.insertCell(-1).textContent = latency.database[i];
        }
        document.getElementById('latencyError').textContent = '';
      } catch (e) {
        document.getElementById('latencyError').textContent = 'The latency could not be measured.';
      }
      setTimeout(sample, 5000);
    };
    xhr.onerror = function() { setTimeout(sample, 5000); };
    xhr.send();
  }
  setTimeout(sample, 5000);
})();
</script>
</body>
</html>
