/*
 * Serves a set of licensing and registration requests through one entry point. execute reads the
 * vo_id parameter, runs the matching private handler and returns its result code. Most generators
 * build an input string from request parameters and turn it into a code through SerialCodec. They
 * put that code in the response message and then insert a record of the inputs and outputs through
 * the shared DoService into do_lcsn. The check handlers call SerialCodec with mode "2" and append
 * the unit of earlier lc_sn records whose out_data contains the submitted text. getWanIp, freshMid
 * and freshCard answer with a small XML document that embeds the voId field, so they rely on
 * execute having set it earlier in the same call.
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
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.Crypt;
import com.valbetro.v.web.MSTW;
import com.valbetro.v.web.VBizExecuterI;
import com.valbetro.v.web.VDBServerI;
import com.valbetro.v.web.VP;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.util.ArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Per-request values are held in instance fields rather than locals, so each execute call
 * overwrites what the previous call on this instance left there.
 */
public class SnBizExecuter implements VBizExecuterI{
	/**
	 * The logger is static, so the level execute picks for one request applies to every instance
	 * until the next request sets it again.
	 */
	static Logger logger = Logger.getLogger(SnBizExecuter.class.getName());
	
	/**
	 * Used by the generator handlers to write do_lcsn records; getWanIp and freshCard create their
	 * own local DoService and QueryService instead of using these fields.
	 */
	DoService doService = new DoService();
	QueryService queryService = new QueryService();
	MBean mbean = null;
	String logLevelParam = null;
	/**
	 * Set by execute before any handler runs and read by the XML builders in getWanIp, freshMid
	 * and freshCard for the vo_id attribute of the result element.
	 */
	String voId = null;
	/**
	 * Returned by execute after a successful handler; a handler whose result is not assigned here
	 * leaves the value from the previous call.
	 */
	int resultCode=0;
	VDBServerI dbServer = null;
	String lastMsg = "";
	public SnBizExecuter() {
	}
	
	public int execute(VRequest request, VResponse response) throws Exception {
		
		
		try {
			System.out.print("here lc");
			// Only the exact value "0" lowers logging to INFO; any other value, or no _log_
			// parameter at all, turns on DEBUG output, including the generated codes.
			this.logLevelParam = request.getParameter("_log_");
			if (this.logLevelParam!=null && this.logLevelParam.equals("0"))
				this.logger.setLevel(Level.INFO);
			else
				this.logger.setLevel(Level.DEBUG);
			this.voId = request.getParameter("vo_id");
			if (logger.isDebugEnabled( )) {
				logger.debug("LService vo_id="+voId);
			}
			
			// A missing vo_id throws here and is turned into an RCode of -1 by the catch below,
			// the same as an unknown vo_id.
			if (voId==null) {
				throw new Exception("invalid vo_id="+voId);
			}else if (voId.equals("V_CHECK_http")) {
				this.resultCode=this.checkAccess(request, response);	
			}else if (voId.equals("getWanIP")) {
				// The return values of getWanIp and freshCard are not stored in resultCode, so
				// execute returns whatever the field last held, which is 0 on a fresh instance.
				this.getWanIp(request, response);	
			}
			
			else if (voId.equals("freshCard")) {
				this.freshCard(request, response);	
			}
			
			else if (voId.equals("getautoSN1")) {
				this.resultCode=this.generateAutoSn(request, response);	
			}else if (voId.equals("getSN1")) {
				this.resultCode=this.generateSn1(request, response);
			}else if (voId.equals("getSN2")) {
				this.resultCode=this.generateSn2(request, response);
			}else if (voId.equals("getSN3")) {
				this.resultCode=this.generateSn3(request, response);
			}else if (voId.equals("checkSN1")) {
				this.resultCode=this.checkSn1(request, response);
			}else if (voId.equals("checkSN2")) {
				this.resultCode=this.checkSn2(request, response);
			}else if (voId.equals("checkSN3")) {
				this.resultCode=this.checkSn3(request, response);
			}else if (voId.equals("reqFromWeb")) {
				this.resultCode=this.forwardWebRequest(request,response);
				
			}else if (voId.equals("getWebIp")) {
				this.resultCode=this.getClientIp(request,response);
				
			}else if (voId.equals("getSN4")) {
				this.resultCode=this.generateSn4(request,response);
			
			}else if (voId.equals("checkSN4")) {
				this.resultCode=this.checkSn4(request,response);
			}else if (voId.equals("getSN3_sitemap")) {
				this.resultCode=this.generateSn3Sitemap(request,response);
			}else if (voId.equals("getSN4_sms")) {
				this.resultCode=this.sendSmsSn4(request,response);
			}else if (voId.equals("freshMID")) {
				this.resultCode=this.freshMid(request,response);
				
			}else if (voId.equals("getLCallMebno")) {
				this.resultCode=this.getMebNo(request,response);
			}else {
				throw new Exception("invalid vo_id="+voId);
			}
		}
		catch(Exception ex) {
			// Every exception from a handler ends here, including NullPointerException or
			// StringIndexOutOfBoundsException from missing or too-short parameters. The catch
			// overwrites any message the handler had already set and reports the exception text
			// with RCode -1. This also happens when the record insert fails after the code was
			// generated.
			response.setRCode(-1);
			response.setmsg(ex.toString());
			return -1;
		}
		return this.resultCode;
	}
	
	
	/**
	 * Sends the contact fields of a web form as a message through MSTW.addM. The subject carries
	 * reqType and reqValue, and the body has one labelled line each for name, unit, phone, email,
	 * department and remark, separated by CRLF. A missing parameter appears as the text "null". It
	 * always reports 0 once addM returns.
	 */
	private int forwardWebRequest(VRequest request, VResponse response) throws Exception {
		response.setRCode(0);
		String reqType = request.getParameter("reqType");
		String reqValue = request.getParameter("reqValue");
		MSTW mstw = new MSTW();
		String memo = "姓名："+request.getParameter("contact");
		memo += "\r\n 单位："+request.getParameter("unit");
		memo += "\r\n 电话："+request.getParameter("phone1");
		memo += "\r\n email："+request.getParameter("email");
		memo += "\r\n 部门："+request.getParameter("name_area");
		memo += "\r\n 备注："+request.getParameter("memo");
		mstw.addM("sales@vendor.example", "网站请求: reqType="+reqType + " reqValue=" + reqValue, memo);
		return 0;
	}
	
