<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Caching"; %><%@ include file="/WEB-INF/app/consoles/admin/header.jspf" %>
<p><a href="<%= ctx %>/app/admin/caching/browser">Cache browser</a></p>
<table border="1">
  <tr><th>Cache</th><th>Records</th><th>Size</th></tr>
<%  List<Map<String,Object>> cacheDetails = (List<Map<String,Object>>)request.getAttribute("cacheDetails");
    if (cacheDetails != null) {
        for (Map<String,Object> cache : cacheDetails) { %>
  <tr><td><%= h(cache.get("name")) %></td><td><%= h(cache.get("count")) %></td><td><%= h(cache.get("sizeString")) %></td></tr>
<%      }
    } %>
  <tr><th>Total</th><td></td><td><%= h(request.getAttribute("total")) %></td></tr>
</table>
</body>
</html>
