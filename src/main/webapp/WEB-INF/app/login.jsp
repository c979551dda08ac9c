<%--
    Console and local configuration login page (ARSDirectAuthentication.DEFAULT_CONSOLE_LOGIN_PAGE,
    reached by forward from the /app/ filters and servlets).
--%><%@ page contentType="text/html; charset=UTF-8" %><% String loginTitle = "Console Login"; %><%@ include file="/WEB-INF/jsp/loginForm.jspf" %>
