/*
 * Builds one aggregate SQL select statement from a QueryConfig and the current request, one clause
 * at a time. prepare fills the select list, open the comma-separated from list, execute the where
 * text, close the group by and finish the order by, and getSql joins the five clause fields in
 * that order. The aggregation type read from the request chooses the grouping expression in every
 * phase. The default type groups by a configured group_by entry, while the "A-", "A|" and day
 * variants group by the time column named by the dimtime setting, or by id_mth when that setting
 * is absent. Numeric condition values go into params behind "?" placeholders, while character and
 * date values are inlined with their single quotes doubled.
 */
package estimate;

import com.valbetro.qo.query.exception.StatementBuilderException;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SqlUtil;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.ConCodeValue;
import com.valbetro.qo.web.QueryRequestI;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Each public phase writes one clause field that getSql reads; a select, from or where field left
 * unset is appended by StringBuffer as the text null.
 */
public class AggStatementBuilder implements SqlSource {
  QueryConfig config;
  QueryRequestI request;
  static Logger log = Logger.getLogger(AggStatementBuilder.class.getName());
  String selectClause;
  String whereClause;
  /**
   * close returns without setting groupByClause for the Max aggregation types, so this empty
   * default is what getSql then appends.
   */
  String groupByClause = "";
  String orderByClause = "";
  String joinClause;
  // values of the "?" placeholders in the where clause, in their order
  ArrayList params = new ArrayList();

  public AggStatementBuilder(QueryConfig config, QueryRequestI request) {
    this.config = config;
    this.request = request;

  }

