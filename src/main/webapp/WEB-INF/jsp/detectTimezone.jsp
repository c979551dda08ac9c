<%--
    Shown by TimeZoneDetectionFilter when the request has no "tz" cookie and no tzOffset parameter.
    The browser's offset from UTC in minutes (Date.getTimezoneOffset, positive west of UTC, the sign
    SurveyUtilities.formatTzOffset reads) is sent back to the same URL as tzOffset in an AJAX request,
    on which the filter sets the "tz" cookie; then the page is loaded again. Without cookies the page
    is loaded once with the tzOffset parameter instead.
--%><%@ page contentType="text/html; charset=UTF-8" session="false" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Loading</title>
<script>
(function () {
    var offset = new Date().getTimezoneOffset();
    var url = window.location.href.replace(/#.*$/, '');
    var offsetUrl = url + (url.indexOf('?') === -1 ? '?' : '&') + 'tzOffset=' + encodeURIComponent(offset);
    var xhr = new XMLHttpRequest();
    xhr.open('GET', offsetUrl, true);
    xhr.setRequestHeader('X-Requested-With', 'XMLHttpRequest');
    xhr.onreadystatechange = function () {
        if (xhr.readyState === 4) {
            if (/(^|;\s*)tz=/.test(document.cookie)) {
                window.location.reload();
            } else {
                window.location.replace(offsetUrl);
            }
        }
    };
    xhr.send(null);
})();
</script>
</head>
<body>
<noscript>This page needs JavaScript to detect your time zone.</noscript>
</body>
</html>
