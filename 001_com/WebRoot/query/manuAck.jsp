<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="java.util.ArrayList,com.valbetro.qo.util.MyHashMap,com.valbetro.qo.web.DataBean" %>
<%
  ArrayList results = (ArrayList) session.getAttribute("ArrayList");
  ArrayList fields = (ArrayList) session.getAttribute("Field_AL");
  ArrayList names = (ArrayList) session.getAttribute("Field_Name_AL");
  ArrayList rows = results == null || results.isEmpty() ? new ArrayList() : (ArrayList) results.get(0);
  DataBean dataBean = (DataBean) session.getAttribute("dataBean");
  String queryId = (String) session.getAttribute("query_id");
%>
<html>
<head><title>查询结果</title></head>
<body>
<table border="1" id="result">
<tr><% for (int i = 0; fields != null && i < fields.size(); i++) { %><th><%= names.get(i) %></th><% } %></tr>
<% for (int r = 0; r < rows.size(); r++) { MyHashMap row = (MyHashMap) rows.get(r); %>
<tr><% for (int i = 0; fields != null && i < fields.size(); i++) { %><td><%= row.get((String) fields.get(i)) %></td><% } %></tr>
<% } %>
</table>
<p id="pages">第<%= dataBean.getData("_pn_") %>页/共<%= dataBean.getData("_totalpn_") %>页 (<%= dataBean.getData("_totalcnt_") %>条)
<a href="queryAck?query_id=<%= queryId %>&amp;pn=<%= dataBean.getData("_prepn_") %>">上一页</a>
<a href="queryAck?query_id=<%= queryId %>&amp;pn=<%= dataBean.getData("_nextpn_") %>">下一页</a></p>
</body>
</html>