  /**
   * 准备工作 : 产生select from
   */
  public void prepare() throws Exception {
    // Holds the select expression aliased fxjd, or maxV for the Max types; it stays null when no
    // branch below matches, such as an unmatched group_by code.
    String fxjd = null;
    String filed_al = " ";
    String queryString = config.getQueryString();
    queryString = queryString.trim();
    // The trailing dot turns the main table name into a column prefix, so "t" yields terms such as
    // "sum(t.amt)".
    queryString = queryString + ".";
    if (request.getAggType() != null) {

      // Stored in the session whenever the type is given, including the empty string.
      request.getSession().setAttribute("agg_type", request.getAggType());

    }
    // null, empty and "A" all group by a configured analysis code; since the loop does not stop at
    // the first hit, the last group_by entry whose code equals the trimmed parameter supplies
    // statement_code.
    if (request.getAggType() == null || request.getAggType().equals("") || request.getAggType().equals("A")) {
      String fxjd_code = request.getParameter("group_by"); // 分析指标
      if (fxjd_code == null || fxjd_code.trim().length() == 0) {
        log.error("StatementBuilderForA get group by string null");
        throw new StatementBuilderException("StatementBuilderException get groupby err!");
      }
      config.beginGetConfig("group_by");
      while (config.fetchOneConfig() != null) {
        if (config.getConfigValue("code").trim().equals(fxjd_code.trim())) {
          fxjd = config.getConfigValue("statement_code");
          fxjd = fxjd + " as fxjd ";
        }
      }
      config.endGetConfig();
    }

    // Month grouping folds a date into one number, year*100+month, so month 4 fills the last two
    // digits as 04; without dimtime the id_mth column is selected as it is.
    if (request.getAggType() != null && (request.getAggType().equals("A-") || request.getAggType().equals("A-mM") || request.getAggType().equals("A-mI"))) { // 按月分析
      String dim = config.getValue("dimtime");
      if (dim != null) {
        fxjd = " year(" + dim.trim() + ")*100+month(" + dim.trim() + " ) as fxjd";
      }
      else {
        fxjd = " id_mth as fxjd ";
      }
    }
    // Year grouping; without dimtime, id_mth/100 drops the last two digits, so 123456 gives 1234.
    if (request.getAggType() != null && (request.getAggType().equals("A|") || request.getAggType().equals("A|mM") || request.getAggType().equals("A|mI"))) { // 按年分析
      String dim = config.getValue("dimtime");
      if (dim != null) {
        fxjd = " year(" + dim.trim() + " ) as fxjd";
      }
      else {
        fxjd = " id_mth/100 as fxjd ";
      }
    }
    // Day variants select the time column itself; without dimtime fxjd is a blank, so the select
    // list begins with a comma.
    if (request.getAggType() != null && (request.getAggType().equals("A-d") || request.getAggType().equals("A-dM") || request.getAggType().equals("A-dI"))) {
      String dim = config.getValue("dimtime");
      if (dim != null) {
        fxjd = dim.trim() + " as fxjd ";
      }
      else {
        fxjd = " ";

      }
    }
    // The eight Max types select only max(dim) aliased maxV, with no measure columns.
    if (request.getAggType() != null && (request.getAggType().equals("A-dMMax") || request.getAggType().equals("A|dMMax") || request.getAggType().equals("A-mMMax") || request.getAggType().equals("A|mMMax") 
    		||request.getAggType().equals("A-dIMax") || request.getAggType().equals("A|dIMax") || request.getAggType().equals("A-mIMax") || request.getAggType().equals("A|mIMax"))) { 
      String dim = config.getValue("dimtime");
      if (dim != null) {
        fxjd = " max(" + dim.trim() + ") as maxV ";
      }
      else {
        fxjd = " ";

      }
    }
    if (request.getAggType() != null && (request.getAggType().equals("A|d") || request.getAggType().equals("A|dM") || request.getAggType().equals("A|dI"))) {
      String dim = config.getValue("dimtime");
      if (dim != null) {
        fxjd = dim.trim() + " as fxjd ";
      }
      else {
        fxjd = " ";
      }
    }

    // These types return here, so selectClause holds just the max expression and the field loop
    // below never runs.
    if (request.getAggType() != null && (request.getAggType().equals("A-dMMax") || request.getAggType().equals("A|dMMax") || request.getAggType().equals("A-mMMax") || request.getAggType().equals("A|mMMax")
    		 ||request.getAggType().equals("A-dIMax") || request.getAggType().equals("A|dIMax") || request.getAggType().equals("A-mIMax") || request.getAggType().equals("A|mIMax"))) {
      String select = "select ";
      select = select + fxjd + " from ";
      selectClause = select;
      return;
    }

    config.beginGetField();
    while (config.fetchOneField() != null) {

      // A null or "1" mtype sums the main table column; "7" inserts the compute expression
      // unsummed and "2" sums it; any other mtype, or a missing compute, adds nothing.
      if (config.getFieldValue("mtype") != null && !config.getFieldValue("mtype").equals("1")) {
        if (config.getFieldValue("mtype").equals("7")) {
          String field = config.getFieldCode();
          String field4comput = config.getFieldValue("compute");
          if (field4comput != null) {
            filed_al = filed_al + "( " + field4comput.trim() + ") as " + field.trim() + " ,";
          }
        }
        else if (config.getFieldValue("mtype").equals("2")) {
          String field = config.getFieldCode();
          String field4comput = config.getFieldValue("compute");
          if (field4comput != null) {
            filed_al = filed_al + "sum( " + field4comput.trim() + ") as " + field.trim() + " ,";

          }
        }
      }
      else {
        String field = config.getFieldCode();
        filed_al = filed_al + "sum(" + queryString + field.trim() + ") as " + field.trim() + " ,";
      }
    }
    // Drops the comma left by the last term; with no terms it removes the single leading space
    // instead, leaving an empty list.
    String filed_al_tmp = filed_al.substring(0, filed_al.length() - 1);
    String fileds = filed_al_tmp;
    config.endGetField();
    String select = "select ";
    // With month grouping and one field this gives "select  id_mth as fxjd , sum(t.amt) as amt
    // from ".
    select = select + fxjd + "," + fileds + " from ";
    selectClause = select;
  }

