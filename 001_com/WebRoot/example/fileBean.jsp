<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- FileBean: keeps file names of a module's records in s_file (query qo_file, do do_file) --%>
<jsp:useBean id="fileBean" class="com.valbetro.qo.web.FileBean" scope="application"/>
<%
  String op = request.getParameter("op");
  String module = request.getParameter("module");
  String idModule = request.getParameter("id_module");
  String filename = request.getParameter("filename");
  String idFile = request.getParameter("id_file");
  String result = "";
  if ("save".equals(op)) result = fileBean.saveFilename(module, idModule, filename);
  else if ("get".equals(op)) result = fileBean.getFilename(idFile);
  else if ("id".equals(op)) result = fileBean.getFileid(module, idModule, filename);
  else if ("check".equals(op)) result = String.valueOf(fileBean.checkFilename(module, idModule, filename));
  else if ("delete".equals(op)) { fileBean.delFilename(idFile); result = "deleted"; }
%>
<html>
<head><title>FileBean</title></head>
<body><p id="result"><%= result %></p></body>
</html>
