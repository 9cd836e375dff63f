<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="com.valbetro.qo.util.SysPara" %>
<html>
<head><title>登录</title></head>
<body>
<h3>请登录</h3>
<form method="post" action="<%= request.getContextPath() %>/logon">
  <input type="hidden" name="sysId" value="<%= SysPara.getId() %>"/>
  用户: <input type="text" name="j_username"/><br/>
  密码: <input type="password" name="j_password"/><br/>
  <input type="checkbox" name="j_remember_username" value="true"/>记住用户<br/>
  <input type="submit" value="登录"/>
</form>
</body>
</html>
