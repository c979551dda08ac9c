<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Cache Record: " + request.getAttribute("displayName"); %><%@ include file="/WEB-INF/app/consoles/admin/header.jspf" %>
<%  String classPath = ctx + "/app/admin/caching/browser/" + enc(request.getAttribute("className")); %>
<p><a href="<%= ctx %>/app/admin/caching/browser">Cache browser</a> | <a href="<%= h(classPath) %>">Records</a></p>
<h2><%= h(request.getAttribute("id")) %></h2>
<table border="1">
  <tr><th>Field</th><th>Value</th></tr>
<%  Map<String,Object> data = (Map<String,Object>)request.getAttribute("data");
    if (data != null) {
        for (Map.Entry<String,Object> field : data.entrySet()) { %>
  <tr><td><%= h(field.getKey()) %></td><td><%= h(field.getValue()) %></td></tr>
<%      }
    } %>
</table>
</body>
</html>