	/**
	 * The outcome is carried in the message, not the RCode. The message is "0" only when both
	 * c_meb_no and c_password equal "100" and "1" otherwise, while RCode stays 0 in both cases.
	 */
	private int checkAccess(VRequest request, VResponse response) throws Exception {
		response.setRCode(0);
		
		String c_meb_no = request.getParameter("c_meb_no");
		String c_password = request.getParameter("c_password");
		if (logger.isDebugEnabled()) {
			logger.debug("c_meb_no="+c_meb_no);
			logger.debug("c_password="+(c_password==null ? null : "******"));
		}
		
		if (c_meb_no!=null && c_meb_no.equals("100")
				&& c_password!=null && c_password.equals("100")
		) {
			response.setmsg("0");
		}else {
			response.setmsg("1");
		}
		return 0;
	}
	
	private int generateSn1(VRequest request, VResponse response) throws Exception {
		logReferer(request,response);
		response.setRCode(0);
		String year= request.getParameter("year");
		String month= request.getParameter("month");
		String limit_type= request.getParameter("limit_type");
		String limit_para= request.getParameter("limit_para");
		String product= request.getParameter("product");
		String product_ver= request.getParameter("product_ver");
		String productMarket_ver= request.getParameter("productMarket_ver");
		String ser_no= request.getParameter("ser_no");
		String ch_num= request.getParameter("ch_num");
		String re = "";
		
		
		// Null parameters are concatenated as the text "null", so a missing field changes the data
		// string instead of failing.
		String data = year+ month+ limit_type+ limit_para+ product+ product_ver+ productMarket_ver;
		// Only the last two characters of ser_no enter the data; for ser_no "SN0457" that is "57".
		// A ser_no shorter than two characters throws and execute reports -1.
		data =data + ser_no.substring( ser_no.length()-2)+ ch_num;
		// The trimmed length of limit_para chooses the format. "30" has length 2 and takes the
		// long serial with tag "12", while " 5 " trims to one character and takes makeSerial with
		// tag "1". A null limit_para throws.
		if (limit_para.trim().length()>1) {
			if (logger.isDebugEnabled()) {
				logger.debug("getSN12 data="+ data);
			}
			re = SerialCodec.makeLongSerial("12", data);
			
		}else {
			if (logger.isDebugEnabled()) {
				logger.debug("getSN1 data="+ data);
			}
			re = SerialCodec.makeSerial("1", data);
		}
		response.setmsg(re);
		// The assembled input string is returned under "data" next to the code in msg, so the
		// caller can see what was encoded.
		response.setData("data", data);
		{
			// The record is written only after the response is filled. If the insert throws,
			// execute replaces the code with the exception text and RCode -1.
			DoRequestI doRequest = new DoRequestLocal("do_lcsn");
			DoResponse doResponse = new DoResponse();
			doRequest.setParameter("action", "Insert");
			doRequest.setParameter("id_sn", "自动");
			doRequest.setParameter("vo_id", "getSN1");
			doRequest.setParameter("card_id", ser_no);
			doRequest.setParameter("out_data", data +"  "+re);
			doRequest.setParameter("dt_sn", DateHelper.getCurDate());
			doRequest.setParameter("tm_sn", DateHelper.getCurTime());
			// in_data stores the same inputs as the encoded string but grouped with spaces and
			// labels, and it keeps the full ser_no rather than its last two characters.
			doRequest.setParameter("in_data", year+ month+" "+ limit_type+ limit_para+" "+ product+" "+ product_ver+" "+ productMarket_ver + " ser_no="+ ser_no+" ch="+ ch_num);
			doRequest.setParameter("unit", request.getParameter("unit"));
			doRequest.setParameter("id_oper", request.getParameter("id_oper"));
			doRequest.setParameter("id_area", request.getParameter("id_area"));
			doService.execute(doRequest, doResponse);
		}
		return 0;
	}
	
