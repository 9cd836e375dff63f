<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="com.valbetro.qo.sec.ejb.LoginInfo,com.valbetro.qo.sec.ejb.SignOnController" %>
<%
  LoginInfo op = (LoginInfo) session.getAttribute("LOGININFO");
  String result = "";
  String newPassword = request.getParameter("new_password");
  if (op != null && newPassword != null) {
    try {
      SignOnController controller = new SignOnController();
      String resetUser = request.getParameter("reset_user");
      if (resetUser != null && resetUser.length() > 0) {
        controller.resetPWD(resetUser, newPassword);
      } else {
        controller.modifyPWD(op.code_oper, request.getParameter("old_password"), newPassword);
      }
      result = "密码已修改";
    } catch (Exception e) {
      result = "修改失败: " + e.getMessage();
    }
  }
%>
<html>
<head><title>修改密码</title></head>
<body>
<p id="result"><%= result %></p>
<form method="post" action="pwd.jsp">
  原密码: <input type="password" name="old_password"/><br/>
  新密码: <input type="password" name="new_password"/><br/>
  重置用户(管理员): <input type="text" name="reset_user"/><br/>
  <input type="submit" value="修改"/>
</form>
</body>
</html>
