<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html>
<head><title>登录失败</title></head>
<body>
<h3>登录失败或权限不足</h3>
<p id="errmsg"><%= session.getAttribute("ERRMSG") == null ? "" : session.getAttribute("ERRMSG") %></p>
<a href="signon.jsp">重新登录</a>
</body>
</html>
