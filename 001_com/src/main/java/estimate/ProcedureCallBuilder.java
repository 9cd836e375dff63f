/*
 * Builds a JDBC stored-procedure call string in steps that StatementRunner drives in order:
 * prepare sets the call prefix, open reads the procedure name from the config's query string,
 * execute adds one ? placeholder per configured condition, and close and finish set the suffix and
 * closing brace. getSql joins the pieces, so it gives a complete call only after all five steps
 * have run.
 */
package estimate;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.web.QueryRequestI;

public class ProcedureCallBuilder implements SqlSource {
    QueryConfig config;
    QueryRequestI request;

    //### Types of the SQL string.

    String callPrefix;
    String procName;
    String paramList;
    String paramSuffix;
    String terminator;

    public ProcedureCallBuilder(QueryConfig config, QueryRequestI request) {
        this.config = config;
        this.request = request;
    }

    public void prepare() throws Exception {

        // set the call prefix
        callPrefix = " { call ";
    }

    public void open() throws Exception {

        // set the prodcedure name
        procName = config.getQueryString();

    }

    public void execute() throws Exception {
        StringBuffer sbf = new StringBuffer(1000);
        sbf.append(" ");
        int n = 0;

        config.beginGetCondition();

        sbf.append("( ");
        // Placeholders are comma separated and the condition values themselves are never read.
        // Three conditions give " ( ?,?,? )", and none gives " (  )".
        while (config.fetchOneCondition() != null) {
            if (n != 0) {
                sbf.append(",");
            }
            sbf.append("?");
            n = n + 1;
        } // while
        sbf.append(" )");
        config.endGetCondition();

        paramList = sbf.toString();
    }

    public void close() throws Exception {
        paramSuffix = "";
    }

    public void finish() throws Exception {
        terminator = "}";
    }

    /**
     * This method only can only be
     * called after the "finish()" operation.
     *
     * @return String
     */
    public String getSql() {
        // An unset piece is written as the text null instead of raising an error. With procedure
        // proc and two conditions, the result is " { call proc ( ?,? )}".
        StringBuffer buff = new StringBuffer(String.valueOf(callPrefix));
        buff.append(procName).append(paramList).append(paramSuffix).append(
            terminator);
        return buff.toString();
    }

}
