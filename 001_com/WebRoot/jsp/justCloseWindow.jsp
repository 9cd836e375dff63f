<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html>
<head><title>已退出</title></head>
<body onload="window.close()"><p id="closed">已退出</p></body>
</html>
