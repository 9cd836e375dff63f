<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html>
<head><title>操作结果</title></head>
<body>
<p id="response"><%= session.getAttribute("RESPONSE") == null ? "" : session.getAttribute("RESPONSE") %></p>
</body>
</html>
