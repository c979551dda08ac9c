<%--
    Customer login page (ARSDirectAuthentication.DEFAULT_LOGIN_PAGE, reached by redirect).
--%><%@ page contentType="text/html; charset=UTF-8" %><% String loginTitle = "Login"; %><%@ include file="/WEB-INF/jsp/loginForm.jspf" %>
