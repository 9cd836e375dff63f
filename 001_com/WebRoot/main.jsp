<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.valbetro.qo.sec.ejb.LoginInfo" %>
<% LoginInfo op = (LoginInfo) session.getAttribute("LOGININFO"); %>
<html>
<head><title>首页</title></head>
<body>
<p id="welcome">欢迎 <%= op == null ? "" : op.code_oper %> (<%= op == null ? "" : op.name_role %>)</p>
<ul>
  <li><a href="queryAck?query_id=q_item&amp;pn=1">物品查询</a></li>
  <li><a href="pwd.jsp">修改密码</a></li>
  <li><a href="j_signout">退出</a></li>
</ul>
</body>
</html>
