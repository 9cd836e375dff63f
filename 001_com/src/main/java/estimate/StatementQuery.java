/*
 * Runs a SQL query built from the query config and request. StatementRunner drives
 * AggStatementBuilder through its build steps. The resulting SQL is then prepared on the shared
 * connection, and the builder's collected parameters are bound before the query executes.
 */
package estimate;

import com.valbetro.qo.query.exception.QueryExecuterException;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.web.QueryRequestI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

/** Basic Statement based query executor for the Estimate code.
 *
 */
public class StatementQuery implements ResultSetSource {
    QueryConfig config;
    QueryRequestI request;
    Connection connection;

    static Logger log=Logger.getLogger(StatementQuery.class.getName());

    public StatementQuery( QueryConfig config, QueryRequestI request, Connection connection ) {
        this.config = config;
        this.request = request;
        this.connection = connection;
    }
    
    /**
     * Runs the built SQL with its parameters and returns its ResultSet; the statement closes when
     * the caller closes the ResultSet.
     */
    public ResultSet executeQuery( ) throws Exception {
        AggStatementBuilder attribData = null;
        String sql = null;

        ResultSet res = null;
 
        try {
            attribData = new AggStatementBuilder( config, request );

            StatementRunner runner = new StatementRunner( attribData );
            runner.run();

            sql=attribData.getSql();
            log.debug( "QueryExecuterForA select =" + sql + " " + attribData.params );
        } catch( Exception e ) {
            // Only build failures are wrapped here; errors from preparing, binding or running the
            // statement reach the caller unchanged.
            throw new QueryExecuterException( "QueryExecuterException Err!" + e.getMessage() );
        }
        PreparedStatement stmt = connection.prepareStatement(sql);
        // JDBC positions start at 1, so list entry i goes to placeholder i+1; every entry is cast
        // to String and bound with setString.
        for (int i = 0; i < attribData.params.size(); i++) stmt.setString(i + 1, (String) attribData.params.get(i));
        res = stmt.executeQuery();
        stmt.closeOnCompletion();

        return res;
    }
}
