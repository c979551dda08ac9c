<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %><% String pageTitle = "Environment"; %><%@ include file="/WEB-INF/app/consoles/admin/header.jspf" %>
<%  Map<String,Map<String,String>> environmentInfo = (Map<String,Map<String,String>>)request.getAttribute("environmentInfo");
    if (environmentInfo != null) {
        for (Map.Entry<String,Map<String,String>> section : environmentInfo.entrySet()) { %>
<h2><%= h(section.getKey()) %></h2>
<table border="1">
<%          for (Map.Entry<String,String> item : section.getValue().entrySet()) { %>
  <tr><th><%= h(item.getKey()) %></th><td><%= h(item.getValue()) %></td></tr>
<%          } %>
</table>
<%      }
    } %>
</body>
</html>
