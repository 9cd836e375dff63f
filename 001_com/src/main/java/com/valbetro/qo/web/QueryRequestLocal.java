/*
 * Implements QueryRequestI without servlet objects. The constructor loads the query config by id,
 * and parameters and attributes live in a single map. getHttpRequest, getHttpResponse and
 * getSession return null, so callers get no request, response or session from it.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * 一次查询请求变量
 * 
 */

public class QueryRequestLocal implements QueryRequestI
{
  public QueryConfig queryConfig = null;
  static Logger log = Logger
      .getLogger(QueryRequestLocal.class.getName());

  // 本次查询ID
  String queryId = null;

  // 用户点中的聚合类型
  String aggType = null;

  /**
   * Parameters and attributes share this map, so setAttribute and setParameter overwrite each
   * other under the same key. getParameter casts to String, so reading a non-String value through
   * it throws ClassCastException.
   */
  HashMap parameters = new HashMap();

  /**
   * The id is stored both in the field and as the "query_id" entry. setQid later changes only the
   * field.
   */
  public QueryRequestLocal(String queryId) throws Exception
  {
    this.queryId = queryId;
    setParameter("query_id", queryId);
    queryConfig = SysPara.loadQoConfig(queryId);
    parameters.put("_dbType_", com.valbetro.qo.util.SysPara.dbType);
  }

  //返回当前查询哪种类型  100:图形  200:自动汇总统计  300:自由查询
  public int getType() throws Exception
  {
    if(parameters.get("chart_type")!=null&&((String)parameters.get("chart_type")).length()>0)
    {
      return QueryRequestHttp.TYPE_CHART;
    }
    if (queryConfig.getStyle().equals("auto")&&(queryConfig.getValue("qtype").equals("P")||queryConfig.getValue("qtype").equals("V")||queryConfig.getValue("qtype").equals("A")))
    {
      return QueryRequestHttp.TYPE_AUTO;
    }
    else if(queryConfig.getAckJsp()!=null&&queryConfig.getStyle().equals("manu"))
    {
      return QueryRequestHttp.TYPE_DEFAULT;
    }
    else
    {
      throw new Exception("QueryRequest getType err!");
    }
  }
  
  /**
   * A "_db_id_" entry overrides the config's db_id. The result is trimmed, so " db1 " gives "db1",
   * while null or blank gives "".
   */
  public String getDbId() throws Exception
  {
    String db_id = (String) parameters.get("_db_id_");
    if(db_id==null)
    {
      db_id = queryConfig.getValue("db_id");
    }
    if(db_id==null||db_id.trim().length()==0)
    {
      return "";
    }
    else
    {
      return db_id.trim();
    }
  }

  public void setParameter(String key, Object value)
  {
    parameters.put(key, value);
  }

  public void removeParameter(String key)
  {
    parameters.remove(key);
  }

  public String getParameter(String key)
  {
    return (String) parameters.get(key);
  }

  public void setAttribute(String key, Object value)
  {
    parameters.put(key, value);
  }

  public void removeAttribute(String key)
  {
    parameters.remove(key);
  }

  public Object getAttribute(String key)
  {
    return parameters.get(key);
  }

  public void setQid(String id)
  {
    this.queryId = id;
  }

  public String getQid()
  {
    return queryId;
  }

  public void setAggType(String aggType)
  {
    this.aggType = aggType;
  }

  /**
   * Loaded lazily from "agg_type" and then cached, so later changes to that parameter are not seen
   * once a non-null value is held.
   */
  public String getAggType()
  {
    if(aggType==null)
    {
      this.aggType = getParameter("agg_type");
    }
    return aggType;
  }

  /**
   * Reads the field directly rather than through getAggType, so it returns false until setAggType
   * or getAggType has filled it. The twelve codes are "A-" or "A|" followed by nothing, "d", "dM",
   * "mM", "dI" or "mI".
   */
  public boolean isTimeBasedAggType()
  {
    if (aggType != null
        && (aggType.equals("A-") || aggType.equals("A|") || aggType
            .equals("A-d")
            || aggType.equals("A|d") || aggType.equals("A-dM")
            || aggType.equals("A|dM") || aggType.equals("A-mM")
            || aggType.equals("A|mM") || aggType.equals("A-dI")
            || aggType.equals("A|dI") || aggType.equals("A-mI") || aggType
            .equals("A|mI")))
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public QueryConfig getQueryConfig() throws Exception
  {
    // The config is null here only if loadQoConfig returned null in the constructor.
    if (queryConfig == null)
    {
      throw new Exception("qc is null in getQueryConfig");
    }
    return queryConfig;
  }

  public HttpServletRequest getHttpRequest() throws Exception
  {
    return null;
  }

  public HttpServletResponse getHttpResponse() throws Exception
  {
    return null;
  }

  public HttpSession getSession() throws Exception
  {
    return null;
  }
}