  // create join clause
  public void open() throws Exception {
    // Builds the from list: the main table first, then each distinct extra table needed by an
    // active condition or by the chosen group_by entry; execute later adds the matching equality
    // terms to the where text.
    log.debug("StatementBuilderForA buildQueryString begin");
    String queryString = config.getQueryString();
    queryString = queryString.trim();
    joinClause = queryString;

    HashMap joinMap = new HashMap();// 为了不重复联接表

    // 获取条件的联接表 begin
    config.beginGetCondition();
    while (config.fetchOneCondition() != null) {
      String fieldCode;
      // The condition id, when set, names the request parameter; otherwise the condition code
      // does, the same rule execute uses.
      if (config.getConditionId() == null) {
        fieldCode = config.getConditionCode();
      }
      else {
        fieldCode = config.getConditionId();
      }
      String fieldValue = request.getParameter(fieldCode);

      // A missing value or a lone "%" marks the condition inactive, so its table is not joined;
      // execute's join pass applies the same test.
      if (fieldValue == null || fieldValue.trim().equals("%")) {
        continue;
      }
      String join_table = config.getConditionValue("join_table");

      // joinMap keys are trimmed table names, so a table named by several conditions appears once.
      if (join_table != null && (String) joinMap.get(join_table.trim()) == null) {
        joinClause += " , ";
        joinClause += join_table.trim() + " ";
        joinMap.put(join_table.trim(), join_table.trim());
      }

    }

    config.endGetCondition();

    // 获取运算表达式中的联接表 begin
    String fxjd_code = request.getParameter("group_by"); // 分析指标
    // Unlike prepare, only a null group_by is rejected here, and with a plain Exception.
    if (fxjd_code == null) {
      throw new Exception("group_by in Request is null!");
    }
    config.beginGetConfig("group_by");

    while (config.fetchOneConfig() != null) {
      if (config.getConfigValue("code").trim().equals(fxjd_code.trim())) {
        String join_table = config.getConditionValue("join_table");
        String tab_field;
        if (join_table != null && (String) joinMap.get(join_table.trim()) == null) {
          joinClause += " , ";
          joinClause += join_table.trim() + " ";
          joinMap.put(join_table.trim(), join_table.trim());
        }
        tab_field = config.getConditionValue("tabfield");
        // A tabfield of the form table.column also puts its table prefix in the from list, so
        // "d.name" adds d.
        if (tab_field != null && tab_field.indexOf(".") != -1) {
          String tab = tab_field.substring(0, tab_field.indexOf("."));
          if ((String) joinMap.get(tab) == null) {
            joinClause += " , ";
            joinClause += tab + " ";
            joinMap.put(tab.trim(), tab.trim());
          }
        }
      }
    }
    config.endGetConfig();
  }

  /**
   * Gathers up to ten alternative terms for the current condition row, and execute calls it inside
   * both of its condition loops. Index 0 reads unsuffixed keys such as or_code. Index i from 1 to
   * 9 reads or_id_i, or_code_i, or_expr_i and or_type_i, but appends the digit directly for
   * or_join_table, or_join_code and or_statement_code. An entry is kept only when or_id is set,
   * the request parameter it names is non-blank and or_code is set; the three optional keys are
   * stored only when present.
   */
  private ArrayList collectOrConditions(QueryConfig config, QueryRequestI request) throws Exception {
    java.util.ArrayList orArray = new java.util.ArrayList();
    String fieldCode;
    String fieldType;
    String expr;
    String joinTable;
    String joinCode;
    String staCode;
    String orId;
    for (int i = 0; i < 10; i++) {
      String fieldValue = null;
      if (i == 0) {
        orId = config.getConditionValue("or_id");
      }
      else {
        orId = config.getConditionValue("or_id_" + i);
      }
      if (i == 0) {
        fieldCode = config.getConditionValue("or_code");
      }
      else {
        fieldCode = config.getConditionValue("or_code_" + i);
      }

      if (i == 0) {
        expr = config.getConditionValue("or_expr");
      }
      else {
        expr = config.getConditionValue("or_expr_" + i);
      }

      if (i == 0) {
        fieldType = config.getConditionValue("or_type");
      }
      else {
        fieldType = config.getConditionValue("or_type_" + i);
      }
      if (i == 0) {
        joinTable = config.getConditionValue("or_join_table");
      }
      else {
        joinTable = config.getConditionValue("or_join_table" + i);
      }
      if (i == 0) {
        joinCode = config.getConditionValue("or_join_code");
      }
      else {
        joinCode = config.getConditionValue("or_join_code" + i);
      }

      if (i == 0) {
        staCode = config.getConditionValue("or_statement_code");
      }
      else {
        staCode = config.getConditionValue("or_statement_code" + i);
      }
      if (orId != null) {
        fieldValue = request.getParameter(orId);
      }
      if (fieldValue != null) {
        if (fieldValue.trim().length() > 0) {
          if (fieldCode != null) {
            MyHashMap or = new MyHashMap();
            if (orId != null) {
              or.put("or_id", orId);
            }
            or.put("or_code", fieldCode);
            or.put("or_value", fieldValue);
            or.put("or_type", fieldType);
            or.put("or_expr", expr);
            if (joinTable != null) {
              or.put("or_join_table", joinTable);
            }
            if (staCode != null) {
              or.put("or_statement_code", staCode);
            }
            if (joinCode != null) {
              or.put("or_join_code", joinCode);
            }
            orArray.add(or);

          }
        }
      }
    }
    return orArray;
  }

