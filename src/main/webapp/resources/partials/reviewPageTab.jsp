<%--
    Default review tab page of ReviewRequestPage: the content of one reviewed page (request
    attribute ReviewPage, a CustomerSurveyReview), loaded into the review page.
--%><%@ page contentType="text/html; charset=UTF-8" import="com.kd.kineticSurvey.beans.CustomerSurveyReview" %><%
    CustomerSurveyReview reviewPage = (CustomerSurveyReview)request.getAttribute("ReviewPage");
    if (reviewPage != null) {
%><%= reviewPage.getStyleInfo() %>
<%= reviewPage.getQuestions() %>
<% } %>
