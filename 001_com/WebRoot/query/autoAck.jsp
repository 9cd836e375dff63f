<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="java.util.ArrayList,com.valbetro.qo.util.MyHashMap" %>
<%
  ArrayList results = (ArrayList) session.getAttribute("ArrayList");
  ArrayList fields = (ArrayList) session.getAttribute("Field_AL");
  ArrayList names = (ArrayList) session.getAttribute("Field_Name_AL");
  ArrayList rows = results == null || results.isEmpty() ? new ArrayList() : (ArrayList) results.get(0);
  String graphURL = request.getParameter("graphURL");
%>
<html>
<head><title>查询结果</title></head>
<body>
<% if (graphURL != null) { %>
<img id="chart" src="<%= graphURL %>"/>
<% } %>
<table border="1" id="result">
<tr><% for (int i = 0; fields != null && i < fields.size(); i++) { %><th><%= names.get(i) %></th><% } %></tr>
<% for (int r = 0; r < rows.size(); r++) { MyHashMap row = (MyHashMap) rows.get(r); %>
<tr><% for (int i = 0; fields != null && i < fields.size(); i++) { %><td><%= row.get((String) fields.get(i)) %></td><% } %></tr>
<% } %>
</table>
</body>
</html>
