<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="com.valbetro.lcall.netmap.*,com.valbetro.v.web.*" %>
<%-- 在线生成网站地图:buildNetmapJ生成请求(CR),放入NetmapServerThread的队列,由爬虫处理器抓取 --%>
<%
  NetmapServerThread server = (NetmapServerThread) VBeanManager.getServerByName("NetmapServerThread");
  String result = "";
  String idNm = request.getParameter("id_nm");
  if (request.getParameter("domain") != null) {
    VRequest vreq = new VRequest(request, response, config);
    vreq.setParameter("vo_id", "buildNetmapJ");
    VResponse vres = new VResponse(0);
    new NetmapW().execute(vreq, vres);
    if (vres.getRCode() != 0) {
      result = vres.getmsg();
    } else {
      NetmapRequest cr = (NetmapRequest) vres.getData("CR");
      try {
        server.addCRJ(cr);
        idNm = cr.id_nm;
      } catch (Exception e) {
        result = e.getMessage();
      }
    }
  }
  NetmapRequest cr = idNm == null ? null : server.getRequest(idNm);
%>
<html>
<head><title>在线生成网站地图</title></head>
<body>
<p id="result"><%= result %></p>
<% if (cr != null) { %>
<p id="request">请求:<span id="id_nm"><%= cr.id_nm %></span> 域名:<%= cr.domain %>
 状态:<span id="status"><%= cr.status %></span> 完成:<span id="completed"><%= cr.getCompleted() %></span>
 <span id="msg"><%= cr.msg %></span></p>
<p id="info"><%= cr.getLastRunInfo() %></p>
<a href="buildJ.jsp?id_nm=<%= cr.id_nm %>">刷新</a>
<% } %>
<form method="post" action="buildJ.jsp">
  域名: <input type="text" name="domain"/> 字符集: <input type="text" name="charset" value="utf-8"/>
  <input type="hidden" name="changefreq" value="weekly"/>
  <input type="hidden" name="priority" value="auto"/>
  <input type="hidden" name="lastmod" value="auto"/>
  <input type="submit" value="生成"/>
</form>
</body>
</html>