	/**
	 * Produces all four codes in one request. SN1 comes from the product fields, SN2 from each
	 * number in cardnos, SN3 from each entry in c_soft3, and SN4 from cust_id with its check
	 * digits. Each value is returned under its own data key.
	 */
	private int generateAutoSn(VRequest request, VResponse response) throws Exception {
		logger.debug("getautoSN1 getautoSN1=");
		response.setRCode(0);
		String year= request.getParameter("year");
		String month= request.getParameter("month");
		String limit_type= request.getParameter("limit_type");
		String limit_para= request.getParameter("limit_para");
		String product= request.getParameter("product");
		String product_ver= request.getParameter("product_ver");
		String productMarket_ver= request.getParameter("productMarket_ver");
		String ser_no_main= request.getParameter("ser_no_main");
		String ch_num= request.getParameter("ch_num");
		String unit= request.getParameter("unit");
		String cardnos= request.getParameter("cardnos");
		String cardType= request.getParameter("card_type");
		String cust_id = request.getParameter("cust_id");
		String c_soft3= request.getParameter("c_soft3");
		String re = "";
		// Takes the last five characters of ser_no_main and needs at least five. The data string
		// uses only the last two of them, while processSuffix below receives all five.
		String ser_no = ser_no_main.substring(ser_no_main.length()-5);
		
		String sn1="";

		String data = year+ month+ limit_type+ limit_para+ product+ product_ver+ productMarket_ver;
		data =data + ser_no.substring( ser_no.length()-2)+ ch_num;
		// product_ver is compared to "500" as a string, not as a number. "450" and "1000" sort at
		// or before "500" and take the short serial, but "60" sorts after it because '6' > '5'.
		// Product "P" always takes the long serial with tag "12".
		if (product_ver.compareTo("500")<=0 && !product.equals("P")) {
			if (logger.isDebugEnabled()) {
				logger.debug("getSN1 data="+ data);
			}
			sn1 = SerialCodec.makeSerial("1", data);
			if (logger.isDebugEnabled()) {
				logger.debug("sn1 ="+sn1);
			}
		}else {
			if (logger.isDebugEnabled()) {
				logger.debug("getSN12 data="+ data);
			}
			sn1 = SerialCodec.makeLongSerial("12", data);
			if (logger.isDebugEnabled()) {
				logger.debug("sn1 ="+sn1);
			}
		}
		
		
		String[] cards = null;
		String sn2 = "";
		String sn3 = "";
		String sn4 = "";
		if (logger.isDebugEnabled()) {
			logger.debug("getSN2 cardnos="+ cardnos);
		}
		cards = MySplit.splitComma(cardnos);
		for (int i=0; i<cards.length; i++ ) {
			String card = cards[i];
			// Each card number longer than five characters is cut to its last five before
			// encoding, so "A1234567" is encoded as "34567".
			if (card.length()>5) {
				card = card.substring(card.length()-5);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("getSN2 "+ card);
			}
			String curSN2 = SerialCodec.makeShortSerial("1", card);
			if (logger.isDebugEnabled()) {
				logger.debug("sn2 ="+curSN2);
			}
			// The codes are joined in input order with commas and no trailing comma, e.g.
			// "c1,c2,c3".
			if (i==0) {
				sn2 = curSN2;
			}else {
				sn2 = sn2 +","+ curSN2;
			}
		}
		
		cards = null;
		if (logger.isDebugEnabled()) {
			logger.debug("getSN3 c_soft3="+ c_soft3);
		}
		cards = MySplit.splitComma(c_soft3);
		for (int i=0; i<cards.length; i++ ) {
			String card = cards[i];
			if (logger.isDebugEnabled()) {
				logger.debug("getSN3 data="+ card);
			}
			// Each c_soft3 entry is combined with the five-character ser_no tail, so all SN3 codes
			// of one request share the same suffix input.
			String curSN3 = SerialCodec.processSuffix("3", card, ser_no);
			if (logger.isDebugEnabled()) {
				logger.debug("sn3 ="+curSN3);
			}
			if (i==0) {
				sn3 = curSN3;
			}else {
				sn3 = sn3+","+ curSN3;
			}
		}
		
		// cust_id gains the two check digits from extractCheckDigits when they can be derived;
		// otherwise id_meb equals cust_id. A null cust_id throws at trim.
		String id_meb = cust_id;
		{
			String tmpSN4 = id_meb.trim();
			String makecode = extractCheckDigits( tmpSN4);
			if (makecode!=null) {
				id_meb = id_meb+makecode;
			}
		}
		String chcode = SerialCodec.makeCodeSerial("1", id_meb);
		// When makeCodeSerial returns null, SN4 stays empty while msg below is set to null.
		if (chcode!=null) {
			sn4 = chcode;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("final .. sn2 ="+ sn2);
			logger.debug("final .. sn3 ="+ sn3);
		}
		response.setmsg(chcode);
		response.setData("SN1", sn1);
		response.setData("SN2", sn2);
		response.setData("SN3", sn3);
		response.setData("SN4", sn4);
		response.setData("unit", unit);
		response.setData("id_meb", id_meb);
		{
			// The record is filed under vo_id "getSN1", and its out_data holds the SN4 code rather
			// than SN1.
			DoRequestI doRequest = new DoRequestLocal("do_lcsn");
			DoResponse doResponse = new DoResponse();
			doRequest.setParameter("action", "Insert");
			doRequest.setParameter("id_sn", "自动");
			doRequest.setParameter("vo_id", "getSN1");
			doRequest.setParameter("card_id", ser_no);
			doRequest.setParameter("out_data", data +"  "+chcode);
			doRequest.setParameter("dt_sn", DateHelper.getCurDate());
			doRequest.setParameter("tm_sn", DateHelper.getCurTime());
			doRequest.setParameter("in_data", year+ month+" "+ limit_type+ limit_para+" "+ product+" "+ product_ver+" "+ productMarket_ver + " ser_no="+ ser_no+" ch="+ ch_num);
			doRequest.setParameter("unit", request.getParameter("unit"));
			doRequest.setParameter("id_oper", request.getParameter("id_oper"));
			doRequest.setParameter("id_area", request.getParameter("id_area"));
			doService.execute(doRequest, doResponse);
		}
		return 0;
	}
	
	private int doNothing(VRequest request, VResponse response) throws Exception {
		return 0;
	}
	
