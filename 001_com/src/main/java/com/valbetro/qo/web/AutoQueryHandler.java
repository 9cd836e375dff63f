/*
 * Runs the request's query and prepares the result for the automatic results page. Column codes,
 * display names, widths and types are read from the query config through its beginGetField,
 * fetchOneField and endGetField cursor, with an optional leading "fxjd" column. Each row's "fxjd"
 * cell is replaced by a display name or by HTML with drill-up and drill-down links. The rows and
 * column metadata are then stored in the session and the session DataBean before forwarding to
 * autoAck.jsp. The results and currentRow fields are rewritten on every call.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class AutoQueryHandler implements QueryHandler
{
  /**
   * Holds the list returned by runQuery; element 0 is the row list and the whole list goes to the
   * session. QueryDisplayDispatcher builds a new handler per request, so these fields are not
   * shared across its requests.
   */
  ArrayList results=null;
  MyHashMap currentRow=null;
  
  static Logger log = Logger
      .getLogger(AutoQueryHandler.class.getName());

  public void execute(QueryRequestI queryRequest) throws Exception
  {
          showAutoResult(queryRequest);
  }

  public void showAutoResult(QueryRequestI queryRequest) throws Exception
  {
    QueryConfig queryConfig=queryRequest.getQueryConfig();
    BeanManager beanManager = new BeanManager();
    // The DimBean is read from session attribute "ad". When absent, a fresh one is used for this
    // call only and is not stored, unlike the DataBean below.
    DimBean dimBean = (DimBean) queryRequest.getSession().getAttribute("ad");
    DataBean dataBean = (DataBean) queryRequest.getSession().getAttribute("dataBean");
    if (dimBean == null) {
        dimBean = new DimBean();
    }
    if (dataBean == null) {
        dataBean = new DataBean();
        queryRequest.getSession().setAttribute("dataBean", dataBean);
    }    
    try {
      // A failing query goes to error.jsp with the exception text in the session, as for manu
      // queries.
      results = beanManager.getQueryController().runQuery(queryRequest);
    }
    catch (Exception ex) {
      queryRequest.getSession().setAttribute("ERRMSG", ex.toString());
      queryRequest.getSession().getServletContext().getRequestDispatcher("/error.jsp").forward(queryRequest.getHttpRequest(), queryRequest.getHttpResponse());
      return;
    }
    // Each row in element 0 is a MyHashMap keyed by field code, which is why the cells are later
    // read by code, e.g. get("fxjd").
    ArrayList rowList=(ArrayList)results.get(0);
    ArrayList fields_al =new ArrayList();
    ArrayList fields_name_al =new ArrayList();
    HashMap field_width_map=new HashMap();
    HashMap field_type_map=new HashMap();
    String fxjd=queryRequest.getParameter("fxjd"); // set on the request by AggStatementBuilder
    String fxjdValue="";
    
    //构造fields_al,fields_name_al,field_width_map,field_type_map,field_value
    if(fxjd!=null&&queryConfig.getValue("qtype").equals("A"))
    {
      fxjdValue = dimBean.getDimName("fxjd",
          fxjd.trim(),queryRequest.getHttpRequest());
      if(fxjdValue==null)
      {
        log.debug("fxjd_name=null,so getDimeName tpa_fxjd");
        fxjdValue = dimBean.getDimName("tpa_fxjd", fxjd.trim(),queryRequest.getHttpRequest())
          ;
      }
      fields_name_al.add(fxjdValue);
      
      queryRequest.getSession().setAttribute("fxjd_name",fxjdValue);
      fields_al.add("fxjd");
      field_type_map.put(fxjdValue,"char");
    }
    // fetchOneField returning null ends the loop, and endGetField closes the cursor. Fields with
    // display "false" are skipped, width is recorded only when configured, and type defaults to
    // "numeric". The width and type maps are keyed by display name, so two fields with the same
    // name share one entry.
    queryConfig.beginGetField();
    for(int i=0;true;i++)
    { 
    	if(queryConfig.fetchOneField()==null) break;
      if(queryConfig.getFieldValue("display")!=null&&queryConfig.getFieldValue("display").equals("false"))continue;
      fields_al.add(queryConfig.getFieldCode());
      if(queryConfig.getFieldWidth()!=null)field_width_map.put(queryConfig.getFieldName(),queryConfig.getFieldWidth());
      fields_name_al.add(queryConfig.getFieldName());
      field_type_map.put(queryConfig.getFieldName(),
                         (queryConfig.getFieldValue("type") == null ?
                          "numeric" : queryConfig.getFieldValue("type")));
    }
    queryConfig.endGetField();

    // The cell rewrite runs whenever fxjd is present, even when qtype is not "A". The row value is
    // first looked up as a name in dimension fxjd. If a name is found, the cell becomes that name
    // HTML-escaped. Otherwise the escaped code is kept and wrapped with arrow links where drill
    // dimensions exist.
    for (int i=0;i<rowList.size();i++)
    {//每行
      currentRow=(MyHashMap)rowList.get(i);
      if(fxjd!=null)
      {
      fxjdValue = dimBean.getDimName(fxjd.trim(),
                    currentRow.get("fxjd").trim(),
                    queryRequest.getHttpRequest());//fxjd
       if(fxjdValue==null)
        {
          String img="";
          String down_dim="";
          String up_dim=dimBean.getDrillUpDim(fxjd,queryRequest.getHttpRequest());
          if(up_dim!=null)
          {
            // Values are escaped with escapeJs because they sit inside single-quoted JavaScript
            // string arguments of an href. The '%' passed as the third argument is the value the
            // up link sends.
            img="<a href=\"javascript:fun_groupby_changed2('"
                              +escapeJs(up_dim)+"','"+escapeJs(fxjd)
                              +"','%');\"  target=\"mainFrame\" ><img border=0 "
                              +"src=\"/qo/images/arrow_up.gif\"></a>";
          }
          String fxjdId=img+escapeHtml(currentRow.get("fxjd").trim());
          down_dim=dimBean.getDrillDownDim(fxjd,queryRequest.getHttpRequest());
          if(down_dim!=null)
          {
            // The down link passes the code of this row's value, so the drill-down can filter on
            // it.
            String dimCode=dimBean.getDimCode(fxjd.trim(),currentRow.get("fxjd").trim(),
              queryRequest.getHttpRequest());
            fxjdId=fxjdId+"<a href=\"javascript:fun_groupby_changed2('"
                            +escapeJs(down_dim)+"','"+escapeJs(fxjd)
                              +"','"+escapeJs(dimCode)
                              +"');\"  target=\"mainFrame\" ><img border=0 "
                              +"src=\"/qo/images/arrow_down.gif\"></a>";
          }
          // "fxjd_" must be written before "fxjd" is overwritten, because it copies the original
          // trimmed code that the next line replaces.
          currentRow.put("fxjd_",currentRow.get("fxjd").trim());
          currentRow.put("fxjd",fxjdId);
        }
        if(fxjdValue!=null)
        {
          currentRow.put("fxjd_",currentRow.get("fxjd").trim());
          currentRow.put("fxjd",escapeHtml(fxjdValue));
         }
      }
    }
    HttpSession session= queryRequest.getSession();
    // "ArrayList" and "XXX" hold the same list object.
    session.setAttribute("ArrayList", results);
    session.setAttribute("XXX",results);

    //for field
    session.setAttribute("Field_AL",fields_al);
    session.setAttribute("Field_Name_AL",fields_name_al);
    session.setAttribute("Field_Width",field_width_map);
    session.setAttribute("Field_Type", field_type_map);
    session.setAttribute("Tab_Width", queryConfig.getValue("tabwidth"));
    // ArrayList.clone is shallow, so the DataBean gets its own outer list, but the inner row list
    // and rows are the same objects stored in the session.
    dataBean.setData("ArrayList", results.clone());
    dataBean.setData("query_id", queryRequest.getQid());
    
    int cols=fields_name_al.size();
    for(int i=0;i<cols;i++)
    {
    }
    rowList=(ArrayList)results.get(0);
    for (int j=0;j<rowList.size();j++)
    {
      currentRow=(MyHashMap)rowList.get(j);//获得行
      for(int m=0;m<cols;m++)
      {
        String currKey=(String)fields_al.get(m);
      }
    }
    
    // The page is forwarded with pn=1 and isQueryed=true.
    RequestDispatcher rd =
      queryRequest.getSession().getServletContext().
      getRequestDispatcher(
        "/query/autoAck.jsp" + "?pn=1&isQueryed=true");
    rd.forward(queryRequest.getHttpRequest(), queryRequest.getHttpResponse());
  }

  /**
   * Replaces the five HTML-special characters with entities and leaves others unchanged. For
   * example, "a<b" becomes "a&lt;b"; null returns null.
   */
  private static String escapeHtml(String s)
  {
    if (s == null) return null;
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private static String escapeJs(String s)
  {
    if (s == null) return null;
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_')
      {
        sb.append(c);
      }
      else
      {
        String hex = Integer.toHexString(c);
        sb.append("\\u");
        for (int k = hex.length(); k < 4; k++) sb.append('0');
        sb.append(hex);
      }
    }
    return sb.toString();
  }
}
