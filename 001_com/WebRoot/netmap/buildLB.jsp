<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="com.valbetro.lcall.netmap.*,com.valbetro.v.web.*" %>
<%-- 本地生成网站地图:buildNetmapLB生成请求(CR),放入队列后立即由PageCrawler抓取并写出网站地图 --%>
<html>
<head><title>本地生成网站地图</title></head>
<body>
<%
  if (request.getParameter("domain") != null) {
    VRequest vreq = new VRequest(request, response, config);
    vreq.setParameter("vo_id", "buildNetmapLB");
    VResponse vres = new VResponse(0);
    new NetmapW().execute(vreq, vres);
    if (vres.getRCode() != 0) {
      out.println("<p id=\"result\">" + vres.getmsg() + "</p>");
    } else {
      NetmapRequest cr = (NetmapRequest) vres.getData("CR");
      NetmapServerThread server = (NetmapServerThread) VBeanManager.getServerByName("NetmapServerThread");
      try {
        server.addCRJ(cr);
        out.println("<table id=\"pages\">");
        PageCrawler crawler = new PageCrawler();
        crawler.setRequest(cr, out);
        crawler.analyze();
        out.println("</table>");
        out.println("<p id=\"result\">" + cr.getLastRunInfo() + "</p>");
        out.println("<a id=\"html\" href=\"../download/" + cr.domain + "/sitemap.html\">sitemap.html</a>");
        out.println("<a id=\"xml\" href=\"../download/" + cr.domain + "/sitemap.xml\">sitemap.xml</a>");
      } catch (Exception e) {
        out.println("<p id=\"result\">" + e.getMessage() + "</p>");
      }
    }
  }
%>
<form method="post" action="buildLB.jsp">
  域名: <input type="text" name="domain"/> 字符集: <input type="text" name="charset" value="utf-8"/>
  <input type="hidden" name="changefreq" value="weekly"/>
  <input type="hidden" name="priority" value="auto"/>
  <input type="hidden" name="lastmod" value="auto"/>
  <input type="submit" value="生成"/>
</form>
</body>
</html>
