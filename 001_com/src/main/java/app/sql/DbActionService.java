/*
 * Dispatches a request's action parameter to one of several delete, update, insert or raw-SQL
 * handlers. Each handler sets an act_type parameter on the request and runs it through a
 * DoController obtained from the bean manager. When a connection has been injected with
 * setConnection, every handler reuses it and leaves commit, rollback and release to the caller.
 * Otherwise each handler opens its own connection, commits and returns it on success, and rolls it
 * back and releases it on any exception. Zero affected rows is treated as an error. The action and
 * connection fields belong to the instance, so they persist between calls.
 */
package app.sql;

import com.valbetro.qo.dbo.DoAutoValue;
import com.valbetro.qo.dbo.DoController;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.BeanManager;

import java.sql.Connection;

import org.apache.log4j.Logger;

/*
 * doX 动作控制
 */
public class DbActionService {
	static Logger log = Logger
	.getLogger(DbActionService.class.getName());
	BeanManager beanManager = new BeanManager();
	String action = null;
	/**
	 * Caller-supplied connection. When it is null, each handler connects and manages its own
	 * transaction; when it is set, the handlers never commit, roll back or return it.
	 */
	Connection connection = null;
	static DoAutoValue autoValue = new DoAutoValue();
	
	public void setConnection(Connection conn){
		this.connection=conn;
	}
	public Connection getConnection(){
		return (this.connection);
	}
	/**
	 * Returns the row count from the chosen handler, and throws on a missing or unknown action.
	 * Both delByIndexFields and delByIndexField go to deleteByIndex.
	 */
	public int execute(DoRequestI request, DoResponseI response) throws Exception {
		action = request.getParameter("action");
		log.debug("DoService exec action=" + action+" do_id="+ request.getParameter("do_id"));
		if (action == null)
			throw new Exception("DoServiceExec action is null!");

		if (action.equals("delByIndexFields")) {
			return deleteByIndex( request);

		} 
		if (action.equals("updateByIndexField")) {
			return updateByIndex( request);
		} 

		if (action.equals("batchUpdate")) {
			return batchUpdate( request);
		} 
		
		if (action.equals("delByIndexField")) {
			return deleteByIndex( request);
		} 
		if (action.equals("batchInsert")) {
			return batchInsert( request, response);
		} 
		if (action.equals("Insert")) {
			return insert( request, response);
		} 
		if (action.equals("fastSQL")) {
			return fastSql( request);
		} 
		throw new Exception("DoServiceExec invalid action "+action);
	}

	/**
	 * Finds the field marked indexField=true in the query config; if several are marked, the last
	 * one fetched wins. It then binds each indexId value to that field in turn and executes the
	 * request once per value.
	 */
	private int deleteByIndex(DoRequestI request) throws Exception {
		String indexFieldCode = null;
		QueryConfig queryConfig = request.getQueryConfig();
		queryConfig.beginGetField();
		while (queryConfig.fetchOneField() != null) {
			if (queryConfig.getFieldValue("indexField") != null
					&& queryConfig.getFieldValue("indexField").equalsIgnoreCase(
							"true")) {
				indexFieldCode = queryConfig.getFieldCode();				
			}
		}
		queryConfig.endGetField();
		if (indexFieldCode == null) {
			throw new Exception("No index id configured in xml");
		}

		String[] vlist = request.getParameterValues("indexId");
		// A single indexId value that contains a comma, such as "4,9", is passed to
		// MySplit.splitComma so that one parameter can carry several ids.
		if((vlist!=null)&&(vlist.length==1)&&(vlist[0].indexOf(",")!=-1)){
			vlist=MySplit.splitComma(vlist[0]);
		}
		// Fallback when getParameterValues gave nothing. An absent or empty indexId throws here,
		// before any connection is opened.
		if (vlist == null || vlist.length == 0) {
			String indexId = request.getParameter("indexId");			
			if (indexId == null || indexId.length() == 0) {
				throw new Exception("No index id for del!");
			}else{
				vlist=MySplit.splitComma(indexId);
			}
		}
		
		request.setParameter("act_type", "DELETE");
		int deletedRows = 0;	
		DoController doController = beanManager.getDoController();
		boolean needTran=true;
		// A transaction is requested only for more than one value with disableTransaction unset:
		// two ids give needTran true, one id gives false.
		if((vlist.length==1)||(SysPara.getBoolConfig("disableTransaction"))){
			needTran=false;
		}	
		if(connection==null)
			doController.connect(request.getDbId(),needTran);
		else
			doController.setConnection(connection);
		try{
			
			for(int i=0;i<vlist.length;i++){
				request.setParameter(indexFieldCode,vlist[i]);
				int d = doController.executeDo(request,doController.getCurrentConnection());				
				// Clears the index parameter so the next value binds fresh. If executeDo throws,
				// this line is skipped and the parameter stays on the request.
				request.removeParameter(indexFieldCode);
				if (d > 0) {
					deletedRows += d;
				} else {
					// One value that matches no row aborts the whole loop, and the rollback below
					// then runs for an owned connection.
					throw new Exception("No rows are deleted!");
				}
				
			}
			
		} catch (Exception e) {	
			// Cleanup happens only for a connection this method opened; an injected connection is
			// left to its owner.
			if(connection==null){
				doController.rollback();
				doController.release();
			}
			throw e;
		}
		// Commit and the return of the connection run only after every value affected at least one row.
		if(connection==null){
			doController.commit();
			doController.returnConnection();
		}
		return deletedRows;
	}

