/*
 * Crawls pages starting from the request's URL, with the request's pageStore holding the queue and
 * the visited and failed URLs. Each dequeued MyUrl is marked visited, then passed to a.a with the
 * current charset, a filter built from the request's domain and the pageStore, and each entry of
 * the returned set is queued as unvisited. A failure whose message reports a character mismatch is
 * retried once with the charset named there. setRequest must be called before analyze.
 */
package com.valbetro.lcall.netmap;

import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class PageCrawler2{
    static Logger logger = Logger.getLogger(PageCrawler2.class.getName());
    NetmapRequest request = null;
    boolean stop = false;
    String charset = "";

    public PageCrawler2(){ 
    }
    public void reset(){
	stop = false;
    	if(request!=null)
	    request.reset();
    }
    public void setRequest(NetmapRequest r){
	request = r;
    }
    public void setStop(boolean b){
	stop = b;
    }
    private void addSeeds(String[] seeds) {
	for (int i = 0; i < seeds.length; i++) {
	    // Seeds are wrapped as MyUrl with an empty second argument, because the queue here holds
	    // MyUrl objects rather than Strings.
	    request.pageStore.addUnvisitedUrl(new MyUrl(seeds[i],""));
	}        
    }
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
	MyUrl url=null;
	// The visited cap is tested before each dequeue. setStop(true) therefore takes effect only at
	// the next test, after the current page is done.
	while((!request.pageStore.unVisitedUrlsEmpty()) && (request.pageStore.getVisitedUrlNum()<=500) && (stop==false)){
	    isErr = false;
	    url = request.pageStore.unVisitedMyUrlDeQueue();
	    // A null entry is skipped without being marked visited, and the loop condition is tested
	    // again.
	    if(url == null) continue;
	    else request.pageStore.addVisitedUrl(url);
	    try{		
	    	logger.debug("begin ..anayze..."+url.url);
		links = a.a(i,charset,url,crawlFilter,request.pageStore);
		i++;
	    }catch(Exception e){
		isErr = true;
		String s = e.toString();		    
		// retry with the charset named in the mismatch message
		if (s.indexOf("character mismatch")!=-1){
		    s = s.substring(s.indexOf("change from ")+12);
		    logger.debug("s="+s);
		    s = s.substring(s.indexOf("to ")+3);
		    logger.debug("s1="+s);
		    String s2 = s.substring(0,s.indexOf(" "));
		    logger.debug("s2="+s2.trim()+"]");
		    // charset is a field, so the parsed name replaces the request's charset for every
		    // later page, not just this retry.
		    charset = s2.trim().toLowerCase();
		    try{
			links = a.a(i,charset,url,crawlFilter,request.pageStore);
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
		    // continue skips the enqueue loop, so links left from an earlier page are not queued
		    // again.
		    continue;
		}
	    }
	    for (Iterator iter = links.iterator(); iter.hasNext();){
		request.pageStore.addUnvisitedUrl((MyUrl)iter.next());
	    }
	}//end while	
    }
    
}