  /**
   * Writes the where text in four passes over configuration: user conditions with their or groups,
   * join equalities for conditions, join equalities for or terms, and join equalities for the
   * group_by entry; time filters and the additional_con text follow.
   */
  public void execute() throws Exception {
    StringBuffer sb = new StringBuffer(1000);
    String queryString = config.getQueryString();
    String expr = " like ";
    queryString = queryString.trim();
    // Counts conditions written so far, which decides between "where" and " and ".
    int paramCount = 0;
    sb.append(" ");
    ArrayList al = new ArrayList();
    // Read before the loops but appended at the very end.
    String add_cod = config.getValue("additional_con"); // 加外加条件


    config.beginGetCondition();
    String conType;
    while (config.fetchOneCondition() != null) {
      expr = null;
      String fieldValue = null;
      conType = config.getConditionType();
      // Operator words in statement_code become SQL operators, so "x ge 5" becomes "x >= 5".
      String statement_code = normalizeOperators(config.getConditionValue("statement_code"));
      if (conType == null) {
        throw new StatementBuilderException(" StatementBuilderForA getCondition’s type null error!");
      }
      // A non-empty or group wraps this condition and its alternatives in parentheses.
      ArrayList orArray = collectOrConditions(config,request);
      boolean moreTerms = false;
      if (orArray.size() > 0) {
        moreTerms = true;
      }
      String conCode;
      if (config.getConditionId() == null) {
        conCode = config.getConditionCode();
      }
      else {
        conCode = config.getConditionId();
      }
      fieldValue = request.getParameter(conCode);
      fieldValue = normalizeOperators(fieldValue);
      // A blank value skips the condition entirely, or terms included.
      if (fieldValue == null || fieldValue.trim().length() <= 0) {
        continue;
      }
      // Every non-blank value is recorded, including ones skipped below; the list is stored as the
      // request attribute con_al after the loop.
      al.add(new ConCodeValue(conCode, fieldValue));

      // A value containing % on a numeric, int or long condition is skipped; the inner test also
      // skips a value that is a lone "%" of any type.
      if (fieldValue.lastIndexOf("%") == -1 || !(conType.equalsIgnoreCase("numeric") || conType.equalsIgnoreCase("int") || conType.equalsIgnoreCase("long"))) { // 通配符
        if (!(fieldValue.trim().length() == 1 && fieldValue.lastIndexOf("%") != -1)) {
          // where 第一个条件
          if (paramCount == 0) {
            sb.append("where ");
            if (moreTerms) {
              sb.append("(");
            }

          }

          // 剩余条件
          if (!(paramCount == 0)) { // 非第一个条件
            sb.append(" and ");
            if (moreTerms) {
              sb.append(" ( ");
            }
          }

          // For id_mth the column text depends on the type: "A-" compares id_mth/100, "A|"
          // compares id_mth%100, null or "A" compares id_mth, and any other type appends no column
          // text.
          if (config.getConditionCode().equals("id_mth")) {
            if (request.getAggType() != null && request.getAggType().equals("A-")) {
              sb.append("id_mth/100 ");
            }
            if (request.getAggType() != null && request.getAggType().equals("A|")) {
              sb.append("id_mth%100 ");
            }
            if (request.getAggType() == null || request.getAggType().equals("A")) {
              sb.append(config.getConditionCode());

            }

          }
          else {
            // A configured statement_code replaces the plain main_table.code column.
            if (statement_code != null) {
              sb.append(statement_code);
            }
            else {
              sb.append(queryString + "." + config.getConditionCode());
            }
          }
          // Any % in the value switches the operator to like; otherwise the configured condition
          // expression is used as is.
          if (fieldValue.lastIndexOf("%") != -1) {
            sb.append(" like ");
          }
          else {
            sb.append(config.getConditionExpr()); // 数字/时间表达式
          }

          // For char and datetime this opens a single quote and the same call after the value
          // closes it; other types get a space on each side.
          sb.append(quoteForType(config.getConditionType())); // 类型判断
          if (config.getConditionCode().equals("id_mth")) {
            // Integer.valueOf throws NumberFormatException for a non-integer value; 123456 gives
            // 1234 under "A-" and 56 under "A|".
            if (request.getAggType() != null && request.getAggType().equals("A-")) {

              sb.append(Integer.valueOf(fieldValue).intValue() / 100 + "");
            }
            if (request.getAggType() != null && request.getAggType().equals("A|")) {
              sb.append(Integer.valueOf(fieldValue).intValue() % 100 + "");
            }
            if (request.getAggType() == null || request.getAggType().equals("A")) {
              sb.append(quoteValue(config.getConditionType(), fieldValue)); // 条件值
            }

          }
          else {
            sb.append(quoteValue(config.getConditionType(), fieldValue));
          }

          sb.append(quoteForType(config.getConditionType())); // 类型判断

          // or情况
          if (moreTerms) {
            // Each or term whose value is not exactly "%" adds " or  column op value"; the closing
            // parenthesis after the loop matches the one opened with where or and.
            for (int j = 0; j < orArray.size(); j++) {
              String orFieldValue;
              MyHashMap or = (MyHashMap) orArray.get(j);
              orFieldValue = or.get2("or_value");
              if (!orFieldValue.equals("%")) {

                sb.append(" or  ");
                String or_statement_code = or.get2("or_statement_code");
                String or_code = or.get2("or_code");

                // A non-blank or_statement_code takes the place of or_code; both are read through
                // get2.
                if (or_statement_code.trim().length() > 0) {
                  sb.append(or_statement_code);
                }
                else {
                  sb.append(or_code);
                }
                if (orFieldValue.lastIndexOf("%") != -1) {

                  sb.append(" like ");
                }
                else {
                  sb.append(or.get2("or_expr")); // 数字/时间表达式
                }
                sb.append(quoteForType(or.get2("or_type"))); // 类型判断

                // Date or terms get slash and backslash separators turned into dashes, so 1/2/3
                // becomes 1-2-3.
                if (or.get2("or_type").equalsIgnoreCase("datetime")) {
                  orFieldValue = orFieldValue.replace('/', '-').replace('\\', '-');
                }

                sb.append(quoteValue(or.get2("or_type"), orFieldValue));
                sb.append(quoteForType(or.get2("or_type"))); // 类型判断
              }
            }
            sb.append(")");

          }
          // Counted only when text was written for the condition.
          paramCount++;
        }
      }
    }
    config.endGetCondition();

    // 添加1=1
    if (paramCount == 0) {
      // Keeps the where text valid when no condition was written, because every later fragment
      // starts with " and ".
      sb.append("where 1=1 ");
    }

    // con_al holds ConCodeValue pairs of parameter name and normalized value.
    request.setAttribute("con_al", al);
    // 连接条件 begin
    config.beginGetCondition();
    // Adds main_table.code = join_table.join_code for each active condition with a join_table, the
    // counterpart of the table that open added to the from list.
    while (config.fetchOneCondition() != null) {
      String fieldCode, fieldValue = null;
      if (config.getConditionId() == null) {
        fieldCode = config.getConditionCode();
      }
      else {
        fieldCode = config.getConditionId();
      }
      fieldValue = request.getParameter(fieldCode);

      if (fieldValue == null || fieldValue.trim().equals("%")) {
        continue;
      }
      String join_table = config.getConditionValue("join_table");
      String join_code = config.getConditionValue("join_code");
      if (join_table != null) {
        sb.append(" and ");
        sb.append(queryString + "." + config.getConditionCode());
        sb.append("=");
        sb.append(join_table.trim() + "." + join_code);
      }
    }

    config.endGetCondition();
    config.beginGetCondition();
    // Adds join equalities for or terms with a non-blank value other than "%" and a non-blank
    // or_join_table.
    while (config.fetchOneCondition() != null) {
      String fieldValue = null;

      java.util.ArrayList orArray = collectOrConditions(config, request); // 取联接表达式

      boolean moreTerms = false;
      if (orArray.size() > 0) {
        moreTerms = true;
      }
      if (!moreTerms) {
        continue;
      }
      for (int i = 0; i < orArray.size(); i++) {
        MyHashMap or = (MyHashMap) orArray.get(i);
        fieldValue = or.get2("or_value");
        if (fieldValue.trim().length() == 0 || fieldValue.equals("%")) {
          continue;
        }

        String join_table = or.get2("or_join_table");
        String join_code = or.get2("or_join_code");
        if (join_table.trim().length() > 0) {
          sb.append(" and ");
          sb.append(queryString + "." + or.get2("or_code"));
          sb.append("=");
          sb.append(join_table.trim() + "." + join_code);
        }
      }

    }
    config.endGetCondition();

    // 取联接条件
    String fxjd_code = request.getParameter("group_by"); // 分析指标

    // 获取运算表达式中的联接表 begin
    config.beginGetConfig("group_by");
    // For the chosen group_by entry with a join_table, join_code and tabfield are comma lists
    // paired by position: join_code "a, b" and tabfield "x,d.y" add t.x=j.a and d.y=j.b; tabfield
    // must hold at least as many items as join_code, or get(j) throws.
    while (config.fetchOneConfig() != null) {
      if (config.getConfigValue("code").trim().equals(fxjd_code.trim())) {
        String join_table = config.getConditionValue("join_table");
        String tab_field;
        if (join_table != null) {

          ArrayList con_al = new java.util.ArrayList();
          ArrayList main_al = new java.util.ArrayList();

          String join_code = config.getConditionValue("join_code");
          String temp = "";
          // Each round takes the first item, cuts it off and drops a leading comma, until the rest
          // is blank and nextListItem returns null.
          while ((temp = nextListItem(join_code)) != null) {
            con_al.add(temp);
            join_code = join_code.substring(temp.length()).trim();
            if (join_code.indexOf(",") == 0) {
              join_code = join_code.substring(1).trim(); // as nextListItem trims a last item
            }
          }
          tab_field = config.getConfigValue("tabfield");
          while ((temp = nextListItem(tab_field)) != null) {
            main_al.add(temp);
            tab_field = tab_field.substring(temp.length()).trim();
            if (tab_field.indexOf(",") == 0) {
              tab_field = tab_field.substring(1).trim();
            }
          }

          for (int j = 0; j < con_al.size(); j++) {
            sb.append(" and ");
            if (((String) main_al.get(j)).indexOf(".") == -1) { // 未带表名时加主表前缀
              sb.append(queryString + "." + ((String) main_al.get(j)).trim());
            }
            else {
              sb.append((String) main_al.get(j));
            }

            sb.append("=");
            sb.append(join_table.trim() + "." + (String) con_al.get(j));
          }

        }
      }
    }
    config.endGetConfig();

    // Year analysis keeps only the month in the month parameter, so month=3 adds " and  month(dim)
    // =3"; a missing or non-integer parameter throws NumberFormatException, but only when dimtime
    // is set.
    if (request.getAggType() != null && (request.getAggType().equals("A|") || request.getAggType().equals("A|mM") || request.getAggType().equals("A|mI"))) { // 按年分析
      String dim = config.getValue("dimtime");
      if (dim != null) {
        String condition_string = " month(" + dim.trim() + ") =" + Integer.valueOf(request.getParameter("month")).intValue() + "";
        sb.append(" and " + condition_string);
      }
    }
    // Same filter on day(dim) from the day parameter for the "A|d" variants.
    if (request.getAggType() != null && (request.getAggType().equals("A|d") || request.getAggType().equals("A|dM") || request.getAggType().equals("A|dI"))) {
      String dim = config.getValue("dimtime");
      if (dim != null) {
        String condition_string = " day(" + dim.trim() + ") =" + Integer.valueOf(request.getParameter("day")).intValue() + "";
        sb.append(" and " + condition_string);
      }
    }

    // 下面判断否加外加条件
    if (add_cod != null && add_cod.trim().length() > 0) {
      // The extra condition goes through the same operator rewrite and is then appended as is.
      add_cod = normalizeOperators(add_cod);
      sb.append(" and " + add_cod);
    }

    whereClause = sb.toString();

    log.debug("StatementBuilderForA buildCondition completed");

  }

