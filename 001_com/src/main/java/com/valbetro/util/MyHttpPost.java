package com.valbetro.util;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Http请求工具
 */
public class MyHttpPost {
	private String url="";
	/**
	 * One client serves every request from this object, so its parameters carry over between
	 * calls: the content charset and the connection timeout that sendFileRequest_XML_V1 sets on
	 * its connection manager.
	 */
	HttpClient httpClient=new HttpClient();
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	/**
	 * Built once in the constructor, after the entity features are set, and reused to parse every
	 * response; features set on the factory later would not reach this builder.
	 */
	DocumentBuilder builder=null;
	static Logger logger = Logger.getLogger(MyHttpPost.class.getName());

	public MyHttpPost() throws Exception{
		HttpClientParams p=new HttpClientParams();
		// This becomes the client's default content charset; sendFileRequest_XML_V1 reads it back
		// to URL-encode its query values.
		p.setContentCharset("gbk");
		httpClient.setParams(p);
		//禁止解析外部实体
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder=factory.newDocumentBuilder();
	}

	/**
	 * Same as the default constructor, but the content charset comes from the caller instead of
	 * gbk.
	 */
	public MyHttpPost(String charset) throws Exception{
		HttpClientParams p=new HttpClientParams();
		p.setContentCharset(charset);
		httpClient.setParams(p);
		//禁止解析外部实体
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder=factory.newDocumentBuilder();
	}

	/**
	 * 接收xml格式数据
	 */
	public CResponse sendRequest(CRequest req,String url) throws Exception{
		this.url=url;

		// A null url fails this check and throws before any connection is made.
		if(url==null || (url.indexOf("http://")==-1 && url.indexOf("https://")==-1)) throw new Exception("Invalid http post url:"+url);

		CResponse resp = new CResponse(0);
		PostMethod p = new PostMethod(this.url);

		// Each entry of req.hp becomes one form field; values are cast to String, so a value of
		// another type raises ClassCastException.
		for(String key : (Set<String>) req.hp.keySet()){
			p.addParameter(key,(String) req.hp.get(key));
		}
		int ret=httpClient.executeMethod(p);

	    // Any other status, including a 3xx, releases the connection and throws, so the caller
	    // gets no CResponse.
	    if(ret !=200){//200:成功
	    	logger.error("PostMethod failed: "+p.getStatusLine());
	    	p.releaseConnection();
	    	throw new Exception("PostMethod failed: "+p.getStatusLine());
	    }

	    // The body is parsed fully before releaseConnection, because releasing first would discard
	    // the unread stream.
	    Document doc=builder.parse(p.getResponseBodyAsStream()); //接收xml格式数据,：<_return_ rownum='2' pagesize='1' total='2' page='1' rcode='0' msg='' >
	    String rcode="",msg="";
	    Element e_rtn=doc.getDocumentElement();//获取Dom的根结点

	    rcode = e_rtn.getAttribute( "rcode" );
		msg = e_rtn.getAttribute( "msg" );
		p.releaseConnection();
		// A missing rcode attribute reads as the empty string; it and any other value that
		// ComUtil.isNumber rejects become -1.
		if(!ComUtil.isNumber(rcode)){
			rcode="-1";
		}
		resp.setRCode(Integer.valueOf(rcode));
	    resp.setmsg(msg);

	    ArrayList retValue=new ArrayList();
	    ArrayList rows=new ArrayList();
	    // getElementsByTagName matches _row_ elements at any depth below the root, in document
	    // order; each one becomes a separate map.
	    NodeList nl_row=e_rtn.getElementsByTagName("_row_");//获取所有_row_节点
	    if(nl_row!=null){
	    	int nl_row_len=nl_row.getLength();
	    	for(int i=0;i<nl_row_len;i++){
	    		Element e_row=(Element)(nl_row.item(i));
	    		NodeList nl_col=e_row.getChildNodes();
	    		MyHashMap mrow=new MyHashMap();
	    		if(nl_col!=null){
	    			int nl_col_len=nl_col.getLength();
	    			for(int j=0;j<nl_col_len;j++){
	    				String colname=nl_col.item(j).getNodeName();//结点的名称
	    				String colvalue="";
	    				if(colname.equals("#text")){ //#text节点名为换行符,记录行内的换行,#text节点名为空格,记录列内的空格
	    					continue;
	    				}
	    				// An empty column element has no value of its own; a null value is stored
	    				// as "".
	    				if(nl_col.item(j).hasChildNodes()==false){
	    					colvalue=nl_col.item(j).getNodeValue();//结点的值
	    					if(colvalue==null) colvalue="";
	    					mrow.put(colname, colvalue);
	    					continue;
	    				}

	    				// A column with exactly one child takes that child's value, so
	    				// <name>abc</name> gives "abc"; with two or more children, as in
	    				// <name>a<b/>c</name>, the value stays "".
	    				NodeList nl_col2=nl_col.item(j).getChildNodes();
	    				if(nl_col2!=null && nl_col2.getLength()==1){
	    					colvalue=nl_col2.item(0).getNodeValue();//结点的值	    					
	    				}	    				

	    				mrow.put(colname, colvalue);
	    			}
	    		}
	    		rows.add(mrow);
	    	}
	    }
	    // The result is a list with one element, the list of row maps, so callers reach the rows
	    // through get(0); a reply without rows still puts an empty list there.
	    retValue.add(rows);

	    resp.setParameter("ArrayList", retValue);
	    return resp;
	}

