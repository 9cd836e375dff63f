/*
 * Assembles a select statement from the configuration and the request's parameters in the five
 * steps StatementRunner calls. prepare and close set an empty prefix and suffix, open reads the
 * base SQL, execute builds the where clause from the conditions whose request parameters have
 * values, and finish reads the order-by text. getSql concatenates these parts and adapts the text
 * to the configured database type. Each value is handled by its condition's type: text-like values
 * are quoted with single quotes doubled, and numeric values must parse as decimals or the
 * condition is dropped. execute also leaves a con_al attribute on the request.
 */
package estimate;

import com.valbetro.qo.query.exception.StatementBuilderException;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SqlUtil;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.ConCodeValue;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class QueryStatementBuilder implements SqlSource {
    QueryConfig config;
    QueryRequestI request;

    //### Types of the SQL string.

    String prefix = null;
    String baseSql = null;
    /**
     * Accumulates across execute calls, so running execute twice on one builder appends the clause
     * twice.
     */
    StringBuffer conditions = new StringBuffer();
    String suffix = null;
    String orderBy = null;
    static Logger logger = Logger.getLogger(
        QueryStatementBuilder.class.getName());

    public QueryStatementBuilder(QueryConfig config, QueryRequestI request) {
        this.config = config;
        this.request = request;
    }

    public void prepare() throws Exception {

        prefix = "";
    }

    public void open() throws Exception {

        // 1. read the base sql

        baseSql = config.getQueryString();

        // a statement of its own is taken only from the program's local requests, never from a client
        if ((baseSql == null || baseSql.trim().length() == 0) && request instanceof QueryRequestLocal) {
            // With a configured query string, _statement_ is never read.
            baseSql = request.getParameter("_statement_");
        }

    }

    // collects the configured or-conditions (or_id, or_code, or_expr, or_type,
    // suffixed _1 to _9 after the first) whose parameter has a value in the request
    private ArrayList buildOrConditions(QueryConfig config,
                                        QueryRequestI request) throws Exception {
        ArrayList orConditionsList = new ArrayList();

        String oid = null, oi, oc, ot, oe;
        // Ten slots are read on every call, whether or not earlier slots were configured.
        for (int oi_i = 0; oi_i < 10; oi_i++) {
            if (oi_i == 0) {
                oi = config.getConditionValue("or_id");
            } else {
                oi = config.getConditionValue("or_id_" + oi_i);
            }
            if (oi_i == 0) {
                oc = config.getConditionValue("or_code");
            } else {
                oc = config.getConditionValue("or_code_" + oi_i);
            }

            if (oi_i == 0) {
                oe = config.getConditionValue("or_expr");
            } else {
                oe = config.getConditionValue("or_expr_" + oi_i);
            }

            if (oi_i == 0) {
                ot = config.getConditionValue("or_type");
            } else {
                ot = config.getConditionValue("or_type_" + oi_i);
            }

            // oid is reset in each slot so that a value from an earlier slot is not reused when
            // this slot has no or_id.
            oid = null;
            if (oi != null) {
                oid = request.getParameter(oi);

            }
            // A slot is kept only when its request parameter is non-blank and it has an or_code;
            // or_type and or_expr are copied as found, even when they are null.
            if (oid != null && oid.trim().length() > 0 && oc != null) {
                MyHashMap orConditions = new MyHashMap();
                orConditions.put("or_id", oi);
                orConditions.put("or_code", oc);
                orConditions.put("or_value", oid);
                orConditions.put("or_type", ot);
                orConditions.put("or_expr", oe);
                orConditionsList.add(orConditions);
            }

        }
        return orConditionsList;

    }

    /**
     * The statement will be generated using the following code:
     * <pre>
     * WHERE [statementCode|ConditionCode] ExpressionOp ExpressionValue
     * </pre>
     * The code above means: first, we will get all the conditions from the
     * config, then, we read the conditons with the parameters from the requests.
     * Finally, using the above code, we created the expression, and append it to
     * the conditions StringBuffer variable.<br>
     * <pre>
     * Sample:
     *   WHERE a = 1
     *
     *   request parameter: a = 1
     *   statement_code: not defined.
     *   con_expr: ' = '
     *   condition_code: a
     *
     *   statement result: a = 1
     *
     *   request parameter: d_no = 12345
     *   statement_code: main_table.d_no
     *   con_expr: ' = '
     *   condition_code: d_no
     *
     *   statement result: main_table.d_no = 12345
     * </pre>
     * @throws Exception
     */
    public void execute() throws Exception {

        // The leading space keeps the clause apart from the base SQL text it is appended to.
        StringBuffer sbf = new StringBuffer(1000);
        sbf.append(" ");
        String ConditionOp = " like ";
        String ConditionValue = null;
        int n = 0;
        ArrayList _con_al = new ArrayList();

        // Read once before the loop and added after all the conditions.
        String additional_con = config.getValue("additional_con");

        config.beginGetCondition();
        while (config.fetchOneCondition() != null) {
            // Reset for each condition so that nothing from the previous one leaks into this one.
            ConditionValue = null;
            ConditionOp = null;
            String conditionType = config.getConditionType();
            String statement_code = toSqlOperators(config.getConditionValue(
                "statement_code"));
            // The or-list does not depend on the current condition, so the same or-terms are
            // appended to every condition that reaches the clause.
            ArrayList orConditionsList = buildOrConditions(config, request);

            //如果有多选框
            boolean hasOr = false;
            if (orConditionsList.size() > 0) {
                hasOr = true;
            }

            // Every condition needs a type, because quoting, escaping and the numeric check all
            // depend on it.
            if (conditionType == null) {
                throw new StatementBuilderException(
                    " StatementBuilderForV getCondition’s type null error!");
            }

            String ccode;
            // The request parameter is looked up by the condition id when one is set, and by the
            // condition code otherwise.
            if (config.getConditionId() == null) {
                ccode = config.getConditionCode();
            } else {
                ccode = config.getConditionId();
            }

            ConditionValue = toSqlOperators(request.getParameter(ccode));

            // Conditions with blank or missing values are skipped and are not recorded in con_al.
            if (ConditionValue == null || ConditionValue.trim().length() <= 0) {
                continue;
            }

            // Recorded before the type checks below, so con_al also lists values that are then
            // left out of the SQL.
            _con_al.add(new ConCodeValue(ccode, ConditionValue));

            // "like" is only used for text fields
            if ( (ConditionValue.lastIndexOf("%") != -1
                  && (conditionType.equalsIgnoreCase("numeric")
                      || conditionType.equalsIgnoreCase("int")
                      || conditionType.equalsIgnoreCase("long")))

                || (ConditionValue.trim().length() == 1
                    && ConditionValue.lastIndexOf("%") != -1)) {
                // Dropped here: wildcard values for int, long and numeric types, and any value
                // that trims to a lone %.
                continue;
            }

            // For numeric types the value must parse as a BigDecimal: "12.5" passes and "12a"
            // drops the condition. Quoted types always pass.
            if (!fitsType(conditionType, ConditionValue)) {
                continue;
            }

            // control the sql statement
            if (n == 0) { // the first condition in the statement
                // The first written condition opens the clause with where and later ones join with
                // and. When or-terms exist, each condition opens a parenthesis that is closed
                // after its or-terms, giving a shape like where (a = 1 or b = 2) and (c = 3 or b =
                // 2).
                sbf.append("where ");
                if (hasOr) {
                    sbf.append("(");
                }

            }
            if (n != 0) {
                sbf.append(" and ");
                if (hasOr) {
                    sbf.append(" ( ");
                }

            }

            // use the statement_field_code if it not null
            if (statement_code != null) {
                sbf.append(statement_code);
            } else {
                sbf.append(config.getConditionCode());
            }

            // A % anywhere in the value forces like, overriding the configured expression.
            if (ConditionValue.lastIndexOf("%") != -1) {
                ConditionOp = " like ";
                sbf.append(ConditionOp);
            } else {
                ConditionOp = config.getConditionExpr();
                sbf.append(ConditionOp);
            }

            // The same quote is written before and after the value: a single quote for text,
            // datetime and char, and a space for every other type.
            sbf.append(quoteFor(conditionType));

            // Datetime values may use / or \ as separators; a value written as yyyy/MM/dd becomes
            // yyyy-MM-dd.
            if (conditionType.equalsIgnoreCase("datetime")) {
                ConditionValue = ConditionValue.replace('/', '-').replace(
                    '\\', '-');
            }

            // Quoted types have single quotes doubled, so O'Neil becomes O''Neil. Values of other
            // types have already passed the decimal check.
            sbf.append(escapeLiteral(conditionType, ConditionValue));
            sbf.append(quoteFor(conditionType));

            //将多选字段加入条件;
            if (hasOr) {
                for (int oi = 0; oi < orConditionsList.size(); oi++) {
                    MyHashMap orcon = (MyHashMap) orConditionsList.get(oi);
                    String ocv = orcon.get2("or_value");
                    // An or-value that is exactly % adds no term. The check is on the untrimmed
                    // value, so " %" does not match it.
                    if (ocv.equals("%")) {
                        continue;
                    }
                    if (!fitsType(orcon.get2("or_type"), ocv)) {
                        continue;
                    }
                    // Or-terms use or_code as it stands: statement_code and the operator-word
                    // rewrite are not applied to them.
                    sbf.append(" or  ");
                    sbf.append(orcon.get2("or_code"));
                    if (ocv.lastIndexOf("%") != -1) {
                        ConditionOp = " like ";
                        sbf.append(ConditionOp);
                    } else {
                        ConditionOp = orcon.get2("or_expr");
                        sbf.append(ConditionOp);
                    }
                    sbf.append(quoteFor(orcon.get2("or_type")));
                    if (orcon.get2("or_type").equalsIgnoreCase("datetime")) {
                        ocv = ocv.replace('/', '-').replace(
                            '\\', '-');
                    }

                    sbf.append(escapeLiteral(orcon.get2("or_type"), ocv));
                    sbf.append(quoteFor(orcon.get2("or_type")));
                }
                // Closes the parenthesis opened for this condition, even when every or-term was
                // skipped, which leaves a plain (a = 1).
                sbf.append(")");
            }

            // n counts only the conditions actually written, and that count decides between where
            // and and.
            n = n + 1;

        }
        config.endGetCondition();

        //这里还要将QueryID放到con_al属性之中
        _con_al.add(new ConCodeValue("query_id", request.getQid()));
        request.setAttribute("con_al", _con_al);
        // A configured additional_con is always joined with and. With no request conditions, sbf
        // holds only a space, so additional_con becomes the whole clause after where.
        if (additional_con != null && additional_con.trim().length() > 0) {
            additional_con = toSqlOperators(additional_con);

            if (sbf.toString().trim().length() == 0) {
                conditions.append(" where ").append(additional_con);
            } else {
                conditions.append(sbf.toString()).append(" and ").append(
                    additional_con);
            }
        } else {
            conditions.append(sbf.toString());
        }

    }

    public void close() throws Exception {
        suffix = "";
    }

    /**
     * The order-by text is appended as it stands after the suffix.
     */
    public void finish() throws Exception {
        orderBy = config.getOrderByString();
    }

    public String getSql() throws Exception {
        String dbType = SysPara.dbType;
        StringBuffer sbf = new StringBuffer(256);
        // Parts are joined with no separators, so the base SQL and the order-by text must bring
        // their own spacing. A null part, such as a missing order-by, appends the text null.
        sbf.append(prefix).append(baseSql).append(conditions).
            append(suffix).append(orderBy);
        // For access the text is returned as built. For mssql it goes through the three SqlUtil
        // rewrites. Any other or unset type gets for update appended when _lockread_ is set.
        if (dbType != null && dbType.equalsIgnoreCase("access")) {
            return sbf.toString();
        }else if (dbType != null && dbType.equalsIgnoreCase("mssql")) {
            return SqlUtil.a2sql4int(SqlUtil.a2sql4mid(SqlUtil.a2sql4null(sbf.
                toString())));
        } else {

            // _lockread_ is compared without regard to case, so TRUE also adds the read lock.
            if (request.getParameter("_lockread_") != null &&
                request.getParameter("_lockread_").equalsIgnoreCase("true")) {
                //设置了读锁
                sbf.append(" for update ");
            }
            return sbf.toString();

        }
    }

    /**
     * Only text, datetime and char get a single quote. Every other type, whether a listed numeric
     * type or an unknown one, gets a space, so fitsType and escapeLiteral treat an unknown type as
     * numeric.
     */
    private String quoteFor(String conditionType) {

        if (conditionType.equalsIgnoreCase("text")
            || conditionType.equalsIgnoreCase("datetime")
            || conditionType.equalsIgnoreCase("char")) {
            return "'";

        }

        else if (conditionType.equalsIgnoreCase("int")
                 || conditionType.equalsIgnoreCase("double")
                 || conditionType.equalsIgnoreCase("numeric")
                 || conditionType.equalsIgnoreCase("long")) {
            return " ";
        }
        return " ";
    }

    private boolean fitsType(String conditionType, String value) {
        if (quoteFor(conditionType).equals("'")) {
            return true;
        }
        try {
            // BigDecimal accepts forms such as 1e3 and -0.5, but it rejects a trailing % or
            // embedded spaces.
            new BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    private String escapeLiteral(String conditionType, String value) {
        if (quoteFor(conditionType).equals("'")) {
            return value.replace("'", "''");
        }
        return value;
    }

    /**
     * Only operator words with a single space on each side are replaced: "x le 5" becomes "x <=
     * 5", but a word at the start or end of the text is left as it is. A null value stays null.
     */
    private String toSqlOperators(String condition) {
        if (condition == null) {
            return null;
        }
        return condition.replaceAll(" le ", " <= ").
            replaceAll(" ge ", " >= ").
            replaceAll(" lt ", " < ").
            replaceAll(" gt ", " > ").
            replaceAll(" ne ", " <> ");
    }

}
