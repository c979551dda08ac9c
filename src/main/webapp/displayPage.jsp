<%--
    Default display page (KineticSurvlet.defaultRedirectTo). DisplayPage forwards here with request
    attribute customerSurvey; the page's question HTML is posted to SubmitPage (or PreviousPage) with
    the fields those servlets read. CustomerSurvey.getQuestions() already appends the CsrfToken field.
--%><%@ page contentType="text/html; charset=UTF-8" import="com.kd.kineticSurvey.beans.CustomerSurvey, com.kd.kineticSurvey.beans.UserContext" %><%@ include file="/WEB-INF/jsp/common.jspf" %><%
    CustomerSurvey customerSurvey = (CustomerSurvey)request.getAttribute("customerSurvey");
    UserContext userContext = (UserContext)session.getAttribute("UserContext");
    // The query string of the DisplayPage request, so SubmitPage can carry its custom parameters on.
    String queryString = (String)request.getAttribute("javax.servlet.forward.query_string");
    if (queryString == null) {
        queryString = request.getQueryString();
    }
    String submitText = isBlank(customerSurvey.getSubmitButtonText()) ? "Submit" : customerSurvey.getSubmitButtonText();
    String headerImgTag = customerSurvey.getHeaderImgTag();
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><%= h(customerSurvey.getSurveyTemplateName()) %></title>
<% if (!isBlank(customerSurvey.getStylesheetFileName())) { %><link rel="stylesheet" href="<%= h(customerSurvey.getStylesheetFileName()) %>">
<% } %><script src="<%= ctx %>/resources/js/kd.js"></script>
<script>KD.utils.contextPath = '<%= h(ctx) %>';</script>
<% if (!isBlank(customerSurvey.getJavascriptFileName())) { %><script src="<%= h(customerSurvey.getJavascriptFileName()) %>"></script>
<% } %><%= customerSurvey.getCustomHeaderContent() %>
<%= customerSurvey.getStyleInfo() %>
</head>
<body>
<% if (!isBlank(headerImgTag)) { %><div id="header"><%= headerImgTag %> alt=""></div>
<% } %><% if (userContext != null && !isBlank(userContext.getErrorMessage())) { %><p id="errorMessage"><%= h(userContext.getErrorMessage()) %></p>
<% } %><form id="pageQuestionsForm" name="pageQuestionsForm" method="post" action="<%= ctx %>/SubmitPage">
<input type="hidden" name="templateID" value="<%= h(customerSurvey.getSurveyTemplateInstanceID()) %>">
<input type="hidden" name="pageID" value="<%= h(customerSurvey.getPageInstanceID()) %>">
<input type="hidden" name="sessionID" value="<%= h(customerSurvey.getCustomerSessionInstanceID()) %>">
<%-- An unset request id is posted as the text "null", which CustomerSession accepts without a csrv. --%>
<input type="hidden" name="surveyRequestID" value="<%= h(String.valueOf(customerSurvey.getCustomerSurveyRequestID())) %>">
<% if (!isBlank(customerSurvey.getCustomerSurveyInstanceID())) { %><input type="hidden" name="csrv" value="<%= h(customerSurvey.getCustomerSurveyInstanceID()) %>">
<% } %><input type="hidden" name="queryString" value="<%= h(queryString) %>">
<%= customerSurvey.getQuestions() %>
<div id="pageButtons">
<%-- Submit comes first, so pressing Enter in a field submits rather than going back. --%>
<input type="submit" id="submitButton" value="<%= h(submitText) %>">
<% if (!isBlank(customerSurvey.getCustomerSurveyInstanceID())) { %><input type="submit" id="previousButton" value="Previous" formaction="<%= ctx %>/PreviousPage">
<% } %></div>
</form>
</body>
</html>
