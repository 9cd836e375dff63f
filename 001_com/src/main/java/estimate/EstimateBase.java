/*
 * Base for estimation runs. init stores the query configuration, request and connection, requires
 * the est_start and est_end request parameters, and then looks up the latest date available in the
 * database. That lookup runs the request's own query id with its aggregate type given a "Max"
 * suffix, and it keeps the first column of the last row returned. Subclasses depend on init having
 * run before they read startParam, endParam or maxDate.
 */
package estimate;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.QueryFactory;
import com.valbetro.qo.web.QueryRequestI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.apache.log4j.Logger;

/**
 * <p>
 * Title: 动态估算
 * </p>
 */
public abstract class EstimateBase {
  QueryConfig config;
  QueryRequestI request;
  Connection connection;

  String startParam = "1999-01-01";
  String defaultStart = "1999-01-01";
  String endParam = "2000-02-01";
  String defaultEnd = "2000-01-02";
  String maxDate = null;

  static Logger logger = Logger.getLogger(EstimateBase.class.getName());

  public EstimateBase() {}

  public void setUp() {}

  public void init(QueryConfig config, QueryRequestI request,
                   Connection connection) throws Exception {

    this.config = config;
    this.request = request;
    this.connection = connection;

    // Both parameters come straight from the request and replace the default dates above; either
    // one missing aborts init before the database is touched.
    startParam = this.request.getParameter("est_start");
    endParam = this.request.getParameter("est_end");

    if (startParam == null || endParam == null) {
      throw new Exception("est_start or est_end is null!");
    }

    maxDate = queryMaxDate();

  }

  public String queryMaxDate() throws Exception {

    request.getHttpRequest().getRequestURL().toString();
    request.getSession().setAttribute("query_id", request.getQid());

    String aggtype = request.getAggType();

    // The "Max" aggregate type is switched on only for this lookup and is put back below once a
    // date is found. If an exception is thrown first, the suffixed type stays on the request.
    request.setAggType(aggtype + "Max");
    // Reloads the config for the request's query id, which replaces the config passed to init for
    // later users of this field.
    this.config = SysPara.loadQoConfig(request.getQid());
    QueryFactory qf = new QueryFactory();
    ResultSetSource queryExecuter = qf.createQueryExecuter(this.config, request,
        connection);
    ResultSet rs = queryExecuter.executeQuery();
    ResultSetMetaData rsmd = rs.getMetaData();
    String maxdate = "";
    // With several rows the last one wins. With no rows maxdate stays the empty string, which is
    // not null and so passes the check below.
    while (rs.next()) {
      maxdate = rs.getString(rsmd.getColumnName(1));

    }
    rs.close();

    logger.debug("EstimateExecuterBase maxdate=" + maxdate);

    if (maxdate == null) {
      throw new Exception("Get maxDBDate = null!");
    } else {
      request.setAggType(aggtype);
    }

    return maxdate;

  }

}
