/*
 * Thin facade over one QueryService2 instance, with each method delegating one call to it. The
 * "Tran" variants take a caller-supplied Connection, while the others use only the request. If
 * QueryService2 construction throws, the error is only logged and dataAccess stays null.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.MyHashMap;

import estimate.QueryService2;

import java.sql.Connection;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class QueryService
{
  QueryService2 dataAccess = null;
  static Logger log = Logger
      .getLogger(QueryService.class.getName());

  public QueryService()
  {
    try
    {
      dataAccess = new QueryService2();
    }
    catch (Exception e)
    {
      log.error("QueryService construnction Err! \t");
    }
  }

  public String getOneFieldValueTran(QueryRequestI queryRequest,
      Connection con, String sql) throws Exception
  {
    return dataAccess.queryUniqueValue(queryRequest, con, sql);
  }

  public String getOneFieldValue(QueryRequestI queryRequest, String sql)
      throws Exception
  {
    return dataAccess.queryValue(queryRequest, sql);
  }

  public MyHashMap getOneRowValueTran(QueryRequestI queryRequest,
      Connection con, String sql) throws Exception
  {
    return dataAccess.queryRow(queryRequest, con, sql);
  }

  //返回hashmap,获取用map.put("a","a1");取值 get("a");
  public MyHashMap getOneRowValue(QueryRequestI queryRequest) throws Exception
  {
    return dataAccess.queryUniqueRow(queryRequest);
  }

  //返回第一行,没有时返回null;多行时不报错(getOneRowValue报错)
  public MyHashMap getFirstRowValue(QueryRequestI queryRequest) throws Exception
  {
    // Element 0 of queryList is the row list. This returns its first row, or null when empty, and
    // does not fail when there are several rows.
    ArrayList rows = (ArrayList) dataAccess.queryList(queryRequest).get(0);
    return rows.size() == 0 ? null : (MyHashMap) rows.get(0);
  }

  //返回ArrayList<HashMap>
  public ArrayList getMultipleRows(QueryRequestI queryRequest) throws Exception
  {
    return dataAccess.queryList(queryRequest);
  }

  public ArrayList getMultipleRowsTran(QueryRequestI queryRequest, Connection con)
      throws Exception
  {
    return dataAccess.queryListWithCon(queryRequest, con);
  }

  /**
   * setCon and getCon pass straight through to the connection held by dataAccess.
   */
  public void setCon(Connection con)
  {
    dataAccess.setConnection(con);
  }

  public Connection getCon()
  {
    return dataAccess.getConnection();
  }
}
