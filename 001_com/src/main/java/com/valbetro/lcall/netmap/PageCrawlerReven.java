package com.valbetro.lcall.netmap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.jsp.JspWriter;

import org.apache.log4j.Logger;

public class PageCrawlerReven{
    static Logger logger = Logger.getLogger(PageCrawlerReven.class.getName());
    NetmapRequest request = null;
    JspWriter out = null;
    boolean stop = false;
    String charset = "";
    /**
     * Empty unless setFilterStr is called before analyze, since the filter is built from it once
     * at the start.
     */
    String filterStr = "";
    /**
     * Null unless setstringsAL was called before analyze.
     */
    ArrayList strings = null;

    public PageCrawlerReven(){ 
    }
    public PageCrawlerReven(String f1,String f2){
    }
    public void setFilterStr(String s){
	filterStr = s;
    }
    public void setstringsAL(ArrayList a){
	strings = a;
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
    public void analyze()throws Exception {
	logger.debug("begin ..anayze...");
	String[] seeds = null;
	HashSet links = null;
	f crawlFilter = new f(filterStr);
	charset = request.charset;
	logger.debug("begin ..anayze...2");
	seeds = new String[1];
	// The seed uses http with only the domain, so request.url is not read here.
	seeds[0] = new StringBuffer("http://").append(request.domain).toString();
	addSeeds(seeds);
	logger.debug("begin ..anayze...3");
	int i = 1;
	boolean isErr = false;
	String url = "";
	e.a(strings);
	while((!request.pageStore.unVisitedUrlsEmpty())){
	    // With >= the crawl stops as soon as the count reaches 100, before another URL is
	    // dequeued.
	    if(request.pageStore.getVisitedUrlNum()>=100){ 
			logger.debug(">100 break;");
			break;
		}
		if(stop==true) {
			break;
		}
		isErr = false;
	    url = request.pageStore.unVisitedUrlDeQueue();
	    if(url == null) continue;
	    else request.pageStore.addVisitedUrl(url);
	    try{		
		// Post-increment passes the current counter and then advances it, so the first page gets
		// 1.
		links = e.a(i++,charset,url,crawlFilter,request.pageStore);
	    }catch(Exception e1){
		isErr = true;
		String s = e1.toString();
		// retry with the charset named in the mismatch message
		if (s.indexOf("character mismatch")!=-1){
		    s = s.substring(s.indexOf("change from ")+12);
		    logger.debug("s="+s);
		    s = s.substring(s.indexOf("to ")+3);
		    logger.debug("s1="+s);
		    String s2 = s.substring(0,s.indexOf(" "));
		    logger.debug("s2="+s2.trim()+"]");
		    // Like the other crawlers, the parsed charset replaces the field for all later pages.
		    charset = s2.trim().toLowerCase();
		    try{
			links = e.a(i++,charset,url,crawlFilter,request.pageStore);
			i++;
			isErr = false;
		    }catch(Exception ex){
			logger.error("analyze link "+url+" error="+ex);
			request.pageStore.addErrorUrl(url);
			continue;
		    }
		}
		
		if(isErr == true){
		    logger.error("analyze link "+url+" error="+e1);
		    request.pageStore.addErrorUrl(url);
		    // Failed pages are recorded and skip the enqueue loop, so stale links from an earlier
		    // page are not added again.
		    continue;
		}
	    }
	    for (Iterator iter = links.iterator(); iter.hasNext();){
		request.pageStore.addUnvisitedUrl((String)iter.next());
	    }
	}//end while	
	// Set only after a normal loop exit, including the 100-page and stop breaks.
	request.status = NetmapC.ST_OK;
	request.ltm_complete = System.currentTimeMillis();	    
    }
    
}
