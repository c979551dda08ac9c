<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Cache Index: " + request.getAttribute("displayName"); %><%@ include file="/WEB-INF/app/consoles/admin/header.jspf" %>
<%  String classPath = ctx + "/app/admin/caching/browser/" + enc(request.getAttribute("className"));
    Collection<String> fieldNames = (Collection<String>)request.getAttribute("fieldNames"); %>
<p><a href="<%= ctx %>/app/admin/caching/browser">Cache browser</a> | <a href="<%= h(classPath) %>">Records</a> | <a href="<%= h(classPath) %>/indexes">Indexes</a></p>
<table border="1">
  <tr><% for (String fieldName : fieldNames) { %><th><%= h(fieldName) %></th><% } %><th>Id</th><th>Size</th><th>Class</th></tr>
<%  List<Map<String,Object>> data = (List<Map<String,Object>>)request.getAttribute("data");
    if (data != null) {
        for (Map<String,Object> record : data) { %>
  <tr>
    <% for (Object keyPart : (List)record.get("key")) { %><td><%= h(keyPart) %></td><% } %>
    <td><a href="<%= h(classPath + "/" + enc(record.get("id"))) %>"><%= h(record.get("id")) %></a></td>
    <td><%= h(record.get("sizeString")) %></td>
    <td><%= h(record.get("class")) %></td>
  </tr>
<%      }
    } %>
</table>
</body>
</html>
