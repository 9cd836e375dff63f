/*
 * Handles a data-changing request by running DoService and then forwarding to a JSP, passing the
 * returned count as cnt. A forward parameter that matches a configured forward code takes
 * precedence. Otherwise the insert, update, delete and fastSQL actions go to the query config's
 * ack JSP, while delByIndexFields reruns the last stored query display. State travels through the
 * session: a DataBean under dataBean and a RESPONSE message with the count. On any exception, the
 * ERRMSG text is stored there and the request is forwarded to /error.jsp.
 */
package app.sql;

import com.valbetro.qo.dbo.DoAutoValue;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.ErrMsg;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.web.ConCodeValue;
import com.valbetro.qo.web.DataBean;
import com.valbetro.qo.web.QueryDisplayHandler;
import com.valbetro.qo.web.QueryRequestHttp;

import java.util.ArrayList;

import javax.servlet.RequestDispatcher;

import org.apache.log4j.Logger;

public class RequestHandler implements ActionExecutor {
  ArrayList conditions = null;
  MyHashMap  dataMap=null;

  static Logger logger = Logger.getLogger(RequestHandler.class);

  static DoAutoValue autoValue=new DoAutoValue();

  RequestDispatcher dispatcher = null;

  public RequestHandler() {
  }

  public void execute(DoRequestI req, DoResponseI resp) throws Exception {
    try {
	// Created on first use and stored in the session, so later requests and the display handler
	// find the same DataBean.
	DataBean dataBean = (DataBean)req.getSession().getAttribute("dataBean");
	if(dataBean==null){
	  dataBean=new DataBean();
	  req.getSession().setAttribute("dataBean",dataBean);
	}
	DoService doService=new DoService();
	int iCount=doService.execute(req,resp);
	String strAck=findForward(req.getQueryConfig(),req);
  // Returning here keeps the action-based forwards below from running after this one.
  if(strAck!=null){
    dataBean.setData("do_id",req.getParameter("do_id"));
    req.getSession().setAttribute("RESPONSE",iCount+"条记录操作成功!");
    dispatcher = req.getSession().getServletContext().getRequestDispatcher(strAck+"?cnt="+iCount);
    dispatcher.forward(req.getHttpRequest(), req.getHttpResponse());
    return;
  }
	if (req.getParameter("action").equals("batchInsert")||
          req.getParameter("action").equals("batchUpdate")||
          req.getParameter("action").equals("Insert")||
          req.getParameter("action").equals("fastSQL")||
          req.getParameter("action").equals("delByIndexField")||
          req.getParameter("action").equals("updateByIndexField")) {
	  req.getSession().setAttribute("RESPONSE",iCount+"条记录操作成功!");
	  dataBean.setData("do_id",req.getParameter("do_id"));
	  if (req.getParameter("action").equals("Insert")||
	      req.getParameter("action").equals("batchInsert")){
	  	  // Only the insert actions keep the response object in the DataBean, under dresp.
	  	  dataBean.setData("dresp",resp);
	  	}
	  dispatcher = req.getSession().getServletContext().getRequestDispatcher(req.getQueryConfig().getAckJsp()+"?cnt="+iCount);

	  dispatcher.forward(req.getHttpRequest(), req.getHttpResponse());
	}
	// Restores the last query's conditions as request attributes so QueryDisplayHandler sees them,
	// re-renders that query, then removes the attributes again. The query_id and its
	// "<query_id>_con_al" list must already be in the DataBean; otherwise the exception leads to
	// the error page.
	if (req.getParameter("action").equals("delByIndexFields")) {
	  String query_id=(String)dataBean.getData("query_id");
	  if(query_id==null)
	    throw new Exception("System error: query_id=null at DoDisplayImpl,failed to get last query's query_id");
	  ArrayList alLastCon=(ArrayList)dataBean.getData(query_id+"_con_al");
	  if(alLastCon==null)
	    throw new Exception("System error: con_al=null at DoDisplayImpl,failed to get last query's con by getAckJsp");

	  if(alLastCon!=null&&alLastCon.size()>0) {
      for(int i=0;i<alLastCon.size();i++) {
        ConCodeValue conCodeValue=(ConCodeValue)alLastCon.get(i);
        req.getHttpRequest().setAttribute(conCodeValue.getCode(),conCodeValue.getValue());
      }
    }
	  req.getHttpRequest().setAttribute("query_id",query_id);
	  QueryRequestHttp qr=new QueryRequestHttp(req.getHttpRequest(),req.getHttpResponse());
    QueryDisplayHandler queryDisplayH=new QueryDisplayHandler();
    queryDisplayH.execute(qr);
    if(alLastCon!=null&&alLastCon.size()>0) {
      for(int i=0;i<alLastCon.size();i++) {
        ConCodeValue conCodeValue=(ConCodeValue)alLastCon.get(i);
        req.getHttpRequest().removeAttribute(conCodeValue.getCode());
      }
    }
	}
    } catch (Exception ex) {
	req.getSession().setAttribute("ERRMSG",ErrMsg.transException( ex ));
	dispatcher = req.getSession().getServletContext().getRequestDispatcher("/error.jsp");
	dispatcher.forward(req.getHttpRequest(), req.getHttpResponse());
	logger.error("doDisplayImpl error!"+ ex.getMessage());
    }
  }

  /**
   * Returns the ack of the first forward config entry whose code equals the forward parameter, or
   * null when that parameter is absent or nothing matches.
   */
  private String findForward(QueryConfig qc,DoRequestI req)throws Exception {
    String strDoId=req.getParameter("forward");
    if(strDoId==null) return null;
    qc.beginGetConfig("forward");
    String strId=null;
    while (qc.fetchOneCondition()!= null) {
      strId=qc.getConfigValue("code");
      if(strId!=null&&strId.equals(strDoId)) {
        return qc.getConfigValue("ack");
      }
    }
    qc.endGetConfig();
    return null;
  }
}
