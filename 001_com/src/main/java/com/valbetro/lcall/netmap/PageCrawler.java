package com.valbetro.lcall.netmap;

import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.v.web.VBeanManager;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;

public class PageCrawler{
    static Logger logger = Logger.getLogger(PageCrawler.class.getName());
    NetmapRequest request = null;
    JspWriter out = null;
    boolean stop = false;
    String charset = "";
    NetmapServerThread serverThread = null;
    boolean flag1 = false;
    boolean flag2 = false;
    DoService doService = new DoService();

    public PageCrawler(){ 
	serverThread = (NetmapServerThread)VBeanManager.getServerByName("NetmapServerThread");
    }
    public PageCrawler(String f1,String f2){
	serverThread = (NetmapServerThread)VBeanManager.getServerByName("NetmapServerThread");
	if(f1!=null && f1.equals("true")) flag1 = true;
	if(f2!=null && f2.equals("true")) flag2 = true;
    }
    public void reset(){
	stop = false;
	if(request!=null)
	    request.reset();
    }
    public void setRequest(NetmapRequest r,JspWriter o){
	request = r;
	out = o;
    }
    public void setRequest(NetmapRequest r){
	request = r;
    }
    public void setStop(boolean b){
	stop = b;
    }
    private void addSeeds(String[] seeds) {
	for (int i = 0; i < seeds.length; i++) {
	    request.pageStore.addUnvisitedUrl(seeds[i]);
	}        
    }
    /**
     * Crawls breadth-first from request.url, stopping when the queue empties, stop is set, or more
     * than 500 URLs have been visited; then records completion, removes the request from the
     * server thread and saves results.
     */
    public void analyze()throws Exception {
	logger.debug("begin ..anayze...");
	String[] seeds = null;
	HashSet links = null;
	f crawlFilter = new f(request.domain);
	charset = request.charset;
	logger.debug("begin ..anayze...2");
	seeds = new String[1];
	seeds[0] = request.url.trim();
	addSeeds(seeds);
	logger.debug("begin ..anayze...3");
	int i = 1;
	boolean isErr = false;
	String url = "";
	// The check is <=500, so up to 501 pages can be fetched before the loop ends.
	while((!request.pageStore.unVisitedUrlsEmpty()) && (request.pageStore.getVisitedUrlNum()<=500) && (stop==false)){
	    isErr = false;
	    url = request.pageStore.unVisitedUrlDeQueue();
	    // A null dequeue skips the page; the loop still ends once the queue reports empty.
	    if(url == null) continue;
	    else request.pageStore.addVisitedUrl(url);
	    try{		
		links = d.a(i,charset,url,crawlFilter,request.pageStore,out,flag1,flag2);
		i++;
	    }catch(Exception e){
		isErr = true;
		String s = e.toString();
		// retry with the charset named in the mismatch message
		if (s.indexOf("character mismatch")!=-1){
		    // If "change from " is absent, indexOf gives -1 and the offset 12 cuts into the
		    // message instead of failing.
		    s = s.substring(s.indexOf("change from ")+12);
		    s = s.substring(s.indexOf("to ")+3);
		    // If no space follows the charset name, indexOf returns -1 and substring throws, which
		    // escapes analyze.
		    charset = s.substring(0,s.indexOf(" ")).trim().toLowerCase();
		    try{
			links = d.a(i,charset,url,crawlFilter,request.pageStore,out,flag1,flag2);
			i++;
			isErr = false;
		    }catch(Exception ex){
			logger.error("analyze link "+url+" error="+ex);
			request.pageStore.addErrorUrl(url);
			continue;
		    }
		}
		
		if(isErr == true){
		    logger.error("analyze link "+url+" error="+e);
		    request.pageStore.addErrorUrl(url);
		    continue;
		}
	    }
	    // Reached only after a successful fetch, since every failure path continues first, so
	    // links holds this page's result.
	    for (Iterator iter = links.iterator(); iter.hasNext();){
		request.pageStore.addUnvisitedUrl((String)iter.next());
	    }
	}//end while	
	// Completion is stamped before saving so tm_cost in saveToDBReq covers the whole crawl.
	request.status = NetmapC.ST_OK;
	request.ltm_complete = System.currentTimeMillis();	    
	// The request is removed before the h calls and the database writes.
	serverThread.removeRequest(request);
	h.do_(request);
	h.a(request);
	h.if_(request);
	saveToDBReq(request);
	saveToDBDomain(request);
    }
    public void saveToDBReq(NetmapRequest netmapReq){
	try{
	    DoRequestI req = new DoRequestLocal("do_netmap_req");    	
	    DoResponse resp = new DoResponse();
	    req.setParameter("action","Insert");
	    req.setParameter("id_nm",netmapReq.id_nm);
	    req.setParameter("domain",netmapReq.domain);
	    req.setParameter("dt_submit",netmapReq.dt_submit);
	    req.setParameter("tm_submit",netmapReq.tm_submit);
	    // Elapsed time in seconds, e.g. 2500 ms gives "2.5".
	    req.setParameter("tm_cost",String.valueOf(((double)(netmapReq.ltm_complete-netmapReq.ltm_submit))/1000.0));
	    req.setParameter("url_cnt",String.valueOf(netmapReq.pageStore.getUrlCnt()));
	    req.setParameter("err_url_cnt",String.valueOf(netmapReq.pageStore.getErrUrlCnt()));
	    req.setParameter("changefreq",netmapReq.changefreq);
	    req.setParameter("priority",netmapReq.priority);
	    req.setParameter("lastmod",netmapReq.lastmod);
	    req.setParameter("ip",netmapReq.ip);
	    req.setParameter("refer",netmapReq.refer);
	    req.setParameter("anchfilter",netmapReq.anchfilter);
	    req.setParameter("parafilter",netmapReq.parafilter);
	    req.setParameter("status",String.valueOf(netmapReq.status));
	    doService.execute(req,resp);
	}catch(Exception e){
	    logger.error("saveToDB err="+e);
	}    
    }
    public void saveToDBDomain(NetmapRequest netmapReq){
	try{	
	    Object obj = null;
	    QueryRequestI qReq = new QueryRequestLocal("qo_netmap_domain");
	    qReq.setParameter("domain",netmapReq.domain);
	    QueryService qService = new QueryService();
	    // A null row means the domain has never been stored, so it is inserted with counters set
	    // to 1.
	    MyHashMap hashMap=qService.getOneRowValue(qReq);
	    if(hashMap==null)
		insertDBDomain(netmapReq);
	    else
		updateDBDomain(hashMap,netmapReq);
	}catch(Exception e){
	    logger.error("saveToDB err="+e);
	}
    }
    public void insertDBDomain(NetmapRequest netmapReq)throws Exception{
	DoRequestI req = new DoRequestLocal("do_netmap_domain");    
	DoResponse resp = new DoResponse();
	req.setParameter("action","Insert");
	req.setParameter("domain",netmapReq.domain);
	req.setParameter("dt_first",netmapReq.dt_submit);
	req.setParameter("dt_last",netmapReq.dt_submit);
	req.setParameter("total_cnt","1");
	req.setParameter("avg_cnt","1");
	doService.execute(req,resp);
    }
    public void updateDBDomain(MyHashMap hashMap,NetmapRequest netmapReq)throws Exception{
	DoRequestI req = new DoRequestLocal("do_netmap_domain");    
	DoResponse resp = new DoResponse();
	req.setParameter("action","updateByIndexField");
	req.setParameter("indexId",netmapReq.domain);
	req.setParameter("domain",netmapReq.domain);
	req.setParameter("dt_last",netmapReq.dt_submit);
	// total_cnt counts crawl requests; if the stored value is missing, 1 is assumed before adding
	// this one.
	int total = hashMap.getInt("total_cnt",1)+1;
	logger.debug("first="+hashMap.get2("dt_first").trim());
	logger.debug("last="+netmapReq.dt_submit.trim());	
	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");			
	// Inclusive day span from dt_first to this submit date, e.g. 2024-01-01 to 2024-01-10 gives
	// 10.
	int i = DateHelper.dayDiff(formatter.parse(hashMap.get2("dt_first").trim()),formatter.parse(netmapReq.dt_submit.trim()))+1;
	// Average days per request, e.g. 10 days over 5 requests gives 2.0; abs keeps it positive if
	// the dates are reversed.
	double d = Math.abs(i*1.0/total*1.0);
	req.setParameter("total_cnt",String.valueOf(total));
	req.setParameter("avg_cnt",String.valueOf(d));
	doService.execute(req,resp);
    }
    
}