  // 取逗号分隔列表的第一项, 没有时返回 null
  private String nextListItem(String list) {
    // With a comma the item is returned untrimmed, so "a ,b" gives "a "; without one the trimmed
    // rest is returned, and a blank rest gives null.
    if (list == null) {
      return null;
    }
    if (list.indexOf(",") == -1) {
      if (list.trim().length() > 0) {
        return list.trim();
      }
      return null;
    }
    return list.substring(0, list.indexOf(","));
  }

  // group by 子句
  public void close() throws Exception {
    // The default type groups by the statement_code of the last matching group_by entry; the time
    // types reuse prepare's expressions without the alias. Each branch sets the request parameter
    // fxjd, to the group_by code or to the label id_mth, year or day.
    String fxjd_code = null;
    String fxjd_tmp = null;
    // The Max types have no grouping, so groupByClause keeps its empty default.
    if (request.getAggType() != null && (request.getAggType().equals("A-dMMax") || request.getAggType().equals("A|dMMax") || request.getAggType().equals("A-mMMax") || request.getAggType().equals("A|mMMax")
    		||request.getAggType().equals("A-dIMax") || request.getAggType().equals("A|dIMax") || request.getAggType().equals("A-mIMax") || request.getAggType().equals("A|mIMax"))) { 
      return;
    }
    else if (request.getAggType() == null || request.getAggType().equals("") || request.getAggType().equals("A")) {

      fxjd_tmp = request.getParameter("group_by"); // 分析指标
      // Same check as in prepare, repeated because close reads the parameter on its own.
      if (fxjd_tmp == null || fxjd_tmp.trim().length() == 0) {
        log.error("querycontrollerBean get group by string null");
        throw new StatementBuilderException("StatementBuilderException get groupby err!");
      }
      config.beginGetConfig("group_by");
      while (config.fetchOneConfig() != null) {
        if (config.getConfigValue("code").trim().equals(fxjd_tmp.trim())) {
          fxjd_code = config.getConfigValue("statement_code");
        }
      }
      config.endGetConfig();

      request.setParameter("fxjd", fxjd_tmp.trim());
      log.debug(" setAttribute fxjd=" + fxjd_tmp.trim());
    }

    if (request.getAggType() != null && (request.getAggType().equals("A-") || request.getAggType().equals("A-mM") || request.getAggType().equals("A-mI"))) { // 按月分析
      String dim = config.getValue("dimtime");
      if (dim != null) {
        fxjd_code = " year(" + dim.trim() + ")*100+month(" + dim.trim() + " ) ";
      }
      else {
        fxjd_code = " id_mth ";
      }
      request.setParameter("fxjd", "id_mth");

    }
    if (request.getAggType() != null && (request.getAggType().equals("A|") || request.getAggType().equals("A|mM") || request.getAggType().equals("A|mI"))) { // 按年分析
      String dim = config.getValue("dimtime");
      if (dim != null) {
        fxjd_code = " year(" + dim.trim() + " ) ";
      }
      else {
        fxjd_code = " id_mth/100 ";
      }
      request.setParameter("fxjd", "year");
    }
    if (request.getAggType() != null && (request.getAggType().equals("A-d") || request.getAggType().equals("A-dM") || request.getAggType().equals("A-dI"))) { // 按天
      String dim = config.getValue("dimtime");
      if (dim != null) {

        fxjd_code = dim.trim();
      }
      else {
        fxjd_code = "  ";
      }
      request.setParameter("fxjd", "day");
    }
    if (request.getAggType() != null && (request.getAggType().equals("A|d") || request.getAggType().equals("A|dM") || request.getAggType().equals("A|dI"))) {
      String dim = config.getValue("dimtime");
      if (dim != null) {
        fxjd_code = dim.trim();

      }
      else {
        fxjd_code = "  ";
      }
      request.setParameter("fxjd", "day");
    }

    log.debug("StatementBuilderForA here getGroupBystringByA over");

    // The expression matches the one prepare selected, minus the fxjd alias.
    groupByClause = " group by " + fxjd_code;

  }