	/**
	 * Encodes one serial number with makeShortSerial tag "1" and logs it. Unlike generateAutoSn,
	 * the number is not cut to its last five characters.
	 */
	private int generateSn2(VRequest request, VResponse response) throws Exception {
		logReferer(request,response);
		response.setRCode(0);
		String ser_no= request.getParameter("ser_no");
		String re = "";
		if (logger.isDebugEnabled()) {
			logger.debug("getSN2 data="+ ser_no);
		}
		re = SerialCodec.makeShortSerial("1", ser_no);
		response.setmsg(re);
		{
			DoRequestI doRequest = new DoRequestLocal("do_lcsn");
			DoResponse doResponse = new DoResponse();
			doRequest.setParameter("action", "Insert");
			doRequest.setParameter("id_sn", "自动");
			doRequest.setParameter("action", "Insert");
			doRequest.setParameter("vo_id", "getSN2");
			doRequest.setParameter("card_id", ser_no);
			doRequest.setParameter("out_data", re);
			doRequest.setParameter("in_data", ser_no);
			doRequest.setParameter("dt_sn", DateHelper.getCurDate());
			doRequest.setParameter("tm_sn", DateHelper.getCurTime());
			doRequest.setParameter("unit", request.getParameter("unit"));
			doRequest.setParameter("id_oper", request.getParameter("id_oper"));
			doRequest.setParameter("id_area", request.getParameter("id_area"));
			doService.execute(doRequest, doResponse);
		}
		return 0;
	}
	
	
	/**
	 * Runs the mode "2" conversion on data and appends the units of earlier lc_sn records whose
	 * out_data contains it.
	 */
	private int checkSn1(VRequest request, VResponse response) throws Exception {
		logReferer(request,response);
		response.setRCode(0);
		String data= request.getParameter("data");
		String re = "";
		if (logger.isDebugEnabled()) {
			logger.debug("checkSN1 data="+ data);
		}
		String serial = "";
		// An input of exactly 55 characters is treated as a long serial; every other length goes
		// through makeSerial.
		if (data.length()==55) { 
			serial = SerialCodec.makeLongSerial("2", data);
		}else {
			serial = SerialCodec.makeSerial("2", data);
		}
			
		QueryService qSvc = new QueryService();
		QueryRequestI qReq = new QueryRequestLocal("qo_fastsql");
		qReq.setParameter("_statement_", "select unit from lc_sn  where out_data like '%"+ escapeSql(data) + "%'");
		// The first element of getMultipleRows holds the list of row maps, one MyHashMap per
		// matching record.
		ArrayList re2 = (ArrayList) qSvc.getMultipleRows(qReq).get(0);
		
		// append the unit of every earlier record that contains this data
		if (re2!=null) {
			// With two matches whose units are U1 and U2, the message becomes the serial followed
			// by "  备注0：U1 备注1：U2"; the added space plus the one before each label gives two
			// spaces after the serial.
			serial = serial +" ";
			for (int i=0; i<re2.size(); i++) { 
				MyHashMap map = (MyHashMap)re2.get(i);
				serial = serial +" 备注"+ i+ "：";
				serial = serial + map.get2("unit");
			}
		}
			
		re = serial;
			
		response.setmsg(re);
		return 0;
	}
	
	/**
	 * If ser_no is given, sn3 is combined with it through processSuffix; otherwise makeCheckCode
	 * tag "1" is applied to sn3 alone. In that case the record's card_id is null.
	 */
	private int generateSn3(VRequest request, VResponse response) throws Exception {
		logReferer(request,response);
		response.setRCode(0);
		
		String sn3 = request.getParameter("sn3");
		String ser_no = request.getParameter("ser_no");
		String re = "";
		if (logger.isDebugEnabled()) {
			logger.debug("getSN3 data="+ sn3);
		}
		if (ser_no!=null) {
			re = SerialCodec.processSuffix("3", sn3, ser_no);
			response.setmsg(re);
			if (logger.isDebugEnabled()) {
				logger.debug("re="+re);
			}
		}else {
			re = SerialCodec.makeCheckCode("1", sn3);
			response.setmsg(re);
		}
		{
			DoRequestI doRequest = new DoRequestLocal("do_lcsn");
			DoResponse doResponse = new DoResponse();
			doRequest.setParameter("action", "Insert");
			doRequest.setParameter("id_sn", "自动");
			doRequest.setParameter("action", "Insert");
			doRequest.setParameter("vo_id", "getSN3");
			doRequest.setParameter("card_id", ser_no);
			doRequest.setParameter("out_data", re);
			doRequest.setParameter("in_data", sn3);
			doRequest.setParameter("unit", request.getParameter("unit"));
			doRequest.setParameter("dt_sn", DateHelper.getCurDate());
			doRequest.setParameter("tm_sn", DateHelper.getCurTime());
			doRequest.setParameter("id_oper", request.getParameter("id_oper"));
			doRequest.setParameter("id_area", request.getParameter("id_area"));
			doService.execute(doRequest, doResponse);
		}
		return 0;
	}
	private int checkSn2(VRequest request, VResponse response) throws Exception {
		logReferer(request,response);
		response.setRCode(0);
		String data= request.getParameter("data");
		String re = "";
		if (logger.isDebugEnabled()) {
			logger.debug("checkSN2 data="+ data);
		}
		// Each comma-separated entry is converted separately and followed by a comma, so "a,b"
		// yields "X,Y," with a trailing comma.
		String[] cards = MySplit.splitComma(data);
		String serial = "";
		for (int i=0; i<cards.length; i++) {
			serial = serial + SerialCodec.makeShortSerial("2", cards[i]) ;
			serial = serial +",";
		}
		
		{
			QueryService qSvc = new QueryService();
			QueryRequestI qReq = new QueryRequestLocal("qo_fastsql");
			// The lookup uses the whole submitted string, not each entry, so with several entries
			// it matches only records whose out_data contains that full text.
			qReq.setParameter("_statement_", "select unit from lc_sn  where out_data like '%"+ escapeSql(data)+ "%'");
			ArrayList<MyHashMap> re2 = (ArrayList<MyHashMap>) qSvc.getMultipleRows(qReq).get(0);
			
			if (re2!=null) {
				serial = serial +" ";
				for (int i=0; i<re2.size(); i++) { 
					MyHashMap map = (MyHashMap)re2.get(i);
					serial = serial +" 备注"+ i+ "：";
					serial = serial + map.get2("unit");
				}
			}
			
			re = serial;
			
			response.setmsg(re);
			response.setmsg(re);
			return 0;
		
		}
	}
	
