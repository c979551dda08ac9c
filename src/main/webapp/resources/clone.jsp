<%--
    Template clone form (?srv=<template instance id>), posting to CloneServlet, which redirects back
    here with the outcome in session attribute cloneSuccessMessage or cloneErrorMessage; each is
    shown once.
--%><%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/common.jspf" %><%
    String srv = request.getParameter("srv");
    Object successMessage = session.getAttribute("cloneSuccessMessage");
    Object errorMessage = session.getAttribute("cloneErrorMessage");
    session.removeAttribute("cloneSuccessMessage");
    session.removeAttribute("cloneErrorMessage");
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Clone Template</title>
</head>
<body>
<h1>Clone Template</h1>
<% if (successMessage != null) { %><p id="cloneSuccessMessage"><%= h(successMessage) %></p>
<% } %><% if (errorMessage != null) { %><p id="cloneErrorMessage"><%= h(errorMessage) %></p>
<% } %><form method="post" action="<%= ctx %>/CloneServlet">
<input type="hidden" name="CsrfToken" value="<%= h(csrfToken(request)) %>">
<table>
<tr><th><label for="srv">Template Instance Id</label></th><td><input type="text" id="srv" name="srv" value="<%= h(srv) %>"></td></tr>
<tr><th><label for="newName">New Name</label></th><td><input type="text" id="newName" name="newName"></td></tr>
<tr><th><label for="newCatId">Catalog Instance Id (blank: same catalog)</label></th><td><input type="text" id="newCatId" name="newCatId"></td></tr>
<tr><th><label for="newCatName">Catalog Name (blank: looked up from the id)</label></th><td><input type="text" id="newCatName" name="newCatName"></td></tr>
<tr><th><label for="newWebUrl">Web URL</label></th><td><input type="text" id="newWebUrl" name="newWebUrl"></td></tr>
</table>
<input type="submit" value="Clone">
</form>
</body>
</html>
