<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Cache Index Keys: " + request.getAttribute("displayName"); %><%@ include file="/WEB-INF/app/consoles/admin/header.jspf" %>
<%  String classPath = ctx + "/app/admin/caching/browser/" + enc(request.getAttribute("className"));
    List<String> fieldNames = new ArrayList<String>((Collection<String>)request.getAttribute("fieldNames"));
    StringBuilder indexId = new StringBuilder();
    for (String fieldName : fieldNames) {
        indexId.append(indexId.length() > 0 ? "-" : "").append(fieldName);
    }
    String indexPath = classPath + "/indexes/" + enc(indexId); %>
<p><a href="<%= ctx %>/app/admin/caching/browser">Cache browser</a> | <a href="<%= h(classPath) %>">Records</a> | <a href="<%= h(classPath) %>/indexes">Indexes</a></p>
<table border="1">
  <tr><% for (String fieldName : fieldNames) { %><th><%= h(fieldName) %></th><% } %><th>Records</th></tr>
<%  List<Map<String,Object>> data = (List<Map<String,Object>>)request.getAttribute("data");
    if (data != null) {
        for (Map<String,Object> indexKey : data) {
            List key = (List)indexKey.get("key");
            // The records of one key: the index route with each field name as a parameter
            StringBuilder query = new StringBuilder();
            for (int i = 0; i < fieldNames.size() && i < key.size(); i++) {
                query.append(i == 0 ? "?" : "&").append(enc(fieldNames.get(i))).append("=").append(enc(key.get(i)));
            } %>
  <tr>
    <% for (Object keyPart : key) { %><td><%= h(keyPart) %></td><% } %>
    <td><a href="<%= h(indexPath + query) %>"><%= h(indexKey.get("count")) %></a></td>
  </tr>
<%      }
    } %>
</table>
</body>
</html>
