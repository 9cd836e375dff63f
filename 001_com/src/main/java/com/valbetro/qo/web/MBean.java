/*
 * Keeps code-to-name lookup tables in memory, one per config id, each loaded from the metadata
 * config the first time a lookup names that id. Both lookup paths read mainhm under the key
 * configId + "_hp" and call loadDimensions on a miss before reading the inner map. Fields with no
 * type are keyed by their code alone, and typed fields by code + "___" + type.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class MBean implements Serializable {
	private static Logger logger = Logger.getLogger(MBean.class.getName());

	QueryController qc;
	HashMap mainhm;


	public MBean() {
		try {
			mainhm = new HashMap();

		} catch (Exception e) {
			logger.error("MBean construnction Err! \t");
		}
	}
	/**
	 * 函数功能： 将配置的名称对(维表)按类型装载并存入hashmap
	 */
	private void loadDimensions(String configId) {
		// Any failure here is only logged and no "_hp" entry is stored, so the caller returns null
		// and the next lookup for the same id tries the load again.
		try {
			QueryConfig qc = SysPara.loadMetaConfig(configId);

			HashMap hp = new HashMap();
			String fieldname;
			String fieldtype;// 消息段级别的type
			String fieldvalue;

			qc.beginGetField();
			while ((fieldname = qc.fetchOneField()) != null) {
				fieldtype = qc.getFieldType();
				if ((fieldtype == null) || (fieldtype.trim().length() <= 0)) {
					fieldvalue = qc.getFieldName();
					hp.put(qc.getFieldCode().trim(), fieldvalue.trim());
				} else {
					// The three underscores must match the key built in findFieldNameByType; code
					// "01" with type "A" is stored under "01___A".
					hp.put(qc.getFieldCode().trim() + "_" + "_" + "_"
							+ fieldtype.trim(), qc.getFieldName().trim());
				}
			}
			// The table is stored only after the loop ends, so a load that fails partway leaves
			// nothing cached.
			mainhm.put(configId + "_hp", hp);

		} catch (Exception e) {
			logger.error("MBean getdim Err! \t" + e.getMessage());
		}
	}

	/**
	 * 查找消息段的名称对
	 */
	public String lookupName(String codeId, String valueCode) {
		/**
		 * * 函数功能：自动在进行不同类的查找，没有就导入该维表
		 */
		return findFieldName(codeId, valueCode);
	}

	/**
	 * 查找消息段分类的名称对
	 */
	public String lookupNameByType(String codeId, String type, String valueCode) {
		/**
		 * * 函数功能：自动在进行不同类的查找，没有就导入该维表
		 */
		if (type == null || type.trim().length() == 0)
			return findFieldName(codeId, valueCode);

		return findFieldNameByType(codeId, type, valueCode);
	}

	/*
	 * 函数功能：在缓存中查找维表，已有就直接调用，没有调用loadDimensions
	 */
	String findFieldName(String codeId, String valueCode) {
		if (codeId == null || valueCode == null
				|| codeId.trim().length() == 0
				|| valueCode.trim().length() == 0)
			return (null);

		HashMap m = (HashMap) mainhm.get(codeId + "_hp");

		// A miss triggers one load attempt, and the map is read again because loadDimensions
		// stores its result rather than returning it.
		if (m == null) {
			loadDimensions(codeId);

			m = (HashMap) mainhm.get(codeId + "_hp");
			if (m == null) {
				return (null);
			}
		}
		// This is null when the config has no untyped entry for valueCode.
		String result = (String) m.get(valueCode);
		return result;
	}

	/*
	 * 函数功能：在缓存中查找分类维表，已有就直接调用，没有调用loadDimensions
	 */
	String findFieldNameByType(String codeId, String type, String valueCode) {
		if (codeId == null || valueCode == null
				|| codeId.trim().length() == 0
				|| valueCode.trim().length() == 0)
			return (null);

		HashMap m = (HashMap) mainhm.get(codeId + "_hp");

		if (m == null) {
			loadDimensions(codeId);

			m = (HashMap) mainhm.get(codeId + "_hp");
			if (m == null) {
				return (null);
			}
		}
		String result = (String) m.get(valueCode + "___" + type);
		return result;
	}

}
