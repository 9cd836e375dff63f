/*
 * Runs a query built from the configuration. executeQuery has QueryStatementBuilder assemble the
 * select through StatementRunner's five steps. It then executes that select on a new Statement
 * from the connection supplied at construction and returns the open ResultSet to the caller. The
 * most recent statement stays reachable through getStatement.
 */
package estimate;

import com.valbetro.qo.query.exception.QueryExecuterException;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.web.QueryRequestI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class QueryExecuter implements ResultSetSource {

  QueryConfig config;
  QueryRequestI request;
  Connection connection;
  Statement stmt;
  static Logger logger = Logger.getLogger(QueryExecuter.class.getName());

  public QueryExecuter(QueryConfig config, QueryRequestI request, Connection connection) throws Exception {
    this.config = config;
    this.request = request;
    this.connection = connection;
  }


  // builds the select with QueryStatementBuilder and runs it on the connection
  public ResultSet executeQuery() throws Exception{

      ResultSet rs = null;

      String select = null;

      try{
          SqlSource builder = new QueryStatementBuilder(config,request);
          StatementRunner sr = new StatementRunner(builder);
          sr.run();

          select = builder.getSql();
          logger.debug("QueryExecuterForV  select =" + select);

    } catch (Exception ex) {
          // Any failure while building the SQL is rethrown as QueryExecuterException carrying only
          // the original message. Errors from creating or executing the statement below pass
          // through unchanged.
          throw new QueryExecuterException(
              "QueryExecuterForVException Err!" +
              ex.getMessage());
      }

      stmt = connection.createStatement();

        rs = stmt.executeQuery(select);
        stmt.closeOnCompletion(); // closed with the ResultSet that the caller closes

      return rs;

  }


  /**
   * Returns the statement from the latest executeQuery, or null before the first call.
   */
  public Statement getStatement() {
      return stmt;
  }

}