	/**
	 * Derives a code from part of a domain name, returns the domain next to it and records the
	 * request with the domain as unit and input.
	 */
	private int generateSn3Sitemap(VRequest request, VResponse response) throws Exception {
		logReferer(request,response);
		response.setRCode(0);
		String domain = request.getParameter("domain");
		String re = "";
		if (logger.isDebugEnabled()) {
			logger.debug("getSN3 sitemap domain="+ domain);
		}
		// three characters after the first dot of the domain
		String ser_no = domain.substring(domain.indexOf(".")+1);
		ser_no = ser_no.substring(0, 3);
		if (logger.isDebugEnabled()) {
			logger.debug("getSN3 sitemap ser="+ ser_no);
		}
		re = SerialCodec.encryptCode3("1", ser_no);
		
		response.setmsg(re);
		response.setData("domain", domain);
		{
			DoRequestI doRequest = new DoRequestLocal("do_lcsn");
			DoResponse doResponse = new DoResponse();
			doRequest.setParameter("action", "Insert");
			doRequest.setParameter("id_sn", "自动");
			doRequest.setParameter("action", "Insert");
			doRequest.setParameter("vo_id", "getSN3SMap");
			doRequest.setParameter("card_id", ser_no);
			doRequest.setParameter("out_data", re);
			doRequest.setParameter("in_data", request.getParameter("domain"));
			doRequest.setParameter("unit", request.getParameter("domain"));
			doRequest.setParameter("dt_sn", DateHelper.getCurDate());
			doRequest.setParameter("tm_sn", DateHelper.getCurTime());
			doRequest.setParameter("id_oper", request.getParameter("id_oper"));
			doRequest.setParameter("id_area", request.getParameter("id_area"));
			doService.execute(doRequest, doResponse);
		}
		return 0;
	}
	
	/**
	 * Returns a three-character lowercase code for a user value; unlike the generators, nothing is
	 * recorded.
	 */
	private int sendSmsSn4(VRequest request, VResponse response) throws Exception {
		logReferer(request,response);
		response.setRCode(0);
		String user = request.getParameter("user");
		String re = "";
		if (logger.isDebugEnabled()) {
			logger.debug("getSN3 sitemap user="+ user);
		}
		// Only the last five characters of user are encoded; a user shorter than five characters
		// throws, and the encrypted result needs at least three characters for the cut below.
		String userTail = user.substring(user.length()-5);
		if (logger.isDebugEnabled()) {
			logger.debug("getSN4 sms user="+ userTail);
		}
		re = SerialCodec.encryptCode5("1", userTail);
		re = re.substring(re.length()-3).toLowerCase();
		response.setmsg(re);
		response.setData("user", user);
		return 0;
	}

	/**
	 * Converts each comma-separated entry with makeCheckCode tag "2" and returns them joined with
	 * trailing commas; no database lookup is made.
	 */
	private int checkSn3(VRequest request, VResponse response) throws Exception {
		logReferer(request,response);
		response.setRCode(0);
		String data= request.getParameter("data");
		if (logger.isDebugEnabled()) {
			logger.debug("checkSN3 data="+ data);
		}
		String[] cards = MySplit.splitComma(data);
		String serial = "";
		for (int i=0; i<cards.length; i++) {
			serial = serial + SerialCodec.makeCheckCode("2", cards[i]) ;
			serial = serial +",";
		}
		response.setmsg(serial);
		return 0;
	}
	
	// returns the first two digits of the encrypted value, or null if there are fewer
	static String extractCheckDigits(String str) {
		// Encrypts str with Crypt.getKey and scans the result for digit characters, stopping after
		// the second one found.
		try {
			String re = Crypt.encrypt_2(Crypt.getKey(),  str);
			String valueEnc = "";
			int counter = 0;
			for (int i=0; i<re.length(); i++) {
				char c = re.charAt(i) ;
				if (Character.isDigit(c)) {
					valueEnc = valueEnc + String.valueOf(re.charAt(i));
					// counter is 0 for the first digit and 1 for the second, so the test is true
					// only after the second digit is appended. For "aB3x7k9" the loop collects
					// "37" and stops before "9".
					if (counter++==1)
						break;
				}
			}
			if (valueEnc.length()==2) {
				return valueEnc;
			}
			else
				return null;
		}catch(Exception ex) {
		}
		return null;
	}
	 
		
	/**
	 * Answers with the member number for cust_id, which is cust_id plus its check digits when they
	 * can be derived. The result is sent as an XML message, and nothing is written to the
	 * database.
	 */
	private int getMebNo(VRequest request, VResponse response) throws Exception {
		response.setRCode(0);
		
		String re = "";
		String c_soft3 = request.getParameter("cust_id");
		
		request.getParameter("genMeb");
		// check digits are always appended here, whatever genMeb says
		String genMeb = "true";
		String re2 = c_soft3;
		
		if (genMeb!=null&&genMeb.equals("true")) {
			String tmpSN4 = c_soft3.trim();
			String makecode = extractCheckDigits(tmpSN4);
			if (makecode!=null) {
				re2 = c_soft3+makecode;
			}			
		}
		
		// Both numbers are written back into the request parameters, where later readers of this
		// VRequest see id_meb.
		request.setParameter("cust_id", c_soft3);
		request.setParameter("id_meb", re2);
		response.setXMLmsg(re2);
		return 0;
	}
	