	/**
	 * Same request and status handling as sendRequest, but only the first row is read, and its
	 * columns are stored directly in resp as parameters keyed by column name.
	 */
	public CResponse sendRequest_XML_V2(CRequest req,String url) throws Exception{ //处理XML2的数据
		this.url=url;

		if(url==null || (url.indexOf("http://")==-1 && url.indexOf("https://")==-1)) throw new Exception("Invalid http post url:"+url);

		CResponse resp = new CResponse(0);
		PostMethod p = new PostMethod(this.url);

		for(String key : (Set<String>) req.hp.keySet()){
			p.addParameter(key,(String) req.hp.get(key));
		}
		int ret=httpClient.executeMethod(p);

	    if(ret !=200){//200:成功
	    	p.releaseConnection();
	    	throw new Exception("PostMethod failed: "+p.getStatusLine());
	    }

	    Document doc=builder.parse(p.getResponseBodyAsStream());
	    String rcode="",msg="",error="";
	    Element e_rtn=doc.getDocumentElement();//获取Dom的根结点

	    rcode = e_rtn.getAttribute( "rcode" );
		msg = e_rtn.getAttribute( "msg" );		
		error = e_rtn.getAttribute( "error" );		
		p.releaseConnection();
		if(!ComUtil.isNumber(rcode)){
			rcode="-1";
		}

		// On a negative rcode, a non-blank error attribute is reported instead of msg: rcode "-3",
		// msg "m" and error "e" give RCode -3 and message "e".
		if(Integer.valueOf(rcode)<0){
			resp.setRCode(Integer.valueOf(rcode));
			if(error!=null && error.trim().length()>0) resp.setmsg(error);
			else resp.setmsg(msg);
		}else{
			// A non-blank error overrides a non-negative rcode with -1; otherwise rcode and msg
			// are not copied, and resp keeps what it was given when constructed with 0.
			if(error!=null && error.trim().length()>0){
				resp.setRCode(-1);
				resp.setmsg(error);
				return resp;
			}
		    NodeList nl_row=e_rtn.getElementsByTagName("_row_");//获取所有_row_节点
		    
			// Without _row_ elements, the first child of the root names the row; if that child is
			// whitespace text, its name "#text" matches no elements and no columns are read.
			if(nl_row==null || nl_row.getLength()==0){ //没有_row_节点时取根结点第一个子节点同名的节点
				NodeList nl1=e_rtn.getChildNodes();
				if(nl1.getLength()>0){
					nl_row = e_rtn.getElementsByTagName(nl1.item(0).getNodeName());
				}
			}
			if(nl_row!=null && nl_row.getLength()>0){
			    // Only the first matching element is read, and any later rows are ignored.
			    Element e_row=(Element)(nl_row.item(0));
			    NodeList nl_col=e_row.getChildNodes();
			    if(nl_col!=null){
			    	int nl_col_len=nl_col.getLength();
			    	for(int j=0;j<nl_col_len;j++){
		    			String colname=nl_col.item(j).getNodeName();//结点的名称
	    				String colvalue="";
	    				if(colname.equals("#text"))	continue;

	    				// An empty column element has a null node value, so the parameter is
	    				// stored as "".
	    				if(nl_col.item(j).hasChildNodes()==false){
			    			colvalue=nl_col.item(j).getNodeValue();
			    			if(colvalue==null) colvalue="";
			    			resp.setParameter(colname, colvalue);
			    			continue;
			    		}

			    		NodeList nl_col2=nl_col.item(j).getChildNodes();
			    		if(nl_col2!=null && nl_col2.getLength()==1){
				    		colvalue=nl_col2.item(0).getNodeValue();//结点的值
			    		}
			    		resp.setParameter(colname, colvalue);
			    	}
			    }
			}
		}
	    return resp;
	}

