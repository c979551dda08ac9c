<%--
    Default message page (KineticSurvlet.defaultMessagePage). MessageHandler.sendMessage leaves the
    message to show in session attribute messageInfo (a Message loaded from the web user message
    form); its text is authored HTML there and is shown as it is.
--%><%@ page contentType="text/html; charset=UTF-8" import="com.kd.kineticSurvey.beans.Message" %><%@ include file="/WEB-INF/jsp/common.jspf" %><%
    Message messageInfo = (Message)session.getAttribute("messageInfo");
    if (messageInfo == null) {
        // e.g. CloneServlet forwards a GET here without a message
        messageInfo = new Message();
        messageInfo.setMessageText("The request could not be processed.");
    }
    String bodyStyle = "";
    if (!isBlank(messageInfo.getPageBackgroundColor())) {
        bodyStyle += "background-color:" + messageInfo.getPageBackgroundColor() + ";";
    }
    if (!isBlank(messageInfo.getPageBackgroundImage())) {
        bodyStyle += "background-image:url('" + messageInfo.getPageBackgroundImage() + "');";
    }
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><%= h(messageInfo.getPageName()) %></title>
<% if (!isBlank(messageInfo.getPageStylesheet())) { %><link rel="stylesheet" href="<%= h(messageInfo.getPageStylesheet()) %>">
<% } %></head>
<body style="<%= h(bodyStyle) %>">
<% if (!isBlank(messageInfo.getHeaderFile())) { %><div id="header"><img src="<%= h(messageInfo.getHeaderFile()) %>" alt=""></div>
<% } %><div id="message" style="<%= h(messageInfo.getMessageTextStyle()) %>"><%= messageInfo.getMessageText() == null ? "" : messageInfo.getMessageText() %></div>
</body>
</html>
