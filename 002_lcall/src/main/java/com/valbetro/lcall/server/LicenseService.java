/*
 * Dispatches one request to a handler chosen by its vo_id parameter, and turns any exception from
 * a handler into result code -1 with the exception text as the message. The serial handlers first
 * pass checkAccess, then delegate encoding to SerialCodec with a mode string. recordWanIp keeps
 * one mebip row per member and card, holding the caller's address and an expiry date, and answers
 * with a small XML document. The handlers share per-request values through instance fields (voId,
 * resultCode, logParam), so one instance serves one request at a time.
 */
package com.valbetro.lcall.server;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.web.MBean;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.v.web.MSTW;
import com.valbetro.v.web.VBizExecuterI;
import com.valbetro.v.web.VDBServerI;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LicenseService implements VBizExecuterI {
	
	MBean mBean = null;
	String logParam = null;
	String voId = null;
	int resultCode = 0;
	VDBServerI dbServer = null;
	String outputText = "";
	
	/**
	 * Static, so the level that execute sets for one request also applies to every other instance
	 * logging through this logger.
	 */
	static Logger logger = Logger.getLogger(LicenseService.class.getName());
	
	public int execute(VRequest vRequest, VResponse vResponse) throws Exception {
		try {
		   // Any _log_ value other than exactly "0", including a missing one, switches the shared
		   // logger to DEBUG.
		   logParam = vRequest.getParameter("_log_");
		   if ((logParam != null) && logParam.equals("0")) {
		   	 logger.setLevel(Level.INFO);
		   }
		   else {
		   	logger.setLevel(Level.DEBUG);
		   }
		   voId = vRequest.getParameter("vo_id");
		   if (logger.isDebugEnabled()) {
		     logger.debug("LService vo_id=" + voId);
		   }
		   
		   if (voId == null) {
		   	 throw new Exception("invalid vo_id=" + voId );
		   }
		   if (voId.equals("V_CHECK_http")) {
		     resultCode = checkMemberLogin(vRequest,vResponse);
		   }
		   else if (voId.equals("getWanIP")) {
            // This branch leaves resultCode unassigned, so execute returns whatever value the
            // field already holds: 0 on a fresh instance, or the result of an earlier call on the
            // same instance.
            this  .recordWanIp(vRequest,vResponse);
		   }
		   else if (voId.equals("getSN1")) {
		   	 resultCode = this.getSerialNumber1(vRequest,vResponse);
		   }
		   else if (voId.equals("getSN2")) {
		   	 resultCode = this.getSerialNumber2(vRequest,vResponse);
		   }
		   else if (voId.equals("getSN3")) {
		   	 resultCode = this.getSerialNumber3(vRequest,vResponse);
		   }
		   else if (voId.equals("checkSN1")) {
		   	 resultCode = this.checkSerialNumber1(vRequest,vResponse);
		   }
		   else if (voId.equals("checkSN2")) {
		   	 resultCode = this.checkSerialBatch2(vRequest,vResponse);
		   }
		   else if (voId.equals("checkSN3")) {
		   	 resultCode = this.checkSerialBatch3(vRequest,vResponse);
		   }	
		   else if (voId.equals("reqFromWeb")) {
		   	 resultCode = this.forwardWebRequest(vRequest,vResponse);
		   }	
		   else if (voId.equals("getWebIp")) {
		   	 resultCode = this.getWebIp(vRequest,vResponse);
		   }
		   else {
		   	 throw new Exception("invalid vo_id=" + voId );
		   }
		}
		catch (Exception e) {
			// Handlers that throw, including checkAccess rejections and null-parameter errors, all
			// end here, so the caller sees only rcode -1 and the exception text.
			vResponse.setRCode(-1);
			vResponse.setmsg(e.toString());
			return -1;
		}
		return resultCode;
	}
	   
	
	/**
	 * Collects the contact form fields into a CRLF-separated body and passes it to MSTW.addM with
	 * a fixed recipient and text carrying reqType and reqValue; a missing field appears as the
	 * text "null".
	 */
	private int  forwardWebRequest(VRequest vRequest,VResponse response) throws Exception {
		response.setRCode(0);
		String reqType = vRequest.getParameter("reqType");
		String reqValue = vRequest.getParameter("reqValue");
		
		MSTW mSTW = new MSTW();
		
		
		String mail =       "姓名："+vRequest.getParameter("contact");
	       
			mail += "\r\n 单位："+vRequest.getParameter("unit");
			
			mail += "\r\n 电话："+vRequest.getParameter("phone1");
		
			mail += "\r\n email："+vRequest.getParameter("email");
		
			mail += "\r\n 部门："+vRequest.getParameter("name_area");
		
			mail += "\r\n 备注："+vRequest.getParameter("memo");
		
			
		
		
		mSTW.addM("sales@mail.example","网站请求: reqType=" + reqType +" reqValue=" + reqValue,mail);
		return 0;
	}
	
	/**
	 * Writes message "0" only when c_meb_no and c_password both equal "100"; a missing or
	 * different value gives "1". The result code is 0 in every case, so callers must read the
	 * message.
	 */
	private int checkMemberLogin(VRequest vRequest,VResponse response) throws Exception {
		response.setRCode(0);
		
		String memId = vRequest.getParameter("c_meb_no");
		String hisId = vRequest.getParameter("c_password");
		logger.debug("c_meb_no=" + memId);
		logger.debug("c_password=***");
		if (memId == null) {
			response.setmsg("1");
			return 0;
		}
		if (!memId.equals("100")) {
			response.setmsg("1");
			return 0;
		}
		if (hisId == null) {
			response.setmsg("1");
			return 0;
		}
		if (!hisId.equals("100")) {
			response.setmsg("1");
			return 0;
		}
		
       response.setmsg("0");
		return 0;
	}
	
	/**
	 * Builds the plain text for SerialCodec mode "1" by joining seven licence fields, the last two
	 * characters of ser_no, and ch_num; the joined text is also returned under data so it can
	 * later be sent to checkSN1. A null field is joined as "null".
	 */
	private int getSerialNumber1(VRequest vRequest,VResponse response) throws Exception{
		this.checkAccess(vRequest,response);
		response.setRCode(0);
		
		String year = vRequest.getParameter("year");
		String month = vRequest.getParameter("month");
		String limitType = vRequest.getParameter("limit_type");
		String limitPara = vRequest.getParameter("limit_para");
		String product = vRequest.getParameter("product");
		String productVer = vRequest.getParameter("product_ver");
		String productMarketVer = vRequest.getParameter("productMarket_ver");
		String daMac = vRequest.getParameter("ser_no");
		String userNo = vRequest.getParameter("ch_num");
        
		String poolData = year + month + limitType + limitPara + product + productVer + productMarketVer;
		// For ser_no "AB12CD34" the suffix is "34". A ser_no shorter than two characters or
		// missing throws here, and execute reports -1.
		String suffixData = daMac.substring(daMac.length() - 2);
        String data = poolData + suffixData + userNo;
		
		logger.debug("getSN1 data=" + data);
		response.setmsg(SerialCodec.makeSerial("1",data));
		response.setData("data",data);
		return 0;
	}
	
	private int checkSerialNumber1(VRequest vRequest,VResponse response) throws Exception{
		this.checkAccess(vRequest,response);
		response.setRCode(0);
		
		String data = vRequest.getParameter("data");
		logger.debug("checkSN1 data=" + data);
		// Mode "2" of the same codec call is the check counterpart of the mode-"1" generation in
		// getSerialNumber1.
		response.setmsg(SerialCodec.makeSerial("2",data));
		return 0;
	}
	
	private int getSerialNumber2(VRequest vRequest,VResponse response) throws Exception{
		this.checkAccess(vRequest,response);
		response.setRCode(0);
		
		String data = vRequest.getParameter("ser_no");
		logger.debug("getSN2 data=" + data);
		response.setmsg(SerialCodec.makeShortSerial("1",data));
		return 0;
	}
	
	private int checkSerialBatch2(VRequest vRequest,VResponse response) throws Exception{
		this.checkAccess(vRequest,response);
		response.setRCode(0);
		
		String data = vRequest.getParameter("data");
		logger.debug("checkSN2 data=" + data);
		// Each element that splitComma returns gets its own mode-"2" short serial, and a comma
		// follows every result, so two inputs produce "x,y," with a trailing comma.
		String[] dataArray = MySplit.splitComma(data);
		String returnData="";
		for (int i=0;i<dataArray.length;i++) {
		   returnData += SerialCodec.makeShortSerial("2",dataArray[i]);
		   returnData += ",";
		}
		response.setmsg(returnData);
		return 0;
	}
	
	private int getSerialNumber3(VRequest vRequest,VResponse response) throws Exception{
		this.checkAccess(vRequest,response);
		response.setRCode(0);
		
		// With ser_no present the value goes through processSuffix mode "3"; without it,
		// makeCheckCode mode "1" is applied to sn3 alone.
		String data = vRequest.getParameter("sn3");
		String tail = vRequest.getParameter("ser_no");
		logger.debug("getSN3 data=" + data);
		if (tail != null) {
		   
		   response.setmsg(SerialCodec.processSuffix("3",data,tail));
		}
		else {
		
		   response.setmsg(SerialCodec.makeCheckCode("1",data));
		}
		
		return 0;
	}
	
	private int checkSerialBatch3(VRequest vRequest,VResponse response) throws Exception{
		this.checkAccess(vRequest,response);
		response.setRCode(0);
		
		String data = vRequest.getParameter("data");
		logger.debug("checkSN3 data=" + data);
		String[] dataArray = MySplit.splitComma(data);
		String returnData="";
		// As in checkSerialBatch2, one result per element, each followed by a comma, here using
		// makeCheckCode mode "2".
		for (int i=0;i<dataArray.length;i++) {
		   returnData += SerialCodec.makeCheckCode("2",dataArray[i]);
		   returnData += ",";
		}
		response.setmsg(returnData);
		return 0;
	}
	private void checkAccess(VRequest vRequest,VResponse response) throws Exception {
		String isAccess="false";
		// req is the underlying servlet request; getRemoteAddr gives the direct peer address, not
		// a forwarded one.
		String remoteIp = vRequest.req.getRemoteAddr();
		String hpRefer = vRequest.req.getHeader("referer");
		logger.debug("refer=" + hpRefer);
		// Throws when none of the three addresses appears as a substring of the referer; a request
		// without a referer header fails here with a NullPointerException instead.
		if ((hpRefer.indexOf("192.168.0.13")==-1) && (hpRefer.indexOf("192.168.0.11")==-1) && (hpRefer.indexOf("192.168.0.100")==-1)) {
			 throw new Exception("invalid remote access ref");
		}
		if (remoteIp != null) {
			if (remoteIp.equals("192.168.0.11")) {
				isAccess="true";
			}
			if (remoteIp.equals("192.168.0.13")) {
				isAccess="true";
			}
			if (remoteIp.equals("192.168.0.8")) {
				isAccess="true";
			}
			if (remoteIp.equals("192.168.0.100")) {
				isAccess="true";
			}
		}
		// an unknown remote address is not rejected here
		if (remoteIp != null && !isAccess.equals("true")){
			 throw new Exception("invalid remote access");
		}
		
		return ;
	}
	
	/**
	 * Returns the caller's remote address as the message with code 0 and does no access check; the
	 * referer is only logged.
	 */
	private int getWebIp(VRequest vRequest,VResponse response) throws Exception {
		response.setRCode(0);
	    String remoteIp = vRequest.req.getRemoteAddr();
	    String hpRefer = vRequest.req.getHeader("referer");
		logger.debug("getWebIp ip=" + remoteIp + " refer=" + hpRefer);
		response.setmsg(remoteIp);
		return 0;
	}
	
	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}
	
	/**
	 * 记录客户端的外网ip，返回客户ip地址（已过期时返回EXPIRED）
	 */
	private int  recordWanIp(VRequest vRequest,VResponse response) throws Exception {
		StringBuffer resultBuf = new StringBuffer();
		QueryService qService = new QueryService();
		DoService doService = new DoService();
		
		// The charset value is copied only into the XML declaration of the reply; gb2312 is used
		// when it is absent.
		String charEncoding = vRequest.getParameter("charset");
        if (charEncoding == null) {
            charEncoding = "gb2312";
        }
      
        String remoteAddress = vRequest.req.getRemoteAddr();
		String idMeb = vRequest.getParameter("id_meb");
		String card = vRequest.getParameter("card");
		String port = vRequest.getParameter("v1Port");
        String productName = vRequest.getParameter("productName");
        String productVer = vRequest.getParameter("productVer");
		
		QueryRequestLocal qRequest = new QueryRequestLocal("qo_fastsql");  
		// Looks up the existing row for this member and card; getOneRowValue returning null is
		// taken to mean that no row exists yet.
		qRequest.setParameter("_statement_","select * from mebip  where id_meb= '" + escapeSql(idMeb) + "' and card='" + escapeSql(card) +"'");
		MyHashMap hp = qService.getOneRowValue(qRequest);
		logger.debug("hp=" + hp);
		
		DoResponse dbResponse;
		DoRequestI dbRequest;
		// A first contact inserts the row with an expiry 365 days after the current date and
		// stamps the refresh date and time.
		if (hp == null) {
			dbResponse = new DoResponse();
    		dbRequest = new DoRequestLocal("do_mebip");
    		dbRequest.setParameter("action","Insert");
    		dbRequest.setParameter("id_meb",idMeb);
    		dbRequest.setParameter("card",card);
    		dbRequest.setParameter("ip",remoteAddress);
    		dbRequest.setParameter("product_name",productName);
    		dbRequest.setParameter("product_ver",productVer);    		
    		dbRequest.setParameter("dt_expire",DateHelper.addDays(DateHelper.getCurDate(),365));
    		// String.valueOf keeps a missing v1Port as the text "null" instead of a null
    		// parameter.
    		dbRequest.setParameter("port",String.valueOf(port));
    		dbRequest.setParameter("dt_fresh",DateHelper.getCurDate());
    		dbRequest.setParameter("tm_fresh",DateHelper.getCurTime());
    		
    		doService.execute(dbRequest,dbResponse);
		}
		else {
			String expireData = hp.get2("dt_expire");
			//判断是否过期
			if ((expireData.trim().length() == 10) && (expireData.compareTo(DateHelper.getCurDate())<0)) {
				remoteAddress = "EXPIRED";
			}
			else {
			dbResponse = new DoResponse();
    		dbRequest = new DoRequestLocal("do_fastsql");
    		dbRequest.setParameter("action","fastSQL");
    		// Refreshes the product fields, timestamp, address and port, but not dt_expire, so
    		// later visits keep the original expiry.
    		dbRequest.setParameter("_statement_","update mebip set product_name='" + escapeSql(productName) + "',product_ver='" + escapeSql(productVer)
    		                      + "', dt_fresh='" + DateHelper.getCurDate() + "' , tm_fresh='" + DateHelper.getCurTime() + "', ip='" + escapeSql(remoteAddress) + "',port='" + escapeSql(port) + "'"
    		+ " where id_meb='" + escapeSql(idMeb) + "' and card='" + escapeSql(card) +"'");
    		doService.execute(dbRequest,dbResponse);
			}
		}
       
        
        // The reply is <result generated="millis" vo_id="getWanIP"><ip>address or
        // EXPIRED</ip></result>, with voId read from the field that execute set.
        long generated = System.currentTimeMillis();
        
        StringBuffer s = new StringBuffer(512);
        s.append("<?xml version=\"1.0\" encoding=\"" + charEncoding +
                 "\"?><result generated=\"");
        s.append(generated).append("\"");
        s.append(" vo_id=\"").append(voId).append("\"").append("><ip>");
        s.append(remoteAddress);
       s.append("</ip></result>");
	    response.setRCode(0);
        response.setmsg(s.toString());
		
		return 0;
	}
}