  // order by 子句
  public void finish() throws Exception {
    // Month and year analysis order by the expression they group by; every other type, Max and day
    // types included, takes the configured order by string.
    String fxjd_code = null;
    if (request.getAggType() != null && (request.getAggType().equals("A|") || request.getAggType().equals("A|mM") || request.getAggType().equals("A|mI"))) { // 按年分析
      String dim = config.getValue("dimtime");
      if (dim != null) {
        fxjd_code = " order by year(" + dim.trim() + " ) ";
      }
      else {
        fxjd_code = " order by id_mth/100";
      }

    }
    if (request.getAggType() != null && (request.getAggType().equals("A-") || request.getAggType().equals("A-mM") || request.getAggType().equals("A-mI"))) { // 按月分析
      String dim = config.getValue("dimtime");
      if (dim != null) {
        fxjd_code = " order by year(" + dim.trim() + ")*100+month(" + dim.trim() + " ) ";
      }
      else {
        fxjd_code = " order by id_mth  ";
      }
    }

    if (fxjd_code != null) {
      orderByClause = fxjd_code;

    }
    else {
      orderByClause = config.getOrderByString();
    }

  }

  /**
   * Joins the five clause fields with no separators; prepare's select ends with " from " and the
   * where text starts with a space, so the pieces run together correctly. For an mssql database
   * type the text passes through SqlUtil.a2sql4null, then a2sql4mid, then a2sql4int.
   */
  public String getSql() throws Exception {
    StringBuffer generatedSql = new StringBuffer();

    generatedSql.append(selectClause);
    generatedSql.append(joinClause);
    generatedSql.append(whereClause);
    generatedSql.append(groupByClause);
    generatedSql.append(orderByClause);

    String retSql = generatedSql.toString();
    if (SysPara.dbType != null && SysPara.dbType.equalsIgnoreCase("mssql")) {      
      retSql = SqlUtil.a2sql4int(SqlUtil.a2sql4mid(SqlUtil.a2sql4null(retSql)));
    }
    return retSql;
  }

