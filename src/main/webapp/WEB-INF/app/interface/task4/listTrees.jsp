<%--
    Task trees of a template (TaskTreeServlet): responseObject is the parsed answer of the task
    server's tree list ({"trees": [{"name", "type", "status", ...}]}); message tells of pending or
    failed tree renames.
--%><%@ page contentType="text/html; charset=UTF-8" import="java.util.List, java.util.Map" %><%@ include file="/WEB-INF/jsp/common.jspf" %><%
    Object responseObject = request.getAttribute("responseObject");
    Object trees = (responseObject instanceof Map) ? ((Map)responseObject).get("trees") : null;
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Task Trees</title>
</head>
<body>
<h1>Task Trees</h1>
<% if (request.getAttribute("message") != null) { %><p id="message"><%= h(request.getAttribute("message")) %></p>
<% } %><table>
<tr><th>Task Server</th><td><a href="<%= h(request.getAttribute("taskServerBaseUrl")) %>"><%= h(request.getAttribute("taskServerBaseUrl")) %></a></td></tr>
<tr><th>Source</th><td><%= h(request.getAttribute("sourceName")) %></td></tr>
<tr><th>Source Group</th><td><%= h(request.getAttribute("sourceGroup")) %></td></tr>
</table>
<table id="trees" border="1">
<tr><th>Name</th><th>Type</th><th>Status</th></tr>
<%
    if (trees instanceof List) {
        for (Object treeObject : (List)trees) {
            if (treeObject instanceof Map) {
                Map tree = (Map)treeObject;
%><tr><td><%= h(tree.get("name")) %></td><td><%= h(tree.get("type")) %></td><td><%= h(tree.get("status")) %></td></tr>
<%
            }
        }
    }
%></table>
<% if (!(trees instanceof List) || ((List)trees).isEmpty()) { %><p>No trees were found.</p>
<% } %></body>
</html>
