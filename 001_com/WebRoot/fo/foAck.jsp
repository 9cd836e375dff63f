<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="java.util.ArrayList,java.util.Iterator,com.valbetro.qo.util.MyHashMap" %>
<%
  ArrayList results = (ArrayList) session.getAttribute("ArrayList");
%>
<html>
<head><title>文件操作结果</title></head>
<body>
<% for (int s = 0; results != null && s < results.size(); s++) { ArrayList rows = (ArrayList) results.get(s); %>
<table border="1" class="section">
<% for (int r = 0; r < rows.size(); r++) { MyHashMap row = (MyHashMap) rows.get(r); %>
<tr><% for (Iterator it = row.keySet().iterator(); it.hasNext();) { String key = (String) it.next(); %><td><%= key %>=<%= row.get(key) %></td><% } %></tr>
<% } %>
</table>
<% } %>
</body>
</html>
