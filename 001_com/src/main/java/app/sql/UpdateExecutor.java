/*
 * Builds the statement with DefaultSqlBuilder through SqlBuilderRunner, runs it as a prepared
 * update on the supplied connection and returns the affected row count.
 */
package app.sql;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.util.QueryConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

public class UpdateExecutor implements Executor {

  DoRequestI request;
  QueryConfig queryConfig;
  Connection connection;
  static Logger logger = Logger.getLogger(UpdateExecutor.class);
  
  public UpdateExecutor(QueryConfig qc, DoRequestI req, Connection con)throws Exception {
    queryConfig = qc;
    request = req;
    connection = con;
  }

  public int execute() throws Exception {
    String strSql = null;
    DefaultSqlBuilder builder=null;
    try {
      builder=new DefaultSqlBuilder(queryConfig,request);
      SqlBuilderRunner runner=new SqlBuilderRunner(builder);
      runner.run();
      strSql=builder.toSql();
      logger.debug("DoExecuter  select =" + strSql + " " + builder.params);
    }
    catch (Exception ex) {
      // Any build failure is rethrown as a new Exception that keeps only the original message,
      // behind a fixed prefix.
      throw new Exception("DoExecuterForTException Err!"+ex.getMessage());
    }

    int ret = 0;
    PreparedStatement stat = connection.prepareStatement(strSql);
    try {
      // Each param is bound as a string at its 1-based position, matching the order in which the
      // builder wrote its "?" marks. Only the statement is closed in finally; the connection stays
      // open for the caller.
      for (int i = 0; i < builder.params.size(); i++) stat.setString(i + 1, (String) builder.params.get(i));
      ret = stat.executeUpdate();
    } finally {
      stat.close();
    }
    logger.debug("DoExecuter executeUpdate cnt =" + ret);
    return ret;
  }
}
