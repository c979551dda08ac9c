<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Cache Browser"; %><%@ include file="/WEB-INF/app/consoles/admin/header.jspf" %>
<p><a href="<%= ctx %>/app/admin/caching">Caching</a></p>
<table border="1">
  <tr><th>Cache</th><th>Records</th><th>Indexes</th><th>Size</th></tr>
<%  List<Map<String,Object>> cacheDetails = (List<Map<String,Object>>)request.getAttribute("cacheDetails");
    if (cacheDetails != null) {
        for (Map<String,Object> cache : cacheDetails) {
            String classPath = ctx + "/app/admin/caching/browser/" + enc(cache.get("class")); %>
  <tr>
    <td><a href="<%= h(classPath) %>"><%= h(cache.get("name")) %></a></td>
    <td><%= h(cache.get("count")) %></td>
    <td><a href="<%= h(classPath) %>/indexes"><%= h(cache.get("indexes")) %></a></td>
    <td><%= h(cache.get("sizeString")) %></td>
  </tr>
<%      }
    } %>
  <tr><th>Total</th><td></td><td></td><td><%= h(request.getAttribute("total")) %></td></tr>
</table>
</body>
</html>