	/**
	 * Same flow as deleteByIndex but with act_type UPDATE; an id that updates zero rows fails the
	 * whole call.
	 */
	private int updateByIndex(DoRequestI request) throws Exception {
		String indexFieldCode = null;
		
		QueryConfig queryConfig = request.getQueryConfig();
		queryConfig.beginGetField();
		while (queryConfig.fetchOneField() != null) {
			if (queryConfig.getFieldValue("indexField") != null
					&& queryConfig.getFieldValue("indexField").equalsIgnoreCase(
							"true")) {
				indexFieldCode = queryConfig.getFieldCode();
				
			}
		}
		queryConfig.endGetField();
		if (indexFieldCode == null) {
			throw new Exception("No index id configured in xml");
		}

		String[] vlist = request.getParameterValues("indexId");
		if((vlist!=null)&&(vlist.length==1)&&(vlist[0].indexOf(",")!=-1)){
			vlist=MySplit.splitComma(vlist[0]);
		}
		if (vlist == null || vlist.length == 0) {
			String indexId = request.getParameter("indexId");
			log.debug("doUpdateByIndexFieldServcie indexId="+ request.getParameter("indexId"));
			if (indexId == null || indexId.length() == 0) {
				throw new Exception("No index id for update!");
			}else{
				vlist=MySplit.splitComma(indexId);
			}
		}
		request.setParameter("act_type", "UPDATE");
		int updatedRows = 0;	
		DoController doController = beanManager.getDoController();
		boolean needTran=true;
		if((vlist.length==1)||(SysPara.getBoolConfig("disableTransaction"))){
			needTran=false;
		}	
		if(connection==null)
			doController.connect(request.getDbId(),needTran);
		else
			doController.setConnection(connection);
		try{
			
			for(int i=0;i<vlist.length;i++){
				request.setParameter(indexFieldCode,vlist[i]);
				log.debug("doUpdateByIndexFieldServcie,indexField="+indexFieldCode+" v="+vlist[i]);
				int u = doController.executeDo(request,doController.getCurrentConnection());
				request.removeParameter(indexFieldCode);
				if (u > 0) {
					updatedRows += u;
				} else {
					throw new Exception("No rows are updated!");
				}
			}
		} catch (Exception e) {	
			if(connection==null){
				doController.rollback();
				doController.release();
			}
			throw e;
		}
		if(connection==null){
			doController.commit();
			doController.returnConnection();
		}
		return updatedRows;
	}

