package estimate;

import com.valbetro.qo.query.exception.QueryExecuterException;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.web.ConCodeValue;
import com.valbetro.qo.web.QueryRequestI;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/** Procedure call based query executor for the Estimate code.  It can be used to pull a base
 * set of data for viewing and/or for doing estimation calculations.
 *
 */
public class QueryExecutor implements ResultSetSource {
    QueryConfig conditions;
    QueryRequestI request;
    Connection connection;

    static Logger log=Logger.getLogger(QueryExecutor.class.getName());

    public QueryExecutor( QueryConfig conditions, QueryRequestI request, Connection connection ) {
        this.conditions = conditions;
        this.request = request;
        this.connection = connection;
    }

    /** Builds the procedure call, binds the request parameters and executes it.
     *
     * @return ResultSet
     * @throws Exception
     */
    public ResultSet executeQuery( ) throws Exception {
        // Executes the procedure call and returns its open ResultSet; the statement closes when the
        // caller closes the ResultSet.

        ResultSet res=null;
        String sql=null;

        try{

        	SqlSource prodData = new ProcedureCallBuilder( conditions, request );

        	//透過一個工具式的class把繼承SqlSource的程式給依序叫出來
            StatementRunner runner = new StatementRunner( prodData );
            // getSql is only read after the runner has gone through the builder's steps.
            runner.run();

            sql = prodData.getSql();
            log.debug( "QueryExecuterForP select ="+sql );
        }catch(Exception e){
            throw new QueryExecuterException( "QueryExecuterExeception Err!"+e.getMessage() );
        }

        // Build failures are wrapped as QueryExecuterException; prepare and execute failures below
        // propagate as thrown.
        CallableStatement stmt=connection.prepareCall( sql );
        this.bindParameters( stmt );
        res=stmt.executeQuery( );
        stmt.closeOnCompletion( );

	    return res;
    }

    /** Set the parameter for the PreparedStatement
     *
     * @param stmt
     */
    private void bindParameters( CallableStatement stmt ) throws Exception {
        QueryConfig cnfgrtn = this.conditions;
        QueryRequestI request = this.request;

        int i = 1;
        String s = null;
        String s_like ="%";
        ArrayList con_al = new ArrayList();

        try {
            cnfgrtn.beginGetCondition();

            while (cnfgrtn.fetchOneCondition() != null) {
                 s = request.getParameter( cnfgrtn.getConditionCode( ) );
                 log.debug( "QueryControlBean getpara " + cnfgrtn.getConditionCode() + " s=" + s );

                 if ( s == null ) s = "";

                 // Non-blank values are also kept as code/value pairs and stored in the request
                 // under "con_al".
                 if( ( s.trim().length() > 0 ) ) {
                    con_al.add( new ConCodeValue( cnfgrtn.getConditionCode(), s));
                }

                 if ( cnfgrtn.getConditionType().equalsIgnoreCase( "char" ) && ( s.trim().length() > 0 ) ) {
                     log.debug( "string i="+i+" s="+s );
                     stmt.setString( i, s );
                 }

                 // A blank char condition is bound as "%" so a LIKE comparison matches everything.
                 if ( cnfgrtn.getConditionType().equalsIgnoreCase( "char" ) && ( s.trim().length()==0 ) ) {
                     s=s_like;
                     log.debug( "s=null set to %,string i="+i+" s="+s );
                     stmt.setString( i, s );
                 }

                 // Blank int, long, datetime and numeric conditions are bound as NULL.
                 if ( !cnfgrtn.getConditionType().equalsIgnoreCase( "char" ) && ( s.trim().length()==0 ) ) {
                     stmt.setNull( i, Types.NULL );
                 }

                 if (cnfgrtn.getConditionType().equalsIgnoreCase("int") && ( s.trim().length() > 0 )) {
                     log.debug( "int i="+i+" s="+s );
                     stmt.setInt(i, new Integer( s ).intValue() );
                 }

                 if ( cnfgrtn.getConditionType().equalsIgnoreCase( "long" ) && ( s.trim().length() > 0 ) ) {
                     log.debug( "long i="+i+" s="+s );
                     stmt.setLong( i, Long.valueOf( s ).longValue() );
                 }

                 //時間日期型
                 if (cnfgrtn.getConditionType().equalsIgnoreCase("datetime") && ( s.trim().length() > 0 ) ) {
                     log.debug( "date i="+i+" s="+s );
                     // Dates accept '/' or '\' separators; e.g. "2000/03/15" becomes "2000-03-15",
                     // the only form Date.valueOf takes.
                     s = s.replace('/','-');
                     s = s.replace('\\','-');
                     log.debug( "date i="+i+" s="+s );
                     stmt.setDate( i, Date.valueOf( s ) );
                 }

                 if (cnfgrtn.getConditionType().equalsIgnoreCase("numeric") && ( s.trim().length() > 0 ) ) {
                     log.debug( "numeric i="+i+" s="+s );
                     stmt.setBigDecimal( i, new BigDecimal( s ) );
                 }
                 // Advances for every condition, bound or not, to keep positions aligned.
                 i = i + 1;
            }

            cnfgrtn.endGetCondition();
            request.setAttribute( "con_al", con_al);
        } catch (Exception e) {
            // A binding or parse error stops the call before the procedure runs.
            log.debug( "querycontrolbean setparaForP error!" + e.getMessage() );
            throw e;
        }
    }
}
