/*
 * Runs a query for one request, pages its first result list, builds display column metadata from
 * the query config and rewrites each row's fxjd value into a name or drill links before forwarding
 * to a JSP. process drives it in order: runQuery, an optional unsplit copy, paginate, then the
 * field loop and the row loop. paginate writes page numbers back with setParameter, and process
 * later reads them into the session DataBean. Results go to the session and the DataBean. Any
 * exception in process stores its text under ERRMSG and forwards to /error.jsp.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;


public class QueryDisplayHandler implements QueryHandler{
	/**
	 * resultList, currentRow and dispatcher are instance fields that each call reassigns, so they
	 * hold only the latest call's values.
	 */
	ArrayList resultList = null;
    MyHashMap currentRow = null;
	static Logger logger = Logger.getLogger(QueryDisplayHandler.class.getName());
	
	RequestDispatcher dispatcher = null;

	
	
	/**
	 * QueryHandler entry point; all the work is done by process.
	 */
	public void execute(QueryRequestI queryRequestI) throws Exception {
		process(queryRequestI);
		
	}
	
	
	public void process(QueryRequestI queryRequestI) throws Exception {
		QueryConfig queryConfig = queryRequestI.getQueryConfig();

		BeanManager bm = new BeanManager();

		// The DimBean comes from session key "ad"; one created here is not stored back, unlike in
		// translateField.
		DimBean dimBean = (DimBean) (queryRequestI.getSession().getAttribute("ad"));
		if (dimBean == null) {
			dimBean = new DimBean();
		}
		// One DataBean is kept per session and reused, so each query overwrites the keys set
		// below.
		DataBean dataBean = (DataBean) (queryRequestI.getSession().getAttribute("dataBean"));
		if (dataBean == null){ 
			dataBean = new DataBean();
			queryRequestI.getSession().setAttribute("dataBean", dataBean);
		}

		try {
			// The result is a list of lists; element 0 holds the row maps (MyHashMap) that the
			// code below pages and rewrites.
			resultList = bm.getQueryController().runQuery(queryRequestI);

			ArrayList arrayListNoSplit = null;
			
			String ifNeedNoSplit = queryRequestI.getParameter("ifNeedNoSplit");
			if (ifNeedNoSplit != null && ifNeedNoSplit.equals("true")){
				// Copied before paginate, which trims the inner lists in place; each inner list is
				// copied too, so the unsplit copy keeps all its rows.
				arrayListNoSplit = (ArrayList) resultList.clone();
				for (int i = 0; i < arrayListNoSplit.size(); i++)
					arrayListNoSplit.set(i, ((ArrayList) arrayListNoSplit.get(i)).clone());
			}
			
			// With pn present, element 0 is replaced by the requested page; without it, every
			// inner list is cut to maxRows.
			resultList = paginate(resultList, queryRequestI);

			// An empty result makes get(0) throw, which sends the request to the error page. The
			// row maps are shared with arrayListNoSplit, so the fxjd rewrite below shows in both.
			ArrayList l_1st =(ArrayList) resultList.get(0);

			ArrayList fieldCode_al = new ArrayList();
			ArrayList fieldName_al = new ArrayList();
			HashMap  fieldWidth = new HashMap();
			HashMap  fieldType = new HashMap();
			
			// fxjd holds a dimension code; the row loop below uses it to look up names for each
			// row's "fxjd" value.
			String fxjd = queryRequestI.getParameter("fxjd");
			queryRequestI.getAggType();
			String indexFieldCode = null;
			// For qtype "A" a leading "fxjd" column of type "char" is added, labelled by looking
			// the code up under "fxjd" and then under "tpa_fxjd".
			if (fxjd != null && queryConfig.getValue("qtype").equals("A")){		
				String fxjdName = dimBean.getDimName("fxjd", fxjd.trim(), queryRequestI.getHttpRequest());
				
				if (fxjdName == null){
					fxjdName = dimBean.getDimName("tpa_fxjd", fxjd.trim(), queryRequestI.getHttpRequest());
				}
				fieldName_al.add(fxjdName);
				queryRequestI.getSession().setAttribute("fxjd_name", fxjdName);
				fieldCode_al.add("fxjd");
				fieldType.put(fxjdName, "char");
			}

			// The config is read as a cursor: fetchOneField moves to the next field and the
			// getField calls read that current field.
			queryConfig.beginGetField();
			while ((queryConfig.fetchOneField()) != null) {

				// If several fields are flagged indexField, the last one read wins.
				if(queryConfig.getFieldValue("indexField") != null && queryConfig.getFieldValue("indexField").equalsIgnoreCase("true")){
					indexFieldCode = queryConfig.getFieldCode();
				}
				
				// A field is shown unless display is "false" in any case; a field with mtype "9"
				// is shown only when isTimeBasedAggType is true.
				if ((queryConfig.getFieldValue("display") == null || (!queryConfig.getFieldValue("display").equalsIgnoreCase("false"))) 
						&& (queryConfig.getFieldValue("mtype") == null || (!queryConfig.getFieldValue("mtype").equals("9") || queryRequestI.isTimeBasedAggType() ))){
					
					fieldCode_al.add(queryConfig.getFieldCode());
					String fieldName = translateField(queryConfig.getFieldName(), queryRequestI);
					
					if (queryConfig.getFieldWidth() != null){
						fieldWidth.put(fieldName, queryConfig.getFieldWidth());
					}
					fieldName_al.add(fieldName);
					// Widths and types are keyed by the translated display name, so two fields
					// with the same name share one entry. Type defaults to "numeric".
					fieldType.put(fieldName, queryConfig.getFieldValue("type") == null ? "numeric" : queryConfig.getFieldValue("type"));
				}
			}
			queryConfig.endGetField();

			// Only rows on the current page are rewritten; a row without an "fxjd" value throws
			// and ends on the error page.
			for (int i = 0; i < l_1st.size(); i++) {
				currentRow = (MyHashMap) l_1st.get(i);
				if (fxjd != null){
					String drillUp ="";
					
					String fxjdName = dimBean.getDimName(fxjd.trim(),currentRow.get("fxjd").trim(), queryRequestI.getHttpRequest()); 
							
					// With no display name for the code, the cell becomes an optional up-arrow
					// link, the escaped raw code and an optional down-arrow link.
					if (fxjdName == null){
						
						String drillUpDim =dimBean.getDrillUpDim(fxjd, queryRequestI.getHttpRequest());
						if (drillUpDim != null){
							   // jsAttr escapes values placed inside the single-quoted JavaScript
							   // arguments of the href.
							   drillUp = "<a href=\"javascript:fun_groupby_changed2('"+jsAttr(drillUpDim)+"','"+jsAttr(fxjd)+"','%');\"  target=\"mainFrame\" ><img border=0 src=\""+queryRequestI.getHttpRequest().getContextPath()+"/images/arrow_up.gif\"></a>";
						}
						
						// htmlText escapes the raw code because it is written straight into HTML.
						drillUp +=	htmlText(currentRow.get("fxjd").trim());
						
						String drillDown = dimBean.getDrillDownDim(fxjd, queryRequestI.getHttpRequest());
						String fxjdVal="";
						if (drillDown != null){
							
							// The drill-down link passes the code that getDimCode returns for this
							// row's value.
							fxjdVal=dimBean.getDimCode(fxjd.trim(),currentRow.get("fxjd").trim(), queryRequestI.getHttpRequest());
							
							drillDown ="<a href=\"javascript:fun_groupby_changed2('"+jsAttr(drillDown)+"','"+jsAttr(fxjd)+"','"+jsAttr(fxjdVal)+"');\"  target=\"mainFrame\" ><img border=0 src=\""+queryRequestI.getHttpRequest().getContextPath()+"/images/arrow_down.gif\"></a>";
							
						}else {
							drillDown ="";
						}
						
						// The trimmed raw code is kept under "fxjd_" before "fxjd" is replaced
						// with markup or a name.
						currentRow.put("fxjd_", currentRow.get("fxjd").trim());
						currentRow.put("fxjd", drillUp + drillDown);
					}
					
					
					if (fxjdName != null){
						currentRow.put("fxjd_", currentRow.get("fxjd").trim());
						currentRow.put("fxjd", fxjdName);
					}
						
				}
			}
			
			
			HttpSession session = queryRequestI.getSession();


			session.setAttribute("ArrayList", resultList);
			session.setAttribute("Field_AL", fieldCode_al);
			session.setAttribute("Field_Name_AL", fieldName_al);
			session.setAttribute("Field_Width", fieldWidth);
			session.setAttribute("Field_Type", fieldType);
			session.setAttribute("Tab_Width", queryConfig.getValue("tabwidth"));

			session.setAttribute("QC_Top_Jsp", queryConfig.getValue("topjsp"));

			// The clone copies only the outer list; its inner lists are the same ones stored in
			// the session under "ArrayList".
			dataBean.setData("ArrayList", (ArrayList)resultList.clone());
			
			if (ifNeedNoSplit != null && ifNeedNoSplit.equals("true")){
				dataBean.setData("ArrayListNoSplit", arrayListNoSplit);
			}
			
			dataBean.setData("query_id", queryRequestI.getQid());
			queryRequestI.getSession().setAttribute("query_id", queryRequestI.getQid());
			// When pn was given, paginate has already stored _totalcnt_, _totalpn_, _prepn_,
			// _nextpn_ and _pn_ through setParameter before they are read here.
			dataBean.setData("est_max", queryRequestI.getParameter("est_max"));
			queryRequestI.getSession().setAttribute("est_max", queryRequestI.getParameter("est_max"));
			dataBean.setData("_totalcnt_", queryRequestI.getParameter("_totalcnt_"));
			dataBean.setData("_totalpn_", queryRequestI.getParameter("_totalpn_"));
			dataBean.setData("_prepn_", queryRequestI.getParameter("_prepn_"));
			dataBean.setData("_nextpn_", queryRequestI.getParameter("_nextpn_"));
			dataBean.setData("_pn_", queryRequestI.getParameter("_pn_"));
			// A "pn" entry with the current page is appended, and then every ConCodeValue is
			// copied onto the request as an attribute named by its code.
			ArrayList conAl = (ArrayList)queryRequestI.getAttribute("con_al");
			
			if(conAl != null){
				conAl.add(new ConCodeValue("pn", queryRequestI.getParameter("_pn_")));
			}
			// Stored under the query id plus "_con_al", even when the list is null.
			dataBean.setData(queryRequestI.getQid() + "_con_al", conAl);

			if (conAl != null){
				if (conAl.size() > 0){
					for (int i=0; i<conAl.size(); i++){
						ConCodeValue ccv = (ConCodeValue)conAl.get(i);
						queryRequestI.getHttpRequest().setAttribute(ccv.getCode(), ccv.getValue());
					}
				}
			}
			
			if (indexFieldCode != null){
				dataBean.setData("IndexField", indexFieldCode);
			}
			
			String forward = resolveForwardTarget(queryConfig, queryRequestI);
			logger.debug("QueryDisplayForManu forward to " + forward);
			
			// The target always gets "?pn=1&isQueryed=true" appended.
			dispatcher = queryRequestI.getSession().getServletContext().getRequestDispatcher(forward+"?pn=1"+"&isQueryed=true");
			dispatcher.forward(queryRequestI.getHttpRequest(), queryRequestI.getHttpResponse());
		} catch (Exception e) {
			// The error text goes to the session as ERRMSG, and the log entry is written after the
			// forward.
			queryRequestI.getSession().setAttribute("ERRMSG", e.toString());
			dispatcher = queryRequestI.getSession().getServletContext().getRequestDispatcher("/error.jsp");
			dispatcher.forward(queryRequestI.getHttpRequest(), queryRequestI.getHttpResponse());
			logger.error("queryack2 getResult error!"+e.getMessage());
		}
	}
	
	/**
	 * Runs the query without paging or column handling, puts the config and raw result in the
	 * session and forwards to the ack JSP with pn=1.
	 */
	public void forwardToAckPage(QueryRequestI queryRequestI) throws Exception {
		BeanManager bm = new BeanManager();
		
		resultList = bm.getQueryController().runQuery(queryRequestI);
		
		HttpSession session = queryRequestI.getSession();
		session.setAttribute("QueryConfig", queryRequestI.getQueryConfig());
		session.setAttribute("ArrayList", resultList);
		
		queryRequestI.getSession().getServletContext().getRequestDispatcher(queryRequestI.getQueryConfig().getAckJsp() + "?pn=1").forward(queryRequestI.getHttpRequest(), queryRequestI.getHttpResponse());
	}
	
	
	private static String jsAttr(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			if ((c < 128 && Character.isLetterOrDigit(c)) || c == '_' || c == '-' || c == '.' || c == ' ') {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int p = hex.length(); p < 4; p++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces &, <, >, " and ' with entities, so a<b becomes a&lt;b. Returns null for null.
	 */
	private static String htmlText(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Without a forward parameter the ack JSP is used. Otherwise the "forward" config entries are
	 * scanned for a code equal to the parameter, and that entry's "ack" value is returned. If none
	 * match, it falls back to the ack JSP.
	 */
	private String resolveForwardTarget(QueryConfig queryConfig, QueryRequestI queryRequestI)
			throws Exception {
		
		String forward = queryRequestI.getParameter("forward");
		if (forward == null) {
			return queryConfig.getAckJsp();
		}

		queryConfig.beginGetConfig("forward");
		while ((queryConfig.fetchOneCondition()) != null) {
			String code = queryConfig.getConfigValue("code");
			if (code != null && code.equals(forward)) {
				return queryConfig.getConfigValue("ack");
			}
		}
		queryConfig.endGetConfig();

		return queryConfig.getAckJsp();
	}

	
	
	/**
	 * Pages only element 0 of al and replaces it in place. The other inner lists are trimmed only
	 * when pn is absent.
	 */
	private ArrayList paginate(ArrayList al, QueryRequestI queryRequestI)
			throws Exception {

		String nPageNumberStr = queryRequestI.getParameter("pn");
		
		if(nPageNumberStr == null){
			// With maxRows 0, show_count is 200. A list of 250 rows then loses indexes 249 down to
			// 200 and keeps 200 rows.
			short show_count = SysPara.maxRows;
			if (show_count == 0){
				show_count = 200;
			}		
			
			for(int i=0; i<al.size(); i++){
				ArrayList a = (ArrayList)al.get(i);
				
				for(int j=a.size()-1; j>(show_count-1); j--){
					a.remove(j);
				}
				
			}
			
			
			return al;
		}

		// A non-numeric pn throws NumberFormatException, which process sends to the error page.
		int nPage = Integer.valueOf(nPageNumberStr).intValue();

		ArrayList fieldArrayList = (ArrayList)al.get(0);
		
		int total_count = fieldArrayList.size();
		
		queryRequestI.setParameter("_totalcnt_", String.valueOf(total_count));
		
		int i, j;
		
		short pagerows = SysPara.pageRows;
		if (pagerows == 0){
			pagerows = 10;
		}


		
		// Ceiling division: 25 rows at 10 per page gives 25/10+1 = 3 pages.
		int total_page;
		if (total_count % pagerows == 0){
			total_page = total_count / (pagerows);
		}else {
			total_page = total_count / pagerows + 1;
		}


		queryRequestI.setParameter("_totalpn_", String.valueOf(total_page));

		// With 3 pages, pn=1 gives _prepn_ 1 (0 is raised to 1) and _nextpn_ 2. pn=3 gives _prepn_
		// 2 and _nextpn_ 3, because 4 >= 3.
		int  prePge=nPage-1,  nextPge=nPage+1, current_page;

		if(prePge == 0){
			prePge = 1;
		}

		if (prePge >= total_page){
			queryRequestI.setParameter("_prepn_", String.valueOf(total_page));
		}else {
			queryRequestI.setParameter("_prepn_", String.valueOf(prePge));
		}

		if (nPage + 1 >= total_page){
			queryRequestI.setParameter("_nextpn_", String.valueOf(total_page));
		}else {
			queryRequestI.setParameter("_nextpn_", String.valueOf(nextPge));
		}

		current_page = 1;
		if (fieldArrayList.size() <= pagerows){
			current_page = 1;
		}
		// A pn past the last page is clamped to the last page. An empty list has 0 pages, so
		// current_page becomes 0.
		if (nPage > total_page){
			current_page = total_page;
		}else {
			current_page = nPage;
		}
		
		queryRequestI.setParameter("_pn_", String.valueOf(current_page));

		// pn=0 or an empty element 0 leaves al unpaged.
		if (current_page == 0){
			return al;
		}
		
		// Copies indexes (page-1)*pagerows up to page*pagerows and stops at total_count, so page 3
		// of 25 rows at 10 per page takes rows 20 to 24.
		i=(current_page-1) * pagerows;
		ArrayList tempal = new ArrayList();
		for (j=0; i < (current_page * pagerows); i++, j++) {
			

			if(i >= total_count){
				break;
			}
			tempal.add(j, fieldArrayList.get(i));
		}
		
		al.set(0 , tempal);
		return al;
	}

	
	
	/**
	 * Names of the form "m:a:b" go to MBean.lookupName(a, b), and names of the form "dim:a:b" go
	 * to DimBean.getDimName(a, b, request). The original name is returned when the form is
	 * malformed or the lookup gives null or blank.
	 */
	String translateField(String name, QueryRequestI queryRequestI) throws Exception {
		if (name == null){
			return name;
		}
		MBean mBean = null;
		DimBean dimBean = null;
		
		if (name.startsWith("m:")&& name.trim().length()>3){
			mBean = (MBean)queryRequestI.getSession().getAttribute("m");
			if (mBean == null) {
				mBean = new MBean();
				queryRequestI.getSession().setAttribute("m",mBean);
			}	

			String subName = name.substring(2);
			
			if (subName == null){
				return null;
			}
			// The part after the prefix must contain a colon that is not at either end. Only the
			// first colon splits it, so "x:y:z" gives "x" and "y:z".
			if (subName.indexOf(":") == -1 || subName.endsWith(":") || subName.startsWith(":")){
				return name;
			}
			String mName = mBean.lookupName(subName.substring(0, subName.indexOf(":")), subName.substring(subName.indexOf(":") + 1));
			
			if(mName != null && mName.trim().length() != 0){
				return mName;
			}
			
		}else if(name.startsWith("dim:") && name.trim().length() > 5){
			dimBean = (DimBean)queryRequestI.getSession().getAttribute("ad");
			if (dimBean == null) {
				dimBean = new DimBean();
				queryRequestI.getSession().setAttribute("ad",dimBean);
			}	

			String subName = name.substring(4);
			
			if (subName == null){
				return null;
			}
			if (subName.indexOf(":") == -1 || subName.endsWith(":") || subName.startsWith(":")){
				return name;
			}
			String dimName = dimBean.getDimName(subName.substring(0, subName.indexOf(":")), 
					subName.substring(subName.indexOf(":") + 1), queryRequestI.getHttpRequest());
			
			if(dimName != null && dimName.trim().length() != 0){
				return dimName;
			}
			
		}
		
		return name;
	}
}