	/**
	 * Runs the request once as an UPDATE without requesting a transaction. act_type is removed
	 * only after executeDo returns normally.
	 */
	private int batchUpdate(DoRequestI request) throws Exception {
		request.setParameter("act_type", "UPDATE");
		int updatedRows = 0;	
		DoController doController = beanManager.getDoController();
		try{
			if(connection==null)
				doController.connect(request.getDbId(),false);
			else
				doController.setConnection(connection);
			updatedRows = doController.executeDo(request,doController.getCurrentConnection());
			request.removeParameter("act_type");
			// The empty branch is the success case; a zero or negative count falls through to the
			// exception.
			if (updatedRows > 0) {	
			} else {
				throw new Exception("No rows are updated!");
			}
		} catch (Exception e) {	
			if(connection==null){
				doController.rollback();
				doController.release();
			}
			throw e;
		}
		if(connection==null){
			doController.commit();
			doController.returnConnection();
		}
		return updatedRows;
	}

	private int batchInsert(DoRequestI request,DoResponseI response) throws Exception {
		
		// reqcnt must parse as an integer, and a missing value makes Integer.valueOf throw. A
		// negative count skips the loop and commits with zero rows.
		int reqcnt = Integer.valueOf(request.getParameter("reqcnt"))
				.intValue();
		if (reqcnt == 0)
			throw new Exception("No rows are requested");
		int insertedRows = 0;
		
		DoController doController = beanManager.getDoController();
		boolean needTran=true;
		// As with index deletes, a single row or the disableTransaction setting turns the
		// transaction off.
		if((reqcnt==1)||(SysPara.getBoolConfig("disableTransaction"))){
			needTran=false;
		}
		if(connection==null)
			doController.connect(request.getDbId(),needTran);
		else
			doController.setConnection(connection);
		try{
			for (int c = 0; c < reqcnt; c++) {			
				// Rows are numbered from 0, so reqcnt 3 inserts rows 0, 1 and 2, all through the
				// same controller connection.
				int i = insertRow( request, response,c,  doController);
				if (i > 0) {
					insertedRows += i;
				} else {
					throw new Exception("No rows are inserted!");
				}					
			}				
		} catch (Exception e) {			
			if(connection==null){
				doController.rollback();
				doController.release();
			}
			throw e;
		}
		if(connection==null){
			doController.commit();
			doController.returnConnection();
		}
		return insertedRows;
	}
	
