/*
 * Adapts an HTTP request and response to QueryRequestI and loads the query config named by
 * query_id when it is constructed. Parameters and attributes are both written as request
 * attributes. getParameter reads the attribute first, then the request parameter, which it copies
 * into an attribute, and then the session attribute. The database id, display type and aggregation
 * type are all derived from these values and the config.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.ConstantUtil;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class QueryRequestHttp implements QueryRequestI {
    public QueryConfig queryConfig = null;
    static Logger logger = Logger
            .getLogger(QueryRequestHttp.class.getName());

    public HttpServletRequest request;
    public HttpServletResponse response;
    public static final int TYPE_CHART = 100;
    public static final int TYPE_AUTO = 200;
    public static final int TYPE_DEFAULT = 300;
    String queryId = null;
    String aggType = null;
    
    public QueryRequestHttp(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        this.request = request;
        this.response = response;

        // A request attribute wins over the parameter, so a query_id set by earlier server code
        // takes precedence over the one the client sent.
        queryId = (String) request.getAttribute("query_id"); //从request里面查询qid 指明加载哪张查询表
        if ( queryId == null )
			queryId = request.getParameter("query_id");
        aggType = request.getParameter("agg_type");
        String queyDefFile = ConstantUtil
                .getQueryConfigURLByID(queryId);//获取对应查询条件id的查询条件文件名称
        
        queryConfig = new QueryConfig( queryId, "query",
                "query_id", queyDefFile);
        String sysParaDefFile = ConstantUtil.getSysConfigURL();
        // The SysPara instance is not kept; the next line reads the static SysPara.dbType.
        new SysPara("v_syspara","sys","sys_id",sysParaDefFile);
        request.setAttribute ("_dbType_",SysPara.dbType);//Oracle或 mysql等    
    }

    //求出本次请求对应的数据库ID
    public String getDbId() throws Exception {
        
        // The "_db_id_" parameter overrides the config's db_id. The result is trimmed, and a
        // missing or blank id becomes "", so " db2 " gives "db2".
        String dbId = request.getParameter("_db_id_");
        if(dbId == null){
            dbId = queryConfig.getValue("db_id");
        }
        //这里将根据查询配置得到相应的数据库ID.
        if(dbId == null || dbId.trim().length() == 0){
            dbId = "";
        }else{
            dbId = dbId.trim();
        }
        return dbId;
    }

    public int getType() throws Exception {

        // A non-empty chart_type takes priority over the config's style.
        if (request.getParameter("chart_type") != null && request.getParameter("chart_type").length() > 0) {
            return TYPE_CHART;
        }
        // TYPE_AUTO needs both the "auto" style and a qtype of P, V or A; every other case falls
        // through to TYPE_DEFAULT.
        if (queryConfig.getStyle().equals("auto")) {
            if (queryConfig.getValue("qtype").equals("P")
                    || queryConfig.getValue("qtype").equals("V")
                    || queryConfig.getValue("qtype").equals("A")) {
                return TYPE_AUTO;
            } 
        }
        return TYPE_DEFAULT;
    }

    public void setParameter(String name, Object value) {
        request.setAttribute(name, value);
    }

    public void removeParameter(String name){
    	request.removeAttribute(name);
    }
    
    public String getParameter(String name) {
        String ret = null;
        ret = (String) request.getAttribute(name);
        if (ret != null)
            return ret;

        ret = request.getParameter(name);
        if (ret != null) {
            request.setAttribute(name, ret);
            return ret;
        }

        // HttpServletRequest.getSession() creates a session when none exists, so this last
        // fallback can start a new session.
        ret = (String) request.getSession().getAttribute(name);
        return ret;
    }

    public void setAttribute(String name, Object value) {
        request.setAttribute(name, value);
    }

    public void removeAttribute(String name){
    	request.removeAttribute(name);
    }
    
    public Object getAttribute(String name) {
        return request.getAttribute(name);
    }
    
    public void setQid(String qid) {
        queryId = qid;
    }
    
    public String getQid() {
        return queryId;
    }
    
    public void setAggType(String type){
        aggType = type;
    }
    
    public String getAggType(){
        // The agg type is cached after the first lookup, which may find it in an attribute, a
        // parameter or the session.
        if(aggType==null)
            aggType = getParameter("agg_type");
        return aggType;
    }
    
    /**
     * This reads the field directly, so it only sees a value from the constructor, setAggType or
     * an earlier getAggType call. It returns true only for the twelve listed codes, and false for
     * null or anything else.
     */
    public boolean isTimeBasedAggType(){
        if (aggType != null && (aggType.equals("A-") || aggType.equals("A|")
                || aggType.equals("A-d") || aggType.equals("A|d")
                || aggType.equals("A-dM") || aggType.equals("A|dM")
                || aggType.equals("A-mM") || aggType.equals("A|mM") 
                || aggType.equals("A-dI") || aggType.equals("A|dI")
                || aggType.equals("A-mI") || aggType.equals("A|mI"))
                ) {
            return true;
        }
        return false;
    }

    public QueryConfig getQueryConfig() throws Exception {
        if (queryConfig != null) {
            return queryConfig;
        } else {
            throw new Exception("qc is null in getQueryConfig");
        }
    }

    public HttpServletRequest getHttpRequest() throws Exception {
        return request;
    }

    public HttpServletResponse getHttpResponse() throws Exception {
        return response;
    }

    public HttpSession getSession() throws Exception {
        if (request != null) {
            return this.request.getSession();
        } else {
            throw new Exception("httpServletRequest is null in getSession");
        }
    }
}
