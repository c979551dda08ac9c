<%--
    Shown by TaskTreeServlet when the trees cannot be listed; errorMessage is set for the expected
    failures (unknown template, other task engine, missing task server settings, task API errors).
--%><%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/common.jspf" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Task Trees</title>
</head>
<body>
<h1>Task Trees</h1>
<p id="errorMessage"><%= request.getAttribute("errorMessage") != null ? h(request.getAttribute("errorMessage")) : "The task trees could not be listed." %></p>
</body>
</html>