	/**
	 * Posts like sendRequest but reads only the status attributes; no rows or columns are parsed.
	 */
	public CResponse sendRequest_XML_V1(CRequest req,String url) throws Exception{//url+req, 返回数据
		this.url=url;

		if(url==null || (url.indexOf("http://")==-1 && url.indexOf("https://")==-1)) throw new Exception("Invalid http post url:"+url);

		CResponse resp = new CResponse(0);
		PostMethod p = new PostMethod(this.url);

		for(String key : (Set<String>) req.hp.keySet()){
			p.addParameter(key,(String) req.hp.get(key));
		}
		int ret=httpClient.executeMethod(p);

	    if(ret !=200){//200:成功
	    	logger.error("PostMethod failed: "+p.getStatusLine());
	    	p.releaseConnection();
	    	throw new Exception("PostMethod failed: "+p.getStatusLine());
	    }

	    Document doc=builder.parse(p.getResponseBodyAsStream());
	    String rcode="",msg="",error="";
	    Element e_rtn=doc.getDocumentElement();//获取Dom的根结点

	    rcode = e_rtn.getAttribute( "rcode" );
		msg = e_rtn.getAttribute( "msg" );		
		error = e_rtn.getAttribute( "error" );		
		p.releaseConnection();
		if(!ComUtil.isNumber(rcode)){
			rcode="-1";
		}
		if(Integer.valueOf(rcode)<0){
			resp.setRCode(Integer.valueOf(rcode));
		    resp.setmsg(msg);
		    return resp;
		}

		// The error is not trimmed here, unlike in sendRequest_XML_V2, so an error made only of
		// spaces still counts; any non-empty error forces -1, e.g. rcode "0" with error "busy"
		// returns -1 and "busy".
		if((error!=null) && (error.length()>0)) {
			if(!rcode.equals("-1")) rcode="-1";
			resp.setRCode(Integer.valueOf(rcode));
		    resp.setmsg(error);
		    return resp;
		}

		resp.setRCode(Integer.valueOf(rcode));
	    resp.setmsg(msg);
	    return resp;
	}

	/**
	 * req supplies the query-string values, plus the file path under _filename_; req2 supplies the
	 * multipart text fields.
	 */
	public CResponse sendFileRequest_XML_V1(CRequest req,CRequest req2,String url) throws Exception{ //post附加文件
		this.url=url;

		if(url==null || (url.indexOf("http://")==-1 && url.indexOf("https://")==-1)) throw new Exception("Invalid http post url:"+url);

		CResponse resp = new CResponse(0);

		Iterator it = req.hp.keySet().iterator();
		// Query string starts as "?&key=value..."; values are URL-encoded in the content charset.
		String url2=this.url+"?";
		String filename=""; //上传文件的路径
		while(it.hasNext()){ //拼接?&prop=abc&aa=bbb,_filename_为上传文件的路径
			String key=(String)it.next();
			String value=(String)req.hp.get(key);
			if(key.equals("_filename_")){
				filename=value;
				continue;
			}
			url2+="&"+key+"="+java.net.URLEncoder.encode(String.valueOf(value),httpClient.getParams().getContentCharset());
		}
		File thefile=new File(filename);
		FilePart part=new FilePart(thefile.getName(),thefile,null,"gb2312"); //包装参数

		it = req2.hp.keySet().iterator();
		
		// One slot for each req2 entry plus one for the file, which always goes last; the slots
		// fill in req2's key iteration order.
		Part p[]=new Part[req2.hp.size()+1];
		int i=0;
		while(it.hasNext()){
			String key=(String)it.next();
			String value=(String)req2.hp.get(key);
			p[i++]=new StringPart(key,value,"gb2312");
		}
		p[i]=part;
		PostMethod pm = new PostMethod(url2);

		MultipartRequestEntity mre = new MultipartRequestEntity(p, pm.getParams());//请求数据
		// The charset is appended to the multipart content type, which already carries the
		// boundary from mre.
		pm.addRequestHeader("Content-Type", mre.getContentType() + ";charset=gb2312");
		pm.setRequestEntity(mre);

		// The 20000 ms connect timeout is set on the client's connection manager, so it stays in
		// effect for later calls on this instance, including the other send methods.
		httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(20000);// 设置连接超时
		int ret=httpClient.executeMethod(pm);//接收返回数据
		if(ret!=200) {
			logger.error("PostMethod failed: "+pm.getStatusLine());
			pm.releaseConnection();
			throw new Exception("PostMethod failed: "+pm.getStatusLine());
		}

	    Document doc=builder.parse(pm.getResponseBodyAsStream());
	    String rcode="",msg="",error="";
	    Element e_rtn=doc.getDocumentElement();//获取Dom的根结点

	    rcode = e_rtn.getAttribute( "rcode" );
		msg = e_rtn.getAttribute( "msg" );
		error=e_rtn.getAttribute( "error" );
		pm.releaseConnection();
		if(!ComUtil.isNumber(rcode)){
			rcode="-1";
		}
		// On a negative rcode, a blank msg is replaced by the error attribute: rcode "-2", msg ""
		// and error "bad file" return -2 with "bad file".
		if (Integer.valueOf(rcode) < 0) {
			if(msg.trim().length()==0) msg=error;
			resp.setRCode(Integer.valueOf(rcode));
			resp.setmsg(msg);
			return resp;
		}
		if((error!=null) && (error.length()>0)){
			if(!rcode.equals("-1")) rcode="-1";
			resp.setRCode(Integer.valueOf(rcode));
		    resp.setmsg(error);
		    return resp;
		}

		resp.setRCode(Integer.valueOf(rcode));
	    resp.setmsg(msg);
	    return resp;
	}

