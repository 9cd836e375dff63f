<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html>
<head><title>错误</title></head>
<body>
<h3>操作失败</h3>
<p id="errmsg"><%= session.getAttribute("ERRMSG") == null ? "" : session.getAttribute("ERRMSG") %></p>
</body>
</html>
