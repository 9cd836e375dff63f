/*
 * Runs the configured queries on a pooled connection and passes the combined rows through an
 * estimate step and then a result collector. runQuery acquires a connection for the request's db
 * id, calls executeQueries, and afterwards returns the connection to the pool as idle, or discards
 * it if the query failed. executeQueries walks the main config's query ids and turns each result
 * set into a list of row maps stored under that query's index. It then gives the combined map to
 * the EstimateCalculator and ResultCollector that QueryFactory picks for the main config.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.query.exception.InvalidParameterException;
import com.valbetro.qo.util.ConnectionPool;
import com.valbetro.qo.util.DField;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.PooledConnection;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.QueryConfigException;
import com.valbetro.qo.util.SysPara;

import estimate.EstimateCalculator;
import estimate.ResultCollector;
import estimate.ResultSetSource;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class QueryController implements Serializable {

	private Connection con = null;
	private String db_id = "";
	private PooledConnection oneCon = null;

	private QueryConfig qc; // 存放子配置或包括自身MainConfig
	private QueryConfig mainqc; // 总的Main QueryConfig
	private QueryRequestI req;
	QueryFactory queryFactory = null;

	static Logger logger = Logger.getLogger(QueryController.class.getName());

	public QueryController() {
		queryFactory = new QueryFactory();
	}

	public void setConnection(Connection con) {
		this.con = con;
	}
	
	public Connection getConnection(){
		return con;
	}

	public ArrayList queryStub(QueryRequestI req) throws QueryConfigException,
			InvalidParameterException, Exception {
		return null;
	}

	public ArrayList runQuery(QueryRequestI req) throws QueryConfigException,
			InvalidParameterException, Exception {
		// The connection is acquired outside the try, so a failure while acquiring it is thrown
		// without any release.
		acquireConnection(req.getDbId());
		ArrayList alResult = null;
		try {
			alResult = executeQueries(req, con);
		} catch (Exception e) {
			logger.debug("querycontrollbean releaseConnection");
			releaseConnection();
			throw e;
		}
		removeConnection();
		return alResult;
	}

	public ArrayList executeQueries(QueryRequestI req, Connection connection)
			throws QueryConfigException, InvalidParameterException,
			Exception {
		
		HashMap hmRstAll = new HashMap();
		HashMap hmRst = null;
		ArrayList alRst = new ArrayList();
		MyHashMap valueMap = null;
		// The role comes from the request attribute first and then from the session; a null role
		// turns off masking in resolveRoleValue.
		String roleId = (String) req.getAttribute("_code_role_");
		if (roleId == null && req.getSession() != null) // a local request has no session
			roleId = (String) req.getSession().getAttribute("_code_role_");
		this.req = req;
		mainqc = this.req.getQueryConfig();// 获取总配置id再设置到request里去

		this.req.setParameter("query_id", this.req.getQid());// 设置总的query_id

		String fieldName = null;
		String fieldValue = null;
		String qid = null;

		// beginGetQueryId must come before fetching, and it is paired with endGetQueryId once the
		// loop ends.
		mainqc.beginGetQueryId();
		int i = 0;
		while ((qid = mainqc.fetchOneQueryId()) != null) {
			qc = SysPara.loadQoConfig(mainqc.getQueryId());
			// 先取出最新metaconfig配置然后执行sql查询

			ResultSetSource qe = queryFactory.createQueryExecuter(qc, req,
					connection);
			ResultSet rs = qe.executeQuery();
			ResultSetMetaData rsm = rs.getMetaData();

			int i0 = 0;//
			alRst = new ArrayList();
			while (rs.next()) {

				valueMap = new MyHashMap();// 存放本行数据
				// This is a 1-based row number, so the third row gets "3".
				valueMap.put("__qo_seq__", String.valueOf((i0 + 1)));// 做延迟通用序号

				for (int j = 1; j <= rsm.getColumnCount(); j++) {
					fieldName = rsm.getColumnName(j);
					fieldValue = rs.getString(fieldName);
					// 处理 合并高级查询字段
					if (fieldName.endsWith("_df")) {
						// Columns ending in "_df" are expanded by DField into the row map instead
						// of being stored under their own name, and they skip the role check.
						DField df = new DField(fieldName, fieldValue);
						df.putFieldsInto(valueMap);
					} else {
						// add user query right function start
						fieldValue = resolveRoleValue(qc, roleId, fieldName,
								fieldValue);
						valueMap.put(fieldName, fieldValue);
						// add user query right function end
					}
				}

				alRst.add(valueMap);// 存放本次查询结果行数据
				i0++;

			}

			if (i0 == 0)
				logger.debug("querycontrollbean i=0 , no rows retrieved. ");
			logger.debug("querycontrollbean " + i0 + " rows retrieved!");
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}
			// Results are keyed "0", "1" and so on, in the order the query ids are fetched.
			hmRstAll.put(String.valueOf(i), alRst);// 存放汇总结果
			i++;
		}// while end
		mainqc.endGetQueryId();

		EstimateCalculator ec = queryFactory.createEstimateExecuter(mainqc,
				this.req, connection);
		hmRst = ec.calculate(hmRstAll);

		ResultCollector rc = queryFactory.createPostExecuter(mainqc, this.req,
				connection);
		ArrayList rs = rc.collect(hmRst);
		return rs;

	}

	/**
	 * <p>
	 * Title: resolveRoleValue
	 * </p>
	 * <p>
	 * Description: 在生成查询结果中加入权限控制功能。字段配置了role且其中不含当前角色时返回"_NA_"。
	 * </p>
	 * @param qc
	 *            QueryConfig
	 * @param role
	 *            String
	 * @param code
	 *            String
	 * @param defaultValue
	 *            String
	 * @return String 角色能查看时为原值，否则为"_NA_"
	 * @throws Exception
	 */
	private String resolveRoleValue(QueryConfig qc, String role, String code,
			String defaultValue) throws Exception {
		// Scans every field of qc whose code equals the column name. A field with a non-empty
		// "role" list is checked by searching for "," + role inside "," + list + ",". For the list
		// "admin,ops" the search text is ",admin,ops,": role "ops" keeps the value and role
		// "guest" yields "_NA_".
		qc.beginGetField();
		if (role == null) {// 没有角色时不做处理
			return defaultValue;
		}
		String fieldCode = null;
		String fieldValue = null;
		String temp = null;
		String ret = null;
		while ((fieldCode = qc.fetchOneField()) != null) {
			temp = qc.getFieldCode();
			if (temp != null && temp.equals(code)) {
				fieldValue = qc.getFieldValue("role");
				if (fieldValue == null || fieldValue.trim().length() <= 0)
					continue;

				if (!(fieldValue.trim()).endsWith(","))
					fieldValue = fieldValue.trim() + ",";
				else
					fieldValue = fieldValue.trim();

				if (("," + fieldValue.trim()).indexOf("," + role) == -1) {// 不具备查看权限
																	// 返回“_NA_”
					ret = "_NA_";

				}

			} // end temp
		} // end while

		qc.endGetField();

		if (ret == null)
			return defaultValue;
		else
			return ret;
	}

	/**
	 * Synchronized. If dbId differs from the id currently held, the held connection goes back to
	 * the pool as idle, and a new one is acquired whenever none is held. Holding "db1" and asking
	 * for "db2" marks the "db1" connection idle and then acquires one for "db2".
	 */
	public synchronized void acquireConnection(String dbId) throws Exception {

		if (!this.db_id.equals(dbId)) {
			removeConnection();

			this.db_id = "";
		}
		if (oneCon == null) {
			oneCon = ConnectionPool.acquire(dbId);
			this.db_id = dbId;
			con = oneCon.connection;
		}
	}

	/**
	 * oneCon is cleared even when markIdle throws, so the object never keeps a handle the pool may
	 * not know about.
	 */
	private void removeConnection() {
		try {
			ConnectionPool.markIdle(oneCon);
			oneCon = null;
		} catch (Exception e1) {
			oneCon = null;
			logger.error("querycontrollbean removeConnection error: "
					+ e1.getMessage());
		}
	}

	/**
	 * Unlike removeConnection, this asks the pool to discard the connection instead of reusing it.
	 */
	private void releaseConnection() {
		try {
			ConnectionPool.discardConnection(oneCon);
			oneCon = null;
		} catch (Exception e1) {
			oneCon = null;
			logger.error("querycontrollbean releaseConnection error: "
					+ e1.getMessage());
		}
	}

	/**
	 * A connection still held when the object is collected is returned to the pool as idle; all
	 * errors are swallowed.
	 */
	protected void finalize() {

		try {
			super.finalize();
		} catch (Throwable e1) {

		}

		try {

			if (oneCon != null) {
				logger
						.debug("querycontrollbean finalized releaseConnection oneCon: "
								+ oneCon);
				ConnectionPool.markIdle(oneCon);
			}

		} catch (Exception e1) {

		}
	}

}
