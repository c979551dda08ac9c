<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Cache Indexes: " + request.getAttribute("displayName"); %><%@ include file="/WEB-INF/app/consoles/admin/header.jspf" %>
<%  String classPath = ctx + "/app/admin/caching/browser/" + enc(request.getAttribute("className")); %>
<p><a href="<%= ctx %>/app/admin/caching/browser">Cache browser</a> | <a href="<%= h(classPath) %>">Records</a></p>
<table border="1">
  <tr><th>Fields</th><th>Type</th></tr>
<%  List<Map<String,Object>> data = (List<Map<String,Object>>)request.getAttribute("data");
    if (data != null) {
        for (Map<String,Object> index : data) { %>
  <tr>
    <td><a href="<%= h(classPath + "/indexes/" + enc(index.get("id"))) %>"><%= h(index.get("fields")) %></a></td>
    <td><%= h(index.get("type")) %></td>
  </tr>
<%      }
    } %>
</table>
</body>
</html>
