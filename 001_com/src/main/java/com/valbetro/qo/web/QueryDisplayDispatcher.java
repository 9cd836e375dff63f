/*
 * Routes a query request by its type. Charts are built and forwarded here, while auto and default
 * requests are handed to new AutoQueryHandler and QueryDisplayHandler instances.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.MyHashMap;

import chart.ChartBuilderFactory;

import java.util.ArrayList;

import javax.servlet.RequestDispatcher;

import org.apache.log4j.Logger;

public class QueryDisplayDispatcher implements QueryHandler
{
  ArrayList rowList=null;
  MyHashMap options=null;
  static Logger log = Logger
      .getLogger(QueryDisplayDispatcher.class.getName());
  public void execute(QueryRequestI queryRequest) throws Exception
  {
      // A type other than these three matches no case, so the method returns without forwarding.
      switch (queryRequest.getType())
      {
          case QueryRequestHttp.TYPE_CHART:
          showChart(queryRequest);
          break;

          case QueryRequestHttp.TYPE_AUTO:
          new AutoQueryHandler().execute(queryRequest);
          break;

          case QueryRequestHttp.TYPE_DEFAULT:
          new QueryDisplayHandler().execute(queryRequest);
          break;
      }
  }

  public void showChart(QueryRequestI queryRequest) throws Exception
  {
    // The builder returns the chart's file name, which is then served through the /DisplayChart
    // path under the context path.
    String chartFilename = new ChartBuilderFactory(queryRequest.getHttpRequest()).createBuilder().build();
    //在页面上显示图型
    String url_graph = queryRequest.getHttpRequest().getContextPath()
        + "/DisplayChart?filename=" + chartFilename;
    RequestDispatcher rd = null;
    log.debug("QueryDisplayForChart filename="+chartFilename+" get display style:"
                      +queryRequest.getQueryConfig().getStyle());
    // Both branches pass graphURL and filename. Style "auto" uses the fixed autoAck.jsp, and any
    // other style uses the config's ack JSP.
    if (queryRequest.getQueryConfig().getStyle().equals("auto"))
    {
      rd = queryRequest.getSession().getServletContext().getRequestDispatcher(
          "/query/autoAck.jsp" + "?pn=1&isQueryed=true&graphURL=" + url_graph+"&filename="+chartFilename);
    }
    else
    {
      rd = queryRequest.getSession().getServletContext().getRequestDispatcher(
          queryRequest.getQueryConfig().getAckJsp()
              + "?pn=1&isQueryed=true&graphURL=" + url_graph+"&filename="+chartFilename);
    }
    rd.forward(queryRequest.getHttpRequest(), queryRequest.getHttpResponse());
  }
}
