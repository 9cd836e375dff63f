<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="com.valbetro.qo.dbo.DoRequestLocal,com.valbetro.qo.dbo.DoResponse,com.valbetro.qo.dbo.DoService" %>
<%-- DCW: one transaction over several do requests; rollback=true undoes them all --%>
<jsp:useBean id="dcw" class="com.valbetro.qo.web.DCW" scope="page"/>
<%
  String[] names = request.getParameterValues("name");
  String result;
  dcw.mct("", true);
  try {
    for (int i = 0; names != null && i < names.length; i++) {
      DoRequestLocal req = new DoRequestLocal("do_item");
      req.setParameter("action", "Insert");
      req.setParameter("item_id", "自动");
      req.setParameter("name", names[i]);
      DoService service = new DoService();
      service.setCon(dcw.gc());
      service.execute(req, new DoResponse());
    }
    if ("true".equals(request.getParameter("rollback"))) {
      dcw.rt();
      result = "rolled back";
    } else {
      dcw.ct();
      result = "committed";
    }
    dcw.remct();
  } catch (Exception e) {
    dcw.rt();
    dcw.relct();
    result = "failed: " + e.getMessage();
  }
%>
<html>
<head><title>DCW</title></head>
<body><p id="result"><%= result %></p></body>
</html>
