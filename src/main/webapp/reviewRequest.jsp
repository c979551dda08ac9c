<%--
    Default review page of ReviewRequest (reviewPage "reviewRequest"). Request attribute
    RequestPages is the list of answered pages (CustomerSurveyReview). The first page, and every page
    when loadAllPages is set, comes with its content; any other page is fetched on demand from
    ReviewRequestPage, which renders it with the review tab page.
--%><%@ page contentType="text/html; charset=UTF-8" import="java.util.List, com.kd.kineticSurvey.beans.CustomerSurveyReview" %><%@ include file="/WEB-INF/jsp/common.jspf" %><%
    List requestPages = (List)request.getAttribute("RequestPages");
    String title = "Review";
    if (requestPages != null && !requestPages.isEmpty()) {
        title = ((CustomerSurveyReview)requestPages.get(0)).getSurveyTemplateName();
    }
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><%= h(title) %></title>
<script>
function loadReviewPage(link, pageInstanceID, csrv) {
    var container = link.parentNode;
    var xhr = new XMLHttpRequest();
    xhr.open('GET', '<%= h(ctx) %>/ReviewRequestPage?pageInstanceID=' + encodeURIComponent(pageInstanceID) +
        '&csrv=' + encodeURIComponent(csrv), true);
    xhr.setRequestHeader('X-Requested-With', 'XMLHttpRequest');
    xhr.onreadystatechange = function () {
        if (xhr.readyState === 4) {
            container.innerHTML = xhr.responseText;
        }
    };
    xhr.send(null);
    return false;
}
</script>
</head>
<body>
<h1><%= h(title) %></h1>
<%
    if (requestPages != null) {
        for (int i = 0; i < requestPages.size(); i++) {
            CustomerSurveyReview reviewPage = (CustomerSurveyReview)requestPages.get(i);
%><div class="reviewPage" id="reviewPage<%= i %>">
<h2><%= h(reviewPage.getPageName()) %></h2>
<div class="reviewPageContent">
<% if (i == 0 || reviewPage.getLoadAllPages()) { %><%= reviewPage.getStyleInfo() %>
<%= reviewPage.getQuestions() %>
<% } else { %><a href="#" onclick="return loadReviewPage(this, '<%= h(reviewPage.getPageInstanceID()) %>', '<%= h(reviewPage.getCustomerSurveyInstanceID()) %>');">Show this page</a>
<% } %></div>
</div>
<%
        }
    }
%></body>
</html>