	/**
	 * Returns the whole parsed document wrapped in a QueryConfig rather than extracting rows.
	 */
	public CResponse sendRequest_XML_V3(CRequest req,String url) throws Exception{//查询配置描述
		this.url=url;

		if(url==null || (url.indexOf("http://")==-1 && url.indexOf("https://")==-1)) throw new Exception("Invalid http post url:"+url);

		CResponse resp = new CResponse(0);
		PostMethod p = new PostMethod(this.url);

		for(String key : (Set<String>) req.hp.keySet()){
			p.addParameter(key,(String) req.hp.get(key));
		}
		int ret=httpClient.executeMethod(p);

	    if(ret !=200){//200:成功
	    	logger.error("PostMethod failed: "+p.getStatusLine());
	    	p.releaseConnection();
	    	throw new Exception("PostMethod failed: "+p.getStatusLine());
	    }

	    Document doc=builder.parse(p.getResponseBodyAsStream());
	    Element e_rtn=doc.getDocumentElement();//获取Dom的根结点

	    String rcode=e_rtn.getAttribute( "rcode" );
	    String msg=e_rtn.getAttribute( "msg" );
		p.releaseConnection();
		// A missing or blank rcode counts as absent and does not block success; the method returns
		// early only for a non-blank rcode that is negative or that ComUtil.isNumber rejects
		// (which turns it into -1).
		if((rcode!=null) && (rcode.trim().length()==0)) rcode=null;
		if(rcode!=null){
			if(!ComUtil.isNumber(rcode)){
				rcode="-1";
			}
			if(Integer.valueOf(rcode)<0){
				resp.setRCode(Integer.valueOf(rcode));
				resp.setmsg(msg);
				return resp;
			}				
		}
		// Also reached when rcode is absent; RCode is set to 0 here with a fixed success message.
		resp.setParameter("QueryConfig",new QueryConfig(doc));
		resp.setRCode(0); //成功
		resp.setmsg("执行成功");
	    return resp;
	}

	/**
	 * Sends xmlData as the raw body with content type text/xml and returns the reply unparsed.
	 */
	public CResponse postXMLData(String xmlData,String url) throws Exception{// post的是xml数据,Content-Type:text/xml
		this.url=url;

		if(url==null || (url.indexOf("http://")==-1 && url.indexOf("https://")==-1)) throw new Exception("Invalid http post url:"+url);

		CResponse resp = new CResponse(0);
		PostMethod p = new PostMethod(this.url);
		StringRequestEntity requestEntity = new StringRequestEntity(xmlData,"text/xml",null);
		p.setRequestEntity(requestEntity);
		int ret=httpClient.executeMethod(p);

	    if(ret !=200){//返回成功
	    	p.releaseConnection();
	    	throw new Exception("PostMethod failed: "+p.getStatusLine());
	    }

	    String responsedata = p.getResponseBodyAsString();
	    logger.debug("PostMethod: resp="+responsedata);
		p.releaseConnection();

	    // The whole reply text goes into msg; no rcode is read from it, so RCode stays as
	    // constructed.
	    resp.setmsg(responsedata); //返回数据
	    return resp;
	}

}
