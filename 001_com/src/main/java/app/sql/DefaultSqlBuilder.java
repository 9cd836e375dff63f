/*
 * Assembles one parameterized INSERT, UPDATE or DELETE statement from a QueryConfig's field and
 * condition descriptions and the matching request parameters, or for FASTSQL takes the statement
 * text straight from the request. appendPrefix reads act_type and must run first, because the
 * other methods and toSql branch on actType. The text is kept in four buffers that toSql joins in
 * the order head, sets, joins, where; for UPDATE these hold the verb, the table list, the SET
 * clause and the WHERE clause. Each value is added to params as its "?" is written, so for UPDATE
 * appendSets must be called before appendWhere to keep params in placeholder order.
 */
package app.sql;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.util.DField;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SqlUtil;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.ConCodeValue;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class DefaultSqlBuilder implements SqlBuilder {
  QueryConfig queryConfig;
  DoRequestI request;
  StringBuffer sql;
  StringBuffer head;
  StringBuffer sets;
  StringBuffer joins;
  StringBuffer where;
  /**
   * Set by appendPrefix and null until then; appendJoins, appendSets, appendWhere and toSql all
   * dereference it.
   */
  String actType=null;
  /**
   * Read once from the _code_role_ parameter; when it is null, the per-field role filter in
   * appendSets lets every field through.
   */
  String roleCode=null;
  // values of the "?" placeholders, in the order they stand in the statement
  ArrayList params=new ArrayList();
  static Logger logger = Logger.getLogger(DefaultSqlBuilder.class);
  
  public DefaultSqlBuilder(QueryConfig qc,DoRequestI req) {
    sql=new StringBuffer();
    head=new StringBuffer();
    sets=new StringBuffer();
    joins=new StringBuffer();
    where=new StringBuffer();
    queryConfig=qc;
    request=req;
    roleCode =request.getParameter("_code_role_");
  }
  
  /**
   * For INSERT the whole statement, columns and placeholders, is built here and replaces head.
   * DELETE writes " delete T from " so that the table list in sets supplies the FROM part. FASTSQL
   * leaves head empty because toSql ignores the buffers for it. Any other act_type, or a missing
   * one, throws.
   */
  public void appendPrefix() throws Exception {
    actType=request.getParameter("act_type");
    if(actType==null) throw new Exception("act_type is null!"); 
    if(actType.equals("INSERT")){
      head=buildInsert();
    } else if (actType.equals("UPDATE")) {
      head.append(" update ");
    } else if (actType.equals("DELETE")) {
      String tablename=queryConfig.getQueryString().trim();
      head.append(" delete ").append(tablename).append(" from ");
    } else if (actType.equals("FASTSQL")){
     return;
    } else throw new Exception("act_type error!" + actType);    
  }
  
  /**
   * For UPDATE and DELETE, writes the main table into sets and then adds the join_table of each
   * condition whose request value is present and not just "%". appendWhere uses the same test to
   * emit the matching join predicates. INSERT gets a single space and FASTSQL leaves sets empty.
   */
  public void appendJoins() throws Exception {
    if(actType.equals("INSERT")){
      sets.append(" ");
    }
    else  if (actType.equals("UPDATE") || actType.equals("DELETE")) {
      sets.append(queryConfig.getQueryString().trim());
     
      //如果有连接表，则先将其插入
      HashMap hash=new HashMap();
      //获取条件描述信息
    queryConfig.beginGetCondition();
    //遍历条件集合，生成sql
    while (queryConfig.fetchOneCondition()!= null) {
      String  paratemerName;
      if(queryConfig.getConditionId() ==null){
          paratemerName = queryConfig.getConditionCode();//查询条件保存的参数名
      }else{
          paratemerName = queryConfig.getConditionId();//查询条件保存的参数名
      }
     
      //查询条件保存的参数名，相当于form中的输入框名称
    //取得查询条件保存的参数名对应的域值
      String value = request.getParameter(paratemerName);
      if (value == null || value.trim().equals("%")) continue;
      String joinTable=queryConfig.getConditionValue("join_table");
      // The map is keyed by the trimmed table name, so a table named by several conditions is
      // listed once: two active conditions both naming dept give "T , dept ".
      if(joinTable!=null&&null==(String)hash.get(joinTable.trim())){
        sets.append(" , ").append(joinTable.trim()).append(" ");
        hash.put(joinTable.trim(),joinTable.trim());
      }
    }
     
      //结束条件集合的遍历
    queryConfig.endGetCondition();
    }
  }
  
  /**
   * Writes the SET clause into the joins buffer, for UPDATE only; the other types get a space.
   * Each non-index field whose value passes the filters below becomes "T.f=?", comma-separated,
   * and its value is added to params. A field whose value is null is left out of SET entirely,
   * while buildInsert writes NULL for it.
   */
  public void appendSets() throws Exception {
    // One DField serves every "df" field; setField points it at the current field before each
    // read.
    DField df=new DField(null,null);
    if(actType.equals("INSERT")||actType.equals("DELETE")||actType.equals("FASTSQL")){
      joins.append(" ");
    } else {
    int colcnt = 0;//设定字段的计数器
      String tablename=queryConfig.getQueryString().trim();
      //将set关键字加入
      joins.append(" set ");
      //获取字段描述信息      
      queryConfig.beginGetField();
    //遍历字段集合，生成sql     
    while (queryConfig.fetchOneField()!= null) {
   //查看是否为索引域
      String indexField = queryConfig.getFieldValue("indexField");
   //如果设置了索引域，则需要判断是否为索引域：如果是，则不继续处理
   if(indexField !=null && indexField.equalsIgnoreCase("true")) continue;
      String paratemerId;
      
   // For fields marked indexField true the loop continued above, so they never reach the SET
   // clause.
   paratemerId= queryConfig.getFieldId();
   
      String fieldname=queryConfig.getFieldCode();
   String field_dbType=queryConfig.getFieldType();
   //查看是否按角色显示
   String fieldRole=queryConfig.getFieldValue("role");
      String value;
   //判断field_type是否为化整字段
   if(field_dbType!=null && field_dbType.equals("df")){
     df.setField(fieldname);
     value=df.readParameters(request);
   }else{
    String valueById=null;
    String valueByCode=null;
    // When both parameters are present, the one named by the field id wins over the one named by
    // the field code.
    if(paratemerId !=null) valueById=request.getParameter(paratemerId);
    if(fieldname!=null) valueByCode=request.getParameter(fieldname);
    if(valueById!=null){
      value=valueById;
    }else
      value=valueByCode;
  }
   
  // A value of exactly _NULL_ or _NA_ drops the field from SET, just as a missing value does.
  if(value!=null && (value.equals("_NULL_") || value.equals("_NA_"))) continue;
   
     //按角色授权
     if(fieldRole!=null&&fieldRole.trim().length()>0){
       //在字段配置段记录的角色列表
      String roles;
      // A trailing comma is ensured and a leading one added, so the check looks for ",code" inside
      // ",A,B,". With role list "A,B", roleCode B keeps the field and C skips it.
      if(!fieldRole.trim().endsWith(","))
         roles = fieldRole.trim()+",";
      else roles=fieldRole.trim();
       //如果用户所拥有的角色没有列在字段配置所规定的角色中，则将此字段值放弃
     if(roleCode!=null && ((","+roles).indexOf(","+roleCode)==-1))
     continue;
   }
   
   if( null != value) {
     if (field_dbType != null && field_dbType.equalsIgnoreCase("text")) {
	     // For text fields, ", <, > and & become HTML entities. The characters are first replaced
	     // by the YLHWXD marker plus the entity name, and only then does the marker become &, so
	     // the & of an earlier entity is not encoded again: a<b&c gives aYLHWXDlt;bYLHWXDamp;c,
	     // then a&lt;b&amp;c.
	     value =value.replaceAll( "\"","YLHWXDquot;" );
	     value =value.replaceAll( "<","YLHWXDlt;" );
	     value =value.replaceAll( ">","YLHWXDgt;" );
	     value =value.replaceAll( "&","YLHWXDamp;" );
	     value =value.replaceAll("YLHWXD","&");
     }
          // colcnt counts the assignments actually written, not the fields read, so a skipped
          // field leaves no stray comma.
          if (colcnt!=0) {
      joins.append(",");
          }
      //将查询条件二次加工（因为是set，所以加等号，而不是like）; 空的数值同INSERT一样为NULL
      joins.append(" ").append(tablename.trim()).append(".").append(fieldname.trim()).append("=?");
      // A blank value for a numeric type binds null instead of an empty string: an int field
      // posted as "" gives T.f=? with a null parameter. Values that are not blank are bound
      // untrimmed.
      params.add(value.trim().length()==0&&field_dbType!=null&&this.isNumericType(field_dbType) ? null : value);
      colcnt++;
    } // if(value!=null){
    }
      //结束字段集合的遍历
    queryConfig.endGetField();
    }
  }
  
  /**
   * Makes two passes over the same field list. The first writes every field code as a column and
   * the second writes one value per field, so columns and values line up by position. No field is
   * skipped here, so each column gets either a "?" with a param or a literal NULL.
   */
  private StringBuffer buildInsert() throws Exception {
    DField df=new DField(null,null);
    StringBuffer sqInsert=new StringBuffer(" insert into ");
    sqInsert.append(queryConfig.getQueryString().trim());
    sqInsert.append("(");
    queryConfig.beginGetField();
    int colcnt = 0;
    //遍历字段集合，生成sql
    while (queryConfig.fetchOneField()!= null) {
      if (colcnt!=0)
	      sqInsert.append(",");
      sqInsert.append(queryConfig.getFieldCode());
      colcnt++;
    }
    sqInsert.append(")values(");
    queryConfig.endGetField();
    colcnt = 0;
    //遍历字段集合，生成sql
    queryConfig.beginGetField();
    String paratemerId;
    while (queryConfig.fetchOneField()!= null) {
      String field_dbType=queryConfig.getFieldType();
   paratemerId= queryConfig.getFieldId();
   String fieldname=queryConfig.getFieldCode();
   String value;
      // A field with no type is treated as char, so it is never numeric, text or df.
      if(field_dbType==null)    field_dbType="char";

      if (colcnt!=0)
  	sqInsert.append(",");
      //判断field_type是否为化整字段
   if(field_dbType.equals("df")){
     // For a df field, a plain parameter named by the field code is used when present; only
     // otherwise is the value assembled by DField.
     value=request.getParameter(fieldname);
     if(value==null){
       df.setField(fieldname);
       value=df.readParameters(request);
     }
   }else {
    String valueById=null;
    String valueByCode=null;
    if(paratemerId !=null) valueById=request.getParameter(paratemerId);
    if(fieldname!=null) valueByCode=request.getParameter(fieldname);
    if(valueById!=null){
      value=valueById;
    }else
      value=valueByCode;
  }

      // A missing value, or a blank one for a numeric type, becomes a literal NULL with no param.
      // With fields name (char, "x") and age (int, ""), the result is " insert into
      // T(name,age)values(?, NULL )" with params [x].
      if (value == null)
    sqInsert.append(" NULL ");
      else {
  if(value.trim().length()==0&&this.isNumericType(field_dbType))
    sqInsert.append(" NULL ");
  else {
     // Same entity encoding as in appendSets.
     if (field_dbType != null && field_dbType.equalsIgnoreCase("text")) {
	     value =value.replaceAll( "\"","YLHWXDquot;" );
	     value =value.replaceAll( "<","YLHWXDlt;" );
	     value =value.replaceAll( ">","YLHWXDgt;" );
	     value =value.replaceAll( "&","YLHWXDamp;" );
	     value =value.replaceAll("YLHWXD","&");
       }
	     sqInsert.append("?");
	     params.add(value);
           }
      }
      colcnt++;
    }
    sqInsert.append(")");
    //结束字段集合的遍历
    queryConfig.endGetField();
    return sqInsert;
  }
  
  /**
   * For UPDATE and DELETE, builds the WHERE text in two passes over the conditions, then throws if
   * it is empty, so neither statement runs without a condition. The first pass writes one
   * predicate and param per usable value, and the second adds join equalities. additional_con, and
   * fcheck for DELETE, are appended as configured.
   */
  public void appendWhere() throws Exception {
    if(actType.equals("INSERT")||actType.equals("FASTSQL")){
      where.append(" ");
    } else if (actType.equals("UPDATE") || actType.equals("DELETE")) {
      StringBuffer whereCon = new StringBuffer(256);
      whereCon.append(" ");
      int cnt = 0;
      ArrayList alCon = new ArrayList();
      String addcon = queryConfig.getValue("additional_con");
      //获取条件描述信息
      queryConfig.beginGetCondition();
      //遍历条件集合，生成sql
      while (queryConfig.fetchOneCondition()!= null) {
  //将各个属性赋值在各个变量中
  String  paratemerName;
  String conditionExpr=queryConfig.getConditionType();
  String statementCode=queryConfig.getConditionValue("statement_code");
  
  if(queryConfig.getConditionId() ==null){
      paratemerName = queryConfig.getConditionCode();//查询条件保存的参数名
  }else{
      paratemerName = queryConfig.getConditionId();//查询条件保存的参数名
  }

  //取得查询条件保存的参数名对应的域值
  String value = request.getParameter(paratemerName);
  if (value == null || value.trim().length()==0) continue;
  else {
      ConCodeValue conCodeValue=new ConCodeValue(paratemerName,value);
            alCon.add(conCodeValue);
  }
  // A value containing % is a like pattern. Numeric, int and long conditions drop it, and a value
  // that is only "%" is dropped. "ab%" on condition name yields "where T.name like ?" with param
  // ab%, while "12" uses the configured operator before "?".
  if(value.lastIndexOf("%")!=-1){
      if(conditionExpr.equalsIgnoreCase("numeric")||conditionExpr.equalsIgnoreCase("int")||
      conditionExpr.equalsIgnoreCase("long")){
      continue;
    }  else {
      if(value.trim().length()==1&&value.lastIndexOf("%")!=-1)
        continue;
    }
  }
  if (cnt==0)
    whereCon.append("where ");
  if (cnt!=0)
    whereCon.append(" and ");
  //如果设置了statement_code，则使用statement_code
  if(statementCode!=null)
    whereCon.append(statementCode);
  else
      whereCon.append(queryConfig.getQueryString().trim()).append(".").append(queryConfig.getConditionCode());
  //如果需要like的则like
  if (value.lastIndexOf("%")!=-1)
    whereCon.append(" like ");
  else
    whereCon.append( queryConfig.getConditionExpr());
  whereCon.append("?");
  params.add(value);
  cnt++;
      } // end of while (queryConfig.fetchOneCondition()!= null) {
      //结束条件集合的遍历
      queryConfig.endGetCondition();

      //查询条件的第二次loop,主要是查找关联关系
      //获取条件描述信息
      queryConfig.beginGetCondition();
      //遍历条件集合，生成sql
      while (queryConfig.fetchOneCondition()!= null) {
  //将各个属性赋值在各个变量中
  String  paratemerName;

  if(queryConfig.getConditionId()==null){
      paratemerName = queryConfig.getConditionCode();//查询条件保存的参数名
  }else{
      paratemerName = queryConfig.getConditionId();//查询条件保存的参数名
  }

  //取得查询条件保存的参数名对应的域值
  String value = request.getParameter(paratemerName);
  // Uses the same presence test as appendJoins, so each join table listed there gets " and
  // T.code=J.joincode" here.
  if (value == null || value.trim().equals("%")) continue;

  String lnkTable=queryConfig.getConditionValue("join_table");
  String lnkCode=queryConfig.getConditionValue("join_code");
  if(lnkTable!=null){
    whereCon.append( " and ");
    whereCon.append(queryConfig.getQueryString().trim()).append(".").append(queryConfig.getConditionCode());
    whereCon.append( "=");
    whereCon.append(lnkTable.trim()).append(".").append(lnkCode);
  }
      }  // end of while (queryConfig.fetchOneCondition()!= null) {
      //结束条件集合的遍历
      queryConfig.endGetCondition();

      // whereCon starts as a single space, so if there are no predicates and no additional_con the
      // trimmed text is empty and the check below throws.
      if(addcon!=null&&addcon.trim().length()>0) {
  where.append(whereCon).append(" and ").append(addcon)     ;
      } else where=whereCon;
      //检查，如果where条件个数为0，则DELETE，UPDATE不执行
      if(where.toString().trim().length()==0)
  throw new Exception("No conditon for UPDATE/DELETE!");
      if(actType.equals("DELETE")){
        String fcheack = queryConfig.getValue("fcheck");
  if (fcheack != null) {
    where.append(" ").append(fcheack);
  }
      }
    }
  }
  
  /**
   * Joins the four buffers; for FASTSQL the _statement_ request parameter is the whole statement,
   * with no params. When SysPara.dbType is mssql, the text is passed through SqlUtil.a2sql4null,
   * then a2sql4mid, then a2sql4int.
   */
  public String toSql() throws Exception {
    if(actType.equals("FASTSQL")) sql.append(request.getParameter("_statement_"));
    else sql.append(head).append(sets).append(joins).append(where);
    if(SysPara.dbType!=null&&SysPara.dbType.equalsIgnoreCase("mssql")){
      String r=SqlUtil.a2sql4int(SqlUtil.a2sql4mid(SqlUtil.a2sql4null(sql.toString())));
      return r;
    } else
      return sql.toString();
  }
        
  /**
   * The comparison ignores case, and only numeric, double, int and long count; the type passed in
   * must not be null.
   */
  private boolean isNumericType(String fieldType) throws Exception {
    if (fieldType.equalsIgnoreCase("numeric") ||
        fieldType.equalsIgnoreCase("double") ||
        fieldType.equalsIgnoreCase("int") ||
        fieldType.equalsIgnoreCase("long")){
      return true;
       }
    else return false;
  }
}