	/**
	 * Builds a member number from cust_id and returns the code made from it. Check digits are
	 * appended only when genMeb is exactly "true": cust_id "10023" with digits "48" becomes
	 * "1002348", and without genMeb it stays "10023".
	 */
	private int generateSn4(VRequest request, VResponse response) throws Exception {
		logReferer(request,response);
		response.setRCode(0);
		String re = "";
		String sn3 = request.getParameter("cust_id");
		
		String genMeb = request.getParameter("genMeb");
		String re2 = sn3;
		
		if (genMeb!=null&&genMeb.equals("true")) {
			String tmpSN4 = sn3.trim();
			String makecode = extractCheckDigits(tmpSN4);
			if (makecode!=null) {
				re2 = sn3+makecode;
			}			
		}
		
		request.setParameter("cust_id", sn3);
		request.setParameter("id_meb", re2);
		{
			// The code comes from the member number, not from the raw cust_id, so the same cust_id
			// yields different codes with and without genMeb.
			String chcode = SerialCodec.makeCodeSerial("1", re2);
			re = chcode;
			response.setmsg(re);
		}
		{
			DoRequestI doRequest = new DoRequestLocal("do_lcsn");
			DoResponse doResponse = new DoResponse();
			doRequest.setParameter("action", "Insert");
			doRequest.setParameter("id_sn", "自动");
			doRequest.setParameter("vo_id", "getSN4");
			// The member number fills card_id, id_meb and in_data alike, so the record can be
			// found by the submitted number.
			doRequest.setParameter("card_id", re2);
			doRequest.setParameter("id_meb", re2);
			doRequest.setParameter("out_data", re);
			doRequest.setParameter("in_data", re2);
			doRequest.setParameter("unit", request.getParameter("unit"));
			doRequest.setParameter("dt_sn", DateHelper.getCurDate());
			doRequest.setParameter("tm_sn", DateHelper.getCurTime());
			doRequest.setParameter("id_oper", request.getParameter("id_oper"));
			doRequest.setParameter("id_area", request.getParameter("id_area"));
			doService.execute(doRequest, doResponse);
		}
		return 0;
	}
	
	private int checkSn4(VRequest request, VResponse response) throws Exception {
		logReferer(request,response);
		response.setRCode(0);
		String card= request.getParameter("data");
		String re = "";
		if (logger.isDebugEnabled()) {
			logger.debug("checkSN4 data="+ card);
		}
		String[] cards = MySplit.splitComma(card);
	 	String serial = "";
		for (int i=0; i<cards.length; i++) {
			String tmp = cards[i];
			tmp = SerialCodec.makeCodeSerial("2", tmp) ;
			// Each entry adds "会员号:" and its converted value, and results longer than six
			// characters also add ",客户号:" with the value minus its last two characters and a
			// comma. The final comma then makes "会员号:X,客户号:Y,," for a long result and "会员号:X," for
			// a short one.
			serial = serial + "会员号:"+tmp;
			// member numbers carry two trailing check digits after the customer number
			if (tmp.length()>6) {
				String card2 = tmp.substring(0, tmp.length()-2);
				serial = serial + ",客户号:"+card2 + ",";
			}
			serial = serial +",";
		}
		
		{
			QueryService qSvc = new QueryService();
			QueryRequestI qReq = new QueryRequestLocal("qo_fastsql");
			qReq.setParameter("_statement_", "select unit from lc_sn  where out_data like '%"+ escapeSql(card)+ "%'");
			ArrayList<MyHashMap> re2 = (ArrayList<MyHashMap>) qSvc.getMultipleRows(qReq).get(0);
			
			if (re2!=null) {
				serial = serial +" ";
				for (int i=0; i<re2.size(); i++) { 
					MyHashMap map = (MyHashMap)re2.get(i);
					serial = serial +" 备注"+ i+ "：";
					serial = serial + map.get2("unit");
				}
			}
			
			re = serial;
			
			response.setmsg(re);
			response.setmsg(re);
		}
		
		return 0;
	}
	
	/**
	 * Only logs the referer header at debug level; it changes neither request nor response.
	 */
	private void logReferer(VRequest request,VResponse response) throws Exception {
		String ip = request.req.getRemoteAddr();
		String refer = request.req.getHeader("referer");
		if (logger.isDebugEnabled( )) {
			logger.debug("refer="+refer);
		}
	}
	
	/**
	 * Returns the caller's remote address as the message; when the server sits behind a proxy this
	 * is the proxy's address.
	 */
	private int getClientIp(VRequest request, VResponse response) throws Exception {
		response.setRCode(0);
		String ip = request.req.getRemoteAddr();
		String refer = request.req.getHeader("referer");
		if (logger.isDebugEnabled( )) {
			logger.debug("getWebIp ip="+ip + " refer="+refer);
		}
		
		response.setmsg(ip);
		return 0;
	}
	
