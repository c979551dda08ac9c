<%--
    Error page for the statuses the servlets and filters send (400, 403, 404, 500). Shows the message
    given to sendError, the exception thrown or left in request attribute "error" (SetupWizardServlet),
    and, for a template access denial (DisplayPage, ReviewRequest, ReviewRequestPage), the reasons
    left in session attribute "Reasons For Denial", which are then cleared.
--%><%@ page contentType="text/html; charset=UTF-8" session="false" isErrorPage="true" import="java.util.Collection" %><%@ include file="/WEB-INF/jsp/common.jspf" %><%
    Object statusCode = request.getAttribute("javax.servlet.error.status_code");
    String message = (String)request.getAttribute("javax.servlet.error.message");
    Object error = request.getAttribute("error");
    if (error == null) {
        error = request.getAttribute("javax.servlet.error.exception");
    }
    String errorText = null;
    if (error instanceof Throwable) {
        errorText = ((Throwable)error).getMessage();
    } else if (error != null) {
        errorText = String.valueOf(error);
    }
    Object reasons = null;
    javax.servlet.http.HttpSession httpSession = request.getSession(false);
    if (httpSession != null && statusCode != null && "403".equals(String.valueOf(statusCode))) {
        reasons = httpSession.getAttribute("Reasons For Denial");
        httpSession.removeAttribute("Reasons For Denial");
    }
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Error <%= h(statusCode) %></title>
</head>
<body>
<h1>Error <%= h(statusCode) %></h1>
<% if (!isBlank(message)) { %><p id="errorMessage"><%= h(message) %></p>
<% } %><% if (!isBlank(errorText) && !errorText.equals(message)) { %><p id="error"><%= h(errorText) %></p>
<% } %><% if (reasons instanceof Collection && !((Collection)reasons).isEmpty()) { %><ul id="reasonsForDenial">
<% for (Object reason : (Collection)reasons) { %><li><%= h(reason) %></li>
<% } %></ul>
<% } else if (reasons != null) { %><p id="reasonsForDenial"><%= h(reasons) %></p>
<% } %></body>
</html>