	/**
	 * Copies one row's suffixed parameters onto the plain field parameters, resolves auto-value
	 * markers, then executes one INSERT. The field parameters are not removed afterwards, so a
	 * field that is absent for this row keeps the previous row's value.
	 */
	private int insertRow(DoRequestI request,DoResponseI response,int currentRow,DoController doController) throws Exception {
		request.getQueryConfig().beginGetField();

		while (request.getQueryConfig().fetchOneField() != null) {
			// parameters of a row are suffixed with "_<row>", by field id or else by field code
			String paraId = request.getQueryConfig().getFieldId() + "_"+ String.valueOf(currentRow);
			// For field id name and row 2 the lookup is name_2; if that is missing, the field code
			// with the same suffix is tried.
			String pv = request.getParameter(paraId);
			if (pv == null) {
				paraId = request.getQueryConfig().getFieldCode() + "_"+ String.valueOf(currentRow);
				pv = request.getParameter(paraId);
				if (pv == null)
					continue;
			}

			// A marker value is replaced by DoAutoValue's result for this field code. The result
			// is echoed in the response under the parameter name plus _generated, for example
			// name_2_generated.
			if ( (pv.equals("自动")) ||(pv.equals("当前日期"))||(pv.equals("_自动_"))||(pv.equals("_当前_"))) {				
				pv = autoValue.getAutoValue(pv,
						request.getQueryConfig().getFieldCode(), request,
						doController.getCurrentConnection());
				response.setParameter(paraId+"_generated", pv);
				log.debug(paraId+"_generated="+pv);
			} else if (pv.startsWith("_AG_")) {
				// Strips the four-character _AG_ prefix, so _AG_seq passes seq to getAutoValue as
				// the name in place of the field code.
				String gname=pv.substring(4);
				pv = autoValue.getAutoValue(pv, gname, request,
						doController.getCurrentConnection());
				response.setParameter(paraId+"_generated", pv);
				log.debug(paraId+"_generated="+pv);
			}
			
			String fieldId = request.getQueryConfig().getFieldId();
			String fieldCode = request.getQueryConfig().getFieldCode();
			// The resolved value is stored under the field id when there is one, otherwise under
			// the field code.
			if (fieldId != null) {
				request.setParameter(fieldId,pv);
			} else if (fieldCode != null) {
				request.setParameter(fieldCode,pv);
			} else {
				throw new Exception("No field code configured in xml!");
			}			
		}
		request.getQueryConfig().endGetField();
		request.setParameter("act_type", "INSERT");
		return doController.executeDo(request,doController.getCurrentConnection());
	}
	/**
	 * Single-row insert that reads unsuffixed parameters and never requests a transaction.
	 */
	private int insert(DoRequestI request,DoResponseI response) throws Exception {
		int insertedRows = 0;
		DoController doController = beanManager.getDoController();		
		boolean needTran=false;
		if(connection==null)
			doController.connect(request.getDbId(),needTran);
		else
			doController.setConnection(connection);
		try{
			// insert the row
			request.getQueryConfig().beginGetField();
		
			while (request.getQueryConfig().fetchOneField() != null) {
				String paraId = request.getQueryConfig().getFieldId();
				String pv = request.getParameter(paraId);
				if (pv == null) {
					paraId = request.getQueryConfig().getFieldCode();
					pv = request.getParameter(paraId);
					if (pv == null)
						continue;
				}
				
				//check request if auto value request
				if ( (pv!=null)&&((pv.trim().equals("自动"))||(pv.trim().equals("当前日期"))||(pv.equals("_自动_"))||(pv.equals("_当前_")))) {
					// The first two markers are matched after trimming, while the underscore forms
					// must match exactly.
					pv=autoValue.getAutoValue(pv, request.getQueryConfig().getFieldCode(), request,
							doController.getCurrentConnection());
					response.setParameter(paraId+"_generated", pv);
					log.debug(paraId+"_generated="+pv);
				}else if(pv.startsWith("_AG_")){ //check ga request
					String gname=pv.substring(4);
					pv=autoValue.getAutoValue(pv, gname, request,
							doController.getCurrentConnection());
					response.setParameter(paraId+"_generated", pv);
					log.debug(paraId+"_generated="+pv);
				}
				//response if indexId in xml
				if( (request.getQueryConfig().getFieldValue("indexField")!=null)&&(request.getQueryConfig().getFieldValue("indexField").equalsIgnoreCase("true")) ){				
					// The final index field value, whether given or generated, is returned to the
					// caller under its field code.
					response.setParameter(request.getQueryConfig().getFieldCode(), pv);
				}
				String fieldId = request.getQueryConfig().getFieldId();
				String fieldCode = request.getQueryConfig().getFieldCode();
				if (fieldId != null) {
					request.setParameter(fieldId,pv);
				} else if (fieldCode != null) {
					request.setParameter(fieldCode,pv);
				} else {
					throw new Exception("No field code configured in xml!");
				}	
			}
			request.getQueryConfig().endGetField();
			log.debug("AutoValue process completed");
			request.setParameter("act_type", "INSERT");
			int i = doController.executeDo(request,doController.getCurrentConnection());
	
			// Zero rows raises an exception, which rolls back and releases an owned connection.
			if (i > 0) insertedRows = i;
			else throw new Exception("No rows are inserted!");
				
		} catch (Exception e) {			
			if(connection==null){
				doController.rollback();
				doController.release();
			}
			throw e;
		}
		if(connection==null){
			doController.commit();
			doController.returnConnection();
		}
		return insertedRows;
	}

	/**
	 * Executes the request with act_type FASTSQL on a connection opened without a transaction, and
	 * fails when no row is affected.
	 */
	private int fastSql(DoRequestI request) throws Exception {
		request.setParameter("act_type", "FASTSQL");
		int updatedRows = 0;	
		DoController doController = beanManager.getDoController();
		try{
			if(connection==null)
				doController.connect(request.getDbId(),false);
			else
				doController.setConnection(connection);
			updatedRows = doController.executeDo(request,doController.getCurrentConnection());
			request.removeParameter("act_type");
			if (updatedRows > 0) {	
			} else {
				throw new Exception("No rows are updated!");
			}
		} catch (Exception e) {	
			if(connection==null){
				doController.rollback();
				doController.release();
			}
			throw e;
		}
		if(connection==null){
			doController.commit();
			doController.returnConnection();
		}
		return updatedRows;
	}
}