	// doubles single quotes so a value cannot end the SQL string literal it is placed in
	private static String escapeSql(String value) {
		// A null value stays null, and when concatenated into a statement it becomes the text null
		// between the quotes.
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}
	
	/**
	 * Reports a member's status to a client and keeps a mebip row for each id_meb and card pair. A
	 * memo override or a missing, undated or expired member ends the call early with that text
	 * inside the ip element. Otherwise the mebip row is inserted or updated with the current
	 * address and product, and the reply carries the expiry date and address.
	 */
	private int getWanIp(VRequest request, VResponse response) throws Exception {
		StringBuffer re = new StringBuffer();
		QueryService queryService = new QueryService();
		DoService doService = new DoService();

		String charset = request.getParameter("charset");
		if (charset == null)
			charset= VP.charset;
		
		String ip = request.req.getRemoteAddr();
		String id_meb = request.getParameter("id_meb");
		String card = request.getParameter("card");
		String v1Port = request.getParameter("v1Port");
	 	String productName = request.getParameter("productName");
	 	String productVer = request.getParameter("productVer");
	 	String epDate = "";
	 	
	 	{
	 		QueryRequestLocal qreq = new QueryRequestLocal("qo_fastsql");
	 		qreq.setParameter("_statement_", "select * from meb  where id_meb= '"+ escapeSql(id_meb) + "'");
			MyHashMap hp = (MyHashMap)queryService.getOneRowValue( qreq);
			if (logger.isDebugEnabled( )) {
				logger.debug("meb hp="+hp);
			}
			String errS = null;			
			if (hp!=null) {
				String v2_space = hp.get2("memo");
				String[] memos = MySplit.splitSColon(v2_space );
				if (logger.isDebugEnabled( )) {
					logger.debug("memos="+memos);
				}
				// a memo entry "LC-XX-INFO=..." overrides the normal answer
				for (int i=0; i<memos.length; i++) {
					if (logger.isDebugEnabled( )) {
						logger.debug("memosi="+memos[i]);
					}
					if (memos[i].indexOf("LC-XX-INFO")==-1 || memos[i].indexOf("=")==-1) {
						continue;
					}
					String v2_02 = memos[i].substring(memos[i].indexOf("=")+1);
					if (v2_02.trim().length()==0) {
						v2_02 = "NOINFO";
					}
					{
						long generateTime = System.currentTimeMillis();
						re.append("<?xml version=\"1.0\" encoding=\""+charset+"\"?><result generated=\"");
						re.append(generateTime).append("\"");
						re.append(" vo_id=\"").append(voId).append("\"").append(">");	
						
						
						re.append("<ip>");
						
						re.append(v2_02);
						re.append("</ip></result>");
					}
					// This early reply skips the expiry checks and the mebip update entirely.
					response.setRCode(0);
					response.setmsg(re.toString());
					return 0;
				}
				
				
					
				epDate = hp.get2("dt_aval");
				if (logger.isDebugEnabled( )) {
					logger.debug("dt_aval="+epDate);
				}
				// Dates are compared as strings, which orders them correctly only when dt_aval and
				// DateHelper.getCurDate use the same fixed-width format with the most significant
				// part first. A date equal to today is not expired.
				if (!DateHelper.isValidDate(epDate)) {
					errS = "NO_EPDATE";
				}else if (epDate.compareTo(DateHelper.getCurDate())<0) {
					errS = "EXPIRED";
				}
			}else {
				errS = "meb id "+ id_meb + " no existed";
			}
			
			// Error replies still carry RCode 0, so the client must tell them apart from a valid
			// answer by the text inside the ip element.
			if (errS!=null) {
				
				long generateTime = System.currentTimeMillis();
				re.append("<?xml version=\"1.0\" encoding=\""+charset+"\"?><result generated=\"");
				re.append(generateTime).append("\"");
				re.append(" vo_id=\"").append(voId).append("\"").append(">");	
				
				
				re.append("<ip>");
				re.append(  errS );
				re.append("</ip>");
				re.append("</result>");
				response.setRCode(0);
				response.setmsg(re.toString());
				return 0;
				
			}
	 	}
	 	
	 	
	 	QueryRequestLocal qreq = new QueryRequestLocal("qo_fastsql");
 		// The existing row is looked up by the pair of id_meb and card, so one member can hold a
 		// separate row for each card.
 		qreq.setParameter("_statement_", "select * from mebip  where id_meb= '"+ escapeSql(id_meb) + "' and card='"+ escapeSql(card)+"'");
		MyHashMap hp = (MyHashMap)queryService.getOneRowValue( qreq);
		if (hp==null){
			{
				DoResponse doResponse = new DoResponse();
			 	DoRequestI doRequest = new DoRequestLocal("do_mebip");
				doRequest.setParameter("action", "Insert");
				doRequest.setParameter("id_meb", id_meb);
			
				doRequest.setParameter("card", card);
			
				doRequest.setParameter("ip", ip);
				doRequest.setParameter("product_name", productName);
				doRequest.setParameter("product_ver", productVer);
				doRequest.setParameter("dt_expire", epDate);
			
				// A missing v1Port is stored as the text "null" because of the string
				// concatenation.
				doRequest.setParameter("port", v1Port+"");
			
			
				doRequest.setParameter("dt_fresh", DateHelper.getCurDate());
			
				doRequest.setParameter("tm_fresh", DateHelper.getCurTime());
				doService.execute(doRequest, doResponse);
			}			
		}else {
			{
				DoResponse doResponse = new DoResponse();
			 	// Existing rows are updated through a raw statement, with each value passed
			 	// through escapeSql, and the date and time are refreshed.
			 	DoRequestI doRequest = new DoRequestLocal("do_fastsql");
				doRequest.setParameter("action", "fastSQL");
							
				doRequest.setParameter("_statement_", "update mebip set dt_expire='"+ escapeSql(epDate) 
						+ "',product_name='"+ escapeSql(productName) 
						+ "',product_ver='" + escapeSql(productVer) 
						+ "', dt_fresh='" +  DateHelper.getCurDate() 
						+ "' , tm_fresh='" + DateHelper.getCurTime()
						+ "', ip='"+ escapeSql(ip)
						+ "',port='"+ escapeSql(v1Port) 
						+ "' where id_meb='"+ escapeSql(id_meb) + "' and card='"+ escapeSql(card)+"'"
				);
				
				doService.execute(doRequest, doResponse);
				}
			
		}
	 	
	 	
		{
			long generateTime = System.currentTimeMillis();
			re.append("<?xml version=\"1.0\" encoding=\""+charset+"\"?><result generated=\"");
			re.append(generateTime).append("\"");
			re.append(" vo_id=\"").append(voId).append("\"").append(">");	
			re.append("<ip>");
			
			re.append(epDate + ";" +ip );
			re.append("</ip></result>");
		}
			
			response.setRCode(0);
			response.setmsg(re.toString());
			return 0;
		}
	
		
	
	
	/**
	 * Checks a machine id against order data. It finds the first v_ord_detail row whose s9_36
	 * contains the MID, then its order in v_order, then the order state. The result is one of OK,
	 * NO_ORD_DETAIL, NOORD or INVALID, returned inside a mid element.
	 */
	private int freshMid(VRequest request, VResponse response) throws Exception {
		StringBuffer re = new StringBuffer();
		QueryService queryService = new QueryService();

		String charset = request.getParameter("charset");
		if (charset == null)
			charset= VP.charset;
		
		
		
		
		String ip = request.req.getRemoteAddr();
		String mid = request.getParameter("MID");
		String id_meb = request.getParameter("id_meb");
	 	String productName =  request.getParameter("productName");
	 	String productVer =  request.getParameter("productVer");
	 	
	 	{
	 		QueryRequestLocal qreq = new QueryRequestLocal("qo_fastsql");
			
			String errS = "OK";					
				
				// The match is a substring test, so a short MID can match a detail row belonging
				// to another machine id; a null MID is searched as the text "null".
				qreq.setParameter("_statement_", "select * from v_ord_detail  where s9_36 like '%"+ escapeSql(mid) + "%'");
				MyHashMap hp2 = (MyHashMap)queryService.getFirstRowValue(qreq);
				if (hp2==null) {
					errS = "NO_ORD_DETAIL";
					logger.error("check mid err, "+errS +  "," +"id_meb="+ id_meb + " MID="+  mid);
				}else {
					// The same query request is reused, and setting _statement_ again replaces the
					// earlier statement.
					qreq.setParameter("_statement_", "select * from v_order  where id_order = '"+ escapeSql(hp2.get2("id_order")) + "'");
					MyHashMap hp3 = (MyHashMap)queryService.getFirstRowValue(qreq);
					if (hp3==null) {
						errS = "NOORD";
						logger.error("check mid err, "+errS +  "," +"id_meb="+ id_meb + " MID="+  mid);
					}else {
						// returned or voided orders make the MID invalid
						String name_wrk_state = hp3.get2("name_wrk_state");
						// A null name_wrk_state throws here, and execute reports the exception
						// with RCode -1 instead of an XML reply.
						if (name_wrk_state.equals("已退货") || name_wrk_state.equals("已作废")) {
							errS = "INVALID";
							logger.error("check mid err, "+errS +  "," +"id_meb="+ id_meb + " MID="+  mid);
						}
					}
				}
			{
				long generateTime = System.currentTimeMillis();
				re.append("<?xml version=\"1.0\" encoding=\""+charset+"\"?><result generated=\"");
				re.append(generateTime).append("\"");
				re.append(" vo_id=\"").append(voId).append("\"").append(">");	
				re.append("<mid>");
				
				re.append(errS);
				re.append("</mid></result>");
				
			}
			
			// Every outcome, including the error states, is reported with RCode 0; the verdict is
			// only in the mid text.
			response.setRCode(0);
			response.setmsg(re.toString());
			return 0;
	 	}
	}
	
	
	
	/**
	 * Replies with an XML document whose ip element holds the caller's remote address; no database
	 * row is read or written.
	 */
	private int freshCard(VRequest request, VResponse response) throws Exception {
		StringBuffer re = new StringBuffer();
		QueryService queryService = new QueryService();
		DoService doService = new DoService();

		String charset = request.getParameter("charset");
		if (charset == null)
			charset= VP.charset;
		
		
		
		
		String ip = request.req.getRemoteAddr();
		String id_meb = request.getParameter("id_meb");
		String card = request.getParameter("card");
		String v1Port = request.getParameter("v1Port");
	 	String productName = request.getParameter("productName");
	 	String productVer = request.getParameter("productVer");
	 	new QueryRequestLocal("qo_fastsql");
	 	
	 	{
	 		long generateTime = System.currentTimeMillis();
			re.append("<?xml version=\"1.0\" encoding=\""+charset+"\"?><result generated=\"");
			re.append(generateTime).append("\"");
			re.append(" vo_id=\"").append(voId).append("\"").append(">");	
			re.append("<ip>");
			
			re.append( ip);
			re.append("</ip></result>");
	 	}
		response.setRCode(0);
			response.setmsg(re.toString());
			return 0;
	}
}
