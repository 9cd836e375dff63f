/*
 * Serves a display request: runs the FoService query, publishes its rows to the session and to the
 * session's DataBean, then forwards to a JSP chosen from the query config. Any exception in these
 * steps, including a response with no ArrayList, sends the user to /error.jsp with the translated
 * message in the session attribute ERRMSG.
 */
package app.dispatch;

import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoResponse;
import com.valbetro.qo.fo.FoResponseI;
import com.valbetro.qo.fo.FoService;
import com.valbetro.qo.util.ErrMsg;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.BeanManager;
import com.valbetro.qo.web.DataBean;

import java.util.ArrayList;

import javax.servlet.RequestDispatcher;

import org.apache.log4j.Logger;

public class FoDisplayHandler implements RequestHandler
{

  /**
   * Overwritten by each handle call with the rows of the latest query.
   */
  ArrayList results = null;
  MyHashMap params = null;
  static Logger logger = Logger.getLogger(FoDisplayHandler.class.getName());
  BeanManager beanManager = new BeanManager();
  RequestDispatcher dispatcher = null;
  
  public FoDisplayHandler()
  {
  }

  public void handle(FoRequestI request) throws Exception
  {
    	try
    	{

	    	// The DataBean is created once per session and reused by later requests in that
	    	// session.
	    	DataBean dataBean = (DataBean)request.getSession().getAttribute("dataBean");
	    	if(dataBean==null){
	    		dataBean=new DataBean();
	    		request.getSession().setAttribute("dataBean",dataBean);
	    	}
	    	FoService fo =new FoService();
	    	FoResponseI qores=new FoResponse();
	    	fo.execute(request,qores);
	    	
	      String forward=request.getQueryConfig().getAckJsp();
	      results=(ArrayList)qores.getParameter("ArrayList");
	      request.getSession().setAttribute("ArrayList",results);
	      
	      // The bean gets a shallow copy, so adding or removing entries in the session list does
	      // not change the bean's list; a null list throws here and leads to the error page.
	      dataBean.setData("ArrayList",results.clone());
	      dataBean.setData("fo_id",request.getParameter("fo_id"));
	      dataBean.setData("action",request.getParameter("action"));
	      dataBean.setData("FoResponse",qores);
		  
	      // The ack JSP is the default; each forward config whose fid matches the forward
	      // parameter, ignoring case, replaces it, so the last match wins.
	      request.getQueryConfig().beginGetConfig("forward");	      
		  while(request.getQueryConfig().fetchOneConfig()!=null)
		  {
		    String fid=request.getQueryConfig().getConfigValue("fid");
		    
		    if(fid!=null && request.getParameter("forward")!=null && fid.equalsIgnoreCase((String)request.getParameter("forward"))){
		    	forward=request.getQueryConfig().getConfigValue("ack");
		    }
		  }
    	  logger.error(new StringBuffer().append("foDisplay forward to ").append(forward).toString());
		    	 
    	dispatcher = request.getSession().getServletContext().getRequestDispatcher(forward);	    	
        dispatcher.forward(request.getHttpRequest(), request.getHttpResponse());

    	}catch(Exception e){
    		request.getSession().setAttribute("ERRMSG",ErrMsg.transException(e));
	    	
	    	dispatcher = request.getSession().getServletContext().getRequestDispatcher("/error.jsp");	    	
	        dispatcher.forward(request.getHttpRequest(), request.getHttpResponse());

	    	logger.error(new StringBuffer().append("foDisplay impl error!").append(e.getMessage()).toString());
    	}
    

  }
}