  /**
   * Returns the delimiter written around a value: a single quote for char and datetime, matched
   * case-insensitively, and a space for every other type; a null type throws NullPointerException.
   */
  private String quoteForType(String type) {
    if (type.equalsIgnoreCase("char") || type.equalsIgnoreCase("datetime")) {
      return "'";
    }
    if (type.equalsIgnoreCase("numeric") || type.equalsIgnoreCase("int") || type.equalsIgnoreCase("long")) {
      return " ";
    }
    // 其它
    else {
      return " ";
    }
  }
  // 字符/时间类型的值在引号内, 单引号需成对转义; 其它类型的值作为参数绑定
  private String quoteValue(String type, String value) {
    // The char value it's becomes it''s, while a numeric 5 returns "?" and appends "5" to params;
    // a null value also goes to params whatever the type, so params follows the placeholders only
    // while calls happen in text order.
    if (value != null && "'".equals(quoteForType(type))) {
      return value.replace("'", "''");
    }
    params.add(value);
    return "?";
  }

  /**
   * Each word must have a space on both sides to match, so "x le 5" becomes "x <= 5" but "x le5"
   * is left alone; a null value is returned as null.
   */
  private String normalizeOperators(String fieldValue) {
	    if (fieldValue==null) return null;
		fieldValue = fieldValue.replaceAll(" le "," <= ");
	    fieldValue = fieldValue.replaceAll(" ge "," >= ");
	    fieldValue = fieldValue.replaceAll(" lt "," < ");
	    fieldValue = fieldValue.replaceAll(" gt "," > ");
	    fieldValue = fieldValue.replaceAll(" ne "," <> ");
	    return fieldValue;
  }  

}
